package telretra.common.content;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import telretra.common.TelretraMod;
import telretra.common.terminal.ProgramCompiler;
import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.ContentProblemRenderer;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.model.Target;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;
import telretra.content.sim.MissionTester;
import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.MessageResolver;

/**
 * The merged definitions of a server's content packs.
 *
 * <p>Packs merge in load order: on a duplicate id the first pack's
 * definition wins and the later one is reported as a problem.</p>
 *
 * <p>Reloads replace the whole set.</p>
 */
public final class LoadedContent {

    /** The content of a server before any loading: no pack, no mission. */
    public static final LoadedContent EMPTY = new LoadedContent(List.of(), List.of());

    /** One content set per running server; {@link #forget} drops a stopped one. */
    private static final Map<MinecraftServer, LoadedContent> INSTANCES = new HashMap<>();

    /** The datapack folder that holds the namespaces. */
    private static final String DATA = "data";

    /** The folder, under a namespace, that marks a Telretra pack. */
    private static final String TELRETRA_DIRECTORY = "telretra";

    private static final String PACK_METADATA = "pack.mcmeta";
    private static final String ASSETS = "assets";
    private static final String LANG = "lang";

    private final List<ContentPack> packs;
    private final List<ContentProblem> problems;

    /**
     * Sorted maps, so missionIds and the accessors iterate in id order.
     */
    private final Map<ContentId, Mission> missions = new TreeMap<>();
    private final Map<ContentId, Arena> arenas = new TreeMap<>();
    private final Map<ContentId, AutomatonDefinition> automata = new TreeMap<>();
    private final Map<ContentId, Target> targets = new TreeMap<>();
    private final Map<ContentId, Dialogue> dialogues = new TreeMap<>();
    /**
     * The root of the pack whose definition won, shared by every kind of content.
     */
    private final Map<ContentId, Path> roots = new TreeMap<>();

    /** The catalogues, merged by locale: the mod's first, the packs' filling the keys it lacks. */
    private final SortedMap<TelretraLocale, MessageCatalogue> catalogues;

    private final MissionOrder missionOrder;

    /** Reference replays are expensive: each is run once and cached, a failure too. */
    private final Map<ContentId, Optional<Reference>> references = new ConcurrentHashMap<>();

    private LoadedContent(List<ContentPack> packs, List<ContentProblem> problems) {
        this.packs = List.copyOf(packs);
        List<ContentProblem> duplicates = new ArrayList<>();
        // Packs merge in list order, so the earlier pack wins every duplicate.
        for (ContentPack pack : packs) {
            merge(pack, pack.missions(), missions, duplicates);
            merge(pack, pack.arenas(), arenas, duplicates);
            merge(pack, pack.automata(), automata, duplicates);
            merge(pack, pack.targets(), targets, duplicates);
            merge(pack, pack.dialogues(), dialogues, duplicates);
        }
        // The callers' problems come first, then the duplicates.
        List<ContentProblem> all = new ArrayList<>(problems);
        all.addAll(duplicates);
        this.problems = List.copyOf(all);
        this.catalogues = Collections.unmodifiableSortedMap(mergeCatalogues(packs));
        // Built after merging, so only the winning missions are ordered.
        this.missionOrder = MissionOrder.of(missions.values());
        if (!duplicates.isEmpty()) {
            TelretraMod.LOGGER.error(
                    "Duplicate content ids:\n{}", render(duplicates));
        }
    }

    /**
     * Loads the packs at {@code roots}, in order; the built-in pack's root
     * reuses its cached load, and a pack with errors is dropped while its
     * problems are kept.
     */
    public static LoadedContent load(List<Path> roots) {
        ContentPackLoader loader = new ContentPackLoader();
        List<ContentPack> packs = new ArrayList<>();
        List<ContentProblem> problems = new ArrayList<>();
        for (Path root : roots) {
            // A cached built-in result may still have errors; it is dropped below like any other.
            ContentPackLoader.Result result = BuiltinContent.cached(root)
                    .orElseGet(() -> loader.load(root));
            // Problems of a dropped pack are kept, so they remain reportable.
            problems.addAll(result.problems());
            if (!result.problems().isEmpty()) {
                TelretraMod.LOGGER.warn(
                        "Content pack {}:\n{}", root, render(result.problems()));
            }
            if (result.hasErrors()) {
                TelretraMod.LOGGER.error("Content pack {} dropped: it has errors", root);
                continue;
            }
            packs.add(result.pack());
            TelretraMod.LOGGER.info(
                    "Loaded content pack {} ({} missions)",
                    result.pack().descriptor().id(), result.pack().missions().size());
        }
        return new LoadedContent(packs, problems);
    }

    /** Loads the packs and makes the result the active content of {@code server}. */
    public static LoadedContent reload(MinecraftServer server, List<Path> roots) {
        LoadedContent content = load(roots);
        // Replaces the previous set whole; nothing from an older load is merged in.
        INSTANCES.put(server, content);
        return content;
    }

    /** The active content of {@code server}, {@link #EMPTY} before any loading. */
    public static LoadedContent of(MinecraftServer server) {
        // Never null: an unknown server gets EMPTY.
        return INSTANCES.getOrDefault(server, EMPTY);
    }

    /** Forgets {@code server}'s content. */
    public static void forget(MinecraftServer server) {
        INSTANCES.remove(server);
    }

    /** The folders of {@code datapackDirectory} that are Telretra packs, sorted by name. */
    public static List<Path> worldPackRoots(Path datapackDirectory) {
        // A missing datapack folder means no packs, not an error.
        if (!Files.isDirectory(datapackDirectory)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(datapackDirectory)) {
            return folders.filter(LoadedContent::isTelretraPack)
                    .sorted(Comparator.comparing(folder -> String.valueOf(folder.getFileName())))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + datapackDirectory, e);
        }
    }

    /**
     * A Telretra pack has a pack.mcmeta and, under any namespace of its data
     * folder, a telretra folder.
     */
    private static boolean isTelretraPack(Path folder) {
        // Both the metadata file and the data folder are required before namespaces are listed.
        if (!Files.isRegularFile(folder.resolve(PACK_METADATA))
                || !Files.isDirectory(folder.resolve(DATA))) {
            return false;
        }
        try (Stream<Path> namespaces = Files.list(folder.resolve(DATA))) {
            return namespaces.anyMatch(namespace -> Files.isDirectory(namespace.resolve(TELRETRA_DIRECTORY)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + folder, e);
        }
    }

    /** The loaded packs, in load order. */
    public List<ContentPack> packs() {
        return packs;
    }

    /** Every problem of the loading, warnings and duplicates included. */
    public List<ContentProblem> problems() {
        return problems;
    }

    /** Every loaded mission id, ordered. */
    public List<ContentId> missionIds() {
        return List.copyOf(missions.keySet());
    }

    /** The mission of {@code id}. */
    public Optional<Mission> mission(ContentId id) {
        return Optional.ofNullable(missions.get(id));
    }

    /** The loaded missions in curriculum order, with each side step's parent. */
    public MissionOrder missionOrder() {
        return missionOrder;
    }

    /** The arena of {@code id}. */
    public Optional<Arena> arena(ContentId id) {
        return Optional.ofNullable(arenas.get(id));
    }

    /** Every loaded automaton definition. */
    public Map<ContentId, AutomatonDefinition> automata() {
        return Collections.unmodifiableMap(automata);
    }

    /** Every loaded target. */
    public Map<ContentId, Target> targets() {
        return Collections.unmodifiableMap(targets);
    }

    /** The dialogue of {@code id}. */
    public Optional<Dialogue> dialogue(ContentId id) {
        return Optional.ofNullable(dialogues.get(id));
    }

    /** The root of the pack that defined {@code id}. */
    public Optional<Path> rootOf(ContentId id) {
        return Optional.ofNullable(roots.get(id));
    }

    /** A mission's reference solution, replayed: its cost and its source. */
    public record Reference(long cycles, long ticks, String source) {}

    /**
     * The reference of {@code mission}, replayed once and cached; empty when
     * the mission is not loaded, its reference solution does not pass, or
     * its file cannot be read.
     */
    public Optional<Reference> reference(ContentId mission) {
        // Other callers asking for the same id wait for the replay in progress rather than start a
        // second one.
        return references.computeIfAbsent(mission, this::replayReference);
    }

    private Optional<Reference> replayReference(ContentId id) {
        Mission mission = missions.get(id);
        // The first pack in load order with this id, matching the definition that won the merge.
        ContentPack pack = packs.stream()
                .filter(candidate -> candidate.missions().containsKey(id))
                .findFirst()
                .orElse(null);
        if (mission == null || pack == null) {
            TelretraMod.LOGGER.warn("No reference for {}: the mission is not loaded", id);
            return Optional.empty();
        }
        MissionTester.ReferenceResult result =
                new MissionTester(pack, MessageResolver.echoing()).reference(mission);
        // Anything but PASSED yields no reference, and that empty result is cached.
        if (result.observed() != MissionTester.Observed.PASSED) {
            TelretraMod.LOGGER.warn("No reference for {}: its reference solution is {}",
                    id, result.observed());
            return Optional.empty();
        }
        // Resolved under the pack's content root for the id's namespace.
        Path file = pack.contentRoot(id.namespace()).resolve(mission.tests().reference());
        try {
            return Optional.of(new Reference(result.cycles(), result.ticks(),
                    Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("No reference for {}: cannot read {}", id, file, e);
            return Optional.empty();
        }
    }

    /** The merged messages, in {@code locale}. */
    public Messages messages(TelretraLocale locale) {
        return Messages.of(catalogues.values(), locale);
    }

    private <V> void merge(
            ContentPack pack,
            Map<ContentId, V> source,
            Map<ContentId, V> target,
            List<ContentProblem> duplicates) {
        for (Map.Entry<ContentId, V> entry : source.entrySet()) {
            // putIfAbsent returns null only when the id was new, so the root is recorded for the
            // winner alone.
            if (target.putIfAbsent(entry.getKey(), entry.getValue()) == null) {
                roots.put(entry.getKey(), pack.root());
            } else {
                // The message names the root that kept the id.
                duplicates.add(ContentProblem.error(
                        pack.root().toString(),
                        "",
                        "Duplicate id "
                                + entry.getKey()
                                + " ignored: "
                                + roots.get(entry.getKey())
                                + " wins"));
            }
        }
    }

    /** Merges the catalogues by locale: the mod's patterns first, the packs' only for keys still missing. */
    static SortedMap<TelretraLocale, MessageCatalogue> mergeCatalogues(List<ContentPack> packs) {
        SortedMap<TelretraLocale, Map<MessageKey, String>> merged = new TreeMap<>();
        // The mod's catalogues use putAll: a later mod catalogue of the same locale replaces an
        // earlier one's keys.
        for (MessageCatalogue mod : ProgramCompiler.catalogues()) {
            merged.computeIfAbsent(mod.locale(), locale -> new TreeMap<>())
                    .putAll(mod.patterns());
        }
        for (ContentPack pack : packs) {
            for (MessageCatalogue catalogue : packCatalogues(pack)) {
                Map<MessageKey, String> patterns =
                        merged.computeIfAbsent(catalogue.locale(), locale -> new TreeMap<>());
                // putIfAbsent: a pack never overrides the mod or an earlier pack.
                catalogue.patterns().forEach(patterns::putIfAbsent);
            }
        }
        // A locale present only in a pack still gets a catalogue.
        SortedMap<TelretraLocale, MessageCatalogue> catalogues = new TreeMap<>();
        merged.forEach((locale, patterns) ->
                catalogues.put(locale, MessageCatalogue.ofKeys(locale, patterns)));
        return catalogues;
    }

    private static List<MessageCatalogue> packCatalogues(ContentPack pack) {
        List<MessageCatalogue> catalogues = new ArrayList<>();
        Path assets = pack.root().resolve(ASSETS);
        if (!Files.isDirectory(assets)) {
            return catalogues;
        }
        try (Stream<Path> namespaces = Files.list(assets)) {
            // Sorted so that, within a pack, the earlier namespace wins a duplicate key.
            for (Path namespace : namespaces.sorted().toList()) {
                Path lang = namespace.resolve(LANG);
                if (Files.isDirectory(lang)) {
                    catalogues.addAll(MessageCatalogue.loadDirectory(lang).values());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + assets, e);
        } catch (CatalogueFormatException e) {
            TelretraMod.LOGGER.error("Content pack {}: catalogue ignored: {}", pack.root(), e.getMessage());
        }
        return catalogues;
    }

    private static String render(List<ContentProblem> problems) {
        // Trailing whitespace is stripped so the log line does not end in a blank line.
        return new ContentProblemRenderer().renderAll(problems).stripTrailing();
    }
}
