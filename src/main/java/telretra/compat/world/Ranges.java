/*
 * Reads a player's block and entity reach distances, which Reach then widens by a caller-given
 * buffer.
 */
package telretra.compat.world;

import net.minecraft.world.entity.player.Player;

final class Ranges {
    private Ranges() {
    }

    static double block(Player player) {
        return player.getBlockReach();
    }

    static double entity(Player player) {
        return player.getEntityReach();
    }
}
