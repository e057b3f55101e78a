/*
 * Holds what semantic analysis knows about an expression: its type, whether it is an lvalue or
 * rvalue, an optional constant, an optional static address, and a bit-field flag. The factories
 * set isBitField to false, and withConstant and withType copy the record, changing one field. A
 * Location is based on a symbol, a string literal, or neither, and a stringIndex of -1 means no
 * string.
 */
package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/** The semantic information of an expression: type, value category, constant value, location. */
record ExpressionInfo(
	CType type,
	ValueCategory category,
	@Nullable ConstantValue constant,
	ExpressionInfo.@Nullable Location location,
	boolean isBitField
) {
	/** A static address: a symbol (functions and objects), a string literal's storage, or a null base. */
	record Location(@Nullable Symbol symbol, int stringIndex, long offset) {
		static Location of(Symbol symbol) {
			return new Location(symbol, -1, 0);
		}

		static Location ofString(int index) {
			return new Location(null, index, 0);
		}

		static Location nullBased() {
			return new Location(null, -1, 0);
		}

		/**
		 * True when the location has neither a symbol nor a string index, as built by nullBased,
		 * so only the offset remains.
		 */
		boolean isNullBased() {
			return symbol == null && stringIndex < 0;
		}

		/**
		 * The base is kept and only the offset moves; for example, offset 8 plus 4 gives 12.
		 */
		Location plus(long delta) {
			return new Location(symbol, stringIndex, offset + delta);
		}

		/**
		 * Functions always yield an address, variables only with static storage, and string
		 * locations otherwise, so null-based locations and automatic variables give null.
		 */
		@Nullable AddressValue addressConstant(CType pointerType) {
			if (symbol instanceof FunctionSymbol f) {
				return AddressValue.ofFunction(f, pointerType);
			}
			if (symbol instanceof VariableSymbol v) {
				return v.hasStaticStorage() ? AddressValue.ofObject(v, offset, pointerType) : null;
			}
			return stringIndex >= 0
				? AddressValue.ofString(stringIndex, offset, pointerType)
				: null;
		}

		/**
		 * Works the other way from addressConstant: an address with no symbol becomes a
		 * string-based location using its string constant index.
		 */
		static Location of(AddressValue address) {
			Symbol symbol = address.symbol();
			return symbol == null
				? new Location(null, address.stringConstantIndex(), address.offset())
				: new Location(symbol, -1, address.offset());
		}
	}

	static ExpressionInfo rvalue(CType type) {
		return new ExpressionInfo(type, ValueCategory.RVALUE, null, null, false);
	}

	static ExpressionInfo rvalue(CType type, @Nullable ConstantValue constant) {
		return new ExpressionInfo(type, ValueCategory.RVALUE, constant, null, false);
	}

	static ExpressionInfo lvalue(CType type, @Nullable Location location) {
		return new ExpressionInfo(type, ValueCategory.LVALUE, null, location, false);
	}

	boolean isLvalue() {
		return category == ValueCategory.LVALUE;
	}

	ExpressionInfo withConstant(@Nullable ConstantValue newConstant) {
		return new ExpressionInfo(type, category, newConstant, location, isBitField);
	}

	ExpressionInfo withType(CType newType) {
		return new ExpressionInfo(newType, category, constant, location, isBitField);
	}
}
