package telretra.editor.blocks;

import java.util.List;
import java.util.Optional;

import telretra.editor.model.KeyCommand;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;

/**
 * A field edit in progress: the edited text and its caret, and an ordered list of offered values
 * that up and down page through.
 * <p>
 * The edit remembers the document it was opened on. Committing checks the block's source in the
 * current document, and declines when it has changed meanwhile.
 */
public final class FieldEditor
    {
    private final BlockDocument document;
    private final BlockPath block;
    private final int field;
    private final String original;
    private final List<String> choices;
    private final StringBuilder text;
    private int caret;
    /// The highlighted offer (index into [#choices()]), or -1 when the text matches none.
    private int choice;

    private FieldEditor(BlockDocument document, BlockPath block, int field, String original, List<String> choices)
        {
        this.document = document;
        this.block = block;
        this.field = field;
        this.original = original;
        this.choices = List.copyOf(choices);
        this.text = new StringBuilder(original);
        this.caret = original.length();
        // The caret starts at the end. The offer is highlighted only when the opening text is one
        // of the choices.
        this.choice = this.choices.indexOf(original);
        }

    /// Opens an edit on a field, or nothing if the block or field does not exist or the field is a group.
    public static Optional<FieldEditor> open(BlockDocument document, BlockPath block, int field, List<String> choices)
        {
        return document.resolve(block)
            .filter(block_ -> field >= 0 && field < block_.fields().size())
            .map(block_ -> block_.fields().get(field))
            .filter(field_ -> field_.role() != FieldRole.GROUP)
            .map(Field::text)
            .map(text -> new FieldEditor(document, block, field, text, choices));
        }

    /// The block the edit is on.
    public BlockPath block()
        {
        return block;
    }

    /// The edited field: an index as {@code BlockDocument} numbers fields, never a cursor part.
    public int field()
        {
        return field;
    }

    /// The text as it stands, not as it was opened.
    public String text()
        {
        return text.toString();
        }

    /// The caret offset into the text.
    public int caret()
        {
        return caret;
    }

    /// The offered values, in the order up and down page through them.
    public List<String> choices()
        {
        return choices;
        }

    /// The highlighted offer, or -1 when the text matches none.
    public int choice()
        {
        return choice;
        }

    public void type(char character)
        {
        text.insert(caret, character);
        caret++;
        // The highlight follows the text after every keystroke and drops to -1 when it matches no
        // offer.
        choice = choices.indexOf(text.toString());
        }

    /// One key's worth of editing: caret movement, deletion, and paging through the offers.
    public void key(KeyCommand command)
        {
        switch (command)
            {
            case LEFT -> caret = Math.max(0, caret - 1);
            case RIGHT -> caret = Math.min(text.length(), caret + 1);
            case HOME -> caret = 0;
            case END -> caret = text.length();
            case BACKSPACE -> { if (caret > 0) text.deleteCharAt(--caret); }
            case DELETE -> { if (caret < text.length()) text.deleteCharAt(caret); }
            case UP, DOWN ->
                {
                if (choices.isEmpty()) return;
                boolean down = command == KeyCommand.DOWN;
                // With no match, down starts at the first offer and up at the last. Otherwise
                // paging wraps: with 3 offers, up from 0 gives floorMod(-1, 3) = 2.
                choose(choice < 0 ? (down ? 0 : choices.size() - 1) : Math.floorMod(choice + (down ? 1 : -1), choices.size()));
                // Returning here keeps the index choose just set, without matching it again.
                return;
                }
            // Other keys leave both text and highlight alone.
            default -> { return; }
            }
        choice = choices.indexOf(text.toString());
        }

    /// Picks an offer, filling the text with it and moving the caret to the end.
    public void choose(int index)
        {
        // The index must name an existing offer.
        choice = index;
        text.setLength(0);
        text.append(choices.get(index));
        caret = text.length();
        }

    /// Whether the edited block's source differs in {@code current} from the document the edit opened on.
    public boolean stale(BlockDocument current)
        {
        // An equal document is never stale. Otherwise only the block's own source counts, so edits
        // elsewhere do not block the commit.
        return !current.equals(document) && !source(current).equals(source(document));
        }

    private String source(BlockDocument in)
        {
        // A block that no longer resolves reads as empty, which differs from any non-empty source
        // it had.
        return in.resolve(block).map(resolved -> in.text().substring(resolved.start(), resolved.end())).orElse("");
        }

    /// The edit, or nothing when the edit is stale or the text is empty or unchanged.
    public Optional<BlockEdit> commit(BlockDocument current)
        {
        var edited = text.toString();
        // An empty text is never committed.
        return stale(current) || edited.isEmpty() || edited.equals(original)
            ? Optional.empty()
            : Optional.of(new BlockEdit.ReplaceField(block, field, edited));
        }
    }
