package telretra.content.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.ContentId;

/** A fixed number of item slots; an unused slot holds {@link ItemStack#EMPTY}. */
public record Inventory(List<ItemStack> slots) {

    public static final int MAX_STACK = 64;

    /**
     * Copied and frozen, so the slot count is fixed for the life of the inventory. Changes always
     * return a new one.
     */
    public Inventory { slots = List.copyOf(slots); }

    public static Inventory empty(int size) {
        if (size < 0)
            throw new IllegalArgumentException("Negative inventory size: " + size);
        return new Inventory(Collections.nCopies(size, ItemStack.EMPTY));
    }

    /** A fresh inventory holding {@code counts}, which must fit without spilling. */
    public static Inventory of(int size, Map<ContentId, Integer> counts) {
        var inventory = empty(size);
        for (var entry : counts.entrySet()) {
            // A zero count throws in the ItemStack constructor unless the item is air. If any
            // entry fails to fit, the whole call throws.
            inventory = inventory.insert(new ItemStack(entry.getKey(), entry.getValue()))
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Inventory of " + size + " slots cannot hold " + counts));
        }
        return inventory;
    }

    public int size() { return slots.size(); }

    public ItemStack slot(int slot) { return slots.get(slot); }

    /** How many of an item there are, summed over every slot it occupies. */
    public int count(ContentId item) {
        int total = 0;
        for (var stack : slots) {
            if (!stack.isEmpty() && stack.item().equals(item))
                total += stack.count();
        }
        return total;
    }

    /** Every item held with its total count, in sorted order. */
    public Map<ContentId, Integer> counts() {
        var counts = new TreeMap<ContentId, Integer>();
        for (var stack : slots) {
            if (!stack.isEmpty())
                counts.merge(stack.item(), stack.count(), Integer::sum);
        }
        return Collections.unmodifiableMap(counts);
    }

    /** The inventory with {@code stack} added — topping up existing stacks before
     *  opening new ones — or empty when it does not all fit. */
    public Optional<Inventory> insert(ItemStack stack) {
        if (stack.isEmpty())
            return Optional.of(this);

        // Room is totalled before anything moves, so insert is all or nothing and never returns a
        // partly filled inventory.
        int room = 0;
        for (var existing : slots) {
            if (existing.isEmpty())
                room += MAX_STACK;
            else if (existing.item().equals(stack.item()))
                room += Math.max(0, MAX_STACK - existing.count());
        }
        if (room < stack.count())
            return Optional.empty();

        var copy = new ArrayList<>(slots);
        int remaining = stack.count();

        // Existing stacks are topped up before any empty slot is used. Inserting 50 into [60
        // wheat, empty] gives [64, 46].
        for (int i = 0; i < copy.size() && remaining > 0; i++) {
            var existing = copy.get(i);
            if (!existing.isEmpty() && existing.item().equals(stack.item())) {
                int moved = Math.min(remaining, MAX_STACK - existing.count());
                copy.set(i, existing.grow(moved));
                remaining -= moved;
            }
        }
        for (int i = 0; i < copy.size() && remaining > 0; i++) {
            if (copy.get(i).isEmpty()) {
                int moved = Math.min(remaining, MAX_STACK);
                copy.set(i, new ItemStack(stack.item(), moved));
                remaining -= moved;
            }
        }
        return Optional.of(new Inventory(copy));
    }

    /** The inventory with {@code stack} subtracted, or empty when it is not
     *  all held. */
    public Optional<Inventory> remove(ItemStack stack) {
        if (stack.isEmpty())
            return Optional.of(this);
        // Checked before any change, so remove is all or nothing.
        if (count(stack.item()) < stack.count())
            return Optional.empty();

        var copy = new ArrayList<>(slots);
        int remaining = stack.count();
        // Takes from the lowest slots first. A slot taken to zero becomes EMPTY through grow.
        for (int i = 0; i < copy.size() && remaining > 0; i++) {
            var existing = copy.get(i);
            if (!existing.isEmpty() && existing.item().equals(stack.item())) {
                int taken = Math.min(remaining, existing.count());
                copy.set(i, existing.grow(-taken));
                remaining -= taken;
            }
        }
        return Optional.of(new Inventory(copy));
    }

    /**
     * Sets the slot exactly as given, without the MAX_STACK limit that insert keeps. An index out
     * of range throws.
     */
    public Inventory withSlot(int slot, ItemStack stack) {
        var copy = new ArrayList<>(slots);
        copy.set(slot, stack);
        return new Inventory(copy);
    }
}
