/* <stdalign.h>: alignas and alignof are keywords; this header only says so. */
#ifndef __TELRETRA_STDALIGN_H
#define __TELRETRA_STDALIGN_H

#define __alignas_is_defined 1
#define __alignof_is_defined 1

#endif
