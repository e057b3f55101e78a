package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.source.Span;

/**
 * The control-flow edge that ends a block and names all of its targets.
 */
public sealed interface IrTerminator
        permits IrTerminator.Jump, IrTerminator.Branch, IrTerminator.Switch,
                IrTerminator.Return, IrTerminator.Trap, IrTerminator.Unreachable {

    Span span();

    /** The blocks control can go to, in order. */
    List<Integer> successors();

    /** The registers this terminator reads. */
    List<Integer> uses();

    /** Control continues at another block. */
    record Jump(int target, Span span) implements IrTerminator {
        @Override
        public List<Integer> successors() {
            return List.of(target);
        }

        @Override
        public List<Integer> uses() {
            return List.of();
        }
    }

    /** Two-way branch on the register `condition`. */
    record Branch(int condition, int ifTrue, int ifFalse, Span span) implements IrTerminator {
        @Override
        public List<Integer> successors() {
            // ifTrue comes before ifFalse; when both name the same block, it appears twice.
            return List.of(ifTrue, ifFalse);
        }

        @Override
        public List<Integer> uses() {
            return List.of(condition);
        }
    }

    /**
     * A multi-way branch: each entry of `caseValues` pairs with the entry of
     * `targets` at the same position, and every other value goes to
     * `defaultTarget`.
     */
    record Switch(int value, List<Integer> caseValues, List<Integer> targets, int defaultTarget, Span span) implements IrTerminator {

        /**
         * Both lists are copied before their sizes are compared, so later changes to the caller's
         * lists cannot break the pairing.
         */
        public Switch {
            caseValues = List.copyOf(caseValues);
            targets = List.copyOf(targets);
            if (caseValues.size() != targets.size()) {
                throw new IllegalArgumentException(
                        caseValues.size() + " case values for " + targets.size() + " targets");
            }
        }

        @Override
        public List<Integer> successors() {
            // Case targets come first in case order and defaultTarget comes last. A block shared
            // by several cases appears once per case.
            var all = new ArrayList<>(targets);
            all.add(defaultTarget);
            return List.copyOf(all);
        }

        @Override
        public List<Integer> uses() {
            return List.of(value);
        }
    }

    /** Leaves the function with a value - or `-1` for none. */
    record Return(int value, Span span) implements IrTerminator {
        @Override
        public List<Integer> successors() {
            return List.of();
        }

        @Override
        public List<Integer> uses() {
            // -1 marks a return without a value, so no register is read.
            return value == -1 ? List.of() : List.of(value);
        }
    }

    /** The path aborts with the given `reason` code. */
    record Trap(int reason, Span span) implements IrTerminator {
        /**
         * The reason is a code, not a register, so a trap reads nothing and has no successors.
         */
        @Override
        public List<Integer> successors() {
            return List.of();
        }

        @Override
        public List<Integer> uses() {
            return List.of();
        }
    }

    /** Control cannot reach the end of this block. */
    record Unreachable(Span span) implements IrTerminator {
        @Override
        public List<Integer> successors() {
            return List.of();
        }

        @Override
        public List<Integer> uses() {
            return List.of();
        }
    }
}
