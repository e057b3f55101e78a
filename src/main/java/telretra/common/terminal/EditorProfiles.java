package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import telretra.common.TelretraMod;
import telretra.common.content.BuiltinContent;
import telretra.content.ContentId;
import telretra.content.pack.ProfileConverter;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Resolves the {@link LanguageProfile} an editor session compiles against: a profile by id,
 * narrowed per automaton model or per project kit.
 */
public final class EditorProfiles {
    private EditorProfiles() {
    }

    /** The builtin profile named {@code id}, or the unlimited sandbox when unknown. */
    public static LanguageProfile byId(String id) {
        // Profiles is searched before builtin content, so a Profiles id shadows a content profile
        // with the same id.
        return Profiles.byId(id)
                .or(() -> BuiltinContent.profile(id))
                .orElseGet(() -> {
                    // An unknown id never fails the session; it gets the unlimited sandbox
                    // instead.
                    TelretraMod.LOGGER.warn("Unknown language profile '{}', using the sandbox", id);
                    return Profiles.SANDBOX;
                });
    }

    /**
     * {@code constraints} narrowed to the function surface of the automaton model {@code modelId}.
     * An empty, unparseable or unknown id leaves the constraints as-is.
     */
    public static LanguageProfile forModel(LanguageProfile constraints, String modelId) {
        // The empty check comes before parsing, so an empty id returns silently without logging a
        // warning.
        if (modelId.isEmpty()) return constraints;
        ContentId id;
        try {
            // Only IllegalArgumentException is treated as malformed. Any other exception
            // propagates.
            id = ContentId.parse(modelId);
        } catch (IllegalArgumentException e) {
            TelretraMod.LOGGER.warn("Malformed automaton model '{}', profile left as is", modelId);
            return constraints;
        }
        return BuiltinContent.automaton(id)
                .map(model -> ProfileConverter.forModel(constraints, model))
                .orElseGet(() -> {
                    TelretraMod.LOGGER.warn("Unknown automaton model '{}', profile left as is", modelId);
                    return constraints;
                });
    }

    /**
     * {@code constraints} narrowed to the union of the known kits' function surfaces, taken in id
     * order. No known kit: the unchanged profile.
     */
    public static LanguageProfile forKits(LanguageProfile constraints, Set<ContentId> kits) {
        // The TreeSet merges functions shared by several kits into one entry.
        Set<String> functions = new TreeSet<>();
        List<String> names = new ArrayList<>();
        // Copying into a TreeSet orders the kits, so the joined name is the same whatever order
        // the set iterates in. For example, kits with paths arm and drill give "arm+drill".
        for (ContentId kit : new TreeSet<>(kits)) {
            BuiltinContent.automaton(kit).ifPresent(model -> {
                functions.addAll(model.functions());
                names.add(kit.path());
            });
        }
        // Unknown kits are skipped without a warning. If all are unknown, the profile is returned
        // unchanged.
        if (names.isEmpty()) return constraints;
        return ProfileConverter.forFunctions(constraints, String.join("+", names), functions);
    }
}
