// Stand-in for Minecraft's ServerLevelAccessor: a server-side view of a level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel m_6018_();
}
