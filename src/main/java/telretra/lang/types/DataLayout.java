package telretra.lang.types;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import telretra.lang.source.Span;

/**
 * The target data layout: byte-addressed and LP64.
 *
 * <p>
 * The front end uses this one object for every size, alignment, member
 * offset, bitfield placement, and usual-arithmetic-conversion question, so
 * the whole compiler agrees on a single target. Structs lay out members in
 * declaration order, padded to their natural alignment, with bitfields packed
 * into the storage units of their declared types; a zero-width bitfield
 * aligns the next bitfield to that type.
 *
 * <p>
 * Objects larger than {@link #MAX_OBJECT_SIZE} are reported as oversized.
 */
public final class DataLayout {

	/** Bytes in a pointer. */
	public static final int POINTER_SIZE = 8;

	/** Bits in a byte: every storage unit in the layout is a byte. */
	public static final int CHAR_BIT = 8;

	/** The largest single object allowed, in bytes. */
	public static final long MAX_OBJECT_SIZE = 1L << 47;

	/**
	 * The target's {@code max_align_t} typedef name: the implementation-defined
	 * type usable with every alignment without specifying it.
	 */
	public static final String MAX_ALIGN_TYPEDEF = "__telretra_max_align_t";

	/** Clamp for long-valued sizes; exact totals are kept as {@link BigInteger}. */
	private static final long SIZE_SATURATION = (1L << 60) - 1;

	/**
	 * Built from a dedicated declaration whose layout is fixed below; layoutOf compares against
	 * this exact instance, so the id -1 never reaches the cache.
	 */
	private static final TagDeclaration MAX_ALIGN = maxAlignDeclaration();

	/**
	 * Hand-written rather than computed: the first member sits at byte 0, the second at byte 16,
	 * and the record has alignment 16 and size 32, matching maxAlignment().
	 */
	private static final RecordLayout MAX_ALIGN_LAYOUT = new RecordLayout(
			32,
			16,
			List.of(new MemberLayout(MAX_ALIGN.members().get(0), 0, 0),
					new MemberLayout(MAX_ALIGN.members().get(1), 16, 0)),
			BigInteger.valueOf(32));

	/** {@code max_align_t}: two members carrying the maximum scalar alignment. */
	private static TagDeclaration maxAlignDeclaration() {
		var declaration = new TagDeclaration(-1, TagDeclaration.Kind.STRUCT, "__telretra_max_align", Span.NONE);
		declaration.complete(List.of(TagDeclaration.Member.of("__max_align_ll", IntegerType.LONG_LONG, Span.NONE),
				TagDeclaration.Member.of("__max_align_ld", FloatingType.LONG_DOUBLE, Span.NONE)), Span.NONE);
		return declaration;
	}

	/**
	 * The byte offset and bit offset (within the storage unit) of one member, or
	 * for a non-bitfield a zero bit offset.
	 */
	public record MemberLayout(TagDeclaration.Member member, long byteOffset, int bitOffset) {}

	/**
	 * A computed record layout. {@code size} saturates at an internal clamp,
	 * while {@code exactSize} carries the true total for violation reporting.
	 */
	public record RecordLayout(long size, int alignment, List<MemberLayout> members, BigInteger exactSize) {
		public RecordLayout {
			members = List.copyOf(members);
		}

		/** Whether the exact total exceeds {@link #MAX_OBJECT_SIZE}. */
		public boolean isOversized() {
			return exactSize.compareTo(BigInteger.valueOf(MAX_OBJECT_SIZE)) > 0;
		}
	}

	/**
	 * Keyed by declaration id and filled lazily by layoutOf. Each DataLayout instance keeps its
	 * own memo.
	 */
	private final Map<Integer, RecordLayout> layouts = new LinkedHashMap<>();

	public IntegerType sizeType() {
		return IntegerType.UNSIGNED_LONG;
	}

	public IntegerType pointerDifferenceType() {
		return IntegerType.LONG;
	}

	public IntegerType wideCharacterType() {
		return IntegerType.INT;
	}

	public IntegerType char16Type() {
		return IntegerType.UNSIGNED_SHORT;
	}

	public IntegerType char32Type() {
		return IntegerType.UNSIGNED_INT;
	}

	/** The widest standard integer type. */
	public IntegerType maxIntegerType() {
		return IntegerType.LONG;
	}

	/** Size of a complete type in bytes. */
	public long sizeOf(CType type) {
		return switch (Objects.requireNonNull(type)) {
			case VoidType v -> throw incomplete(type);
			case IntegerType i -> i.kind().size();
			case BitIntType b -> bitIntSize(b.width());
			case FloatingType f -> f.kind().size();
			case PointerType p -> POINTER_SIZE;
			case NullptrType n -> POINTER_SIZE;
			case ArrayType a -> {
				// Incomplete and variable-length arrays have no constant size and fall through to
				// the throw.
				if (a.isComplete() && !a.isVariableLength()) {
					yield saturatingMultiply(sizeOf(a.element()), a.length());
				}
				throw incomplete(type);
			}
			case FunctionType f -> throw new IllegalArgumentException("Functions have no size: " + type);
			case StructType s -> layoutOf(s.declaration()).size();
			case UnionType u -> layoutOf(u.declaration()).size();
			case EnumType e -> {
				if (!e.isComplete()) {
					throw incomplete(type);
				}
				yield sizeOf(e.declaration().underlyingType());
			}
		};
	}

	/**
	 * The mathematically exact size, without the saturation {@link #sizeOf}
	 * applies. Callers checking {@link #MAX_OBJECT_SIZE} use this method.
	 */
	public BigInteger exactSizeOf(CType type) {
		return switch (Objects.requireNonNull(type)) {
			case ArrayType a when a.isComplete() && !a.isVariableLength() ->
					exactSizeOf(a.element()).multiply(BigInteger.valueOf(a.length()));
			case StructType s -> layoutOf(s.declaration()).exactSize();
			case UnionType u -> layoutOf(u.declaration()).exactSize();
			// Scalar sizes are small, so going through sizeOf loses nothing to saturation.
			default -> BigInteger.valueOf(sizeOf(type));
		};
	}

	/** Whether {@code length} elements of {@code element} fit under the object cap. */
	public boolean fitsObjectSize(CType element, long length) {
		// The multiplication is done in BigInteger, so a huge length cannot overflow before the
		// comparison.
		return exactSizeOf(element).multiply(BigInteger.valueOf(length)).compareTo(BigInteger.valueOf(MAX_OBJECT_SIZE)) <= 0;
	}

	/** Alignment of a complete type in bytes. */
	public int alignmentOf(CType type) {
		return switch (Objects.requireNonNull(type)) {
			case VoidType v -> throw incomplete(type);
			case IntegerType i -> i.kind().size();
			// Alignment is capped at a pointer's 8 bytes, so a BitInt wider than 64 bits is 16
			// bytes in size but only 8-aligned.
			case BitIntType b -> Math.min(bitIntSize(b.width()), POINTER_SIZE);
			case FloatingType f -> f.kind().size();
			case PointerType p -> POINTER_SIZE;
			case NullptrType n -> POINTER_SIZE;
			case ArrayType a -> alignmentOf(a.element());
			case FunctionType f -> throw new IllegalArgumentException("Functions have no alignment: " + type);
			case StructType s -> layoutOf(s.declaration()).alignment();
			case UnionType u -> layoutOf(u.declaration()).alignment();
			case EnumType e -> {
				if (!e.isComplete()) {
					throw incomplete(type);
				}
				yield alignmentOf(e.declaration().underlyingType());
			}
		};
	}

	/** The largest fundamental alignment — what {@code max_align_t} aligns to. */
	public int maxAlignment() {
		return 16;
	}

	/** {@code max_align_t}: two members carrying the maximum scalar alignment. */
	public StructType maxAlignType() {
		return StructType.of(MAX_ALIGN);
	}

	/**
	 * Computed layout of a struct or union declaration, memoized. An oversized
	 * layout's sizes saturate rather than throwing; callers report the
	 * violation when they see {@link RecordLayout#isOversized()}.
	 */
	public RecordLayout layoutOf(TagDeclaration declaration) {
		// Checked before the cache so the fixed max_align_t layout is always returned.
		if (declaration == MAX_ALIGN) {
			return MAX_ALIGN_LAYOUT;
		}
		var cached = layouts.get(declaration.id());
		if (cached != null) {
			return cached;
		}
		// Runs only on a cache miss. Incomplete declarations and enums have no record layout.
		if (!declaration.isComplete() || declaration.kind() == TagDeclaration.Kind.ENUM) {
			throw new IllegalArgumentException("No layout for " + declaration);
		}
		var result = declaration.kind() == TagDeclaration.Kind.STRUCT ? structLayout(declaration.members())
				: unionLayout(declaration.members());
		layouts.put(declaration.id(), result);
		return result;
	}

	/** Integer promotion: qualifiers dropped; small integers become {@code int}. */
	public CType promote(CType type) {
		var unqualified = type.unqualified();
		return switch (unqualified) {
			case IntegerType i -> IntegerType.of(i.kind().promoted());
			case EnumType e -> promote(e.declaration().underlyingType());
			default -> unqualified;
		};
	}

	/**
	 * The common real type of two arithmetic operands under the usual
	 * arithmetic conversions. For BitInts a wider type wins by width, and
	 * equal-width ties go to the standard type.
	 */
	public CType usualArithmeticConversions(CType left, CType right) {
		var a = left.unqualified();
		var b = right.unqualified();
		if (!a.isArithmetic() || !b.isArithmetic()) {
			throw new IllegalArgumentException("Not arithmetic: " + left + " and " + right);
		}
		if (a instanceof FloatingType || b instanceof FloatingType) {
			return floatingCommon(a, b);
		}
		var pa = promote(a);
		var pb = promote(b);
		// Equal types after promotion return early. A short operand and a char operand both
		// promote to int.
		if (pa.equals(pb)) {
			return pa;
		}
		if (pa instanceof BitIntType || pb instanceof BitIntType) {
			return bitIntCommon(pa, pb);
		}
		var ka = ((IntegerType) pa).kind();
		var kb = ((IntegerType) pb).kind();
		if (ka.isSigned() == kb.isSigned()) {
			return IntegerType.of(ka.rank() >= kb.rank() ? ka : kb);
		}
		var signed = ka.isSigned() ? ka : kb;
		var unsigned = ka.isSigned() ? kb : ka;
		// An unsigned type of equal or higher rank wins; otherwise size decides. In LP64, long
		// with unsigned int gives long because 8 > 4 bytes.
		if (unsigned.rank() >= signed.rank()) {
			return IntegerType.of(unsigned);
		}
		if (signed.size() > unsigned.size()) {
			return IntegerType.of(signed); // the signed type represents every unsigned value
		}
		// If the signed type cannot hold every unsigned value, the result is its unsigned
		// counterpart.
		return IntegerType.of(signed.unsignedVariant());
	}

	/** Bit width of an integer type (BitInts return their exact width). */
	public int bitsOf(CType integerType) {
		var type = integerType.unqualified();
		return switch (type) {
			case IntegerType i -> i.kind().bits();
			case BitIntType b -> b.width();
			case EnumType e -> bitsOf(e.declaration().underlyingType());
			default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
		};
	}

	/** Whether an integer type is signed. */
	public boolean isSigned(CType integerType) {
		var type = integerType.unqualified();
		return switch (type) {
			case IntegerType i -> i.kind().isSigned();
			case BitIntType b -> b.isSigned();
			case EnumType e -> isSigned(e.declaration().underlyingType());
			default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
		};
	}

	/** Bytes a BitInt of the given width occupies per this ABI. */
	private static int bitIntSize(int width) {
		if (width <= 8) {
			return 1;
		}
		if (width <= 16) {
			return 2;
		}
		if (width <= 32) {
			return 4;
		}
		if (width <= 64) {
			return 8;
		}
		return 16; // two eightbytes
	}

	private static CType floatingCommon(CType a, CType b) {
		// A non-floating operand counts as FLOAT, so the result depends on FloatingKind's
		// declaration order.
		var ka = a instanceof FloatingType f ? f.kind() : FloatingType.FloatingKind.FLOAT;
		var kb = b instanceof FloatingType f ? f.kind() : FloatingType.FloatingKind.FLOAT;
		var common = ka.compareTo(kb) >= 0 ? ka : kb;
		return new FloatingType(common, Qualifiers.NONE);
	}

	private CType bitIntCommon(CType a, CType b) {
		int widthA = bitsOf(a), widthB = bitsOf(b);
		boolean signedA = isSigned(a), signedB = isSigned(b);
		if (signedA == signedB) {
			// A wider type wins; on ties the standard type outranks a BitInt.
			return higherRank(a, b, widthA, widthB);
		}
		CType signed = signedA ? a : b, unsigned = signedA ? b : a;
		int signedWidth = signedA ? widthA : widthB, unsignedWidth = signedA ? widthB : widthA;
		// Same shape as the standard-integer rules, with width standing in for rank.
		if (rankAtLeast(unsigned, unsignedWidth, signed, signedWidth)) {
			return unsigned;
		}
		if (signedWidth > unsignedWidth) {
			return signed;
		}
		// Otherwise the unsigned counterpart of the signed type.
		return signed instanceof BitIntType bi ? new BitIntType(bi.width(), false, Qualifiers.NONE)
				: IntegerType.of(((IntegerType) signed).kind().unsignedVariant());
	}

	private static CType higherRank(CType a, CType b, int widthA, int widthB) {
		return rankAtLeast(a, widthA, b, widthB) ? a : b;
	}

	/** Whether {@code a} outranks-or-equals {@code b} (width first, then standard above BitInt on ties). */
	private static boolean rankAtLeast(CType a, int widthA, CType b, int widthB) {
		if (widthA != widthB) {
			return widthA > widthB;
		}
		boolean bitA = a instanceof BitIntType, bitB = b instanceof BitIntType;
		if (bitA != bitB) {
			return !bitA;
		}
		if (a instanceof IntegerType ia && b instanceof IntegerType ib) {
			return ia.kind().rank() >= ib.kind().rank();
		}
		// Two BitInts of equal width rank equally, so higherRank returns a.
		return true;
	}

	// -- Struct layout --

	/**
	 * Lays out struct members in declaration order. Non-bitfields align to
	 * their type's natural alignment; bitfields pack LSB-first into storage
	 * units of their declared type, and a zero-width field aligns the next
	 * bitfield to its type without contributing to alignment. Offsets are
	 * tracked exactly in bits.
	 */
	private RecordLayout structLayout(List<TagDeclaration.Member> members) {
		var result = new ArrayList<MemberLayout>();
		// The byte width as a BigInteger, used to convert exact bit offsets to bytes.
		var bitLength = BigInteger.valueOf(CHAR_BIT);
		BigInteger offsetBits = BigInteger.ZERO;
		int alignment = 1;
		for (var member : members) {
			if (member.isBitField()) {
				var unitBits = BigInteger.valueOf(sizeOf(member.type()) * CHAR_BIT);
				// Unnamed and zero-width bitfields never raise the struct's alignment; only named
				// fields with a nonzero width do.
				if (member.name() != null && member.bitWidth() != 0) {
					alignment = Math.max(alignment, alignmentOf(member.type()));
				}
				if (member.bitWidth() == 0) {
					// A zero-width field rounds the bit offset up to its unit. For example, char
					// a:3 followed by int :0 moves the offset from 3 to 32 bits.
					offsetBits = roundUp(offsetBits, unitBits);
					continue;
				}
				var width = BigInteger.valueOf(member.bitWidth());
				var unitStart = offsetBits.divide(unitBits).multiply(unitBits);
				// A bitfield that would cross the end of its current storage unit moves to the
				// next unit. With an int unit of 32 bits at offset 30 and width 5, 35 > 32, so it
				// starts at bit 32: byte offset 4, bit offset 0.
				if (offsetBits.add(width).compareTo(unitStart.add(unitBits)) > 0) {
					offsetBits = unitStart.add(unitBits);
				}
				// Recomputed because offsetBits may have just moved. At offset 10 with width 5 in
				// an int unit, the byte offset is 0 and the bit offset is 10.
				var unitOffsetBits = offsetBits.divide(unitBits).multiply(unitBits);
				result.add(new MemberLayout(member, saturate(unitOffsetBits.divide(bitLength)),
						offsetBits.subtract(unitOffsetBits).intValue()));
				offsetBits = offsetBits.add(width);
			} else {
				int memberAlignment = alignmentOf(member.type());
				alignment = Math.max(alignment, memberAlignment);
				offsetBits = roundUp(offsetBits, BigInteger.valueOf(memberAlignment * CHAR_BIT));
				result.add(new MemberLayout(member, saturate(offsetBits.divide(bitLength)), 0));
				// Uses the exact size so that an oversized member still yields a true total in
				// exactSize.
				offsetBits = offsetBits.add(exactSizeOf(member.type()).multiply(bitLength));
			}
		}
		// Trailing padding up to the struct alignment. A long followed by a char reaches 72 bits,
		// which rounds to 128, giving 16 bytes.
		var exactSize = roundUp(offsetBits, BigInteger.valueOf(alignment * CHAR_BIT)).divide(bitLength);
		return new RecordLayout(saturate(exactSize), alignment, result, exactSize);
	}

	/** Lays out union members at offset 0; size is the largest member. */
	private RecordLayout unionLayout(List<TagDeclaration.Member> members) {
		var result = new ArrayList<MemberLayout>();
		BigInteger size = BigInteger.ZERO;
		int alignment = 1;
		for (var member : members) {
			result.add(new MemberLayout(member, 0, 0));
			// A bitfield member counts only the bytes its width needs: width 9 gives 2. Its
			// alignment still comes from the declared type.
			var memberSize = member.isBitField() ? BigInteger.valueOf(roundUp(member.bitWidth(), CHAR_BIT) / CHAR_BIT)
					: exactSizeOf(member.type());
			size = size.max(memberSize);
			alignment = Math.max(alignment, alignmentOf(member.type()));
		}
		// The largest member is padded to the union alignment. A char[5] member with an int member
		// gives size 8.
		var exactSize = roundUp(size, BigInteger.valueOf(alignment));
		return new RecordLayout(saturate(exactSize), alignment, result, exactSize);
	}

	private static long roundUp(long value, long multiple) {
		return ((value + multiple - 1) / multiple) * multiple;
	}

	private static BigInteger roundUp(BigInteger value, BigInteger multiple) {
		return value.add(multiple).subtract(BigInteger.ONE).divide(multiple).multiply(multiple);
	}

	/** Saturates exact byte totals for callers that only gate on size. */
	private static long saturate(BigInteger bytes) {
		// Totals above the clamp collapse to SIZE_SATURATION; the exact value stays in exactSize.
		return bytes.compareTo(BigInteger.valueOf(SIZE_SATURATION)) > 0 ? SIZE_SATURATION : bytes.longValueExact();
	}

	private static long saturatingMultiply(long a, long b) {
		// For non-negative inputs, a nonzero high word or a negative low word means the product
		// overflowed 64 bits. Anything above the clamp also saturates.
		long high = Math.multiplyHigh(a, b), low = a * b;
		if (high != 0 || low < 0 || low > SIZE_SATURATION) {
			return SIZE_SATURATION;
		}
		return low;
	}

	private static IllegalArgumentException incomplete(CType type) {
		return new IllegalArgumentException("Incomplete type has no size: " + type);
	}
}
