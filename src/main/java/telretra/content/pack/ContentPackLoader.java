package telretra.content.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.CurriculumNotion;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.Target;
import telretra.content.schema.ContentKind;
import telretra.content.schema.ContentSchemas;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Loads a content pack folder: reads {@code pack.mcmeta} and every definition
 * under {@code data/<ns>/telretra/<kind>/}, checks each file against its
 * schema, binds it, then runs the {@link PackValidator} over the whole pack.
 *
 * <p>Problems name the file relative to the pack root and the JSON Pointer of
 * the faulty value.
 */
public final class ContentPackLoader {

	/** The pack descriptor, at the pack root. */
	private static final String DESCRIPTOR = "pack.mcmeta";

	/** The curriculum of a namespace, beside its definition folders. */
	private static final String CURRICULUM = "curriculum.json";

	/** The catalogue whose keys the pack's message keys are checked against. */
	private static final String SOURCE_CATALOGUE = "en_us.json";

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private static @Nullable ContentSchemas schemas;

	/**
	 * The outcome of a load.
	 *
	 * @param pack the pack, or none when its descriptor could not be read
	 * @param problems every problem found, sorted
	 */
	public record Result(@Nullable ContentPack pack, List<ContentProblem> problems) {

		public Result {
			problems = List.copyOf(problems);
		}

		/** Whether a problem rejects the pack. */
		public boolean hasErrors() {
			return problems.stream().anyMatch(ContentProblem::isError);
		}
	}

	/** Reads, checks and validates the pack at {@code root}. */
	public Result load(Path root) {
		ContentSchemas schemas = schemas();
		List<ContentProblem> problems = new ArrayList<>();

		JsonNode mcmeta = read(root, DESCRIPTOR, problems);
		if (mcmeta == null)
			return result(null, problems);
		List<ContentProblem> invalid = schemas.validate(ContentKind.PACK, DESCRIPTOR, mcmeta);
		if (!invalid.isEmpty()) {
			problems.addAll(invalid);
			return result(null, problems);
		}
		PackDescriptor descriptor = bind(DESCRIPTOR, problems, () -> ContentBinder.bindDescriptor(mcmeta));
		if (descriptor == null)
			return result(null, problems);

		Map<ContentId, Mission> missions = new TreeMap<>();
		Map<ContentId, Arena> arenas = new TreeMap<>();
		Map<ContentId, LanguageProfileData> profiles = new TreeMap<>();
		Map<ContentId, SkillTreeNode> skillNodes = new TreeMap<>();
		Map<ContentId, CodexEntry> codexEntries = new TreeMap<>();
		Map<ContentId, Dialogue> dialogues = new TreeMap<>();
		Map<ContentId, AutomatonDefinition> automata = new TreeMap<>();
		Map<ContentId, Target> targets = new TreeMap<>();
		Map<ContentId, Quest> quests = new TreeMap<>();
		Map<ContentId, Snippet> snippets = new TreeMap<>();
		List<CurriculumNotion> curriculum = new ArrayList<>();
		for (String namespace : children(root, "data", problems)) {
			Kinds kinds = new Kinds(root, namespace, schemas, problems);
			if (!Files.isDirectory(root.resolve(kinds.base)))
				continue;
			kinds.load(ContentKind.MISSION, ContentBinder::bindMission, Mission::id, missions);
			kinds.load(ContentKind.ARENA, ContentBinder::bindArena, Arena::id, arenas);
			kinds.load(ContentKind.LANGUAGE_PROFILE, ContentBinder::bindProfile, LanguageProfileData::id, profiles);
			kinds.load(ContentKind.SKILL_TREE_NODE, ContentBinder::bindSkillNode, SkillTreeNode::id, skillNodes);
			kinds.load(ContentKind.CODEX_ENTRY, ContentBinder::bindCodexEntry, CodexEntry::id, codexEntries);
			kinds.load(ContentKind.DIALOGUE, ContentBinder::bindDialogue, Dialogue::id, dialogues);
			kinds.load(ContentKind.AUTOMATON, ContentBinder::bindAutomaton, AutomatonDefinition::id, automata);
			kinds.load(ContentKind.TARGET, ContentBinder::bindTarget, Target::id, targets);
			kinds.load(ContentKind.QUEST, ContentBinder::bindQuest, Quest::id, quests);
			kinds.load(ContentKind.SNIPPET, ContentBinder::bindSnippet, Snippet::id, snippets);

			String curriculumFile = kinds.base + "/" + CURRICULUM;
			if (Files.isRegularFile(root.resolve(curriculumFile))) {
				JsonNode document = read(root, curriculumFile, problems);
				List<CurriculumNotion> notions = document == null ? null
						: bind(curriculumFile, problems, () -> ContentBinder.bindCurriculum(document));
				if (notions != null)
					curriculum.addAll(notions);
			}
		}

		Set<String> catalogueKeys = new HashSet<>();
		Set<String> draftKeys = new HashSet<>();
		for (String namespace : children(root, "assets", problems)) {
			String file = "assets/" + namespace + "/lang/" + SOURCE_CATALOGUE;
			if (!Files.isRegularFile(root.resolve(file)))
				continue;
			JsonNode catalogue = read(root, file, problems);
			if (catalogue == null)
				continue;
			if (!catalogue.isObject()) {
				problems.add(ContentProblem.error(file, "", "A catalogue is a JSON object of keys to texts"));
				continue;
			}
			for (Map.Entry<String, JsonNode> entry : catalogue.properties()) {
				catalogueKeys.add(entry.getKey());
				if (entry.getValue().isString() && entry.getValue().stringValue().contains(PackValidator.PEDAGOGY_MARKER))
					draftKeys.add(entry.getKey());
			}
		}

		ContentPack pack = new ContentPack(root, descriptor, missions, arenas, profiles, skillNodes, codexEntries,
				dialogues, automata, targets, quests, snippets, catalogueKeys, curriculum, draftKeys);
		problems.addAll(new PackValidator(pack).validate());
		return result(pack, problems);
	}

	/**
	 * A path inside {@code contentRoot}, or null when {@code relative} is
	 * absolute or leads outside it.
	 */
	public static @Nullable Path resolveContentFile(Path contentRoot, String relative) {
		Path given;
		try {
			given = contentRoot.getFileSystem().getPath(relative);
		} catch (InvalidPathException invalid) {
			return null;
		}
		if (given.isAbsolute())
			return null;
		Path base = contentRoot.normalize();
		Path resolved = base.resolve(given).normalize();
		return resolved.startsWith(base) ? resolved : null;
	}

	/** {@code contentRoot} relative to {@code root}, {@code /}-separated. */
	public static String relativize(Path root, Path contentRoot) {
		Path relative = root.normalize().relativize(contentRoot.normalize());
		List<String> names = new ArrayList<>();
		for (Path name : relative)
			names.add(name.toString());
		return String.join("/", names);
	}

	private static synchronized ContentSchemas schemas() {
		if (schemas == null)
			schemas = ContentSchemas.load();
		return schemas;
	}

	/** The parsed JSON of a pack file, or null after reporting why it cannot be read. */
	private static @Nullable JsonNode read(Path root, String file, List<ContentProblem> problems) {
		Path path = root.resolve(file);
		if (!Files.isRegularFile(path)) {
			problems.add(ContentProblem.error(file, "", "Missing file"));
			return null;
		}
		try {
			return JSON.readTree(Files.readString(path, StandardCharsets.UTF_8));
		} catch (IOException unreadable) {
			problems.add(ContentProblem.error(file, "", "Unreadable file: " + unreadable.getMessage()));
		} catch (JacksonException malformed) {
			problems.add(ContentProblem.error(file, "", "Invalid JSON: " + malformed.getOriginalMessage()));
		}
		return null;
	}

	/** A bound value, or null after reporting its bind error. */
	private static <T> @Nullable T bind(String file, List<ContentProblem> problems,
			Supplier<T> binder) {
		try {
			return binder.get();
		} catch (JsonCursor.BindException invalid) {
			problems.add(ContentProblem.error(file, invalid.pointer(), invalid.getMessage()));
			return null;
		}
	}

	/** The sorted names of the folders in {@code root}'s {@code folder}; none when it is absent. */
	private static List<String> children(Path root, String folder, List<ContentProblem> problems) {
		Path path = root.resolve(folder);
		if (!Files.isDirectory(path))
			return List.of();
		try (Stream<Path> list = Files.list(path)) {
			return list.filter(Files::isDirectory)
					.map((child) -> child.getFileName().toString())
					.sorted()
					.toList();
		} catch (IOException unreadable) {
			problems.add(ContentProblem.error(folder, "", "Unreadable folder: " + unreadable.getMessage()));
			return List.of();
		}
	}

	private static Result result(@Nullable ContentPack pack, List<ContentProblem> problems) {
		List<ContentProblem> sorted = new ArrayList<>(problems);
		sorted.sort(ContentProblem.ORDER);
		return new Result(pack, sorted);
	}

	/** The definitions of one namespace, read kind by kind. */
	private static final class Kinds {

		final String base;
		private final Path root;
		private final String namespace;
		private final ContentSchemas schemas;
		private final List<ContentProblem> problems;

		Kinds(Path root, String namespace, ContentSchemas schemas, List<ContentProblem> problems) {
			this.base = "data/" + namespace + "/telretra";
			this.root = root;
			this.namespace = namespace;
			this.schemas = schemas;
			this.problems = problems;
		}

		/**
		 * Every definition of {@code kind}, {@code <dir>/**}{@code /*.json}: read,
		 * checked against the schema, bound, and added under its id, which must be
		 * {@code <ns>:<path in dir>}.
		 */
		<T> void load(ContentKind kind, Function<JsonNode, T> binder, Function<T, ContentId> idOf,
				Map<ContentId, T> into) {
			String directory = base + "/" + kind.directory();
			Path folder = root.resolve(directory);
			if (!Files.isDirectory(folder))
				return;
			List<String> files;
			try (Stream<Path> walk = Files.walk(folder)) {
				files = walk.filter(Files::isRegularFile)
						.map((path) -> relativize(folder, path))
						.filter((path) -> path.endsWith(".json"))
						.sorted()
						.toList();
			} catch (IOException unreadable) {
				problems.add(ContentProblem.error(directory, "", "Unreadable folder: " + unreadable.getMessage()));
				return;
			}
			for (String relative : files) {
				String file = directory + "/" + relative;
				JsonNode document = read(root, file, problems);
				if (document == null)
					continue;
				List<ContentProblem> invalid = schemas.validate(kind, file, document);
				if (!invalid.isEmpty()) {
					problems.addAll(invalid);
					continue;
				}
				T definition = bind(file, problems, () -> binder.apply(document));
				if (definition == null)
					continue;
				ContentId id = idOf.apply(definition);
				String path = relative.substring(0, relative.length() - ".json".length());
				if (!id.namespace().equals(namespace) || !id.path().equals(path))
					problems.add(ContentProblem.error(file, "/id",
							"Id '" + id + "' does not match its file, expected '" + namespace + ":" + path + "'"));
				else if (into.putIfAbsent(id, definition) != null)
					problems.add(ContentProblem.error(file, "/id", "Duplicate id '" + id + "'"));
			}
		}
	}
}
