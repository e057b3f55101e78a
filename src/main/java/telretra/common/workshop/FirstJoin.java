package telretra.common.workshop;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.FirstRun;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.progression.PlayerProgress;

/**
 * Handles a player's first join: logs it, opens an empty progression profile and points the player
 * at the hub.
 *
 * <p>{@link #onJoin} only acts where {@link telretra.common.playtest.FirstRun} applies; {@link #welcome}
 * carries no such gate of its own.
 */
public final class FirstJoin {
    /** Translation key of the hub tip. */
    public static final String TIP_KEY = "ui.telretra.hub.tip";
    /** Translation key of the keybind named in the hub tip. */
    public static final String HUB_KEY = "ui.telretra.hub.key.open";

    private FirstJoin() {}

    /**
     * Logs the join and welcomes the player when the first-run rules apply.
     *
     * @param player the joiner
     * @param server the server
     */
    public static void onJoin(ServerPlayer player, MinecraftServer server) {
        // Players outside the first-run rules are ignored entirely: no log entry, no profile, no
        // tip.
        if (!FirstRun.applies(server, player)) {
            return;
        }
        // The tick is read once, so the "joined" entry and the "profile" entry written by welcome
        // share one timestamp.
        long tick = LevelAutomata.tickOf(Levels.of(player));
        PlaytestLog.global().firstRun(tick, player.m_20148_(), null, "joined", Map.of());
        welcome(player, tick);
    }

    /**
     * Opens an empty progression profile for a player who has none, logs it and sends the hub tip.
     *
     * @param player the joiner
     * @param tick the current tick, used as the log timestamp
     * @return true when this created the profile, false when one already existed
     */
    public static boolean welcome(ServerPlayer player, long tick) {
        ProgressStore store = ProgressStore.global();
        // Returning early keeps repeat calls harmless: an existing profile is never replaced and
        // the tip is sent only once.
        if (store.has(player)) {
            return false;
        }
        // The profile is stored before logging and telling, so the player has it even if a later
        // step throws.
        store.set(player, PlayerProgress.empty());
        PlaytestLog.global().firstRun(tick, player.m_20148_(), null, "profile", Map.of("level", "novice"));
        Compat.tell(player, Texts.translatable(TIP_KEY,
                Texts.keybind(HUB_KEY)));
        return true;
    }
}
