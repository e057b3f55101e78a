package telretra.lang.ir;

import telretra.lang.source.Span;

/**
 * A source name for one register, printed alongside the register in
 * the IR dump.
 * <p>
 * {@code declarationSpelling} is the C-like declaration of the name,
 * its type followed by the name itself. {@code initialisedOnly} is
 * debugger metadata.
 */
public record IrRegisterName(int register, String name, String typeSpelling, IrType type, Span declaration,
                             Span scope, boolean initialisedOnly, String declarationSpelling)
{
	/// Creates a register name.
	public IrRegisterName(int register, String name, String typeSpelling, IrType type, Span declaration, Span scope)
	{
		// The metadata flag starts false, and the declaration spelling is built from the type and
		// name.
		this(register, name, typeSpelling, type, declaration, scope, false,
				spellDeclaration(typeSpelling, name));
	}

	/// Names one register.
	///
	/// @param register       The register
	/// @param name           Its source name
	/// @param typeSpelling   The C-like source type
	/// @param type           The value type the register holds
	/// @param declaration   Where it is declared, or {@link
	///                      Span#NONE}
	public IrRegisterName(int register, String name, String typeSpelling, IrType type, Span declaration)
	{
		// A name built here has no scope span.
		this(register, name, typeSpelling, type, declaration, Span.NONE);
	}

	/**
	 * Creates a register name.
	 *
	 * @param register       The register
	 * @param name           Its source name
	 * @param typeSpelling   The C-like source type
	 * @param type           The value type the register holds
	 * @param declaration    Where it is declared, or {@link Span#NONE}
	 * @param scope          Where it is visible, or {@link Span#NONE}
	 * @param initialisedOnly Whether the register is marked initialised-only
	 * @param declarationSpelling The declaration as written, type and name
	 */
	public IrRegisterName
	{if (register < 0)
		throw new IllegalArgumentException("Negative register " + register + " for " + name);
	}

	/**
	 * Returns this name with another initialised-only flag.
	 *
	 * @param value The new flag
	 * @return Equivalent debugger metadata
	 */
	public IrRegisterName withInitialisedOnly(boolean value)
	{
		// All fields but the flag are carried over unchanged, including the already spelled
		// declaration.
		return new IrRegisterName(register, name, typeSpelling, type, declaration, scope,
				value, declarationSpelling);
	}

	/**
	 * Spells a C-like declaration of {@code name}.
	 *
	 * @param typeSpelling The source type
	 * @param name         The source local name
	 * @return The declaration fragment
	 */
	private static String spellDeclaration(String typeSpelling, String name)
	{
		// Pointer types take no space before the name: "char*" and "p" give "char*p", while "int"
		// and "n" give "int n".
		return typeSpelling.endsWith("*") ? typeSpelling + name : typeSpelling + " " + name;
	}
}
