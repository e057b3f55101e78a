package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.content.sim.HeadlessArena;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.i18n.text.TextCatalogue;
import telretra.i18n.text.TextSource;
import telretra.lang.api.ApiFunctions;

/**
 * What one codex entry shows: the Markdown body, the four sections rendered in order, the example source and its
 * expected output, both read from the pack's files.
 */
public record CodexModel(
        String title,
        List<CodexMarkdown.Block> body,
        List<String> sections,
        @Nullable String example,
        @Nullable String expectedOutput,
        List<String> related,
        TelretraLocale locale
) {

    /** The back button's label. */
    public static final String BACK_KEY = "ui.telretra.codex.back";

    /** The try-it button's label. */
    public static final String TRY_KEY = "ui.telretra.codex.try";

    /** The label while the example runs. */
    public static final String RUNNING_KEY = "ui.telretra.codex.try.running";

    /** The label for the expected output. */
    public static final String EXPECTED_KEY = "ui.telretra.codex.try.expected";

    /** Prefixes the per-kind failure key: {@code <prefix><kind lowercased>}. */
    public static final String FAILED_KEY_PREFIX = "ui.telretra.codex.try.failed.";

    /** The line shown where an entry has no body. */
    public static final String EMPTY_KEY = "ui.telretra.codex.empty";

    /** The About entry's disclaimer paragraph. */
    public static final String ABOUT_DISCLAIMER_KEY = "ui.telretra.codex.about.disclaimer";

    public static final String ABOUT_PUBLISHER_KEY = "ui.telretra.codex.about.publisher";

    public static final String ABOUT_CONTACT_KEY = "ui.telretra.codex.about.contact";

    public static final String ABOUT_TRANSLATORS_KEY = "ui.telretra.codex.about.translators";

    public static final String ABOUT_TRANSLATORS_NAMES_KEY = "ui.telretra.codex.about.translators.names";

    /**
     * Copies make the model unmodifiable; List.copyOf also rejects null elements.
     */
    public CodexModel {
        body = List.copyOf(body);
        sections = List.copyOf(sections);
        related = List.copyOf(related);
    }

    /**
     * Builds the model from an already-loaded pack's entry.
     *
     * <p>The example and expected output are read from the entry's files, when it names them.
     *
     * @param entry  the entry to show
     * @param pack   the pack the entry was loaded from
     * @param locale the locale the body is resolved in
     * @param render a message key's text
     * @return the model
     */
    public static CodexModel of(CodexEntry entry, ContentPack pack, TelretraLocale locale,
            Function<MessageKey, String> render) {
        String namespace = entry.id().namespace();
        Path root = pack.contentRoot(namespace);
        CodexEntry.Sections sections = entry.sections();

        // Sections are always four, in this order: idea, example, pitfalls, real world.
        return new CodexModel(
                render.apply(entry.title()),
                page(pack.texts(namespace), entry.body(), locale).blocks(),
                List.of(
                        render.apply(sections.idea()),
                        render.apply(sections.example()),
                        render.apply(sections.pitfalls()),
                        render.apply(sections.realWorld())
                ),
                read(root, entry.exampleFile()),
                read(root, entry.expectedOutput()),
                entry.relatedNodes().stream().map(id -> nodeTitle(pack, id, render)).toList(),
                locale
        );
    }

    /**
     * Models a library sheet, resolved through the bundle's catalogue.
     *
     * <p>A sheet carries no sections or code; its body is the whole document. One that resolves to nothing yields
     * empty. Without a title heading, the key's last segment is the title.
     *
     * @param key the sheet's key
     * @param sheets the bundle's text body
     * @param locale the locale to resolve in
     * @return the sheet, if written
     */
    public static Optional<CodexModel> sheet(MessageKey key, TextSource sheets, TelretraLocale locale) {
        CodexMarkdown.Page page = page(sheets, key, locale);
        // A key that resolves to nothing, or to a page with no blocks, gives empty rather than a
        // blank sheet.
        return page.blocks().isEmpty() ? Optional.empty()
                : Optional.of(new CodexModel(page.title() == null ? lastSegment(key.value()) : page.title(),
                        page.blocks(), List.of(), null, null, List.of(), locale));
    }

    /**
     * The About screen: the disclaimer, the publisher, the contact line, then the translators credited by name as the
     * {@code translators} key's {@code %s}. Without a contact address the contact sentence is dropped.
     *
     * @param render  resolves a UI message key in the active locale
     * @param locale  the locale the screen is drawn in
     * @param contact the contact address, if any
     * @return the About entry
     */
    public static CodexModel about(Function<MessageKey, String> render, TelretraLocale locale, @Nullable String contact) {
        List<CodexMarkdown.Block> body = new ArrayList<>();
        body.add(paragraph(render.apply(new MessageKey(ABOUT_DISCLAIMER_KEY))));
        body.add(paragraph(render.apply(new MessageKey(ABOUT_PUBLISHER_KEY))));
        if (contact != null)
            body.add(paragraph(render.apply(new MessageKey(ABOUT_CONTACT_KEY)).replace("%s", contact)));

        String names = render.apply(new MessageKey(ABOUT_TRANSLATORS_NAMES_KEY));
        // The text is wrapped as one plain span and not parsed as Markdown, so brackets in names
        // are shown literally.
        body.add(paragraph(render.apply(new MessageKey(ABOUT_TRANSLATORS_KEY)).replace("%s", names)));

        return new CodexModel(render.apply(new MessageKey(CodexIndexModel.ABOUT_KEY)), body, List.of(),
                null, null, List.of(), locale);
    }

    /**
     * An entry with no content behind it.
     *
     * @param title  the heading to show
     * @param locale the active locale
     * @return the placeholder model
     */
    public static CodexModel empty(String title, TelretraLocale locale) {
        return new CodexModel(title, List.of(), List.of(), null, null, List.of(), locale);
    }

    /**
     * The translation key for one failure category.
     *
     * @param kind the failure kind
     * @return the key to show in its place
     */
    public static String failedKey(HeadlessArena.Kind kind) {
        // Locale.ROOT keeps the key the same under any default locale. For example, a kind named
        // FOO_BAR gives "ui.telretra.codex.try.failed.foo_bar".
        return FAILED_KEY_PREFIX + kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The last dot-separated segment of a key, the sheet's fallback title.
     *
     * @param key the key to cut
     * @return its final segment (the whole key when it has none)
     */
    public static String lastSegment(String key) {
        // When there is no dot, lastIndexOf returns -1 and the key is returned whole. For example,
        // "codex.api.math.sqrt" gives "sqrt".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * The sheet a documentation key names.
     *
     * <p>{@code doc.libc.*} maps one-to-one onto {@code codex.libc.*}. A {@code doc.api.*} key resolves through its
     * name's stem from {@link ApiFunctions#stemOf} to {@code codex.api.<stem>.<name>}.
     *
     * @param docKey the API function's documentation key
     * @return its sheet's key, or empty when the key maps to no sheet
     */
    public static Optional<MessageKey> sheetKeyOf(String docKey) {
        if (docKey.startsWith("doc.libc."))
            return Optional.of(new MessageKey("codex.libc." + docKey.substring("doc.libc.".length())));

        if (docKey.startsWith("doc.api.")) {
            String name = docKey.substring("doc.api.".length());
            // A name with no stem maps to no sheet. Otherwise "doc.api.n" with stem s gives
            // "codex.api.s.n".
            return ApiFunctions.stemOf(name).map(stem -> new MessageKey("codex.api." + stem + "." + name));
        }

        return Optional.empty();
    }

    /**
     * Whether there is an example program to show and try.
     *
     * @return whether an example ships beside the entry
     */
    public boolean hasExample() {
        return example != null;
    }

    // The page resolved through the catalogue in the given locale; an unresolved key yields an empty page.
    private static CodexMarkdown.Page page(TextSource texts, MessageKey key, TelretraLocale locale) {
        return TextCatalogue.of(texts, locale).text(key)
                .map(CodexMarkdown::parse)
                .orElseGet(() -> new CodexMarkdown.Page(null, List.of()));
    }

    private static CodexMarkdown.Paragraph paragraph(String text) {
        return new CodexMarkdown.Paragraph(List.of(new CodexMarkdown.Span(text, null)));
    }

    private static @Nullable String read(Path root, @Nullable String file) {
        if (file == null)
            return null;

        try {
            // CRLF is folded to LF so a file saved with Windows line endings reads the same as any
            // other.
            return Files.readString(root.resolve(file), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            return null;
        }
    }

    private static String nodeTitle(ContentPack pack, ContentId id, Function<MessageKey, String> render) {
        SkillTreeNode node = pack.skillNodes().get(id);
        // A node missing from the pack falls back to its id's string form rather than dropping the
        // related item.
        return node == null ? id.toString() : render.apply(node.title());
    }

}
