package telretra.lang.types;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The semantic identity of a struct, union, or enum type: a single mutable declaration
 * that the parser creates when it first sees the tag and then completes when (and if) the
 * type's definition appears.
 *
 * <p>Two things matter about a tag. First, identity: {@code struct point} names one shared
 * declaration, so every reference — and every pointer to it — sees the same members the
 * moment the definition arrives. Second, completeness: a tag can be declared and used
 * (through pointers, …) before it is defined, so the members and
 * enumerators arrive after the fact through {@link #complete(List, Span)} and
 * {@link #completeEnum(List, CType, Span)}. The mutability is confined to these intent
 * methods; everything about a tag that does not change after completion is final.
 */
public final class TagDeclaration {

  /** Which kind of tag this is — the kind may not change once declared. */
  public enum Kind {
    STRUCT("struct"), UNION("union"), ENUM("enum");

    private final String keyword;

    Kind(String keyword) {
      this.keyword = keyword;
    }

    /** The C keyword for this kind, for diagnostics and spelling. */
    public String keyword() {
      return keyword;
    }
  }

  /** One member of a struct or union, in layout order. */
  public record Member(@Nullable String name, CType type, int bitWidth, Span span) {
    /** {@code bitWidth} value meaning "not a bit-field". */
    public static final int NOT_A_BIT_FIELD = -1;

    /**
     * Only -1 marks a non-bit-field. Zero and positive widths are accepted, so a zero-width
     * bit-field passes here, and anything below -1 is rejected.
     */
    public Member {
      if (bitWidth < NOT_A_BIT_FIELD) {
        throw new IllegalArgumentException("Invalid bit-field width " + bitWidth);
      }
    }

    /** A regular (non bit-field) named member. */
    public static Member of(String name, CType type, Span span) {
      return new Member(name, type, NOT_A_BIT_FIELD, span);
    }

    public boolean isBitField() {
      return bitWidth != NOT_A_BIT_FIELD;
    }

    /** An anonymous nested struct or union, whose members are promoted into its parent. */
    public boolean isAnonymous() {
      return name == null;
    }
  }

  /** One named constant of an enum. */
  public record Enumerator(String name, long value, Span span) {}

  private final int id;
  private final Kind kind;
  private final @Nullable String name; // null for an anonymous tag
  private final Span declarationSpan;

  /**
   * This span is the completeness flag. isComplete, checkCompletable and enumerators() all test
   * it, so every completion path must set it.
   */
  private @Nullable Span definitionSpan; // non-null once the tag is complete
  private @Nullable List<Member> members; // struct/union body, once complete
  private @Nullable List<Enumerator> enumerators; // enum body, once complete
  private @Nullable CType underlyingType; // enum underlying type, once known
  private boolean hasFixedUnderlyingType; // set by an opaque enum declaration

  public TagDeclaration(int id, Kind kind, @Nullable String name, Span declarationSpan) {
    this.id = id;
    this.kind = kind;
    this.name = name;
    this.declarationSpan = declarationSpan;
  }

  public int id() {
    return id;
  }

  public Kind kind() {
    return kind;
  }

  /** The tag's name, or empty for an anonymous tag. */
  public Optional<String> name() {
    return Optional.ofNullable(name);
  }

  public Span declarationSpan() {
    return declarationSpan;
  }

  /** Where the tag was completed, once complete. */
  public Optional<Span> definitionSpan() {
    return Optional.ofNullable(definitionSpan);
  }

  public boolean isComplete() {
    return definitionSpan != null;
  }

  /** Completes a struct or union with its body. Throws if already complete or an enum. */
  public void complete(List<Member> newMembers, Span span) {
    // An enum is refused here. So is a second struct/union body, because definitionSpan is already
    // set.
    checkCompletable(Kind.ENUM, false);
    // If an element is null, copyOf throws before definitionSpan is set, so the tag stays
    // incomplete. Later changes to the caller's list do not show through.
    this.members = List.copyOf(newMembers);
    this.definitionSpan = span;
  }

  /**
   * Completes an enum with its body and underlying type. If the underlying type was already
   * fixed by an opaque declaration, the new one must agree with it. Throws if this is not an
   * enum or if it already has a body.
   */
  public void completeEnum(List<Enumerator> newEnumerators, CType newUnderlyingType, Span span) {
    // This tests enumerators rather than definitionSpan, so an enum already completed by
    // fixUnderlyingType can still take its body. Only a second body is refused.
    if (kind != Kind.ENUM || enumerators != null) {
      throw new IllegalStateException(this + " cannot be completed this way");
    }
    // For example, an enum fixed to unsigned long rejects a body with int, and the tag is left
    // unchanged.
    if (underlyingType != null && !underlyingType.equals(newUnderlyingType)) {
      throw new IllegalStateException(this + " was fixed to " + underlyingType);
    }
    this.enumerators = List.copyOf(newEnumerators);
    this.underlyingType = newUnderlyingType;
    // This replaces the opaque declaration's span, so definitionSpan afterwards points at the
    // body.
    this.definitionSpan = span;
  }

  /**
   * Completes an enum from an opaque declaration — no body, so no enumerators — fixing its
   * underlying type. A later enum body may still supply the enumerators, as long as it agrees
   * on the underlying type. Throws if already complete or not an enum.
   */
  public void fixUnderlyingType(CType newUnderlyingType, Span span) {
    // Any earlier completion makes this throw, so a fixed type cannot be changed or come after a
    // body.
    checkCompletable(Kind.ENUM, true);
    this.underlyingType = newUnderlyingType;
    // This stays true after a later body completes the enum, which tells a fixed base apart from
    // one supplied only with the body.
    this.hasFixedUnderlyingType = true;
    this.definitionSpan = span;
  }

  /** Whether this enum has a body (false for an opaque declaration). */
  public boolean hasEnumerators() {
    return enumerators != null;
  }

  /**
   * Whether this enum's underlying type was fixed by an opaque declaration
   * ({@code enum e : unsigned long;}).
   */
  public boolean hasFixedUnderlyingType() {
    return hasFixedUnderlyingType;
  }

  /** The struct or union body, in layout order. Throws if incomplete or not a struct/union. */
  public List<Member> members() {
    if (members == null) {
      throw new IllegalStateException(this + " has no members (incomplete or an enum)");
    }
    return members;
  }

  /**
   * The enum's constants, in declaration order. Empty for an enum complete <em>without a body</em>
   * — the opaque {@code enum e : type;} declaration (its constants come only when a later
   * declaration supplies the body). Throws for an incomplete enum or for a non-enum.
   */
  public List<Enumerator> enumerators() {
    if (enumerators == null) {
      // An opaque-completed enum has a definition span but no enumerator list, and that case
      // answers empty instead of throwing.
      if (kind == Kind.ENUM && definitionSpan != null) {
        return List.of();
      }
      throw new IllegalStateException(this + " has no enumerators (incomplete or not an enum)");
    }
    return enumerators;
  }

  /**
   * The enum's underlying integer type — the single type its enumerators and instances
   * share once the body (or fixed base) is known. Throws for an incomplete tag or a
   * non-enum.
   */
  public CType underlyingType() {
    if (underlyingType == null) {
      throw new IllegalStateException(this + " has no underlying type (incomplete or not an enum)");
    }
    return underlyingType;
  }

  /**
   * Finds a member by name, searching promoted anonymous struct/union members too — a
   * member of a nested anonymous struct is a member of its parent. Empty when no such
   * member exists. Throws if this tag is incomplete or is not a struct/union.
   */
  public Optional<Member> findMember(String memberName) {
    // The first match in layout order wins, whether direct or nested. An anonymous member is
    // searched before any named member that comes after it.
    for (Member member : members()) {
      if (memberName.equals(member.name())) {
        return Optional.of(member);
      }
      // An incomplete nested declaration is skipped, because its members() would throw.
      if (member.isAnonymous()
          && member.type() instanceof StructType s
          && s.declaration().isComplete()) {
        Optional<Member> nested = s.declaration().findMember(memberName);
        if (nested.isPresent()) {
          return nested;
        }
      }
      if (member.isAnonymous()
          && member.type() instanceof UnionType u
          && u.declaration().isComplete()) {
        Optional<Member> nested = u.declaration().findMember(memberName);
        if (nested.isPresent()) {
          return nested;
        }
      }
    }
    return Optional.empty();
  }

  /**
   * With false this accepts only a struct or union, and with true only an enum. Either way an
   * already completed tag is refused.
   */
  private void checkCompletable(Kind enumKind, boolean expectEnum) {
    boolean isEnum = kind == enumKind;
    if (isEnum != expectEnum) {
      throw new IllegalStateException(this + " cannot be completed this way");
    }
    if (definitionSpan != null) {
      throw new IllegalStateException(this + " is already complete");
    }
  }

  @Override
  public String toString() {
    // The id keeps anonymous tags of the same kind apart in messages, as in "struct
    // <anonymous#7>".
    return kind.keyword() + " " + (name == null ? "<anonymous#" + id + ">" : name);
  }
}
