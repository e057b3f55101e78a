/*
 * Two kinds of block change that Compat.blockEvent turns into a game event.
 */
package telretra.compat.world;

public enum BlockEvent {
    DESTROY,
    PLACE
}
