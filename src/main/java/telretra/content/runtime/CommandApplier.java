/*
 * Turns each world command into calls on the world, entity, inventory and network access objects
 * and returns whether it took effect. Single-step commands pass straight through to one call.
 * Compound commands (store, withdraw, dig, place, harvest, plant) make a first change, then try a
 * second, and if the second is refused they call the opposite inventory operation to reverse the
 * first before returning false.
 */
package telretra.content.runtime;

import java.util.Objects;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.EntityAccess;
import telretra.content.world.InventoryAccess;
import telretra.content.world.NetworkChannel;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;

/**
 * Applies {@link WorldCommand}s to the live world.
 *
 * <p>
 * A command that needs several changes rolls back the ones already made when a later one is
 * refused, so a refused command leaves the world and inventories as they were.
 */
public final class CommandApplier {

    private final WorldAccess     world;
    private final EntityAccess    entities;
    private final InventoryAccess inventories;
    private final NetworkChannel  network;

    /**
     * Stores the four access objects as given; nothing checks them here, so a null one surfaces
     * only when a command that needs it is applied.
     */
    public CommandApplier(WorldAccess world, EntityAccess entities, InventoryAccess inventories, NetworkChannel network) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.network = network;
    }

    /**
     * Applies one command and reports whether it took effect. A command whose target is no
     * longer valid, or which cannot claim what it needs from {@link InventoryAccess#take}, leaves
     * the world untouched and returns false.
     */
    public boolean apply(WorldCommand command) {
        // A null command throws NullPointerException before any case is tried.
        return switch (Objects.requireNonNull(command)) {
            case WorldCommand.SetBlock set -> world.setBlock(set.actor(), set.pos(), set.state());
            case WorldCommand.MoveEntity move -> entities.moveEntity(move.actor(), move.destination());
            case WorldCommand.TurnEntity turn -> entities.turnEntity(turn.actor(), turn.facing());
            case WorldCommand.GiveItem give -> inventories.give(give.actor(), give.stack());
            case WorldCommand.TakeItem take -> inventories.take(take.actor(), take.stack());
            // The stack leaves the actor's inventory before the container is asked to hold it. If
            // the container refuses, the same stack is given back to the actor.
            case WorldCommand.StoreItem store -> {
                if (!inventories.take(store.actor(), store.stack())) {
                    yield false;
                }
                if (!inventories.store(store.actor(), store.pos(), store.stack())) {
                    inventories.give(store.actor(), store.stack());
                    yield false;
                }
                yield true;
            }
            // Runs in the reverse order of StoreItem: the container is emptied first, then the
            // actor receives the stack. If the actor cannot take it, the stack is stored back at
            // the same position.
            case WorldCommand.WithdrawItem withdraw -> {
                if (!inventories.withdraw(withdraw.actor(), withdraw.pos(), withdraw.stack())) {
                    yield false;
                }
                if (!inventories.give(withdraw.actor(), withdraw.stack())) {
                    inventories.store(withdraw.pos(), withdraw.stack());
                    yield false;
                }
                yield true;
            }
            case WorldCommand.DigBlock dig -> {
                // With an empty drop the give and take-back steps are both skipped, so only the
                // block change decides the result.
                boolean drops = !dig.drop().isEmpty();
                // The drop is granted before the block is cleared, so a full inventory stops the
                // dig with the block still in place.
                if (drops && !inventories.give(dig.actor(), dig.drop())) {
                    yield false;
                }
                if (!world.setBlock(dig.actor(), dig.pos(), BlockState.AIR)) {
                    if (drops) {
                        inventories.take(dig.actor(), dig.drop());
                    }
                    yield false;
                }
                yield true;
            }
            case WorldCommand.PlaceBlock place -> {
                if (!inventories.take(place.actor(), place.item())) {
                    yield false;
                }
                // The placed block's state is built from the item the actor gave up, which was
                // taken first and is returned if placement is refused.
                if (!world.setBlock(place.actor(), place.pos(), new BlockState(place.item().item()))) {
                    inventories.give(place.actor(), place.item());
                    yield false;
                }
                yield true;
            }
            case WorldCommand.UseItem use -> {
                if (use.item().isEmpty()) {
                    // Using an empty hand on a ripe crop harvests it.
                    if (Crops.ripe(world.blockAt(use.pos())) && inventories.give(use.actor(), Crops.HARVEST)) {
                        if (!world.setBlock(use.actor(), use.pos(), BlockState.AIR)) {
                            inventories.take(use.actor(), Crops.HARVEST);
                            yield false;
                        }
                        yield true;
                    }
                    yield false;
                }
                // A seed is planted where the block and the one below allow it.
                if (use.item().equals(Crops.SEED) && Crops.canPlant(world.blockAt(use.pos()), world.blockAt(use.pos().down()))
                        && inventories.take(use.actor(), use.item())) {
                    if (!world.setBlock(use.actor(), use.pos(), Crops.PLANTED)) {
                        inventories.give(use.actor(), use.item());
                        yield false;
                    }
                    yield true;
                }
                yield false;
            }
            // Say, Emote and Wait change nothing here; each succeeds only while the actor's entity
            // still exists.
            case WorldCommand.Say say -> entities.entity(say.actor()).isPresent();
            case WorldCommand.Emote emote -> entities.entity(emote.actor()).isPresent();
            case WorldCommand.Wait wait -> entities.entity(wait.actor()).isPresent();
            // The result is whatever the network channel reports for the send.
            case WorldCommand.NetworkSend send -> network.send(send.actor(), send.recipient(), send.payload());
        };
    }
}
