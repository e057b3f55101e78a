#include <telretra/bot.h>

int main(void) {
    for (int i = 0; i < 3; i++)
        bot_move_forward();
    bot_dig();
    return 0;
}
