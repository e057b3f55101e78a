package telretra.lang.ir;

/**
 * A slot inside a global's initial bytes that must be patched with the
 * address or index of something only the linker knows: another global,
 * a string literal, or a function.
 *
 * @param offset The byte offset into the global's initial bytes of the
 *               slot to patch.
 * @param kind   What is being addressed.
 * @param index  The global, string or function index.
 * @param addend Added to the resolved value.
 */
public record IrRelocation(long offset, IrRelocation.Kind kind, int index, long addend)
{
	/**
	 * The three relocatable things.
	 */
	public enum Kind
	{
		/// The slot receives a global's address.
		GLOBAL,

		/// The slot receives a string's address.
		STRING,

		/// The slot receives a function.
		FUNCTION
		}

	/// Creates a relocation.
	///
	/// @param offset The byte offset of the slot
	/// @param kind   What is addressed
	/// @param index  Which one
	/// @param addend Added to the resolved value
	public IrRelocation
	{if (offset < 0 || index < 0)
		throw new IllegalArgumentException("Invalid relocation at " + offset + " of " + index);
	}
}
