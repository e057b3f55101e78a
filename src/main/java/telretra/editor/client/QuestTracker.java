package telretra.editor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.net.ClientNet;
import telretra.editor.quest.QuestListModel;
import telretra.editor.screen.TelretraStyle;

/** The tracked quest, in the corner of the world view: a card with icon,
 *  title and objective. Shown only while no screen is open, the HUD is
 *  visible, the tracker is on and the hub can be opened. Read-only. */
public final class QuestTracker {
    private static final int X = 4, Y = 4;
    private static final int PAD = 2;
    private static final int ICON = 16;
    private static final int TEXT_X = 26;
    private static final int WRAP = 160;
    /* At most this many objective lines; the last is ellipsized. */
    private static final int LINES = 2;
    private static final int TITLE_COLOR = 0xFFFFFF55; // the quest's name
    private static final int TEXT_COLOR = 0xFFAAAAAA;  // what it asks of you

    /* The resolved quest, cached and keyed by every input of the decision;
       recomputed only when one of them changes. */
    private @Nullable Set<String> keyDone;
    private @Nullable ContentId keyPin;
    private boolean keyOff;
    private String keyLanguage = "";
    private QuestListModel.@Nullable Node node;
    private ItemStack icon = ItemStack.f_41583_;

    public void draw(Canvas canvas) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the HUD is hidden or any screen is open.
        if (ClientHooks.hudHidden(mc) || Mc.screen(mc) != null) return;
        if (QuestsScreen.trackerOff()) return; // the player silenced it; no work
        if (!ClientNet.canSend(Payloads.HubOpened.TYPE)) return; // only while the hub can be opened
        QuestListModel.Node shown = tracked(mc);
        if (shown == null) return;
        Font font = Mc.font(mc);
        // The wrap width shrinks on narrow canvases. For example, width 427 gives 427-160-26-2-4 =
        // 235, so wrap stays at 160; width 300 gives 108.
        int wrap = Math.min(WRAP, canvas.width() - WRAP - TEXT_X - PAD - X);
        List<FormattedCharSequence> title = lines(font, Texts.literal(shown.title()), wrap, 1);
        List<FormattedCharSequence> text = lines(font, Texts.literal(shown.text()), wrap, LINES);
        int lineHeight = font.f_92233_;
        int width = 0;
        for (FormattedCharSequence line : title) width = Math.max(width, font.m_92724_(line));
        for (FormattedCharSequence line : text) width = Math.max(width, font.m_92724_(line));
        // The body is at least ICON tall, so the icon fits. For example, one title line and one
        // text line at 9 px each give 18, which exceeds 16.
        int bodyHeight = Math.max(ICON, (title.size() + text.size()) * lineHeight);
        int height = PAD + bodyHeight + PAD;
        canvas.fill(X, Y, TEXT_X + width + PAD, Y + height, TelretraStyle.PANEL);
        canvas.item(icon, X + PAD, Y + PAD);
        int ty = Y + PAD + 1;
        for (FormattedCharSequence line : title) {
            canvas.text(font, line, TEXT_X, ty, TITLE_COLOR, true);
            ty += lineHeight;
        }
        for (FormattedCharSequence line : text) {
            canvas.text(font, line, TEXT_X, ty, TEXT_COLOR, true);
            ty += lineHeight;
        }
    }

    /** Up to {@code max} lines, the last ellipsized when more remain — the
     *  text is rewrapped narrower so the ellipsis fits. */
    static List<FormattedCharSequence> lines(Font font, Component text, int wrap, int max) {
        List<FormattedCharSequence> lines = font.m_92923_(text, wrap);
        // When the text fits, the font's own list is returned unchanged.
        if (lines.size() <= max) return lines;
        // The text is rewrapped narrower by the ellipsis width, so the appended ellipsis stays
        // within wrap. subList relies on that narrower wrap still giving at least max lines.
        List<FormattedCharSequence> kept = new ArrayList<>(
                font.m_92923_(text, wrap - font.m_92852_(CommonComponents.f_238772_)).subList(0, max));
        kept.set(max - 1, FormattedCharSequence.m_13696_(kept.get(max - 1), CommonComponents.f_238772_.m_7532_()));
        return kept;
    }

    private QuestListModel.@Nullable Node tracked(Minecraft mc) {
        Set<String> done = ClientQuests.done();
        ContentId pin = QuestsScreen.pinned();
        boolean off = QuestsScreen.trackerOff();
        String language = Mc.language(mc);
        // done is compared by contents, not identity. keyDone starts null, so the first call
        // always computes.
        if (!done.equals(keyDone) || !Objects.equals(pin, keyPin)
                || off != keyOff || !language.equals(keyLanguage)) {
            keyDone = done;
            keyPin = pin;
            keyOff = off;
            keyLanguage = language;
            // A change of language also rebuilds the node, along with done, pin or off.
            node = QuestListModel.tracked(
                    QuestListModel.tree(TelretraClient.quests(), done, TelretraClient.render(mc)), pin, off);
            // The icon is cached together with the node; an empty stack stands in when nothing is
            // tracked.
            icon = node == null ? ItemStack.f_41583_ : QuestsScreen.icon(node);
        }
        return node;
    }
}
