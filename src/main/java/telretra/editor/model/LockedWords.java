package telretra.editor.model;

import static java.util.Map.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/// Which words on screen the active language profile does not allow yet, and where they unlock: keywords gated by a locked feature and library functions the profile does not allow.
public final class LockedWords {
    /// The message key for a word unlocked by a chapter.
    public static final String CHAPTER_KEY = "ui.telretra.editor.locked";

    /// The message key for a word unlocked by an act.
    public static final String ACT_KEY    = "ui.telretra.editor.locked_act";
    /// The message key for a word whose unlock reference names neither a chapter nor an act.
    public static final String LATER_KEY  = "ui.telretra.editor.locked_later";

    /// A locked word's message.
    /// @param key the message key
    /// @param argument the chapter (`act.chapter`) or act the word unlocks in, empty when unknown
    public record Unlock(String key, String argument) {
    }

    /// An unlock reference: a chapter of an act, or a whole act.
    private static final Pattern REFERENCE = Pattern.compile("chapter:act(\\d+)\\.ch(\\d+)|act:(\\d+)");

    /// The feature each C keyword is gated by in the language profile.
    private static final Map<Keyword, LanguageFeature> FEATURES = Map.ofEntries(
            entry(Keyword.ALIGNAS, LanguageFeature.ALIGNAS_SPECIFIER), entry(Keyword.ALIGNOF, LanguageFeature.ALIGNOF_OPERATOR),
            entry(Keyword.AUTO, LanguageFeature.AUTO_TYPE), entry(Keyword.BOOL, LanguageFeature.BOOL_TYPE),
            entry(Keyword.BREAK, LanguageFeature.BREAK_STATEMENT), entry(Keyword.CASE, LanguageFeature.CASE_LABEL),
            entry(Keyword.CHAR, LanguageFeature.CHAR_TYPE), entry(Keyword.CONST, LanguageFeature.CONST_QUALIFIER),
            entry(Keyword.CONSTEXPR, LanguageFeature.CONSTEXPR_STORAGE), entry(Keyword.CONTINUE, LanguageFeature.CONTINUE_STATEMENT),
            entry(Keyword.DEFAULT, LanguageFeature.CASE_LABEL), entry(Keyword.DO, LanguageFeature.DO_STATEMENT),
            entry(Keyword.DOUBLE, LanguageFeature.DOUBLE_TYPE), entry(Keyword.ELSE, LanguageFeature.ELSE_CLAUSE),
            entry(Keyword.ENUM, LanguageFeature.ENUM_TYPE), entry(Keyword.EXTERN, LanguageFeature.EXTERN_STORAGE),
            entry(Keyword.FALSE, LanguageFeature.BOOL_TYPE), entry(Keyword.FLOAT, LanguageFeature.FLOAT_TYPE),
            entry(Keyword.FOR, LanguageFeature.FOR_STATEMENT), entry(Keyword.GOTO, LanguageFeature.GOTO_STATEMENT),
            entry(Keyword.IF, LanguageFeature.IF_STATEMENT), entry(Keyword.INLINE, LanguageFeature.INLINE_SPECIFIER),
            entry(Keyword.INT, LanguageFeature.INT_TYPE), entry(Keyword.LONG, LanguageFeature.LONG_TYPE),
            entry(Keyword.NULLPTR, LanguageFeature.NULLPTR_CONSTANT), entry(Keyword.REGISTER, LanguageFeature.REGISTER_STORAGE),
            entry(Keyword.RESTRICT, LanguageFeature.RESTRICT_QUALIFIER), entry(Keyword.RETURN, LanguageFeature.RETURN_STATEMENT),
            entry(Keyword.SHORT, LanguageFeature.SHORT_TYPE), entry(Keyword.SIGNED, LanguageFeature.SIGNED_TYPE),
            entry(Keyword.SIZEOF, LanguageFeature.SIZEOF_OPERATOR), entry(Keyword.STATIC, LanguageFeature.STATIC_STORAGE),
            entry(Keyword.STATIC_ASSERT, LanguageFeature.STATIC_ASSERT_DECLARATION), entry(Keyword.STRUCT, LanguageFeature.STRUCT_TYPE),
            entry(Keyword.SWITCH, LanguageFeature.SWITCH_STATEMENT), entry(Keyword.THREAD_LOCAL, LanguageFeature.THREAD_LOCAL_STORAGE),
            entry(Keyword.TRUE, LanguageFeature.BOOL_TYPE), entry(Keyword.TYPEDEF, LanguageFeature.TYPEDEF_DECLARATION),
            entry(Keyword.TYPEOF, LanguageFeature.TYPEOF_SPECIFIER), entry(Keyword.TYPEOF_UNQUAL, LanguageFeature.TYPEOF_SPECIFIER),
            entry(Keyword.UNION, LanguageFeature.UNION_TYPE), entry(Keyword.UNSIGNED, LanguageFeature.UNSIGNED_TYPE),
            entry(Keyword.VOID, LanguageFeature.VOID_TYPE), entry(Keyword.VOLATILE, LanguageFeature.VOLATILE_QUALIFIER),
            entry(Keyword.WHILE, LanguageFeature.WHILE_STATEMENT), entry(Keyword.BIT_INT, LanguageFeature.BIT_INT_TYPE),
            entry(Keyword.GENERIC, LanguageFeature.GENERIC_SELECTION), entry(Keyword.NORETURN, LanguageFeature.NORETURN_SPECIFIER));

    /// The instance for the sandbox profile.
    private static final LockedWords NONE = new LockedWords(Profiles.SANDBOX);

    private final LanguageProfile profile;

    private LockedWords(final LanguageProfile profile) {
        this.profile = profile;
    }

    public static LockedWords of(final LanguageProfile profile) {
        return new LockedWords(profile);
    }

    /// The instance for the sandbox profile.
    public static LockedWords none() {
        return NONE;
    }

    /// The feature a keyword is gated by, empty for a keyword with no gate.
    static Optional<LanguageFeature> featureOf(final Keyword keyword) {
        return Optional.ofNullable(FEATURES.get(keyword));
    }

    /// The unlock of a word, empty when the profile allows it.
    public Optional<Unlock> unlockOf(final String word) {
        final Optional<Keyword> keyword = Keyword.of(word);
        if (keyword.isPresent()) {
            return featureOf(keyword.get()).filter(feature -> !profile.allows(feature))
                    .map(feature -> unlock(profile.unlockOf(feature).orElse("")));
        }
        if (profile.functionUnlocks().containsKey(word) && !profile.allowsFunction(word)) {
            return Optional.of(unlock(profile.unlockOfFunction(word).orElse("")));
        }
        return Optional.empty();
    }

    /// Rewrites the spans with every locked keyword or identifier styled [Highlighter.Style#LOCKED].
    public List<Highlighter.StyledSpan> decorate(final List<Highlighter.StyledSpan> spans, final String text) {
        /* With nothing locked the spans are returned as they are. */
        if (profile.lockedFeatures().isEmpty() && profile.hasUnrestrictedLibrary()) {
            return spans;
        }
        final List<Highlighter.StyledSpan> out = new ArrayList<>(spans.size());
        for (final Highlighter.StyledSpan span : spans) {
            final boolean candidate = span.style() == Highlighter.Style.KEYWORD || span.style() == Highlighter.Style.IDENTIFIER;
            if (candidate && unlockOf(text.substring(span.start(), span.end())).isPresent()) {
                out.add(new Highlighter.StyledSpan(span.start(), span.end(), Highlighter.Style.LOCKED));
            } else {
                out.add(span);
            }
        }
        return List.copyOf(out);
    }

    private static Unlock unlock(final String reference) {
        final Matcher matcher = REFERENCE.matcher(reference);
        if (!matcher.matches()) {
            return new Unlock(LATER_KEY, "");
        }
        if (matcher.group(3) != null) {
            return new Unlock(ACT_KEY, matcher.group(3));
        }
        return new Unlock(CHAPTER_KEY, matcher.group(1) + "." + matcher.group(2));
    }
}
