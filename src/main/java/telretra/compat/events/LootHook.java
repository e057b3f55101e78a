package telretra.compat.events;

import java.util.function.Consumer;

import net.minecraft.world.level.storage.loot.LootPool;

/// One loot-table load, as the loader sees it: the table's full name, a flag from the
/// loader, and a sink for additional pools. A function, not a Forge event, so callers
/// need no loader types.
@FunctionalInterface
public interface LootHook {
    /**
     * Called once per loaded table; every builder given to `injector` becomes one extra pool of
     * it.
     */
    void table(String name, boolean builtin, Consumer<LootPool.Builder> injector);
}
