/*
 * Looks up the level of an entity, with a separate overload for players that returns the
 * ServerLevel type.
 */
package telretra.compat.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class Levels {
    private Levels() {
    }

    public static Level of(Entity entity) {
        return entity.m_9236_();
    }

    /**
     * Java picks this overload at compile time whenever the static argument type is ServerPlayer,
     * even though the Entity overload would also accept it.
     */
    public static ServerLevel of(ServerPlayer player) {
        return player.m_284548_();
    }
}
