package telretra.lang.sema;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * C type classification and assignment rules, over {@link CType}.
 */
final class Conversions {
	/** The assignability of a value of one type to an lvalue of another. */
	enum Assignability {
		OK, INCOMPATIBLE, DISCARDS_QUALIFIERS, POINTER_FROM_INTEGER, INTEGER_FROM_POINTER
	}

	private Conversions() {
	}

	/** The type a value of {@code type} has in an expression: decay for arrays and functions. */
	static CType valueType(CType type) {
		return switch (type) {
			case ArrayType a -> PointerType.to(a.element());
			case FunctionType f -> PointerType.to(f);
			default -> type.unqualified();
		};
	}

	/** Whether an expression of {@code type} with the given constant value is a null pointer constant. */
	static boolean isNullPointerConstant(CType type, @Nullable ConstantValue constant) {
		CType unqualified = type.unqualified();
		if (unqualified instanceof NullptrType) {
			return true;
		}
		// Only an integer-typed zero counts; a floating zero such as 0.0 is never a null pointer
		// constant.
		if (constant instanceof IntegerValue i && i.isZero() && unqualified.isInteger()) {
			return true;
		}
		// A null pointer constant is accepted only when cast to a void pointer, as with (void *)0;
		// (int *)0 does not qualify.
		return constant instanceof NullPointerValue && unqualified instanceof PointerType p
			&& p.isVoidPointer();
	}

	/**
	 * Whether a value of {@code source} type may be assigned to an lvalue of {@code target} type;
	 * {@code sourceIsNullPointerConstant} tells whether the source is a null pointer constant.
	 * A {@code bool} target also accepts pointers and {@code nullptr_t}.
	 */
	static Assignability assignable(CType target, CType source, boolean sourceIsNullPointerConstant) {
		CType to = target.unqualified();
		CType from = source.unqualified();
		if (to.isArithmetic() && from.isArithmetic()) {
			return Assignability.OK;
		}
		// A bool target takes pointers and nullptr_t as OK; this must stay ahead of the
		// integer-from-pointer check further down.
		if (to instanceof IntegerType i && i.isBool() && (from.isPointer() || from instanceof NullptrType)) {
			return Assignability.OK;
		}
		// Both sides are already unqualified, so a const struct source is still compatible with a
		// plain struct target.
		if (to.isRecord()) {
			return to.isCompatibleWith(from) ? Assignability.OK : Assignability.INCOMPATIBLE;
		}
		if (to instanceof NullptrType) {
			return from instanceof NullptrType || sourceIsNullPointerConstant ? Assignability.OK : Assignability.INCOMPATIBLE;
		}
		if (to instanceof PointerType pointerTarget) {
			// This runs before the integer case so that a literal 0 yields OK rather than
			// POINTER_FROM_INTEGER.
			if (sourceIsNullPointerConstant || from instanceof NullptrType) {
				return Assignability.OK;
			}
			if (from instanceof PointerType pointerSource) {
				return pointerAssignable(pointerTarget, pointerSource);
			}
			return from.isInteger() ? Assignability.POINTER_FROM_INTEGER : Assignability.INCOMPATIBLE;
		}
		if (to.isInteger() && (from.isPointer() || from instanceof NullptrType)) {
			return Assignability.INTEGER_FROM_POINTER;
		}
		return Assignability.INCOMPATIBLE;
	}

	private static Assignability pointerAssignable(PointerType target, PointerType source) {
		CType targetPointee = target.pointee();
		CType sourcePointee = source.pointee();
		// A void pointee matches any non-function pointee; otherwise pointees must be compatible
		// once qualifiers are stripped, since qualifiers are checked separately below.
		boolean compatible = (targetPointee.isVoid() || sourcePointee.isVoid())
			? !targetPointee.isFunction() && !sourcePointee.isFunction()
			: targetPointee.unqualified().isCompatibleWith(sourcePointee.unqualified());
		if (!compatible) {
			return Assignability.INCOMPATIBLE;
		}
		// The target pointee must carry every source qualifier: const int * to int * discards
		// const, while int * to const int * is OK.
		return targetPointee.qualifiers().includes(sourcePointee.qualifiers())
			? Assignability.OK
			: Assignability.DISCARDS_QUALIFIERS;
	}

	/**
	 * The composite type of two compatible types, completing array lengths and filling missing parameter names.
	 * Qualifiers follow the first operand.
	 */
	static CType composite(CType a, CType b) {
		if (a instanceof ArrayType arrayA && b instanceof ArrayType arrayB) {
			// A known length wins, and the first operand's is preferred, so int[] with int[4]
			// gives int[4].
			long length = arrayA.length() != ArrayType.UNKNOWN_LENGTH ? arrayA.length() : arrayB.length();
			CType element = composite(arrayA.element(), arrayB.element());
			// With no known length, the result is variable-length if either side was, and
			// incomplete otherwise.
			return length == ArrayType.UNKNOWN_LENGTH
				? arrayA.isVariableLength() || arrayB.isVariableLength() ? ArrayType.variableLength(element) : ArrayType.incomplete(element)
				: ArrayType.of(element, length);
		}
		if (a instanceof PointerType pointerA && b instanceof PointerType pointerB) {
			return new PointerType(composite(pointerA.pointee(), pointerB.pointee()), pointerA.qualifiers());
		}
		// Functions whose parameter counts differ fall through and return the first operand
		// unchanged.
		if (a instanceof FunctionType functionA && b instanceof FunctionType functionB
			&& functionA.parameters().size() == functionB.parameters().size()) {
			List<FunctionType.Parameter> parameters = new ArrayList<>();
			for (int i = 0; i < functionA.parameters().size(); i++) {
				FunctionType.Parameter px = functionA.parameters().get(i);
				FunctionType.Parameter py = functionB.parameters().get(i);
				// The first operand's parameter name is used unless it is null.
				String name = px.name() != null ? px.name() : py.name();
				parameters.add(new FunctionType.Parameter(composite(px.type(), py.type()), name));
			}
			return new FunctionType(composite(functionA.returnType(), functionB.returnType()), parameters, functionA.isVariadic());
		}
		return a;
	}

	/** Whether an object of {@code type} is modifiable. */
	static boolean isModifiable(CType type) {
		return !type.isArray() && !type.isFunction() && type.isComplete() && !hasConstMember(type);
	}

	/** Whether {@code type}, its array elements, or any record member at any depth, is const-qualified. */
	static boolean hasConstMember(CType type) {
		// Qualifiers are read before recordTag strips them, so a const struct counts here.
		if (type.qualifiers().isConst()) {
			return true;
		}
		if (type instanceof ArrayType a) {
			return hasConstMember(a.element());
		}
		TagDeclaration tag = recordTag(type);
		// Incomplete records are skipped. Pointer members are not descended into, so a struct
		// holding a pointer to itself ends the recursion.
		if (tag != null && tag.isComplete()) {
			for (TagDeclaration.Member member : tag.members()) {
				if (hasConstMember(member.type())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the size of {@code type} is a compile-time constant: a fully complete type with no
	 * variable-length array.
	 */
	static boolean hasConstantSize(CType type) {
		CType current = type;
		while (current instanceof ArrayType a) {
			// int[3][] is false here, while int[3][4] depends only on its element type being
			// complete.
			if (a.isVariableLength() || a.length() == ArrayType.UNKNOWN_LENGTH) {
				return false;
			}
			current = a.element();
		}
		return current.isComplete();
	}

	/** Whether {@code type} is an array type with a variable-length array at any level of nesting. */
	static boolean isVariablyModified(CType type) {
		CType current = type;
		// Only directly nested arrays are inspected; a pointer to a variable-length array returns
		// false.
		while (current instanceof ArrayType a) {
			if (a.isVariableLength()) {
				return true;
			}
			current = a.element();
		}
		return false;
	}

	/** The tag declaration of a struct or union type, or {@code null} for any other type. */
	static @Nullable TagDeclaration recordTag(CType type) {
		return switch (type.unqualified()) {
			case StructType s -> s.declaration();
			case UnionType u -> u.declaration();
			default -> null;
		};
	}

	/** Applies a qualifier set to a type. */
	static CType withQualifiersOf(CType type, Qualifiers qualifiers) {
		return type.qualified(qualifiers);
	}
}
