package telretra.common.mirror;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.mirror.MirrorPaths;

/**
 * Ties terminal edits and the on-disk mirror together on the server.
 *
 * <p>Three main-thread paths end in the mirror — {@link #loaded reconciling} a Terminal entering a
 * loaded chunk, {@link #changed pushing} an in-game edit, and {@link #backup backing up} a file —
 * plus one watcher thread per sync: {@link #watch} takes events off the NIO watch service and
 * queues keys, and {@link #tick} drains them on the main thread.
 */
public final class MirrorSync {

    /** The watcher thread's name. */
    public static final String THREAD_NAME = "Telretra-Mirror-Watcher";
    /* Loaded Terminals reconciled per tick, so a world load spreads over frames. */
    public static final int RECONCILE_PER_TICK = 4;

    /** What the sync reports back to the server about a Terminal. */
    public interface Listener {
        /** Open, editable views of {@code path} in {@code terminal} must be told it changed on disk. */
        void fileChanged(TerminalBlockEntity terminal, String path, String text);

        /** Whoever edits {@code terminal} must see {@code message}. */
        void notify(TerminalBlockEntity terminal, Component message);
    }

    /** A mirror folder and the Terminal last seen at it. */
    private static final class Folder {
        /**
         * The folder object is fixed per directory, while the level and position are repointed to
         * whichever Terminal last resolved here.
         */
        final MirrorFolder mirror;
        /* Latest terminal seen at this folder — a file imported from disk reaches the editor and autosave only through it. */
        ServerLevel level;
        BlockPos pos;

        Folder(MirrorFolder mirror, ServerLevel level, BlockPos pos) {
            this.mirror = mirror;
            this.level = level;
            this.pos = pos;
        }
    }

    /** A Terminal whose chunk loaded — resolved through the server when the tick drains it. */
    private record Loaded(ServerLevel level, BlockPos pos) {}

    /* Both edges of the watcher-to-main-thread handoff: offering appends, the tick polls; lock-free, safe across threads. */
    private final ConcurrentLinkedQueue<MirrorCoalescer.Key> events = new ConcurrentLinkedQueue<>();
    /**
     * Only a position is queued, because the chunk may unload or the block may change before the
     * tick drains it, so the Terminal is looked up again then.
     */
    private final ConcurrentLinkedQueue<Loaded> reconciles = new ConcurrentLinkedQueue<>();
    /**
     * Touched only on the main thread; the watcher reaches it through the events queue.
     */
    private final MirrorCoalescer coalescer = new MirrorCoalescer();
    /* Main-thread only: the reconcile, tick and push paths all run on the server tick. */
    private final Map<Path, Folder> folders = new HashMap<>();
    /* Directories whose push or reconcile failed — the tick retries them. */
    private final Set<Path> retry = new LinkedHashSet<>();
    /* Folders skipped once for being links — one line in the log, not one per save. */
    private final Set<Path> skipped = new HashSet<>();
    /* Raw Terminals already told the mirror skips them — one line in the log and on screen, not one per chunk load. */
    private final Set<Loaded> keptRawTold = new HashSet<>();
    /* Unreadable files already re-queued once — one more try past a half-written file, never a warn-per-tick loop. */
    private final Set<MirrorCoalescer.Key> unreadable = new HashSet<>();
    private final Path root;
    private final Listener listener;
    private final WatchService service;
    private final Thread thread;
    private boolean stopped;
    /* While true, Terminal changes are this sync's own writes and are not pushed back. */
    private boolean applying;

    private MirrorSync(Path root, Listener listener, WatchService service) {
        this.root = root;
        this.listener = listener;
        this.service = service;
        // The thread is started in open, after construction, so the watcher never sees a
        // half-built sync.
        thread = new Thread(this::watch, THREAD_NAME);
        // Daemon, so a watcher still blocked in take() cannot keep the JVM alive.
        thread.setDaemon(true);
    }

    /** A watch on {@code root}, without registering the instance for its server. */
    public static MirrorSync open(Path root, Listener listener) throws IOException {
        // The root is made absolute and normalized once, so every folder path built from it and
        // every watchable the service hands back compare equal as map keys.
        final Path absolute = root.toAbsolutePath().normalize();
        final MirrorSync sync = new MirrorSync(absolute, listener, absolute.getFileSystem().newWatchService());
        sync.thread.start();
        return sync;
    }

    /* Live syncs keyed by their server; open(...) builds unregistered ones. */
    private static final Map<MinecraftServer, MirrorSync> INSTANCES = new HashMap<>();

    /** Starts the server's sync over {@code root}, registered for every in-game trigger. */
    public static MirrorSync start(MinecraftServer server, Path root, Listener listener) throws IOException {
        final MirrorSync sync = open(root, listener);
        INSTANCES.put(server, sync);
        return sync;
    }

    /** The server's live sync, if its mirror folder is open this session. */
    public static Optional<MirrorSync> of(MinecraftServer server) {
        return Optional.ofNullable(INSTANCES.get(server));
    }

    public Path root() { return root; }

    public void stop() {
        stopped = true;
        // This removes the entry only if it still maps to this sync, so stopping an unregistered
        // or replaced sync leaves the server's current one in place.
        INSTANCES.values().remove(this);
        try {
            // Closing the service makes the watcher's take() throw, which ends its loop; the join
            // then waits at most one second.
            service.close();
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot close the watch service: {}", e.getMessage());
        }
        try {
            thread.join(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() { return stopped; }

    /** A Terminal changed in game: push its files to its folder. */
    public void changed(TerminalBlockEntity terminal, String path) {
        if (stopped || applying || !(terminal.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        if (terminal.projectKeptRaw()) {
            TelretraMod.LOGGER.debug("mirror: {} not pushed, the Terminal's project is kept raw", path);
            return;
        }
        final Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        final Path directory = folder.mirror.directory();
        try {
            final Map<String, String> files = terminal.files();
            // A single path missing from the project was deleted in game, so its disk copy is
            // tombstoned before the push; "*" stands for the whole project and never tombstones.
            if (!path.equals("*") && !files.containsKey(path)) {
                folder.mirror.tombstone(path).ifPresent(grave -> logTombstone(path, grave));
            }
            final MirrorFolder.Pushed pushed = folder.mirror.push(files);
            // A push that succeeded ends any pending retry for this directory.
            retry.remove(directory);
            TelretraMod.LOGGER.debug("mirror: {} pushed to {}", path, directory);
            pushed.tombstoned().forEach(MirrorSync::logTombstone);
            notifyConflicts(terminal, pushed.backedUp());
        } catch (IOException e) {
            // The set answers false while a retry is already pending, so a failing folder warns
            // once, not on every retry.
            if (retry.add(directory)) {
                TelretraMod.LOGGER.warn("mirror: cannot write {}: {}", directory, e.getMessage());
            }
        }
    }

    private static void logTombstone(String name, String grave) {
        TelretraMod.LOGGER.info("mirror: {} kept as {}", name, grave);
    }

    private void notifyConflicts(TerminalBlockEntity terminal, Map<String, String> backedUp) {
        backedUp.forEach((name, backup) -> {
            TelretraMod.LOGGER.info("mirror: disk copy of {} kept as {}", name, backup);
            listener.notify(terminal, Texts.translatable("ui.telretra.mirror.conflict", name, backup));
        });
    }

    /** Backs up the disk copy of {@code path} in the Terminal's folder. */
    public void backup(TerminalBlockEntity terminal, String path) {
        if (stopped || terminal.projectKeptRaw() || !ProgramCompiler.isValidPath(path)
                || !(terminal.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        final Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        try {
            folder.mirror.backup(path).ifPresent(backup -> notifyConflicts(terminal, Map.of(path, backup)));
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot back up {} in {}: {}", path, folder.mirror.directory(), e.getMessage());
        }
    }

    /** A Terminal chunk loaded: queue its folder for reconciling on the tick. */
    public void loaded(TerminalBlockEntity terminal) {
        if (!stopped && terminal.m_58904_() instanceof ServerLevel level) {
            // Client-side levels never queue a reconcile.
            reconciles.add(new Loaded(level, terminal.m_58899_()));
        }
    }

    /**
     * Drains the watch service into the coalescer and applies whatever settled: called from the
     * server tick, the only thread that touches a Terminal.
     */
    public void tick(long now) {
        if (stopped) {
            return;
        }
        for (MirrorCoalescer.Key key = events.poll(); key != null; key = events.poll()) {
            coalescer.offer(key, now);
        }
        /* Every write below is an echo of the watcher's own event, never an edit worth pushing back. */
        applying = true;
        try {
            // Applying a key may offer it to the coalescer again, for an unloaded Terminal or an
            // unreadable file, so it is handled on a later tick.
            for (MirrorCoalescer.Key key : coalescer.settled(now)) {
                apply(key, now);
            }
            // Bounded per tick; for example, 20 Terminals loading at once are reconciled over 5
            // ticks.
            for (int i = 0; i < RECONCILE_PER_TICK; i++) {
                final Loaded pending = reconciles.poll();
                if (pending == null) {
                    break;
                }
                // A chunk unloaded or a block replaced since queuing drops the entry without
                // re-queuing it.
                if (!pending.level().m_46749_(pending.pos())
                        || !(pending.level().m_7702_(pending.pos()) instanceof TerminalBlockEntity terminal)) {
                    continue;
                }
                reconcile(terminal);
            }
        } finally {
            applying = false;
        }
        /* Failed pushes are retried every 40 ticks. */
        if (now % 40L == 0L) {
            retryPushes();
        }
    }

    /**
     * Reconciles a loaded Terminal against its folder: imports disk files into the Terminal and
     * reports backups and extra files. A project holding only the default program counts as a template.
     */
    public void reconcile(TerminalBlockEntity terminal) {
        if (stopped || !(terminal.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        if (terminal.projectKeptRaw()) {
            if (keptRawTold.add(new Loaded(level, terminal.m_58899_()))) {
                TelretraMod.LOGGER.info("mirror: Terminal at {} holds a project this build could not decode, not mirrored", terminal.m_58899_());
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.skipped"));
            }
            return;
        }
        final Folder folder = folderOf(level, terminal);
        if (folder == null) {
            return;
        }
        final Map<String, String> files = terminal.files();
        // Only an exact match counts as a template, trailing newline included; any edit makes the
        // project a real one.
        final boolean templateOnly = files.equals(Map.of("main.c",
                "#include <telretra/bot.h>\n\nint main(void) {\n  bot_say(\"Hello, Telretra!\");\n  bot_move_forward();\n  return 0;\n}\n"));
        final boolean wasApplying = applying;
        /* Restored afterwards, since reconcile also runs inside the tick's own applying block. */
        applying = true;
        try {
            final MirrorFolder.Reconciled reconciled = folder.mirror.reconcile(files, templateOnly);
            retry.remove(folder.mirror.directory());
            reconciled.imported().forEach((name, text) -> {
                // A write the Terminal refuses is neither logged nor announced.
                if (terminal.write(name, text)) {
                    TelretraMod.LOGGER.info("mirror: {} imported from {} into the Terminal at {}", name, folder.mirror.directory(), terminal.m_58899_());
                    /* Open views must show the imported text. */
                    listener.fileChanged(terminal, name, text);
                    listener.notify(terminal, Texts.translatable("ui.telretra.mirror.imported", name));
                }
            });
            notifyConflicts(terminal, reconciled.backedUp());
            for (String extra : reconciled.extra()) {
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.extra", extra));
            }
        } catch (IOException e) {
            if (retry.add(folder.mirror.directory())) {
                TelretraMod.LOGGER.warn("mirror: cannot reconcile {}: {}", folder.mirror.directory(), e.getMessage());
            }
        } finally {
            applying = wasApplying;
        }
    }

    /**
     * Pushes each folder whose write failed once more.
     *
     * <p>A folder whose Terminal now answers to another directory is dropped from the retries.
     */
    private void retryPushes() {
        // The loop iterates over a copy, since changed() removes entries from retry while the loop
        // runs.
        for (Path directory : new ArrayList<>(retry)) {
            final Folder folder = folders.get(directory);
            final TerminalBlockEntity terminal = loadedTerminal(directory);
            // An unknown folder or an unloaded Terminal stays queued until a later retry finds it
            // loaded.
            if (folder == null || terminal == null) {
                continue;
            }
            // The key moves when a Terminal joins or leaves a mission, so the old directory is
            // dropped; the next push adopts the new one.
            if (!directory.equals(MirrorPaths.resolveInside(root, keyOf(folder.level, terminal)))) {
                retry.remove(directory);
                continue;
            }
            // "*" pushes the whole project without tombstoning any single name.
            changed(terminal, "*");
        }
    }

    /** The folder a Terminal answers to, adopting it on first sight — or null, logged once, if it is a link. */
    private @Nullable Folder folderOf(ServerLevel level, TerminalBlockEntity terminal) {
        final Path directory = MirrorPaths.resolveInside(root, keyOf(level, terminal));
        if (linked(directory, terminal.m_58899_())) {
            return null;
        }
        Folder folder = folders.get(directory);
        if (folder == null) {
            // First sight of a directory also creates it and registers it with the watch service.
            folder = new Folder(new MirrorFolder(directory), level, terminal.m_58899_());
            folders.put(directory, folder);
            watch(directory);
        } else {
            folder.level = level;
            folder.pos = terminal.m_58899_();
        }
        folder.mirror.adopt(terminal);
        return folder;
    }

    /** Whether {@code directory} goes through a link, remembered and logged once on first sight. */
    private boolean linked(Path directory, BlockPos pos) {
        // Once a directory is found to be a link, it stays skipped for the life of this sync.
        if (skipped.contains(directory)) {
            return true;
        }
        final Path link = MirrorPaths.linkedComponent(root, directory);
        if (link == null) {
            return false;
        }
        TelretraMod.LOGGER.warn("mirror: {} is a link, the Terminal at {} is not mirrored", link, pos);
        skipped.add(directory);
        return true;
    }

    /** The space segments a Terminal answers to: under {@code missions/}, else under {@code terminals/}. */
    private static String[] keyOf(ServerLevel level, TerminalBlockEntity terminal) {
        // A mission-owned Terminal maps to its mission's folder, whatever its position.
        final Optional<MissionSession> session = MissionSessions.of(level.m_7654_()).ownerOf(terminal);
        if (session.isPresent()) {
            final ContentId id = session.get().mission().id();
            return new String[]{"missions", MirrorPaths.missionSlug(id.namespace(), id.path())};
        }
        final ResourceLocation dimension = level.m_46472_().m_135782_();
        final BlockPos pos = terminal.m_58899_();
        return new String[]{"terminals", MirrorPaths.terminalSlug(dimension.m_135827_(), dimension.m_135815_(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_())};
    }

    /** Registers {@code directory} with the watch service, creating it first; a miss downgrades to export-only. */
    private void watch(Path directory) {
        try {
            Files.createDirectories(directory);
            // Deletions are not watched, so a file removed from the folder raises no event and
            // stays in the Terminal. OVERFLOW is delivered whether or not it is listed.
            directory.register(service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.OVERFLOW);
        } catch (IOException | ClosedWatchServiceException e) {
            TelretraMod.LOGGER.warn("mirror: cannot watch {}: {}", directory, e.getMessage());
        }
    }

    /** The folder's Terminal, if its chunk is loaded right now. */
    private @Nullable TerminalBlockEntity loadedTerminal(Path directory) {
        final Folder folder = folders.get(directory);
        if (folder == null || !folder.level.m_46749_(folder.pos)) {
            return null;
        }
        return folder.level.m_7702_(folder.pos) instanceof TerminalBlockEntity terminal ? terminal : null;
    }

    /** Applies one settled key: rescan a folder, import a file, or drop a path that is no project file. */
    private void apply(MirrorCoalescer.Key key, long now) {
        final Folder folder = folders.get(key.directory());
        if (folder == null) {
            return;
        }
        final TerminalBlockEntity terminal = loadedTerminal(key.directory());
        if (terminal == null) {
            /* Unloaded: keep the key queued until the Terminal is back. */
            coalescer.offer(key, now);
            return;
        }
        // The path is checked again on each event, so a directory that became a link after
        // adoption is not read through.
        if (linked(key.directory(), folder.pos)) {
            return;
        }
        final String name = key.name();
        // "*" comes from an overflow or a nameless event: the whole folder is rescanned.
        if (name.equals("*")) {
            rescan(key.directory(), terminal, now);
            return;
        }
        // The mirror's own layout files and names a program cannot have are ignored.
        if (MirrorLayout.isLayoutPath(name) || !ProgramCompiler.isValidPath(name)) {
            TelretraMod.LOGGER.debug("mirror: {} in {} is not a project file", name, key.directory());
            return;
        }
        folder.mirror.adopt(terminal);
        final MirrorFolder.Pulled pulled = folder.mirror.pull(name);
        // Any other outcome clears the mark, so a later half-written file gets its own extra try.
        if (!(pulled instanceof MirrorFolder.Unreadable)) {
            unreadable.remove(key);
        }
        if (pulled instanceof MirrorFolder.Text text) {
            final String current = text.text();
            // The disk already matches the Terminal, so nothing is written and open views are not
            // told.
            if (terminal.files().containsKey(name) && current.equals(terminal.text(name))) {
                folder.mirror.markSynced(name, current);
            } else if (terminal.write(name, current)) {
                folder.mirror.markSynced(name, current);
                listener.fileChanged(terminal, name, current);
            } else {
                listener.notify(terminal, Texts.translatable("ui.telretra.mirror.refused.too_many", name));
            }
        } else if (pulled instanceof MirrorFolder.Refused refused) {
            final String reason = refused.key();
            TelretraMod.LOGGER.warn("mirror: {} in {} refused: {}", name, key.directory(), reason);
            listener.notify(terminal, Texts.translatable(reason, name));
        } else if (pulled instanceof MirrorFolder.Unreadable unreadableFile) {
            /* One more try past a half-written file; a second failure drops the key. */
            if (unreadable.add(key)) {
                coalescer.offer(key, now);
            } else {
                unreadable.remove(key);
                TelretraMod.LOGGER.warn("mirror: cannot read {} in {}, dropped: {}", name, key.directory(), unreadableFile.reason());
            }
        } else if (!(pulled instanceof MirrorFolder.Absent) && !(pulled instanceof MirrorFolder.Echo)) {
            throw new IllegalStateException(pulled.getClass().getName());
        }
    }

    /** Re-offers the folder's valid disk files, as chosen by {@link #rescanNames}. */
    private void rescan(Path directory, TerminalBlockEntity terminal, long now) {
        final SortedSet<String> disk;
        try (Stream<Path> children = Files.list(directory)) {
            // The names are collected into a sorted set, so the choice of new names in rescanNames
            // is the same on every rescan.
            disk = children.map(child -> String.valueOf(child.getFileName()))
                    .filter(ProgramCompilation::isValidPath)
                    .collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("mirror: cannot list {}: {}", directory, e.getMessage());
            return;
        }
        for (String name : rescanNames(disk, terminal.files().keySet())) {
            coalescer.offer(new MirrorCoalescer.Key(directory, name), now);
        }
    }

    /**
     * The names a rescan re-offers: every {@code disk} file the {@code project} already holds, plus the
     * first of the remaining ones in sorted order, at most eight minus the project's file count.
     */
    static List<String> rescanNames(SortedSet<String> disk, Set<String> project) {
        final List<String> names = new ArrayList<>();
        // For example, a project of 6 files on a disk holding those 6 plus a, b and c re-offers
        // the 6 plus a and b. With 8 or more files, no new names are offered.
        int room = 8 - project.size();
        for (String name : disk) {
            if (project.contains(name)) {
                names.add(name);
            } else if (room > 0) {
                room--;
                names.add(name);
            }
        }
        return names;
    }

    /** The watcher thread body: blocks on the watch service, queues keys, never touches Minecraft state. */
    private void watch() {
        // The loop only ends through interruption or the service closing in stop().
        while (true) {
            final WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }
            // The watchable is the exact path registered in watch(Path), so it matches the keys of
            // folders.
            final Path directory = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                final Object context = event.context();
                // An overflow loses the file names, and a null context has none, so both become a
                // full rescan.
                final String name = StandardWatchEventKinds.OVERFLOW.equals(event.kind()) || context == null
                        ? "*"
                        : context.toString();
                events.add(new MirrorCoalescer.Key(directory, name));
            }
            // Without a reset the key would never signal again.
            key.reset();
        }
    }
}
