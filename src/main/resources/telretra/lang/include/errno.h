/* <errno.h>: the error number the library sets. */
#ifndef __TELRETRA_ERRNO_H
#define __TELRETRA_ERRNO_H

#define ENOMEM 12
#define EINVAL 22
#define EDOM 33
#define ERANGE 34
#define EOVERFLOW 75
#define EILSEQ 84

int *__telretra_errno_location(void);
#define errno (*__telretra_errno_location())

#endif
