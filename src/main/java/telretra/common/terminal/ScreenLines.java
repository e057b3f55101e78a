package telretra.common.terminal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import telretra.common.persistence.Versioned;

/**
 * The on-block screen's memory: the last {@value #MAX_LINES} lines written, each trimmed to
 * {@value #MAX_CHARS} characters.
 *
 * <p>{@link #append} keeps an unterminated tail as the last line and extends it with the next
 * text. The tail is kept bounded, so where the text was split does not change what is shown.</p>
 */
public final class ScreenLines {

    public static final int MAX_LINES = 8;
    /**
     * A trimmed line is the first 39 characters plus the one-character ellipsis, so it is exactly
     * 40.
     */
    public static final int MAX_CHARS = 40;

    /** What a trimmed line ends with: one character, so the trim always counts. */
    private static final String ELLIPSIS = "…";

    public static final int SCHEMA_VERSION = 1;

    public static final MapCodec<ScreenLines> MAP_CODEC = Versioned.of(
            "telretra_schema_version",
            SCHEMA_VERSION,
            List.of(),
            Codec.STRING.listOf().fieldOf("telretra_lines").xmap(ScreenLines::of, ScreenLines::lines));

    private final Deque<String> lines = new ArrayDeque<>();
    /** The unterminated tail, kept bounded so packet splits cannot move the cut. */
    private String tail = "";

    /**
     * True while the last line has no newline yet, so the next append continues it.
     */
    private boolean open;

    public static ScreenLines of(final List<String> lines) {
        final var screen = new ScreenLines();
        // Stored lines are pushed again, so trimming and the line cap still apply. The screen
        // starts closed, so the next append begins a new line.
        lines.forEach(screen::push);
        return screen;
    }

    /** @return true for any non-empty text, which the block should repaint. */
    public boolean append(final String text) {
        if (text.isEmpty()) return false;

        var from = 0;
        while (from < text.length()) {
            final var newline = text.indexOf('\n', from);
            final var end = newline < 0 ? text.length() : newline;
            final var current = (open ? tail : "") + text.substring(from, end);
            // Replaces the partial line shown for the tail with its extended form.
            if (open) lines.pollLast();
            push(current);
            open = newline < 0;
            // 41 characters are enough for push to see an overflow. Fifty characters give the same
            // trimmed line whether they arrive in one append or in two of 25.
            tail = open ? current.substring(0, Math.min(current.length(), MAX_CHARS + 1)) : "";
            // A trailing newline ends the loop with the line closed and pushes no empty line;
            // "\n\n" pushes two empty lines.
            from = end + 1;
        }
        return true;
    }

    public List<String> lines() {
        return List.copyOf(lines);
    }

    private void push(final String line) {
        lines.addLast(line.length() > MAX_CHARS ? line.substring(0, MAX_CHARS - 1) + ELLIPSIS : line);
        while (lines.size() > MAX_LINES) lines.removeFirst();
    }
}
