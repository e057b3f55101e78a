/* <telretra/bot.h>: the bot's actions and senses. An action takes game time and answers
   BOT_OK, or BOT_FAIL when it could not be done; a sense answers at once. */
#ifndef __TELRETRA_BOT_H
#define __TELRETRA_BOT_H

#define BOT_OK 0
#define BOT_FAIL (-1)

/* Facings, clockwise. */
#define FACING_NORTH 0
#define FACING_EAST 1
#define FACING_SOUTH 2
#define FACING_WEST 3

#define EMOTE_CHEER 0
#define EMOTE_SPARK 1
#define EMOTE_BURST 2
#define EMOTE_SONG 3

/* Moving and turning. */
int bot_move_forward(void);
int bot_move_back(void);
int bot_move_up(void);
int bot_move_down(void);
int bot_turn_left(void);
int bot_turn_right(void);
int bot_turn_around(void);
int bot_face(int direction);

/* Digging answers the number of the block dug; placing takes a block from an inventory slot. */
int bot_dig(void);
int bot_dig_up(void);
int bot_dig_down(void);
int bot_place(int slot);
int bot_place_up(int slot);
int bot_place_down(int slot);
int bot_use(int slot);

/* Senses: block numbers from <telretra/blocks.h>. */
int bot_look(void);
int bot_look_up(void);
int bot_look_down(void);
int bot_inspect(void);
int bot_scan(int block);
int bot_find(int block, int *xyz);
void bot_position(int *xyz);
int bot_facing(void);

/* The inventory and chests. */
int bot_count(int slot);
int bot_item(int slot);
int bot_find_item(int block);
int bot_free_slots(void);
int bot_chest_put(int slot);
int bot_chest_take(int slot);

/* Talking, waiting and reading. */
void bot_say(const char *text);
int bot_emote(int emote);
int bot_wait(int ticks);
int bot_read_int(void);

#endif
