/*
 * Turns parsed JSON documents into the content model's records, with one static entry point for
 * each document kind: pack descriptor, mission, arena, target, quest, snippet, curriculum,
 * language profile, skill node, codex entry, dialogue and automaton. Each entry point wraps its
 * document in a root JsonCursor and walks named fields from it. Leaves are converted by small
 * shared helpers for identifiers, message keys, references, coordinates and item tables. Absent
 * optional fields fall back to defaults chosen here, such as true, 0, 1, 1 200, an empty map, a
 * DEFAULT constant or null. Errors detected here are raised as JsonCursor.BindException with the
 * pointer of the offending value.
 */
package telretra.content.pack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.CurriculumNotion;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.StarCondition;
import telretra.content.model.StarConditionParser;
import telretra.content.model.Target;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;

import tools.jackson.databind.JsonNode;

/**
 * Liaison des documents JSON vers les enregistrements du contenu.
 *
 * <p>
 * Une erreur de liaison est rapportée avec le chemin JSON exact de la valeur
 * fautive.
 */
final class ContentBinder {

	/**
	 * The class cannot be instantiated; it only groups static binders.
	 */
	private ContentBinder() {
	}

	// === descripteur =========================================================

	static PackDescriptor bindDescriptor(JsonNode document) {
		// The descriptor spans two top-level objects: schemaVersion, id, version and license come
		// from "telretra", while pack_format and description come from "pack".
		JsonCursor root = JsonCursor.root(document);
		JsonCursor pack = root.field("pack");
		JsonCursor telretra = root.field("telretra");
		return new PackDescriptor(telretra.field("schemaVersion").integer(), pack.field("pack_format").integer(),
				pack.field("description").string(), contentId(telretra.field("id")), telretra.field("version").string(),
				telretra.field("license").string());
	}

	// === mission =============================================================

	static Mission bindMission(JsonNode document) {
		// The cursors for the nested objects are taken once and reused by the constructor
		// arguments below.
		JsonCursor root = JsonCursor.root(document);
		JsonCursor arena = root.field("arena");
		JsonCursor constraints = root.field("constraints");
		JsonCursor tests = root.field("tests");
		// Defaults for absent keys: instanced and reset_on_retry become true, variants becomes the
		// single Mission.Variant.DEFAULT, and side_step becomes null.
		return root.build(() -> new Mission(root.field("schemaVersion").integer(), contentId(root.field("id")),
				root.field("act").integer(), root.field("chapter").integer(), root.field("order").integer(),
				root.field("type").parse(Mission.Type::fromJson), messageKey(root.field("title")),
				messageKey(root.field("brief")), root.listOr("requires", ContentBinder::reference),
				root.listOr("unlocks", ContentBinder::reference), contentId(root.field("language_profile")),
				new Mission.ArenaReference(contentId(arena.field("template")), arena.boolOr("instanced", true),
						arena.boolOr("reset_on_retry", true)),
				root.field("bots").list(ContentBinder::bot),
				root.field("objectives").list(ContentBinder::objective),
				constraints.build(() -> new Mission.Constraints(constraints.field("max_ticks").integer(),
						constraints.listOr("forbidden_regions", JsonCursor::string),
						constraints.listOr("protected_regions", JsonCursor::string))),
				root.field("stars").list(ContentBinder::star),
				new Mission.Tests(tests.field("reference").string(),
						tests.field("anti").list(ContentBinder::antiSolution)),
				root.field("hints").list(ContentBinder::messageKey),
				root.optionalField("variants").map((cursor) -> cursor.list(ContentBinder::variant))
						.orElse(List.of(Mission.Variant.DEFAULT)),
				root.optionalField("side_step")
						.map(ContentBinder::missionReference).orElse(null),
				root.listOr("curriculum", JsonCursor::string)));
	}

	/**
	 * Accepts only a reference whose kind is MISSION and keeps just its target identifier. Any
	 * other kind, or text that does not parse, fails inside the cursor's parse call.
	 */
	private static ContentId missionReference(JsonCursor cursor) {
		return cursor.parse(text -> {
			ContentReference reference = ContentReference.parse(text);
			if (reference.kind() != ContentReference.Kind.MISSION)
				throw new IllegalArgumentException("Expected a mission: reference, got '" + text + "'");
			return reference.target();
		});
	}

	/**
	 * An absent expected stays null rather than becoming an empty list, and an absent arena also
	 * stays null. hidden is read with field and has no default.
	 */
	private static Mission.Variant variant(JsonCursor cursor) {
		return cursor.build(() -> new Mission.Variant(cursor.field("id").string(),
				cursor.listOr("stdin", JsonCursor::string),
				cursor.optionalField("expected").map((c) -> c.list(JsonCursor::string)).orElse(null),
				cursor.field("hidden").bool(),
				cursor.optionalField("arena").map(ContentBinder::contentId).orElse(null)));
	}

	/**
	 * An absent inventory becomes an empty immutable map and an absent start becomes null. type is
	 * parsed as a ContentId, while spawn stays a plain string.
	 */
	private static Mission.Bot bot(JsonCursor cursor) {
		return cursor.build(() -> new Mission.Bot(contentId(cursor.field("type")), cursor.field("entry").string(),
				cursor.field("cpu_tier").integer(), cursor.field("ram_kib").integer(),
				cursor.optionalField("inventory").map(ContentBinder::itemCounts).orElse(Map.of()),
				cursor.optionalField("start").map(JsonCursor::string).orElse(null),
				cursor.field("spawn").string()));
	}

	private static Objective objective(JsonCursor cursor) {
		// The type is read before build so the switch can dispatch on it. An unrecognised value is
		// reported at the pointer of the type field itself, not of the whole objective.
		String type = cursor.field("type").string();
		return cursor.build(() -> switch (type) {
		// Only region_matches, chest_contains and entity_present carry a display. The defaults are
		// tolerance 0, count 1, console bot 0 and match EXACT.
		case "region_matches" -> new Objective.RegionMatches(cursor.field("region").string(),
				contentId(cursor.field("target")), cursor.integerOr("tolerance", 0), display(cursor));
		case "chest_contains" -> new Objective.ChestContains(cursor.field("region").string(),
				itemCounts(cursor.field("items")), display(cursor));
		case "entity_present" -> new Objective.EntityPresent(contentId(cursor.field("entity")),
				cursor.field("region").string(), cursor.integerOr("count", 1), display(cursor));
		case "entity_absent" ->
			new Objective.EntityAbsent(contentId(cursor.field("entity")), cursor.field("region").string());
		case "function_tests" -> new Objective.FunctionTests(cursor.field("function").string(),
				cursor.field("visible").list(ContentBinder::testCase),
				cursor.field("hidden").list(ContentBinder::testCase));
		// Cycle and memory limits are read as long, while the line limit is read as int.
		case "max_cycles" -> new Objective.MaxCycles(cursor.field("cycles").longInteger());
		case "max_memory" -> new Objective.MaxMemory(cursor.field("bytes").longInteger());
		case "max_lines" -> new Objective.MaxLines(cursor.field("lines").integer());
		case "required_constructs" ->
			new Objective.RequiredConstructs(cursor.field("features").list(JsonCursor::string));
		case "forbidden_constructs" ->
			new Objective.ForbiddenConstructs(cursor.field("features").list(JsonCursor::string));
		case "no_ub" -> new Objective.NoUndefinedBehaviour();
		case "invariants" -> new Objective.Invariants(cursor.field("expressions").list(JsonCursor::string));
		case "console_output" -> new Objective.ConsoleOutput(cursor.integerOr("bot", 0),
				cursor.field("expected").list(JsonCursor::string),
				cursor.optionalField("match").map((m) -> m.parse(Objective.ConsoleOutput.Match::fromJson))
						.orElse(Objective.ConsoleOutput.Match.EXACT));
		case "bot_inventory" ->
			new Objective.BotInventory(contentId(cursor.field("item")), cursor.field("count").integer());
		default -> throw new JsonCursor.BindException(cursor.field("type").pointer(),
				"Unknown objective type '" + type + "'");
		});
	}

	/**
	 * An absent display yields Objective.Display.DEFAULT. A present one defaults hologram to true
	 * and marker to OUTLINE. Marker names are upper-cased with Locale.ROOT before valueOf, so
	 * "outline" maps to OUTLINE whatever the default locale is. An unknown name makes valueOf
	 * throw inside parse.
	 */
	private static Objective.Display display(JsonCursor cursor) {
		return cursor.optionalField("display")
				.map((d) -> new Objective.Display(d.boolOr("hologram", true),
						d.optionalField("marker")
								.map((m) -> m
										.parse((name) -> Objective.Display.Marker.valueOf(name.toUpperCase(Locale.ROOT))))
								.orElse(Objective.Display.Marker.OUTLINE)))
				.orElse(Objective.Display.DEFAULT);
	}

	/**
	 * Arguments and the expected result are kept as raw strings; nothing is evaluated here.
	 */
	private static Objective.FunctionTestCase testCase(JsonCursor cursor) {
		return new Objective.FunctionTestCase(cursor.field("arguments").list(JsonCursor::string),
				cursor.field("expected").string());
	}

	private static Mission.Star star(JsonCursor cursor) {
		// La condition est compilée à la lecture : une faute est rapportée au
		// chemin JSON exact de la chaîne, pas au caret de la grammaire.
		JsonCursor condition = cursor.field("cond");
		String text = condition.string();
		StarCondition parsed;
		try {
			parsed = StarConditionParser.parse(text);
		} catch (StarConditionParser.ParseException exception) {
			throw new JsonCursor.BindException(condition.pointer(),
					"Invalid star condition: " + exception.getMessage());
		}
		// The id is read only after the condition has compiled, so a bad condition is the error
		// reported first.
		return new Mission.Star(cursor.field("id").string(), parsed);
	}

	/**
	 * code and explanation are optional and become null when absent. reason is converted through
	 * AntiSolutionReason.fromJson.
	 */
	private static Mission.AntiSolution antiSolution(JsonCursor cursor) {
		return cursor.build(() -> new Mission.AntiSolution(cursor.field("file").string(),
				cursor.field("reason").parse(Mission.AntiSolutionReason::fromJson),
				cursor.optionalField("code").map(JsonCursor::string).orElse(null),
				cursor.field("note").string(),
				cursor.optionalField("explanation").map(ContentBinder::messageKey).orElse(null)));
	}

	// === arène ===============================================================

	static Arena bindArena(JsonNode document) {
		// Delegates to arena so that a quest run can bind its inline arena with the same code.
		return arena(JsonCursor.root(document));
	}

	private static Arena arena(JsonCursor root) {
		// LinkedHashMap keeps regions and spawns in document order. Each region is built from a
		// min and a max [x, y, z] triplet.
		Map<String, Region> regions = new LinkedHashMap<>();
		for (var entry : root.field("regions").properties()) {
			JsonCursor box = entry.getValue();
			regions.put(entry.getKey(), new Region(vec3(box.field("min")), vec3(box.field("max"))));
		}
		Map<String, Arena.SpawnPoint> spawns = new LinkedHashMap<>();
		for (var entry : root.field("spawns").properties()) {
			JsonCursor spawn = entry.getValue();
			spawns.put(entry.getKey(), new Arena.SpawnPoint(vec3(spawn.field("position")),
					spawn.field("facing").parse(Direction::fromJson)));
		}
		// layout is optional in an arena and becomes null when absent, whereas bindTarget requires
		// it.
		Arena.Layout layout = root.optionalField("layout").map(ContentBinder::layout).orElse(null);
		return root.build(() -> new Arena(root.field("schemaVersion").integer(), contentId(root.field("id")),
				contentId(root.field("template")), vec3(root.field("size")), regions, spawns, layout));
	}

	static List<CurriculumNotion> bindCurriculum(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// The id's value is discarded; the call is kept only for the checks that reading it
		// performs.
		root.field("id").string();
		// Each notion needs all four string fields: id, label_fr, label_en and since_chapter.
		return root.field("notions").list((cursor) -> cursor.build(
				() -> new CurriculumNotion(cursor.field("id").string(),
						cursor.field("label_fr").string(), cursor.field("label_en").string(),
						cursor.field("since_chapter").string())));
	}

	static Target bindTarget(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// Unlike an arena, a target reads layout with field, not optionalField.
		Arena.Layout layout = layout(root.field("layout"));
		return root.build(() -> new Target(root.field("schemaVersion").integer(), contentId(root.field("id")), layout));
	}

	static Quest bindQuest(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// run is optional and null when absent. Unlike a mission, requires here is a list of plain
		// ContentIds, not ContentReferences.
		Quest.Run run = root.optionalField("run").map(ContentBinder::run).orElse(null);
		return root.build(() -> new Quest(root.field("schemaVersion").integer(), contentId(root.field("id")),
				root.field("order").integer(), messageKey(root.field("title")), messageKey(root.field("text")),
				messageKey(root.field("hint")), itemCounts(root.field("reward")),
				root.listOr("codex", ContentBinder::reference),
				root.optionalField("event").map((e) -> e.parse(Quest.Event::fromJson)).orElse(null), run,
				root.listOr("requires", ContentBinder::contentId),
				root.optionalField("icon").map(ContentBinder::contentId).orElse(null),
				root.optionalField("subject").map(ContentBinder::contentId).orElse(null)));
	}

	static Snippet bindSnippet(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// model is optional and null when absent. rarity is required and converted through
		// Snippet.Rarity.fromJson.
		return root.build(() -> new Snippet(root.field("schemaVersion").integer(), contentId(root.field("id")),
				messageKey(root.field("title")), messageKey(root.field("text")),
				root.optionalField("model").map(ContentBinder::contentId).orElse(null),
				root.field("rarity").parse(Snippet.Rarity::fromJson)));
	}

	private static Quest.Run run(JsonCursor cursor) {
		// L'arène d'une quête est donnée en ligne, sous la même forme qu'un
		// document d'arène.
		Arena arena = arena(cursor.field("arena"));
		// max_ticks defaults to 1 200 and inventory defaults to an empty map. objectives go
		// through the same binder that missions use.
		return cursor.build(() -> new Quest.Run(contentId(cursor.field("model")), contentId(cursor.field("profile")),
				cursor.field("reference").string(),
				cursor.optionalField("inventory").map(ContentBinder::itemCounts).orElse(Map.of()),
				cursor.integerOr("max_ticks", 1_200), cursor.field("objectives").list(ContentBinder::objective),
				arena));
	}

	/**
	 * Liaison d'une disposition en couches : une palette de symboles d'un seul
	 * caractère et des couches de lignes.
	 */
	private static Arena.Layout layout(JsonCursor cursor) {
		// Palette keys must be exactly one UTF-16 char, so "ab" is rejected. A character outside
		// the Basic Multilingual Plane is rejected too, since its length is 2. The error is
		// reported at the pointer of the entry's value.
		Map<Character, BlockState> palette = new LinkedHashMap<>();
		for (var entry : cursor.field("palette").properties()) {
			String symbol = entry.getKey();
			if (symbol.length() != 1)
				throw new JsonCursor.BindException(entry.getValue().pointer(),
						"Palette symbols are single characters, got '" + symbol + "'");
			palette.put(symbol.charAt(0), entry.getValue().parse(BlockState::of));
		}
		// Layers are a list of lists of strings, one inner list of rows per layer. The rows are
		// not checked against the palette here.
		List<List<String>> layers = cursor.field("layers")
				.list((layer) -> layer.list(JsonCursor::string));
		return cursor.build(() -> new Arena.Layout(palette, layers));
	}

	// === profil de langage ===================================================

	static LanguageProfileData bindProfile(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// An absent unlocks or alternatives object leaves an empty map. Both maps keep document
		// order.
		Map<String, ContentId> unlocks = new LinkedHashMap<>();
		root.optionalField("unlocks").ifPresent((u) -> u.properties()
				.forEach((entry) -> unlocks.put(entry.getKey(), contentId(entry.getValue()))));
		Map<String, String> alternatives = new LinkedHashMap<>();
		root.optionalField("alternatives").ifPresent((a) -> a.properties()
				.forEach((entry) -> alternatives.put(entry.getKey(), entry.getValue().string())));
		// extends is optional and null when absent; features, headers and functions are required
		// lists.
		return root.build(() -> new LanguageProfileData(root.field("schemaVersion").integer(),
				contentId(root.field("id")), root.optionalField("extends").map(ContentBinder::contentId).orElse(null),
				root.field("features").list(JsonCursor::string), root.field("headers").list(JsonCursor::string),
				root.field("functions").list(JsonCursor::string), unlocks, alternatives));
	}

	// === arbre de compétences ================================================

	static SkillTreeNode bindSkillNode(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// An absent unlocks object yields SkillTreeNode.Unlocks.NONE.
		SkillTreeNode.Unlocks unlocks = root.optionalField("unlocks")
				.map((u) -> new SkillTreeNode.Unlocks(u.listOr("features", JsonCursor::string),
						u.listOr("headers", JsonCursor::string), u.listOr("functions", JsonCursor::string),
						u.listOr("codex", ContentBinder::contentId),
						u.listOr("recipes", ContentBinder::contentId)))
				.orElse(SkillTreeNode.Unlocks.NONE);
		return root.build(() -> new SkillTreeNode(root.field("schemaVersion").integer(), contentId(root.field("id")),
				root.field("tree").parse(SkillTreeNode.Tree::fromJson), messageKey(root.field("title")),
				root.field("cost").integer(), root.listOr("prerequisites", ContentBinder::contentId), unlocks));
	}

	// === entrée de codex =====================================================

	static CodexEntry bindCodexEntry(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// sections is read with field, and each of idea, example, pitfalls and real_world is
		// converted to a message key.
		JsonCursor sections = root.field("sections");
		return root.build(() -> new CodexEntry(root.field("schemaVersion").integer(), contentId(root.field("id")),
				messageKey(root.field("title")), messageKey(root.field("body")),
				new CodexEntry.Sections(messageKey(sections.field("idea")), messageKey(sections.field("example")),
						messageKey(sections.field("pitfalls")), messageKey(sections.field("real_world"))),
				root.optionalField("example_file").map(JsonCursor::string).orElse(null),
				root.listOr("related_nodes", ContentBinder::contentId),
				root.optionalField("expected_output").map(JsonCursor::string).orElse(null)));
	}

	static Dialogue bindDialogue(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		// skippable defaults to true.
		return root.build(() -> new Dialogue(root.field("schemaVersion").integer(), contentId(root.field("id")),
				root.field("speaker").parse(Dialogue.Speaker::fromJson),
				root.field("lines").list(ContentBinder::messageKey), root.boolOr("skippable", true)));
	}

	// === automate ============================================================

	static AutomatonDefinition bindAutomaton(JsonNode document) {
		JsonCursor root = JsonCursor.root(document);
		JsonCursor hardware = root.field("hardware");
		// ram_kib is turned into bytes with a long multiply, so 64 becomes 65 536 without any risk
		// of int overflow. cpu_tier is mapped through CpuTier.of.
		return root.build(() -> new AutomatonDefinition(root.field("schemaVersion").integer(),
				contentId(root.field("id")), messageKey(root.field("display")),
				new AutomatonModel.Hardware(
						CpuTier.of(hardware.field("cpu_tier").integer()),
						hardware.field("ram_kib").longInteger() * 1024L, hardware.field("sensor_radius").integer(),
						hardware.field("antenna_range").integer()),
				root.field("inventory_slots").integer(), root.field("functions").list(JsonCursor::string),
				root.listOr("visual_states", JsonCursor::string)));
	}

	// === communs =============================================================

	private static ContentId contentId(JsonCursor cursor) {
		// Identifiers, message keys and references are all converted through the cursor's parse
		// method.
		return cursor.parse(ContentId::parse);
	}

	private static MessageKey messageKey(JsonCursor cursor) {
		return cursor.parse(MessageKey::new);
	}

	private static ContentReference reference(JsonCursor cursor) {
		return cursor.parse(ContentReference::parse);
	}

	/** Une coordonnée de pack est un triplet [x, y, z]. */
	private static BlockPos vec3(JsonCursor cursor) {
		// Exactly three elements are required. An array such as [1, 2] or [1, 2, 3, 4] fails at
		// the array's pointer, and each element is read as an integer.
		List<JsonCursor> elements = cursor.elements();
		if (elements.size() != 3)
			throw new JsonCursor.BindException(cursor.pointer(), "Expected [x, y, z]");
		return new BlockPos(elements.get(0).integer(), elements.get(1).integer(),
				elements.get(2).integer());
	}

	/** Une table item-vers-quantité ; les clés sont des {@link ContentId}. */
	private static Map<ContentId, Integer> itemCounts(JsonCursor cursor) {
		// Keys are parsed as ContentId. An IllegalArgumentException from a key becomes a
		// BindException at the value's pointer, with "Invalid item" used when the cause has no
		// message. Entry order is kept.
		Map<ContentId, Integer> counts = new LinkedHashMap<>();
		for (var entry : cursor.properties()) {
			ContentId item;
			try {
				item = ContentId.parse(entry.getKey());
			} catch (IllegalArgumentException cause) {
				throw new JsonCursor.BindException(entry.getValue().pointer(),
						cause.getMessage() == null ? "Invalid item" : cause.getMessage());
			}
			counts.put(item, entry.getValue().integer());
		}
		return counts;
	}
}
