#include <stdio.h>
#include <telretra/bot.h>

int main(void) {
    printf("Hello, world!\n");
    return 0;
}
