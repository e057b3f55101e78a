package telretra.editor.screen;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import telretra.editor.model.Highlighter;
import telretra.lang.blocks.PaletteCategory;

/**
 * The color scheme as data. Rendering asks only through a {@link Role}, a
 * {@link Highlighter.Style} or a {@link PaletteCategory}. Every theme must fill every
 * {@link Role}; a theme missing one fails at construction.
 */
public final class Theme {
    /** What a color is used for; the closed set of roles every theme must fill. */
    public enum Role {
        /** The surface around the lines. */
        BACKGROUND,
        /** The line-number gutter. */
        GUTTER,
        /** A line number. */
        LINE_NUMBER,
        /** Plain text. */
        TEXT,
        /** Keywords. */
        KEYWORD,
        /** Number literals. */
        NUMBER,
        /** String and character literals. */
        STRING,
        /** Comments. */
        COMMENT,
        /** Preprocessor lines. */
        PREPROCESSOR,
        /** Errors. */
        ERROR,
        /** Warnings. */
        WARNING,
        /** Notes. */
        NOTE,
        /** Locked code. */
        LOCKED,
        /** The selection highlight (translucent). */
        SELECTION,
        /** The text caret. */
        CARET,
        /** The focus highlight. */
        FOCUS,
        /** Panel surfaces. */
        PANEL,
        /** Links. */
        LINK,
        /** The status line. */
        STATUS,
        /** Popup background. */
        POPUP,
        /** The popup entry under the cursor. */
        POPUP_SELECTED,
        /** Input box background. */
        INPUT_BOX
    }

    /**
     * Block fill colors per palette category, in {@link PaletteCategory} order, for the regular
     * themes.
     */
    private static final Map<PaletteCategory, Integer> FILLS = perCategory(
            0xFFB0DB07, 0xFFF51303, 0xFF68DAA8, 0xFF40B8FB, 0xFF2410F9, 0xFF30937E, 0xFF286BEF, 0xFF5D2300, 0xFF207EA1, 0xFF3E2E83, 0xFF86B059,
            0xFF120DAF, 0xFF004B50, 0xFF88C9DA);

    /** Block fill colors per palette category for the high contrast themes. */
    private static final Map<PaletteCategory, Integer> HIGH_CONTRAST_FILLS = perCategory(
            0xFFE8C809, 0xFFA80B0B, 0xFF0CE2DF, 0xFF06D2FF, 0xFF0508F7, 0xFFF3AE8D, 0xFF444BB3, 0xFF740440, 0xFFC59733, 0xFF2B05B1, 0xFF6D006A,
            0xFF49A1FA, 0xFF850A26, 0xFFF176A3);

    /** The gutter symbol shape per palette category. */
    private static final Map<PaletteCategory, String> GLYPHS = perCategory(
            "\u25CF", "\u25B2", "\u25C6", "\u2605", "\u2665", "\u2663", "\u2660", "\u266A", "\u263C", "\u271A", "\u25A0", "\u25CB", "\u25A1",
            "\u25B3");

    /** The ink drawn on light block fills. */
    private static final int DARK_INK = 0xFF101010;

    /** The ink drawn on dark block fills. */
    private static final int LIGHT_INK = 0xFFFFFFFF;

    /** The block-fill luminance below which caption and symbol take {@link #LIGHT_INK}. */
    private static final double INK_THRESHOLD = 0.1907;

    /** Maps the values, given in {@link PaletteCategory} order, to their categories. */
    @SafeVarargs
    private static <T> Map<PaletteCategory, T> perCategory(final T... values) {
        // Values bind by position to the enum's declaration order, so reordering PaletteCategory
        // silently reassigns colors and glyphs. A count mismatch throws while the class
        // initializes.
        final PaletteCategory[] categories = PaletteCategory.values();
        if (values.length != categories.length) {
            throw new IllegalArgumentException("one value per palette category");
        }
        final Map<PaletteCategory, T> map = new EnumMap<>(PaletteCategory.class);
        for (int i = 0; i < categories.length; i++) {
            map.put(categories[i], values[i]);
        }
        return map;
    }

    /** The relative luminance coefficients for red, green and blue. */
    private static final double[] LUMA = {0.2126, 0.7152, 0.0722};

    /** The regular dark theme. */
    public static final Theme DARK = new Theme("dark",
            Map.ofEntries(Map.entry(Role.BACKGROUND, 0xFF10161C), Map.entry(Role.GUTTER, 0xFF18212A), Map.entry(Role.LINE_NUMBER, 0xFF9A9A9A),
                    Map.entry(Role.TEXT, 0xFFD4D4D4), Map.entry(Role.KEYWORD, 0xFF56B4E9), Map.entry(Role.NUMBER, 0xFFF0E442),
                    Map.entry(Role.STRING, 0xFFE69F00), Map.entry(Role.COMMENT, 0xFF24A87E), Map.entry(Role.PREPROCESSOR, 0xFFCC79A7),
                    Map.entry(Role.ERROR, 0xFFFF7A5C), Map.entry(Role.WARNING, 0xFFF0E442), Map.entry(Role.NOTE, 0xFF56B4E9),
                    Map.entry(Role.LOCKED, 0xFF7A7A7A), Map.entry(Role.SELECTION, 0x804A6DA8), Map.entry(Role.CARET, 0xFFE0E0E0),
                    Map.entry(Role.FOCUS, 0xFF5CF2FF), Map.entry(Role.PANEL, 0xFF141C24), Map.entry(Role.LINK, 0xFF56B4E9),
                    Map.entry(Role.STATUS, 0xFFB0B0B0), Map.entry(Role.POPUP, 0xF01A2530), Map.entry(Role.POPUP_SELECTED, 0xFF094771),
                    Map.entry(Role.INPUT_BOX, 0xFF000000)),
            FILLS);

    /** The regular light theme. */
    public static final Theme LIGHT = new Theme("light",
            Map.ofEntries(Map.entry(Role.BACKGROUND, 0xFFFAFAFA), Map.entry(Role.GUTTER, 0xFFEDEDED), Map.entry(Role.LINE_NUMBER, 0xFF666666),
                    Map.entry(Role.TEXT, 0xFF1E1E1E), Map.entry(Role.KEYWORD, 0xFF00639B), Map.entry(Role.NUMBER, 0xFF6B5D00),
                    Map.entry(Role.STRING, 0xFF8A4500), Map.entry(Role.COMMENT, 0xFF007A5A), Map.entry(Role.PREPROCESSOR, 0xFF8E2E6E),
                    Map.entry(Role.ERROR, 0xFFB00020), Map.entry(Role.WARNING, 0xFF7A5C00), Map.entry(Role.NOTE, 0xFF00639B),
                    Map.entry(Role.LOCKED, 0xFF767676), Map.entry(Role.SELECTION, 0x80A6C8FF), Map.entry(Role.CARET, 0xFF1E1E1E),
                    Map.entry(Role.FOCUS, 0xFF00639B), Map.entry(Role.PANEL, 0xFFF0F0F0), Map.entry(Role.LINK, 0xFF00639B),
                    Map.entry(Role.STATUS, 0xFF444444), Map.entry(Role.POPUP, 0xF0FFFFFF), Map.entry(Role.POPUP_SELECTED, 0xFFCCE4F7),
                    Map.entry(Role.INPUT_BOX, 0xFFFFFFFF)),
            FILLS);

    /** High contrast dark: black background, white text. */
    public static final Theme HIGH_CONTRAST_DARK = new Theme("high-contrast dark",
            Map.ofEntries(Map.entry(Role.BACKGROUND, 0xFF000000), Map.entry(Role.GUTTER, 0xFF101010), Map.entry(Role.LINE_NUMBER, 0xFFC0C0C0),
                    Map.entry(Role.TEXT, 0xFFFFFFFF), Map.entry(Role.KEYWORD, 0xFF8AD4FF), Map.entry(Role.NUMBER, 0xFFFFF200),
                    Map.entry(Role.STRING, 0xFFFFB000), Map.entry(Role.COMMENT, 0xFF5CE0B8), Map.entry(Role.PREPROCESSOR, 0xFFFFA0D8),
                    Map.entry(Role.ERROR, 0xFFFF8080), Map.entry(Role.WARNING, 0xFFFFF200), Map.entry(Role.NOTE, 0xFF8AD4FF),
                    Map.entry(Role.LOCKED, 0xFFA0A0A0), Map.entry(Role.SELECTION, 0xA0005A9C), Map.entry(Role.CARET, 0xFFFFFFFF),
                    Map.entry(Role.FOCUS, 0xFFFFFFFF), Map.entry(Role.PANEL, 0xFF000000), Map.entry(Role.LINK, 0xFF8AD4FF),
                    Map.entry(Role.STATUS, 0xFFE0E0E0), Map.entry(Role.POPUP, 0xFF000000), Map.entry(Role.POPUP_SELECTED, 0xFF004A80),
                    Map.entry(Role.INPUT_BOX, 0xFF000000)),
            HIGH_CONTRAST_FILLS);

    /** High contrast light: white background, black text. */
    public static final Theme HIGH_CONTRAST_LIGHT = new Theme("high-contrast light",
            Map.ofEntries(Map.entry(Role.BACKGROUND, 0xFFFFFFFF), Map.entry(Role.GUTTER, 0xFFF0F0F0), Map.entry(Role.LINE_NUMBER, 0xFF404040),
                    Map.entry(Role.TEXT, 0xFF000000), Map.entry(Role.KEYWORD, 0xFF004A80), Map.entry(Role.NUMBER, 0xFF4A4000),
                    Map.entry(Role.STRING, 0xFF6B3000), Map.entry(Role.COMMENT, 0xFF005A40), Map.entry(Role.PREPROCESSOR, 0xFF6A1E50),
                    Map.entry(Role.ERROR, 0xFF8B0000), Map.entry(Role.WARNING, 0xFF5A4400), Map.entry(Role.NOTE, 0xFF004A80),
                    Map.entry(Role.LOCKED, 0xFF595959), Map.entry(Role.SELECTION, 0x80A6C8FF), Map.entry(Role.CARET, 0xFF000000),
                    Map.entry(Role.FOCUS, 0xFF000000), Map.entry(Role.PANEL, 0xFFFFFFFF), Map.entry(Role.LINK, 0xFF004A80),
                    Map.entry(Role.STATUS, 0xFF202020), Map.entry(Role.POPUP, 0xFFFFFFFF), Map.entry(Role.POPUP_SELECTED, 0xFFB0D8FF),
                    Map.entry(Role.INPUT_BOX, 0xFFFFFFFF)),
            HIGH_CONTRAST_FILLS);

    /** Every theme, in selector order. */
    public static final List<Theme> ALL = List.of(DARK, LIGHT, HIGH_CONTRAST_DARK, HIGH_CONTRAST_LIGHT);

    private final String name;
    private final Map<Role, Integer> colors;
    private final Map<PaletteCategory, Integer> blockFills;

    /**
     * Static fields initialize in textual order, so FILLS and HIGH_CONTRAST_FILLS must stay
     * declared above the theme constants that pass them here.
     */
    private Theme(final String name, final Map<Role, Integer> colors, final Map<PaletteCategory, Integer> blockFills) {
        // A size check is enough here. The keys are distinct Role values, and Map.ofEntries
        // already rejects duplicate and null entries.
        if (colors.size() != Role.values().length) {
            throw new IllegalArgumentException("Theme " + name + " misses a role");
        }
        this.name = name;
        // The copy decouples the theme from the caller's map.
        this.colors = new EnumMap<>(colors);
        // This map is stored as given, not copied, so themes built from the same fills share one
        // map.
        this.blockFills = blockFills;
    }

    /**
     * The theme for the chosen brightness, in its high contrast variant when asked for.
     */
    public static Theme resolve(final EditorSettings.ThemeChoice pick, final boolean highContrast) {
        // There is no default branch, so a new ThemeChoice constant makes this switch fail to
        // compile until it is handled.
        return switch (pick) {
            case DARK -> highContrast ? HIGH_CONTRAST_DARK : DARK;
            case LIGHT -> highContrast ? HIGH_CONTRAST_LIGHT : LIGHT;
        };
    }

    /** This theme's name, e.g. "high-contrast dark". */
    public String name() {
        return name;
    }

    /** The theme's color for a role. */
    public int color(final Role role) {
        // This is never null for a role, since construction demands every one.
        return Objects.requireNonNull(colors.get(role));
    }

    /**
     * The category's block fill.
     */
    public int blockFill(final PaletteCategory category) {
        // Both fill tables cover every category, so this fails only on a null category.
        return Objects.requireNonNull(blockFills.get(category));
    }

    /**
     * The caption and symbol ink for a block of the category: light ink on dark fills, dark ink
     * on light ones.
     */
    public int blockInk(final PaletteCategory category) {
        // For example, 0xFF2410F9 has a luminance of about 0.076 and takes light ink, while mid
        // gray 0xFF808080 has about 0.216 and takes dark ink.
        return luminance(blockFill(category)) < INK_THRESHOLD ? LIGHT_INK : DARK_INK;
    }

    /**
     * The relative luminance of a 0xAARRGGBB color, from its linearized channels; alpha is
     * ignored.
     */
    private static double luminance(final int argb) {
        double lum = 0.0;
        for (int channel = 0; channel < 3; channel++) {
            // Channel 0 shifts by 16 for red, 1 by 8 for green and 2 by 0 for blue, matching the
            // LUMA order. The mask drops the alpha and sign bits.
            final double raw = ((argb >> (16 - 8 * channel)) & 0xFF) / 255.0;
            // This is the sRGB decoding curve: a linear segment near black and a 2.4 power above
            // it.
            final double lin = raw <= 0.04045 ? raw / 12.92 : Math.pow((raw + 0.055) / 1.055, 2.4);
            // The coefficients sum to 1, so white gives 1.0 and black gives 0.0.
            lum += LUMA[channel] * lin;
        }
        return lum;
    }

    /** The gutter symbol shape for a palette category. */
    public static String glyph(final PaletteCategory category) {
        return Objects.requireNonNull(GLYPHS.get(category));
    }

    /**
     * Whether the role is a foreground color for text or symbols rather than a surface.
     */
    public static boolean isText(final Role role) {
        return switch (role) {
            // Any role not listed, including roles added later, counts as a surface.
            case LINE_NUMBER, TEXT, KEYWORD, NUMBER, STRING, COMMENT, PREPROCESSOR, ERROR, WARNING, NOTE, LINK, STATUS -> true;
            default -> false;
        };
    }

    /** Whether this is one of the high contrast themes. */
    public boolean isHighContrast() {
        // Identity comparison holds because the constructor is private and only these four
        // instances exist.
        return this == HIGH_CONTRAST_DARK || this == HIGH_CONTRAST_LIGHT;
    }

    /** The theme's color for a lexical code token. */
    public int color(final Highlighter.Style style) {
        // There is no default branch, so a new Highlighter.Style must be mapped here before this
        // compiles.
        return switch (style) {
            case KEYWORD -> color(Role.KEYWORD);
            case NUMBER -> color(Role.NUMBER);
            case STRING, CHARACTER -> color(Role.STRING);
            case COMMENT -> color(Role.COMMENT);
            case PREPROCESSOR -> color(Role.PREPROCESSOR);
            case ERROR -> color(Role.ERROR);
            case LOCKED -> color(Role.LOCKED);
            case IDENTIFIER, PUNCTUATOR -> color(Role.TEXT);
        };
    }

    @Override
    public String toString() {
        return name;
    }
}
