package telretra.common.terminal;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.common.config.TelretraConfig;

/**
 * The project file-operation gates for write, create, rename and delete: each refusal names a
 * lang key or a domain token.
 */
public final class FileOperations {
    /** Confirmed write/import refused: project size caps reached. */
    public static final String TOO_LARGE_KEY = "ui.telretra.terminal.project_too_large";
    /** A path that is not a valid project file name. */
    public static final String INVALID_NAME_KEY = "ui.telretra.terminal.invalid_file_name";

    /** Create/rename target is not a valid project file name. */
    public static final String INVALID_NAME = "invalid_name";
    /** Create/rename target already exists. */
    public static final String EXISTS = "exists";
    /** Create would exceed the eight-file project limit. */
    public static final String TOO_MANY = "too_many";
    /** {@code main.c} cannot be renamed or deleted. */
    public static final String MAIN_PROTECTED = "main_protected";
    /** Rename/delete source does not exist. */
    public static final String ABSENT = "absent";

    /**
     * A refused editor mutation: the lang key to render plus its arguments.
     */
    public record Refusal(String key, List<Object> arguments) {
        public Refusal {
            // The arguments are copied, so later changes to the caller's list are not seen.
            // List.copyOf also rejects null elements.
            arguments = List.copyOf(arguments);
        }
    }

    /** The domain tokens above. */
    public static final Set<String> KEYS =
            Set.of(INVALID_NAME, EXISTS, TOO_MANY, MAIN_PROTECTED, ABSENT);

    private FileOperations() {
    }

    /**
     * A confirmed write is accepted, or refused with its reason: the path must be valid, the
     * content within the project size caps, and a new path within the file cap. A replace within
     * the caps is always accepted.
     */
    public static Optional<Refusal> refuseWrite(Set<String> files, String path, int chars,
            TelretraConfig config) {
        // The name is checked first, so an invalid path gets INVALID_NAME_KEY even when it is also
        // oversized.
        if (!ProgramCompiler.isValidPath(path)) {
            return Optional.of(new Refusal(INVALID_NAME_KEY, List.of(path)));
        }
        // The file cap applies only to new paths. With the cap at 8 and 8 files present, rewriting
        // an existing file passes, but a ninth path is refused.
        if (chars > config.projectMaxFileChars()
                || (!files.contains(path) && files.size() >= config.projectMaxFiles())) {
            // The arguments are the configured caps, not the actual sizes.
            return Optional.of(new Refusal(TOO_LARGE_KEY,
                    List.of(config.projectMaxFiles(), config.projectMaxFileChars())));
        }
        return Optional.empty();
    }

    /** Empty when every gate passes, else the refusal key. */
    public static Optional<String> refuseCreate(Set<String> files, String path) {
        if (!ProgramCompiler.isValidPath(path)) return Optional.of(INVALID_NAME);
        // Existence is checked before the count, so a duplicate reports EXISTS even at the limit.
        if (files.contains(path)) return Optional.of(EXISTS);
        // This limit is fixed at eight and does not read the config that refuseWrite uses.
        if (files.size() >= 8) return Optional.of(TOO_MANY);
        return Optional.empty();
    }

    /** Empty when {@code from} may be renamed to {@code to}, else the refusal key. */
    public static Optional<String> refuseRename(Set<String> files, String from, String to) {
        // main.c is checked before existence, so it reports MAIN_PROTECTED even when it is absent.
        if (from.equals("main.c")) return Optional.of(MAIN_PROTECTED);
        if (!files.contains(from)) return Optional.of(ABSENT);
        // The source is checked before the target, and the first failing gate decides the token.
        if (!ProgramCompiler.isValidPath(to)) return Optional.of(INVALID_NAME);
        // Renaming a file to its own name reports EXISTS, because the source is in files.
        if (files.contains(to)) return Optional.of(EXISTS);
        return Optional.empty();
    }

    /** Empty when {@code path} may be deleted, else the refusal key. */
    public static Optional<String> refuseDelete(Set<String> files, String path) {
        // main.c reports MAIN_PROTECTED whether or not it is present.
        if (path.equals("main.c")) return Optional.of(MAIN_PROTECTED);
        if (!files.contains(path)) return Optional.of(ABSENT);
        return Optional.empty();
    }
}
