/*
 * Catalogs the language constructs the toolchain tells apart. Each constant carries a stable
 * string id, a FeatureCategory, the LanguageStage that introduces it and a one-line description.
 * The static BY_ID map is built once from values() when the enum initializes, so byId can turn an
 * id back into a constant, and messageKey derives a text lookup key from the same id.
 * LanguageProfile keeps these constants in EnumSet and EnumMap collections and computes its locked
 * features as the complement of its allowed set, so a new constant is locked in every profile that
 * does not add it, apart from everything().
 */
package telretra.lang.profile;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every language feature the toolchain can recognize. A feature is named for the grammar node it governs.
 * <p>
 * <b>A catalog entry is not, by itself, a promise that the feature is fully realized.</b> The enum lists what the language is made of so the profile
 * model and the analyzer have something to reason about; which features a program may use is decided by its {@link LanguageProfile}.
 */
public enum LanguageFeature {

	/* ================================================================ Statements ================================================================ */

	IF_STATEMENT("if_statement", FeatureCategory.STATEMENT, LanguageStage.L1, "The if statement."), ELSE_CLAUSE("else_clause",
			FeatureCategory.STATEMENT, LanguageStage.L1, "The else clause of an if statement."), SWITCH_STATEMENT("switch_statement",
			FeatureCategory.STATEMENT, LanguageStage.L1, "The switch statement."), CASE_LABEL("case_label", FeatureCategory.STATEMENT, LanguageStage.L1,
					"The case and default labels of a switch."), FOR_STATEMENT("for_statement", FeatureCategory.STATEMENT, LanguageStage.L1,
							"The for loop."), WHILE_STATEMENT("while_statement", FeatureCategory.STATEMENT, LanguageStage.L1,
									"The while loop."), DO_STATEMENT("do_statement", FeatureCategory.STATEMENT, LanguageStage.L1,
											"The do-while loop."), BREAK_STATEMENT("break_statement", FeatureCategory.STATEMENT, LanguageStage.L1,
													"The break statement."), CONTINUE_STATEMENT("continue_statement", FeatureCategory.STATEMENT,
															LanguageStage.L1, "The continue statement."), RETURN_STATEMENT("return_statement",
																	FeatureCategory.STATEMENT, LanguageStage.L1, "The return statement."), GOTO_STATEMENT(
																			"goto_statement", FeatureCategory.STATEMENT, LanguageStage.L4,
																			"The goto statement and identifier labels."),

	/* ============================================================== Declarations ============================================================== */

	VARIABLE_DECLARATION("variable_declaration", FeatureCategory.DECLARATION, LanguageStage.L1,
			"Declaring a variable, with or without an initializer."), CONST_QUALIFIER("const_qualifier", FeatureCategory.DECLARATION, LanguageStage.L1,
					"The const qualifier."), STATIC_STORAGE("static_storage", FeatureCategory.DECLARATION, LanguageStage.L2,
							"The static storage class."), EXTERN_STORAGE("extern_storage", FeatureCategory.DECLARATION, LanguageStage.L2,
									"The extern storage class."), TYPEDEF_DECLARATION("typedef_declaration", FeatureCategory.DECLARATION,
											LanguageStage.L2, "Naming a type with typedef."), STRUCT_TYPE("struct_type", FeatureCategory.DECLARATION,
													LanguageStage.L2, "Structures: struct definitions and struct types."), UNION_TYPE("union_type",
															FeatureCategory.DECLARATION, LanguageStage.L2, "Unions: union definitions and union types."),
	/**
	 * Section comments only group constants for reading; category() returns the category argument,
	 * so COMPOUND_LITERAL sits under the declarations heading yet reports EXPRESSION.
	 * ENUM_FIXED_UNDERLYING_TYPE is its own constant, so a profile can allow plain enumerations
	 * while locking the fixed-underlying-type form.
	 */
	ENUM_TYPE("enum_type", FeatureCategory.DECLARATION, LanguageStage.L2, "Enumerations: enum definitions and enum types."), ENUM_FIXED_UNDERLYING_TYPE(
			"enum_fixed_underlying_type", FeatureCategory.DECLARATION, LanguageStage.L2,
			"An enumeration with a fixed underlying type (enum e : unsigned char)."), FUNCTION_DEFINITION("function_definition", FeatureCategory.DECLARATION,
					LanguageStage.L1, "Defining a function with a body."), FUNCTION_PROTOTYPE("function_prototype", FeatureCategory.DECLARATION,
							LanguageStage.L1,
							"Declaring a function prototype without a body."), PARAMETER("parameter", FeatureCategory.DECLARATION, LanguageStage.L1,
									"Declaring function parameters."), VARIADIC_PARAMETERS("variadic_parameters", FeatureCategory.DECLARATION,
											LanguageStage.L3, "Variadic functions declared with an ellipsis."), ARRAY_1D("array_1d",
													FeatureCategory.DECLARATION, LanguageStage.L1, "One-dimensional arrays."), ARRAY_MULTIDIMENSIONAL(
															"array_multidimensional", FeatureCategory.DECLARATION, LanguageStage.L1,
															"Arrays with two or more dimensions."), INITIALIZER_LIST("initializer_list",
																	FeatureCategory.DECLARATION, LanguageStage.L1,
																	"Braced initializer lists, including the empty {}."), DESIGNATED_INITIALIZER(
																			"designated_initializer", FeatureCategory.DECLARATION, LanguageStage.L3,
																			"Designated initializers (.member = and [index] =)."), COMPOUND_LITERAL(
																					"compound_literal", FeatureCategory.EXPRESSION, LanguageStage.L3,
																					"Compound literals: (type){ ... }."), BIT_FIELD("bit_field",
																							FeatureCategory.DECLARATION, LanguageStage.L4,
																							"Bit-field members of structures and unions."), VARIABLE_LENGTH_ARRAY(
																									"variable_length_array", FeatureCategory.DECLARATION, LanguageStage.L4,
																									"Variable-length arrays and the [*] form."), ALIGNAS_SPECIFIER(
																											"alignas_specifier", FeatureCategory.DECLARATION, LanguageStage.L3,
																											"The alignas alignment specifier."), CONSTEXPR_STORAGE("constexpr_storage",
																													FeatureCategory.DECLARATION, LanguageStage.L3,
																													"The constexpr storage class."), THREAD_LOCAL_STORAGE(
																															"thread_local_storage", FeatureCategory.DECLARATION,
																															LanguageStage.L5, "The thread_local storage class."), REGISTER_STORAGE(
																																	"register_storage", FeatureCategory.DECLARATION, LanguageStage.L4,
																																	"The register storage class (accepted, no effect)."), VOLATILE_QUALIFIER(
																																			"volatile_qualifier", FeatureCategory.DECLARATION, LanguageStage.L4,
																																			"The volatile qualifier (accepted, no effect)."), RESTRICT_QUALIFIER(
																																					"restrict_qualifier", FeatureCategory.DECLARATION, LanguageStage.L4,
																																					"The restrict qualifier (accepted, no effect)."), INLINE_SPECIFIER(
																																							"inline_specifier", FeatureCategory.DECLARATION, LanguageStage.L4,
																																							"The inline function specifier."), NORETURN_SPECIFIER(
																																									"noreturn_specifier", FeatureCategory.DECLARATION, LanguageStage.L4,
																																									"The _Noreturn function specifier."), STATIC_ASSERT_DECLARATION(
																																											"static_assert_declaration", FeatureCategory.DECLARATION, LanguageStage.L2,
																																											"Compile-time assertions with static_assert."), ATTRIBUTE("attribute",
																																													FeatureCategory.DECLARATION, LanguageStage.L1,
																																													"Attributes such as [[maybe_unused]] and [[fallthrough]]."),

	/* ===================================================================== Types ===================================================================== */

	CHAR_TYPE("char_type", FeatureCategory.TYPE, LanguageStage.L1, "The char type."), SHORT_TYPE("short_type", FeatureCategory.TYPE, LanguageStage.L1,
			"The short type."), INT_TYPE("int_type", FeatureCategory.TYPE, LanguageStage.L1, "The int type."), LONG_TYPE("long_type",
					FeatureCategory.TYPE, LanguageStage.L1, "The long type."), LONG_LONG_TYPE("long_long_type", FeatureCategory.TYPE, LanguageStage.L1,
							"The long long type."), UNSIGNED_TYPE("unsigned_type", FeatureCategory.TYPE, LanguageStage.L1,
									"Unsigned integer types."), SIGNED_TYPE("signed_type", FeatureCategory.TYPE, LanguageStage.L1,
											"The explicit signed specifier."), FLOAT_TYPE("float_type", FeatureCategory.TYPE, LanguageStage.L1,
													"The float type."), DOUBLE_TYPE("double_type", FeatureCategory.TYPE, LanguageStage.L1,
															"The double type."), LONG_DOUBLE_TYPE("long_double_type", FeatureCategory.TYPE,
																	LanguageStage.L1, "The long double type."), BOOL_TYPE("bool_type",
																			FeatureCategory.TYPE, LanguageStage.L1,
																			"The bool type and the true and false constants."), VOID_TYPE("void_type",
																					FeatureCategory.TYPE, LanguageStage.L1, "The void type."),
	/**
	 * The stage is set per constant and does not follow position: BIT_INT_TYPE is L4 while the
	 * pointer types after it are L2. Declaration order does fix each constant's ordinal, which
	 * sets iteration order in LanguageProfile's EnumSet and EnumMap collections; reordering
	 * constants changes that order but no id, since lookup goes through the id string.
	 */
	BIT_INT_TYPE("bit_int_type", FeatureCategory.TYPE, LanguageStage.L4, "Bit-precise integers: _BitInt(N)."), POINTER_TYPE("pointer_type",
			FeatureCategory.TYPE, LanguageStage.L2, "Pointer types."), FUNCTION_POINTER_TYPE("function_pointer_type", FeatureCategory.TYPE,
					LanguageStage.L2, "Pointers to functions."), NULLPTR_CONSTANT("nullptr_constant", FeatureCategory.TYPE, LanguageStage.L2,
							"The nullptr constant."), TYPEOF_SPECIFIER("typeof_specifier", FeatureCategory.TYPE, LanguageStage.L2,
									"The typeof and typeof_unqual specifiers."), AUTO_TYPE("auto_type", FeatureCategory.TYPE, LanguageStage.L2,
											"Type inference with auto."),

	/* ================================================================= Expressions ================================================================= */

	ASSIGNMENT("assignment", FeatureCategory.EXPRESSION, LanguageStage.L1, "Plain assignment with =."),
	/**
	 * Covers only +, -, * and /; the remainder operator is a separate constant, so a profile can
	 * allow these four while locking %.
	 */
	ARITHMETIC_OPERATOR("arithmetic_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The arithmetic operators +, -, * and /."),
	REMAINDER_OPERATOR("remainder_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The remainder operator %."),
	/**
	 * Relational and equality operators share one constant, so a profile cannot allow == while
	 * locking <.
	 */
	COMPARISON_OPERATOR("comparison_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The relational and equality operators."),
	LOGICAL_OPERATOR("logical_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The logical operators &&, || and !."),
	BITWISE_OPERATOR("bitwise_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The bitwise operators &, |, ^ and ~."),
	SHIFT_OPERATOR("shift_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The shift operators << and >>."),
	/**
	 * Kept apart from ASSIGNMENT, so allowing = does not by itself allow += or the other compound
	 * forms.
	 */
	COMPOUND_ASSIGNMENT("compound_assignment", FeatureCategory.EXPRESSION, LanguageStage.L1, "Compound assignment operators such as +=."),
	INCREMENT_DECREMENT("increment_decrement", FeatureCategory.EXPRESSION, LanguageStage.L1, "The ++ and -- operators."),
	CONDITIONAL_OPERATOR("conditional_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The conditional operator ?:."),
	COMMA_OPERATOR("comma_operator", FeatureCategory.EXPRESSION, LanguageStage.L1, "The comma operator."),
	/**
	 * Casts are L3 while every arithmetic type is L1; a cast's stage is its own and is not derived
	 * from the types it names.
	 */
	CAST_EXPRESSION("cast_expression", FeatureCategory.EXPRESSION, LanguageStage.L3, "Explicit casts: (type) expression."),
	/**
	 * sizeof is L2 and alignof is L3, so the two size queries fall in different stages.
	 */
	SIZEOF_OPERATOR("sizeof_operator", FeatureCategory.EXPRESSION, LanguageStage.L2, "The sizeof operator."),
	ALIGNOF_OPERATOR("alignof_operator", FeatureCategory.EXPRESSION, LanguageStage.L3, "The alignof operator."),
	/**
	 * Shares stage L2 with POINTER_TYPE; this unary & is a different constant from the binary & of
	 * BITWISE_OPERATOR, which is L1.
	 */
	ADDRESS_OF_OPERATOR("address_of_operator", FeatureCategory.EXPRESSION, LanguageStage.L2, "Taking an address with &."),
	DEREFERENCE_OPERATOR("dereference_operator", FeatureCategory.EXPRESSION, LanguageStage.L2, "Dereferencing a pointer with *."),
	/**
	 * Subscripting is L1 like ARRAY_1D, so arrays can be indexed at a stage before pointers, which
	 * are L2.
	 */
	SUBSCRIPT_EXPRESSION("subscript_expression", FeatureCategory.EXPRESSION, LanguageStage.L1, "Array subscripting with [ ]."),
	/**
	 * One constant covers both . and ->, at L2, the stage of STRUCT_TYPE and UNION_TYPE.
	 */
	MEMBER_ACCESS("member_access", FeatureCategory.EXPRESSION, LanguageStage.L2, "Member access with . and ->."),
	FUNCTION_CALL("function_call", FeatureCategory.EXPRESSION, LanguageStage.L1, "Calling a function."),
	STRING_LITERAL("string_literal", FeatureCategory.EXPRESSION, LanguageStage.L1, "String literals."),
	CHARACTER_CONSTANT("character_constant", FeatureCategory.EXPRESSION, LanguageStage.L1, "Character constants such as 'a'."),
	FLOATING_CONSTANT("floating_constant", FeatureCategory.EXPRESSION, LanguageStage.L1, "Floating constants such as 1.5."),
	/**
	 * Binary literals and digit separators are L1, the first stage, like the other literal forms
	 * listed here.
	 */
	BINARY_LITERAL("binary_literal", FeatureCategory.EXPRESSION, LanguageStage.L1, "Binary integer literals such as 0b1010."),
	DIGIT_SEPARATOR("digit_separator", FeatureCategory.EXPRESSION, LanguageStage.L1, "Digit separators such as 1'000'000."),
	/**
	 * Generic selection and THREAD_LOCAL_STORAGE are the only constants at L5, the last
	 * LanguageStage.
	 */
	GENERIC_SELECTION("generic_selection", FeatureCategory.EXPRESSION, LanguageStage.L5, "Generic selection with _Generic."),

	/* ================================================================ Preprocessing ================================================================ */

	INCLUDE_DIRECTIVE("include_directive", FeatureCategory.PREPROCESSING, LanguageStage.L1, "The #include directive."),
	/**
	 * Object-like macros are L1 while function-like macros are L2, so defining a named constant
	 * can be allowed before macros with parameters.
	 */
	OBJECT_LIKE_MACRO("object_like_macro", FeatureCategory.PREPROCESSING, LanguageStage.L1, "Object-like macros: #define N 10."),
	FUNCTION_LIKE_MACRO("function_like_macro", FeatureCategory.PREPROCESSING, LanguageStage.L2, "Function-like macros: #define SQ(x) ((x)*(x))."),
	CONDITIONAL_COMPILATION("conditional_compilation", FeatureCategory.PREPROCESSING, LanguageStage.L2, "Conditional compilation with #if and #ifdef."),
	VARIADIC_MACRO("variadic_macro", FeatureCategory.PREPROCESSING, LanguageStage.L2, "Variadic macros with __VA_ARGS__."),
	EMBED_DIRECTIVE("embed_directive", FeatureCategory.PREPROCESSING, LanguageStage.L2, "The #embed directive."),
	PRAGMA_DIRECTIVE("pragma_directive", FeatureCategory.PREPROCESSING, LanguageStage.L2, "The #pragma directive."),

	/* =================================================================== Program =================================================================== */

	SEPARATE_COMPILATION("separate_compilation", FeatureCategory.PROGRAM, LanguageStage.L2, "Separate compilation: a program of several .c files.");

	/** The stable id of the feature. */
	private final String id;

	/**
	 * The broad group the feature belongs to, such as STATEMENT or PREPROCESSING; every constant
	 * declared here passes a FeatureCategory constant, so it is never null.
	 */
	private final FeatureCategory category;

	/**
	 * The stage that introduces the feature, one of L1 to L5; code comparing stages can use
	 * LanguageStage.number(), which runs from 1 to 5 in declaration order.
	 */
	private final LanguageStage stage;

	/** What the feature is, in one line. */
	private final String description;

	/* Lookup by id. */
	private static final Map<String, LanguageFeature> BY_ID = Stream.of(values()).collect(Collectors.toUnmodifiableMap(LanguageFeature::id, Function.identity()));

	/**
	 * Stores its arguments without checks. Enum constants are created before the static BY_ID
	 * initializer runs, which is why BY_ID can read id() from every constant; a null id would make
	 * toUnmodifiableMap throw while the enum initializes.
	 */
	LanguageFeature(String id, FeatureCategory category, LanguageStage stage, String description) {

		this.id = id;
		this.category = category;
		this.stage = stage;
		this.description = description;
	}

	/**
	 * Serves as the key function for BY_ID: two constants with the same id would make
	 * toUnmodifiableMap throw IllegalStateException during class initialization, so ids must stay
	 * unique.
	 */
	public String id() {

		return id;
	}

	public FeatureCategory category() {

		return category;
	}

	public LanguageStage stage() {

		return stage;
	}

	/**
	 * Plain English text fixed in the constant; messageKey gives the separate key under which this
	 * feature's text is looked up.
	 */
	public String description() {

		return description;
	}

	/** The message key under which this feature's text is looked up. */
	public String messageKey() {

		// Built by concatenation on each call; for IF_STATEMENT it returns feature.if_statement,
		// so changing an id also changes its message key.
		return "feature." + id;
	}

	/** Resolve an id back to its feature, if there is one. */
	public static Optional<LanguageFeature> byId(String id) {

		// Looks up by the id string, not the constant name: byId("if_statement") gives
		// IF_STATEMENT, while byId("IF_STATEMENT") or any unknown id gives an empty Optional.
		return Optional.ofNullable(BY_ID.get(id));
	}
}
