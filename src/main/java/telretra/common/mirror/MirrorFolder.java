package telretra.common.mirror;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardOpenOption.READ;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.common.config.TelretraConfig;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TextImport;
import telretra.lang.mirror.MirrorLayout;

/**
 * The reads and writes of a mirror folder: pushing a projection into it, backing up files that were
 * changed on disk, setting aside names no longer projected, and pulling files back as text or as a
 * refusal carrying a {@code ui} message key.
 */
public final class MirrorFolder {

    /** The most bytes pulled from one file. */
    public static final int MAX_BYTES = 131068;

    /** Refused: not a regular file, such as a symbolic link. */
    public static final String SYMLINK_KEY = "ui.telretra.mirror.refused.symlink";

    /** Refused: larger than {@link #MAX_BYTES} or the configured character limit. */
    public static final String TOO_LARGE_KEY = "ui.telretra.mirror.refused.too_large";

    /** Refused: not decodable text. */
    public static final String NOT_UTF8_KEY = "ui.telretra.mirror.refused.not_utf8";

    /** Refused: too many entries. */
    public static final String TOO_MANY_KEY = "ui.telretra.mirror.refused.too_many";

    /** Message key for a conflict between the folder and the projection. */
    public static final String CONFLICT_KEY = "ui.telretra.mirror.conflict";

    /** Message key for a file imported from the folder. */
    public static final String IMPORTED_KEY = "ui.telretra.mirror.imported";

    /** Message key for a folder entry outside the projection. */
    public static final String EXTRA_KEY = "ui.telretra.mirror.extra";

    /** Message key for a skipped folder entry. */
    public static final String SKIPPED_KEY = "ui.telretra.mirror.skipped";

    /** The suffix of files moved aside by {@link #push} and {@link #backup}. */
    private static final String BACKUP_SUFFIX = ".bak";

    /** The suffix of files moved aside by {@link #tombstone}. */
    private static final String TOMBSTONE_SUFFIX = ".deleted";

    private final Path directory;

    /**
     * What {@link #push} did.
     *
     * @param written    the names that were written
     * @param backedUp   the names whose files were moved aside first, each mapped to its {@code .bak} name
     * @param tombstoned the previously synced names no longer pushed, each mapped to its {@code .deleted}
     *                   name
     */
    public record Pushed(Set<String> written, Map<String, String> backedUp, Map<String, String> tombstoned) {
        public Pushed {
            // The values are copied into sorted collections, so results list names in order and do
            // not follow later changes to the caller's maps.
            written = Collections.unmodifiableSet(new TreeSet<>(written));
            backedUp = Collections.unmodifiableMap(new TreeMap<>(backedUp));
            tombstoned = Collections.unmodifiableMap(new TreeMap<>(tombstoned));
        }
    }

    /**
     * What {@link #reconcile} did.
     *
     * @param imported the names whose on-disk contents were taken into the projection
     * @param backedUp the names {@link #push} moved aside, each mapped to its {@code .bak} name
     * @param extra    the valid regular files in the folder outside the projection
     */
    public record Reconciled(Map<String, String> imported, Map<String, String> backedUp, Set<String> extra) {
        public Reconciled {
            imported = Collections.unmodifiableMap(new TreeMap<>(imported));
            backedUp = Collections.unmodifiableMap(new TreeMap<>(backedUp));
            extra = Collections.unmodifiableSet(new TreeSet<>(extra));
        }
    }

    /** What {@link #pull} found. */
    public sealed interface Pulled permits Text, Refused, Absent, Echo, Unreadable {}

    /** Decoded text that differs from what was last synced under the name. */
    public record Text(String text) implements Pulled {}

    /** A refusal, carrying the {@code ui} key that explains it. */
    public record Refused(String key) implements Pulled {}

    /** No such file. */
    public record Absent() implements Pulled {}

    /** The text last synced under the name, unchanged. */
    public record Echo() implements Pulled {}

    /** The file could not be read, with the failure's message. */
    public record Unreadable(String reason) implements Pulled {}

    /** The last text synced for each name, in the form {@link #pull} compares against. */
    private final Map<String, String> synced = new HashMap<>();

    /** The owner the synced texts belong to. */
    private @Nullable Object owner;

    public MirrorFolder(Path directory) { this.directory = directory; }

    /** The folder this mirrors. */
    public Path directory() { return directory; }

    /**
     * Binds {@code owner}, forgetting every synced text when it is not the current owner.
     *
     * @param owner the object about to write this folder
     */
    public void adopt(Object owner) {
        // The owner is compared by identity. Any other object clears synced, so pull never reports
        // an Echo of text a previous owner wrote.
        if (this.owner != owner) { synced.clear(); this.owner = owner; }
    }

    /**
     * Writes {@code files} into the folder.
     *
     * <p>A file on disk whose text differs from what is about to be written, or that is refused for any
     * reason other than not being a regular file, is first moved to a free {@code .bak} name. A previously
     * synced name missing from {@code files} is {@linkplain #tombstone tombstoned}.
     *
     * @throws IOException if a file is unreadable or a move or write fails
     */
    public Pushed push(Map<String, String> files) throws IOException {
        Map<String, String> backedUp = new TreeMap<>();
        // Names are visited in sorted order, so backups are made in a stable order.
        for (var file : new TreeMap<>(files).entrySet()) {
            String name = file.getKey();
            boolean backup;
            // The file is pulled before anything is written. Absent and Echo mean overwriting
            // loses nothing on disk.
            switch (pull(name)) {
                // The disk text is compared against the folded form of the new text, so a
                // difference that folding removes does not cause a backup.
                case Text disk -> backup = !disk.text().equals(folded(file.getValue()));
                // Non-regular entries such as symbolic links are left in place. Too-large or
                // undecodable files are moved aside so the write does not replace them.
                case Refused refused -> backup = !refused.key().equals(SYMLINK_KEY);
                // This aborts before anything is written, but backups made for earlier names stay
                // moved.
                case Unreadable unreadable -> throw new IOException(name + ": " + unreadable.reason());
                case Absent cleared -> backup = false;
                case Echo echo -> backup = false;
            }
            if (backup) {
                // Backups start at 1, so main.c goes to main.c.1.bak, then main.c.2.bak.
                Path target = free(name, BACKUP_SUFFIX, 1);
                Files.move(directory.resolve(name), target);
                backedUp.put(name, String.valueOf(target.getFileName()));
            }
        }
        Map<String, String> tombstoned = new TreeMap<>();
        // Iterates over a copy, because tombstone removes entries from synced.
        for (String name : new TreeSet<>(synced.keySet())) {
            if (!files.containsKey(name)) tombstone(name).ifPresent(grave -> tombstoned.put(name, grave));
        }
        Set<String> written = MirrorLayout.write(directory, files);
        // Synced is updated only after the write returns, and is stored folded, the form pull
        // compares against.
        files.forEach((name, text) -> synced.put(name, folded(text)));
        return new Pushed(written, backedUp, tombstoned);
    }

    /**
     * Moves {@code name}'s file to a free {@code .bak} name and forgets its synced text.
     *
     * @param name a source-folder name
     *
     * @return the backup's name, or empty when {@code name} is not a valid path or names no regular file
     *         in the folder
     */
    public Optional<String> backup(String name) throws IOException {
        Path source = directory.resolve(name);
        // The name is validated before the disk is touched. NOFOLLOW_LINKS keeps a symbolic link
        // from counting as a regular file.
        if (!ProgramCompiler.isValidPath(name) || !Files.isRegularFile(source, NOFOLLOW_LINKS)) return Optional.empty();
        Path backup = free(name, BACKUP_SUFFIX, 1);
        Files.move(source, backup);
        // The synced text is forgotten only once the move has succeeded.
        synced.remove(name);
        return Optional.of(String.valueOf(backup.getFileName()));
    }

    /**
     * Forgets {@code name}'s synced text and moves its file to a free {@code .deleted} name.
     *
     * @param name a source-folder name
     *
     * @return the tombstone's name, or empty when {@code name} is not a valid path or names no regular
     *         file in the folder
     */
    public Optional<String> tombstone(String name) throws IOException {
        Path source = directory.resolve(name);
        // Unlike backup, the synced text is forgotten even when nothing is moved, so a later push
        // does not try this name again.
        synced.remove(name);
        if (!ProgramCompiler.isValidPath(name) || !Files.isRegularFile(source, NOFOLLOW_LINKS)) return Optional.empty();
        // Tombstones start at 0, so main.c goes to main.c.deleted, then main.c.1.deleted.
        Path grave = free(name, TOMBSTONE_SUFFIX, 0);
        Files.move(source, grave);
        return Optional.of(String.valueOf(grave.getFileName()));
    }

    /**
     * The first path that does not exist among {@code name + suffix} (numbered 0) and {@code name.N +
     * suffix}, counting {@code N} up from {@code from}.
     */
    private Path free(String name, String suffix, int from) {
        // There is no upper bound; the loop ends at the first candidate that does not exist.
        for (int n = from;; n++) {
            Path backup = directory.resolve(n == 0 ? name + suffix : name + "." + n + suffix);
            if (Files.notExists(backup, NOFOLLOW_LINKS)) return backup;
        }
    }

    /**
     * Pushes {@code world} into the folder and lists what else the folder holds.
     *
     * <p>When {@code templateOnly} and the folder's {@code main.c} is text that differs from {@code
     * world}'s, the folder's {@code main.c} is imported and pushed in its place.
     *
     * @param world        the projection's whole contents
     * @param templateOnly whether the projection is only the template
     * @throws IOException if the push or the folder listing fails
     */
    public Reconciled reconcile(Map<String, String> world, boolean templateOnly) throws IOException {
        SortedMap<String, String> files = new TreeMap<>(world);

        Map<String, String> imported = new TreeMap<>();
        // Only a Text result counts, meaning the file differs from the last synced text. A world
        // without main.c compares as "".
        if (templateOnly && pull("main.c") instanceof Text onDisk
                && !onDisk.text().equals(folded(world.getOrDefault("main.c", "")))) {
            imported.put("main.c", onDisk.text());
            // The folder's text replaces the projection's, so push writes that text back rather
            // than the template.
            files.put("main.c", onDisk.text());
        }

        Pushed pushed = push(files);

        Set<String> extra = new TreeSet<>();
        // The folder is listed after the push, so names just written are excluded by the files
        // check rather than reported as extra.
        try (var children = Files.list(directory)) {
            children
                .filter(child -> Files.isRegularFile(child, NOFOLLOW_LINKS))
                .map(child -> String.valueOf(child.getFileName()))
                .filter(ProgramCompiler::isValidPath)
                .filter(name -> !files.containsKey(name))
                .forEach(extra::add);
        }

        return new Reconciled(imported, pushed.backedUp(), extra);
    }

    /** {@code text} as {@link TextImport#normalise} leaves it, or unchanged when it is refused. */
    private static String folded(String text) {
        // Refused text is compared as it stands, so the comparison still works for it.
        return TextImport.normalise(text) instanceof TextImport.Text normalised
            ? normalised.text() : text;
    }

    /**
     * Pulls one file out of the folder, refusing anything that is not a regular file of decodable text
     * within the size limits.
     *
     * @param name a source-folder name
     *
     * @return the text, an echo of the last synced text, or why not
     */
    public Pulled pull(String name) {
        Path path = directory.resolve(name);

        BasicFileAttributes attributes;
        try {
            // Reading without following links gives the entry's own attributes.
            attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        } catch (java.nio.file.NoSuchFileException e) {
            return new Absent();
        } catch (IOException e) {
            return new Unreadable(String.valueOf(e.getMessage()));
        }
        // Directories and other non-regular entries are refused under the symlink key as well.
        if (!attributes.isRegularFile()) return new Refused(SYMLINK_KEY);
        // Checking the size here avoids reading an oversized file.
        if (attributes.size() > MAX_BYTES) return new Refused(TOO_LARGE_KEY);

        byte[] bytes;
        try (SeekableByteChannel channel = Files.newByteChannel(path, READ, NOFOLLOW_LINKS)) {
            // One byte more than allowed, so a file that grew since its size was read is caught.
            ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES + 1);
            // Reads until the buffer is full or the stream ends at -1.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) { }
            // A full buffer of MAX_BYTES + 1 bytes means the file grew past the limit after its
            // size was read.
            if (buffer.position() > MAX_BYTES) return new Refused(TOO_LARGE_KEY);
            bytes = Arrays.copyOf(buffer.array(), buffer.position());
        } catch (java.nio.file.NoSuchFileException e) {
            // A file removed between the attribute read and the open is reported as Absent.
            return new Absent();
        } catch (IOException e) {
            return new Unreadable(String.valueOf(e.getMessage()));
        }

        return switch (TextImport.decode(bytes)) {
            case TextImport.Text ok -> {
                // The configured limit applies to decoded String length, after the byte limit has
                // already passed.
                if (ok.text().length() > TelretraConfig.current().projectMaxFileChars()) yield new Refused(TOO_LARGE_KEY);
                String folded = ok.text();
                // With no synced entry for the name, the result is always Text.
                yield folded.equals(synced.get(name)) ? new Echo() : new Text(folded);
            }
            case TextImport.Refused refused -> new Refused(
                refused.key().equals("import.too_large") ? TOO_LARGE_KEY : NOT_UTF8_KEY
            );
        };
    }

    /** Records {@code text} as the text last synced for {@code name}. */
    public void markSynced(String name, String text) { synced.put(name, text); }

    /** The text last synced for {@code name}, or empty if there is none. */
    public Optional<String> synced(String name) { return Optional.ofNullable(synced.get(name)); }
}
