/*
 * Builds the memory image of one static object from its recorded initialization writes. It starts
 * from an all-zero byte array and places each write at its offset. Strings become little-endian
 * code units, and integer, floating and null constants become little-endian bit patterns. An
 * address constant leaves its bytes zero and adds a relocation instead. The owning module lowering
 * supplies the indices of global and function targets. The bytes and relocations come back
 * together as an Image.
 */
package telretra.lang.lower;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ir.IrRelocation;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.FloatingType;

/// Encodes static object images and records relocations for address constants.
final class StaticData {
  /**
   * Used only by relocations, to turn global and function symbols into module-level indices.
   */
  private final ModuleLowering module;

  StaticData(ModuleLowering moduleLowering) {
    module = moduleLowering;
  }

  /// Creates the object's bytes plus relocations for address constants.
  ///
  /// @param initialization owned object initialization
  /// @return allocated bytes and pending pointer corrections
  Image encode(Initialization initialization) {
    // New Java arrays are zero-filled, so padding and any range no write covers stay zero;
    // toIntExact throws if the size exceeds int range.
    var bytes = new byte[Math.toIntExact(initialization.size())];
    var relocations = new ArrayList<IrRelocation>();
    for (var write : initialization.writes()) {
      var offset = Math.toIntExact(write.offset());
      switch (write.value()) {
        case InitialValue.StringValue string -> encodeString(bytes, offset, string);
        case InitialValue.ExpressionValue value -> {
          var constant = value.constant();
          // An expression write must already carry its folded constant, because there is no way to
          // encode an unevaluated expression here.
          if (constant == null) {
            throw new IllegalStateException("Static initializer without a constant at offset " + offset);
          }
          encodeConstant(
              bytes,
              offset,
              Math.toIntExact(write.size()),
              constant,
              value.expression().span(),
              relocations);
        }
      }
    }
    return new Image(bytes, relocations);
  }

  static void encodeString(byte[] bytes, int offset, InitialValue.StringValue str) {
    var codeUnits = str.literal().codeUnits();
    var size = unitSize(str.literal().prefix());
    // Only copiedUnits units are written, and any bytes after them keep their zeros; for example,
    // a UTF-16 unit at index 2 lands at offset + 4.
    for (var i = 0; i < str.copiedUnits(); i++) {
      putLittleEndian(bytes, offset + i * size, codeUnits[i], size);
    }
  }

  /**
   * Byte-encoded prefixes take 1 byte per unit, UTF16 takes 2, and every other prefix takes 4.
   */
  static int unitSize(EncodingPrefix prefix) {
    if (prefix.isByteEncoded()) {
      return 1;
    }
    return prefix == EncodingPrefix.UTF16 ? 2 : 4;
  }

  private void encodeConstant(
      byte[] bytes,
      int offset,
      int size,
      ConstantValue constant,
      Span location,
      List<IrRelocation> relocations) {
    switch (constant) {
      case IntegerValue v -> putLittleEndian(bytes, offset, v.longValue(), size);
      case FloatingValue v -> {
        // The kind is read from the unqualified type, so a qualified float still takes the 32-bit
        // path; for example, 1.0f gives 0x3F800000, stored as 00 00 80 3F.
        var single = v.type().unqualified() instanceof FloatingType number
            && number.kind() == FloatingType.FloatingKind.FLOAT;
        var bits = single
            ? Float.floatToRawIntBits((float) v.value()) & 0xFFFF_FFFFL
            : Double.doubleToRawLongBits(v.value());
        putLittleEndian(bytes, offset, bits, size);
      }
      case NullPointerValue ignored -> putLittleEndian(bytes, offset, 0, size);
      // The destination bytes stay zero, and the relocation records where to patch the target's
      // address, using address.offset() as the addend.
      case AddressValue address -> relocations.add(relocation(offset, address, location));
    }
  }

  /**
   * Global and function targets are resolved through the module, string targets use their constant
   * index directly, and each target carries the address's own offset.
   */
  private IrRelocation relocation(int offset, AddressValue address, Span location) {
    return switch (address.kind()) {
      case GLOBAL -> new IrRelocation(
          offset,
          IrRelocation.Kind.GLOBAL,
          module.globalIndex((VariableSymbol) requireSymbol(address)),
          address.offset());
      case STRING_CONSTANT -> new IrRelocation(
          offset,
          IrRelocation.Kind.STRING,
          address.stringConstantIndex(),
          address.offset());
      case FUNCTION -> new IrRelocation(
          offset,
          IrRelocation.Kind.FUNCTION,
          module.functionAddressIndex((FunctionSymbol) requireSymbol(address), location),
          address.offset());
    };
  }

  /**
   * Global and function addresses need a symbol to resolve, so a missing symbol is treated as an
   * internal error.
   */
  private static Symbol requireSymbol(AddressValue address) {
    var symbol = address.symbol();
    if (symbol == null) {
      throw new IllegalStateException("Address constant without a symbol: " + address);
    }
    return symbol;
  }

  /**
   * Writes the low byte first and drops bits above size * 8; for example, value 0x1234 with size 2
   * becomes 34 12.
   */
  static void putLittleEndian(byte[] bytes, int offset, long value, int size) {
    for (var i = 0; i < size; i++) {
      bytes[offset + i] = (byte) (value >>> (i * 8));
    }
  }

  /// Encoded bytes and pending pointer corrections for one object.
  static final class Image {
    final byte[] bytes;
    final List<IrRelocation> relocations;

    /// Copies relocations to prevent later encoder mutation.
    Image(byte[] bytes, List<IrRelocation> relocations) {
      // The byte array is kept by reference, not copied.
      this.bytes = bytes;
      this.relocations = List.copyOf(relocations);
    }
  }
}
