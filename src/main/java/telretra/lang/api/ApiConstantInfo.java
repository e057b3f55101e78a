package telretra.lang.api;

import org.jspecify.annotations.Nullable;

/**
 * One API constant: {@code name} is the surface name, {@code value} the value
 * it stands for, {@link #block} the block id it is rendered with and
 * {@link #item} the item the block drops ({@code null} where there is none).
 * {@link #digTicks} is the mining time in ticks; a non-positive value marks a
 * block that cannot be mined.
 */
public record ApiConstantInfo(String name, int value, @Nullable String block, @Nullable String item, int digTicks) {

    /** Whether the block can be mined, i.e. has a positive mining time. */
    public boolean diggable() {
        // Zero counts as not mineable, like the -1 the block tables use for air, lava or bedrock.
        return digTicks > 0;
    }
}
