/* <stdnoreturn.h>: the noreturn spelling of _Noreturn. */
#ifndef __TELRETRA_STDNORETURN_H
#define __TELRETRA_STDNORETURN_H

#define noreturn _Noreturn

#endif
