package telretra.common.workshop;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.playtest.PlaytestLog;
import telretra.compat.base.TelretraBlock;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.world.BlockPos;

/**
 * The block that builds the workshop around itself when placed.
 */
public final class WorkshopBeaconBlock extends TelretraBlock {
    public WorkshopBeaconBlock(BlockBehaviour.Properties properties) {
        super(properties, WorkshopBeaconBlock::new);
    }

    /**
     * Refuses a non-creative placement on the server when the workshop does not fit there or is
     * missing, telling the player why.
     */
    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // Placements on the client and by instant-build players always pass; the latter build a
        // stocked workshop.
        if (!(context.m_43725_() instanceof ServerLevel level) || stock(context.m_43723_())) {
            return state;
        }
        MinecraftServer server = level.m_7654_();
        Component refusal;
        try {
            // The size is read inside the try, so missing content takes the same path as a failed
            // fit.
            BlockPos size = Workshop.size(server);
            if (Workshop.fits(level, Workshop.originAround(server, context.m_8083_()))) {
                return state;
            }
            // The height is reported one less than the arena's: a size of (9, 5, 7) shows as 9, 4,
            // 7.
            refusal = Texts.translatable(Workshop.BLOCKED_KEY, size.x(),
                    size.y() - 1, size.z());
        } catch (IllegalStateException error) {
            TelretraMod.LOGGER.warn("A Workshop Beacon was refused: {}", error.getMessage());
            refusal = Texts.translatable(Workshop.MISSING_KEY);
        }
        // Resync the menu so the client shows the unplaced item again.
        if (context.m_43723_() instanceof ServerPlayer player) {
            Compat.tell(player, refusal);
            player.f_36096_.m_150429_();
        }
        // Null refuses the placement.
        return null;
    }

    @Override
    public void m_6402_(Level level, net.minecraft.core.BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        try {
            // A placer that is not an instant-build player, including no placer at all, builds
            // unstocked.
            Workshop.place(server, Workshop.originAround(server.m_7654_(), pos), stock(placer));
        } catch (IllegalStateException error) {
            // The block stays in place; the player is told the workshop is missing.
            TelretraMod.LOGGER.warn("The Workshop Beacon at {} could not build: {}", pos, error.getMessage());
            if (placer instanceof ServerPlayer player) {
                Compat.tell(player, Texts.translatable(Workshop.MISSING_KEY));
            }
            return;
        }
        // Welcome a player whose use statistic for this block is still zero.
        if (placer instanceof ServerPlayer player
                && player.m_8951_().m_13015_(Stats.f_12982_.m_12902_(m_5456_())) == 0) {
            Compat.tell(player, Texts.translatable(Workshop.WELCOME_KEY));
            PlaytestLog.global().firstRun(
                    LevelAutomata.tickOf(server), player.m_20148_(), null, "workshop", Map.of());
        }
    }

    /** Whether the placer is a player in instant-build (creative) mode. */
    private static boolean stock(@Nullable Entity placer) {
        // A null placer is never stocked.
        return placer instanceof Player player && player.m_150110_().f_35937_;
    }
}
