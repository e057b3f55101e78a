// Stand-in for Minecraft's LootPool: rolls, conditions and entries of a loot table.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public final class LootPool {
    private final float rolls;
    private final List<LootItemRandomChanceCondition> conditions;
    private final List<LootItem> entries;

    private LootPool(float rolls, List<LootItemRandomChanceCondition> conditions, List<LootItem> entries) {
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static Builder m_79043_() {
        return new Builder();
    }

    /** Rolls the pool, handing each item won to the output. */
    public void addRandomItems(RandomSource random, Consumer<ItemStack> output) {
        for (LootItemRandomChanceCondition condition : conditions) {
            if (random.nextFloat() >= condition.probability()) {
                return;
            }
        }
        // Rolls are cut to a whole number (1.9 gives one roll) and entries drawn evenly; Minecraft
        // draws by each entry's weight.
        for (int roll = 0; roll < (int) rolls && !entries.isEmpty(); roll++) {
            output.accept(new ItemStack(entries.get(random.m_188503_(entries.size())).item()));
        }
    }

    /** Collects a pool. */
    public static final class Builder {
        private float rolls = 1.0F;
        private final List<LootItemRandomChanceCondition> conditions = new ArrayList<>();
        private final List<LootItem> entries = new ArrayList<>();

        public Builder m_165133_(ConstantValue rolls) {
            this.rolls = rolls.value();
            return this;
        }

        public Builder m_79080_(LootItemRandomChanceCondition condition) {
            conditions.add(condition);
            return this;
        }

        public Builder m_79076_(LootItem entry) {
            entries.add(entry);
            return this;
        }

        public LootPool m_79082_() {
            return new LootPool(rolls, conditions, entries);
        }
    }
}
