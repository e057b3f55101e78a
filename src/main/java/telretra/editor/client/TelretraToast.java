package telretra.editor.client;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ToastView;

/**
 * A toast for a completed quest or a learned snippet: a yellow header line, a
 * white text line and an item icon on the advancement toast background.
 */
public final class TelretraToast implements ToastView {

    // Header message keys for the two kinds of toast.
    public static final String QUEST_KEY = "ui.telretra.quest.toast";
    public static final String SNIPPET_KEY = "ui.telretra.snippet.toast";

    /** The vanilla advancement toast sprite. */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("toast/advancement");

    /**
     * Each toast stays for five seconds.
     */
    private static final long DISPLAY_MS = 5_000L;

    /**
     * ARGB values: opaque yellow for the header and opaque white for the text.
     */
    private static final int HEADER_COLOR = 0xFFFFFF00;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /** Icon offset from the toast's corner, on both axes. */
    private static final int ICON = 8;
    private static final int TEXT_X = 30;
    private static final int HEADER_Y = 7;
    private static final int TEXT_Y = 18;
    /**
     * Text starts at x 30, so 30 plus 125 ends at 155, inside the 160-pixel background.
     */
    private static final int TEXT_WIDTH = 125;

    private final Component header;
    private final Component text;
    private final ItemStack icon;

    public TelretraToast(Component header, Component text, ItemStack icon) {
        this.header = header;
        this.text = text;
        this.icon = icon;
    }

    @Override
    public long displayMillis() {
        return TelretraToast.DISPLAY_MS;
    }

    @Override
    public void render(Canvas canvas) {
        Font font = canvas.font();
        // The background is drawn at a fixed 160 by 32 pixels from the toast's corner.
        canvas.sprite(BACKGROUND, 0, 0, 160, 32);
        // The header and the text each have one fixed row, at y 7 and y 18.
        for (FormattedCharSequence line : QuestTracker.lines(font, header, TelretraToast.TEXT_WIDTH, 1)) {
            canvas.text(font, line, TelretraToast.TEXT_X, TelretraToast.HEADER_Y, HEADER_COLOR, false);
        }
        for (FormattedCharSequence line : QuestTracker.lines(font, text, TelretraToast.TEXT_WIDTH, 1)) {
            canvas.text(font, line, TelretraToast.TEXT_X, TelretraToast.TEXT_Y, TEXT_COLOR, false);
        }
        // The icon is drawn last, over the background, at offset 8 on both axes.
        canvas.fakeItem(icon, TelretraToast.ICON, TelretraToast.ICON);
    }
}
