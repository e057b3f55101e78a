package telretra.lang.blocks;

/**
 * What a slot means, as opposed to what it accepts ({@link SlotShape}).
 */
public enum SlotRole {

	// containers (ordered lists)
	ITEMS, BODY, THEN, ELSE,
	// expression slots
	CONDITION, INIT, STEP, VALUE, TARGET, OPERAND, LEFT, RIGHT, CALLEE, ARGUMENTS,
	// declaration slots
	TYPE, SPECIFIER, DECLARATORS, PARAMETERS, INITIALIZER, SIZE, WIDTH,
	// aggregate contents
	MEMBERS, ENUMERATORS, ENTRIES,
	// generic / funcall
	INDEX, ARRAY, OBJECT, ASSOCIATIONS,
	// free text
	MESSAGE
}
