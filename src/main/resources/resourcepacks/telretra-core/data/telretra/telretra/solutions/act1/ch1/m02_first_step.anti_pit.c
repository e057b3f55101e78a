#include <telretra/bot.h>

int main(void) {
    bot_turn_right();
    bot_move_forward();
    bot_turn_left();
    bot_move_forward();
    bot_move_forward();
    bot_move_forward();
    bot_dig();
    return 0;
}
