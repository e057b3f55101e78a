package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * A piece of data stored on the player. Storage comes from an installed {@link Factory}, so game
 * logic reads {@code QUESTS.get(player)} without knowing where the data lives.
 *
 * <p>One stored form, {@link Kept}: a slot stores data this build cannot type as data it keeps
 * verbatim, so {@link #keep} writes back data it could not read instead of wiping it.</p>
 *
 * <p>Whatever is stored must be immutable (records, sealed records, enums): {@link #get} returns the
 * stored value itself.</p>
 */
public final class PlayerSlot<T> {
    private final ResourceLocation id;
    private final Codec<Kept<T>> codec;
    private final T empty;
    // Set by bind() when PlayerSlots.install runs; null until then.
    private @Nullable Cell<T> cell;

    private PlayerSlot(final ResourceLocation id, final Codec<T> codec, final T empty) {
        this.id = id;
        // The report runs on every decode that falls back to raw, logging this slot's id and the
        // body codec's reason.
        this.codec = Kept.codec(codec, reason -> TelretraMod.LOGGER.warn(
                "Player data {} kept raw, read-only until a build that reads it: {}", id, reason));
        this.empty = empty;
    }

    /**
     * Declares a slot. {@code empty} is what every reader sees for a player with no stored data.
     *
     * @param id    the slot's resource identifier
     * @param codec codec for the payload the slot holds
     * @param empty the default value readers see before any data is written
     */
    public static <T> PlayerSlot<T> declare(final ResourceLocation id, final Codec<T> codec, final T empty) {
        return new PlayerSlot<>(id, codec, empty);
    }

    /**
     * @return the slot's resource identifier
     */
    public ResourceLocation id() { return this.id; }

    /**
     * @return the lenient codec that keeps unreadable payloads as {@link Kept.Raw} instead of failing
     */
    @SuppressWarnings("unused")
    public Codec<Kept<T>> codec() { return this.codec; }

    /**
     * @return a fresh {@link Kept.Read} wrapper around this slot's empty value
     */
    public Kept<T> initial() { return Kept.of(this.empty); }

    /**
     * Package-private, so only PlayerSlots.install binds. Binding again replaces the cell.
     */
    void bind(final Factory factory) { this.cell = factory.create(this); }

    /**
     * @return the stored {@link Kept} value, or {@code null} when no data is attached yet
     */
    public @Nullable Kept<T> kept(final ServerPlayer player) {
        // Before install, every access throws NullPointerException instead of reading as empty.
        return Objects.requireNonNull(this.cell, "no PlayerSlot.Factory installed").read(player);
    }

    /**
     * Overwrites a slot directly, bypassing the typed guard in {@link #set}, so it can also write
     * {@link Kept.Raw} back.
     *
     * @param value the stored payload to write back verbatim
     */
    public void keep(final ServerPlayer player, final Kept<T> value) {
        Objects.requireNonNull(this.cell, "no PlayerSlot.Factory installed").write(player, value);
    }

    /**
     * @return the stored value, or the slot's default when no data is attached or it is kept raw.
     * Use this only when a default genuinely means "none".
     */
    public T get(final ServerPlayer player) {
        final Kept<T> kept = this.kept(player);
        // Never written and kept raw both read as empty; has and readOnly tell them apart.
        return kept == null ? this.empty : kept.value().orElse(this.empty);
    }

    /**
     * Distinguishes "never written" from a written empty value, which {@link #get} cannot.
     *
     * @param player the player to check
     * @return {@code true} if this slot has any stored data for the player
     */
    @SuppressWarnings("unused")
    public boolean has(final ServerPlayer player) { return this.kept(player) != null; }

    /**
     * @return {@code true} when the stored data is kept raw and cannot be written here
     */
    @SuppressWarnings("unused")
    public boolean readOnly(final ServerPlayer player) { return this.kept(player) instanceof Kept.Raw; }

    /**
     * Stores a value. Writes NOTHING when the slot is kept raw: writing here would silently destroy
     * data this build could not read.
     *
     * @return {@code true} if stored, {@code false} if the data is read-only here
     */
    @SuppressWarnings("unused")
    public boolean set(final ServerPlayer player, final T value) {
        // Only a raw value blocks the write. A missing value or a read one is overwritten.
        if (this.kept(player) instanceof final Kept.Raw<T> raw) {
            TelretraMod.LOGGER.warn("Player data {} was written by a newer build and is read-only here ({}); not recorded", this.id, raw.reason());
            return false;
        }
        this.keep(player, Kept.of(value));
        return true;
    }

    /**
     * Read-modify-write through {@link #get} and {@link #set}.
     *
     * @return {@code true} if stored, {@code false} if the data is read-only here
     */
    @SuppressWarnings("unused")
    public boolean modify(final ServerPlayer player, final UnaryOperator<T> change) {
        // On read-only data the change still runs, against the empty value, and its result is
        // discarded.
        return this.set(player, change.apply(this.get(player)));
    }

    /**
     * A single slot's storage, created by a {@link Factory}.
     */
    public interface Cell<T> {
        /** @return the stored {@link Kept} value, or {@code null} when no data is attached yet. */
        @SuppressWarnings("unused")
        @Nullable Kept<T> read(ServerPlayer player);
        /** Stores the {@link Kept} value verbatim, including {@link Kept.Raw} payloads. */
        void write(ServerPlayer player, Kept<T> value);
    }

    /** Creates one {@link Cell} per slot when the slot is bound. */
    public interface Factory {
        /**
         * @param slot the slot to create storage for
         * @return a new {@link Cell} backing the slot
         */
        <T> Cell<T> create(PlayerSlot<T> slot);
    }
}
