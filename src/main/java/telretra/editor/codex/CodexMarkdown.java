package telretra.editor.codex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;

/**
 * The fragment of Markdown a codex entry is written in, and its parse.
 *
 * <p>Only this syntax exists here: a leading {@code ---} header, {@code #} headings, paragraphs, bullet items and
 * fenced code. HTML tags vanish but their content stays: {@code <kbd>F</kbd>} is F. Links are named,
 * {@code [Vectors](codex:telretra:math/vectors)}, and the host decides where a target leads.
 */
public final class CodexMarkdown {

    // An inline code span, kept as written, or a tag, which is removed.
    private static final Pattern CODE_OR_TAG = Pattern.compile("`[^`]*`|<[^>]*>");

    /**
     * A label cannot contain ']' and a target cannot contain ')'; text that breaks either rule
     * stays literal.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)]\\(([^)]+)\\)");

    /**
     * Whitespace after the marks is required, so "#include" or "#tag" is read as paragraph text
     * and not as a heading.
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*)");

    private static final String CODEX_PREFIX = ContentReference.Kind.CODEX.prefix() + ":";

    private CodexMarkdown() {
    }

    /**
     * One block of the body.
     *
     * {@code sealed}, since a page is exactly these shapes.
     */
    public sealed interface Block
            permits Heading, Paragraph, Code, Bullet {
    }

    /**
     * A {@code #}-prefixed heading.
     *
     * @param level  its {@code #} count
     * @param text   its text
     */
    public record Heading(int level, String text) implements Block {
    }

    /**
     * Running text, split into spans at its links.
     *
     * @param spans its content
     */
    public record Paragraph(List<Span> spans) implements Block {
        public Paragraph { spans = List.copyOf(spans); }

        /**
         * Its plain text, for reading rather than laying out.
         *
         * @return the whole paragraph, unformatted
         */
        public String text() {
            return plain(spans);
        }
    }

    /**
     * A fenced code block, as text.
     *
     * @param text    its lines
     * @param prelude the {@code #include} line built from the header's {@code header:} entry, {@code ""} when there is
     *                none
     */
    public record Code(String text, String prelude) implements Block {
    }

    /**
     * A bulleted item. Its lead mark is not kept.
     *
     * @param spans its content
     */
    public record Bullet(List<Span> spans) implements Block {
        public Bullet { spans = List.copyOf(spans); }

        /**
         * Its plain text, for reading rather than laying out.
         *
         * @return the whole item, unformatted
         */
        public String text() {
            return plain(spans);
        }
    }

    /**
     * A run of inline text and the entry it links to, already parsed.
     *
     * @param text   its ink
     * @param link   the entry it points at, or {@code null} for plain text
     */
    public record Span(String text, @Nullable ContentId link) {
    }

    /**
     * One parsed page: its body, and its first level-one heading when it has one.
     *
     * @param title  its first {@code #} heading, or {@code null}
     * @param blocks the body's blocks, in reading order
     */
    public record Page(@Nullable String title, List<Block> blocks) {
        public Page { blocks = List.copyOf(blocks); }
    }

    /**
     * Parses one entry: the text after its {@code ---} header, with that header's {@code header:} line turned into an
     * {@code #include} prelude for the code blocks. A header without one leaves the prelude empty.
     *
     * @param markdown the whole file
     * @return the parsed body
     */
    public static Page parse(String markdown) {
        List<String> lines = new ArrayList<>(markdown.replace("\r\n", "\n").lines().toList());
        int at = 0;
        String prelude = "";

        if (!lines.isEmpty() && lines.get(0).strip().equals("---")) {
            // Only an exact "---" line closes the header. For "---", "header: x", "---", "# T",
            // end is 1 and at is 3, the line after the closer. With no closer, the whole file is
            // header and the body is empty.
            int end = lines.subList(1, lines.size()).indexOf("---");
            at = end < 0 ? lines.size() : end + 2;
            for (String line : lines.subList(1, at)) {
                // When several header: lines are present, the last one wins. For example, "header:
                // stdio.h" gives "#include <stdio.h>\n".
                if (line.startsWith("header: "))
                    prelude = "#include <" + line.substring("header: ".length()).strip() + ">\n";
            }
        }

        List<Block> blocks = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        @Nullable StringBuilder code = null;
        @Nullable String title = null;

        for (; at < lines.size(); at++) {
            String raw = lines.get(at);

            // Inside a fence, lines are kept raw: no tag stripping, no headings and no bullets,
            // until a line starting with ``` closes it.
            if (code != null) {
                if (raw.startsWith("```")) {
                    blocks.add(new Code(code.toString().stripTrailing(), prelude));
                    code = null;
                } else {
                    code.append(raw).append('\n');
                }

                continue;
            }

            if (raw.startsWith("```")) {
                // The pending paragraph is flushed before the code block starts, so blocks keep
                // their reading order.
                flush(paragraph, blocks);
                code = new StringBuilder();
                continue;
            }

            // Tags are dropped, their contents kept; code spans stay as written.
            String line = CODE_OR_TAG.matcher(raw).replaceAll(match ->
                    match.group().startsWith("`") ? Matcher.quoteReplacement(match.group()) : "").strip();

            // A blank line ends a paragraph. A line holding only tags also counts as blank once
            // they are stripped.
            if (line.isEmpty()) {
                flush(paragraph, blocks);
                continue;
            }

            Matcher heading = HEADING.matcher(line);
            if (heading.matches()) {
                flush(paragraph, blocks);
                // Links in a heading are reduced to their labels, because a Heading holds only
                // text.
                String text = plain(spans(heading.group(2)));
                blocks.add(new Heading(heading.group(1).length(), text));
                // Only the first level-one heading becomes the title; later ones and deeper levels
                // stay in the body only.
                if (title == null && heading.group(1).length() == 1)
                    title = text;
            } else if (line.startsWith("- ") || line.startsWith("* ")) {
                flush(paragraph, blocks);
                blocks.add(new Bullet(spans(line.substring(2))));
            } else {
                // Consecutive lines are joined with one space into a single paragraph, including a
                // line that follows a bullet.
                paragraph.append(paragraph.isEmpty() ? "" : " ").append(line);
            }
        }

        // An unclosed fence still yields its code block, made of everything up to the end of the
        // file.
        if (code != null)
            blocks.add(new Code(code.toString().stripTrailing(), prelude));

        flush(paragraph, blocks);
        return new Page(title, blocks);
    }

    private static void flush(StringBuilder paragraph, List<Block> blocks) {
        // Never adds an empty paragraph, so repeated blank lines produce no blocks.
        if (!paragraph.isEmpty()) {
            blocks.add(new Paragraph(spans(paragraph.toString())));
            paragraph.setLength(0);
        }
    }

    // Splits text at its links: every link becomes a span of its label, linked only when it targets a codex entry.
    static List<Span> spans(String text) {
        List<Span> spans = new ArrayList<>();
        Matcher link = LINK.matcher(text);
        int from = 0;

        while (link.find()) {
            // Text before a link becomes its own unlinked span, but only when it is non-empty.
            if (link.start() > from)
                spans.add(new Span(unquote(text.substring(from, link.start())), null));

            // Every link keeps its label as text; a link whose target is not a codex id becomes
            // plain text.
            spans.add(new Span(unquote(link.group(1)), target(link.group(2))));
            from = link.end();
        }

        if (from < text.length())
            spans.add(new Span(unquote(text.substring(from)), null));

        return spans;
    }

    // A codex: target points at an entry; any other scheme, or an unparsable id, yields no link.
    private static @Nullable ContentId target(String url) {
        if (!url.startsWith(CODEX_PREFIX))
            return null;

        // A malformed id after the prefix does not fail the whole page; that link is simply shown
        // as plain text.
        try {
            return ContentId.parse(url.substring(CODEX_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Drops the backticks of inline code spans.
    private static String unquote(String text) {
        return text.replace("`", "");
    }

    private static String plain(List<Span> spans) {
        StringBuilder text = new StringBuilder();
        for (Span span : spans)
            text.append(span.text());

        return text.toString();
    }

}
