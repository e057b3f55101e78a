package telretra.lang.ir;

/**
 * A structural problem found in a module. All three positions are
 * optional ({@code -1}).
 *
 * @param function    The offending function index, or {@code -1} for a
 *                    module-level problem.
 * @param block       The offending block, or {@code -1}.
 * @param instruction The offending instruction index within the block,
 *                    or {@code -1}.
 * @param message     What is wrong.
 */
public record IrProblem(int function, int block, int instruction, String message)
{
	@Override
	public String toString()
	{
		var text = new StringBuilder();
		// Only non-negative positions appear. (2, 5, -1, "x") prints "function 2 block 5: x", and
		// a module-level problem prints just its message.
		if (function >= 0)
			text.append("function ").append(function);
		if (block >= 0)
			text.append(" block ").append(block);
		if (instruction >= 0)
			text.append(" instruction ").append(instruction);
		if (!text.isEmpty())
			text.append(": ");
		return text.append(message).toString();
	}
}
