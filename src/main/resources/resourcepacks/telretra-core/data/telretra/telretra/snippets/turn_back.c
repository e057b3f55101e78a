#include <telretra/bot.h>

/* Walks `steps` blocks, turns around and walks back to the start. */
void there_and_back(int steps) {
    for (int i = 0; i < steps; i++)
        bot_move_forward();
    bot_turn_around();
    for (int i = 0; i < steps; i++)
        bot_move_forward();
}

int main(void) {
    there_and_back(4);
    return 0;
}
