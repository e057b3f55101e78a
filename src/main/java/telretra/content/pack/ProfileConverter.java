package telretra.content.pack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.LanguageProfileData;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.SyscallDescriptor;

/**
 * JSON language-profile data → runtime language profiles: the feature schedule, the libc header
 * ladder and the function ladder, each resolved to chapter references.
 *
 * <p>Headers and functions resolve to the earliest chapter naming them, while features resolve to
 * the latest chapter granting them; authored unlocks override all three.
 */
public final class ProfileConverter {

	private ProfileConverter() {
	}

	/**
	 * Whether {@code name} is a libc function Telretra implements — either a machine primitive
	 * ({@link Libc#descriptors} names) or a function listed in {@link ApiFunctions#ALL}.
	 */
	public static boolean isKnownFunction(final String name) {
		// Machine primitives are checked first; a name counts as known if it matches either a
		// primitive or an entry in ApiFunctions.ALL.
		for (final SyscallDescriptor descriptor : Libc.descriptors()) {
			if (descriptor.name().equals(name)) {
				return true;
			}
		}
		return ApiFunctions.ALL.stream().anyMatch(function -> function.name().equals(name));
	}

	/** The sorted names of the functions available to {@code automaton} (unrestricted ones included). */
	public static List<String> functionsOf(final ContentId automaton) {
		return ApiFunctions.ALL.stream()
				.filter(function -> function.models().isEmpty() || function.models().contains(automaton.path()))
				.map(ApiFunctionInfo::name)
				.sorted()
				.toList();
	}

	/** {@code profile} narrowed to the functions {@code automaton} offers. */
	public static LanguageProfile forModel(final LanguageProfile profile, final AutomatonDefinition automaton) {
		// Set.copyOf takes a snapshot, so later changes to the automaton's function list do not
		// alter this profile.
		return forFunctions(profile, automaton.id().path(), Set.copyOf(automaton.functions()));
	}

	/**
	 * {@code profile} extended as {@code <profile>@<name>}, excluding every known function outside
	 * {@code functions}; each exclusion names the first model that offers it, or {@code none}.
	 */
	public static LanguageProfile forFunctions(final LanguageProfile profile, final String name,
			final Set<String> functions) {
		final LanguageProfile.Builder builder = LanguageProfile.extending(profile.id() + "@" + name, profile);
		for (final ApiFunctionInfo function : ApiFunctions.ALL) {
			if (!functions.contains(function.name())) {
				// Unrestricted functions have no model to unlock them, so they are excluded under
				// "none"; otherwise the first listed model becomes a model reference.
				final String unlock = function.models().isEmpty() ? "none"
						: "model:telretra:" + RuntimeCompat.getFirst(function.models());
				builder.excludeFunction(function.name(), unlock);
			}
		}
		return builder.build();
	}

	/** Whether {@code <name>} is a header telretra knows — the authored ladder only names these. */
	public static boolean isKnownHeader(final String name) {
		return StandardHeaders.exists(name);
	}

	/** The merged chains resolved to runtime form, keyed by each profile's content id. */
	public static Map<ContentId, LanguageProfile> convertAll(final Map<ContentId, LanguageProfileData> data) {
		// Iterating a TreeMap copy fills roots and each child list in content-id order, so the
		// output does not depend on the input map's order.
		final Map<ContentId, List<LanguageProfileData>> children = new TreeMap<>();
		final List<LanguageProfileData> roots = new ArrayList<>();
		for (final LanguageProfileData profile : new TreeMap<>(data).values()) {
			final ContentId parent = profile.parent();
			// A parent missing from the data makes the profile a root, so a dangling parent never
			// drops a profile.
			if (parent != null && data.containsKey(parent)) {
				children.computeIfAbsent(parent, key -> new ArrayList<>()).add(profile);
			} else {
				roots.add(profile);
			}
		}
		final Map<ContentId, LanguageProfile> result = new LinkedHashMap<>();
		for (final LanguageProfileData root : roots) {
			final List<LanguageProfileData> chain = new ArrayList<>();
			// collect walks depth-first and adds each parent before its children, so a parent is
			// already in result when its children are built below.
			collect(root, children, chain, new TreeSet<>());
			// One preamble per root carries the unlock schedules for the whole chain; only the
			// root builds on it directly.
			final LanguageProfile.Builder preamble = LanguageProfile.builder(runtimeId(root.id()));
			for (final Map.Entry<LanguageFeature, String> unlock : schedule(chain).entrySet()) {
				preamble.unlock(unlock.getKey(), unlock.getValue());
			}
			for (final Map.Entry<String, String> unlock : headerSchedule(chain).entrySet()) {
				preamble.unlockHeader(unlock.getKey(), unlock.getValue());
			}
			for (final Map.Entry<String, String> unlock : functionSchedule(chain).entrySet()) {
				preamble.unlockFunction(unlock.getKey(), unlock.getValue());
			}
			for (final LanguageProfileData profile : chain) {
				// The root, or a profile whose parent is not yet built, uses the preamble; every
				// other profile extends its parent's built runtime profile.
				final LanguageProfile.Builder builder = profile.parent() == null
						|| !result.containsKey(profile.parent())
						? preamble
						: LanguageProfile.extending(runtimeId(profile.id()), result.get(profile.parent()));
				for (final String feature : profile.features()) {
					// Unknown feature ids are skipped silently.
					LanguageFeature.byId(feature).ifPresent(builder::feature);
				}
				for (final String header : profile.headers()) {
					if (isKnownHeader(header)) {
						builder.header(header);
					}
				}
				for (final String function : profile.functions()) {
					if (isKnownFunction(function)) {
						builder.function(function);
					}
				}
				for (final Map.Entry<String, String> alternative : profile.alternatives().entrySet()) {
					final Optional<LanguageFeature> locked = LanguageFeature.byId(alternative.getKey());
					final Optional<LanguageFeature> suggested = LanguageFeature.byId(alternative.getValue());
					if (locked.isPresent() && suggested.isPresent()) {
						builder.alternative(locked.get(), suggested.get());
					}
				}
				// Results are keyed by content id, not by runtime id.
				result.put(profile.id(), builder.build());
			}
		}
		// The copy is unmodifiable and does not keep the chain order.
		return Map.copyOf(result);
	}

	private static void collect(
			final LanguageProfileData profile,
			final Map<ContentId, List<LanguageProfileData>> children,
			final List<LanguageProfileData> chain,
			final java.util.Set<ContentId> seen
	) {
		// A profile already visited is skipped, so a cycle or a repeated child cannot recurse
		// forever or appear twice in the chain.
		if (!seen.add(profile.id())) {
			return;
		}
		chain.add(profile);
		for (final LanguageProfileData child : children.getOrDefault(profile.id(), List.of())) {
			collect(child, children, chain, seen);
		}
	}

	/**
	 * One chapter per feature: every feature starts at its own stage's act, each profile in the
	 * chain then claims the features it grants (later chapters win), and authored unlocks override
	 * the result.
	 */
	private static Map<LanguageFeature, String> schedule(final List<LanguageProfileData> chain) {
		// Every feature gets a default entry first: the act of its own stage.
		final Map<LanguageFeature, String> unlocks = new LinkedHashMap<>();
		for (final LanguageFeature feature : LanguageFeature.values()) {
			unlocks.put(feature, Profiles.actReference(feature.stage().number()));
		}
		// put overwrites, so the last profile in chain order that grants a feature decides its
		// chapter.
		for (final LanguageProfileData profile : chain) {
			final String reference = Profiles.chapterReference(runtimeId(profile.id()));
			for (final String id : profile.features()) {
				LanguageFeature.byId(id).ifPresent(feature -> unlocks.put(feature, reference));
			}
		}
		// Authored unlocks run after the derived pass, so they win; among them, later profiles
		// win.
		for (final LanguageProfileData profile : chain) {
			for (final Map.Entry<String, ContentId> unlock : profile.unlocks().entrySet()) {
				final Optional<LanguageFeature> feature = LanguageFeature.byId(unlock.getKey());
				feature.ifPresent(
						found -> unlocks.put(found, Profiles.chapterReference(runtimeId(unlock.getValue()))));
			}
		}
		return unlocks;
	}

	/**
	 * Every known header at its <em>earliest</em> chapter, then the authored unlocks override it.
	 */
	private static Map<String, String> headerSchedule(final List<LanguageProfileData> chain) {
		final Map<String, String> unlocks = new LinkedHashMap<>();
		for (final LanguageProfileData profile : chain) {
			final String reference = Profiles.chapterReference(runtimeId(profile.id()));
			for (final String header : profile.headers()) {
				if (isKnownHeader(header)) {
					// putIfAbsent keeps the first chapter in chain order that names the header,
					// the opposite of the feature rule.
					unlocks.putIfAbsent(header, reference);
				}
			}
		}
		overrides(chain, ProfileConverter::isKnownHeader, unlocks);
		return unlocks;
	}

	/**
	 * Every known function at its earliest authored chapter; functions no chapter names fall back
	 * to their own {@link ApiFunctionInfo#unlock}, and the authored unlocks override both. Overrides
	 * naming no known function are skipped.
	 */
	private static Map<String, String> functionSchedule(final List<LanguageProfileData> chain) {
		final Map<String, String> unlocks = new LinkedHashMap<>();
		for (final LanguageProfileData profile : chain) {
			final String reference = Profiles.chapterReference(runtimeId(profile.id()));
			for (final String function : profile.functions()) {
				if (isKnownFunction(function)) {
					unlocks.putIfAbsent(function, reference);
				}
			}
		}
		// The fallback runs after the chain pass, so an authored chapter beats a function's own
		// unlock. Machine primitives that no chapter names get no entry.
		for (final ApiFunctionInfo function : ApiFunctions.ALL) {
			unlocks.putIfAbsent(function.name(), function.unlock());
		}
		// Overrides run last, so they beat both earlier passes.
		overrides(chain, ProfileConverter::isKnownFunction, unlocks);
		return unlocks;
	}

	/**
	 * The teaching overrides: every authored unlock naming something the predicate recognizes
	 * wins over the derived schedule.
	 */
	private static void overrides(
			final List<LanguageProfileData> chain,
			final Predicate<String> known,
			final Map<String, String> unlocks
	) {
		for (final LanguageProfileData profile : chain) {
			for (final Map.Entry<String, ContentId> unlock : profile.unlocks().entrySet()) {
				// Unlock keys for features, headers and functions share one map; the predicate
				// keeps only the kind being scheduled.
				if (known.test(unlock.getKey())) {
					unlocks.put(unlock.getKey(), Profiles.chapterReference(runtimeId(unlock.getValue())));
				}
			}
		}
	}

	/** telretra-namespaced ids collapse to their path (runtime profile ids stay unnamespaced). */
	public static String runtimeId(final ContentId id) {
		// A content id in the telretra namespace becomes its bare path, so a telretra profile at
		// path p has runtime id p; any other namespace keeps its full toString spelling.
		return id.namespace().equals("telretra") ? id.path() : id.toString();
	}
}
