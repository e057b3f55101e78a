package telretra.editor.codex;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.text.Texts;
import telretra.editor.blocks.CodeSample;
import telretra.editor.gui.PushButton;
import telretra.editor.screen.BlocksSample;

/**
 * How the codex shows its code, as text or as blocks, and how it remembers.
 *
 * <p>The choice follows the config's {@code start_level} until the player chooses, after which it is theirs. The
 * availability is one gate rather than one per page.
 */
public final class CodeSamples {

    public static final String TO_BLOCKS_KEY = "ui.telretra.codex.view.to_blocks";

    public static final String TO_TEXT_KEY = "ui.telretra.codex.view.to_text";

    public static final String TOOLTIP_KEY = "ui.telretra.codex.view.tooltip";

    /**
     * Starts true, so blocks can be shown until setAvailable(false) says otherwise. This state is
     * static and shared by every codex page.
     */
    private static boolean available = true;

    /**
     * Null means the player has not chosen yet; held() then falls back to the config's level.
     */
    private static @Nullable Boolean blocks;

    private static boolean novice = true;

    private CodeSamples() {
    }

    /**
     * Applies the config's {@code start_level}. A choice the player has made is never overwritten.
     *
     * @param startLevel {@code novice} or another level
     */
    public static void setStartingLevel(String startLevel) {
        // Any value other than "novice", null included, starts the player on text.
        novice = "novice".equals(startLevel);
    }

    /**
     * Drops the player's choice back to the config's intent.
     */
    static void reset() {
        blocks = null;
    }

    private static boolean held() {
        // An explicit choice wins over the config's level, so setStartingLevel never undoes a
        // press of the toggle.
        return blocks != null ? blocks : novice;
    }

    /**
     * Records whether the blocks view can be offered at all.
     *
     * @param offered whether a sample can be rendered as blocks from here on
     */
    public static void setAvailable(boolean offered) {
        available = offered;
    }

    /**
     * Whether a page is shown as blocks rather than text: the reader's choice, but only when blocks were offered at all.
     *
     * @return true when the page should be laid out as a {@link BlocksSample}
     */
    public static boolean showsBlocks() {
        // Both gates are needed: a player who chose blocks still gets text while blocks cannot be
        // offered, and the choice is kept for when they can.
        return available && held();
    }

    /**
     * Whether the reader can be offered a switch at all. False says nothing of the reader's choice.
     *
     * @return false when a sample cannot be shown as blocks
     */
    public static boolean offered() {
        return available;
    }

    /**
     * Switches between the two views.
     */
    static void toggle() {
        // Flips what is currently shown rather than the stored value, so the first press records
        // an explicit choice opposite to the config's default.
        blocks = !held();
    }

    /**
     * The button's caption, naming the view a press switches to.
     *
     * @return the opposite view's name
     */
    static Component label() {
        // The caption names the target view: while blocks are shown, it reads as the switch to
        // text.
        return Texts.translatable(held() ? TO_TEXT_KEY : TO_BLOCKS_KEY);
    }

    /**
     * A button switching between the two views.
     *
     * @param x       its left edge
     * @param y       its top edge
     * @param width   its width
     * @param height  its height
     * @param changed what to do once the view has switched
     * @return the button
     */
    static PushButton button(int x, int y, int width, int height, Runnable changed) {
        return PushButton.builder(label(), () -> {
            // Toggle runs first so the callback sees the new view when it rebuilds the page.
            toggle();
            changed.run();
        }).bounds(x, y, width, height).tooltip(Texts.translatable(TOOLTIP_KEY)).build();
    }

    /**
     * Lays out one source as blocks.
     *
     * @param code     the sample's source
     * @param prelude  the file's header, ahead of it
     * @param font     the font metrics
     * @param width    the width to wrap to
     * @param language the sample's language
     * @return the panel
     */
    static BlocksSample blocks(String code, String prelude, Font font, int width, String language) {
        return new BlocksSample(CodeSample.project(code, prelude), font, width, language);
    }

}
