package telretra.editor.screen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * The editor's preferences, read from and written to a properties file.
 */
public record EditorSettings(EditorSettings.ThemeChoice theme, float fontScale, boolean dyslexicFont, boolean panelOpen,
        EditorSettings.@Nullable ViewChoice view, int blockRuns, boolean archiveShown, int splitPermille) {

    /** The two whole-screen themes. */
    public enum ThemeChoice {
        DARK, LIGHT
    }

    /** The edit view a student chose; {@code null} in {@link #view()} means "not chosen yet". */
    public enum ViewChoice {
        TEXT, BLOCKS, SPLIT
    }

    /** Runs with blocks shown before the archive offer is due. */
    public static final int ARCHIVE_AFTER_RUNS = 10;

    /**
     * The accessible text sizes: the default plus three steps up.
     */
    public static final List<Float> FONT_SCALES = List.of(1F, 1.25F, 1.5F, 2F);

    /**
     * Defaults: no view chosen, no runs counted and the standard split. load falls back to these
     * field by field.
     */
    public static final EditorSettings DEFAULTS = new EditorSettings(ThemeChoice.DARK, 1F, false, true, null, 0,
            false, SplitLayout.DEFAULT_PERMILLE);

    private static final String THEME = "theme";
    private static final String FONT_SCALE = "font_scale";
    private static final String DYSLEXIC_FONT = "dyslexic_font";
    private static final String PANEL_OPEN = "panel_open";
    private static final String VIEW = "view";
    private static final String BLOCK_RUNS = "block_runs";
    private static final String ARCHIVE_SHOWN = "archive_shown";
    private static final String SPLIT = "split_permille";

    /** Reads the settings file; missing, unreadable or invalid entries fall back to the defaults. */
    public static EditorSettings load(Path file) {
        var properties = new Properties();
        // A missing file is not an error. With empty properties every field below takes its
        // default.
        if (Files.isRegularFile(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                TelretraMod.LOGGER.warn("Cannot read {}, using the default editor settings", file, e);
            }
        }
        // Each lookup defaults to "" so the parsers never see null. An empty string fails every
        // parse and yields the default.
        return new EditorSettings(theme(properties.getProperty(THEME, "")),
                fontScale(properties.getProperty(FONT_SCALE, "")),
                bool(properties.getProperty(DYSLEXIC_FONT, ""), DEFAULTS.dyslexicFont()),
                bool(properties.getProperty(PANEL_OPEN, ""), DEFAULTS.panelOpen()),
                view(properties.getProperty(VIEW, "")), blockRuns(properties.getProperty(BLOCK_RUNS, "")),
                bool(properties.getProperty(ARCHIVE_SHOWN, ""), DEFAULTS.archiveShown()),
                split(properties.getProperty(SPLIT, "")));
    }

    /** Best effort: a failure to write is logged, not thrown. */
    public void save(Path file) {
        var lines = new ArrayList<String>();
        // Lower case matches what theme() and view() read back; they accept any case.
        lines.add(THEME + "=" + theme.name().toLowerCase(Locale.ROOT));
        // Float.toString writes "1.0", "1.25", "1.5" or "2.0", and each parses back to the same
        // float held in FONT_SCALES.
        lines.add(FONT_SCALE + "=" + fontScale);
        lines.add(DYSLEXIC_FONT + "=" + dyslexicFont);
        lines.add(PANEL_OPEN + "=" + panelOpen);
        // Entries at their default are left out, and load restores the same defaults. A null view
        // writes nothing and reads back as null.
        if (view != null) {
            lines.add(VIEW + "=" + view.name().toLowerCase(Locale.ROOT));
        }
        if (blockRuns > 0) {
            lines.add(BLOCK_RUNS + "=" + blockRuns);
        }
        if (archiveShown) {
            lines.add(ARCHIVE_SHOWN + "=true");
        }
        if (splitPermille != SplitLayout.DEFAULT_PERMILLE) {
            lines.add(SPLIT + "=" + splitPermille);
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Cannot save the editor settings to {}", file, e);
        }
    }

    public EditorSettings withTheme(ThemeChoice theme) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    public EditorSettings withFontScale(float fontScale) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    /**
     * One accessibility step, clamped to the list: moving past either end is a no-op, so the
     * buttons can never reach a size that is not in {@link #FONT_SCALES}.
     */
    public EditorSettings stepFontScale(int direction) {
        // A scale not in the list (indexOf -1) counts as index 0, so stepping up from it gives
        // 1.25. At 2 a step of +1 stays at 2.
        int index = Math.max(0, FONT_SCALES.indexOf(fontScale));
        int next = Math.max(0, Math.min(FONT_SCALES.size() - 1, index + direction));
        return withFontScale(FONT_SCALES.get(next));
    }

    public EditorSettings withDyslexicFont(boolean dyslexicFont) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    public EditorSettings withPanelOpen(boolean panelOpen) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    public EditorSettings withView(ViewChoice view) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    public EditorSettings withSplit(int splitPermille) {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown,
                splitPermille);
    }

    /**
     * Counts one run the student saw the blocks for; plain-text runs never count, and neither does
     * a run after the archive offer was shown.
     */
    public EditorSettings withRunFrom(ViewChoice shown) {
        // Once the offer was shown the counter stops. Both BLOCKS and SPLIT runs count.
        if (shown == ViewChoice.TEXT || archiveShown) {
            return this;
        }
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns + 1, archiveShown,
                splitPermille);
    }

    /** Whether the archive offer is due. */
    public boolean archiveDue() {
        // At least, not exactly, ten, so a count loaded above the threshold still makes the offer
        // due.
        return !archiveShown && blockRuns >= ARCHIVE_AFTER_RUNS;
    }

    public EditorSettings withArchiveShown() {
        return new EditorSettings(theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, true, splitPermille);
    }

    /**
     * The view a file opens in: the chosen one, else split for a novice and text for everyone else.
     * Without blocks it is always text.
     */
    public ViewChoice effectiveView(String startingLevel, boolean blocksEnabled) {
        if (!blocksEnabled) {
            return ViewChoice.TEXT;
        }
        if (view != null) {
            return view;
        }
        // "novice" is the same string as ProfileKeys.NOVICE. Every other level, including an
        // unknown one, starts in text.
        return "novice".equals(startingLevel) ? ViewChoice.SPLIT : ViewChoice.TEXT;
    }

    private static int split(String value) {
        try {
            int permille = Integer.parseInt(value.trim());
            // The range is 100 to 900 inclusive. Values such as 50 or 950 fall back to the
            // default.
            return permille >= 100 && permille <= 900 ? permille : DEFAULTS.splitPermille();
        } catch (NumberFormatException e) {
            return DEFAULTS.splitPermille();
        }
    }

    private static int blockRuns(String value) {
        try {
            // Negative counts clamp to 0. A number beyond int range fails the parse and falls
            // back.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return DEFAULTS.blockRuns();
        }
    }

    private static @Nullable ViewChoice view(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
        case "text" -> ViewChoice.TEXT;
        case "blocks" -> ViewChoice.BLOCKS;
        case "split" -> ViewChoice.SPLIT;
        default -> null;
        };
    }

    private static ThemeChoice theme(String value) {
        // Only "light", in any case, selects LIGHT. Every other value gives the default.
        return "light".equals(value.trim().toLowerCase(Locale.ROOT)) ? ThemeChoice.LIGHT : DEFAULTS.theme();
    }

    private static float fontScale(String value) {
        try {
            float scale = Float.parseFloat(value.trim());
            // Exact float match: "1.25" is accepted, while "1.3" falls back to 1.
            return FONT_SCALES.contains(scale) ? scale : DEFAULTS.fontScale();
        } catch (NumberFormatException e) {
            return DEFAULTS.fontScale();
        }
    }

    private static boolean bool(String value, boolean fallback) {
        // Values such as "yes" or "1" keep the given fallback rather than turning false.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
        case "true" -> true;
        case "false" -> false;
        default -> fallback;
        };
    }
}
