/* <assert.h>: run-time assertions. A failed assertion stops the program and names the
   expression, the file and the line. */
#undef assert
#ifdef NDEBUG
#define assert(...) ((void)0)
#else
#define assert(...) ((__VA_ARGS__) ? (void)0 : __telretra_assert_fail(#__VA_ARGS__, __FILE__, __LINE__))
#endif

#ifndef __TELRETRA_ASSERT_H
#define __TELRETRA_ASSERT_H
void __telretra_assert_fail(const char *expression, const char *file, int line);
#endif
