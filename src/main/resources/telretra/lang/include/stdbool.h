/* <stdbool.h>: bool, true and false are keywords; this header only says so. */
#ifndef __TELRETRA_STDBOOL_H
#define __TELRETRA_STDBOOL_H

#define __bool_true_false_are_defined 1

#endif
