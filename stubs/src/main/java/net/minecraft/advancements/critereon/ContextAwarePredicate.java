// Stand-in for Minecraft's ContextAwarePredicate: conditions on the player; only "any" is kept.
package net.minecraft.advancements.critereon;

public final class ContextAwarePredicate {
    public static final ContextAwarePredicate f_285567_ = new ContextAwarePredicate();

    private ContextAwarePredicate() {
    }
}
