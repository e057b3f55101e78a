package telretra.content.lite;

import java.util.Optional;

import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.WorldAccess;

/**
 * The world a lite run edits: its blocks, where a bot starts, and who hears about bots.
 *
 * <p>A frontend passes one to {@link LiteSetup#withWorld}.
 */
public interface LiteWorld {

  /**
   * Where a bot starts, and which way it faces.
   *
   * @param position its starting block
   * @param facing the way it faces
   */
  record Placement(BlockPos position, Direction facing) {}

  /**
   * Hears when the world spawns, changes or removes a bot.
   *
   * <p>Silent by default.
   */
  interface BotListener {

    /** A listener that hears nothing. */
    BotListener NONE = new BotListener() {};

    /**
     * A bot spawned.
     *
     * @param entity the spawned entity
     */
    default void spawned(final EntityState entity) {}

    /**
     * A bot was moved or turned.
     *
     * @param entity the entity as it is now
     */
    default void changed(final EntityState entity) {}

    /**
     * A bot was removed.
     *
     * @param id its identity
     */
    default void removed(final long id) {}
  }

  /**
   * The blocks the world holds.
   *
   * @return the world's blocks
   */
  WorldAccess blocks();

  /**
   * Where a bot starts for a source.
   *
   * @param source the source asking
   * @return its placement, or empty when there is none
   */
  Optional<Placement> placement(String source);

  /**
   * Hears the bots the world spawns.
   *
   * @return the world's listener, silent by default
   */
  default BotListener listener() {
    // The listener is silent unless a world overrides this.
    return BotListener.NONE;
  }

  /**
   * A world with one fixed placement for every source.
   *
   * @param blocks the world's blocks
   * @param start where a bot starts
   * @param facing the way it faces
   * @return a world with that one placement
   */
  static LiteWorld fixed(
      final WorldAccess blocks, final BlockPos start, final Direction facing) {
    // The placement is built once and returned to every source, so all sources start at the same
    // block facing the same way.
    Optional<Placement> placement = Optional.of(new Placement(start, facing));
    return new LiteWorld() {
      @Override
      public WorldAccess blocks() {
        return blocks;
      }

      @Override
      public Optional<Placement> placement(final String source) {
        // The source is ignored.
        return placement;
      }
    };
  }
}
