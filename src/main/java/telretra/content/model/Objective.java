package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import telretra.content.ContentId;

/**
 * What a mission asks for. The world objectives are read from the arena after
 * the run, the others from the program and its run.
 */
public sealed interface Objective {

    /** The JSON {@code type} of this objective. */
    String type();

    /** The blocks of a region match a target, up to {@code tolerance} wrong blocks. */
    record RegionMatches(String region, ContentId target, int tolerance, Display display) implements Objective {
        @Override
        public String type() {
            return "region_matches";
        }
    }

    /** The chest in a region holds at least these items. */
    record ChestContains(String region, Map<ContentId, Integer> items, Display display) implements Objective {
        public ChestContains {
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        }

        @Override
        public String type() {
            return "chest_contains";
        }
    }

    /** At least {@code count} entities of a type stand in a region. */
    record EntityPresent(ContentId entity, String region, int count, Display display) implements Objective {
        @Override
        public String type() {
            return "entity_present";
        }
    }

    /** No entity of a type stands in a region. */
    record EntityAbsent(ContentId entity, String region) implements Objective {
        @Override
        public String type() {
            return "entity_absent";
        }
    }

    /** A function returns the expected value for each case; hidden cases are not shown. */
    record FunctionTests(String function, List<FunctionTestCase> visible, List<FunctionTestCase> hidden)
            implements Objective {
        public FunctionTests {
            visible = List.copyOf(visible);
            hidden = List.copyOf(hidden);
        }

        @Override
        public String type() {
            return "function_tests";
        }
    }

    /** The run takes at most this many cycles. */
    record MaxCycles(long cycles) implements Objective {
        @Override
        public String type() {
            return "max_cycles";
        }
    }

    /** The program uses at most this many bytes of memory. */
    record MaxMemory(long bytes) implements Objective {
        @Override
        public String type() {
            return "max_memory";
        }
    }

    /** The source holds at most this many lines. */
    record MaxLines(int lines) implements Objective {
        @Override
        public String type() {
            return "max_lines";
        }
    }

    /** The program uses every one of these constructs. */
    record RequiredConstructs(List<String> features) implements Objective {
        public RequiredConstructs {
            features = List.copyOf(features);
        }

        @Override
        public String type() {
            return "required_constructs";
        }
    }

    /** The program uses none of these constructs. */
    record ForbiddenConstructs(List<String> features) implements Objective {
        public ForbiddenConstructs {
            features = List.copyOf(features);
        }

        @Override
        public String type() {
            return "forbidden_constructs";
        }
    }

    /** The run shows no undefined behaviour. */
    record NoUndefinedBehaviour() implements Objective {
        @Override
        public String type() {
            return "no_ub";
        }
    }

    /** These expressions hold throughout the run. */
    record Invariants(List<String> expressions) implements Objective {
        public Invariants {
            expressions = List.copyOf(expressions);
        }

        @Override
        public String type() {
            return "invariants";
        }
    }

    /** A bot's console shows the expected lines. */
    record ConsoleOutput(int bot, List<String> expected, Match match) implements Objective {
        public ConsoleOutput {
            expected = List.copyOf(expected);
        }

        @Override
        public String type() {
            return "console_output";
        }

        /** How the console is compared with the expected lines. */
        public enum Match {
            /** The console is exactly the expected lines. */
            EXACT,
            /** The expected lines appear in the console in order, other lines between them. */
            LINES_IN_ORDER;

            public static Match fromJson(String name) {
                return valueOf(name.toUpperCase(Locale.ROOT));
            }
        }
    }

    /** The bot ends the run carrying at least {@code count} of an item. */
    record BotInventory(ContentId item, int count) implements Objective {
        @Override
        public String type() {
            return "bot_inventory";
        }
    }

    /**
     * How a world objective shows in the arena.
     *
     * @param hologram whether missing blocks are ghosted
     * @param marker how the objective's region is marked
     */
    record Display(boolean hologram, Marker marker) {

        public static final Display DEFAULT = new Display(true, Marker.OUTLINE);

        /** The mark a region gets. */
        public enum Marker {
            OUTLINE,
            NONE
        }
    }

    /**
     * One function-test case: arguments and the expected return value, each a
     * case value as {@link #value(String)} reads it.
     */
    record FunctionTestCase(List<String> arguments, String expected) {

        private static final Pattern INTEGER = Pattern.compile("[+-]?(0[xX][0-9a-fA-F]+|0[0-7]*|[1-9][0-9]*)");
        private static final Pattern CHARACTER =
                Pattern.compile("'([^'\\\\\\n]|\\\\[nrt0\\\\'\"abfv?]|\\\\x[0-9a-fA-F]{1,2}|\\\\[0-7]{1,3})'");

        public FunctionTestCase {
            arguments = List.copyOf(arguments);
        }

        /**
         * The value of a case literal: a signed integer constant (decimal, hex
         * or octal), a C character constant, {@code true} (1) or {@code false}
         * (0). Empty when the text is none of these.
         */
        public static OptionalLong value(String literal) {
            String text = literal.strip();
            if (text.equals("true"))
                return OptionalLong.of(1);
            if (text.equals("false"))
                return OptionalLong.of(0);
            if (INTEGER.matcher(text).matches()) {
                boolean negative = text.startsWith("-");
                String digits = text.startsWith("-") || text.startsWith("+") ? text.substring(1) : text;
                try {
                    long magnitude = digits.startsWith("0x") || digits.startsWith("0X")
                            ? Long.parseUnsignedLong(digits.substring(2), 16)
                            : digits.length() > 1 && digits.startsWith("0")
                                    ? Long.parseUnsignedLong(digits.substring(1), 8)
                                    : Long.parseUnsignedLong(digits);
                    return OptionalLong.of(negative ? -magnitude : magnitude);
                } catch (NumberFormatException tooLarge) {
                    return OptionalLong.empty();
                }
            }
            if (CHARACTER.matcher(text).matches())
                return OptionalLong.of(character(text.substring(1, text.length() - 1)));
            return OptionalLong.empty();
        }

        private static long character(String body) {
            if (body.charAt(0) != '\\')
                return body.charAt(0);
            String escape = body.substring(1);
            return switch (escape.charAt(0)) {
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                case 'a' -> 7;
                case 'b' -> '\b';
                case 'f' -> '\f';
                case 'v' -> 11;
                case 'x' -> Integer.parseInt(escape.substring(1), 16);
                case '0', '1', '2', '3', '4', '5', '6', '7' -> Integer.parseInt(escape, 8);
                default -> escape.charAt(0);
            };
        }
    }
}
