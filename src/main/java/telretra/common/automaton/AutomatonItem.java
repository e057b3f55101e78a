package telretra.common.automaton;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.arena.TelretraArena;
import telretra.common.persistence.Kept;
import telretra.common.playtest.PlaytestLog;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.data.DataIn;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.trigger.TelretraTrigger;
import telretra.compat.world.Compat;
import telretra.content.model.Quest;
import telretra.content.world.Direction;

/// The item that deploys an automaton. A stack that carries a stored marker redeploys the stored
/// automaton it points to; a stack without one places a fresh machine.
///
/// The entity type is a parameter, so each registry entry deploys its own type.
public final class AutomatonItem extends TelretraItem {
  private static final String STORED_MISSING_KEY = "ui.telretra.bot.stored.missing";
  private static final String STORED_UNREADABLE_KEY = "ui.telretra.bot.stored.unreadable";

  private final EntityType<MinerEntity> type;

  public AutomatonItem(EntityType<MinerEntity> type, Item.Properties properties) {
    super(properties);
    this.type = type;
  }

  @Override
  public InteractionResult m_6225_(UseOnContext context) {
    // The client returns success without acting, and the server does the deployment.
    if (context.m_43725_().m_5776_()) {
      return InteractionResult.SUCCESS;
    }
    if (!(context.m_43725_() instanceof ServerLevel level)
        || !(context.m_43723_() instanceof ServerPlayer player)
        || level.m_46472_().equals(TelretraArena.key())) {
      // Automata deploy from any server level except the arena.
      return InteractionResult.FAIL;
    }
    // The miner is only built here. It enters the level at the m_7967_ call below, so every
    // earlier FAIL leaves nothing in the world.
    MinerEntity miner = Compat.summonFromItem(type, level);
    if (miner == null) {
      return InteractionResult.FAIL;
    }
    DataIn in = StackData.in(context.m_43722_());
    Optional<String> marker = in.getString("telretra_stored");
    // Only a stack that carries the marker owes a readable stored image; a bare item deploys a
    // bare machine. A marked stack whose image cannot be found or read never deploys.
    UUID stored = null;
    StoredAutomata store = null;
    // A stored image is redeemed only when it exists, reads, and matches the summoned type. Any
    // failure keeps it in the store.
    if (marker.isPresent()) {
      stored = parse(marker.get());
      store = StoredAutomata.of(Objects.requireNonNull(level.m_7654_()));
      Optional<Kept<StoredAutomata.Stored>> entry =
          stored == null ? Optional.empty() : store.get(stored);
      if (stored == null || entry.isEmpty()) {
        Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
        return InteractionResult.FAIL;
      }
      Optional<StoredAutomata.Stored> read = entry.get().value();
      if (read.isEmpty()) {
        Compat.tell(player, Texts.translatable(STORED_UNREADABLE_KEY));
        return InteractionResult.FAIL;
      }
      // The stored image must be of the same type as the machine this item summons.
      if (!read.get().data().model().type().equals(miner.data().model().type())) {
        // A type mismatch is reported with the same message as a missing image.
        Compat.tell(player, Texts.translatable(STORED_MISSING_KEY));
        return InteractionResult.FAIL;
      }
      // The redeployed machine reuses the stored id as its entity id before its state is restored.
      miner.m_20084_(stored);
      miner.restore(read.get());
      miner.setInstalledKits(in.getByte("telretra_kits", (byte) 0));
    }
    // The machine goes into the cell next to the clicked block, on the clicked face.
    BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
    miner.placeAt(at, Direction.valueOf(context.m_8125_().m_122424_().name()));
    // An occupied cell or another machine in the way aborts the summon.
    if (!level.m_45786_(miner)
        || !level.m_45976_(
                MinerEntity.class, miner.m_20191_())
            .isEmpty()) {
      return InteractionResult.FAIL;
    }
    // Ownership is set before the spawn, so the machine is claimed when it enters the level.
    miner.claim(player.m_20148_());
    if (!level.m_7967_(miner)) {
      return InteractionResult.FAIL;
    }
    // The machine stands, so the stored image is redeemed.
    if (store != null && stored != null) {
      // Removal happens only after the spawn succeeds, so every failure path above leaves the
      // stored image in the store.
      store.remove(stored);
    }
    TelretraTrigger.summoned(player, miner);
    // Survival spends the single item; creative keeps its supply in the hand.
    if (!player.m_150110_().f_35937_) {
      context.m_43722_().m_41774_(1);
    }
    // Log who placed the machine.
    PlaytestLog.global()
        .sandbox(
            level.m_46467_(),
            player.m_20148_(),
            stored != null ? "automaton_redeployed" : "automaton_placed");
    // The quest event fires only for the miner type, not for other types this item deploys.
    if (type.equals(TelretraContent.MINER)) {
      Quests.event(player, Quest.Event.PLACE_MINER);
    }
    return InteractionResult.SUCCESS;
  }

  /// Parses the stored id off the marker, null on anything but a canonical uuid: missing and
  /// unreadable read as one absent claim.
  private static @Nullable UUID parse(String marker) {
    try {
      return UUID.fromString(marker);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
