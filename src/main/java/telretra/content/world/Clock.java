package telretra.content.world;

/** Source of the current game tick. */
public interface Clock {

    /**
     * Read at the end of each snapshot capture to stamp it.
     */
    long tick();
}
