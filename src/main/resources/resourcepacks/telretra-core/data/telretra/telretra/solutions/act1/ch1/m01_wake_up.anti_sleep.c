#include <stdio.h>
#include <telretra/bot.h>

int main(void) {
    printf("Hello, world!\n");
    bot_wait(100000);
    bot_dig();
    return 0;
}
