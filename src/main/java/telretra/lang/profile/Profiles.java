/*
 * Assembles the fixed set of cumulative teaching profiles when the class initialises, from two
 * static chapter tables. buildChapters runs two passes in the same act and chapter order. The
 * first pass registers unlock references on the first chapter's builder: each feature's act, each
 * API function's own reference, then every chapter's features, headers and functions. The second
 * pass builds one profile per chapter, each extending the one built just before it, so Act 2
 * profiles also carry everything from Act 1. The resulting list is then sliced into per-act lists
 * and named constants, and byId searches it together with the sandbox.
 */
package telretra.lang.profile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import telretra.compat.RuntimeCompat;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;

/**
 * The teaching language profiles: one cumulative profile per chapter of each act, and the
 * sandbox.
 *
 * <p>Each chapter's profile extends the previous chapter's profile with the features, headers
 * and API functions that chapter unlocks.
 */
public final class Profiles {

    /**
     * Holds only static tables and helpers, so it is never instantiated.
     */
    private Profiles() {}

    /**
     * One chapter of an act and what it makes available.
     *
     * @param number the chapter number within its act
     * @param features the features that first unlock in this chapter
     * @param headers the headers that first unlock in this chapter
     * @param functions the API functions that first unlock in this chapter
     */
    private record Chapter(
            int number,
            Set<LanguageFeature> features,
            List<String> headers,
            List<String> functions) {

        /**
         * Normalises features to a fresh EnumSet, so a caller's set can be mutated afterwards
         * without changing the chapter; headers and functions are stored as passed.
         */
        private Chapter {
            // EnumSet.copyOf(Collection) throws IllegalArgumentException on an empty collection
            // that is not itself an EnumSet, so the empty case builds the set with noneOf instead.
            features = features.isEmpty()
                    ? EnumSet.noneOf(LanguageFeature.class)
                    : EnumSet.copyOf(features);
        }
    }

    /** The chapters of Act 1, in order. */
    private static final List<Chapter> ACT1_CHAPTERS =
            List.of(
                    new Chapter(1,
                            EnumSet.of(
                                    LanguageFeature.FUNCTION_DEFINITION,
                                    LanguageFeature.RETURN_STATEMENT,
                                    LanguageFeature.INT_TYPE,
                                    LanguageFeature.VOID_TYPE,
                                    LanguageFeature.FUNCTION_CALL,
                                    LanguageFeature.STRING_LITERAL,
                                    LanguageFeature.INCLUDE_DIRECTIVE),
                            List.of("stdio.h", "telretra/bot.h", "telretra/blocks.h"),
                            List.of(
                                    "printf",
                                    "puts",
                                    "putchar",
                                    "bot_move_forward",
                                    "bot_turn_left",
                                    "bot_turn_right",
                                    "bot_dig",
                                    "bot_place",
                                    "bot_say",
                                    "bot_wait")),
                    new Chapter(2,
                            EnumSet.of(
                                    LanguageFeature.VARIABLE_DECLARATION,
                                    LanguageFeature.ASSIGNMENT,
                                    LanguageFeature.ARITHMETIC_OPERATOR,
                                    LanguageFeature.REMAINDER_OPERATOR,
                                    LanguageFeature.COMPOUND_ASSIGNMENT,
                                    LanguageFeature.INCREMENT_DECREMENT,
                                    LanguageFeature.CHAR_TYPE,
                                    LanguageFeature.SHORT_TYPE,
                                    LanguageFeature.LONG_TYPE,
                                    LanguageFeature.LONG_LONG_TYPE,
                                    LanguageFeature.UNSIGNED_TYPE,
                                    LanguageFeature.SIGNED_TYPE,
                                    LanguageFeature.FLOAT_TYPE,
                                    LanguageFeature.DOUBLE_TYPE,
                                    LanguageFeature.LONG_DOUBLE_TYPE,
                                    LanguageFeature.BOOL_TYPE,
                                    LanguageFeature.CHARACTER_CONSTANT,
                                    LanguageFeature.FLOATING_CONSTANT,
                                    LanguageFeature.DIGIT_SEPARATOR,
                                    LanguageFeature.CONST_QUALIFIER,
                                    LanguageFeature.OBJECT_LIKE_MACRO),
                            List.of("stdbool.h"),
                            List.of("bot_facing", "bot_read_int")),
                    new Chapter(3,
                            EnumSet.of(
                                    LanguageFeature.IF_STATEMENT,
                                    LanguageFeature.ELSE_CLAUSE,
                                    LanguageFeature.COMPARISON_OPERATOR,
                                    LanguageFeature.LOGICAL_OPERATOR,
                                    LanguageFeature.SWITCH_STATEMENT,
                                    LanguageFeature.CASE_LABEL,
                                    LanguageFeature.BREAK_STATEMENT,
                                    LanguageFeature.CONDITIONAL_OPERATOR,
                                    LanguageFeature.ATTRIBUTE),
                            List.of(),
                            List.of("bot_look", "bot_inspect", "bot_use")),
                    new Chapter(4,
                            EnumSet.of(
                                    LanguageFeature.FOR_STATEMENT,
                                    LanguageFeature.WHILE_STATEMENT,
                                    LanguageFeature.DO_STATEMENT,
                                    LanguageFeature.CONTINUE_STATEMENT,
                                    LanguageFeature.COMMA_OPERATOR),
                            List.of(),
                            List.of()),
                    new Chapter(5,
                            EnumSet.of(
                                    LanguageFeature.FUNCTION_PROTOTYPE,
                                    LanguageFeature.PARAMETER),
                            List.of(),
                            List.of()),
                    new Chapter(6,
                            EnumSet.of(
                                    LanguageFeature.ARRAY_1D,
                                    LanguageFeature.ARRAY_MULTIDIMENSIONAL,
                                    LanguageFeature.INITIALIZER_LIST,
                                    LanguageFeature.SUBSCRIPT_EXPRESSION),
                            List.of("telretra/world.h"),
                            List.of("world_block_at")),
                    new Chapter(7,
                            EnumSet.noneOf(LanguageFeature.class),
                            List.of("string.h"),
                            List.of(
                                    "strlen",
                                    "strcmp",
                                    "strncmp",
                                    "strcpy",
                                    "strncpy",
                                    "strcat",
                                    "strncat")),
                    new Chapter(8,
                            EnumSet.of(
                                    LanguageFeature.BITWISE_OPERATOR,
                                    LanguageFeature.SHIFT_OPERATOR,
                                    LanguageFeature.BINARY_LITERAL),
                            List.of("limits.h", "stdint.h"),
                            List.of()));

    /** The chapters of Act 2, in order. */
    private static final List<Chapter> ACT2_CHAPTERS =
            List.of(
                    new Chapter(1,
                            EnumSet.of(
                                    LanguageFeature.POINTER_TYPE,
                                    LanguageFeature.ADDRESS_OF_OPERATOR,
                                    LanguageFeature.DEREFERENCE_OPERATOR,
                                    LanguageFeature.NULLPTR_CONSTANT,
                                    LanguageFeature.SIZEOF_OPERATOR),
                            List.of("stddef.h"),
                            List.of("scanf", "getchar", "bot_position")),
                    new Chapter(2,
                            EnumSet.noneOf(LanguageFeature.class),
                            List.of(),
                            List.of()),
                    new Chapter(3,
                            EnumSet.of(
                                    LanguageFeature.STRUCT_TYPE,
                                    LanguageFeature.MEMBER_ACCESS,
                                    LanguageFeature.TYPEDEF_DECLARATION,
                                    LanguageFeature.ENUM_TYPE,
                                    LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE,
                                    LanguageFeature.UNION_TYPE),
                            List.of(),
                            List.of()),
                    new Chapter(4,
                            EnumSet.noneOf(LanguageFeature.class),
                            List.of(),
                            List.of()),
                    new Chapter(5,
                            EnumSet.noneOf(LanguageFeature.class),
                            List.of(),
                            List.of()),
                    new Chapter(6,
                            EnumSet.noneOf(LanguageFeature.class),
                            List.of("time.h"),
                            List.of("clock")),
                    new Chapter(7,
                            EnumSet.of(LanguageFeature.STATIC_ASSERT_DECLARATION),
                            List.of("assert.h"),
                            List.of()),
                    new Chapter(8,
                            EnumSet.of(LanguageFeature.EMBED_DIRECTIVE),
                            List.of("errno.h"),
                            List.of()),
                    new Chapter(9,
                            EnumSet.of(
                                    LanguageFeature.EXTERN_STORAGE,
                                    LanguageFeature.STATIC_STORAGE,
                                    LanguageFeature.FUNCTION_LIKE_MACRO,
                                    LanguageFeature.VARIADIC_MACRO,
                                    LanguageFeature.CONDITIONAL_COMPILATION,
                                    LanguageFeature.PRAGMA_DIRECTIVE,
                                    LanguageFeature.FUNCTION_POINTER_TYPE,
                                    LanguageFeature.TYPEOF_SPECIFIER,
                                    LanguageFeature.AUTO_TYPE,
                                    LanguageFeature.SEPARATE_COMPILATION),
                            List.of(),
                            List.of()));

    /**
     * Act numbers come from position in this list (act n is at index n - 1). It is declared after
     * both chapter tables because static fields initialise in textual order.
     */
    private static final List<List<Chapter>> ACTS = List.of(ACT1_CHAPTERS, ACT2_CHAPTERS);

    /**
     * Holds every chapter's profile, with act 1 first and act 2 after it: 8 + 9 = 17 profiles. It
     * must follow ACTS, which buildChapters reads.
     */
    private static final List<LanguageProfile> CHAPTER_LIST = buildChapters();
    /**
     * Takes indices 0 to 7, the first ACT1_CHAPTERS.size() profiles; List.copyOf makes an
     * unmodifiable list instead of a view onto CHAPTER_LIST.
     */
    private static final List<LanguageProfile> ACT1_LIST =
            List.copyOf(CHAPTER_LIST.subList(0, ACT1_CHAPTERS.size()));
    /**
     * Takes the remaining indices 8 to 16, the nine Act 2 profiles. This slicing is correct only
     * because buildChapters emits Act 1 before Act 2.
     */
    private static final List<LanguageProfile> ACT2_LIST =
            List.copyOf(CHAPTER_LIST.subList(ACT1_CHAPTERS.size(), CHAPTER_LIST.size()));

    /** Act 1, Chapter 1. */
    public static final LanguageProfile ACT1_CH1 = ACT1_LIST.get(0);
    /** Act 1, Chapter 2. */
    public static final LanguageProfile ACT1_CH2 = ACT1_LIST.get(1);
    /** Act 1, Chapter 3. */
    public static final LanguageProfile ACT1_CH3 = ACT1_LIST.get(2);
    /** Act 1, Chapter 4. */
    public static final LanguageProfile ACT1_CH4 = ACT1_LIST.get(3);
    /** Act 1, Chapter 5. */
    public static final LanguageProfile ACT1_CH5 = ACT1_LIST.get(4);
    /** Act 1, Chapter 6. */
    public static final LanguageProfile ACT1_CH6 = ACT1_LIST.get(5);
    /** Act 1, Chapter 7. */
    public static final LanguageProfile ACT1_CH7 = ACT1_LIST.get(6);
    /** Act 1, Chapter 8. */
    public static final LanguageProfile ACT1_CH8 = ACT1_LIST.get(7);
    /** The chapter profiles of Act 1, in order. */
    public static final List<LanguageProfile> ACT1 = ACT1_LIST;

    /** Act 2, Chapter 1. */
    public static final LanguageProfile ACT2_CH1 = ACT2_LIST.get(0);
    /** Act 2, Chapter 2. */
    public static final LanguageProfile ACT2_CH2 = ACT2_LIST.get(1);
    /** Act 2, Chapter 3. */
    public static final LanguageProfile ACT2_CH3 = ACT2_LIST.get(2);
    /** Act 2, Chapter 4. */
    public static final LanguageProfile ACT2_CH4 = ACT2_LIST.get(3);
    /** Act 2, Chapter 5. */
    public static final LanguageProfile ACT2_CH5 = ACT2_LIST.get(4);
    /** Act 2, Chapter 6. */
    public static final LanguageProfile ACT2_CH6 = ACT2_LIST.get(5);
    /** Act 2, Chapter 7. */
    public static final LanguageProfile ACT2_CH7 = ACT2_LIST.get(6);
    /** Act 2, Chapter 8. */
    public static final LanguageProfile ACT2_CH8 = ACT2_LIST.get(7);
    /** Act 2, Chapter 9. */
    public static final LanguageProfile ACT2_CH9 = ACT2_LIST.get(8);
    /** The chapter profiles of Act 2, in order. */
    public static final List<LanguageProfile> ACT2 = ACT2_LIST;

    /** The permissive profile that unlocks everything. */
    public static final LanguageProfile SANDBOX = LanguageProfile.everything();

    /**
     * Builds one profile per chapter of every act, in order; each chapter after the first
     * extends the previous chapter's profile.
     */
    private static List<LanguageProfile> buildChapters() {
        // This builder both collects every unlock reference and later becomes Act 1 Chapter 1's
        // profile, so all references are registered before any chapter's features are added.
        LanguageProfile.Builder first = LanguageProfile.builder(chapterId(1, 1));
        // Unlock references: each feature's act, each API function's own reference, then the
        // chapter entries.
        for (LanguageFeature feature : LanguageFeature.values()) {
            // Every LanguageFeature gets an act-level reference, including features no chapter
            // lists. A feature whose stage number is 2 gets "act:2".
            first.unlock(feature, actReference(feature.stage().number()));
        }
        // Each API function first takes the reference carried in its own ApiFunctionInfo. A
        // function a chapter also lists gets that chapter's reference registered after this one.
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            first.unlockFunction(info.name(), info.unlock());
        }
        // Acts are 1-based here and in the ids, so the act counter indexes ACTS at act - 1.
        for (int act = 1; act <= ACTS.size(); act++) {
            for (Chapter chapter : ACTS.get(act - 1)) {
                // For example, act 2 chapter 3 yields the reference "chapter:act2.ch3".
                String reference = chapterReference(chapterId(act, chapter.number()));
                // The chapter's features are registered with the chapter reference after their
                // act-level one from the loop above.
                for (LanguageFeature feature : chapter.features()) {
                    first.unlock(feature, reference);
                }
                // Headers receive only chapter references; no act-level pass covers them.
                chapter.headers().forEach(header -> first.unlockHeader(header, reference));
                chapter.functions().forEach(name -> first.unlockFunction(name, reference));
            }
        }

        // This second pass walks acts and chapters in the same order as the first, so profile
        // positions match the slicing done in the static fields.
        List<LanguageProfile> profiles = new ArrayList<>();
        for (int act = 1; act <= ACTS.size(); act++) {
            for (Chapter chapter : ACTS.get(act - 1)) {
                // The first iteration reuses the builder that holds the references. Later ones
                // extend the previously built profile under a new id; for example, "act2.ch1"
                // extends the profile for "act1.ch8", which carries Act 2 on top of Act 1.
                LanguageProfile.Builder builder =
                        profiles.isEmpty() ? first : LanguageProfile.extending(
                                chapterId(act, chapter.number()),
                                RuntimeCompat.getLast(profiles));
                // The test checks the act as well as the chapter number, because chapter numbers
                // repeat across acts (Act 2 also has a chapter 4). Only Act 1 Chapter 4 records
                // this alternative.
                if (act == 1 && chapter.number() == 4) {
                    builder.alternative(
                            LanguageFeature.ARRAY_1D,
                            LanguageFeature.VARIABLE_DECLARATION);
                }
                // Adds only what the chapter itself lists, on top of what it extends. Chapters
                // with empty lists, such as Act 2 Chapter 2, still get their own profile under
                // their own id. Appending here makes this profile the base for the next iteration.
                profiles.add(
                        builder.features(chapter.features())
                                .headers(chapter.headers())
                                .functions(chapter.functions())
                                .build());
            }
        }
        // Returns an unmodifiable list; the per-act lists are sliced from it.
        return List.copyOf(profiles);
    }

    /** Id of a chapter of Act 1. */
    public static String chapterId(int number) {
        // Shorthand for Act 1; for example, chapterId(3) gives "act1.ch3".
        return chapterId(1, number);
    }

    /** Id of a chapter of the given act. */
    public static String chapterId(int act, int number) {
        // Does no range check: chapterId(2, 9) gives "act2.ch9", but chapterId(2, 10) also yields
        // an id, one that byId will not find.
        return "act" + act + ".ch" + number;
    }

    /** Unlock reference to one chapter. */
    public static String chapterReference(String chapterId) {
        // Wraps a chapter id, so "act1.ch6" becomes "chapter:act1.ch6".
        return "chapter:" + chapterId;
    }

    /** Unlock reference to an act. */
    public static String actReference(int act) {
        // Any int is accepted; for example, act 1 gives "act:1".
        return "act:" + act;
    }

    /** Finds a published profile by id. */
    public static Optional<LanguageProfile> byId(String id) {
        // The sandbox is not in CHAPTER_LIST, so it is checked separately first. A null id matches
        // neither this test nor any chapter, so the result is empty.
        if (SANDBOX.id().equals(id)) {
            return Optional.of(SANDBOX);
        }
        // This is a linear search over the 17 chapter profiles that returns the first match. Ids
        // differ because each act and chapter pair appears once in the tables; an unknown id gives
        // an empty Optional.
        return CHAPTER_LIST.stream().filter(p -> p.id().equals(id)).findFirst();
    }
}
