#include <telretra/bot.h>

int main(void) {
    /* Walk to the end of the corridor, then dig the coal. */
    return 0;
}
