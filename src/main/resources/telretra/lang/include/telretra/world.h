/* <telretra/world.h>: the world around the bot, read without moving. */
#ifndef __TELRETRA_WORLD_H
#define __TELRETRA_WORLD_H

/* The block number (see <telretra/blocks.h>) at an offset from the bot: right of it, above
   it and in front of it, counted in blocks. Outside what the bot can see: BLOCK_UNKNOWN. */
int world_block_at(int right, int up, int forward);

#endif
