package telretra.lang.blocks;

/**
 * What a slot accepts. {@link #accepts(BlockKind)} is the one function that says which block
 * kinds fit a slot; {@code RAW} free text and {@code MACRO_USE} fit every slot.
 *
 * <p>The shape also carries the slot's <em>layout</em>: a list is one of two arrangements. A
 * <em>flow</em> list writes its items inline (arguments, parameters, declarators, entries,
 * associations). A <em>vertical</em> list puts each item on a line of its own — the statement,
 * declaration, member and enumerator sequences. {@link SlotRole} remains the separate axis that
 * tells what an item <em>means</em>.
 *
 * <p>{@link #TYPE} is a single slot holding <em>one</em> type block: a {@code TYPE},
 * {@code TYPEOF}, {@code BIT_INT} or {@code ALIGNAS} block, or a struct, union or enum.
 */
public enum SlotShape {

	// lists: the ordered block holders, each with its layout
	STATEMENTS(true, true), DECLARATIONS(true, true), MEMBERS(true, true), ENUMERATORS(true, true),
	/**
	 * Flow lists are lists but not vertical, so comments and preprocessor lines never fit them; an
	 * EMBED fits ENTRIES only as a special case.
	 */
	DECLARATORS(true, false), PARAMETERS(true, false), ARGUMENTS(true, false), ENTRIES(true, false),
	ASSOCIATIONS(true, false),
	// single sockets
	VALUE(false, false), CONDITION(false, false), INITIALIZER(false, false), CLAUSE(false, false), TYPE(false, false);

	/** True for list slots, false for single sockets. */
	private final boolean list;
	/** True for lists whose items stack vertically; false for single-line flow lists. */
	private final boolean vertical;

	/**
	 * Every constant that is vertical is also a list; a single socket is never vertical.
	 */
	SlotShape(final boolean list, final boolean vertical) {
		this.list = list;
		this.vertical = vertical;
	}

	public boolean isList() {
		return list;
	}

	public boolean isVertical() {
		return vertical;
	}

	/**
	 * The switch has no default, so a new BlockKind will not compile until it is placed here.
	 * Fitting is decided by kind and shape alone, never by role.
	 */
	public boolean accepts(final BlockKind kind) {
		return switch (kind) {
			// free text fits every slot
			case RAW -> true;
			// a macro use fits every slot too
			case MACRO_USE -> true;
			// comments and preprocessor lines: vertical lists only
			case COMMENT, INCLUDE, DEFINE, UNDEF, CONDITIONAL_LINE, PRAGMA, ERROR, WARNING, LINE -> vertical;
			// an embed additionally fits an entry list
			case EMBED -> vertical || this == ENTRIES;
			// a function definition is a declaration and nothing else
			case FUNCTION -> this == DECLARATIONS;
			// declaration forms: declaration sequences, and usable where a statement is written.
			// A variable declaration additionally fills a clause.
			case PROTOTYPE, TYPEDEF, ATTRIBUTE_DECLARATION -> this == DECLARATIONS || this == STATEMENTS;
			// VARIABLE is the only declaration form that also fits a CLAUSE socket.
			case VARIABLE -> this == DECLARATIONS || this == STATEMENTS || this == CLAUSE;
			// A static assertion fits a member sequence as well, but no clause.
			case STATIC_ASSERT -> this == DECLARATIONS || this == STATEMENTS || this == MEMBERS;
			// aggregates: defs are vertical sequences; uses are type specifiers inline
			case STRUCT, UNION, ENUM -> this == DECLARATIONS || this == STATEMENTS || this == MEMBERS || this == TYPE;
			// type blocks: only where a single type is held
			case TYPE, TYPEOF, BIT_INT, ALIGNAS -> this == TYPE;
			// Each of these parts fits exactly one list shape and no single socket.
			case DECLARATOR -> this == DECLARATORS;
			case PARAMETER -> this == PARAMETERS;
			case ENUMERATOR -> this == ENUMERATORS;
			case MEMBER -> this == MEMBERS;
			case ASSOCIATION -> this == ASSOCIATIONS;
			case DESIGNATION -> this == ENTRIES;
			// legal as an entry value and as an initializer
			case INITIALIZER_LIST -> this == ENTRIES || this == INITIALIZER;
			// statements: a vertical sequence...
			case EXPRESSION_STATEMENT, SET, CHANGE, INCREMENT_STATEMENT, CALL_STATEMENT, IF, SWITCH, CASE, DEFAULT, LABEL, WHILE, DO_WHILE, FOR, BREAK, CONTINUE, RETURN, GOTO, COMPOUND, EMPTY -> this == STATEMENTS;
			// ...expressions: as a lone expression...
			case INTEGER, FLOATING, CHARACTER, STRING, BOOLEAN, NULLPTR, NAME, UNARY, ADDRESS_OF, DEREFERENCE, INCREMENT, BINARY, ASSIGN, CONDITIONAL, COMMA, CALL, SUBSCRIPT, MEMBER_ACCESS, CAST, SIZEOF, ALIGNOF, GENERIC, COMPOUND_LITERAL ->
				this == VALUE
						// ...or as a condition, argument, entry, initializer or clause
						|| this == CONDITION || this == ARGUMENTS || this == ENTRIES || this == INITIALIZER || this == CLAUSE;
		};
	}
}
