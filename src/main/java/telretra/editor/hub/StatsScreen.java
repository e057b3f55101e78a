/*
 * Builds the statistics tab. m_7856_ adds the tab bar, a close button in the bottom-right corner,
 * a body panel, one label per StatsModel line and a grid of level buttons. While placing the
 * labels it sets barX, the shared field that draw reads to paint a bar beside each line, so draw
 * depends on m_7856_ having run first. When the bars would not fit inside the right margin, draw
 * skips all of them.
 */
package telretra.editor.hub;

import java.util.List;

import net.minecraft.network.chat.Component;

import telretra.compat.canvas.Canvas;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.PushButton;
import telretra.editor.screen.ProfileKeys;
import telretra.editor.screen.TelretraStyle;

/**
 * The statistics tab: completion counters with progress bars, and the
 * player-level buttons.
 */
@SuppressWarnings({"override.param.invalid", "return", "argument"})
public final class StatsScreen extends HubScreen {
  private static final int MARGIN = 8;
  static final int BUTTON_WIDTH = 90;
  static final int BUTTON_HEIGHT = 20;
  /** Width of one level button. */
  private static final int LEVEL_WIDTH = 196;
  private static final int LEVEL_COLUMNS = 2;
  private static final int GAP = 4;
  private static final int LINE = 12;
  private static final int TOP = 28;
  private static final int LINES_Y = TOP + 4;
  private static final int LEVEL_Y = 96;
  private static final int BAR_LENGTH = 60;
  private static final int BAR_GAP = 8;

  private final StatsModel model;
  private int barX;

  public StatsScreen(StatsModel model, Hub hub) {
    super(Texts.translatable(HubTab.STATS.titleKey()), HubTab.STATS, hub);
    this.model = model;
  }

  /** The level buttons share a row only when two of them fit between the margins. */
  public static int levelColumns(int width) {
    // Two buttons need 2 * 196 + 4 + 2 * 8 = 412, so a value of 412 or more gives two columns and
    // 411 or less gives one.
    return 2 * LEVEL_WIDTH + GAP + 2 * MARGIN <= width ? LEVEL_COLUMNS : 1;
  }

  @Override
  protected void m_7856_() {
    addTabBar();
    // The close button sits MARGIN plus BUTTON_HEIGHT above f_96544_, and the body panel stops GAP
    // above it.
    int buttonY = this.f_96544_ - MARGIN - BUTTON_HEIGHT;
    add(
        PushButton.builder(
                Texts.translatable("ui.telretra.hub.close"), this::closeScreen)
            .bounds(this.f_96543_ - MARGIN - BUTTON_WIDTH,
                buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    // The panel reaches 2 beyond each edge of the area from MARGIN and TOP down to GAP above the
    // close button, so it frames the labels and buttons.
    bodyPanel(
        MARGIN - 2, TOP - 2,
        this.f_96543_ - 2 * MARGIN + 4,
        buttonY - GAP - TOP + 4);
    // Tracks the widest label so that every bar starts right of the longest text.
    int widest = 0;
    List<StatsModel.Line> lines = this.model.lines();
    for (int index = 0; index < lines.size(); index++) {
      StatsModel.Line line = lines.get(index);
      Component text =
          Texts.translatable(line.key(), line.done(), line.total());
      widest = Math.max(widest, this.f_96547_.m_92852_(text));
      add(new Label(MARGIN, LINES_Y + index * LINE, text, this.f_96547_));
    }
    // For example, a widest label of 100 puts the bars at 8 + 100 + 8 = 116.
    this.barX = MARGIN + widest + BAR_GAP;
    Component levels = Texts.translatable("ui.telretra.hub.stats.level");
    add(new Label(MARGIN, LEVEL_Y, levels, this.f_96547_));
    // A narrow window gets one level button per row.
    int levelColumns = levelColumns(this.f_96543_);
    for (int index = 0; index < ProfileKeys.LEVELS.size(); index++) {
      String level = ProfileKeys.LEVELS.get(index);
      Component name = Texts.translatable(ProfileKeys.levelKey(level));
      // Only "novice" counts as current: its button stays active, takes the initial focus and has
      // no tooltip, while every other level is inactive and shows the "coming" tooltip.
      boolean current = level.equals("novice");
      // With two columns, index 3 lands in column 1, row 1. With one column, each button gets its
      // own row.
      int column = index % levelColumns;
      int row = index / levelColumns;
      PushButton button =
          add(PushButton.builder(
                  current
                      ? Texts.translatable("ui.telretra.hub.stats.current", name)
                      : name,
                  () -> { })
              .bounds(MARGIN + column * (LEVEL_WIDTH + GAP),
                  LEVEL_Y + LINE + row * (BUTTON_HEIGHT + GAP),
                  LEVEL_WIDTH, BUTTON_HEIGHT)
              .tooltip(current ? null
                  : Texts.translatable("ui.telretra.profile.coming"))
              .build());
      button.setActive(current);
      if (current) {
        setInitialFocus(button);
      }
    }
  }

  @Override
  protected void draw(
      Canvas canvas, int mouseX, int mouseY, float partialTick) {
    super.draw(canvas, mouseX, mouseY, partialTick);
    // For example, with barX at 116 the bars need 176 to be at most f_96543_ minus 8, or none of
    // them are drawn.
    if (this.barX + BAR_LENGTH > this.f_96543_ - MARGIN) {
      return;
    }
    List<StatsModel.Line> lines = this.model.lines();
    for (int index = 0; index < lines.size(); index++) {
      StatsModel.Line line = lines.get(index);
      // Each bar sits 1 below its label's row and passes the line's done and total counts to
      // TelretraStyle.bar.
      TelretraStyle.bar(
          canvas, this.barX, LINES_Y + index * LINE + 1,
          BAR_LENGTH, line.done(), line.total());
    }
  }
}
