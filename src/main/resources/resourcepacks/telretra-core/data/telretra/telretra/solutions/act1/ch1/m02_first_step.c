#include <telretra/bot.h>

int main(void) {
    bot_move_forward();
    bot_move_forward();
    bot_move_forward();
    bot_dig();
    return 0;
}
