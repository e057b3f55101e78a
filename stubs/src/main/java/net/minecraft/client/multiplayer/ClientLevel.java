// Stand-in for Minecraft's client: the world as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's world. The server runs in the same process, so the client sees the server's level of
 * the same dimension: its blocks, its entities and its time, as the game would have sent them.
 */
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.m_46472_(), server.m_6042_(), true, Integer.MIN_VALUE);
        this.server = server;
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return server.m_7702_(pos);
    }

    @Override
    public Entity m_6815_(int id) {
        return server.m_6815_(id);
    }

    /** Registry access. */
    public RegistryAccess m_9598_() {
        return RegistryAccess.EMPTY;
    }
}
