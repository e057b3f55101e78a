/* <stdarg.h>: variable arguments. Every variable argument occupies one 8-byte slot; a
   va_list walks the slots of the function that started it. */
#ifndef __TELRETRA_STDARG_H
#define __TELRETRA_STDARG_H

#ifndef __TELRETRA_VA_LIST
#define __TELRETRA_VA_LIST
struct __telretra_va_list {
    long long *__next;
    long long *__end;
};
#endif

typedef struct __telretra_va_list va_list;

long long __telretra_va_arg_i(va_list *ap);
double __telretra_va_arg_f(va_list *ap);

#define va_start(ap, ...) ((ap).__next = __telretra_va_base, (ap).__end = __telretra_va_base + __telretra_va_count, (void)0)
#define va_arg(ap, type) ((type)_Generic((type)0, float: __telretra_va_arg_f, double: __telretra_va_arg_f, long double: __telretra_va_arg_f, default: __telretra_va_arg_i)(&(ap)))
#define va_copy(dest, src) ((dest) = (src), (void)0)
#define va_end(ap) ((void)(ap))

#endif
