/*
 * Describes a learnable code snippet and draws new ones for a player by weighted chance. Each
 * rarity carries a weight that pick uses. pick drops starter snippets and snippets the player
 * already knows, then sorts the rest by id, so the same inputs and the same nextInt always give
 * the same result. It then walks the running total of the weights until the roll falls below zero.
 */
package telretra.content.model;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/** A learnable code snippet. */
public record Snippet(
        int schemaVersion, ContentId id, MessageKey title, MessageKey text, @Nullable ContentId model, Rarity rarity) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Weight is a snippet's share of the draw. STARTER's zero matches its exclusion from the pool.
     */
    public enum Rarity {
        STARTER(0),
        COMMON(3),
        RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int weight() {
            return weight;
        }

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Rarity fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    /** Path of this snippet's code file. */
    public String codeFile() {
        return "snippets/" + id.path() + ".c";
    }

    /**
     * Draw one snippet the player does not have yet. Starter snippets are never
     * drawn; the others are drawn by their rarity weight. nextInt is injected so the
     * draw is reproducible.
     */
    public static Optional<Snippet> pick(Collection<Snippet> all, Set<String> known, IntUnaryOperator nextInt) {
        List<Snippet> pool = all.stream()
                .filter(s -> s.rarity() != Rarity.STARTER)
                .filter(s -> !known.contains(s.id().toString()))
                .sorted(Comparator.comparing(Snippet::id))
                .toList();
        int total = pool.stream().mapToInt(s -> s.rarity().weight()).sum();
        // The pool is empty, so there is nothing left to draw.
        if (total == 0) {
            return Optional.empty();
        }
        // nextInt must return a value in 0..total-1. For a pool of COMMON, RARE, COMMON, total is
        // 7; a roll of 3 passes the first snippet (3-3=0, not below zero) and picks the RARE one
        // (0-1=-1).
        int roll = nextInt.applyAsInt(total);
        for (Snippet snippet : pool) {
            roll -= snippet.rarity().weight();
            if (roll < 0) {
                return Optional.of(snippet);
            }
        }
        // Reached only when nextInt returns a value outside 0..total-1.
        throw new IllegalStateException("roll " + roll + " is outside 0.." + total);
    }
}
