/*
 * Reads, spawns, removes, moves and turns entities by numeric id; WorldSnapshot.capture walks
 * entities() and keeps those inside its region.
 */
package telretra.content.world;

import java.util.List;
import java.util.Optional;

import telretra.content.ContentId;

/** Access to the world's entities. */
public interface EntityAccess {

    List<EntityState> entities();

    Optional<EntityState> entity(long id);

    EntityState spawn(ContentId type, BlockPos position, Direction facing);

    boolean remove(long id);

    boolean moveEntity(long id, BlockPos destination);

    boolean turnEntity(long id, Direction facing);
}
