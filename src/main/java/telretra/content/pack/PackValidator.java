/*
 * Validates a loaded content pack and gathers every rule violation as a ContentProblem instead of
 * stopping at the first one. validate clears the shared problem list and runs one rule per arena,
 * mission, profile, skill node, automaton, Codex entry, quest, snippet and dialogue. It then runs
 * the rules that span missions (chapter variety and size, reachability, examinations, unique
 * positions) and a cycle search over four dependency graphs. Each rule appends through error or
 * ContentProblem.warning, naming the object's JSON file from fileOf and a slash path inside it.
 * Sorting and removing duplicates happen only at the end, so the rules can run and report in any
 * order.
 */
package telretra.content.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.StarCondition;
import telretra.content.model.Target;
import telretra.content.schema.ContentKind;
import telretra.content.world.BlockPos;
import telretra.content.world.Crops;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;

/**
 * Checks a loaded pack: references, unknown features, API function coverage
 * for every automaton, display keys, anti-solutions, cycles, message-key
 * existence and the structure of official chapters. Reports every problem it
 * finds, sorted.
 */
public final class PackValidator {

	/**
	 * Minimum anti-solution count per mission.
	 */
	public static final int MIN_ANTI_SOLUTIONS = 3;

	/**
	 * Namespace of official content. Third-party packs are not held to the
	 * structure of official chapters.
	 */
	public static final String OFFICIAL_NAMESPACE = "telretra";

	/**
	 * Required hint count of an official mission.
	 */
	public static final int OFFICIAL_HINTS = 3;

	/**
	 * Distinct mission types a chapter uses.
	 */
	public static final int CHAPTER_TYPES = 3;

	/**
	 * Minimum size of an official chapter.
	 */
	public static final int CHAPTER_MIN = 6;

	/**
	 * Maximum size of an official chapter.
	 */
	public static final int CHAPTER_MAX = 10;

	/**
	 * Minimum source length of an examination reference.
	 */
	public static final int EXAMINATION_MIN_LINES = 150;

	/**
	 * Draft marker text. Official anti-solution notes and official Codex bodies must not contain
	 * it, and draft-key errors quote it in their message.
	 */
	public static final String PEDAGOGY_MARKER = "TODO pedagogy";

	/**
	 * Longest quest id allowed.
	 */
	public static final int MAX_QUEST_ID = 128;

	/**
	 * Sections every official Codex entry must carry, per source locale.
	 */
	public static final Map<TelretraLocale, List<String>> CODEX_HEADINGS = Map.of(TelretraLocale.EN_US,
			List.of("## Idea", "## Example", "## Pitfalls", "## In the real world"), new TelretraLocale("fr_fr"),
			List.of("## Idée", "## Exemple", "## Pièges", "## Dans le monde réel"));

	/**
	 * What a quest may hand out from outside minecraft.
	 */
	private static final List<ContentId> TELRETRA_REWARDS = List.of(new ContentId("telretra", "code_scroll"),
			new ContentId("telretra", "program_disk"));

	/**
	 * Orders missions by chapter, then by order within the chapter. It ignores act, so callers
	 * apply it only to missions already grouped by act or by act and chapter.
	 */
	private static final Comparator<Mission> BY_ORDER = Comparator.comparingInt(Mission::chapter)
			.thenComparingInt(Mission::order);

	/**
	 * The pack that every rule reads. validate reads it again on each call, so a pack changed
	 * between calls is checked in its current state.
	 */
	private final ContentPack pack;
	/**
	 * Shared by every rule for the length of one validate call. Rules only ever append to it.
	 */
	private final List<ContentProblem> problems = new ArrayList<>();

	public PackValidator(ContentPack pack) {
		this.pack = pack;
	}

	/**
	 * Runs every rule and returns the problems, sorted and without duplicates.
	 */
	public List<ContentProblem> validate() {
		// Without this, a second call to validate would return the first call's problems as well.
		problems.clear();

		pack.arenas().values().forEach(this::validateArena);
		pack.missions().values().forEach(this::validateMission);
		// Converted once so that validateProfile can look up each profile's runtime form by id. A
		// profile missing from this map simply skips the lock check on its alternatives.
		var converted = ProfileConverter.convertAll(pack.profiles());
		pack.profiles().values().forEach(profile -> validateProfile(profile, converted));
		pack.skillNodes().values().forEach(this::validateSkillNode);
		pack.automata().values().forEach(this::validateAutomaton);
		pack.codexEntries().values().forEach(this::validateCodexEntry);
		pack.quests().values().forEach(this::validateQuest);
		pack.snippets().values().forEach(this::validateSnippet);
		pack.dialogues().values().forEach(dialogue -> {
			String file = fileOf(ContentKind.DIALOGUE, dialogue.id());
			String path = dialogue.id().path();
			// Draft checks on dialogue lines apply only to official intro dialogues. All other
			// dialogues get only the catalogue-key check.
			boolean officialIntro = official(dialogue.id()) && path.endsWith("_intro");

			for (int i = 0; i < dialogue.lines().size(); i++)
				checkText(file, "/lines/" + i, dialogue.lines().get(i), officialIntro);

			// Strips the suffix and looks for a mission in the same namespace, e.g.
			// telretra:a.b_intro looks for telretra:a.b. A missing mission is only a warning.
			if (path.endsWith("_intro") && !pack.missions()
					.containsKey(new ContentId(dialogue.id().namespace(),
							path.substring(0, path.length() - "_intro".length()))))
				problems.add(ContentProblem.warning(file, "/id", "Intro dialogue without a mission"));
		});

		// These rules compare missions with each other, so they run after every object has been
		// checked on its own. They only read the pack, so their relative order does not matter.
		chapterTypeVariety();
		chapterSize();
		reachability();
		examinations();
		uniquePositions();

		// Only MISSION references count as edges. Skill, codex and recipe references in requires
		// are not part of the mission graph.
		detectCycles(ContentKind.MISSION, pack.missions(),
				mission -> mission.requires().stream()
						.filter(reference -> reference.kind() == ContentReference.Kind.MISSION)
						.map(ContentReference::target).toList(),
				"requires");
		// A profile has at most one edge, to its parent, so any cycle here is a chain of extends
		// that loops back.
		detectCycles(ContentKind.LANGUAGE_PROFILE, pack.profiles(),
				profile -> profile.parent() == null ? List.<ContentId>of() : List.of(profile.parent()), "extends");
		detectCycles(ContentKind.SKILL_TREE_NODE, pack.skillNodes(), SkillTreeNode::prerequisites, "prerequisites");
		detectCycles(ContentKind.QUEST, pack.quests(), Quest::requires, "requires");

		// Sorting first and then passing through a LinkedHashSet keeps the sorted order and drops
		// later copies of equal problems. A rule that reports the same thing twice therefore shows
		// once.
		problems.sort(ContentProblem.ORDER);
		return List.copyOf(new LinkedHashSet<>(problems));
	}

	/**
	 * Whether an id belongs to the official namespace.
	 */
	private boolean official(ContentId id) {
		return id.namespace().equals(OFFICIAL_NAMESPACE);
	}

	/**
	 * A chapter of at least {@value #CHAPTER_TYPES} missions uses at least
	 * {@value #CHAPTER_TYPES} different mission types.
	 */
	private void chapterTypeVariety() {
		// Groups every mission in the pack, from any namespace, under an act.chapter key such as
		// "1.2". Missions of different namespaces with the same act and chapter fall into one
		// group.
		Map<String, List<Mission>> chapters = new LinkedHashMap<>();
		for (Mission mission : pack.missions().values())
			chapters.computeIfAbsent(mission.act() + "." + mission.chapter(), key -> new ArrayList<>()).add(mission);

		for (var chapter : chapters.entrySet()) {
			List<Mission> missions = chapter.getValue();
			long types = missions.stream().map(Mission::type).distinct().count();
			// Chapters with fewer missions than CHAPTER_TYPES are skipped. For example, 4 missions
			// using 2 types fail, and the error is filed on the first mission added to the group.
			if (missions.size() >= CHAPTER_TYPES && types < CHAPTER_TYPES)
				error(fileOf(ContentKind.MISSION, missions.getFirst().id()), "/type",
						"chapter " + chapter.getKey() + " uses " + types + " mission types, at least " + CHAPTER_TYPES
								+ " expected");
		}
	}

	/**
	 * Whether {@code mission} declares a requires: edge to {@code id}.
	 */
	private static boolean requiresMission(Mission mission, ContentId id) {
		// Only MISSION references count, so a skill or codex reference to the same id does not
		// match.
		return mission.requires().stream()
				.anyMatch(r -> r.kind() == ContentReference.Kind.MISSION && r.target().equals(id));
	}

	/**
	 * Official missions grouped by act and chapter.
	 */
	private Map<String, List<Mission>> officialChapters() {
		// Same act.chapter key as chapterTypeVariety, but only official missions are grouped. The
		// LinkedHashMap keeps the order in which chapters are first seen.
		Map<String, List<Mission>> chapters = new LinkedHashMap<>();
		for (Mission mission : pack.missions().values())
			if (official(mission.id()))
				chapters.computeIfAbsent(mission.act() + "." + mission.chapter(), key -> new ArrayList<>())
						.add(mission);
		return chapters;
	}

	/**
	 * Official chapters hold {@value #CHAPTER_MIN} to {@value #CHAPTER_MAX} missions.
	 */
	private void chapterSize() {
		for (var chapter : officialChapters().entrySet()) {
			List<Mission> missions = chapter.getValue();
			// A chapter that holds nothing but one examination is exempt, because examinations
			// must sit alone in their chapter.
			if (missions.size() == 1 && examination(missions.getFirst()))
				continue;

			// Every group holds at least one mission, so orElseThrow cannot fail. The problem is
			// filed on the chapter's lowest-ordered mission.
			Mission first = missions.stream().min(BY_ORDER).orElseThrow();
			String file = fileOf(ContentKind.MISSION, first.id());
			String prefix = "Chapter " + chapter.getKey() + " has " + missions.size() + " missions, ";
			// Too few missions is only a warning; too many is an error.
			if (missions.size() < CHAPTER_MIN)
				problems.add(ContentProblem.warning(file, "/order", prefix + "at least " + CHAPTER_MIN + " expected"));
			else if (missions.size() > CHAPTER_MAX)
				error(file, "/order", prefix + "at most " + CHAPTER_MAX + " allowed");
		}
	}

	/**
	 * Every official mission of an act must be reachable, through requires: and
	 * side_step:, from the act's first in-sequence mission.
	 */
	private void reachability() {
		// Official missions only, grouped by act number, so no namespace mixing can occur here.
		Map<Integer, List<Mission>> acts = new LinkedHashMap<>();
		for (Mission mission : pack.missions().values())
			if (official(mission.id()))
				acts.computeIfAbsent(mission.act(), key -> new ArrayList<>()).add(mission);

		for (var act : acts.entrySet()) {
			List<Mission> missions = act.getValue();
			// Missions that serve as some mission's side-step cannot be the start of an act. A
			// mission naming itself as side-step is left out, so it is not excluded from starting.
			Set<ContentId> sideSteps = new HashSet<>();
			for (Mission mission : missions) {
				ContentId sideStep = mission.sideStep();
				if (sideStep != null && !sideStep.equals(mission.id()))
					sideSteps.add(sideStep);
			}

			Set<ContentId> reached = new HashSet<>();
			// Starts from the lowest chapter and order among missions that are not side-steps. If
			// every mission is a side-step, the act's first-listed mission is used instead.
			List<Mission> frontier = new ArrayList<>(List
					.of(missions.stream().filter(mission -> !sideSteps.contains(mission.id())).min(BY_ORDER)
							.orElse(missions.getFirst())));
			// Stack-based depth-first walk. From each mission it follows its side-step and every
			// mission that requires it. For example, from start A it reaches B when B requires A,
			// and C when C is A's side-step.
			while (!frontier.isEmpty()) {
				Mission from = frontier.removeLast();
				// A mission already reached is skipped, so cycles in requires do not loop forever.
				if (!reached.add(from.id()))
					continue;
				for (Mission to : missions)
					if (to.id().equals(from.sideStep()) || requiresMission(to, from.id()))
						frontier.add(to);
			}

			for (Mission mission : missions)
				if (!reached.contains(mission.id()))
					error(fileOf(ContentKind.MISSION, mission.id()), "/requires",
							"Mission is unreachable from the first mission of act " + act.getKey());
		}
	}

	/**
	 * Per act and namespace: at most one examination, alone in its chapter, one
	 * chapter above the act's last chapter of other missions; it must require
	 * every mission of the chapter before unless a side-step leads to it; its
	 * reference must hold at least {@value #EXAMINATION_MIN_LINES} source lines;
	 * it needs a function_tests objective and a constraint objective.
	 */
	private void examinations() {
		// Keyed by namespace and act, e.g. "telretra:1", so this rule applies to third-party
		// namespaces too. Side-steps are gathered across all namespaces.
		Map<String, List<Mission>> acts = new LinkedHashMap<>();
		Set<ContentId> sideSteps = new HashSet<>();
		for (Mission mission : pack.missions().values()) {
			acts.computeIfAbsent(mission.id().namespace() + ":" + mission.act(), key -> new ArrayList<>())
					.add(mission);
			if (mission.sideStep() != null)
				sideSteps.add(mission.sideStep());
		}

		for (List<Mission> missions : acts.values()) {
			// Sorted by id so that the examination kept as the act's only one is the same on every
			// run.
			List<Mission> exams = missions.stream().filter(PackValidator::examination)
					.sorted(Comparator.comparing(Mission::id)).toList();
			// Highest chapter among the act's other missions, or 0 when there are none. With other
			// missions in chapters 1 to 4, the examination must be in chapter 5.
			int last = missions.stream().filter(mission -> !examination(mission)).mapToInt(Mission::chapter).max()
					.orElse(0);

			for (Mission exam : exams) {
				String file = fileOf(ContentKind.MISSION, exam.id());
				String chapter = exam.act() + "." + exam.chapter();

				// Every examination after the first gets only this error and skips the remaining
				// checks.
				if (!exam.id().equals(exams.getFirst().id())) {
					error(file, "/type", "Act " + exam.act() + " already has the examination '"
							+ exams.getFirst().id() + "'");
					continue;
				}
				// When other missions share the chapter, the chapter-position check is skipped, so
				// only one chapter error is reported.
				if (missions.stream().anyMatch(o -> !examination(o) && o.chapter() == exam.chapter()))
					error(file, "/chapter",
							"An examination must be alone in its chapter, chapter " + chapter + " has others");
				else if (exam.chapter() != last + 1)
					error(file, "/chapter", "An examination must be in chapter " + exam.act() + "." + (last + 1)
							+ ", one above the act's last chapter, not " + chapter);

				// Mission ids of the chapter just below the examination's own, leaving out any
				// mission that is some mission's side-step, and keeping those the examination does
				// not require. They are sorted so the message is stable.
				List<ContentId> missing = missions.stream()
						.filter(m -> m.chapter() == exam.chapter() - 1 && !sideSteps.contains(m.id()))
						.map(Mission::id).filter(id -> !requiresMission(exam, id)).sorted().toList();
				if (!missing.isEmpty())
					error(file, "/requires", "An examination must require every mission of chapter " + exam.act()
							+ "." + (exam.chapter() - 1) + " but its side-steps, missing: " + missing);

				examinationReference(file, exam);

				if (exam.objectives().stream().noneMatch(o -> o instanceof Objective.FunctionTests))
					error(file, "/objectives", "An examination needs a function_tests objective");
				if (exam.objectives().stream().noneMatch(PackValidator::constrains))
					error(file, "/objectives", "An examination needs a constraint objective: max_cycles, max_memory, "
							+ "max_lines, required_constructs, forbidden_constructs, no_ub or invariants");
			}
		}
	}

	/**
	 * An examination reference holds at least {@value #EXAMINATION_MIN_LINES}
	 * source lines.
	 */
	private void examinationReference(String file, Mission exam) {
		// A missing or non-file reference is left alone here because validateMission reports it
		// through checkFile for every mission, this examination included.
		Path contentRoot = pack.contentRoot(exam.id().namespace());
		Path reference = ContentPackLoader.resolveContentFile(contentRoot, exam.tests().reference());
		if (reference == null || !Files.isRegularFile(reference))
			return;

		try {
			// The line count comes from Compiler.sourceLines, so only what that method counts as
			// source lines reaches the minimum.
			int lines = telretra.lang.compile.Compiler.sourceLines(Files.readString(reference, StandardCharsets.UTF_8));
			if (lines < EXAMINATION_MIN_LINES)
				error(file, "/tests/reference", "An examination reference needs at least " + EXAMINATION_MIN_LINES
						+ " source lines, found " + lines);
		} catch (IOException error) {
			error(file, "/tests/reference", "Unreadable file '" + exam.tests().reference() + "'");
		}
	}

	private static boolean examination(Mission mission) {
		return mission.type() == Mission.Type.EXAMINATION;
	}

	/**
	 * Whether {@code objective} is a constraint.
	 */
	private static boolean constrains(Objective objective) {
		// Must match the list of objective types named in the error message in examinations.
		return objective instanceof Objective.MaxCycles || objective instanceof Objective.MaxMemory
				|| objective instanceof Objective.MaxLines || objective instanceof Objective.RequiredConstructs
				|| objective instanceof Objective.ForbiddenConstructs
				|| objective instanceof Objective.NoUndefinedBehaviour
				|| objective instanceof Objective.Invariants;
	}

	/**
	 * Within a namespace, no chapter holds two missions at one order.
	 */
	private void uniquePositions() {
		// Key of namespace, act, chapter and order, e.g. "telretra:1.2.3". The first mission to
		// claim a key is remembered.
		Map<String, ContentId> taken = new HashMap<>();

		// Going in id order makes the smaller id the reported holder, whatever order the pack's
		// map iterates in.
		List<Mission> missions = pack.missions().values().stream().sorted(Comparator.comparing(Mission::id)).toList();
		for (Mission mission : missions) {
			String chapter = mission.act() + "." + mission.chapter();
			ContentId first = taken.putIfAbsent(
					mission.id().namespace() + ":" + chapter + "." + mission.order(), mission.id());
			if (first != null)
				error(fileOf(ContentKind.MISSION, mission.id()), "/order", "Order " + mission.order()
						+ " of chapter " + chapter + " is already used by mission '" + first + "'");
		}
	}

	private void validateArena(Arena arena) {
		// The name is reserved for the arena bounds, so a declared region with this name is
		// rejected.
		if (arena.regions().containsKey("area"))
			error(fileOf(ContentKind.ARENA, arena.id()), "/regions/area",
					"Region name 'area' is reserved for the arena bounds");

		// Only arenas with an embedded layout are checked, one block of its pattern at a time.
		arena.embeddedLayout().map(Arena.Layout::pattern).ifPresent(pattern -> pattern.blocks().forEach((pos, state) -> {
			// Only wheat gets a light value from the layout; every other block is given MIN_LIGHT
			// and so passes. The pointer names the y layer and z row of the block.
			int light = state.id().equals(Crops.WHEAT) ? Crops.layoutLight(pattern, pos) : Crops.MIN_LIGHT;
			if (light < Crops.MIN_LIGHT)
				error(fileOf(ContentKind.ARENA, arena.id()), "/layout/layers/" + pos.y() + "/" + pos.z(),
						"Crop at " + pos + " gets block light " + light
								+ " from the layout's light sources, below the " + Crops.MIN_LIGHT + " it needs to stay planted (the arena has no sky light)");
		}));
	}

	private void validateMission(Mission mission) {
		String file = fileOf(ContentKind.MISSION, mission.id());
		Path contentRoot = pack.contentRoot(mission.id().namespace());
		// Official missions also need exactly OFFICIAL_HINTS hints and an intro dialogue, and
		// their texts must have no draft keys.
		boolean official = official(mission.id());

		checkText(file, "/title", mission.title(), official);
		checkText(file, "/brief", mission.brief(), official);
		for (int i = 0; i < mission.hints().size(); i++)
			checkText(file, "/hints/" + i, mission.hints().get(i), official);
		if (official && mission.hints().size() != OFFICIAL_HINTS)
			error(file, "/hints", "Official mission needs " + OFFICIAL_HINTS + " hints, found " + mission.hints().size());

		ContentId intro = Dialogue.introOf(mission.id());
		if (official && !pack.dialogues().containsKey(intro))
			error(file, "/id", "Official mission needs the intro dialogue '" + intro + "'");

		checkReferences(file, "/requires", mission.requires());
		checkReferences(file, "/unlocks", mission.unlocks());
		// Counts SKILL references among unlocks; more than one is an error. References of other
		// kinds are not limited.
		long nodes = mission.unlocks().stream().filter(r -> r.kind() == ContentReference.Kind.SKILL).count();
		if (nodes > 1)
			error(file, "/unlocks", "Mission unlocks " + nodes + " skill nodes, at most 1 expected");

		for (int i = 0; i < mission.curriculum().size(); i++) {
			String tag = mission.curriculum().get(i);
			// Linear scan of the pack's curriculum for each tag, matching notion ids exactly.
			if (pack.curriculum().stream().noneMatch(notion -> notion.id().equals(tag)))
				error(file, "/curriculum/" + i, "Unknown curriculum notion '" + tag + "'");
		}

		if (!pack.profiles().containsKey(mission.languageProfile()))
			error(file, "/language_profile", "Unknown language profile '" + mission.languageProfile() + "'");

		Arena arena = pack.arenas().get(mission.arena().template());
		if (arena == null)
			error(file, "/arena/template", "Unknown arena '" + mission.arena().template() + "'");
		else
			checkArenaFit(file, arena, mission, UnaryOperator.identity());

		for (int i = 0; i < mission.bots().size(); i++) {
			Mission.Bot bot = mission.bots().get(i);
			String pointer = "/bots/" + i;
			AutomatonDefinition model = pack.automata().get(bot.type());
			if (model == null)
				error(file, pointer + "/type", "Unknown automaton '" + bot.type() + "'");
			else
				try {
					// Used only for its IllegalArgumentException when the starting items do not
					// fit the model's slots; the built inventory is discarded.
					Inventory.of(model.inventorySlots(), bot.inventory());
				} catch (IllegalArgumentException e) {
					error(file, pointer + "/inventory",
							"Starting inventory does not fit " + model.inventorySlots() + " slots of 64");
				}
			if (bot.start() != null)
				checkFile(file, pointer + "/start", contentRoot, bot.start());
		}

		for (int i = 0; i < mission.objectives().size(); i++) {
			Objective objective = mission.objectives().get(i);
			String pointer = "/objectives/" + i;
			// A pattern switch statement with no default must cover every case, so adding an
			// Objective type means adding a case here. Types with empty bodies need no
			// cross-reference check.
			switch (objective) {
			case Objective.RegionMatches regionMatches -> {
				if (!pack.targets().containsKey(regionMatches.target()))
					error(file, pointer + "/target", "Unknown target '" + regionMatches.target() + "'");
			}
			case Objective.RequiredConstructs required -> checkConstructs(file, pointer + "/features", required.features());
			case Objective.ForbiddenConstructs forbidden -> checkConstructs(file, pointer + "/features", forbidden.features());
			case Objective.FunctionTests tests -> {
				checkCases(file, pointer + "/visible", tests.visible());
				checkCases(file, pointer + "/hidden", tests.hidden());

				// The check runs once per function_tests objective, so a mission with two of them
				// and no objective that main drives gets the error twice.
				if (mission.objectives().stream().noneMatch(PackValidator::drivenByMain))
					error(file, pointer, "function_tests needs an objective main drives: region_matches, "
							+ "chest_contains, entity_present, entity_absent, console_output or bot_inventory");
			}
			case Objective.ChestContains ignored -> {
			}
			case Objective.EntityPresent ignored -> {
			}
			case Objective.EntityAbsent ignored -> {
			}
			case Objective.MaxCycles ignored -> {
			}
			case Objective.MaxMemory ignored -> {
			}
			case Objective.MaxLines ignored -> {
			}
			case Objective.NoUndefinedBehaviour ignored -> {
			}
			case Objective.Invariants ignored -> {
			}
			case Objective.BotInventory ignored -> {
			}
			case Objective.ConsoleOutput console -> {
				// Only the upper bound is checked against the mission's bot count.
				if (console.bot() >= mission.bots().size())
					error(file, pointer + "/bot",
							"Bot index " + console.bot() + " but the mission has " + mission.bots().size());
			}
			}
		}

		List<String> protectedRegions = mission.constraints().protectedRegions();
		if (!protectedRegions.isEmpty() && !mission.arena().resetOnRetry())
			error(file, "/constraints/protected_regions", "Protected regions need reset_on_retry");

		Set<String> variantIds = new HashSet<>();
		for (int i = 0; i < mission.variants().size(); i++) {
			Mission.Variant variant = mission.variants().get(i);
			if (!variantIds.add(variant.id()))
				error(file, "/variants/" + i + "/id", "Duplicate variant id '" + variant.id() + "'");
			ContentId variantArena = variant.arena();
			if (variantArena != null) {
				String pointer = "/variants/" + i + "/arena";
				Arena target = pack.arenas().get(variantArena);
				if (target == null)
					error(file, pointer, "Unknown arena '" + variantArena + "'");
				else {
					// Every problem checkArenaFit finds in a variant's arena is filed under the
					// variant's arena pointer, whatever detail it came from.
					checkArenaFit(file, target, mission, ignored -> pointer);
					if (target.embeddedLayout().isEmpty())
						error(file, pointer, "Variant arena needs an embedded layout");
				}
			}
		}
		// allMatch is true on an empty list, so a mission with no variants at all also gets this
		// error.
		if (mission.variants().stream().allMatch(Mission.Variant::hidden))
			error(file, "/variants", "A mission needs at least one visible variant");

		ContentId sideStep = mission.sideStep();
		Mission stepped = sideStep == null ? null : pack.missions().get(sideStep);
		// The else-if chain reports at most one side-step error, checking self-reference first,
		// then an unknown id, then a side-step that requires its parent.
		if (sideStep != null && sideStep.equals(mission.id()))
			error(file, "/side_step", "A mission cannot be its own side-step");
		else if (sideStep != null && stepped == null)
			error(file, "/side_step", "Unknown mission '" + sideStep + "'");
		else if (stepped != null && requiresMission(stepped, mission.id()))
			error(file, "/side_step", "A side-step cannot require its parent");

		// Each star condition is walked as a tree so every construct id inside And, Or and Not
		// gets checked.
		for (int i = 0; i < mission.stars().size(); i++)
			checkConstruct(file, "/stars/" + i + "/cond", mission.stars().get(i).condition());

		checkFile(file, "/tests/reference", contentRoot, mission.tests().reference());
		List<Mission.AntiSolution> anti = mission.tests().anti();
		if (anti.size() < MIN_ANTI_SOLUTIONS)
			error(file, "/tests/anti",
					"A mission needs at least " + MIN_ANTI_SOLUTIONS + " anti-solutions, found " + anti.size());
		for (int i = 0; i < anti.size(); i++) {
			checkFile(file, "/tests/anti/" + i + "/file", contentRoot, anti.get(i).file());
			String code = anti.get(i).code();
			// A code is optional. When present, it must be a known DiagnosticCode id.
			if (code != null && DiagnosticCode.byId(code).isEmpty())
				error(file, "/tests/anti/" + i + "/code", "Unknown diagnostic code '" + code + "'");
			if (official && anti.get(i).note().contains(PEDAGOGY_MARKER))
				error(file, "/tests/anti/" + i + "/note", "Anti-solution note is still a draft ('" + PEDAGOGY_MARKER + "')");
			MessageKey explanation = anti.get(i).explanation();
			// An explanation is optional for third-party anti-solutions but required for official
			// ones.
			if (explanation != null)
				checkText(file, "/tests/anti/" + i + "/explanation", explanation, official);
			else if (official)
				error(file, "/tests/anti/" + i + "/explanation", "Official anti-solution needs an explanation");
		}
	}

	private void validateProfile(LanguageProfileData profile, Map<ContentId, LanguageProfile> converted) {
		String file = fileOf(ContentKind.LANGUAGE_PROFILE, profile.id());
		ContentId parent = profile.parent();
		if (parent != null && !pack.profiles().containsKey(parent))
			error(file, "/extends", "Unknown parent profile '" + parent + "'");

		for (var unlock : profile.unlocks().entrySet()) {
			if (!pack.profiles().containsKey(unlock.getValue()))
				error(file, "/unlocks/" + unlock.getKey(), "Unknown profile '" + unlock.getValue() + "'");

			String key = unlock.getKey();
			// An unlock key may name a language feature, a known header or a known function. Its
			// value must be an existing profile.
			if (LanguageFeature.byId(key).isEmpty() && !ProfileConverter.isKnownHeader(key)
					&& !ProfileConverter.isKnownFunction(key))
				error(file, "/unlocks/" + key, "Unknown feature, header or function '" + key + "'");
		}
		for (int i = 0; i < profile.features().size(); i++) {
			String feature = profile.features().get(i);
			if (LanguageFeature.byId(feature).isEmpty())
				error(file, "/features/" + i, "Unknown language feature '" + feature + "'");
		}
		for (int i = 0; i < profile.headers().size(); i++) {
			String header = profile.headers().get(i);
			if (!ProfileConverter.isKnownHeader(header))
				error(file, "/headers/" + i, "Unknown header '" + header + "'");
		}
		for (int i = 0; i < profile.functions().size(); i++) {
			String function = profile.functions().get(i);
			if (!ProfileConverter.isKnownFunction(function))
				error(file, "/functions/" + i, "Unknown function '" + function + "'");
		}

		// The suggested feature of an alternative must be allowed in this profile.
		var runtime = converted.get(profile.id());
		for (var alternative : profile.alternatives().entrySet()) {
			String pointer = "/alternatives/" + alternative.getKey();
			if (LanguageFeature.byId(alternative.getKey()).isEmpty())
				error(file, pointer, "Unknown language feature '" + alternative.getKey() + "'");
			var suggested = LanguageFeature.byId(alternative.getValue());
			if (suggested.isEmpty())
				error(file, pointer, "Unknown language feature '" + alternative.getValue() + "'");
			else if (runtime != null && !runtime.allows(suggested.get()))
				error(file, pointer, "Alternative '" + alternative.getValue() + "' is locked in this profile");
		}
	}

	/**
	 * Checks the automaton against the fixed API list that ProfileConverter keeps for its id, in
	 * both directions.
	 */
	private void validateAutomaton(AutomatonDefinition automaton) {
		String file = fileOf(ContentKind.AUTOMATON, automaton.id());

		// The display key is derived from the id, and any other value is an error.
		String displayKey = AutomatonDefinition.displayKeyOf(automaton.id());
		if (!automaton.display().value().equals(displayKey))
			error(file, "/display", "Display key must be '" + displayKey + "' (quoted by E3000)");

		// Functions not in the list are reported one by one at their index. Functions in the list
		// but not declared are reported together in a single problem.
		List<String> expected = ProfileConverter.functionsOf(automaton.id());
		for (int i = 0; i < automaton.functions().size(); i++) {
			String function = automaton.functions().get(i);
			if (!expected.contains(function))
				error(file, "/functions/" + i,
						"Function '" + function + "' is not an API function of " + automaton.id());
		}
		// Copied so that removeAll does not change the list returned by ProfileConverter.
		// removeAll drops every occurrence of each declared function.
		List<String> missing = new ArrayList<>(expected);
		missing.removeAll(automaton.functions());
		if (!missing.isEmpty())
			error(file, "/functions", "Missing API functions of " + automaton.id() + ": " + missing);
	}

	private void validateSkillNode(SkillTreeNode node) {
		String file = fileOf(ContentKind.SKILL_TREE_NODE, node.id());
		// Skill node titles get only the catalogue-key check, never the draft check.
		checkKey(file, "/title", node.title());

		for (int i = 0; i < node.prerequisites().size(); i++) {
			ContentId prerequisite = node.prerequisites().get(i);
			if (!pack.skillNodes().containsKey(prerequisite))
				error(file, "/prerequisites/" + i, "Unknown skill node '" + prerequisite + "'");
		}
		for (int i = 0; i < node.unlocks().codex().size(); i++) {
			ContentId codex = node.unlocks().codex().get(i);
			if (!pack.codexEntries().containsKey(codex))
				error(file, "/unlocks/codex/" + i, "Unknown codex entry '" + codex + "'");
		}
	}

	private void validateQuest(Quest quest) {
		String file = fileOf(ContentKind.QUEST, quest.id());
		// Quest and snippet texts pass true, so draft keys are rejected in every namespace, not
		// only the official one.
		checkText(file, "/title", quest.title(), true);
		checkText(file, "/text", quest.text(), true);
		checkText(file, "/hint", quest.hint(), true);
		if (quest.id().toString().length() > MAX_QUEST_ID)
			error(file, "/id", "A quest id is at most " + MAX_QUEST_ID + " characters");

		// Order must be unique across all quests of every namespace. Only the quest whose id is
		// larger reports a clash, naming a smaller-id quest that holds the order.
		pack.quests().values().stream()
				.filter(other -> other.order() == quest.order() && other.id().compareTo(quest.id()) < 0)
				.findFirst().ifPresent(first -> error(file, "/order",
						"Order " + quest.order() + " is already used by quest '" + first.id() + "'"));

		for (int i = 0; i < quest.codex().size(); i++) {
			ContentReference grant = quest.codex().get(i);
			// The length check takes precedence, so an over-long grant is not also checked for
			// kind or existence.
			if (grant.toString().length() > MAX_QUEST_ID)
				error(file, "/codex/" + i, "A quest grant is at most " + MAX_QUEST_ID + " characters");
			else if (grant.kind() != ContentReference.Kind.CODEX)
				error(file, "/codex/" + i, "A quest grants codex: references only, got '" + grant + "'");
			else if (!pack.codexEntries().containsKey(grant.target()))
				error(file, "/codex/" + i, "Unknown codex entry '" + grant.target() + "'");
		}

		for (int i = 0; i < quest.requires().size(); i++) {
			ContentId required = quest.requires().get(i);
			if (!pack.quests().containsKey(required))
				error(file, "/requires/" + i, "Unknown quest '" + required + "'");
		}

		checkStacks(file, "/reward", quest.reward());
		// A subject is only allowed on an install quest.
		if (quest.subject() != null && quest.event() != Quest.Event.INSTALL)
			error(file, "/subject", "Only an install quest names a subject");

		Quest.Run run = quest.run();
		// A quest without a run has no compile, arena or objective checks.
		if (run == null)
			return;

		checkStacks(file, "/run/inventory", run.inventory());
		// SANDBOX skips both profile checks. Any other profile must exist, be official, and have a
		// path starting with "act1.ch".
		boolean sandbox = run.profile().equals(Quest.Run.SANDBOX);
		if (!sandbox && !pack.profiles().containsKey(run.profile()))
			error(file, "/run/profile", "Unknown language profile '" + run.profile() + "'");
		else if (!sandbox && (!official(run.profile()) || !run.profile().path().startsWith("act1.ch")))
			error(file, "/run/profile", "A quest compiles under an act-1 chapter profile (" + OFFICIAL_NAMESPACE
					+ ":act1.ch*) or " + Quest.Run.SANDBOX + ", not '" + run.profile() + "'");

		AutomatonDefinition model = pack.automata().get(run.model());
		if (model == null)
			error(file, "/run/model", "Unknown automaton '" + run.model() + "'");
		else
			try {
				Inventory.of(model.inventorySlots(), run.inventory());
			} catch (IllegalArgumentException e) {
				error(file, "/run/inventory",
						"Starting inventory does not fit " + model.inventorySlots() + " slots of 64");
			}

		checkFile(file, "/run/reference", pack.contentRoot(quest.id().namespace()), run.reference());

		// The embedded arena must use the quest's own id for both its id and its template.
		if (!run.arena().id().equals(quest.id()))
			error(file, "/run/arena/id", "Embedded arena id must be the quest id '" + quest.id() + "'");
		if (!run.arena().template().equals(quest.id()))
			error(file, "/run/arena/template", "Embedded arena template must be the quest id '" + quest.id() + "'");

		// Bot spawn problems are filed under "/run/arena/spawns". Every other pointer gets a
		// "/run" prefix, e.g. "/objectives/0/region" becomes "/run/objectives/0/region".
		checkArenaFit(file, run.arena(), run.asMission(quest), pointer -> pointer.startsWith("/bots/")
				? "/run/arena/spawns" : "/run" + pointer);

		for (int i = 0; i < run.objectives().size(); i++) {
			Objective objective = run.objectives().get(i);
			String pointer = "/run/objectives/" + i;
			switch (objective) {
			case Objective.RegionMatches regionMatches -> {
				if (!pack.targets().containsKey(regionMatches.target()))
					error(file, pointer + "/target", "Unknown target '" + regionMatches.target() + "'");
			}
			case Objective.EntityPresent ignored -> {
			}
			case Objective.EntityAbsent ignored -> {
			}
			case Objective.BotInventory ignored -> {
			}
			// Every objective type not listed above is rejected, so a new Objective type is
			// refused here until it gets its own case.
			default -> error(file, pointer, "A quest objective must be read from the world: region_matches, "
					+ "entity_present, entity_absent or bot_inventory, not " + objective.type());
			}
		}

		// A quest arena must fit one construction zone: at most 16 on every axis.
		BlockPos size = run.arena().size();
		if (size.x() > 16 || size.y() > 16 || size.z() > 16)
			error(file, "/run/arena/size", "Quest arena is " + size.x() + "x" + size.y() + "x" + size.z()
					+ ", at most 16 on every axis to fit one construction zone");
	}

	/**
	 * Checks items and counts of a quest starting or reward inventory.
	 */
	private void checkStacks(String file, String pointer, Map<ContentId, Integer> stacks) {
		// Only the quest reward may hold the two telretra items; a run inventory must hold
		// minecraft items only.
		boolean reward = pointer.equals("/reward");
		stacks.forEach((item, count) -> {
			// In the reward message the allowed items are joined with ", " before the first and "
			// or " between them.
			if (!item.namespace().equals("minecraft") && (!reward || !TELRETRA_REWARDS.contains(item)))
				error(file, pointer, "Item '" + item + "' is not a minecraft item" + (reward
						? TELRETRA_REWARDS.stream().map(ContentId::toString).collect(Collectors.joining(" or ", ", ", ""))
						: ""));
			// Each stack must hold 1 to 64 items, and zero or negative counts fail.
			if (count < 1 || count > 64)
				error(file, pointer, "Item '" + item + "' count " + count + " is not 1 to 64");
		});
	}

	private void validateCodexEntry(CodexEntry entry) {
		String file = fileOf(ContentKind.CODEX_ENTRY, entry.id());
		Path contentRoot = pack.contentRoot(entry.id().namespace());
		boolean official = official(entry.id());

		checkKey(file, "/title", entry.title());
		checkCodexBody(file, entry, official);
		checkKey(file, "/sections/idea", entry.sections().idea());
		checkKey(file, "/sections/example", entry.sections().example());
		checkKey(file, "/sections/pitfalls", entry.sections().pitfalls());
		checkKey(file, "/sections/real_world", entry.sections().realWorld());

		// An example file must exist. An official entry with an example also needs its expected
		// output.
		if (entry.exampleFile() != null) {
			checkFile(file, "/example_file", contentRoot, entry.exampleFile());
			if (official && entry.expectedOutput() == null)
				error(file, "/expected_output", "Official Codex example needs expected_output");
		}
		if (entry.expectedOutput() != null) {
			// expected_output without example_file is an error, yet the file it names is still
			// checked.
			if (entry.exampleFile() == null)
				error(file, "/expected_output", "expected_output needs example_file");
			checkFile(file, "/expected_output", contentRoot, entry.expectedOutput());
		}
		for (int i = 0; i < entry.relatedNodes().size(); i++) {
			ContentId node = entry.relatedNodes().get(i);
			if (!pack.skillNodes().containsKey(node))
				error(file, "/related_nodes/" + i, "Unknown skill node '" + node + "'");
		}
	}

	/**
	 * Every Codex body needs Markdown text per locale of {@link #CODEX_HEADINGS};
	 * an official one also needs the matching key, the required headings and no
	 * draft marker.
	 */
	private void checkCodexBody(String file, CodexEntry entry, boolean official) {
		String namespace = entry.id().namespace();
		MessageKey body = entry.body();
		// The body key of an official entry must be "codex." followed by the id path.
		if (official && !body.value().equals("codex." + entry.id().path()))
			error(file, "/body", "Official Codex body key must be 'codex." + entry.id().path() + "'");

		for (var headings : CODEX_HEADINGS.entrySet()) {
			String locale = headings.getKey().code();
			// Text is looked up for each locale in CODEX_HEADINGS. Map.of gives no set order, but
			// the final sort makes that order invisible.
			Optional<String> text = pack.texts(namespace).read(headings.getKey(), body);
			// Missing text is an error for every entry, official or not. There is no text to check
			// headings in, so the locale is skipped.
			if (text.isEmpty()) {
				error(file, "/body", "Codex body '" + body + "' has no " + locale + " Markdown under data/"
						+ namespace + "/text/" + locale + "/");
				continue;
			}
			if (!official)
				continue;

			// Each heading is a plain substring test, so it matches anywhere in the text, not only
			// at a line start.
			for (String heading : headings.getValue())
				if (!text.get().contains(heading))
					error(file, "/body", "Codex body '" + body + "' (" + locale + ") lacks '" + heading + "'");
			if (text.get().contains(PEDAGOGY_MARKER))
				error(file, "/body", "Codex body '" + body + "' (" + locale + ") is a stub ('" + PEDAGOGY_MARKER + "')");
		}
	}

	private void checkReferences(String file, String pointer, List<ContentReference> references) {
		for (int i = 0; i < references.size(); i++) {
			ContentReference reference = references.get(i);
			// A switch expression over the enum must cover every kind, so a new kind needs a case
			// here. Recipe references are always accepted.
			boolean known = switch (reference.kind()) {
			case MISSION -> pack.missions().containsKey(reference.target());
			case SKILL -> pack.skillNodes().containsKey(reference.target());
			case CODEX -> pack.codexEntries().containsKey(reference.target());
			case RECIPE -> true;
			};
			if (!known)
				error(file, pointer + "/" + i,
						"Unknown " + reference.kind().prefix() + " '" + reference.target() + "'");
		}
	}

	/**
	 * Whether spawns and regions of {@code mission} fit {@code arena}, with problem
	 * pointers built from {@code pointer}.
	 */
	private void checkArenaFit(String file, Arena arena, Mission mission, UnaryOperator<String> pointer) {
		// The pointer operator lets callers file problems under their own paths, as
		// validateMission does for variants and validateQuest for runs.
		for (int i = 0; i < mission.bots().size(); i++) {
			Mission.Bot bot = mission.bots().get(i);
			if (arena.spawn(bot.spawn()).isEmpty())
				error(file, pointer.apply("/bots/" + i + "/spawn"),
						"Unknown spawn point '" + bot.spawn() + "' in arena '" + arena.id() + "'");
		}

		for (int i = 0; i < mission.objectives().size(); i++) {
			String region = "/objectives/" + i + "/region";
			// Only objectives that name a region are checked against the arena; all others fall to
			// the empty default.
			switch (mission.objectives().get(i)) {
			case Objective.RegionMatches regionMatches -> {
				checkRegion(file, pointer.apply(region), arena, regionMatches.region());
				checkTarget(file, pointer.apply("/objectives/" + i + "/target"), arena, regionMatches);
			}
			case Objective.ChestContains contains ->
			checkRegion(file, pointer.apply(region), arena, contains.region());
			case Objective.EntityPresent present -> checkRegion(file, pointer.apply(region), arena, present.region());
			case Objective.EntityAbsent absent -> checkRegion(file, pointer.apply(region), arena, absent.region());
			default -> {
			}
			}
		}

		List<String> forbiddenRegions = mission.constraints().forbiddenRegions();
		for (int i = 0; i < forbiddenRegions.size(); i++)
			checkRegion(file, pointer.apply("/constraints/forbidden_regions/" + i), arena, forbiddenRegions.get(i));

		List<String> protectedRegions = mission.constraints().protectedRegions();
		for (int i = 0; i < protectedRegions.size(); i++)
			checkRegion(file, pointer.apply("/constraints/protected_regions/" + i), arena, protectedRegions.get(i));
		// Protected regions need an embedded layout, checked on each arena the mission is fitted
		// to.
		if (!protectedRegions.isEmpty() && arena.embeddedLayout().isEmpty())
			error(file, pointer.apply("/constraints/protected_regions"),
					"Protected regions need an embedded layout in arena '" + arena.id() + "'");
	}

	private void checkRegion(String file, String pointer, Arena arena, String region) {
		if (arena.region(region).isEmpty())
			error(file, pointer, "Unknown region '" + region + "' in arena '" + arena.id() + "'");
	}

	/**
	 * Every argument and expected value of the cases must be a case value: an
	 * integer constant, a character constant, {@code true} or {@code false}.
	 */
	private void checkCases(String file, String pointer, List<Objective.FunctionTestCase> cases) {
		for (int j = 0; j < cases.size(); j++) {
			// The expected value is added to the arguments so that both pass the same test. A bad
			// value is filed under its case index, not its position.
			List<String> values = new ArrayList<>(cases.get(j).arguments());
			values.add(cases.get(j).expected());
			for (String value : values)
				if (Objective.FunctionTestCase.value(value).isEmpty())
					error(file, pointer + "/" + j, "'" + value + "' is not a case value: an integer constant (signed), "
							+ "a character constant, true or false");
		}
	}

	/**
	 * Whether {@code objective} is one that main drives, so function tests can
	 * accompany it.
	 */
	private static boolean drivenByMain(Objective objective) {
		return objective instanceof Objective.RegionMatches || objective instanceof Objective.ChestContains
				|| objective instanceof Objective.EntityPresent || objective instanceof Objective.EntityAbsent
				|| objective instanceof Objective.ConsoleOutput
				|| objective instanceof Objective.BotInventory;
	}

	private void checkConstructs(String file, String pointer, List<String> ids) {
		for (int i = 0; i < ids.size(); i++)
			checkConstruct(file, pointer + "/" + i, ids.get(i));
	}

	/**
	 * Every feature found in the tree is filed under the same star pointer. Conditions on cycles,
	 * line counts or objectives hold no construct ids.
	 */
	private void checkConstruct(String file, String pointer, StarCondition condition) {
		switch (condition) {
		case StarCondition.UsesFeature uses -> checkConstruct(file, pointer, uses.feature());
		case StarCondition.And and -> {
			checkConstruct(file, pointer, and.left());
			checkConstruct(file, pointer, and.right());
		}
		case StarCondition.Or or -> {
			checkConstruct(file, pointer, or.left());
			checkConstruct(file, pointer, or.right());
		}
		case StarCondition.Not not -> checkConstruct(file, pointer, not.operand());
		case StarCondition.CyclesAtMost ignored -> {
		}
		case StarCondition.SourceLinesAtMost ignored -> {
		}
		case StarCondition.ObjectivesComplete ignored -> {
		}
		}
	}

	private void checkConstruct(String file, String pointer, String id) {
		// A well-formed "calls:" id also needs a known function after the prefix, e.g. "calls:f"
		// checks "f".
		if (!ConstructIds.isWellFormed(id))
			error(file, pointer, "Unknown construct id '" + id + "'");
		else if (id.startsWith("calls:") && !ProfileConverter.isKnownFunction(id.substring("calls:".length())))
			error(file, pointer, "Unknown function in '" + id + "'");
	}

	private void checkTarget(String file, String pointer, Arena arena, Objective.RegionMatches objective) {
		Target target = pack.targets().get(objective.target());
		// An unknown target is already reported by the objective loops in validateMission and
		// validateQuest, so it is skipped here.
		if (target == null)
			return;
		Optional<Region> region = arena.region(objective.region());
		// A target-sized region is placed at the arena region's min corner. If it differs from the
		// arena region, their sizes disagree, and both are quoted.
		if (region.isPresent() && !target.pattern().regionAt(region.get().min()).equals(region.get())) {
			BlockPos size = target.pattern().size();
			Region extent = region.get();
			error(file, pointer, "Target '" + objective.target() + "' is " + size.x() + "x" + size.y() + "x" + size.z()
					+ " but region '" + objective.region() + "' is " + extent.sizeX() + "x" + extent.sizeY() + "x"
					+ extent.sizeZ());
		}
	}

	private void validateSnippet(Snippet snippet) {
		String file = fileOf(ContentKind.SNIPPET, snippet.id());

		checkText(file, "/title", snippet.title(), true);
		checkText(file, "/text", snippet.text(), true);
		if (snippet.id().toString().length() > 128)
			error(file, "/id", "A snippet id is at most 128 characters");

		ContentId model = snippet.model();
		if (model != null && !pack.automata().containsKey(model))
			error(file, "/model", "Unknown automaton '" + model + "'");

		// The code file problem is filed under "/id", since the path is not a field of its own
		// here.
		checkFile(file, "/id", pack.contentRoot(snippet.id().namespace()), snippet.codeFile());
	}

	private void checkFile(String file, String pointer, Path contentRoot, String relative) {
		Path resolved = ContentPackLoader.resolveContentFile(contentRoot, relative);
		// A null resolution and a path that is not a regular file both report as a missing file.
		// The message names the content root relative to the pack root.
		if (resolved == null || !Files.isRegularFile(resolved))
			error(file, pointer, "Missing file '" + relative + "' under "
					+ ContentPackLoader.relativize(pack.root(), contentRoot));
	}

	private void checkKey(String file, String pointer, MessageKey key) {
		// An empty catalogue turns the key check off entirely, so packs without an en_us catalogue
		// pass it.
		if (!pack.catalogueKeys().isEmpty() && !pack.catalogueKeys().contains(key.value()))
			error(file, pointer, "Message key '" + key + "' is missing from the en_us catalogue");
	}

	/**
	 * A key must exist; a key of official content must also carry no draft marker.
	 */
	private void checkText(String file, String pointer, MessageKey key, boolean official) {
		checkKey(file, pointer, key);
		// Draft keys are known from pack.draftKeys, which lists keys whose text holds the marker.
		if (official && pack.draftKeys().contains(key.value()))
			error(file, pointer, "Message key '" + key + "' is still a draft ('" + PEDAGOGY_MARKER + "' in its text)");
	}

	/**
	 * Depth-first cycle detection over {@code edges}; each cycle found is reported
	 * once, on the object whose search found it.
	 */
	private <T> void detectCycles(ContentKind kind, Map<ContentId, T> objects, Function<T, List<ContentId>> edges,
			String property) {
		// Nodes in done are known to lead to no new cycle, so later searches stop at them. Each
		// outer entry gets a fresh path and onPath.
		Set<ContentId> done = new HashSet<>();
		for (var entry : objects.entrySet()) {
			List<ContentId> path = new ArrayList<>();
			Set<ContentId> onPath = new HashSet<>();
			if (findCycle(entry.getKey(), objects, edges, done, onPath, path)) {
				// The last path element is the repeated id, and indexOf finds its first place.
				// With path [a, b, c, b], from is 1 and the message reads "b -> c -> b".
				ContentId start = path.getLast();
				int from = path.indexOf(start);
				String cycle = String.join(" -> ", path.subList(from, path.size()).stream()
						.map(ContentId::toString).toList());
				error(fileOf(kind, entry.getKey()), "/" + property, "Cycle in " + property + ": " + cycle);
				// Marks the whole path as done, so the same cycle is not reported again when the
				// outer loop reaches its other members.
				done.addAll(path);
			}
		}
	}

	private <T> boolean findCycle(ContentId id, Map<ContentId, T> objects, Function<T, List<ContentId>> edges,
			Set<ContentId> done, Set<ContentId> onPath, List<ContentId> path) {
		// done is checked before onPath, so a node finished in an earlier search is never treated
		// as part of a cycle.
		if (done.contains(id))
			return false;
		if (onPath.contains(id)) {
			path.add(id);
			return true;
		}
		T object = objects.get(id);
		// An edge to an id with no object ends that branch, so dangling references are left to the
		// reference checks.
		if (object == null)
			return false;
		onPath.add(id);
		path.add(id);
		// When a cycle is found, onPath and path are returned without unwinding, so the caller can
		// read the cycle from path.
		for (ContentId next : edges.apply(object))
			if (findCycle(next, objects, edges, done, onPath, path))
				return true;
		// Backtracking: the node leaves the current path and is marked done, because every edge
		// from it has been searched.
		onPath.remove(id);
		path.remove(path.size() - 1);
		done.add(id);
		return false;
	}

	/**
	 * Source file location of a content id.
	 */
	private static String fileOf(ContentKind kind, ContentId id) {
		// Builds data/<namespace>/telretra/<kind directory>/<id path>.json, so for namespace
		// telretra and path a.b it ends in "/a.b.json".
		return "data/" + id.namespace() + "/telretra/" + kind.directory() + "/" + id.path() + ".json";
	}

	private void error(String file, String pointer, String message) {
		problems.add(ContentProblem.error(file, pointer, message));
	}
}
