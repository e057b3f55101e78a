package telretra.content.world;

import telretra.content.ContentId;

/** An item and how many of it; {@link #EMPTY} is the only stack with a zero count. */
public record ItemStack(ContentId item, int count) {

    /**
     * The same id BlockState.AIR uses.
     */
    private static final ContentId EMPTY_ITEM = new ContentId("minecraft", "air");

    public static final ItemStack EMPTY = new ItemStack(EMPTY_ITEM, 0);

    public ItemStack {
        if (count < 0)
            throw new IllegalArgumentException("Negative item count: " + count);
        // A zero count is allowed only with air, so any zero stack equals EMPTY. Air with a
        // positive count is still accepted.
        if (count == 0 && !item.equals(EMPTY_ITEM))
            throw new IllegalArgumentException("Zero count of " + item + ": use ItemStack.EMPTY");
    }

    /**
     * A stack of {@code count} of {@code identifier}, a bare path defaulting to
     * {@code minecraft}.
     *
     * @param identifier a bare path or a full ContentId
     * @param count a count of {@code 0} yields {@link #EMPTY}, which
     *     {@link #ItemStack} would otherwise refuse
     */
    public static ItemStack of(String identifier, int count) {
        if (count == 0)
            return EMPTY;

        int colon = identifier.indexOf(':');
        // Same default namespace rule as BlockState.of.
        var item = colon < 0 ? new ContentId("minecraft", identifier) : ContentId.parse(identifier);
        return new ItemStack(item, count);
    }

    public boolean isEmpty() { return count == 0; }

    /** The stack with {@code delta} more (negative removes some) of the same item. */
    public ItemStack grow(int delta) {
        int next = count + delta;
        if (next < 0)
            throw new IllegalArgumentException(
                    "Cannot remove " + Math.negateExact(delta) + " from " + this);
        // A result of zero maps to EMPTY, since the constructor refuses a zero count of any other
        // item.
        return next == 0 ? EMPTY : new ItemStack(item, next);
    }

    public String toString() { return isEmpty() ? "empty" : count + " " + item; }
}
