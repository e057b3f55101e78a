/* <telretra/blocks.h>: the block numbers that bot_look, bot_scan, bot_item and
   world_block_at answer with. BLOCK_UNKNOWN stands for any block not listed here. */
#ifndef __TELRETRA_BLOCKS_H
#define __TELRETRA_BLOCKS_H

#define BLOCK_AIR 0
#define BLOCK_UNKNOWN 1
#define BLOCK_STONE 2
#define BLOCK_DIRT 3
#define BLOCK_GRASS_BLOCK 4
#define BLOCK_COBBLESTONE 5
#define BLOCK_OAK_PLANKS 6
#define BLOCK_GLASS 7
#define BLOCK_GLOWSTONE 8
#define BLOCK_SAND 9
#define BLOCK_GRAVEL 10
#define BLOCK_COAL_ORE 11
#define BLOCK_IRON_ORE 12
#define BLOCK_LAVA 13
#define BLOCK_WATER 14
#define BLOCK_BEDROCK 15
#define BLOCK_FARMLAND 16
#define BLOCK_WHEAT 17
#define BLOCK_OAK_LOG 18
#define BLOCK_BIRCH_LOG 19
#define BLOCK_SPRUCE_LOG 20
#define BLOCK_OAK_LEAVES 21
#define BLOCK_DEEPSLATE 22
#define BLOCK_COPPER_ORE 23
#define BLOCK_GOLD_ORE 24
#define BLOCK_REDSTONE_ORE 25
#define BLOCK_DIAMOND_ORE 26
#define BLOCK_DEEPSLATE_IRON_ORE 27
#define BLOCK_DEEPSLATE_DIAMOND_ORE 28
#define BLOCK_CHEST 29
#define BLOCK_CRAFTING_TABLE 30
#define BLOCK_TORCH 31

#endif
