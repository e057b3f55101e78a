/* <stdio.h>: console output and input. stdout and stderr both write to the console; input
   comes from the lines typed into it. */
#ifndef __TELRETRA_STDIO_H
#define __TELRETRA_STDIO_H

#ifndef __TELRETRA_SIZE_T
#define __TELRETRA_SIZE_T
typedef unsigned long size_t;
#endif
#ifndef __TELRETRA_VA_LIST
#define __TELRETRA_VA_LIST
struct __telretra_va_list {
    long long *__next;
    long long *__end;
};
#endif

typedef struct __telretra_file FILE;

#ifndef NULL
#define NULL ((void *)0)
#endif
#define EOF (-1)
#define stdout ((FILE *)1)
#define stderr ((FILE *)2)

int putchar(int c);
int puts(const char *s);
int fputc(int c, FILE *stream);
int putc(int c, FILE *stream);
int fputs(const char *s, FILE *stream);
int printf(const char *format, ...);
int fprintf(FILE *stream, const char *format, ...);
int sprintf(char *s, const char *format, ...);
int snprintf(char *s, size_t n, const char *format, ...);
int vprintf(const char *format, struct __telretra_va_list arg);
int vfprintf(FILE *stream, const char *format, struct __telretra_va_list arg);
int vsprintf(char *s, const char *format, struct __telretra_va_list arg);
int vsnprintf(char *s, size_t n, const char *format, struct __telretra_va_list arg);
int getchar(void);
int scanf(const char *format, ...);
int fflush(FILE *stream);

#endif
