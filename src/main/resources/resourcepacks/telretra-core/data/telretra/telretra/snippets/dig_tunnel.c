#include <telretra/bot.h>

/* Digs a tunnel two blocks high, `length` blocks long. */
void dig_tunnel(int length) {
    for (int i = 0; i < length; i++) {
        bot_dig();
        bot_dig_up();
        bot_move_forward();
    }
}

int main(void) {
    dig_tunnel(5);
    return 0;
}
