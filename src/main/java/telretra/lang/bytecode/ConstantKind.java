package telretra.lang.bytecode;

import org.jspecify.annotations.Nullable;

/**
 * How a constant-table item's bytes are interpreted, each kind with its numeric code.
 */
public enum ConstantKind {
	/** A UTF-8 NUL-terminated string. */
	STRING(0),
	/** Raw data. */
	DATA(1),
	/** A floating-point value. */
	FLOAT(2);

	/**
	 * The code is stored apart from the ordinal, so reordering the constants keeps each kind's
	 * code.
	 */
	private final int code;

	ConstantKind(final int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}

	/** The kind with the given code, or null when there is none. */
	public static @Nullable ConstantKind fromCode(final int code) {
		// Unknown codes yield null, which callers must handle.
		for (final var kind : values()) {
			if (kind.code == code) {
				return kind;
			}
		}
		return null;
	}
}
