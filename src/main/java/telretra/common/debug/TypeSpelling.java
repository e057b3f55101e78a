package telretra.common.debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.IntegerKind;

/**
 * The debugger's view of a declared type: its spelling parsed into base + dimensions + pointer
 * depth, which drives how captured bytes are formatted.
 *
 * <p>Understood spellings: {@code *}, {@code const T *}, trailing {@code [260]} dimensions,
 * function pointers {@code int (*)(int)}, integer kinds, {@code _BitInt(N)},
 * {@code float}/{@code double}/{@code long double}, {@code struct vec}, {@code nullptr_t}.
 * Anything unparseable degrades to a hex dump.
 */
public record TypeSpelling(Base base, int width, boolean signed, List<Integer> dims, int pointerDepth) {

	/** What the bytes mean at a leaf. */
	public enum Base { BOOL, CHAR, INTEGER, FLOATING, POINTER, RECORD, OTHER }

	private static final Pattern BIT_INT = Pattern.compile("^(unsigned )?_BitInt\\((\\d+)\\)");
	private static final Pattern DIMENSION = Pattern.compile("\\[(\\d*|\\*)\\]");

	/** Pointers are 8-byte slots. */
	private static final int POINTER_SIZE = 8;

	public TypeSpelling {
		dims = List.copyOf(dims);
	}

	/** Parses a type spelling. */
	public static TypeSpelling parse(String spelling) {
		String text = spelling.trim();
		text = stripQualifiers(text);
		// Trailing array dimensions, outermost first.
		var dims = new ArrayList<Integer>();
		// "int[3][4]" gives [3, 4]; "[]" and "[*]" give 0, meaning the count is unknown.
		var dim = DIMENSION.matcher(text);
		int firstDim = -1;
		while (dim.find()) {
			if (firstDim < 0) {
				firstDim = dim.start();
			}
			String n = dim.group(1);
			dims.add(n.isEmpty() || n.equals("*") ? 0 : Integer.parseInt(n));
		}
		if (firstDim >= 0) {
			// Everything from the first bracket onward is dropped.
			text = text.substring(0, firstDim).trim();
		}
		// A function pointer: `int (*)(int)` declares a pointer.
		if (text.contains("(*")) {
			// Any dimensions are discarded here, and the depth is always 1.
			return new TypeSpelling(Base.POINTER, POINTER_SIZE, false, List.of(), 1);
		}
		int pointerDepth = 0;
		// Trailing stars and qualifiers are peeled from the right: "char * const *" gives depth 2
		// and base "char". The length check stops a lone "*" from becoming empty.
		for (String qual = trailing(text); qual != null; qual = trailing(text)) {
			if (qual.equals("*")) {
				pointerDepth++;
			}
			text = text.substring(0, text.length() - qual.length()).trim();
		}
		if (pointerDepth > 0) {
			// Dims are kept, so "int *[4]" formats as four pointers.
			return new TypeSpelling(Base.POINTER, POINTER_SIZE, false, dims, pointerDepth);
		}
		return scalar(text, dims);
	}

	private static TypeSpelling scalar(String base, List<Integer> dims) {
		if (base.equals("bool")) {
			return new TypeSpelling(Base.BOOL, 1, false, dims, 0);
		}
		if (base.equals("char")) {
			return new TypeSpelling(Base.CHAR, 1, true, dims, 0);
		}
		for (IntegerKind kind : IntegerKind.values()) {
			if (kind.spelling().equals(base)) {
				return new TypeSpelling(Base.INTEGER, kind.size(), kind.isSigned(), dims, 0);
			}
		}
		Matcher bit = BIT_INT.matcher(base);
		if (bit.matches()) {
			int bits = Integer.parseInt(bit.group(2));
			// Bits are rounded up to a storage width: _BitInt(12) gives 2, _BitInt(33) gives 8,
			// _BitInt(100) gives 16. The value is signed unless "unsigned " is given.
			int width = bits <= 8 ? 1 : bits <= 16 ? 2 : bits <= 32 ? 4 : bits <= 64 ? 8 : 16;
			return new TypeSpelling(Base.INTEGER, width, bit.group(1) == null, dims, 0);
		}
		TypeSpelling floating = switch (base) {
			case "float" -> new TypeSpelling(Base.FLOATING, 4, true, dims, 0);
			// "long double" is read as 8 bytes.
			case "double", "long double" -> new TypeSpelling(Base.FLOATING, 8, true, dims, 0);
			case "nullptr_t" -> new TypeSpelling(Base.POINTER, POINTER_SIZE, false, dims, 0);
			default -> null;
		};
		if (floating != null) {
			return floating;
		}
		if (base.startsWith("struct ") || base.startsWith("union ")) {
			// Width 0 makes records render as {…}.
			return new TypeSpelling(Base.RECORD, 0, false, dims, 0);
		}
		if (base.startsWith("enum ")) {
			return new TypeSpelling(Base.INTEGER, 4, true, dims, 0);
		}
		return new TypeSpelling(Base.OTHER, 0, false, dims, 0);
	}

	/** A trailing qualifier or star, if the text ends with one. */
	private static @Nullable String trailing(String text) {
		for (String q : new String[] {"*", "const", "volatile", "restrict", "_Atomic"}) {
			if (text.endsWith(q) && text.length() > q.length()) {
				return q;
			}
		}
		return null;
	}

	/** Strips leading qualifiers. */
	private static String stripQualifiers(String text) {
		// The loop repeats until no leading qualifier remains, so "volatile const int" becomes
		// "int".
		boolean changed = true;
		while (changed) {
			changed = false;
			for (String q : new String[] {"const ", "volatile ", "_Atomic ", "restrict "}) {
				if (text.startsWith(q)) {
					text = text.substring(q.length()).trim();
					changed = true;
				}
			}
		}
		return text;
	}

	public boolean isPointer() {
		return pointerDepth > 0 || base == Base.POINTER;
	}

	/** The width of one element at this level (dims aside). */
	public int elementWidth() {
		return isPointer() ? POINTER_SIZE : width;
	}

	/**
	 * Renders the declared bytes against this type. Arrays read as nested brace lists; char arrays
	 * read as quoted text, with the byte codes added at the top level.
	 *
	 * @param truncated the capture cut the value short; the renderer appends an ellipsis.
	 */
	public String format(byte[] bytes, boolean truncated) {
		var out = new StringBuilder();
		format(out, bytes, 0, bytes.length, 0);
		if (truncated) {
			out.append('…');
		}
		return out.toString();
	}

	private void format(StringBuilder out, byte[] bytes, int off, int end, int level) {
		if (level < dims.size()) {
			int count = dims.get(level);
			int step = elementWidth();
			for (int d = level + 1; d < dims.size(); d++) {
				// The step is the element width times the inner dims, with unknown dims counted as
				// 1. For int[3][4], level 0 has count 3 and step 16.
				step *= Math.max(1, dims.get(d));
			}
			// The char-array special case, on the LEAF dimension only: `char[N]` / `unsigned char[N]`.
			if (base == Base.CHAR && !isPointer() && level == dims.size() - 1) {
				text(out, bytes, off, end);
				if (level == 0) {
					codes(out, bytes, off, end);  // a top-level byte buffer also gets codes.
				}
				return;
			}
			// Elements of width 0 cannot be walked.
			if (step == 0) {
				out.append("{…}");
				return;
			}
			out.append('{');
			int shown = 0;
			// A count of 0 walks until the bytes run out; a partial trailing element is skipped.
			for (int o = off; o + step <= end && (count == 0 || shown < count); o += step) {
				if (shown++ > 0) {
					out.append(", ");
				}
				format(out, bytes, o, o + step, level + 1);
			}
			out.append('}');
			return;
		}
		int w = elementWidth();
		// If fewer bytes remain than one element needs, what remains is hex-dumped.
		if (w == 0 || end - off < w) {
			if (base == Base.RECORD) {
				out.append("{…}");
			} else {
				hex(out, bytes, off, end);
			}
			return;
		}
		if (w > 8) {
			// _BitInt wider than 64 bits: raw bytes.
			hex(out, bytes, off, off + w);
			return;
		}
		long value = little(bytes, off, w);
		if (isPointer()) {
			out.append(value == 0 ? "NULL" : "0x" + Long.toHexString(value));
			return;
		}
		switch (base) {
			case BOOL -> out.append(value != 0);
			case CHAR -> {
				// The byte is read as signed, so 0xE9 shows as (-23).
				int code = (byte) value;
				if (code >= 0x20 && code < 0x7F) {
					out.append('\'').append((char) code).append("' ");
				}
				out.append('(').append(code).append(')');
			}
			case INTEGER -> {
				if (signed) {
					// This sign-extends from w bytes: for w = 2 the pad is 48, and 0xFFFF prints
					// -1.
					int pad = 64 - 8 * w;
					out.append(value << pad >> pad);
				} else {
					out.append(Long.toUnsignedString(value));
				}
			}
			case FLOATING -> {
				if (w == 4) {
					out.append(java.lang.Float.intBitsToFloat((int) value));
				} else {
					out.append(Double.longBitsToDouble(value));
				}
			}
			case POINTER, OTHER -> hex(out, bytes, off, off + w);
			case RECORD -> out.append("{…}");
		}
	}

	/** Quoted text of a NUL-terminated char run, escaping quotes, backslashes and non-printables. */
	private static void text(StringBuilder out, byte[] bytes, int off, int end) {
		out.append('"');
		// Text stops at the first NUL or at end.
		for (int i = off; i < end && bytes[i] != 0; i++) {
			int code = bytes[i] & 0xFF;
			if (code == '"' || code == '\\') {
				out.append('\\').append((char) code);
			} else if (code >= 0x20 && code < 0x7F) {
				out.append((char) code);
			} else {
				out.append(String.format("\\x%02x", code));
			}
		}
		out.append('"');
	}

	/** A short little-endian hex dump — the raw-bytes fallback for anything undisplayable. */
	private static void hex(StringBuilder out, byte[] bytes, int off, int end) {
		out.append("0x");
		// Bytes are printed last-first and capped at 16, so bytes 01 02 print as 0x0201.
		for (int i = Math.min(end, off + 16) - 1; i >= off; i--) {
			out.append(String.format("%02x", bytes[i] & 0xFF));
		}
	}

	private static void codes(StringBuilder out, byte[] bytes, int off, int end) {
		out.append(" {");
		int i = off;
		// At most 16 codes are shown, ending after the first 0. ", …}" marks bytes left unshown.
		while (i < end && i < off + 16) {
			out.append(i > off ? ", " : "").append(bytes[i] & 0xFF);
			if (bytes[i++] == 0) {
				break;
			}
		}
		out.append(i < end ? ", …}" : "}");
	}

	private static long little(byte[] bytes, int off, int width) {
		var buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		// width must be 8 or less; the unused high bytes read as zero.
		buffer.put(bytes, off, width);
		return buffer.getLong(0);
	}
}
