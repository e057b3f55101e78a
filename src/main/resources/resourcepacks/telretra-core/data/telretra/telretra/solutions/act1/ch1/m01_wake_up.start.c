#include <stdio.h>
#include <telretra/bot.h>

int main(void) {
    /* Say hello, then dig the block in front of you. */
    return 0;
}
