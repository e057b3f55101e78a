/*
 * Holds a console screen's line ring and the UUID of its linked miner, saves both and syncs them
 * to clients. Text enters through append, which marks the entity changed and sends a block update
 * only when the ring accepts it. link and linkNearest set the link, while linkedTo works the other
 * way, collecting the screens around a loaded miner that point at it.
 */
package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * A console screen's stored truth: the line ring and the linked automaton.
 */
public final class ConsoleScreenBlockEntity extends TelretraBlockEntity {
    private ScreenLines lines = new ScreenLines();
    /**
     * Null means no link, and it stays null after loading data that has no telretra_automaton
     * entry.
     */
    private @Nullable UUID linked;

    public ConsoleScreenBlockEntity(BlockPos pos, BlockState state) {
        super(TelretraContent.SCREEN_BLOCK_ENTITY, pos, state);
    }

    public List<String> lines() {
        return lines.lines();
    }

    public Optional<UUID> linkedAutomaton() {
        return Optional.ofNullable(linked);
    }

    public void link(UUID automaton) {
        this.linked = automaton;
        m_6596_();
    }

    public boolean linkNearest(ServerLevel level) {
        Optional<MinerEntity> nearest = TerminalBlockEntity.nearestMiner(level, this.f_58858_);
        // Nothing changes when no miner is found, so an existing link survives a failed search.
        nearest.ifPresent(miner -> link(miner.uuid()));
        return nearest.isPresent();
    }

    public void append(String text) {
        // A false result from the ring means there is nothing to store or send, so both the change
        // mark and the client update are skipped.
        if (!lines.append(text)) return;
        m_6596_();
        // With no level set, the text is stored and marked changed, but no update is sent.
        if (f_58857_ != null) {
            // 2: send the update to clients
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /** The screens around the automaton that are linked to it; empty when it is not a loaded miner. */
    public static List<ConsoleScreenBlockEntity> linkedTo(ServerLevel level, UUID automaton) {
        if (!(level.m_8791_(automaton) instanceof MinerEntity miner)) return List.of();
        List<ConsoleScreenBlockEntity> linked = new ArrayList<>();
        for (ConsoleScreenBlockEntity screen : TerminalBlockEntity.around(
                level, miner.blockPos(), ConsoleScreenBlockEntity.class)) {
            // Screens with a null link never match, because equals is called on the non-null
            // automaton id.
            if (automaton.equals(screen.linked)) linked.add(screen);
        }
        return linked;
    }

    @Override
    public void loadData(DataIn in) {
        Optional<ScreenLines> decoded = in.getRoot(ScreenLines.MAP_CODEC);
        Optional<Integer> version = in.getInt("telretra_schema_version");
        // A log line is written only when the lines fail to decode but a schema version is stored.
        // For example, version 3 is reported as a newer build and version 1 as undecodable lines.
        // With no version, the empty ring is taken without a log line.
        if (decoded.isEmpty() && version.isPresent()) {
            TelretraMod.LOGGER.info("Screen at {}: lines of schema {} not decodable by this build ({}), ring empty",
                    f_58858_, version.get(), version.get() > 1 ? "newer build" : "undecodable lines");
        }
        this.lines = decoded.orElseGet(ScreenLines::new);
        this.linked = in.get("telretra_automaton", TelretraCodecs.UUID_INTS).orElse(null);
    }

    @Override
    public boolean syncsToClient() {
        return true;
    }

    @Override
    public void saveData(DataOut out) {
        out.putRoot(ScreenLines.MAP_CODEC, lines);
        out.putNullable("telretra_automaton", TelretraCodecs.UUID_INTS, linked);
    }
}
