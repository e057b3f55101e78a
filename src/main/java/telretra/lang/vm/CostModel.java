/*
 * Holds the lists of libc and api functions whose costs are published, next to the per-opcode
 * costs that Opcode itself declares. opcodes() pairs each opcode, in declaration order, with its
 * cycles, and render() prints both kinds as text under three headed sections.
 */
package telretra.lang.vm;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.bytecode.Opcode;

public record CostModel(List<SyscallDescriptor> libc, List<SyscallDescriptor> api) {

    public static final int INSTRUCTION_CYCLES = 1;

    public static final int CALL_CYCLES = 2;


    /** An opcode and the cycles it is charged. */
    public record OpcodeCost(Opcode opcode, int cycles) {
    }

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the caller's lists do not
     * show here; a null list or element throws NullPointerException.
     */
    public CostModel {
        libc = List.copyOf(libc);
        api = List.copyOf(api);
    }

    /**
     * Every opcode with its declared cost.
     *
     * @return
     *          Opcode costs.
     */
    public static List<OpcodeCost> opcodes() {
        final List<OpcodeCost> out;

        out = new ArrayList<>();
        for (Opcode opcode : Opcode.values()) {
            out.add(new OpcodeCost(opcode, opcode.cycles()));
        }
        return List.copyOf(out);
    }

    /**
     * A line-per-entry rendering of the opcode costs and of the libc and api functions.
     *
     * @return
     *          Model.
     */
    public String render() {
        final StringBuilder text;

        text = new StringBuilder("# opcodes\n");
        for (OpcodeCost cost : opcodes()) {
            text.append(cost.opcode().mnemonic())
                    .append(' ')
                    .append(cost.cycles())
                    .append('\n');
        }
        text.append("# libc\n");
        renderFunctions(text, libc);

        text.append("# api\n");
        renderFunctions(text, api);

        return text.toString();
    }

    /**
     * Each line is name, cost and C signature separated by spaces, e.g. "puts 1 int puts(const
     * char *s)".
     */
    private static void renderFunctions(StringBuilder text, List<SyscallDescriptor> descriptors) {
        for (SyscallDescriptor descriptor : descriptors) {
            text.append(descriptor.name())
                    .append(' ')
                    .append(descriptor.cost())
                    .append(' ')
                    .append(descriptor.signature())
                    .append('\n');
        }
    }
}
