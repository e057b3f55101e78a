/*
 * Turns an object type and its initializer into the completed object type plus a list of storage
 * writes, each at a byte offset and, for bit-fields, a bit slice. analyze starts the walk and
 * initialize sends each initializer to expression or braced handling. A braced list is walked by a
 * Cursor over an array's elements or a record's members. Brace elision spawns unbraced inner
 * cursors that hand entries back when they meet a designator. Designators resolve a chain of
 * cursors that all advance afterwards. Every write lands in one shared Writes map where a later
 * overlapping write replaces earlier ones.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.StringLiteral;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.IntegerType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/**
 * Partitions an initializer into concrete storage writes (C 6.7.11). The converted object
 * {@code type} completes an unknown array length from its initializer.
 */
final class InitializerAnalyzer {
  private final Analysis analysis;
  private final DataLayout layout;

  InitializerAnalyzer(Analysis analysis) {
    this.analysis = analysis;
    // Cached from the analysis so every size and offset below comes from the same layout.
    layout = analysis.layout;
  }

  /**
   * Returns the converted type, its size, a constant flag and the writes in ascending start-bit
   * order. Arrays of unknown length pass the completeness test because their initializer completes
   * them.
   */
  Initialization analyze(CType type, Initializer initializer, boolean requireConstant,
      boolean constexpr, Span span) {
    var writes = new Writes(requireConstant, constexpr);
    var braced = initializer instanceof BracedInitializer;
    var converted = type;
    if ((type.isComplete() || type.isArray()) && !type.isFunction()) {
      if (Conversions.isVariablyModified(type)) {
        // The initializer is still analyzed through skip, so its expressions get their
        // diagnostics, but no writes are recorded; int stands in so that sizeOf has a complete
        // type.
        skip(initializer);
        converted = IntegerType.INT;
      } else {
        converted = initialize(writes, Target.of(type, 0), initializer);
      }
    } else {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
      skip(initializer);
      converted = IntegerType.INT;
    }
    // An array left incomplete here, for example an unknown-length array given empty braces, is
    // reported and then assumed to have length 1 so its size is defined.
    if (converted instanceof ArrayType array && !array.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
      converted = ArrayType.of(array.element(), 1);
    }
    var sizeBytes = layout.sizeOf(converted);
    // Any braced initializer counts as constant, as does any initializer analyzed with
    // requireConstant.
    var constant = braced || requireConstant;
    return new Initialization(converted, sizeBytes, constant, writes.sorted());
  }

  /**
   * Returns the target type, or a completed array type when the initializer fixed an unknown
   * length.
   */
  private CType initialize(Writes writes, Target target, Initializer initializer) {
    return switch (initializer) {
      case ExpressionInitializer expressionInitializer ->
          expressionInitializer(writes, target, expressionInitializer.expression());
      case BracedInitializer braced -> bracedInitializer(writes, target, braced);
    };
  }

  private CType expressionInitializer(Writes writes, Target target, Expression expression) {
    var type = target.type();
    // An array target accepts only a string literal of a matching character kind. Anything else is
    // analyzed so its type can be spelled in the mismatch report. An unknown length then falls
    // back to 1.
    if (type instanceof ArrayType array) {
      var text = stringLiteral(expression);
      if (text != null && isCharacterArray(array, text)) {
        return stringInitializer(writes, array, text, expression, target.offset());
      }
      analysis.expressions.value(expression);
      analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(),
              "context", Phrase.INITIALIZER, "expected", Phrase.BRACED_INITIALIZER, "actual", Analysis.spell(analysis.infoOf(expression).type()), "type", Analysis.spell(type));
      return array.isComplete() ? type : ArrayType.of(array.element(), 1);
    }
    // Incomplete or function types get no write; the expression is still analyzed.
    if (!type.isComplete() || type.isFunction()) {
      analysis.expressions.value(expression);
      return type;
    }
    var assigned = analysis.expressions.assignChecked(
        type, expression, Phrase.INITIALIZER);
    var constant = assigned.constant();
    // Constancy is checked only after a valid conversion, and only one of the non-constant and
    // constexpr checks runs for a given write.
    if (writes.requireConstant && assigned.valid() && constant == null) {
      analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
    } else if (writes.constexpr && assigned.valid() && constant != null) {
      checkConstexprValue(type, expression);
    }
    // The write covers the whole object, or only its bit slice when bitWidth is nonzero, and
    // carries the unqualified type.
    writes.add(new InitialWrite(target.offset(), type.unqualified(), layout.sizeOf(type),
        target.bitOffset(), target.bitWidth(), new InitialValue.ExpressionValue(expression, constant)));
    return type;
  }

  /**
   * Checks a {@code constexpr} object's constant initializer: arithmetic values must be
   * representable in the object's type, and a pointer must be initialized by a null pointer
   * constant. Reports the same TYPE_MISMATCH as the other contexts that require a converted
   * constant.
   */
  private void checkConstexprValue(CType type, Expression expression) {
    var target = type.unqualified();
    var info = analysis.infoOf(expression);
    var value = info.constant();
    if (value == null) {
      return;
    }
    if (target.isPointer()) {
      // An integer constant equal to zero also counts as a null pointer constant here.
      var nullPointer = value instanceof NullPointerValue
          || (value instanceof IntegerValue integer && integer.isZero());
      if (!nullPointer) {
        reportConstexpr(expression, Phrase.NULL_POINTER_CONSTANT, Analysis.spell(info.type()));
      }
    } else if (target.isInteger()) {
      if (value instanceof FloatingValue) {
        reportConstexpr(expression, Phrase.INTEGER_CONSTANT_EXPRESSION, Analysis.spell(info.type()));
      } else if (value instanceof IntegerValue integer && !representable(integer.value(), target)) {
        reportConstexpr(expression, Phrase.VALUE_REPRESENTABLE_IN,
            integer.value().toString(), "type", Analysis.spell(target));
      }
    } else if (target.isFloating() && value instanceof FloatingValue floating) {
      var converted = analysis.constants.floating(floating.value(), target);
      // The floating value is converted to the target type and compared exactly. Any change from
      // rounding is reported. Double.compare treats -0.0 and 0.0 as different and NaN as equal to
      // itself.
      if (Double.compare(converted.value(), floating.value()) != 0) {
        reportConstexpr(expression, Phrase.VALUE_REPRESENTABLE_IN, floating.spelling(), "type", Analysis.spell(target));
      }
    }
  }

  private void reportConstexpr(Expression expression, Phrase expected, String actual, Object... extra) {
    // Arguments are key/value pairs. The fixed context, expected and actual pairs come first, then
    // the caller's extra pairs such as "type".
    var arguments = new ArrayList<>();
    Collections.addAll(arguments,
        "context", Phrase.CONSTEXPR_INITIALIZER, "expected", expected, "actual", actual);
    Collections.addAll(arguments, extra);
    analysis.report(DiagnosticCode.TYPE_MISMATCH, expression.span(), arguments.toArray());
  }

  private boolean representable(BigInteger value, CType target) {
    if (target instanceof IntegerType integer && integer.isBool()) {
      // bool holds only 0 and 1, so a constant such as 2 is reported even though it converts to
      // true; other integer types defer to the constant range check.
      return value.signum() == 0 || value.equals(BigInteger.ONE);
    }
    return analysis.constants.fits(value, target);
  }

  /** The string literal under initialization, possibly parenthesized (C 6.7.11). */
  private static @Nullable StringLiteral stringLiteral(Expression expression) {
    return switch (expression) {
      case StringLiteral text -> text;
      // Recurses through any depth of parentheses, so (("ab")) still yields the literal.
      case ParenthesizedExpression parenthesized -> stringLiteral(parenthesized.expression());
      default -> null;
    };
  }

  /** Whether the array is initialized character-wise from this same-kind string literal (C 6.7.11). */
  private boolean isCharacterArray(ArrayType array, StringLiteral literal) {
    // The analyzed literal has array type, and its element type gives the literal's kind.
    var literalElement = ((ArrayType) analysis.expressions.analyze(literal).type()).element();
    var element = array.element().unqualified();
    if (!(element instanceof IntegerType integer)) {
      return false;
    }
    // A literal of character kind fits any array whose element is of character kind. Any other
    // literal needs the unqualified element type to equal its element exactly.
    if (ExpressionAnalyzer.isCharacterKind(((IntegerType) literalElement).kind())) {
      return ExpressionAnalyzer.isCharacterKind(integer.kind());
    }
    return element.equals(literalElement);
  }

  private CType stringInitializer(Writes writes, ArrayType array, StringLiteral text,
      Expression expression, long offset) {
    var info = analysis.expressions.analyze(text);
    // The literal keeps its own array type as its converted type, and a parenthesized wrapper
    // records the same type.
    analysis.recordConverted(text, info.type());
    if (expression instanceof ParenthesizedExpression) {
      analysis.expressions.analyze(expression);
      analysis.recordConverted(expression, info.type());
    }
    var id = analysis.tables.stringIndices.get(text);
    var literal = analysis.tables.stringConstants.get(id == null ? 0 : id);
    // literalLength counts one element more than the character count reported on excess, which is
    // literalLength - 1. For a four-element literal, an unknown-length array completes to length
    // 4. A length-3 array copies 3 elements without a report. A length-2 array is reported with
    // expected 2 and actual 3.
    long literalLength = literal.length();
    var completed = array.length() == ArrayType.UNKNOWN_LENGTH
        ? ArrayType.of(array.element(), literalLength) : array;
    var copied = Math.min(literalLength, completed.length());
    if (literalLength - 1 > completed.length()) {
      analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, expression.span(),
          "expected", completed.length(), "actual", literalLength - 1);
    }
    // The write spans the whole completed array, while only the copied count of literal elements
    // is recorded as its value.
    writes.add(new InitialWrite(offset, completed, layout.sizeOf(completed), 0, 0,
        new InitialValue.StringValue(literal, copied)));
    return completed;
  }

  private CType bracedInitializer(Writes writes, Target target, BracedInitializer braces) {
    var entries = braces.entries();
    var type = target.type();
    // A character array may take its string literal inside braces, as in {"abc"}; that case
    // behaves like the unbraced literal.
    var string = type instanceof ArrayType array ? bracedString(array, entries) : null;
    if (string != null) {
      var converted = expressionInitializer(writes, target, string);
      if (entries.size() > 1) {
        analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entries.get(1).span(),
            "expected", 1, "actual", entries.size());
        skip(entries.subList(1, entries.size()));
      }
      return converted;
    }
    // A scalar in braces, such as {5}, takes only the first entry. A designator on it is reported,
    // and every later entry is reported once and analyzed.
    if (!type.isArray() && !type.isRecord()) {
      // Empty braces around a scalar record no write.
      if (entries.isEmpty()) {
        return type;
      }
      var first = entries.getFirst();
      var designation = first.designation();
      if (designation != null) {
        analysis.report(DiagnosticCode.TYPE_MISMATCH, designation.span(),
            "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY_STRUCT_OR_UNION, "actual", Analysis.spell(type));
        skipDesignation(designation);
      }
      initialize(writes, target, first.initializer());
      if (entries.size() > 1) {
        analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entries.get(1).span(),
            "expected", 1, "actual", entries.size());
        skip(entries.subList(1, entries.size()));
      }
      return type;
    }
    if (!type.isComplete() && !type.isArray()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, braces.span(), "type", Analysis.spell(type));
      skip(entries);
      return type;
    }
    // A braced cursor reports excess entries itself and never returns -1. Each consume call moves
    // past at least one entry, so this loop ends.
    var cursor = new Cursor(writes, type, target.offset(), true);
    var position = 0;
    while (position < entries.size()) {
      position = cursor.consume(entries, position);
    }
    return cursor.completedType(braces.span());
  }

  private @Nullable Expression bracedString(ArrayType array, List<InitializerListEntry> entries) {
    // Only a first entry that has no designator and is a plain expression can be the braced
    // string.
    if (entries.isEmpty() || entries.getFirst().designation() != null) {
      return null;
    }
    if (!(entries.getFirst().initializer() instanceof ExpressionInitializer expression)) {
      return null;
    }
    var text = stringLiteral(expression.expression());
    return text != null && isCharacterArray(array, text) ? expression.expression() : null;
  }

  /**
   * Analyzes entries without recording writes, so expressions and index designators still get
   * their diagnostics.
   */
  private void skip(List<InitializerListEntry> entries) {
    for (var entry : entries) {
      skipDesignation(entry.designation());
      skip(entry.initializer());
    }
  }

  private void skipDesignation(@Nullable Designation designation) {
    if (designation == null) {
      return;
    }
    // Only array designators carry expressions; member designators have nothing to analyze.
    for (var designator : designation.designators()) {
      if (designator instanceof ArrayDesignator array) {
        analysis.expressions.value(array.index());
      }
    }
  }

  private void skip(Initializer initializer) {
    switch (initializer) {
      case ExpressionInitializer expressionInitializer ->
          analysis.expressions.value(expressionInitializer.expression());
      case BracedInitializer braced -> skip(braced.entries());
    }
  }

  /**
   * A location within aggregate storage: an object type written at a byte offset, optionally
   * narrowed to a bit-field.
   */
  private record Target(CType type, long offset, int bitOffset, int bitWidth) {
    /**
     * A zero bitWidth marks a whole-object write; bitOffset is then 0 as well.
     */
    static Target of(CType type, long offset) {
      return new Target(type, offset, 0, 0);
    }
  }

  /**
   * Collected initializer writes, keyed and sorted by their first bit; a later write replaces
   * the earlier writes it overlaps.
   */
  private static final class Writes {
    /**
     * Stored writes never overlap each other. Because of that, only the nearest entry starting
     * below a given bit can reach past it.
     */
    private final TreeMap<Long, InitialWrite> byStartBit = new TreeMap<>();

    final boolean constexpr;
    final boolean requireConstant;
    /** Silencing depth of nested overrides: a nested rewrite must not duplicate the outer report. */
    int silencedOverrides;

    Writes(boolean requireConstant, boolean constexpr) {
      this.requireConstant = requireConstant;
      this.constexpr = constexpr;
    }

    /**
     * Example: an int write covers bits 0 to 32 at offset 0, and a char write at offset 1 starts
     * at bit 8. lowerEntry(8) finds the int, whose end 32 is past 8, so the whole int write is
     * dropped rather than split. Writes starting in [8, 16) are cleared, and the char write is
     * stored.
     */
    void add(InitialWrite write) {
      var start = startBit(write);
      var end = endBit(write);
      // A previous write extending past this start is dropped.
      var before = byStartBit.lowerEntry(start);
      if (before != null && endBit(before.getValue()) > start) {
        byStartBit.remove(before.getKey());
      }
      // The end is exclusive, so a write starting exactly where this one ends stays.
      byStartBit.subMap(start, true, end, false).clear();
      byStartBit.put(start, write);
    }

    /**
     * Uses the same overlap test as add, but only reports whether any stored write meets the
     * half-open bit range.
     */
    boolean anyWithin(long start, long end) {
      var before = byStartBit.lowerEntry(start);
      return (before != null && endBit(before.getValue()) > start)
          || !byStartBit.subMap(start, true, end, false).isEmpty();
    }

    List<InitialWrite> sorted() {
      return new ArrayList<>(byStartBit.values());
    }

    private static long startBit(InitialWrite write) {
      return write.offset() * DataLayout.CHAR_BIT + write.bitOffset();
    }

    private static long endBit(InitialWrite write) {
      // A bit-field ends after its width in bits. Any other write ends after its size in bytes
      // times CHAR_BIT.
      return write.isBitField()
          ? startBit(write) + write.bitWidth()
          : (write.offset() + write.size()) * DataLayout.CHAR_BIT;
    }
  }

  /** A left-to-right position within one aggregate's objects (C 6.7.11). */
  private final class Cursor {
    private final Writes writes;
    private final CType type;
    /**
     * Byte offset of this aggregate within the outermost object; every target offset adds to it.
     */
    private final long base;
    /**
     * A braced cursor owns its brace pair and reports excess entries. An unbraced one, created for
     * brace elision or a designator level, returns -1 so the enclosing cursor takes the entry.
     */
    private final boolean braced;
    private final DataLayout.@Nullable RecordLayout recordLayout;
    private final @Nullable ArrayType array;
    /**
     * Next element index or member index to fill positionally; designators also set it.
     */
    private long index;
    /** Length of an unknown-size array, as implied by its initializers so far. */
    private long discoveredLength;
    /**
     * Only the first excess entry of a cursor is reported; later ones are only analyzed.
     */
    private boolean excessReported;
    /**
     * A union is full after one initializer, whatever its member count.
     */
    private boolean unionFilled;

    Cursor(Writes writes, CType type, long base, boolean braced) {
      this.writes = writes;
      this.type = type;
      this.base = base;
      this.braced = braced;
      var tag = Conversions.recordTag(type);
      // Arrays and other non-record types have no record layout, which makes memberCount 0.
      this.recordLayout = tag == null ? null : layout.layoutOf(tag);
      this.array = type instanceof ArrayType a ? a : null;
    }

    private int memberCount() {
      return recordLayout == null ? 0 : recordLayout.members().size();
    }

    private boolean arrayLengthKnown() {
      return array != null && array.length() != ArrayType.UNKNOWN_LENGTH;
    }

    /** The array completed from its initializer (C 6.7.11). */
    CType completedType(Span span) {
      // A discovered length of 0 leaves the type unchanged.
      if (array != null && !arrayLengthKnown() && discoveredLength > 0) {
        return analysis.types.boundedArray(array.element(), BigInteger.valueOf(discoveredLength), span);
      }
      return type;
    }

    private boolean isFull() {
      // An array of unknown length is never full; it grows with each entry.
      if (array != null) {
        return arrayLengthKnown() && index >= array.length();
      }
      if (type instanceof UnionType) {
        return unionFilled;
      }
      return index >= memberCount();
    }

    /** Consumes the entry at {@code position}; returns the next position (C 6.7.11). */
    int consume(List<InitializerListEntry> entries, int position) {
      var entry = entries.get(position);
      if (entry.designation() != null) {
        // An elided cursor cannot resolve designators from its own level, so it hands the entry
        // back.
        if (!braced) {
          return -1;
        }
        return designated(entries, position);
      }
      if (isFull()) {
        if (!braced) {
          return -1;
        }
        // For int a[2] = {1, 2, 3, 4}, the third entry finds index 2 full. countPositional gives 2
        // plus the 2 remaining undesignated entries, so the report says expected 2 and actual 4.
        if (!excessReported) {
          excessReported = true;
          analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, entry.span(),
              "expected", array != null ? array.length() : memberCount(), "actual", array != null ? countPositional(entries, position) : memberCount() + 1);
        }
        skip(entry.initializer());
        return position + 1;
      }
      var target = current();
      // A null target, such as a zero-length array member, consumes its entry without a write but
      // still moves the position on.
      if (target == null) {
        skip(entry.initializer());
        advance();
        return position + 1;
      }
      var next = fill(entries, position, target);
      advance();
      return next;
    }

    /** The designator-less count of a positional brace-elided sequence, for the diagnostic. */
    private long countPositional(List<InitializerListEntry> entries, int from) {
      var count = index;
      for (var i = from; i < entries.size() && entries.get(i).designation() == null; i++) {
        count++;
      }
      return count;
    }

    /** Fills {@code target}, eliding braces around a subaggregate (C 6.7.11). */
    private int fill(List<InitializerListEntry> entries, int position, Target target) {
      var initializer = entries.get(position).initializer();
      var subtype = target.type();
      // An entry with its own braces fills the subobject completely, so exactly one entry is used.
      if (initializer instanceof BracedInitializer braced) {
        bracedInitializer(writes, target, braced);
        return position + 1;
      }
      var expression = ((ExpressionInitializer) initializer).expression();
      // A scalar subobject takes the expression directly.
      if (!subtype.isArray() && !subtype.isRecord()) {
        expressionInitializer(writes, target, expression);
        return position + 1;
      }
      var text = stringLiteral(expression);
      if (subtype instanceof ArrayType array
          && text != null && isCharacterArray(array, text)) {
        expressionInitializer(writes, target, expression);
        return position + 1;
      }
      // A record subobject is initialized whole by an expression of a compatible record type, for
      // example a struct value assigned to a struct member.
      if (subtype.isRecord()) {
        var info = analysis.expressions.analyze(expression);
        if (Conversions.valueType(info.type()).isCompatibleWith(subtype.unqualified())) {
          expressionInitializer(writes, target, expression);
          return position + 1;
        }
      }
      // Brace elision: for struct {int x, y;} s[2] = {1, 2, 3, 4}, entry 1 targets s[0]. An
      // unbraced cursor on the struct then takes 1 and 2 and stops when full, so this returns
      // position 2.
      var inner = new Cursor(writes, subtype, target.offset(), false);
      var next = position;
      while (next < entries.size() && !inner.isFull()) {
        var consumed = inner.consume(entries, next);
        if (consumed < 0) {
          break;
        }
        next = consumed;
      }
      // If the inner cursor took nothing, the entry is skipped here to keep the outer loop moving.
      if (next == position) {
        skip(entries.get(position).initializer());
        next = position + 1;
      }
      return next;
    }

    /** Handles a designated entry; returns the next position (C 6.7.11). */
    private int designated(List<InitializerListEntry> entries, int position) {
      var entry = entries.get(position);
      var designation = entry.designation();
      if (designation == null) {
        return position;
      }
      // Collects this cursor and one new unbraced cursor per further designator level.
      var chain = new ArrayList<Cursor>();
      var target = resolve(designation.designators(), 0, type, base, this, chain);
      if (target == null) {
        skipDesignation(designation);
        skip(entry.initializer());
        return position + 1;
      }
      // Reports a designator overriding an earlier initializer; only the outermost override
      // is reported.
      var rewriteStart = target.offset() * DataLayout.CHAR_BIT + target.bitOffset();
      var rewriteEnd = target.bitWidth() > 0
          ? rewriteStart + target.bitWidth()
          : (target.offset() + layout.sizeOf(target.type())) * DataLayout.CHAR_BIT;
      // Zero-size targets have an empty range and are never counted as overrides.
      var overwrites = rewriteEnd > rewriteStart && writes.anyWithin(rewriteStart, rewriteEnd);
      if (overwrites && writes.silencedOverrides == 0) {
        analysis.report(DiagnosticCode.OVERRIDDEN_INITIALIZER, designation.span(),
            "designator", spell(designation.designators()));
      }
      // While an overriding entry is analyzed, nested overrides inside its braces stay unreported
      // because the outer one already was.
      if (overwrites) {
        writes.silencedOverrides++;
      }
      initialize(writes, target, entry.initializer());
      if (overwrites) {
        writes.silencedOverrides--;
      }
      // Each level moves past its designated position, so in int a[5] = {[2] = 7, 8} the 8 lands
      // at index 3.
      for (var cursor : chain) {
        cursor.advance();
      }
      var next = position + 1;
      // After a chain such as .s.x = 1, the entries that follow fill the rest of s, innermost
      // level first, working outward. Level 0 is this cursor, whose own caller continues the walk.
      // A -1 from an inner level ends the filling so that this cursor handles that entry.
      for (var level = chain.size() - 1; level >= 1; level--) {
        var inner = chain.get(level);
        while (next < entries.size() && !inner.isFull()) {
          var consumed = inner.consume(entries, next);
          if (consumed < 0) {
            return next;
          }
          next = consumed;
        }
      }
      return next;
    }

    /**
     * Builds text such as .p[3] for the report; an index without an integer constant shows as ?.
     */
    private String spell(List<Designator> designators) {
      var text = new StringBuilder();
      for (var designator : designators) {
        switch (designator) {
          case MemberDesignator member -> text.append('.').append(member.member().name());
          case ArrayDesignator array -> {
            var constant = analysis.infoOf(array.index()).constant();
            text.append('[').append(constant instanceof IntegerValue value
                ? value.value().toString() : "?").append(']');
          }
        }
      }
      return text.toString();
    }

    /**
     * Resolves a designator chain to its target (C 6.7.11), registering each enclosing
     * position on {@code chain} so it advances once the initializer is analyzed.
     */
    private @Nullable Target resolve(List<Designator> designators, int depth, CType objectType,
        long objectBase, Cursor owner, List<Cursor> chain) {
      chain.add(owner);
      var resolved = switch (designators.get(depth)) {
        case ArrayDesignator designator -> arrayDesignator(designator, objectType, objectBase, owner);
        case MemberDesignator designator -> memberDesignator(designator, objectType, objectBase, owner);
      };
      if (resolved == null) {
        return null;
      }
      if (depth + 1 < designators.size()) {
        // A further designator needs an array or record at this level; anything else stops the
        // chain.
        if (!resolved.type().isArray() && !resolved.type().isRecord()) {
          analysis.report(DiagnosticCode.TYPE_MISMATCH, designators.get(depth + 1).span(),
              "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY_STRUCT_OR_UNION, "actual", Analysis.spell(resolved.type()));
          return null;
        }
        var inner = new Cursor(writes, resolved.type(), resolved.offset(), false);
        return resolve(designators, depth + 1, resolved.type(), resolved.offset(), inner, chain);
      }
      return resolved;
    }

    private @Nullable Target arrayDesignator(ArrayDesignator designator, CType objectType,
        long objectBase, Cursor owner) {
      if (objectType instanceof ArrayType arrayType) {
        var value = analysis.expressions.integerConstant(designator.index());
        if (value == null) {
          return null;
        }
        // Indices of 62 bits or more are never turned into offsets, which keeps index plus 1 and
        // index times element size within long.
        var known = arrayType.length() != ArrayType.UNKNOWN_LENGTH;
        // An unknown-length array must still be able to hold the designated element.
        if (!known && value.value().signum() >= 0) {
          var needed = value.value().add(BigInteger.ONE);
          // When the implied length is too large, it is passed with the designator span to
          // boundedArray, and the entry gets no target.
          if (value.value().bitLength() >= 62
              || !layout.fitsObjectSize(arrayType.element(), needed.longValue())) {
            analysis.types.boundedArray(arrayType.element(), needed, designator.span());
            return null;
          }
        }
        // An index of 62 bits or more becomes -1 and falls through, like a negative index, to the
        // excess report.
        var elementIndex = value.value().bitLength() < 62 ? value.longValue() : -1L;
        // For int a[3] = {[3] = 1}, index 3 is not below 3, so the entry is reported with expected
        // 3 and actual 3. An unknown-length array reports expected 0.
        if (elementIndex >= 0 && (!known || elementIndex < arrayType.length())) {
          // Setting the owner's index makes later positional entries continue after the designated
          // element.
          owner.index = elementIndex;
          if (!known) {
            // The discovered length keeps the largest index plus 1, so {[4] = 1, [1] = 2}
            // completes to length 5.
            owner.discoveredLength = Math.max(owner.discoveredLength, elementIndex + 1);
          }
          var elementSize = layout.sizeOf(arrayType.element());
          return Target.of(arrayType.element(), objectBase + elementIndex * elementSize);
        }
        analysis.report(DiagnosticCode.EXCESS_INITIALIZERS, designator.span(),
            "expected", known ? arrayType.length() : 0L, "actual", value.value());
        return null;
      }
      analysis.report(DiagnosticCode.TYPE_MISMATCH, designator.span(),
          "context", Phrase.DESIGNATOR, "expected", Phrase.ARRAY, "actual", Analysis.spell(objectType));
      // The index expression is still analyzed.
      analysis.expressions.integerConstant(designator.index());
      return null;
    }

    private @Nullable Target memberDesignator(MemberDesignator designator, CType objectType,
        long objectBase, Cursor owner) {
      var objectTag = Conversions.recordTag(objectType);
      if (objectTag != null && objectTag.isComplete()) {
        // The path may lead through anonymous members.
        var name = designator.member().name();
        // The path's offset is relative to this record, so objectBase is added to place the
        // member.
        var path = MemberPath.find(layout, objectTag, name);
        if (path != null) {
          owner.index = directMemberIndex(objectTag, path);
          var member = path.member();
          return new Target(member.type(), objectBase + path.offset(),
              member.isBitField() ? path.bitOffset() : 0,
              member.isBitField() ? member.bitWidth() : 0);
        }
        // An unknown member name is reported with the closest name found among the record's
        // members.
        var names = new ArrayList<String>();
        MemberPath.collectNames(objectTag, names);
        var similar = Similarity.closest(name, names);
        analysis.reportWithSimilar(DiagnosticCode.NO_SUCH_MEMBER, designator.member().span(),
            "similar_member", similar, analysis.expressions.similarMemberSpan(objectTag, similar),
            List.of("name", name, "type", Analysis.spell(objectType.unqualified())));
        return null;
      }
      analysis.report(DiagnosticCode.TYPE_MISMATCH, designator.span(),
          "context", Phrase.DESIGNATOR, "expected", Phrase.STRUCT_OR_UNION, "actual", Analysis.spell(objectType));
      return null;
    }

    /** The position to advance within the cursor's own members: the designated member itself,
     * otherwise the anonymous member carrying it. */
    private int directMemberIndex(TagDeclaration objectTag, MemberPath path) {
      var members = objectTag.members();
      for (var i = 0; i < members.size(); i++) {
        if (members.get(i).equals(path.member())) {
          return i;
        }
      }
      // The anonymous member carrying the designated one lies at or before its offset.
      var entries = layout.layoutOf(objectTag).members();
      for (var i = members.size() - 1; i >= 0; i--) {
        if (members.get(i).isAnonymous() && entries.get(i).byteOffset() <= path.offset()) {
          return i;
        }
      }
      // Falls back to the first member when no anonymous member qualifies.
      return 0;
    }

    /** The subobject at the cursor position, or null when there is none to fill (C 6.7.11). */
    private @Nullable Target current() {
      if (array != null) {
        if (!arrayLengthKnown()) {
          // Positional filling also grows an unknown length, so {1, 2, 3} completes to length 3.
          discoveredLength = Math.max(discoveredLength, index + 1);
        }
        return Target.of(array.element(), base + index * layout.sizeOf(array.element()));
      }
      if (recordLayout != null && index < memberCount()) {
        var entry = recordLayout.members().get((int) index);
        var member = entry.member();
        // Unnamed bit-fields take no initializer; the index moves past them and the next member is
        // tried.
        if (member.isBitField() && member.name() == null) {
          index++;
          return current();
        }
        // A zero-length array member takes no positional initializer.
        if (member.type() instanceof ArrayType flexible && flexible.length() == 0) {
          return null;
        }
        return new Target(member.type(), base + entry.byteOffset(),
            member.isBitField() ? entry.bitOffset() : 0, member.isBitField() ? member.bitWidth() : 0);
      }
      return null;
    }

    private void advance() {
      index++;
      // Any fill of a union, positional or through a designator chain, makes it full.
      if (type instanceof UnionType) {
        unionFilled = true;
      }
    }
  }
}
