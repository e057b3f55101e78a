/*
 * Shows a quest tree as a grid of clickable frames inside a pannable viewport, with a scrollable
 * description of the selected quest to its right. m_7856_ computes the layout, creates one
 * NodeButton per node, then either restores the remembered view or centres on a quest to do, and
 * builds the panel. Selection, pan offsets and the tracked quest live in static fields, so they
 * outlast a screen instance until forgetView clears them. Every pan goes through pan, which clamps
 * the offset, moves each node button and records the view; focusing a node selects it and scrolls
 * it into sight.
 */
package telretra.editor.hub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.quest.QuestListModel;
import telretra.editor.screen.TelretraStyle;

/**
 * Hub tab showing the quest tree as a pannable node graph, with the selected quest's description
 * and a track button beside it. The node layout comes from {@link QuestListModel}.
 */
public final class QuestsScreen extends HubScreen {
    /* Layout — one grid for cells and gaps so node, link and frame geometry can only agree. */
    private static final int MARGIN = 8;
    /**
     * Fixed y where both the graph and the panel start; the graph height is measured down from it.
     */
    private static final int TOP = 28;
    private static final int GAP = 4;
    /** Size of a quest frame. */
    private static final int FRAME = 26;
    /** Grid period; with {@link #FRAME} it gives 6 px of spacing and aligned quest frames. */
    private static final int CELL = 32;
    /**
     * Inset between the graph frame and the outermost cells, added on every side of the content
     * size and to each node position.
     */
    private static final int PAD = 8;
    private static final int PANEL_MAX_WIDTH = 200;
    /**
     * Width reserved beside the description text so the panel's scrollbar does not overlap it.
     */
    private static final int SCROLLBAR = 10;
    /**
     * Pixels of pan per unit of wheel delta.
     */
    private static final int SCROLL_STEP = 16;
    /**
     * Translucent fill laid over a locked quest's frame before its lock sprite is drawn.
     */
    private static final int LOCKED_SHADE = 0x90000000;
    /**
     * Ring colour for a hovered node that is not the selected one.
     */
    private static final int HOVERED_RING = 0x80FFFFFF;
    /** Horizontal padding added to a button label's width. */
    private static final int BUTTON_PADDING = 12;
    /**
     * Width of the advancements button; the help text starts GAP to its right, and its wrap width
     * subtracts this width.
     */
    private static final int ADVANCEMENTS_WIDTH = 120;
    private static final ResourceLocation LOCK =
            new ResourceLocation("container/cartography_table/locked");
    private static final ResourceLocation CHECK = new ResourceLocation("icon/checkmark");
    /**
     * Translation key for one load or reward entry, given the item's display component and its
     * count.
     */
    private static final String STACK_KEY = "ui.telretra.quest.stack";

    /** The quest the player last selected or revealed, and its progression state. Static = per session. */
    private static @Nullable ContentId keptId;

    /**
     * Saved together with keptId; if the quest's state has changed since, m_7856_ ignores the kept
     * view.
     */
    private static QuestListModel.@Nullable State keptState;
    /** The pan offsets of that view, so reopening restores it. */
    private static double keptPanX;

    private static double keptPanY;
    /** The player's pinned quest, or none. */
    private static @Nullable ContentId pinned;
    /**
     * True only after track(null); passed to QuestListModel.tracked together with pinned.
     */
    private static boolean trackerOff;

    /**
     * Immutable copy whose order decides which quest firstToDo picks and the order in which links
     * are drawn.
     */
    private final List<QuestListModel.Node> nodes;
    private final Runnable advancements;
    /**
     * Index used for parent lookups and the kept id; with a duplicate id the later node wins
     * because put overwrites.
     */
    private final Map<ContentId, QuestListModel.Node> byId = new HashMap<>();
    /**
     * One button per node in row-then-column order; it stays empty when there are no quests, which
     * turns off graph drawing and wheel panning.
     */
    private final List<NodeButton> buttons = new ArrayList<>();
    private List<FormattedCharSequence> help = List.of();
    /**
     * Graph viewport in screen coordinates, set in m_7856_ and used for clipping, hit-testing and
     * clamping.
     */
    private int graphX;
    private int graphY;
    private int graphWidth;
    private int graphHeight;
    private int panelX;
    private int panelWidth;
    /**
     * Full grid size including PAD on both sides, compared against the viewport when clamping a
     * pan.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Offset of the grid inside the viewport: zero or negative when the grid overflows, a positive
     * centring offset when it fits.
     */
    private double panX;
    private double panY;
    /**
     * Set by a left click inside the graph and cleared on release, so only drags that began there
     * pan the view.
     */
    private boolean panning;
    private QuestListModel.@Nullable Node selected;
    /** The scrollable description of the selected quest. */
    private @Nullable ScrollPanel panel;
    /** Re-added after the panel so they stay last in the widget order. */
    private final List<PushButton> bottomButtons = new ArrayList<>();

    /**
     * Indexes every node by id once; the node list itself never changes afterwards.
     */
    public QuestsScreen(List<QuestListModel.Node> nodes, Hub hub, Runnable advancements) {
        super(Texts.translatable(HubTab.QUESTS.titleKey()), HubTab.QUESTS, hub);
        this.nodes = List.copyOf(nodes);
        this.advancements = advancements;
        this.nodes.forEach(n -> byId.put(n.id(), n));
    }

    @Override
    protected void m_7856_() {
        // Both lists are cleared and the panel dropped first, so a repeated call rebuilds the
        // widgets instead of adding duplicates.
        addTabBar();
        // The bottom button row sits MARGIN plus a 20-pixel button height above f_96544_.
        var closeY = f_96544_ - MARGIN - 20;
        bottomButtons.clear();
        bottomButtons.add(
                PushButton.builder(
                                Texts.translatable("ui.telretra.hub.quests.advancements"), advancements)
                        .bounds(MARGIN, closeY, ADVANCEMENTS_WIDTH, 20)
                        .build());
        bottomButtons.add(
                PushButton.builder(
                                Texts.translatable("ui.telretra.hub.close"),
                                this::closeScreen)
                        .bounds(f_96543_ - MARGIN - 90, closeY, 90, 20)
                        .build());
        buttons.clear();
        panel = null;
        // With no quests only the tab bar and the bottom buttons are added; the graph fields are
        // left as they were, but draw and mouseWheel skip them because buttons is empty.
        if (nodes.isEmpty()) {
            help = List.of();
            addBottomButtons();
            return;
        }
        // The hint wraps to the gap between the two bottom buttons: f_96543_ less both margins,
        // two gaps and both button widths, at least 1.
        help =
                f_96547_.m_92923_(
                        Texts.translatable("ui.telretra.hub.quests.drag"),
                        Math.max(
                                1,
                                f_96543_
                                        - 2 * MARGIN
                                        - 2 * GAP
                                        - ADVANCEMENTS_WIDTH
                                        - 90));
        // The graph ends above both the bottom buttons and the wrapped help lines.
        var helpBottom = f_96544_ - MARGIN;
        // Whichever is higher wins: the button row or the top of the help block, which ends at
        // MARGIN above f_96544_.
        var bottom = Math.min(closeY, helpBottom - help.size() * f_96547_.f_92713_);
        bottom -= GAP;
        // The panel takes two fifths of f_96543_, capped at PANEL_MAX_WIDTH; f_96543_ of 400 gives
        // min(200, 160) = 160 and panelX = 400 - 8 - 160 = 232.
        panelWidth = Math.min(PANEL_MAX_WIDTH, f_96543_ * 2 / 5);
        panelX = f_96543_ - MARGIN - panelWidth;
        graphX = MARGIN;
        graphY = TOP;
        // The graph runs from MARGIN to GAP before the panel; with panelX 232 that is 232 - 4 - 8
        // = 220 wide.
        graphWidth = Math.max(1, panelX - GAP - MARGIN);
        graphHeight = Math.max(1, bottom - TOP);
        // Grid size comes from the largest column and row index, plus one.
        var columns = nodes.stream().mapToInt(QuestListModel.Node::column).max().orElse(0) + 1;
        var rows = nodes.stream().mapToInt(QuestListModel.Node::row).max().orElse(0) + 1;
        // n cells minus the gap after the last one, plus padding: 3 columns give 3 * 32 - 6 + 16 =
        // 106.
        contentWidth = columns * CELL - (CELL - FRAME) + 2 * PAD;
        contentHeight = rows * CELL - (CELL - FRAME) + 2 * PAD;
        nodes.stream()
                .sorted(Comparator.comparingInt(QuestListModel.Node::row)
                        .thenComparingInt(QuestListModel.Node::column))
                .forEach(node -> buttons.add(addInputOnly(new NodeButton(node))));
        // The kept view is restored only while the quest's state is unchanged; otherwise the view
        // centres on the first available quest.
        var kept = keptId == null ? null : byId.get(keptId);
        if (kept != null && kept.state() == keptState) {
            selected = kept;
            pan(keptPanX, keptPanY);
        } else {
            // Centres the chosen quest's frame: graphWidth 220 and column 2 give 110 - (8 + 64 +
            // 13) = 25 before pan clamps it.
            var node = firstToDo();
            selected = node;
            pan(
                    graphWidth / 2.0 - (PAD + node.column() * CELL + FRAME / 2.0),
                    graphHeight / 2.0 - (PAD + node.row() * CELL + FRAME / 2.0));
        }
        showPanel();
        // Keyboard focus starts at the selected quest.
        focusSelected();
    }

    /**
     * Removing then re-adding moves each button to the end of the widget order, after a panel that
     * was just added.
     */
    private void addBottomButtons() {
        for (var button : bottomButtons) {
            remove(button);
            add(button);
        }
    }

    private void focusSelected() {
        // Copied to a local so the lambda sees one value; if no button matches, focus stays where
        // it was.
        var selection = selected;
        buttons.stream()
                .filter(button -> button.node.equals(selection))
                .findFirst()
                .ifPresent(this::setInitialFocus);
    }

    /**
     * Left empty, so initial focus is set only by focusSelected.
     */
    @Override
    protected void setInitialFocus() {}

    /**
     * Picks the first AVAILABLE node in list order, else the last DONE node (the reduce keeps the
     * later one), else the first node; nodes must not be empty, since get(0) is evaluated eagerly
     * and would throw.
     */
    private QuestListModel.Node firstToDo() {
        return nodes.stream()
                .filter(n -> n.state() == QuestListModel.State.AVAILABLE)
                .findFirst()
                .or(() -> nodes.stream()
                        .filter(n -> n.state() == QuestListModel.State.DONE)
                        .reduce((a, b) -> b))
                .orElse(nodes.get(0));
    }

    private void pan(double x, double y) {
        // Clamping every axis here means drags, wheel, reveal and restored views can never push
        // the grid past its bounds.
        panX = clamp(x, graphWidth, contentWidth);
        panY = clamp(y, graphHeight, contentHeight);
        // Node buttons hold absolute positions, so each pan moves all of them.
        for (var button : buttons) button.setPosition(nodeX(button.node), nodeY(button.node));
        var node = selected;
        // The kept view always matches the last pan of the current selection.
        if (node != null) remember(node, panX, panY);
    }

    /** Contain content smaller than the viewport (centre it) and keep larger content filled. */
    private static double clamp(double offset, int viewport, int content) {
        return content <= viewport
                ? (viewport - content) / 2.0
                : Math.min(0.0, Math.max(offset, viewport - content));
    }

    private int nodeX(QuestListModel.Node node) {
        // The pan is rounded, so frames land on whole pixels while the stored offset keeps
        // fractions from drags.
        return graphX + (int) Math.round(panX) + PAD + node.column() * CELL;
    }

    private int nodeY(QuestListModel.Node node) {
        return graphY + (int) Math.round(panY) + PAD + node.row() * CELL;
    }

    /**
     * Pans the least distance that keeps the frame PAD inside the viewport, and leaves the view
     * unchanged if it already is. With graphWidth 220, contentX 200 and panX 0: max(0, -192) = 0,
     * then min(0, 220 - 8 - 26 - 200) = -14.
     */
    private void reveal(QuestListModel.Node node) {
        var x = panX;
        var y = panY;
        var contentX = PAD + node.column() * CELL;
        var contentY = PAD + node.row() * CELL;
        x = Math.max(x, PAD - contentX);
        x = Math.min(x, graphWidth - PAD - FRAME - contentX);
        y = Math.max(y, PAD - contentY);
        y = Math.min(y, graphHeight - PAD - FRAME - contentY);
        pan(x, y);
    }

    private void select(QuestListModel.Node node) {
        // Reselecting the same quest returns early, so the panel is not rebuilt and its scroll is
        // kept.
        if (node.equals(selected)) return;
        selected = node;
        remember(node, panX, panY);
        showPanel();
    }

    private static void remember(QuestListModel.Node node, double x, double y) {
        keptId = node.id();
        keptState = node.state();
        keptPanX = x;
        keptPanY = y;
    }

    /** Drops the kept graph view and tracker. */
    public static void forgetView() {
        keptId = null;
        keptState = null;
        pinned = null;
        trackerOff = false;
    }

    /** The pinned tracked quest, or none. */
    public static @Nullable ContentId pinned() {
        return pinned;
    }

    /** Whether the player explicitly turned the tracker off. */
    public static boolean trackerOff() {
        return trackerOff;
    }

    /** Tracks a quest; {@code null} means explicitly untracked, reversible by tracking one. */
    public static void track(@Nullable ContentId quest) {
        pinned = quest;
        trackerOff = quest == null;
    }

    private void showPanel() {
        var node = selected;
        // Each call removes the old panel and builds a new one for the current selection.
        if (node == null) return;
        var old = panel;
        if (old != null) remove(old);
        // Leaves room for the one-pixel frame on each side and the scrollbar.
        var textWidth = Math.max(1, panelWidth - 2 - SCROLLBAR);
        var column = LinearBox.vertical().spacing(GAP);
        column.add(text(describe(node), textWidth));
        // Completed quests get no track button.
        if (node.state() != QuestListModel.State.DONE) column.add(new TrackButton(node, textWidth));
        // Height leaves one pixel for the frame above and below, placed one pixel inside the frame
        // at panelX and graphY.
        var body = new ScrollPanel(column, Math.max(1, graphHeight - 2));
        body.arrange(panelX + 1, graphY + 1);
        panel = add(body);
        // The new panel went to the end of the widget order, so the bottom buttons are moved
        // behind it again.
        addBottomButtons();
    }

    private boolean isTracked(QuestListModel.Node node) {
        // Which quest counts as tracked is decided by QuestListModel.tracked from the nodes, the
        // pin and the off flag; only ids are compared.
        var current = QuestListModel.tracked(nodes, pinned, trackerOff);
        return current != null && current.id().equals(node.id());
    }

    private Component trackLabel(QuestListModel.Node node) {
        return Texts.translatable(
                isTracked(node) ? "ui.telretra.hub.quests.untrack" : "ui.telretra.hub.quests.track");
    }

    /** Button width for a label, capped by the space the panel actually offers. */
    private int buttonWidth(Component label, int max) {
        // m_92852_ of the label plus BUTTON_PADDING, never more than max.
        return Math.min(max, f_96547_.m_92852_(label) + BUTTON_PADDING);
    }

    private WrappedText text(Component text, int width) {
        // Focusable so keyboard focus can move into the description and out of it again with
        // keyPressed.
        return new WrappedText(0, 0, text, f_96547_).setMaxWidth(width).setFocusable(true);
    }

    /**
     * The selected quest's description: progress summary, title, state, text, hint, load, missing
     * requirements and reward.
     */
    private Component describe(QuestListModel.Node node) {
        // When every quest is done the header shows all_done instead of the done/total count.
        var done = (int) nodes.stream().filter(n -> n.state() == QuestListModel.State.DONE).count();
        var out =
                (done == nodes.size()
                                ? Texts.translatable("ui.telretra.hub.quests.all_done")
                                : Texts.translatable(
                                        "ui.telretra.hub.quests.progress", done, nodes.size()))
                        .m_7220_(CommonComponents.f_178388_)
                        .m_7220_(CommonComponents.f_178388_)
                        .m_7220_(Texts.literal(node.title()))
                        .m_7220_(CommonComponents.f_263701_)
                        .m_7220_(ComponentUtils.m_130748_(stateWord(node.state()))
                                .m_130940_(
                                        switch (node.state()) {
                                            case AVAILABLE -> ChatFormatting.YELLOW;
                                            case LOCKED -> ChatFormatting.GRAY;
                                            case DONE -> ChatFormatting.GREEN;
                                        }))
                        .m_7220_(CommonComponents.f_178388_)
                        .m_130946_(node.text());
        // Only an available quest shows its hint.
        if (node.state() == QuestListModel.State.AVAILABLE) {
            out.m_7220_(CommonComponents.f_178388_)
                    .m_7220_(Texts.translatable("ui.telretra.hub.quests.hint", node.hint()));
        }
        // Load is listed only for quests not yet done.
        var load = stacks(node.load());
        if (node.state() != QuestListModel.State.DONE && !load.isEmpty()) {
            out.m_7220_(CommonComponents.f_178388_)
                    .m_7220_(
                            Texts.translatable(
                                    "ui.telretra.hub.quests.load",
                                    ComponentUtils.m_178433_(load, ComponentUtils.f_178421_)));
        }
        // Parents missing from byId or already done are dropped, so only open prerequisites are
        // named.
        var requires = node.parents().stream()
                .map(byId::get)
                .filter(parent -> parent != null && parent.state() != QuestListModel.State.DONE)
                .map(parent -> Texts.literal(parent.title()))
                .toList();
        // Requirements are listed only for locked quests, in gray.
        if (node.state() == QuestListModel.State.LOCKED && !requires.isEmpty()) {
            out.m_7220_(CommonComponents.f_178388_)
                    .m_7220_(Texts.translatable(
                            "ui.telretra.hub.quests.requires",
                            ComponentUtils.m_178433_(requires, ComponentUtils.f_178421_))
                            .m_130940_(ChatFormatting.GRAY));
        }
        // The reward is shown in every state, including done.
        var reward = stacks(node.reward());
        if (!reward.isEmpty()) {
            out.m_7220_(CommonComponents.f_178388_)
                    .m_7220_(
                            Texts.translatable(
                                    "ui.telretra.hub.quests.reward",
                                    ComponentUtils.m_178433_(reward, ComponentUtils.f_178421_)));
        }
        return out;
    }

    private static Component stateWord(QuestListModel.State state) {
        return Texts.translatable(
                switch (state) {
                    case AVAILABLE -> "ui.telretra.hub.quests.available";
                    case LOCKED -> "ui.telretra.hub.quests.locked";
                    case DONE -> "ui.telretra.hub.quests.done";
                });
    }

    private static List<Component> stacks(Map<ContentId, Integer> reward) {
        // Entries whose id is not in the item registry are skipped without notice; order follows
        // the map's iteration.
        var stacks = new ArrayList<Component>();
        reward.forEach(
                (item, count) ->
                        item(item).ifPresent(
                                i -> stacks.add(Texts.translatable(
                                        STACK_KEY, i.m_7968_().m_41786_(), count))));
        return stacks;
    }

    public static ItemStack icon(QuestListModel.Node node) {
        var icon = node.icon();
        // A node without an icon, or with an id unknown to the registry, gets f_41583_.
        return icon == null ? ItemStack.f_41583_ : item(icon).map(Item::m_7968_).orElse(ItemStack.f_41583_);
    }

    private static Optional<Item> item(ContentId id) {
        // The content id's namespace and path map directly onto a registry key.
        return BuiltInRegistries.f_257033_.m_6612_(
                new ResourceLocation(id.namespace(), id.path()));
    }

    @Override
    protected boolean keyPressed(KeyInput input) {
        // Left, or Shift+Tab without Ctrl, while the panel has focus sends focus back to the
        // selected node.
        var panel = this.panel;
        if (selected != null
                && panel != null
                && panel.isFocused()
                && (input.isLeft()
                        || (input.isCycleFocus()
                                && input.hasShiftDown()
                                && !input.hasControlDown()))) {
            focusSelected();
            return true;
        }
        var current = focusedNode();
        if (current != null) {
            // Only one step per axis; right beats left and down beats up if both are reported.
            var dx = input.isRight() ? 1 : input.isLeft() ? -1 : 0;
            var dy = input.isDown() ? 1 : input.isUp() ? -1 : 0;
            // A key with no direction skips the node search and falls through to super.
            var next =
                    dx == 0 && dy == 0 ? Optional.<NodeButton>empty() : next(current.node, dx, dy);
            if (next.isPresent()) {
                setInitialFocus(next.get());
                return true;
            }
        }
        return super.keyPressed(input);
    }

    private @Nullable NodeButton focusedNode() {
        for (var button : buttons) if (button.isFocused()) return button;
        return null;
    }

    /** Nearest node in the pressed direction, weighting sideways distance double. */
    private Optional<NodeButton> next(QuestListModel.Node from, int dx, int dy) {
        return buttons.stream()
                .filter(
                        button ->
                                dx * (button.node.column() - from.column())
                                                + dy * (button.node.row() - from.row())
                                        > 0)
                .min(
                        Comparator.comparingInt(
                                button -> {
                                    var cross = button.node.column() - from.column();
                                    var cascade = button.node.row() - from.row();
                                    // When moving vertically (dx 0) the column difference counts
                                    // as sideways; when moving horizontally, the row difference
                                    // does.
                                    return dx * cross + dy * cascade + 2 * Math.abs(dx == 0 ? cross : cascade);
                                }));
    }

    /**
     * Half-open bounds: the right and bottom edges are outside.
     */
    private boolean inGraph(double x, double y) {
        return x >= graphX
                && x < graphX + graphWidth
                && y >= graphY
                && y < graphY + graphHeight;
    }

    @Override
    protected boolean mouseClicked(MouseInput input) {
        // Set on every click, not only left ones; the click still reaches super, so a node under
        // the cursor also gets it.
        panning = input.isLeft() && inGraph(input.x(), input.y());
        return super.mouseClicked(input);
    }

    @Override
    protected boolean mouseDragged(MouseInput input, double dx, double dy) {
        if (panning) {
            // Drag deltas are added directly; pan clamps the result.
            pan(panX + dx, panY + dy);
            return true;
        }
        return super.mouseDragged(input, dx, dy);
    }

    @Override
    protected boolean mouseReleased(MouseInput input) {
        panning = false;
        return super.mouseReleased(input);
    }

    @Override
    protected boolean mouseWheel(double x, double y, double sx, double sy) {
        // Wheel input is taken only over the graph and only when it has quests; otherwise it goes
        // to super.
        if (!buttons.isEmpty() && inGraph(x, y)) {
            if (contentHeight <= graphHeight) {
                // A shorter tree has no vertical axis, so either wheel delta becomes horizontal view motion.
                pan(panX + (sx + sy) * SCROLL_STEP, panY);
            } else {
                // Otherwise each wheel axis pans its own axis.
                pan(panX + sx * SCROLL_STEP, panY + sy * SCROLL_STEP);
            }
            return true;
        }
        return super.mouseWheel(x, y, sx, sy);
    }

    @Override
    protected void draw(
            Canvas canvas, int mouseX, int mouseY, float partialTick) {
        // The grid, links and help are drawn only when there are quests; super.draw always runs
        // afterwards.
        if (!buttons.isEmpty()) {
            TelretraStyle.panel(canvas, graphX, graphY, graphWidth, graphHeight);
            TelretraStyle.panel(canvas, panelX, graphY, panelWidth, graphHeight);
            // Clipped one pixel inside the frame, so nodes and links panned past the edge are cut
            // off.
            canvas.clip(graphX + 1, graphY + 1, graphX + graphWidth - 1, graphY + graphHeight - 1);
            // Links from completed parents are drawn last so they stay on top.
            links(canvas, false);
            links(canvas, true);
            for (var button : buttons) button.render(canvas, mouseX, mouseY, partialTick);
            canvas.unclip();
            // The help block ends at MARGIN above f_96544_, the same bound used for the graph's
            // bottom in m_7856_.
            var y = f_96544_ - MARGIN - help.size() * f_96547_.f_92713_;
            for (var line : help) {
                canvas.text(f_96547_, line, MARGIN + ADVANCEMENTS_WIDTH + GAP, y, TelretraStyle.MUTED, false);
                y += f_96547_.f_92713_;
            }
        }
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    /** Draws the links whose parent is done, or those whose parent is not. */
    private void links(Canvas canvas, boolean done) {
        for (var node : nodes) {
            var x2 = nodeX(node);
            var y2 = nodeY(node) + FRAME / 2;
            // One vertical bend per child, just left of its frame.
            var bend = x2 - 3;
            for (var id : node.parents()) {
                var parent = byId.get(id);
                // Parents missing from byId are skipped, as are parents of the other done-ness
                // than this pass draws.
                if (parent == null || (parent.state() == QuestListModel.State.DONE) != done) {
                    continue;
                }
                var color = done ? TelretraStyle.DONE : TelretraStyle.LINK;
                var y1 = nodeY(parent) + FRAME / 2;
                canvas.fill(nodeX(parent) + FRAME, y1, bend + 1, y1 + 1, color);
                // Covers y1 to y2 inclusive in either order, so links to rows above and below both
                // connect.
                canvas.fill(bend, Math.min(y1, y2), bend + 1, Math.max(y1, y2) + 1, color);
                canvas.fill(bend, y2, x2, y2 + 1, color);
            }
        }
    }

    /** A quest frame with its icon in the graph. */
    private final class NodeButton extends PushButton {
        private final QuestListModel.Node node;
        private final ItemStack icon;
        private final ResourceLocation frame;

        NodeButton(QuestListModel.Node node) {
            super(
                    0,
                    0,
                    FRAME,
                    FRAME,
                    Texts.translatable(
                            "ui.telretra.hub.quests.node",
                            node.title(),
                            stateWord(node.state())));
            this.node = node;
            icon = QuestsScreen.icon(node);
            // Sprite path is "advancements/" plus the lowercased frame name plus an obtained or
            // unobtained suffix chosen by the done state.
            frame = new ResourceLocation("advancements/"
                    + node.frame().name().toLowerCase(Locale.ROOT)
                    + (node.state() == QuestListModel.State.DONE
                            ? "_frame_obtained" : "_frame_unobtained"));
            setTooltip(getMessage(), CommonComponents.f_237098_);
        }

        @Override
        protected void onPress(boolean reverse) {
            // Clicking selects the quest but does not pan to it; focus does both.
            select(node);
        }

        @Override
        public boolean keyPressed(KeyInput input) {
            // Whenever the base handling consumes a key, focus moves on to the description panel.
            var handled = super.keyPressed(input);
            var panel = QuestsScreen.this.panel;
            if (handled && panel != null) setInitialFocus(panel);
            return handled;
        }

        @Override
        public void setFocused(boolean focused, @Nullable FocusMove via) {
            // Any way of gaining focus, by arrow, tab or click, selects the quest and scrolls it
            // into view.
            super.setFocused(focused, via);
            if (focused) {
                select(node);
                reveal(node);
            }
        }

        @Override
        protected boolean isInside(double mouseX, double mouseY) {
            // Frames panned outside the viewport are clipped away, so hit-testing requires the
            // point to be inside the graph too.
            return super.isInside(mouseX, mouseY) && inGraph(mouseX, mouseY);
        }

        @Override
        protected void renderContents(Canvas canvas) {
            var x = x();
            var y = y();
            canvas.sprite(frame, x, y, FRAME, FRAME);
            // The icon sits (FRAME - 16) / 2 = 5 pixels in from each edge.
            if (!icon.m_41619_()) canvas.item(icon, x + (FRAME - 16) / 2, y + (FRAME - 16) / 2);
            switch (node.state()) {
                case AVAILABLE -> {
                    // Two nested outlines make a two-pixel ring around available quests.
                    canvas.outline(x - 1, y - 1, FRAME + 2, FRAME + 2, TelretraStyle.AVAILABLE);
                    canvas.outline(x - 2, y - 2, FRAME + 4, FRAME + 4, TelretraStyle.AVAILABLE);
                }
                case LOCKED -> {
                    canvas.fill(x, y, x + FRAME, y + FRAME, LOCKED_SHADE);
                    canvas.sprite(LOCK, x + 15, y + 11, 10, 14);
                }
                case DONE -> canvas.sprite(CHECK, x + 16, y + 17, 9, 8);
            }
            // The selection ring takes precedence over the hover ring.
            if (node.equals(selected)) {
                canvas.outline(x - 3, y - 3, FRAME + 6, FRAME + 6, TelretraStyle.ACCENT);
            } else if (isHovered()) {
                canvas.outline(x - 3, y - 3, FRAME + 6, FRAME + 6, HOVERED_RING);
            }
        }
    }

    /** Toggles tracking of a quest. */
    private final class TrackButton extends PushButton {
        /**
         * The button's width is set from its label, so a label change needs a resize.
         */
        private final QuestListModel.Node node;
        private final int maxWidth;

        TrackButton(QuestListModel.Node node, int maxWidth) {
            super(
                    0,
                    0,
                    buttonWidth(trackLabel(node), maxWidth),
                    20,
                    trackLabel(node));
            this.node = node;
            this.maxWidth = maxWidth;
        }

        @Override
        protected void onPress(boolean reverse) {
            // A tracked quest is untracked with track(null), which turns the tracker off; any
            // other quest is pinned.
            track(isTracked(node) ? null : node.id());
            var label = trackLabel(node);
            setMessage(label);
            // The label may change length, so the width is recomputed against the same cap.
            setSize(buttonWidth(label, maxWidth), height());
        }
    }

}
