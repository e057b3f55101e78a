package telretra.editor.progress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.SkillTreeNode;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.TabBar;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The Skill Tree: one tab per branch, listing that branch's Skills.
 *
 * <p>State is never colour alone: each node's label carries its <em>state word</em>.</p>
 */
public final class SkillTreeScreen extends HubScreen {
    private static final int MARGIN = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 90;
    private static final int BRANCHES_Y = 28;
    private static final int BRANCH_WIDTH = 120;
    private static final int NODES_Y = 52;
    private static final int GAP = 4;
    private static final int SCROLLBAR = 10;
    /**
     * A tab index is a position in this list, which follows Tree declaration order. onBranch maps
     * the index back through it.
     */
    private static final List<SkillTreeNode.Tree> TREES = List.of(SkillTreeNode.Tree.values());

    private final SkillTreeModel model;
    private final @Nullable ContentId focus;
    /**
     * Holds only the current branch's buttons. It is emptied on each branch switch.
     */
    private final Map<ContentId, PushButton> buttons = new LinkedHashMap<>();
    private SkillTreeNode.Tree branch;
    /**
     * Null until m_7856_ creates the panel, and onBranch does nothing before then.
     */
    private @Nullable ScrollPanel list;

    /**
     * Creates the Skill Tree, opening on the first branch holding a locked Skill and focused on
     * the first locked Skill.
     */
    public SkillTreeScreen(SkillTreeModel model, Hub hub) {
        // Both defaults follow Tree declaration order, so the focused Skill sits in the opening
        // branch. If nothing is locked, the screen opens on LANGUAGE with no focus.
        this(model, model.firstBranch(), model.firstLocked().map(SkillTreeModel.Node::id).orElse(null), hub);
    }

    /**
     * Creates the Skill Tree on a specific branch, focused on one of its nodes.
     *
     * @param model  the Skill Tree
     * @param branch the branch to open on
     * @param focus  the Skill to focus and scroll to, if it exists in that branch
     * @param hub    the hub state
     */
    public SkillTreeScreen(SkillTreeModel model, SkillTreeNode.Tree branch, @Nullable ContentId focus, Hub hub) {
        super(Texts.translatable(SkillTreeModel.TITLE_KEY), HubTab.SKILLS, hub);
        this.model = model;
        this.branch = branch;
        this.focus = focus;
    }

    /**
     * The branch currently shown.
     */
    public SkillTreeNode.Tree branch() {
        return branch;
    }

    /**
     * The Skill whose button is focused, if any.
     */
    public Optional<ContentId> focusedNodeId() {
        return buttons.entrySet().stream()
                .filter(entry -> entry.getValue().isFocused())
                .map(Map.Entry::getKey)
                .findFirst();
    }

    @Override
    protected void m_7856_() {
        addTabBar();
        // Each tab is at most BRANCH_WIDTH and shrinks to fit between the margins. For example,
        // with 400 and three Trees, min(120, 128) gives 120.
        int branchWidth = Math.min(BRANCH_WIDTH, (f_96543_ - MARGIN * 2) / TREES.size());
        int barWidth = TREES.size() * branchWidth;
        List<Component> labels = new ArrayList<>();
        for (SkillTreeNode.Tree tree : TREES) {
            labels.add(Texts.translatable(SkillTreeModel.treeKey(tree)));
        }
        // Centred: the leftover space is split evenly on both sides.
        TabBar bar = add(TabBar.row(
                labels, (f_96543_ - barWidth) / 2, BRANCHES_Y, branchWidth, BUTTON_HEIGHT, this::onBranch));
        int bottom = f_96544_ - MARGIN - BUTTON_HEIGHT;
        // Starts empty. onBranch fills it, and its height is kept at least 1.
        ScrollPanel panel = add(new ScrollPanel(LinearBox.vertical(), Math.max(1, bottom - GAP - NODES_Y)));
        panel.arrange(MARGIN, NODES_Y);
        list = panel;
        PushButton close = add(PushButton.builder(Texts.translatable(SkillTreeModel.CLOSE_KEY), this::closeScreen)
                .bounds(f_96543_ - MARGIN - BUTTON_WIDTH, bottom, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        bodyPanel(
                MARGIN - 2,
                NODES_Y - 2,
                f_96543_ - MARGIN * 2 + 4,
                bottom - GAP - NODES_Y + 4);
        // The button lookup below finds something only if onBranch has filled buttons for this
        // branch by this point.
        bar.select(TREES.indexOf(branch), false);
        // A focus id from another branch, or a null id, finds nothing, and then Close takes the
        // focus.
        Optional<SkillTreeModel.Node> kept = model.node(branch, focus);
        PushButton focused = kept.isPresent() ? buttons.get(kept.get().id()) : null;
        if (focused != null) {
            // Focus the kept Skill and let the list scroll to it.
            panel.preferFocus(focused);
            setInitialFocus(panel);
        } else {
            setInitialFocus(close);
        }
    }

    @Override
    protected void setInitialFocus() {
        // Focus is chosen in m_7856_().
    }

    /**
     * Shows the branch {@code index} points at.
     */
    private void onBranch(int index) {
        ScrollPanel panel = list;
        if (panel == null) {
            return;
        }
        branch = TREES.get(index);
        // Cleared first so focusedNodeId never reports a Skill from the previous branch.
        buttons.clear();
        int rowWidth = f_96543_ - MARGIN * 2 - SCROLLBAR;
        LinearBox column = LinearBox.vertical().spacing(GAP);
        // The story-off note is shown above the Skills on every branch.
        model.noteKey().ifPresent(note -> column.add(
                new WrappedText(0, 0, Texts.translatable(note), f_96547_).setMaxWidth(rowWidth)));
        for (SkillTreeModel.Node node : model.columns().getOrDefault(branch, List.of())) {
            buttons.put(node.id(), column.add(nodeButton(node, rowWidth)));
        }
        panel.setContent(column);
    }

    /**
     * Builds one Skill button: its state-coloured name and, on hover, its prerequisites and what
     * it unlocks.
     */
    private static PushButton nodeButton(SkillTreeModel.Node node, int rowWidth) {
        List<Component> tooltip = new ArrayList<>();
        // Locked Skills carry no prerequisite titles, so they get no prerequisite line.
        if (!node.prerequisiteTitles().isEmpty()) {
            // The titles are joined into a single argument.
            tooltip.add(Texts.translatable(
                    SkillTreeModel.PREREQUISITES_KEY, String.join(", ", node.prerequisiteTitles())));
        }
        for (SkillTreeModel.Detail detail : node.details()) {
            tooltip.add(Texts.translatable(detail.key(), detail.count()));
        }
        // Pressing a Skill button does nothing.
        return PushButton.builder(label(node), () -> {})
                .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                .tooltip(tooltip.isEmpty() ? null : CommonComponents.m_178391_(tooltip))
                .build();
    }

    /**
     * The node's label by state, so it is never colour alone.
     */
    private static MutableComponent label(SkillTreeModel.Node node) {
        SkillTreeModel.Label label = node.label();
        // The state word is a translated argument, so the state is readable without the colour.
        MutableComponent value = Texts.translatable(label.key(), label.title(), Texts.translatable(label.statusKey()));
        return switch (node.status()) {
            case UNLOCKED -> value.m_130940_(ChatFormatting.GREEN);
            case AVAILABLE -> value;
            case LOCKED -> value.m_130940_(ChatFormatting.GRAY);
        };
    }
}
