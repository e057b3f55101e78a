/* <stddef.h>: common definitions. */
#ifndef __TELRETRA_STDDEF_H
#define __TELRETRA_STDDEF_H

#ifndef __TELRETRA_SIZE_T
#define __TELRETRA_SIZE_T
typedef unsigned long size_t;
#endif
#ifndef __TELRETRA_WCHAR_T
#define __TELRETRA_WCHAR_T
typedef int wchar_t;
#endif
typedef long ptrdiff_t;
typedef __telretra_max_align_t max_align_t;
typedef typeof(nullptr) nullptr_t;

#ifndef NULL
#define NULL ((void *)0)
#endif

#define offsetof(type, member) ((size_t)&((type *)0)->member)

void __telretra_unreachable(void);
#define unreachable() __telretra_unreachable()

#endif
