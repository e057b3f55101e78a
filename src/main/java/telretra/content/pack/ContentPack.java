/*
 * Holds everything loaded from one pack: its root directory, its descriptor, ten identifier-keyed
 * tables of definitions, two key sets and the curriculum. The compact constructor replaces each
 * collection with a sorted or immutable copy. The instance methods derive namespace paths under
 * root and total the definitions.
 */
package telretra.content.pack;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.content.ContentId;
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
import telretra.i18n.text.DirectoryTextSource;
import telretra.i18n.text.TextSource;

/**
 * Le contenu chargé d'un pack Telretra.
 *
 * <p>
 * Les définitions sont indexées par {@link ContentId} complet, dans des tables
 * triées et non modifiables.
 *
 * @param missions missions par identifiant
 */
public record ContentPack(Path root, PackDescriptor descriptor, Map<ContentId, Mission> missions,
		Map<ContentId, Arena> arenas, Map<ContentId, LanguageProfileData> profiles,
		Map<ContentId, SkillTreeNode> skillNodes, Map<ContentId, CodexEntry> codexEntries,
		Map<ContentId, Dialogue> dialogues, Map<ContentId, AutomatonDefinition> automata,
		Map<ContentId, Target> targets, Map<ContentId, Quest> quests, Map<ContentId, Snippet> snippets,
		Set<String> catalogueKeys, List<CurriculumNotion> curriculum, Set<String> draftKeys) {

	/**
	 * Maps are re-sorted by ContentId and sets by string order, so iteration order is the same
	 * whatever order the caller used. TreeMap and TreeSet reject null keys.
	 */
	public ContentPack {
		missions = copy(missions);
		arenas = copy(arenas);
		profiles = copy(profiles);
		skillNodes = copy(skillNodes);
		codexEntries = copy(codexEntries);
		dialogues = copy(dialogues);
		automata = copy(automata);
		targets = copy(targets);
		quests = copy(quests);
		snippets = copy(snippets);
		catalogueKeys = Collections.unmodifiableSet(new TreeSet<>(catalogueKeys));
		// curriculum keeps its given order, and List.copyOf rejects null elements.
		curriculum = List.copyOf(curriculum);
		draftKeys = Collections.unmodifiableSet(new TreeSet<>(draftKeys));
	}

	private static <V> Map<ContentId, V> copy(Map<ContentId, V> map) {
		return Collections.unmodifiableSortedMap(new TreeMap<>(map));
	}

	/** Racine des définitions telretra/ d'un espace de noms. */
	public Path contentRoot(String namespace) {
		// For namespace "demo", this is root/data/demo/telretra.
		return root.resolve("data").resolve(namespace).resolve("telretra");
	}

	/** Textes d'un espace de noms. */
	public TextSource texts(String namespace) {
		return new DirectoryTextSource(root.resolve("data").resolve(namespace).resolve("text"));
	}

	/**
	 * Counts only the ten definition maps; the key sets and curriculum notions are left out.
	 */
	public int size() {
		return missions.size() + arenas.size() + profiles.size() + skillNodes.size() + codexEntries.size()
				+ dialogues.size() + automata.size() + targets.size() + quests.size() + snippets.size();
	}
}
