package telretra.editor.blocks;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.editor.model.Announcer;
import telretra.editor.model.EditorNarration;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockPath;

/**
 * The block editor's spoken lines: the selection, edit mode, choices, and
 * placed or deleted blocks. Phrasing goes through the injected text and
 * catalog functions.
 */
public final class BlockNarration {

    public static final String HOLDING_KEY = "ui.telretra.editor.blocks.holding";
    public static final String HOLDING_ONE_KEY = "ui.telretra.editor.blocks.holding_one";
    public static final String HOLDING_NONE_KEY = "ui.telretra.editor.blocks.holding_none";
    public static final String RUN_KEY = "ui.telretra.editor.blocks.run";
    public static final String LOCKED_KEY = "ui.telretra.editor.blocks.locked";
    public static final String ERROR_KEY = "ui.telretra.editor.blocks.error";
    public static final String PLACED_KEY = "ui.telretra.editor.blocks.placed";
    public static final String DELETED_KEY = "ui.telretra.editor.blocks.deleted";
    public static final String EMPTY_KEY = "ui.telretra.editor.blocks.empty";
    public static final String EDITING_KEY = "ui.telretra.editor.blocks.editing";

    private BlockNarration() {}

    /** The keys this class speaks. */
    public static List<String> keys() {
        // Only the keys declared here; the status line key used below is not listed.
        return List.of(
            HOLDING_KEY, HOLDING_ONE_KEY, HOLDING_NONE_KEY, RUN_KEY,
            LOCKED_KEY, ERROR_KEY, PLACED_KEY, DELETED_KEY, EMPTY_KEY,
            EDITING_KEY);
    }

    /** Announces edit mode with the current text being edited. */
    public static <T> void editing(Announcer<T> announcer,
                                   EditorNarration.Text<T> text, String current) {
        // Edit mode and selection speak at FOCUS priority; placements and deletions speak at INFO.
        announcer.say(Announcer.Priority.FOCUS, text.of(EDITING_KEY, current));
    }

    /** Announces a choice as a plain status line. */
    public static <T> void choice(Announcer<T> announcer,
                                  EditorNarration.Text<T> text, String choice) {
        announcer.say(Announcer.Priority.FOCUS, text.of("ui.telretra.editor.status.line", choice));
    }

    /** The sentence for the block a path names. */
    public static String sentence(BlockDocument document, BlockPath path,
                                  Function<String, Optional<String>> catalog,
                                  Function<String, Optional<Callee>> callees) {
        // The path must resolve in this document; an unresolved path throws
        // NoSuchElementException.
        var item = document.resolve(path).orElseThrow();
        return Sentence.say(item, document.text(), catalog, callees, empty(catalog));
    }

    /** Announces a placed block, or a run of them. */
    public static <T> void placed(Announcer<T> announcer,
                                  EditorNarration.Text<T> text, BlockDocument document,
                                  BlockPath path, int count,
                                  Function<String, Optional<String>> catalog,
                                  Function<String, Optional<Callee>> callees) {
        String sentence = sentence(document, path, catalog, callees);
        announcer.say(Announcer.Priority.INFO, text.of(PLACED_KEY, run(text, sentence, count)));
    }

    /** Announces a deleted block, or a run of them. */
    public static <T> void deleted(Announcer<T> announcer,
                                   EditorNarration.Text<T> text, BlockDocument document,
                                   BlockPath path, int count,
                                   Function<String, Optional<String>> catalog,
                                   Function<String, Optional<Callee>> callees) {
        String sentence = sentence(document, path, catalog, callees);
        announcer.say(Announcer.Priority.INFO, text.of(DELETED_KEY, run(text, sentence, count)));
    }

    private static <T> Object run(EditorNarration.Text<T> text,
                                  String first, int count) {
        // Example: a count of 3 says the first sentence plus "2"; a count of 1 or less says the
        // sentence alone.
        return count > 1 ? text.of(RUN_KEY, first, Integer.toString(count - 1)) : first;
    }

    /** Announces the selection: the held field or slot, or else the block's
     *  sentence with its child count and run length; then any lock and
     *  error. */
    public static <T> void selected(Announcer<T> announcer,
                                    EditorNarration.Text<T> text, BlockSelection selection,
                                    Function<String, Optional<String>> catalog,
                                    Function<String, Optional<Callee>> callees,
                                    boolean locked, @Nullable String error) {
        var path = selection.first();
        // Without a selection, nothing is announced.
        if (path.isEmpty()) {
            return;
        }
        var document = selection.document();
        var block = document.resolve(path.get()).orElseThrow();
        T said;
        var heldField = selection.field();
        var heldSlot = selection.slot();
        // A held field takes precedence over a held slot, and both take precedence over the block
        // sentence.
        if (heldField.isPresent()) {
            // A held field says its text.
            var field = block.fields().get(heldField.get());
            said = text.of("ui.telretra.editor.status.line", field.text());
        } else if (heldSlot.isPresent()) {
            // A held slot says what it holds.
            var slot = block.slots().get(heldSlot.get());
            said = text.of("ui.telretra.editor.status.line",
                Sentence.slotText(slot, -1, document.text(), empty(catalog)));
        } else {
            String sentence = Sentence.say(
                block, document.text(), catalog, callees, empty(catalog));
            // The children of all vertical slots, counted together.
            int held = block.slots().stream()
                .filter(slot -> slot.shape().isVertical())
                .mapToInt(slot -> slot.blocks().size()).sum();
            // A block without a vertical slot is not a container and says no count at all, not
            // even "holding none".
            boolean container = block.slots().stream()
                .anyMatch(slot -> slot.shape().isVertical());
            said = !container
                ? text.of("ui.telretra.editor.status.line", sentence)
                : held == 0
                    ? text.of(HOLDING_NONE_KEY, sentence)
                    : held == 1
                        ? text.of(HOLDING_ONE_KEY, sentence)
                        : text.of(HOLDING_KEY, sentence, Integer.toString(held));
            // Only the block sentence gets the run length; a held field or slot never does.
            if (selection.count() > 1) {
                said = text.of(RUN_KEY, said, Integer.toString(selection.count() - 1));
            }
        }
        // The lock wraps first and the error wraps that, so the error is always the outermost part
        // of the line.
        if (locked) {
            said = text.of(LOCKED_KEY, said);
        }
        if (error != null) {
            said = text.of(ERROR_KEY, said, error);
        }
        announcer.say(Announcer.Priority.FOCUS, said);
    }

    /** The catalog's word for an empty slot, or the key itself. */
    private static String empty(Function<String, Optional<String>> catalog) {
        // When the catalog lacks the word, the raw key is spoken.
        return catalog.apply(EMPTY_KEY).orElse(EMPTY_KEY);
    }
}
