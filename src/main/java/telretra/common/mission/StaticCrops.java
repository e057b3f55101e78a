package telretra.common.mission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import telretra.common.automaton.LevelAutomata;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.TickReport;
import telretra.content.world.Region;

/**
 * Keeps the crop and soil cells of a region as they are expected to be.
 * The cells are captured from the region, the successful writes of the
 * automaton's last tick update them, and reconciliation puts back every
 * remembered cell whose state changed.
 */
final class StaticCrops {

    /** The remembered states, in insertion order. */
    private final Map<BlockPos, BlockState> expected = new LinkedHashMap<>();

    /** Scans the region and records its crops and soil cells as the expected decoration. */
    void capture(ServerLevel level, Region area) {
        // Capture replaces the remembered cells rather than merging with them.
        expected.clear();
        for (var pos : BlockPos.m_121976_(area.min().x(), area.min().y(), area.min().z(),
            area.max().x(), area.max().y(), area.max().z())) {
            var state = level.m_8055_(pos);
            if (held(state)) {
                expected.put(pos.m_7949_(), state);
            }
        }
    }

    /**
     * Adds the last tick's applied writes inside the region: a written cell
     * that now holds a crop or soil block is remembered with its new state; a
     * written cell that holds anything else is forgotten.
     */
    void recordWrites(ServerLevel level, Region area) {
        // A missing automaton or missing report yields no writes.
        var applied = LevelAutomata.existing(level)
            .flatMap(LevelAutomata::lastReport)
            .map(TickReport::commands)
            .orElse(List.of());
        for (var command : applied) {
            // Failed commands, commands with no changed cell, and cells outside the region are
            // ignored.
            var written = command.succeeded() ? QuestCheck.changedBy(command.command()) : null;
            if (written == null || !area.contains(written)) {
                continue;
            }
            var pos = new BlockPos(written.x(), written.y(), written.z());
            var state = level.m_8055_(pos);
            if (held(state)) {
                expected.put(pos, state);
            } else {
                // no longer a crop or soil: stop restoring this cell
                expected.remove(pos);
            }
        }
    }

    /**
     * Puts the remembered decoration back: every remembered cell whose state
     * changed is rewritten, after removing the dropped items in it.
     */
    void reconcile(ServerLevel level) {
        // Restores run in insertion order, so captured cells come before cells added later.
        expected.forEach((pos, state) -> {
            // Any state difference, including a different growth stage, triggers a restore.
            if (!level.m_8055_(pos).equals(state)) {
                // drop the items of the broken crop so the restore yields none
                level.m_45976_(ItemEntity.class, new AABB(pos))
                    .forEach(Entity::m_146870_);
                // The flags 2 | 16 combine to 18.
                level.m_7731_(pos, state, 2 | 16);
            }
        });
    }

    private static boolean held(BlockState state) {
        return state.m_60734_() instanceof CropBlock || state.m_60713_(Blocks.f_50093_);
    }
}
