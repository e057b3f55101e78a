package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import telretra.common.debug.BlackBoxData;
import telretra.common.debug.TypeSpelling;
import telretra.lang.vm.debug.PointerTarget;

/**
 * The variables pane's data: one row per variable of the viewed call frame —
 * its locals, then the globals — with values formatted through
 * {@link TypeSpelling}. {@code EditorScreen} builds it from a
 * {@link BlackBoxData.Frame} and the globals.
 */
public record VariablesModel(List<Row> rows) {

    /** Title of the pane. */
    public static final String TITLE_KEY = "ui.telretra.debug.variables.title";

    /** Section break drawn above the first global row. */
    public static final String GLOBALS_KEY = "ui.telretra.debug.variables.globals";

    /** Shown in place of the value of a variable that is uninitialised. */
    public static final String UNINITIALISED_KEY = "ui.telretra.debug.variables.uninitialised";

    /** Prefix of each pointee kind's phrase (see {@link #targetKey}). */
    public static final String TARGET_PREFIX = "ui.telretra.debug.variables.target.";

    /** The row template — localisers translate the whole shape. */
    public static final String ROW_KEY = "ui.telretra.debug.variables.row";

    /** The key of a pointee kind's phrase. */
    public static String targetKey(PointerTarget.Kind kind) {
        // Locale.ROOT keeps the key the same whatever the default locale's case rules are.
        return TARGET_PREFIX + kind.name().toLowerCase(Locale.ROOT);
    }

    public VariablesModel {
        // List.copyOf makes the rows unmodifiable and rejects null entries.
        rows = List.copyOf(rows);
    }

    public static VariablesModel of(BlackBoxData.Frame frame, List<BlackBoxData.Variable> globals) {
        List<Row> rows = new ArrayList<>();
        // Locals come before globals; the GLOBALS_KEY break goes above the first row flagged
        // global.
        for (BlackBoxData.Variable v : frame.locals()) {
            rows.add(row(v, /*isGlobal*/false));
        }
        for (BlackBoxData.Variable v : globals) {
            rows.add(row(v, /*isGlobal*/true));
        }
        return new VariablesModel(rows);
    }

    /** The variables of the call stack built from {@code box}. */
    public static VariablesModel of(BlackBoxData box) {
        // Goes through the call stack so the frame chosen there decides which locals appear.
        return CallStackModel.of(box).variables();
    }

    private static Row row(BlackBoxData.Variable v, boolean isGlobal) {
        TypeSpelling type = TypeSpelling.parse(v.typeSpelling());
        // The value is formatted even when uninitialised; narration swaps in the notice instead.
        String value = type.format(v.toArray(), v.truncated());
        return new Row(v.name(), v.typeSpelling(), value, v.uninitialised(), isGlobal, v.target());
    }

    /** One value row, already formatted and flagged. */
    public record Row(String name, String typeSpelling, String value, boolean uninitialised,
                      boolean global, PointerTarget target) {

        /**
         * The key of the pointee phrase appended after the value — empty when the
         * target's kind is {@code NONE}.
         */
        public String targetKey() {
            // An empty string means no pointee; narration tests isEmpty() before looking the key
            // up.
            return target.kind() == PointerTarget.Kind.NONE ? "" : VariablesModel.targetKey(target.kind());
        }

        /** The phrase's arguments, positional as its localiser expects. */
        public List<String> targetArguments() {
            // Order must match the placeholders of every target phrase: name, function, index,
            // offset, the numbers as decimal strings.
            return List.of(target.name(), target.function(),
                Integer.toString(target.index()), Integer.toString(target.offset()));
        }

        /**
         * The row as narrated text: name, type, formatted value (or the
         * uninitialised notice) and the pointee phrase, if any.
         */
        public <T> T narration(EditorNarration.Text<T> text) {
            Object shown = uninitialised ? text.of(UNINITIALISED_KEY) : value;
            // Passed as "" when there is no target, so ROW_KEY always gets four arguments.
            Object pointee = targetKey().isEmpty() ? "" : text.of(targetKey(), targetArguments().toArray());
            return text.of(ROW_KEY, name, typeSpelling, shown, pointee);
        }

    }

}
