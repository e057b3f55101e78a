package telretra.lang.lower;

import telretra.lang.types.CType;

/**
 *
 * Where a local's value lives on the virtual machine: a register when nothing
 * can ever observe the local as memory, otherwise the frame's shadow stack at a
 * byte offset. Globals can never live in a register — every function may reach
 * them, directly or through a pointer — so they address the module globals region.
 *
 * @see Place
 */
sealed interface Home permits Home.InRegister, Home.InFrame, Home.InGlobal {

	/** The C type stored at the home. */
	CType type();

	/**
	 *
	 * A scalar held in a virtual register.
	 *
	 * @param register The register holding the value.
	 * @param type     The scalar C type held in it.
	 */
	record InRegister(int register, CType type) implements Home {
	}

	/**
	 *
	 * An aggregate, or an address-taken scalar, living in the frame's shadow
	 * stack.
	 *
	 * @param local The frame offset of the local's storage.
	 * @param type  The C type stored at the offset.
	 */
	record InFrame(int local, CType type) implements Home {
	}

	/**
	 *
	 * A file- or block-scope object living in the module's globals region.
	 *
	 * @param global The index of the global's allocation.
	 * @param type   The C type stored in the allocation.
	 */
	record InGlobal(int global, CType type) implements Home {
	}
}
