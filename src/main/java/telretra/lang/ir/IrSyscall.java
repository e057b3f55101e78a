package telretra.lang.ir;

import telretra.lang.source.Span;

/**
 * A declared host function.
 *
 * @param index         The id instructions reference.
 * @param name          The name.
 * @param signature     The signature string.
 * @param argumentCount How many values the call passes.
 * @param cost          The cost of a call, at least one.
 * @param declaration   Where the syscall is declared.
 */
public record IrSyscall(int index, String name, String signature, int argumentCount, int cost, Span declaration)
{
	/// Creates a syscall.
	///
	/// @param index         The id
	/// @param name          The name
	/// @param signature     The signature string
	/// @param argumentCount How many values the call takes
	/// @param cost          The cost of a call
	/// @param declaration   Where it is declared
	public IrSyscall
	{if (argumentCount < 0 || cost < 1)
		throw new IllegalArgumentException("Syscall " + name + ": "
				+ argumentCount + " arguments, cost " + cost);
	}

	/// Declares a syscall with no source position.
	///
	/// @param index         The id
	/// @param name          The name
	/// @param signature     The signature string
	/// @param argumentCount How many values the call takes
	/// @param cost          The cost of a call
	public IrSyscall(int index, String name, String signature, int argumentCount, int cost)
	{
		// This delegates to the canonical constructor, so the argument count must still be at
		// least zero and the cost at least one. The declaration is Span.NONE.
		this(index, name, signature, argumentCount, cost, Span.NONE);
	}
}
