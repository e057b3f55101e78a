package telretra.editor.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.editor.model.FileOp;
import telretra.editor.model.KeyCommand;

/**
 * Turns raw GLFW key codes and modifier masks into editor commands.
 */
public final class KeyDecoder {

    private KeyDecoder() {
    }

    /** Space - part of the Ctrl+Space completion chord. */
    public static final int KEY_SPACE = 32;

    /** GLFW modifier bits. */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;
    public static final int MOD_SUPER = 8;

    static final int KEY_A = 65;
    static final int KEY_C = 67;
    static final int KEY_D = 68;
    static final int KEY_S = 83;
    static final int KEY_H = 72;
    static final int KEY_V = 86;
    static final int KEY_X = 88;
    static final int KEY_Y = 89;
    static final int KEY_Z = 90;

    /**
     * GLFW gives non-printable keys codes from 256 up. Printable keys use their upper-case ASCII
     * code.
     */
    static final int KEY_ESCAPE = 256;
    static final int KEY_ENTER = 257;
    static final int KEY_TAB = 258;
    static final int KEY_BACKSPACE = 259;
    static final int KEY_DELETE = 261;
    static final int KEY_RIGHT = 262;
    static final int KEY_LEFT = 263;
    static final int KEY_DOWN = 264;
    static final int KEY_UP = 265;
    static final int KEY_HOME = 268;
    static final int KEY_END = 269;
    static final int KEY_KP_ENTER = 335;

    static final int KEY_SLASH = 47;
    static final int KEY_F = 70;
    static final int KEY_G = 71;

    static final int KEY_MINUS = 45;
    static final int KEY_EQUAL = 61;
    static final int KEY_J = 74;
    static final int KEY_K = 75;
    static final int KEY_M = 77;
    static final int KEY_N = 78;
    static final int KEY_R = 82;
    static final int KEY_Q = 81;
    static final int KEY_B = 66;
    static final int KEY_F1 = 290;
    static final int KEY_F4 = 293;
    static final int KEY_F5 = 294;
    static final int KEY_F6 = 295;
    static final int KEY_F7 = 296;
    static final int KEY_F8 = 297;
    static final int KEY_F9 = 298;
    static final int KEY_F10 = 299;
    static final int KEY_F12 = 301;
    // Keypad minus and plus also step the text size.
    static final int KEY_KP_SUBTRACT = 333;
    static final int KEY_KP_ADD = 334;

    /** The GLFW codes of F2, F3 and F11, the keys kept for global use. */
    public static final Set<Integer> GLOBAL_KEYS = Set.of(291 /* F2 */, 292 /* F3 */, 300 /* F11 */);

    /** Prefix of the shortcut sheet's translation keys. */
    public static final String KEY_PREFIX = "ui.telretra.editor.key.";

    /**
     * One row of the shortcut sheet: the chord as the student presses it, and the key of the label
     * of what it does.
     */
    public record Shortcut(String chord, String key) {
        public String messageKey() {
            return KEY_PREFIX + key;
        }
    }

    /** Every chord the shortcut sheet lists. */
    public static final List<Shortcut> SHORTCUTS = List.of(new Shortcut("Ctrl+S", "save"),
            new Shortcut("F5", "run"), new Shortcut("F4", "palette"),
            new Shortcut("Ctrl+Space", "complete"), new Shortcut("F9", "breakpoint"),
            new Shortcut("F10", "step_over"), new Shortcut("F8", "step_into"),
            new Shortcut("Shift+F8", "step_out"),
            new Shortcut("F1", "help"), new Shortcut("Ctrl+click", "definition"),
            new Shortcut("Ctrl+G", "definition_key"),
            new Shortcut("Ctrl+N", "new_file"), new Shortcut("Ctrl+R", "rename_file"),
            new Shortcut("Ctrl+Shift+Delete", "delete_file"),
            new Shortcut("Ctrl+Tab", "next_tab"), new Shortcut("Ctrl+Shift+Tab", "prev_tab"),
            new Shortcut("Ctrl+F", "find"), new Shortcut("Ctrl+H", "replace"),
            new Shortcut("F6", "focus"), new Shortcut("Ctrl+J", "panel"),
            new Shortcut("Ctrl+=", "font_up"), new Shortcut("Ctrl+-", "font_down"),
            new Shortcut("Ctrl+Z", "undo"),
            new Shortcut("Ctrl+Y", "redo"), new Shortcut("Ctrl+A", "select_all"),
            new Shortcut("Escape", "close"), new Shortcut("Tab", "indent"),
            new Shortcut("Shift+Tab", "unindent"), new Shortcut("Ctrl+/", "comment"),
            new Shortcut("Ctrl+D", "duplicate"), new Shortcut("Alt+Up", "move_up"),
            new Shortcut("Alt+Down", "move_down"), new Shortcut("Shift+Alt+Up", "add_caret_up"),
            new Shortcut("Shift+Alt+Down", "add_caret_down"),
            new Shortcut("Ctrl+C", "copy"), new Shortcut("Ctrl+X", "cut"),
            new Shortcut("Ctrl+V", "paste"), new Shortcut("F7", "fold"),
            new Shortcut("Shift+F7", "fold_all"), new Shortcut("Ctrl+Enter", "doc_link"),
            new Shortcut("Ctrl+K", "console"), new Shortcut("F12", "box"),
            new Shortcut("Ctrl+Q", "slow"), new Shortcut("Ctrl+M", "view"));

    /** The block-view rows, shown only where blocks are offered. */
    static final List<Shortcut> BLOCK_SHORTCUTS = List.of(new Shortcut("Up / Down", "blocks.move"),
            new Shortcut("Left / Right", "blocks.level"),
            new Shortcut("Enter", "blocks.edit"),
            new Shortcut("Delete", "blocks.delete"));

    /**
     * The shortcut sheet: with blocks enabled the block-view rows are added, without them the
     * view-cycle row is dropped.
     */
    public static List<Shortcut> sheet(boolean blocksEnabled) {
        // A fresh mutable copy on each call, because SHORTCUTS is immutable and addAll or removeIf
        // would throw on it.
        var rows = new ArrayList<>(SHORTCUTS);
        if (blocksEnabled) {
            rows.addAll(BLOCK_SHORTCUTS);
        } else {
            // Without blocks effectiveView is always text, so the view-cycle row has nothing to
            // offer.
            rows.removeIf(row -> row.key().equals("view"));
        }
        return rows;
    }

    /** Chords that cannot be rebound. */
    public static final Set<String> RESERVED_CHORDS = Set.of("Ctrl+B");

    /** Whether Ctrl and Alt are both held, as AltGr reports itself. */
    public static boolean isAltGr(int modifiers) {
        // Both bits are required. A mask with only Ctrl or only Alt, such as 2 or 4, gives false.
        // 6, or 7 with Shift, gives true.
        return (modifiers & (MOD_CONTROL | MOD_ALT)) == (MOD_CONTROL | MOD_ALT);
    }

    /**
     * The key as the keyboard layout names it: a single-letter name maps to that letter's code,
     * anything else keeps the raw code.
     */
    public static int layoutKey(int key, @Nullable String name) {
        // Null, empty or multi-character names keep the raw code.
        if (name == null || name.length() != 1) {
            return key;
        }
        // Letter codes equal upper-case ASCII, so a name of "z" gives 90, KEY_Z, whatever physical
        // key carries it.
        char letter = Character.toUpperCase(name.charAt(0));
        // Non-ASCII or non-letter names such as digits keep the raw code.
        if (letter < 'A' || letter > 'Z') {
            return key;
        }
        return letter;
    }

    /** F4 opens the palette. */
    public static boolean isPalette(int key) {
        return key == KEY_F4;
    }

    /** Ctrl+G, the keyboard form of Ctrl+click's go-to-definition. */
    public static boolean isDefinition(int key, int modifiers) {
        // Super counts as control so Cmd works on macOS, as in decode.
        boolean control = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        // Holding Shift or Alt as well rejects the chord.
        return control && (modifiers & (MOD_SHIFT | MOD_ALT)) == 0 && key == KEY_G;
    }

    /** F6 cycles the focus between regions. */
    public static boolean isFocusCycle(int key) {
        return key == KEY_F6;
    }

    /** Ctrl+J toggles the panel. */
    public static boolean isPanelToggle(int key, boolean control) {
        return control && key == KEY_J;
    }

    /** Ctrl+M cycles the edit view. */
    public static boolean isViewCycle(int key, boolean control) {
        return control && key == KEY_M;
    }

    /** Ctrl+K toggles the console. */
    public static boolean isConsoleToggle(int key, boolean control) {
        return control && key == KEY_K;
    }

    /**
     * The text-size step for a chord: -1 for Ctrl+minus, +1 for Ctrl+equals (keypad keys
     * included), 0 otherwise.
     */
    public static int fontStep(int key, boolean control) {
        if (!control) {
            return 0;
        }
        return switch (key) {
        case KEY_MINUS, KEY_KP_SUBTRACT -> -1;
        case KEY_EQUAL, KEY_KP_ADD -> 1;
        default -> 0;
        };
    }

    /**
     * The save chord, Ctrl+S.
     */
    public static boolean isSave(int key, boolean control) {
        return control && key == KEY_S;
    }

    /**
     * The file chords: Ctrl+N creates, Ctrl+R renames, Ctrl+Shift+Delete deletes; empty for
     * anything else, and whenever Alt is held.
     */
    public static Optional<FileOp> fileChord(int key, int modifiers) {
        boolean control = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        // Any Alt bit cancels, so Ctrl+Alt (AltGr) never triggers a file operation.
        if (!control || (modifiers & MOD_ALT) != 0) {
            return Optional.empty();
        }
        // The null arms become empty. Ctrl+Shift+N, Ctrl+Shift+R and plain Ctrl+Delete give
        // nothing, so deleting needs Shift.
        return Optional.ofNullable(switch (key) {
        case KEY_N -> shift ? null : FileOp.CREATE;
        case KEY_R -> shift ? null : FileOp.RENAME;
        case KEY_DELETE -> shift ? FileOp.DELETE : null;
        default -> null;
        });
    }

    /**
     * The tab-cycle step: {@code +1} for Ctrl+Tab, {@code -1} for Ctrl+Shift+Tab, {@code 0}
     * otherwise.
     */
    public static int tabStep(int key, int modifiers) {
        // Without Ctrl or Cmd this returns 0, leaving plain Tab and Shift+Tab to decode. Alt is
        // not checked.
        if (key != KEY_TAB || (modifiers & (MOD_CONTROL | MOD_SUPER)) == 0) {
            return 0;
        }
        return (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
    }

    /** F1 opens help. */
    public static boolean isHelp(int key) {
        return key == KEY_F1;
    }

    /** F12 toggles the box. */
    public static boolean isBoxToggle(int key) {
        return key == KEY_F12;
    }

    /** Ctrl+Q toggles the slow-run mode. */
    public static boolean isSlowToggle(int key, boolean control) {
        return control && key == KEY_Q;
    }

    /** F5 runs the program. */
    public static boolean isRun(int key) {
        return key == KEY_F5;
    }

    /**
     * The debugging chords: F9 toggles a breakpoint, F10 steps over, F8 steps into, and Shift+F8
     * steps out. Empty for everything else.
     */
    public static Optional<String> debuggerKey(int key, boolean shift) {
        // F9 and F10 ignore Shift. The returned names match the shortcut sheet's keys.
        return Optional.ofNullable(switch (key) {
        case KEY_F9 -> "breakpoint";
        case KEY_F10 -> "step_over";
        case KEY_F8 -> shift ? "step_out" : "step_into";
        default -> null;
        });
    }

    /**
     * The editing command for a key and a GLFW modifier mask, or empty when there is none.
     */
    public static Optional<KeyCommand> decode(int key, int modifiers) {
        // Ctrl and Super (Cmd) count the same for every check in this method.
        boolean control = (modifiers & (MOD_CONTROL | MOD_SUPER)) != 0;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        boolean alt = (modifiers & MOD_ALT) != 0;

        // Clipboard, comment, duplicate, find and replace: Ctrl without Alt.
        if (control && !alt) {
            // Null for an unlisted key, which falls through to the later checks and then the Ctrl
            // table.
            KeyCommand exact = switch (key) {
            case KEY_C -> KeyCommand.COPY;
            case KEY_X -> KeyCommand.CUT;
            case KEY_V -> KeyCommand.PASTE;
            case KEY_SLASH -> KeyCommand.COMMENT;
            case KEY_D -> KeyCommand.DUPLICATE;
            case KEY_F -> KeyCommand.FIND;
            case KEY_H -> KeyCommand.REPLACE;
            default -> null;
            };
            if (exact != null) {
                return Optional.of(exact);
            }
        }

        // Alt+Up/Down move the line; with Shift they add a caret instead.
        if (alt && !control) {
            // Ctrl+Alt+Up skips this block and reaches decode(key, true), which has no arrow
            // entries, so it yields empty.
            if (key == KEY_UP) {
                return Optional.of(shift ? KeyCommand.ADD_CARET_UP : KeyCommand.MOVE_UP);
            }
            if (key == KEY_DOWN) {
                return Optional.of(shift ? KeyCommand.ADD_CARET_DOWN : KeyCommand.MOVE_DOWN);
            }
        }

        // Shift+Tab outdents; Ctrl+Shift+Tab is left to tabStep.
        if (shift && !control && key == KEY_TAB) {
            // Checked before the plain table, which would otherwise turn Shift+Tab into TAB.
            return Optional.of(KeyCommand.UNINDENT);
        }

        // F7 folds, Shift+F7 folds everything.
        if (key == KEY_F7) {
            // Checked whatever Ctrl and Alt are, so Ctrl+F7 folds too.
            return Optional.of(shift ? KeyCommand.FOLD_ALL : KeyCommand.FOLD);
        }

        // Shift and Alt are not passed on, so Shift+Left decodes as plain LEFT. Ctrl+Alt+Z still
        // reaches the Ctrl table and undoes.
        return decode(key, control);
    }

    /**
     * The chord's command if it is undo or redo, empty otherwise.
     */
    public static Optional<KeyCommand> history(int key, int modifiers) {
        // Every other command, copy included, gives empty.
        return decode(key, modifiers)
                .filter(command -> command == KeyCommand.UNDO || command == KeyCommand.REDO);
    }

    /**
     * @param control whether the platform modifier chord (Ctrl, or Cmd on macOS) is held
     */
    public static Optional<KeyCommand> decode(int key, boolean control) {
        // With Ctrl held, the navigation and editing keys below give empty, not their plain
        // command.
        if (control) {
            return Optional.ofNullable(switch (key) {
            case KEY_SPACE -> KeyCommand.COMPLETE;
            case KEY_Z -> KeyCommand.UNDO;
            case KEY_Y -> KeyCommand.REDO;
            case KEY_A -> KeyCommand.SELECT_ALL;
            default -> null;
            });
        }
        return Optional.ofNullable(switch (key) {
        case KEY_LEFT -> KeyCommand.LEFT;
        case KEY_RIGHT -> KeyCommand.RIGHT;
        case KEY_UP -> KeyCommand.UP;
        case KEY_DOWN -> KeyCommand.DOWN;
        case KEY_HOME -> KeyCommand.HOME;
        case KEY_END -> KeyCommand.END;
        case KEY_BACKSPACE -> KeyCommand.BACKSPACE;
        case KEY_DELETE -> KeyCommand.DELETE;
        // Keypad Enter acts the same as Enter.
        case KEY_ENTER, KEY_KP_ENTER -> KeyCommand.ENTER;
        case KEY_ESCAPE -> KeyCommand.ESCAPE;
        case KEY_TAB -> KeyCommand.TAB;
        default -> null;
        });
    }
}
