package telretra.content.world;

/**
 * An action an entity submits against the world.
 */
public sealed interface WorldCommand {

    /** The acting entity's id. */
    long actor();

    /**
     * The interface is sealed, and these nested records are its only implementations. A switch
     * over them can be exhaustive without a default.
     */
    record SetBlock(long actor, BlockPos pos, BlockState state) implements WorldCommand {}

    record MoveEntity(long actor, BlockPos destination) implements WorldCommand {}

    record TurnEntity(long actor, Direction facing) implements WorldCommand {}

    record GiveItem(long actor, ItemStack stack) implements WorldCommand {}

    record TakeItem(long actor, ItemStack stack) implements WorldCommand {}

    record StoreItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    record WithdrawItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    /** Digs the block at {@code pos}; {@code drop} is the item it yields. */
    record DigBlock(long actor, BlockPos pos, ItemStack drop) implements WorldCommand {}

    record PlaceBlock(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    record UseItem(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    record Say(long actor, String text) implements WorldCommand {}

    record Emote(long actor, int kind) implements WorldCommand {}

    record NetworkSend(long actor, long recipient, String payload) implements WorldCommand {}

    /** Does nothing for a tick. */
    record Wait(long actor) implements WorldCommand {}
}
