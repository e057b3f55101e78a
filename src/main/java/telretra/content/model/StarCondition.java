package telretra.content.model;

/**
 * A star condition: a tiny boolean expression over result facts and the code.
 * Its text form is read by {@link StarConditionParser}.
 */
public sealed interface StarCondition {

    /** Canonical text form. */
    String format();

    /** {@code cycles <= N}. */
    record CyclesAtMost(long limit) implements StarCondition {
        @Override
        public String format() {
            return "cycles <= " + limit;
        }
    }

    /** {@code source_lines <= N}. */
    record SourceLinesAtMost(int limit) implements StarCondition {
        @Override
        public String format() {
            return "source_lines <= " + limit;
        }
    }

    /**
     * {@code uses:<construct-id>} for language support, and the parameterised
     * exception {@code calls:<function-name>} for code that calls a function.
     *
     * @param feature the identifier; {@code calls:} ids keep their prefix
     */
    record UsesFeature(String feature) implements StarCondition {
        @Override
        public String format() {
            // calls: ids already carry their prefix, so only plain construct ids get "uses:".
            return feature.startsWith("calls:") ? feature : "uses:" + feature;
        }
    }

    /** {@code objectives_complete}. */
    record ObjectivesComplete() implements StarCondition {
        @Override
        public String format() {
            return "objectives_complete";
        }
    }

    /** Conjunction of two conditions. */
    record And(StarCondition left, StarCondition right) implements StarCondition {
        @Override
        public String format() {
            // A left Or is wrapped because && binds tighter. A right And is wrapped because the
            // parser groups to the left. And(a, And(b, c)) formats as "a && (b && c)", which
            // reparses to the same tree.
            return StarConditionText.parenthesise(left, left instanceof Or)
                    + " && "
                    + StarConditionText.parenthesise(right, right instanceof Or || right instanceof And);
        }
    }

    /** Disjunction of two conditions. */
    record Or(StarCondition left, StarCondition right) implements StarCondition {
        @Override
        public String format() {
            // || binds weakest and groups to the left, so only a right Or needs parentheses.
            return left.format() + " || " + StarConditionText.parenthesise(right, right instanceof Or);
        }
    }

    /** Negation. */
    record Not(StarCondition operand) implements StarCondition {
        @Override
        public String format() {
            // ! binds tightest, so only And or Or operands are wrapped. A nested Not prints as
            // "!!x", and an atom needs no parentheses.
            return "!" + StarConditionText.parenthesise(operand, operand instanceof And || operand instanceof Or);
        }
    }
}
