/*
 * Immutable entity record; at and facing return a copy with just that field replaced, keeping the
 * id.
 */
package telretra.content.world;

import telretra.content.ContentId;

public record EntityState(long id, ContentId type, BlockPos position, Direction facing) {

    public EntityState at(BlockPos position) { return new EntityState(id, type, position, facing); }

    public EntityState facing(Direction facing) { return new EntityState(id, type, position, facing); }
}
