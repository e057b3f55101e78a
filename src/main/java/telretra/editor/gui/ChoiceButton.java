package telretra.editor.gui;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A button that has a value at a time, drawn as `name: current value` and stepped
 * through its values by pressing it or scrolling over it, like the game's option
 * buttons.
 *
 * <p>{@link #onOff} builds an on/off toggle in the game's vocabulary.
 * {@link Builder#valueOnly()} shows only the value, for rows that carry the name
 * some other way.
 */
public final class ChoiceButton<T> extends PushButton {

    /** The name drawn before the value. */
    private final Component name;

    /** The values, in the order pressing steps through them and wraps. */
    private final List<T> values;

    /** How a value reads on screen. */
    private final Function<T, Component> label;

    /** The per-value tooltip, if any. */
    private final @Nullable Function<T, @Nullable Component> tooltip;

    /** Whether only the value is shown — the row carries the name. */
    private final boolean valueOnly;

    /** Tells the screen which value was picked. */
    private final OnChange<T> onChange;

    /** The index of {@link #value} in {@link #values}. */
    private int index;

    /** The current value. */
    private T value;

    private ChoiceButton(Builder<T> builder, int x, int y, int width, int height, Component name,
            OnChange<T> onChange) {
        // The empty message is only a placeholder. refresh below replaces it before the button is
        // ever drawn.
        super(x, y, width, height, Texts.empty());
        this.name = name;
        this.values = builder.values;
        this.label = builder.label;
        this.tooltip = builder.tooltip;
        this.valueOnly = builder.valueOnly;
        this.onChange = onChange;
        // indexOf compares by equals. A missing initial gives -1, which clamps to the first value.
        int start = this.values.indexOf(builder.initial);
        this.index = Math.max(start, 0);
        // An empty value list fails here on get(0). The list must hold at least one value.
        this.value = this.values.get(this.index);
        // Without this call, the button would show the placeholder until its first press.
        this.refresh();
    }

    /**
     * Starts a builder: {@code label} gives every value its name, whether that name
     * stands alone on the button or behind a name of its own.
     *
     * @param label how a value reads on screen
     * @param initial where to start; if it is not among the values, the first value is used
     * @param <T> the value type
     * @return a configuring builder
     */
    public static <T> Builder<T> builder(Function<T, Component> label, T initial) {
        return new Builder<>(label, initial);
    }

    /**
     * Starts an `on` / `off` builder in the game's vocabulary.
     *
     * @param initial the starting state
     * @return a configuring builder
     */
    public static Builder<Boolean> onOff(boolean initial) {
        return new Builder<>(on -> Texts.translatable(on ? "options.on" : "options.off"), initial)
                .values(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    /**
     * The current value.
     *
     * @return the value
     */
    public T getValue() {
        return this.value;
    }

    /**
     * Sets the value and refreshes what is drawn, without firing the callback; a value
     * foreign to the enumeration is ignored rather than half-applied.
     *
     * @param value the new value
     */
    public void setValue(T value) {
        // This never fires onChange, so the screen can set the value without hearing its own
        // change.
        int found = this.values.indexOf(value);
        if (found >= 0) {
            this.index = found;
            this.value = value;
            this.refresh();
        }
    }

    /** The name and value joined in the game's `options.generic_value` format. */
    private Component fullName(T shown) {
        return Texts.translatable("options.generic_value", this.name, this.label.apply(shown));
    }

    /** Refreshes what the button says and its tooltip for the current value. */
    private void refresh() {
        this.setMessage(this.valueOnly ? this.label.apply(this.value) : this.fullName(this.value));
        Function<T, @Nullable Component> tip = this.tooltip;
        this.setTooltip(tip == null ? null : tip.apply(this.value));
    }

    /** Steps the value and fires the callback. */
    private void cycle(int delta) {
        // floorMod wraps backwards too: from index 0 with 3 values, -1 becomes 2.
        this.index = Math.floorMod(this.index + delta, this.values.size());
        this.value = this.values.get(this.index);
        this.refresh();
        // Fires after refresh, so the callback sees the button already showing the new value.
        this.onChange.changed(this, this.value);
    }

    /** {@inheritDoc} — a press steps forward, a reverse press back. */
    @Override
    protected void onPress(boolean reverse) {
        this.cycle(reverse ? -1 : 1);
    }

    /** {@inheritDoc} — scrolling up steps back, as in the game. */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Up steps back, down steps forward, and a zero vertical steps nothing.
        if (vertical > 0) this.cycle(-1);
        else if (vertical < 0) this.cycle(1);
        // Reports the scroll as handled in every case, zero included.
        return true;
    }

    /**
     * Reads in place: the title is the button as it stands, and the usage line names
     * the value a press would step to.
     */
    @Override
    protected void narrateWidget(Narration out) {
        out.add(Narration.Kind.TITLE,
                Texts.translatable("gui.narrate.button", this.valueOnly ? this.fullName(this.value) : this.getMessage()));
        if (this.isActive()) {
            Component next = this.valueOnly ? this.label.apply(this.next()) : this.fullName(this.next());
            out.add(Narration.Kind.USAGE, this.isFocused()
                    ? Texts.translatable("narration.cycle_button.usage.focused", next)
                    : Texts.translatable("narration.cycle_button.usage.hovered", next));
        }
    }

    /** The value following the current one. */
    private T next() {
        // With one value, the next value is that same value.
        return this.values.get(Math.floorMod(this.index + 1, this.values.size()));
    }

    /** Receives the value the player picked. */
    public interface OnChange<T> {

        /**
         * The value changed.
         *
         * @param button the button
         * @param value the value, already current on the button
         */
        void changed(ChoiceButton<T> button, T value);
    }

    /**
     * Builds a choice button: the values to step through, how they read, and the
     * tooltip each value shows.
     */
    public static final class Builder<T> {

        private final Function<T, Component> label;

        private final T initial;

        private List<T> values;

        private @Nullable Function<T, @Nullable Component> tooltip;

        private boolean valueOnly;

        private Builder(Function<T, Component> label, T initial) {
            this.label = label;
            this.initial = initial;
            // With no values call, the only value is the initial one. A press then re-picks it and
            // still fires the callback.
            this.values = List.of(initial);
        }

        /**
         * The values to step through, in order.
         *
         * @param values the values
         * @return this builder
         */
        public Builder<T> values(List<T> values) {
            // Copies the list, so later changes to the caller's list never reach the button.
            // List.copyOf rejects null elements.
            this.values = List.copyOf(values);
            return this;
        }

        /**
         * The tooltip shown for each value.
         *
         * @param tooltip the per-value tooltip, which may return {@code null} for none
         * @return this builder
         */
        public Builder<T> tooltip(Function<T, @Nullable Component> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * Shows only the value, for the rows that carry the name themselves.
         *
         * @return this builder
         */
        public Builder<T> valueOnly() {
            this.valueOnly = true;
            return this;
        }

        /**
         * Places the button on its row.
         *
         * @param x the left edge
         * @param y the top edge
         * @param width the width in pixels
         * @param height the height in pixels
         * @param name the name drawn before the value
         * @param onChange receives each pick
         * @return the new choice button
         */
        public ChoiceButton<T> build(int x, int y, int width, int height, Component name, OnChange<T> onChange) {
            return new ChoiceButton<>(this, x, y, width, height, name, onChange);
        }
    }
}
