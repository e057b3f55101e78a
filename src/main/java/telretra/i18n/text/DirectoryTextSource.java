/*
 * Serves per-locale markdown texts from a directory tree. Each immediate subdirectory of the root
 * names a locale, and each .md file below it maps to a message key through TextSource.keyOf, while
 * read maps a key back to a file through TextSource.relativePath. Every call goes to the file
 * system again, with nothing cached. I/O failures surface as UncheckedIOException, and names that
 * are not locales or keys raise CatalogueFormatException.
 */
package telretra.i18n.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * Text read from a directory tree of the form {@code <locale>/<key path>.md},
 * one directory per locale below {@link #root()}.
 */
public final class DirectoryTextSource implements TextSource {

    private final Path root;

    public DirectoryTextSource(Path root) {
        this.root = root;
    }

    /** The texts root directory (containing one directory per locale). */
    public Path root() {
        return root;
    }

    @Override
    public SortedSet<TelretraLocale> locales() {
        SortedSet<TelretraLocale> locales = new TreeSet<>();
        // A missing root, or a root that is not a directory, yields an empty set instead of an
        // error.
        if (!Files.isDirectory(root)) {
            return locales;
        }
        try (Stream<Path> children = Files.list(root)) {
            // Only subdirectories count, so files lying directly in the root are ignored; any
            // subdirectory name that is not a locale code makes the whole call fail through
            // localeOf.
            children.filter(path -> Files.isDirectory(path))
                    .sorted()
                    .forEach(directory -> locales.add(localeOf(directory)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + root, e);
        }
        return Collections.unmodifiableSortedSet(locales);
    }

    @Override
    public SortedSet<MessageKey> keys(TelretraLocale locale) {
        Path directory = root.resolve(locale.code());
        SortedSet<MessageKey> keys = new TreeSet<>();
        // A locale with no directory of its own has no keys and yields an empty set.
        if (!Files.isDirectory(directory)) {
            return keys;
        }
        // Files.walk descends the whole subtree, so nesting becomes dots: quest/a/b.md gives the
        // key quest.a.b.
        try (Stream<Path> files = Files.walk(directory)) {
            files.filter(path -> Files.isRegularFile(path))
                    .filter(file -> String.valueOf(file.getFileName()).endsWith(".md"))
                    .sorted()
                    .forEach(file -> {
                        // The relative path uses the platform separator; keyOf turns backslashes
                        // into slashes, so Windows paths map to the same key.
                        String relative = directory.relativize(file).toString();
                        // A .md file whose path is not a valid key fails the whole listing rather
                        // than being skipped.
                        keys.add(TextSource.keyOf(relative).orElseThrow(() -> new CatalogueFormatException(
                                "Text file path is not a message key: " + file)));
                    });
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot walk " + directory, e);
        }
        return Collections.unmodifiableSortedSet(keys);
    }

    @Override
    public Optional<String> read(TelretraLocale locale, MessageKey key) {
        Path file = root.resolve(locale.code()).resolve(TextSource.relativePath(key));
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // CRLF must be replaced before lone CR; in the other order "a\r\nb" would become
            // "a\n\nb" instead of "a\nb".
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8)
                    .replace("\r\n", "\n")
                    .replace('\r', '\n'));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private static TelretraLocale localeOf(Path directory) {
        String name = String.valueOf(directory.getFileName());
        try {
            return new TelretraLocale(name);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is not attached as the cause, so only this message
            // reaches the caller.
            throw new CatalogueFormatException("Text directory name is not a locale code: " + directory);
        }
    }

    @Override
    public String toString() {
        return "DirectoryTextSource[" + root + "]";
    }
}
