package telretra.editor.screen;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import telretra.common.debug.DebugOp;
import telretra.editor.model.FileOp;

/**
 * The editor screen's outbound actions. The optional ones default to doing
 * nothing, and {@link #none()} does nothing at all.
 */
public interface EditorActions {
    /** Save the file's source without compiling. */
    void save(String path, String source);

    /** Compile the file's source. */
    void compile(String path, String source);

    /** Compile and run the file's source. */
    void run(String path, String source);

    /** Stop the running program. */
    void stop();

    /** Debugger controls. */
    void pause();

    /**
     * Like pause, this is a debugger control. It has no default, so every implementation must
     * supply it.
     */
    void resume();

    void step();

    void reset();

    /** A line of input for the running program. */
    void input(String line);

    /** Open the codex for a code. */
    default void openCodex(final String key) {}

    /** Open a codex sheet by key. */
    default void openCodexSheet(final String key) {}

    /** Reveal a hint. */
    default void revealHint() {}

    /** Open the skill tree. */
    default void openSkillTree() {}

    /** A file operation on a path, with a second path where the operation needs one. */
    default void fileOperation(FileOp op, String from, String to) {}

    /** The terminal block's position, if any. */
    default Optional<BlockPos> terminal() {
        // Without an override there is no terminal position.
        return Optional.empty();
    }

    /** Back up the file at the path on disk. */
    default void backupOnDisk(final String path) {}

    /** Whether the editor screen is open. */
    default void editorOpen(final boolean open) {}

    /** A debug operation on a line of a file. */
    default void debug(final DebugOp op, final String path, final int line) {}

    /**
     * Every abstract method is left empty and the defaults are inherited, so nothing is sent and
     * terminal() is empty. A new abstract method must be added here as well.
     */
    static EditorActions none() {
        return new EditorActions() {
            @Override
            public void save(final String path, final String source) {
            }

            @Override
            public void compile(final String path, final String source) {
            }

            @Override
            public void run(final String path, final String source) {
            }

            @Override
            public void stop() {
            }

            @Override
            public void pause() {
            }

            @Override
            public void resume() {
            }

            @Override
            public void step() {
            }

            @Override
            public void reset() {
            }

            @Override
            public void input(final String line) {
            }
        };
    }
}
