/* <time.h>: the program's clock. Time is counted on the machine's own cycle counter, at
   CLOCKS_PER_SEC cycles a second. */
#ifndef __TELRETRA_TIME_H
#define __TELRETRA_TIME_H

#ifndef __TELRETRA_SIZE_T
#define __TELRETRA_SIZE_T
typedef unsigned long size_t;
#endif

#ifndef NULL
#define NULL ((void *)0)
#endif
#define CLOCKS_PER_SEC 1000000L

typedef long clock_t;
typedef long time_t;

clock_t clock(void);
time_t time(time_t *result);
double difftime(time_t end, time_t start);

#endif
