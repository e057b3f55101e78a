package telretra.editor.codex;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.recipe.ClientRecipes;
import telretra.compat.recipe.RecipeView;
import telretra.compat.text.Texts;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The Codex's crafting reference: the producible items, each with its recipe laid out
 * as a crafting grid over the result slot, the inputs cycling among the alternatives
 * they accept, and every input named beside the grid at its count.
 * The recipes reach the screen through the {@link RecipeView} seam.
 */
public final class RecipesScreen extends HubScreen {

    /** The translation key of the screen's title. */
    public static final String TITLE_KEY = "ui.telretra.codex.recipes";

    /** The translation key of the hint that says how recipes are found. */
    public static final String HINT_KEY = "ui.telretra.codex.recipes.hint";

    /** The screen's outer margin. */
    static final int MARGIN = 8;

    /** The width of the back button. */
    static final int BUTTON_WIDTH = 90;

    /** The height of the back button. */
    static final int BUTTON_HEIGHT = 20;

    /** The top edge of the wrapped hint beneath the title. */
    static final int HINT_Y = 28;

    /** The number of rows the hint may wrap into. */
    static final int HINT_ROWS = 3;

    /** The vertical gap between one element and the next. */
    static final int GAP = 4;

    /** The side length of a quick-select icon button. */
    private static final int ICON = 22;

    /** The gap between one quick-select icon and the next. */
    private static final int ICON_GAP = 2;

    /** The pixels between the panel's edge and its contents. */
    private static final int PAD = 7;

    /** The height of the recipe's title row above the grid. */
    private static final int TITLE_ROW = 12;

    /** The height of one input row beside the grid. */
    private static final int NEED_ROW = 18;

    /** The gap between the grid and the input list beside it. */
    private static final int NEED_GAP = 10;

    /** The ticks between one choice and the next for a slot that cycles. */
    private static final int CYCLE_TICKS = 30;

    /** The vanilla crafting-table GUI, whose panel and grid art the recipe is drawn on. */
    private static final ResourceLocation CRAFTING_TABLE =
            new ResourceLocation("textures/gui/container/crafting_table.png");

    /** The side length in pixels of the {@link #CRAFTING_TABLE} texture. */
    private static final int TEXTURE = 256;

    /** The left edge of the recipe panel within the {@link #CRAFTING_TABLE} texture. */
    private static final int CRAFT_U = 29;

    /** The top edge of the recipe panel within the {@link #CRAFTING_TABLE} texture. */
    private static final int CRAFT_V = 16;

    /** The width of the recipe panel in pixels, from its border edge to its border edge. */
    private static final int CRAFT_SPAN_X = 116;

    /** The height of the recipe panel in pixels, from its border edge to its border edge. */
    private static final int CRAFT_SPAN_Y = 54;

    /** The panel-relative position of the result slot within the {@link #CRAFTING_TABLE} texture. */
    private static final int RESULT_X = 95;

    /** The panel-relative position of the result slot within the {@link #CRAFTING_TABLE} texture. */
    private static final int RESULT_Y = 19;

    /** The distance from one slot to the next, border included. */
    private static final int SLOT = 18;

    /** The text colour drawn over the panel. */
    private static final int INK = 0xFFFFFFFF;

    /**
     * The recipe source. It is read again each time m_7856_ runs.
     */
    private final RecipeView view = new ClientRecipes();

    /**
     * Run by m_7379_ in place of any other closing behaviour.
     */
    private final Runnable back;

    /**
     * This starts empty, so draw shows nothing until m_7856_ has loaded the recipes.
     */
    private List<RecipeView.Recipe> recipes = List.of();

    /**
     * This indexes recipes. It outlives a re-run of m_7856_, which clamps it to the new list.
     */
    private int selected;

    /** Counts the ticks the screen has been open, to cycle each input among its alternatives. */
    private int ticks;

    /**
     * The panel's top-left corner, set by layOutPanel and read by draw.
     */
    private int panelX;

    private int panelY;

    public RecipesScreen(Hub hub, Runnable back) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        this.back = back;
    }

    /**
     * Rebuilds every widget from a fresh recipe list: tab bar, hint, back button, then either the
     * empty notice or the icon rows and panel.
     */
    protected void m_7856_() {
        addTabBar();
        recipes = this.view.recipes(this.f_96541_);
        // Clamps to the last index, or to 0 when the list is empty. For example, with selected 7
        // and 5 recipes it becomes 4.
        this.selected = Math.min(this.selected, Math.max(0, this.recipes.size() - 1));

        WrappedText hint = add(new WrappedText(MARGIN, HINT_Y, Texts.translatable(HINT_KEY,
                this.f_96541_.f_91066_.f_92092_.m_90863_()), this.f_96547_)
                .setMaxWidth(this.f_96543_ - MARGIN * 2)
                .setMaxRows(HINT_ROWS)
                .setCentered(true));
        // Centres the hint using its width after the width cap has been applied, so this must
        // follow setMaxWidth.
        hint.setPosition((this.f_96543_ - hint.width()) / 2, hint.y());

        PushButton backButton = add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), this::closeScreen)
                .bounds(MARGIN, this.f_96544_ - MARGIN - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        int top = hint.y() + hint.height() + GAP;
        // With no recipes no panel is laid out, and draw returns before reading selected.
        if (this.recipes.isEmpty()) {
            WrappedText empty = new WrappedText(0, 0, Texts.translatable("ui.telretra.codex.empty"), this.f_96547_)
                    .setMaxWidth(this.f_96543_ - MARGIN * 2);
            empty.setPosition((this.f_96543_ - empty.width()) / 2, top + GAP);
            add(empty);
            setInitialFocus(backButton);
            return;
        }

        // One ICON_GAP is added back because n icons need only n - 1 gaps. With f_96543_ = 320:
        // (320 - 16 + 2) / 24 = 12 per row. The floor of 1 keeps the divisions below from ever
        // dividing by zero.
        int perRow = Math.max(1, (this.f_96543_ - MARGIN * 2 + ICON_GAP) / (ICON + ICON_GAP));
        Icon focus = null;
        for (int i = 0; i < this.recipes.size(); i++) {
            int row = i / perRow;
            int column = i - row * perRow;
            // The last row may be short, so each row is centred on its own count. For example, 14
            // recipes at 12 per row leave 2 in the second row, spanning 2 * 24 - 2 = 46 pixels.
            int inRow = Math.min(perRow, this.recipes.size() - row * perRow);
            int left = (this.f_96543_ - (inRow * (ICON + ICON_GAP) - ICON_GAP)) / 2;
            Icon icon = add(new Icon(left + column * (ICON + ICON_GAP), top + row * (ICON + ICON_GAP), i));
            if (i == this.selected) focus = icon;
        }

        // Ceiling division: 14 recipes at 12 per row give 2 rows.
        int rows = (this.recipes.size() + perRow - 1) / perRow;
        layOutPanel(top + rows * (ICON + ICON_GAP) + GAP);
        // The back button takes focus only if no icon matched the selection.
        setInitialFocus(focus != null ? focus : backButton);
    }

    /** Sizes the recipe panel to its widest content, centres it horizontally and places its top edge. */
    private void layOutPanel(int top) {
        // Measured across every recipe, not just the selected one, so the panel keeps its size as
        // the selection changes.
        int widest = 0;
        int mostNeeds = 0;
        for (RecipeView.Recipe recipe : this.recipes) {
            widest = Math.max(widest, this.f_96547_.m_92852_(recipe.result().m_41786_()));
            mostNeeds = Math.max(mostNeeds, recipe.needs().size());
            for (RecipeView.Need need : recipe.needs()) {
                for (ItemStack choice : need.choices()) {
                    // An input row spans the grid, the gap, one slot and the item's name. It is
                    // measured for every alternative, because any of them may be showing.
                    widest = Math.max(widest, CRAFT_SPAN_X + NEED_GAP + SLOT + this.f_96547_.m_92852_(choice.m_41786_()));
                }
            }
        }

        int panelWidth = PAD + widest + PAD;
        // A panel wider than f_96543_ starts at MARGIN rather than at a negative x.
        this.panelX = Math.max(MARGIN, (this.f_96543_ - panelWidth) / 2);
        this.panelY = top;
        // Height is whichever is taller, the grid or the input rows. For example, 4 inputs need 72
        // > 54, giving 7 + 12 + 72 + 7 = 98.
        bodyPanel(this.panelX, this.panelY, panelWidth, PAD + TITLE_ROW + Math.max(CRAFT_SPAN_Y, mostNeeds * NEED_ROW) + PAD);
    }

    public void m_86600_() {
        // The only clock for the cycling in shown.
        this.ticks++;
    }

    @Override
    public void m_7379_() {
        this.back.run();
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        super.draw(canvas, mouseX, mouseY, partialTick);
        // Guards the get below, which would fail on an empty list.
        if (this.recipes.isEmpty()) return;

        RecipeView.Recipe recipe = this.recipes.get(this.selected);
        canvas.text(this.f_96547_, recipe.result().m_41786_().m_7532_(),
                this.panelX + PAD, this.panelY + PAD, INK, false);

        int gridX = this.panelX + PAD;
        int gridY = this.panelY + PAD + TITLE_ROW;
        canvas.texture(CRAFTING_TABLE, gridX, gridY, CRAFT_U, CRAFT_V, CRAFT_SPAN_X, CRAFT_SPAN_Y, TEXTURE, TEXTURE);

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // cells is read as a 3×3 grid in row-major order, so it must hold at least 9
                // entries. For example, row 1, column 2 reads index 5. The +1 puts the item inside
                // the slot's border.
                item(canvas, shown(recipe.cells().get(row * 3 + column)),
                        gridX + 1 + column * SLOT, gridY + 1 + row * SLOT, mouseX, mouseY, null);
            }
        }
        // RESULT_X and RESULT_Y are relative to the panel, which is drawn at the grid origin.
        item(canvas, recipe.result(), gridX + RESULT_X, gridY + RESULT_Y, mouseX, mouseY, null);

        int needX = gridX + CRAFT_SPAN_X + NEED_GAP;
        int needY = gridY;
        for (RecipeView.Need need : recipe.needs()) {
            ItemStack stack = shown(need.choices());
            item(canvas, stack, needX, needY + 1, mouseX, mouseY,
                    need.count() > 1 ? String.valueOf(need.count()) : null);
            canvas.text(this.f_96547_, stack.m_41786_().m_7532_(),
                    needX + SLOT + 2, needY + 5, INK, false);
            needY += NEED_ROW;
        }
    }

    /** Draws one item at {@code (x, y)}, with its tooltip wherever the cursor rests on it. */
    private void item(Canvas canvas, ItemStack stack, int x, int y, int mouseX, int mouseY, @Nullable String count) {
        // An empty stack draws nothing and shows no tooltip.
        if (stack.m_41619_()) return;
        canvas.item(stack, x, y);
        if (count != null) canvas.itemDecorations(this.f_96547_, stack, x, y, count);
        // The hover box is the 16×16 item square, half-open on its right and bottom edges.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            canvas.itemTooltip(this.f_96547_, stack, mouseX, mouseY);
        }
    }

    /**
     * Which of a slot's {@code choices} it is showing right now, advanced a choice at a
     * time on the shared tick. An empty slot shows nothing, and a single choice shows itself.
     */
    private ItemStack shown(List<ItemStack> choices) {
        if (choices.isEmpty()) return ItemStack.f_41583_;
        // Every slot reads the same tick, so they all advance together. For example, at tick 95
        // with 3 choices: 95 / 30 = 3, and 3 % 3 = 0 gives the first choice.
        return choices.get((this.ticks / CYCLE_TICKS) % choices.size());
    }

    /**
     * One producible item in the quick-select row, which selects its recipe when
     * pressed and carries the item's icon and name.
     */
    private final class Icon extends PushButton {

        private final int index;

        Icon(int x, int y, int index) {
            // The result's name serves as both the label and the tooltip.
            super(x, y, ICON, ICON, RecipesScreen.this.recipes.get(index).result().m_41786_());
            this.index = index;
            setTooltip(getMessage());
        }

        @Override
        protected void onPress(boolean reverse) {
            RecipesScreen.this.selected = this.index;
        }

        // Focus selects as well as activates, so a keyboard user walking the icons sees each recipe.
        @Override
        public void setFocused(boolean focused, @Nullable FocusMove via) {
            super.setFocused(focused, via);
            // Only gaining focus selects; losing focus leaves the selection as it is.
            if (focused) RecipesScreen.this.selected = this.index;
        }

        @Override
        protected void renderContents(Canvas canvas) {
            renderSprite(canvas, RecipesScreen.this.selected == this.index);
            // An inset of 3 centres the 16-pixel item in the 22-pixel button: (22 - 16) / 2 = 3.
            canvas.item(RecipesScreen.this.recipes.get(this.index).result(), x() + 3, y() + 3);
        }
    }
}
