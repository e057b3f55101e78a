package telretra.lang.profile;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A frozen language profile. It answers:
 * <ol>
 * <li>which features are allowed, and per locked feature the reference explaining how it is unlocked;</li>
 * <li>which headers and which library functions a program may use;</li>
 * <li>which allowed feature is suggested as an alternative to a locked one.</li>
 * </ol>
 *
 * <p>Profiles are immutable values built with {@link Builder}. A profile may extend a base, in which case it starts from the base's content and
 * its own additions are applied on top. The result records its lineage through {@link #baseId()}.</p>
 */
public final class LanguageProfile {

	/** The id of the profile that allows everything; see {@link #everything()}. */
	public static final String SANDBOX_ID = "sandbox";

	private final String id;

	private final @Nullable String baseId;

	/* The content, resolved against the base. Each collection is frozen. */
	private final Set<LanguageFeature> features;

	private final Set<String> headers;

	private final Set<String> functions;

	/**
	 * When set, the headers and functions sets no longer limit anything, but excludedFunctions
	 * still locks functions.
	 */
	private final boolean unrestrictedLibrary;

	/* Per-item references and pairings, keyed only by the items that have an entry. */
	private final Map<LanguageFeature, String> featureUnlocks;

	private final Map<String, String> headerUnlocks;

	private final Map<String, String> functionUnlocks;

	private final Map<LanguageFeature, LanguageFeature> alternatives;

	/**
	 * Maps a function name to its unlock reference. An entry here locks the function even under an
	 * unrestricted library.
	 */
	private final Map<String, String> excludedFunctions;

	private LanguageProfile(Builder builder) {

		this.id = builder.id;
		this.baseId = builder.baseId;
		// EnumSet.copyOf rejects an empty plain Collection, but the builder's set is an EnumSet,
		// so a profile with no features still builds. Every collection is copied, so later calls
		// on the builder cannot change a built profile.
		this.features = Collections.unmodifiableSet(EnumSet.copyOf(builder.features));
		// LinkedHashSet keeps insertion order, with the base's entries first when the profile
		// extends one.
		this.headers = Collections.unmodifiableSet(new LinkedHashSet<>(builder.headers));
		this.functions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.functions));
		this.unrestrictedLibrary = builder.unrestrictedLibrary;
		// The EnumMap copy constructor accepts an empty source only because the source is itself
		// an EnumMap.
		this.featureUnlocks = Collections.unmodifiableMap(new EnumMap<>(builder.featureUnlocks));
		this.headerUnlocks = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headerUnlocks));
		this.functionUnlocks = Collections.unmodifiableMap(new LinkedHashMap<>(builder.functionUnlocks));
		this.alternatives = Collections.unmodifiableMap(new EnumMap<>(builder.alternatives));
		this.excludedFunctions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.excludedFunctions));
	}

	/** Start a profile from scratch. Everything not added is, by definition, locked. */
	public static Builder builder(String id) {

		return new Builder(id, null);
	}

	/**
	 * Start a profile that inherits from {@code base}. The built profile has the base's content plus whatever the builder then adds, and reports
	 * the base's id from {@link #baseId()}.
	 */
	public static Builder extending(String id, LanguageProfile base) {

		// Only the direct base's id is kept. The base's own baseId is not carried over, so the
		// recorded lineage is one level deep.
		Builder builder = new Builder(id, base.id);
		builder.features.addAll(base.features);
		builder.headers.addAll(base.headers);
		builder.functions.addAll(base.functions);
		builder.unrestrictedLibrary = base.unrestrictedLibrary;
		// From here on the builder can only add. Nothing inherited can be removed, including an
		// unrestricted library, while later put calls replace inherited references for the same
		// key.
		builder.featureUnlocks.putAll(base.featureUnlocks);
		builder.headerUnlocks.putAll(base.headerUnlocks);
		builder.functionUnlocks.putAll(base.functionUnlocks);
		builder.alternatives.putAll(base.alternatives);
		builder.excludedFunctions.putAll(base.excludedFunctions);
		return builder;
	}

	/** The profile that locks nothing, named by {@link #SANDBOX_ID}: every feature and an unrestricted library. */
	public static LanguageProfile everything() {

		// No exclusions are added, so allowsHeader and allowsFunction return true for every name.
		return builder(SANDBOX_ID).features(EnumSet.allOf(LanguageFeature.class)).unrestrictedLibrary().build();
	}

	public String id() {

		return id;
	}

	/** The profile this one was derived from, if any. */
	public Optional<String> baseId() {

		return Optional.ofNullable(baseId);
	}

	public Set<LanguageFeature> features() {

		return features;
	}

	/** The headers this profile lets the author include. */
	public Set<String> headers() {

		return headers;
	}

	public Set<String> functions() {

		return functions;
	}

	/** Whether every header and library function is allowed, apart from explicitly excluded functions. */
	public boolean hasUnrestrictedLibrary() {

		return unrestrictedLibrary;
	}

	public boolean allows(LanguageFeature feature) {

		return features.contains(feature);
	}

	public boolean allowsHeader(String name) {

		// Headers have no exclusion list, so an unrestricted library allows every header name.
		return unrestrictedLibrary || headers.contains(name);
	}

	/** A function may be locked either by leaving it out of the set or by excluding it explicitly. */
	public boolean allowsFunction(String name) {

		// The exclusion check wins over both unrestrictedLibrary and membership in functions.
		return !excludedFunctions.containsKey(name) && (unrestrictedLibrary || functions.contains(name));
	}

	/** The reference recorded for unlocking a locked feature, if any. */
	public Optional<String> unlockOf(LanguageFeature feature) {

		return Optional.ofNullable(featureUnlocks.get(feature));
	}

	public Optional<String> unlockOfHeader(String name) {

		return Optional.ofNullable(headerUnlocks.get(name));
	}

	public Optional<String> unlockOfFunction(String name) {

		/* An explicit exclusion is the more specific fact, so it wins over any general unlock. */
		String excluded = excludedFunctions.get(name);
		return excluded != null ? Optional.of(excluded) : Optional.ofNullable(functionUnlocks.get(name));
	}

	/** The alternative suggested for a locked feature, when this profile has a pairing for it. */
	public Optional<LanguageFeature> alternativeOf(LanguageFeature feature) {

		return Optional.ofNullable(alternatives.get(feature));
	}

	public Map<LanguageFeature, LanguageFeature> alternatives() {

		return alternatives;
	}

	public Map<String, String> excludedFunctions() {

		return excludedFunctions;
	}

	public Map<LanguageFeature, String> featureUnlocks() {

		return featureUnlocks;
	}

	public Map<String, String> headerUnlocks() {

		return headerUnlocks;
	}

	public Map<String, String> functionUnlocks() {

		return functionUnlocks;
	}

	/** Every feature this profile locks: the complement of {@link #features()} within the enum. */
	public Set<LanguageFeature> lockedFeatures() {

		// Built fresh on each call. It is empty when every feature is allowed.
		EnumSet<LanguageFeature> locked = EnumSet.allOf(LanguageFeature.class);
		locked.removeAll(features);
		return Collections.unmodifiableSet(locked);
	}

	@Override
	public boolean equals(@Nullable Object other) {

		// Equality covers id and baseId as well as content, so two profiles that allow the same
		// things under different ids are unequal.
		return other instanceof LanguageProfile that && id.equals(that.id) && Objects.equals(baseId, that.baseId) && features.equals(that.features)
				&& headers.equals(that.headers) && functions.equals(that.functions) && unrestrictedLibrary == that.unrestrictedLibrary
				&& featureUnlocks.equals(that.featureUnlocks) && headerUnlocks.equals(that.headerUnlocks) && functionUnlocks.equals(that.functionUnlocks)
				&& alternatives.equals(that.alternatives) && excludedFunctions.equals(that.excludedFunctions);
	}

	@Override
	public int hashCode() {

		return Objects.hash(id, baseId, features, headers, functions, unrestrictedLibrary, featureUnlocks, headerUnlocks, functionUnlocks, alternatives,
				excludedFunctions);
	}

	@Override
	public String toString() {

		return "LanguageProfile[" + id + "]";
	}

	/** A profile under construction. See the enclosing class for the base-extension model. */
	public static final class Builder {

		private final String id;

		private final @Nullable String baseId;

		private final Set<LanguageFeature> features = EnumSet.noneOf(LanguageFeature.class);

		private final Set<String> headers = new LinkedHashSet<>();

		private final Set<String> functions = new LinkedHashSet<>();

		private boolean unrestrictedLibrary;

		private final Map<LanguageFeature, String> featureUnlocks = new EnumMap<>(LanguageFeature.class);

		private final Map<String, String> headerUnlocks = new LinkedHashMap<>();

		private final Map<String, String> functionUnlocks = new LinkedHashMap<>();

		private final Map<LanguageFeature, LanguageFeature> alternatives = new EnumMap<>(LanguageFeature.class);

		private final Map<String, String> excludedFunctions = new LinkedHashMap<>();

		private Builder(String id, @Nullable String baseId) {

			// A null id fails here with NullPointerException, and a blank id such as "  " is
			// rejected.
			if (id.isBlank()) {
				throw new IllegalArgumentException("A profile needs an id");
			}
			this.id = id;
			this.baseId = baseId;
		}

		public Builder feature(LanguageFeature feature) {

			features.add(feature);
			return this;
		}

		public Builder features(Set<LanguageFeature> added) {

			features.addAll(added);
			return this;
		}

		public Builder features(LanguageFeature... added) {

			// List.of throws NullPointerException on a null element.
			features.addAll(List.of(added));
			return this;
		}

		public Builder header(String name) {

			headers.add(name);
			return this;
		}

		public Builder headers(List<String> names) {

			headers.addAll(names);
			return this;
		}

		public Builder function(String name) {

			functions.add(name);
			return this;
		}

		public Builder functions(List<String> names) {

			functions.addAll(names);
			return this;
		}

		/** Allow every header and library function, apart from explicitly excluded functions. */
		public Builder unrestrictedLibrary() {

			// The flag cannot be cleared, including when it was inherited through extending.
			unrestrictedLibrary = true;
			return this;
		}

		public Builder unlock(LanguageFeature feature, String reference) {

			featureUnlocks.put(feature, reference);
			return this;
		}

		public Builder unlockHeader(String name, String reference) {

			headerUnlocks.put(name, reference);
			return this;
		}

		public Builder unlockFunction(String name, String reference) {

			functionUnlocks.put(name, reference);
			return this;
		}

		public Builder alternative(LanguageFeature locked, LanguageFeature suggested) {

			// Neither side is checked against the features set. A second pairing for the same
			// locked feature replaces the first.
			alternatives.put(locked, suggested);
			return this;
		}

		public Builder excludeFunction(String name, String reference) {

			excludedFunctions.put(name, reference);
			return this;
		}

		/** Freezes the profile into an immutable {@link LanguageProfile}. */
		public LanguageProfile build() {

			return new LanguageProfile(this);
		}
	}
}
