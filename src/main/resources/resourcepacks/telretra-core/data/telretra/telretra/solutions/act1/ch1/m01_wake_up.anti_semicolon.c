#include <stdio.h>
#include <telretra/bot.h>

int main(void) {
    printf("Hello, world!\n")
    bot_dig();
    return 0;
}
