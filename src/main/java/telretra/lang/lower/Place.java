package telretra.lang.lower;

import telretra.lang.types.CType;

/**
 *
 * A selected l-value, viewed from where it currently lives: a register that can
 * only be copied wholesale, or a footprint within the scratch memory that can
 * be loaded and stored piecewise.
 */
sealed interface Place permits Place.InRegister, Place.InMemory {

	/** The C type stored at the place. */
	CType type();

	/**
	 *
	 * A whole scalar held in a virtual register.
	 *
	 * @param register The register.
	 * @param type     The scalar C type held in it.
	 */
	record InRegister(int register, CType type) implements Place {
	}

	/**
	 *
	 * A footprint within the scratch memory, narrowed to an offset when the
	 * access is a piece of a larger object.
	 *
	 * @param address The register holding the footprint's base address.
	 * @param offset  The piece's byte offset within the footprint (zero for a
	 *                whole footprint).
	 * @param type    The C type stored at the piece.
	 */
	record InMemory(int address, int offset, CType type) implements Place {
	}
}
