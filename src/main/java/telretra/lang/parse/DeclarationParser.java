/*
 * Builds C declaration syntax trees from the token stream: declaration specifiers, declarators and
 * abstract declarators, struct, union and enum bodies, static assertions and initializers. Every
 * method works through one shared ParserContext, using its cursor, typedef scope, attribute,
 * expression and statement parsers, diagnostic sink and nesting guard. The cursor and typedef
 * scope are cached in fields. Whether an identifier starts a type depends on the typedef scope at
 * that moment, so declared names are registered as soon as they are parsed, and function suffixes
 * and bodies push and pop scopes around their contents. Problems go to the sink, and fatal ones
 * throw context.abort(); the list loops catch ParseAbort, skip ahead and carry on.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.Designation;
import telretra.lang.ast.Designator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.EnumTypeSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.FunctionSpecifierKeyword;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeQualifierKeyword;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypeSpecifierQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/**
 * Parses C declarations, declarators, type names and initializers, with
 * recovery for unknown type names.
 */
final class DeclarationParser {

    /**
     * Primitive type specifier combinations that are accepted, after
     * normalizing the order of their keywords.
     */
    private static final Set<String> VALID_PRIMITIVE_COMBINATIONS = Set.of(
            "void",
            "char", "signed char", "unsigned char",
            "short", "signed short", "short int", "signed short int",
            "unsigned short", "unsigned short int",
            "int", "signed", "signed int",
            "unsigned", "unsigned int",
            "long", "signed long", "long int", "signed long int",
            "unsigned long", "unsigned long int",
            "long long", "signed long long", "long long int", "signed long long int",
            "unsigned long long", "unsigned long long int",
            "float", "double", "long double",
            "_Decimal32", "_Decimal64", "_Decimal128",
            "bool",
            "float _Complex", "double _Complex", "long double _Complex").stream()
            .map(DeclarationParser::canonicalCombination)
            .collect(Collectors.toUnmodifiableSet());

    /** The current parser state and token-driven grammar services. */
    private final ParserContext context;

    /** The token stream being parsed. This is a convenience alias for the parser context's cursor. */
    private final TokenCursor cursor;

    /** Tracker for names introduced as typedef-names in the current scope. This is a convenience alias for the parser context's typedef tracker. */
    private final TypedefScope typedefs;

    /** Creates a new declaration parser on top of an existing parser context. */
    DeclarationParser(final ParserContext context) {
        // The cursor and typedef aliases are read from the context once, here; afterwards this
        // parser keeps using those same objects for every call.
        this.context = context;
        this.cursor = context.cursor;
        this.typedefs = context.typedefs;
    }

    /**
     * Tests whether the tokens starting at the current position can start a
     * declaration: a static assertion or a declaration specifier.
     */
    boolean startsDeclaration() {
        // A static assertion is accepted as a declaration start even though it is no declaration
        // specifier; both checks look only at the current token, offset 0.
        return cursor.at(Keyword.STATIC_ASSERT) || startsDeclarationSpecifier(0);
    }

    /**
     * Tests whether {@code peek(offset)} can start a declaration specifier
     * (C17 6.7). Registered typedef names start specifiers; unknown identifiers
     * do not.
     */
    boolean startsDeclarationSpecifier(final int offset) {
        // Keywords are sorted three ways: storage class, function specifier, or type
        // specifier/qualifier keyword. Any other keyword, such as a statement keyword, yields
        // false.
        final Token token = cursor.peek(offset);
        final @Nullable Keyword reserved = token.asKeyword().orElse(null);
        if (reserved != null) {
            return StorageClass.of(reserved).isPresent()
                    || FunctionSpecifierKeyword.of(reserved).isPresent()
                    || startsTypeSpecifierQualifierKeyword(reserved);
        }
        // A non-keyword token starts specifiers only when it is an identifier now registered as a
        // typedef name. So with an unregistered T, 'T x;' returns false here and is left to the
        // unknown-type-name recovery.
        return isTypedefNameToken(token);
    }

    /** Tests whether {@code peek(offset)} can start a type name (C17 6.7.7). */
    boolean startsTypeName(final int offset) {
        final Token token = cursor.peek(offset);
        final @Nullable Keyword reserved = token.asKeyword().orElse(null);
        // Storage classes and function specifiers cannot begin a type name, so only
        // specifier/qualifier keywords and registered typedef names count here.
        if (reserved != null) return startsTypeSpecifierQualifierKeyword(reserved);
        return isTypedefNameToken(token);
    }

    /**
     * Tests whether a keyword introduces a type specifier or qualifier
     * (C17 6.7.2). Extension keywords this parser accepts are included.
     */
    private static boolean startsTypeSpecifierQualifierKeyword(final Keyword keyword) {
        // IMAGINARY is listed as a start so that parseTypeSpecifierQualifier can consume and
        // report it as unsupported rather than leave it as an unexpected token.
        return PrimitiveTypeKeyword.of(keyword).isPresent()
                || TypeQualifierKeyword.of(keyword).isPresent()
                || switch (keyword) {
            case ALIGNAS, BIT_INT, STRUCT, UNION, ENUM, TYPEOF, TYPEOF_UNQUAL, IMAGINARY -> true;
            default -> false;
        };
    }

    /** Tests whether a token is an identifier registered as a typedef-name (C17 6.7.8). */
    private boolean isTypedefNameToken(final Token token) {
        // The answer depends on the typedef scope at the time of the call, so the same token text
        // can change class as declarations register names and scopes are pushed and popped.
        return token.kind() == TokenKind.IDENTIFIER && typedefs.isTypedefName(token.text());
    }

    /**
     * Tests whether the identifier at {@code offset} looks like an unknown type
     * name: it is followed by an identifier or a declaration specifier, or, when
     * {@code acceptStarForms} is set, by {@code *} or {@code (*}.
     */
    boolean looksLikeUnknownTypeName(final int offset, final boolean acceptStarForms) {
        // For 'foo bar' the following identifier makes foo look like a type. 'foo *bar' and 'foo
        // (*bar)' count only when acceptStarForms is set, because elsewhere those tokens could
        // also read as an expression. The && binds tighter than ||, so the flag guards both star
        // forms.
        final Token after = cursor.peek(offset + 1);
        return after.kind() == TokenKind.IDENTIFIER
                || startsDeclarationSpecifier(offset + 1)
                || acceptStarForms && (after.is(Punctuator.STAR)
                || after.is(Punctuator.LEFT_PAREN) && cursor.peek(offset + 2).is(Punctuator.STAR));
    }

    // Declarations

    /**
     * Parses one external declaration (C17 6.9), including function
     * definitions.
     */
    ExternalDeclaration parseExternalDeclaration(final List<AttributeSpecifier> leadingAttributes) {
        // Passing true allows a function definition and also turns on the star forms of
        // unknown-type recovery.
        return parseDeclarationOrFunctionDefinition(leadingAttributes, true);
    }

    /** Parses one ordinary declaration (C17 6.7), which must not be a function definition. */
    Declaration parseDeclaration(final List<AttributeSpecifier> leadingAttributes) {
        // With false, parseDeclarationTail never builds a FunctionDefinition, so the instanceof
        // test is expected to pass. The exception marks a broken parser expectation, not a problem
        // in the input.
        final ExternalDeclaration declaration = parseDeclarationOrFunctionDefinition(leadingAttributes, false);
        if (declaration instanceof Declaration plain) return plain;
        throw new IllegalStateException("Function definition parsed where none is allowed");
    }

    /**
     * Parses declaration specifiers followed by init-declarators, or a
     * function definition when the first declarator is followed by a body.
     * {@code fileScope} distinguishes valid definitions from block-scope
     * definitions that must be reported.
     */
    private ExternalDeclaration parseDeclarationOrFunctionDefinition(
            final List<AttributeSpecifier> leadingAttributes, final boolean fileScope) {
        // The declaration span starts at the first leading attribute when there is one, otherwise
        // at the current token.
        final Span start = leadingAttributes.isEmpty()
                ? cursor.peek().span() : leadingAttributes.getFirst().span();
        if (cursor.at(Keyword.STATIC_ASSERT)) {
            // Attributes may not precede a static assertion. This is reported as an expected ';'
            // at the assertion keyword, and the assertion is then parsed normally, without those
            // attributes.
            if (!leadingAttributes.isEmpty()) {
                context.reportExpected(Punctuator.SEMICOLON.spelling(), cursor.peek());
            }
            return parseStaticAssertDeclaration();
        }
        // fileScope doubles as allowStarForms, so only at file scope can 'T *x' commit an unknown
        // identifier T to being a type.
        final DeclarationSpecifiers specifiers =
                parseDeclarationSpecifiersOrRecover(Phrase.DECLARATION, fileScope);
        return parseDeclarationTail(start, leadingAttributes, specifiers, fileScope);
    }

    /**
     * Parses declaration specifiers, recovering from an unknown leading
     * identifier (C17 6.7). An identifier that looks like an unknown type name
     * is reported and used as a typedef name; otherwise a missing type
     * specifier is reported and empty specifiers are returned.
     *
     * @param allowStarForms whether {@code T * x ...} patterns can
     *            commit an identifier to an unknown type
     */
    DeclarationSpecifiers parseDeclarationSpecifiersOrRecover(
            final Phrase expected, final boolean allowStarForms) {
        // Known specifier starts take the normal path with no recovered type.
        if (startsDeclarationSpecifier(0)) return parseDeclarationSpecifiers(null);
        final Token token = cursor.peek();
        // A token that is not an identifier, for example a number or ')', cannot be recovered as a
        // type name, so the whole declaration is abandoned.
        if (token.kind() != TokenKind.IDENTIFIER) {
            context.reportUnexpected(token, expected);
            throw context.abort();
        }
        // Only this branch consumes the identifier. It becomes a TypedefName placed first, so
        // typeSeen starts true and the next identifier is left as the declarator name instead of
        // being read as a second type.
        if (looksLikeUnknownTypeName(0, allowStarForms)) {
            cursor.advance();
            context.sink.report(
                    DiagnosticCode.UNKNOWN_TYPE_NAME,
                    token.span(),
                    "name", token.text());
            return parseDeclarationSpecifiers(
                    new TypedefName(token.span(), token.text()));
        }
        // Otherwise the identifier is not consumed, so it can still be parsed as the declarator
        // name. For example, 'x = 1;' reports a missing type specifier naming x, then parses x as
        // a declarator with initializer 1.
        context.sink.report(
                DiagnosticCode.MISSING_TYPE_SPECIFIER,
                token.span(),
                "name", token.text());
        // The empty specifiers get a zero-length span at the identifier's start offset, so later
        // span joins still point at the right place in the source.
        final Span span = new Span(
                token.span().sourceId(), token.span().start(), token.span().start());
        return new DeclarationSpecifiers(span, List.of(), List.of());
    }

    /** Parses declaration specifiers (C17 6.7), optionally starting with a recovered unknown type name. */
    DeclarationSpecifiers parseDeclarationSpecifiers(final @Nullable TypedefName unknownType) {
        // Once any type specifier is present, typeSeen stops later identifiers from being taken as
        // typedef names. In 'int T;' with T a typedef, T is therefore left as the declarator.
        final Span start = unknownType != null ? unknownType.span() : cursor.peek().span();
        final List<DeclarationSpecifier> specifiers = new ArrayList<>();
        boolean typeSeen = unknownType != null;
        if (unknownType != null) specifiers.add(unknownType);
        // The loop runs until a token is neither a storage class, a function specifier nor a type
        // specifier/qualifier. Attributes are parsed only after the loop, so they attach to the
        // specifier list as a whole.
        while (true) {
            final Token token = cursor.peek();
            final @Nullable Keyword reserved = token.asKeyword().orElse(null);
            // Storage classes and function specifiers are matched first because
            // parseTypeSpecifierQualifier falls to its default case and returns null for them,
            // which would end the loop early.
            if (reserved != null) {
                final @Nullable StorageClass storage = StorageClass.of(reserved).orElse(null);
                if (storage != null) {
                    cursor.advance();
                    specifiers.add(new StorageClassSpecifier(token.span(), storage));
                    continue;
                }
                final @Nullable FunctionSpecifierKeyword functionSpecifier =
                        FunctionSpecifierKeyword.of(reserved).orElse(null);
                if (functionSpecifier != null) {
                    cursor.advance();
                    specifiers.add(new FunctionSpecifier(token.span(), functionSpecifier));
                    continue;
                }
            }
            final @Nullable TypeSpecifierQualifier qualifier = parseTypeSpecifierQualifier(typeSeen);
            if (qualifier == null) break;
            specifiers.add(qualifier);
            // Only TypeSpecifier nodes set typeSeen; qualifiers do not. So in 'const T x' the
            // typedef name T is still accepted after const.
            typeSeen |= qualifier instanceof TypeSpecifier;
        }
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final Span span = cursor.spanFrom(start);
        // Both combination checks only report. They never remove specifiers, so the returned node
        // holds everything that was parsed.
        checkTypeSpecifierCombination(specifiers);
        checkStorageClassCombination(specifiers);
        // The auto storage class allows the type specifier to be omitted.
        final boolean hasAutoStorageClass = specifiers.stream().anyMatch(specifier ->
                specifier instanceof StorageClassSpecifier storage
                        && storage.storageClass() == StorageClass.AUTO);
        // With neither a type specifier nor auto, the problem is reported but the specifiers are
        // still returned. For example, 'static x;' reports a missing type naming x and yields a
        // static-only list.
        if (!typeSeen && !hasAutoStorageClass) reportMissingTypeSpecifier(span);
        return new DeclarationSpecifiers(span, specifiers, attributes);
    }

    /** Parses storage-class specifiers without requiring a type. */
    List<StorageClassSpecifier> parseStorageClassSpecifiers() {
        // Collects storage-class keywords until the first other token. It reports nothing, and
        // returns an empty list when none is present.
        final List<StorageClassSpecifier> specifiers = new ArrayList<>();
        while (true) {
            final Token token = cursor.peek();
            final @Nullable StorageClass storage = token.asKeyword()
                    .flatMap(StorageClass::of).orElse(null);
            if (storage == null) return specifiers;
            cursor.advance();
            specifiers.add(new StorageClassSpecifier(token.span(), storage));
        }
    }

    /** Requests a missing type specifier diagnostic, naming the unknown identifier under the cursor if applicable. */
    private void reportMissingTypeSpecifier(final Span span) {
        // The identifier named is whatever follows the specifiers, usually the declarator. For
        // example, 'const x;' reports a missing type specifier naming x.
        final Token next = cursor.peek();
        if (next.kind() == TokenKind.IDENTIFIER) {
            context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, span, "name", next.text());
        } else {
            context.sink.report(DiagnosticCode.MISSING_TYPE_SPECIFIER, span);
        }
    }

    /** Parses a declaration after its specifiers: either a terminal declaration, a function definition, or a comma-separated list of init-declarators (C17 6.7). */
    private ExternalDeclaration parseDeclarationTail(final Span start,
            final List<AttributeSpecifier> attributes,
            final DeclarationSpecifiers specifiers, final boolean allowFunctionDefinition) {
        // A ';' right after the specifiers makes a declaration with no declarators, as in 'struct
        // S;'.
        if (cursor.at(Punctuator.SEMICOLON)) {
            cursor.advance();
            return new SimpleDeclaration(cursor.spanFrom(start), attributes, specifiers, List.of());
        }
        // A typedef storage class anywhere in the specifiers makes every declarator in this
        // declaration register as a typedef name.
        final boolean typedef = specifiers.specifiers().stream().anyMatch(specifier ->
                specifier instanceof StorageClassSpecifier storage
                        && storage.storageClass() == StorageClass.TYPEDEF);
        final List<InitDeclarator> declarators = new ArrayList<>();
        // first is true only for the first declarator, so a '{' is looked for only there; after a
        // later declarator a '{' is left to the semicolon check.
        for (boolean first = true; ; ) {
            final Declarator declarator = parseDeclarator();
            // Each name is registered right away, before its initializer and the next declarator,
            // so later tokens of the same declaration are classified with it already in scope.
            final String name = nameOf(declarator).name();
            if (typedef) typedefs.declareTypedef(name);
            else typedefs.declareOrdinary(name);
            // A body after the first declarator makes a function definition where
            // one is allowed; elsewhere a missing ';' is reported and the body is
            // parsed for recovery and discarded.
            if (first && cursor.at(Punctuator.LEFT_BRACE)) {
                // A function definition needs the function declarator applied to the name itself.
                // 'int f(void) {' qualifies; 'int (*f)(void) {' gives null, because that parameter
                // list belongs to the pointer's target.
                final @Nullable FunctionDeclarator function = functionDeclaratorOf(declarator);
                if (allowFunctionDefinition && function != null) {
                    final CompoundStatement body = parseFunctionBody(function);
                    return new FunctionDefinition(
                            cursor.spanFrom(start), attributes, specifiers, declarator, body);
                }
                // On the recovery path the body is parsed only to consume it and is then dropped.
                // function may be null here, in which case no parameters are registered, and the
                // declarator is kept with no initializer.
                context.reportExpected(Punctuator.SEMICOLON.spelling(), cursor.peek());
                parseFunctionBody(function);
                declarators.add(new InitDeclarator(declarator.span(), declarator, null));
                return new SimpleDeclaration(
                        cursor.spanFrom(start), attributes, specifiers, declarators);
            }
            first = false;
            // An initializer follows only after '='. The init-declarator span is then widened from
            // the declarator to the end of the initializer.
            final Initializer initializer = cursor.accept(Punctuator.ASSIGN) ? parseInitializer() : null;
            final Span span = initializer == null
                    ? declarator.span() : Spans.join(declarator.span(), initializer.span());
            declarators.add(new InitDeclarator(span, declarator, initializer));
            if (!cursor.accept(Punctuator.COMMA)) break;
        }
        // The span returned by expectSemicolon ends the declaration's span.
        final Span end = context.expectSemicolon();
        return new SimpleDeclaration(
                Spans.join(start, end), attributes, specifiers, declarators);
    }

    /** Parses a function definition body, opening and closing a typedef scope for its parameters. */
    private CompoundStatement parseFunctionBody(final @Nullable FunctionDeclarator signature) {
        // The finally clause pops the scope even when the body aborts, so pushes and pops stay
        // paired.
        typedefs.push();
        try {
            final @Nullable ParameterTypeList parameters =
                    signature == null ? null : signature.parameters();
            // Parameter names are registered again here because the scope opened by
            // parseFunctionSuffix was already popped at ')'. Unnamed parameters have no declarator
            // and are skipped.
            if (parameters != null) {
                for (final ParameterDeclaration parameter : parameters.parameters()) {
                    final @Nullable Declarator parameterDeclarator = parameter.declarator();
                    if (parameterDeclarator != null) {
                        typedefs.declareOrdinary(nameOf(parameterDeclarator).name());
                    }
                }
            }
            return context.statements.parseCompoundStatement(List.of());
        } finally {
            typedefs.pop();
        }
    }

    /** Parses a static assertion declaration. */
    StaticAssertDeclaration parseStaticAssertDeclaration() {
        // The advance consumes the static-assertion keyword. The condition is a constant
        // expression, and a message after a comma must be a string literal, otherwise the
        // declaration is abandoned.
        final Span start = cursor.advance().span();
        context.expect(Punctuator.LEFT_PAREN);
        final Expression condition = context.expressions.parseConstantExpression();
        StringLiteral message = null;
        if (cursor.accept(Punctuator.COMMA)) {
            if (cursor.peek().kind() != TokenKind.STRING_LITERAL) {
                context.reportExpected(Phrase.STRING_LITERAL, cursor.peek());
                throw context.abort();
            }
            message = context.expressions.parseStringLiteral();
        }
        // After ')' a ';' is required, and the node spans from the keyword to that semicolon.
        context.expectClosing(Punctuator.RIGHT_PAREN);
        final Span end = context.expectSemicolon();
        return new StaticAssertDeclaration(Spans.join(start, end), condition, message);
    }

    // Declaration specifiers and specifier-qualifier lists

    /** Parses one type specifier or qualifier (C17 6.7.2, 6.7.3), or returns {@code null} if the token cannot start one. */
    private @Nullable TypeSpecifierQualifier parseTypeSpecifierQualifier(
            final boolean typeAlreadySeen) {
        // Struct bodies and the ATOMIC, TYPEOF and ALIGNAS operands recurse back into this method.
        // The finally keeps every enterNesting paired with an exitNesting, even on abort.
        context.enterNesting();
        try {
            // Each IMAGINARY keyword in a row is consumed and reported as unsupported, then
            // parsing goes on with the next token as if it were absent.
            while (cursor.at(Keyword.IMAGINARY)) {
                context.reportUnsupported(cursor.advance(), Keyword.IMAGINARY);
            }
            final Token token = cursor.peek();
            if (token.kind() == TokenKind.IDENTIFIER) {
                // An identifier is a type only while no type specifier has been seen. After
                // 'typedef int T;', 'T x' yields T, but in 'int T' this returns null and T stays
                // for the declarator.
                if (!typeAlreadySeen && typedefs.isTypedefName(token.text())) {
                    cursor.advance();
                    return new TypedefName(token.span(), token.text());
                }
                return null;
            }
            final @Nullable Keyword keyword = token.asKeyword().orElse(null);
            if (keyword == null) return null;
            final @Nullable PrimitiveTypeKeyword primitive =
                    PrimitiveTypeKeyword.of(keyword).orElse(null);
            if (primitive != null) {
                cursor.advance();
                return new PrimitiveTypeSpecifier(token.span(), primitive);
            }
            // Keywords reaching here are not primitive types. Those that start no specifier or
            // qualifier fall to null, which ends the caller's loop without consuming the token.
            return switch (keyword) {
                case STRUCT, UNION -> parseStructOrUnionSpecifier();
                case ENUM -> parseEnumSpecifier();
                // ATOMIC followed by '(' is the atomic type specifier, wrapping a full type name.
                // Without the parenthesis it is a plain type qualifier on the surrounding type.
                case ATOMIC -> {
                    cursor.advance();
                    if (cursor.at(Punctuator.LEFT_PAREN)) {
                        cursor.advance();
                        final TypeName typeName = parseTypeName();
                        context.expectClosing(Punctuator.RIGHT_PAREN);
                        yield new AtomicTypeSpecifier(cursor.spanFrom(token.span()), typeName);
                    }
                    yield new TypeQualifier(token.span(), TypeQualifierKeyword.ATOMIC);
                }
                case CONST, RESTRICT, VOLATILE -> {
                    cursor.advance();
                    yield new TypeQualifier(
                            token.span(), TypeQualifierKeyword.of(keyword).orElseThrow());
                }
                // BIT_INT requires a parenthesized constant width. The node's span runs from the
                // keyword through ')'.
                case BIT_INT -> {
                    cursor.advance();
                    context.expect(Punctuator.LEFT_PAREN);
                    final Expression width = context.expressions.parseConstantExpression();
                    context.expectClosing(Punctuator.RIGHT_PAREN);
                    yield new BitIntTypeSpecifier(
                            cursor.spanFrom(token.span()), width);
                }
                case TYPEOF, TYPEOF_UNQUAL -> parseTypeofSpecifier();
                case ALIGNAS -> parseAlignmentSpecifier();
                default -> null;
            };
        } finally {
            context.exitNesting();
        }
    }

    /** Parses an alignment specifier (C11 6.7.5). */
    private AlignmentSpecifier parseAlignmentSpecifier() {
        // If the operand starts like a type name it is parsed as one, otherwise as a constant
        // expression; only one of the two fields is set on return.
        final Span start = cursor.advance().span();
        context.expect(Punctuator.LEFT_PAREN);
        TypeName alignedType = null;
        Expression alignment = null;
        if (startsTypeName(0)) alignedType = parseTypeName();
        else alignment = context.expressions.parseConstantExpression();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        return new AlignmentSpecifier(cursor.spanFrom(start), alignedType, alignment);
    }

    /** Parses {@code typeof}/{@code typeof_unqual} with a type name or expression operand. */
    private TypeofSpecifier parseTypeofSpecifier() {
        // Uses the same type-name-first rule as the alignment specifier, but the expression
        // operand goes through parseExpression. The unqualified flag records which of the two
        // keywords was consumed.
        final Token keyword = cursor.advance();
        context.expect(Punctuator.LEFT_PAREN);
        TypeName typeOperand = null;
        Expression expressionOperand = null;
        if (startsTypeName(0)) typeOperand = parseTypeName();
        else expressionOperand = context.expressions.parseExpression();
        context.expectClosing(Punctuator.RIGHT_PAREN);
        return new TypeofSpecifier(
                cursor.spanFrom(keyword.span()), keyword.is(Keyword.TYPEOF_UNQUAL),
                expressionOperand, typeOperand);
    }

    /** Parses a specifier-qualifier list (C17 6.7.2.1). */
    SpecifierQualifierList parseSpecifierQualifierList() {
        return parseSpecifierQualifierList(null);
    }

    /** Parses a specifier-qualifier list (C17 6.7.2.1), optionally starting with a recovered unknown type name. */
    private SpecifierQualifierList parseSpecifierQualifierList(final @Nullable TypedefName unknownType) {
        // This mirrors the loop in parseDeclarationSpecifiers without storage classes or function
        // specifiers, so a keyword such as STATIC ends the list here.
        final Span start = unknownType != null ? unknownType.span() : cursor.peek().span();
        final List<TypeSpecifierQualifier> specifiers = new ArrayList<>();
        boolean typeSeen = unknownType != null;
        if (unknownType != null) specifiers.add(unknownType);
        while (true) {
            final @Nullable TypeSpecifierQualifier qualifier = parseTypeSpecifierQualifier(typeSeen);
            if (qualifier == null) break;
            specifiers.add(qualifier);
            typeSeen |= qualifier instanceof TypeSpecifier;
        }
        // An empty list cannot form a type name, so it aborts. A list of qualifiers alone, such as
        // 'const', is kept but reported as missing a type specifier.
        if (specifiers.isEmpty()) {
            context.reportExpected(Phrase.TYPE_NAME, cursor.peek());
            throw context.abort();
        }
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final Span span = cursor.spanFrom(start);
        checkTypeSpecifierCombination(specifiers);
        if (!typeSeen) reportMissingTypeSpecifier(span);
        return new SpecifierQualifierList(span, specifiers, attributes);
    }

    /** Parses a specifier-qualifier list, recovering from an unknown leading identifier as {@link #parseDeclarationSpecifiersOrRecover} does. */
    private SpecifierQualifierList parseSpecifierQualifierListOrRecover(final Phrase expected) {
        // This uses startsTypeName and always allows the star forms. The only caller shown is
        // parseMemberDeclaration, where an identifier followed by '*' cannot start an expression.
        if (startsTypeName(0)) return parseSpecifierQualifierList(null);
        final Token token = cursor.peek();
        if (token.kind() != TokenKind.IDENTIFIER) {
            context.reportUnexpected(token, expected);
            throw context.abort();
        }
        if (looksLikeUnknownTypeName(0, true)) {
            cursor.advance();
            context.sink.report(
                    DiagnosticCode.UNKNOWN_TYPE_NAME,
                    token.span(),
                    "name", token.text());
            return parseSpecifierQualifierList(
                    new TypedefName(token.span(), token.text()));
        }
        context.sink.report(
                DiagnosticCode.MISSING_TYPE_SPECIFIER,
                token.span(),
                "name", token.text());
        // As in the declaration-specifier recovery, the empty list gets a zero-length span at the
        // identifier, and the identifier is left for the member declarator.
        final Span span = new Span(
                token.span().sourceId(), token.span().start(), token.span().start());
        return new SpecifierQualifierList(span, List.of(), List.of());
    }

    /** Parses a type name (C17 6.7.7). */
    TypeName parseTypeName() {
        // There is no unknown-type recovery here, so an unregistered identifier aborts with an
        // expected type name. 'int' has no abstract declarator; 'int *[3]' has one, and the span
        // then covers it.
        final SpecifierQualifierList specifiers = parseSpecifierQualifierList(null);
        final AbstractDeclarator declarator = startsAbstractDeclarator() ? parseAbstractDeclarator() : null;
        final Span span = declarator == null ? specifiers.span()
                : Spans.join(specifiers.span(), declarator.span());
        return new TypeName(span, specifiers, declarator);
    }

    /** Canonicalize a space-separated primitive type combination by re-ordering its keywords into the declaration order of the enum. */
    private static String canonicalCombination(final String spaceSeparatedKeywords) {
        // Each word is mapped to its Keyword and PrimitiveTypeKeyword, sorted by enum order and
        // joined by enum names. 'int unsigned' and 'unsigned int' give the same key, while
        // duplicates are kept, so 'long long' differs from 'long'. A word that is no primitive
        // keyword throws from orElseThrow.
        return Arrays.stream(spaceSeparatedKeywords.split(" "))
                .map(spelling -> PrimitiveTypeKeyword.of(Keyword.of(spelling).orElseThrow()).orElseThrow())
                .sorted()
                .map(PrimitiveTypeKeyword::name)
                .collect(Collectors.joining(" "));
    }

    /** Reports invalid type-specifier combinations (C17 6.7.2). */
    private void checkTypeSpecifierCombination(final List<? extends AstNode> specifierQualifiers) {
        // Type specifiers fall into three groups: primitive keywords, BIT_INT specifiers, and the
        // rest (struct/union, enum, typedef name, typeof, atomic). Qualifiers and other nodes are
        // skipped, so the reported span covers only type specifiers.
        final List<PrimitiveTypeKeyword> primitives = new ArrayList<>();
        final List<String> spellings = new ArrayList<>();
        int otherSpecifiers = 0;
        int bitInts = 0;
        Span span = Span.NONE;
        for (final AstNode node : specifierQualifiers) {
            if (node instanceof TypeSpecifier specifier) {
                span = Spans.join(span, specifier.span());
                switch (specifier) {
                    case PrimitiveTypeSpecifier primitive -> {
                        primitives.add(primitive.keyword());
                        spellings.add(primitive.keyword().keyword().spelling());
                    }
                    case BitIntTypeSpecifier _ -> {
                        bitInts++;
                        spellings.add(Keyword.BIT_INT.spelling());
                    }
                    default -> {
                        otherSpecifiers++;
                        spellings.add(describe(specifier));
                    }
                }
            }
        }
        final boolean valid;
        // A non-primitive specifier must stand alone. Two typedef names, or a struct plus 'int',
        // are invalid.
        if (otherSpecifiers > 0) {
            valid = otherSpecifiers == 1 && primitives.isEmpty() && bitInts == 0;
        } else if (bitInts > 0) {
            valid = bitInts == 1 && (primitives.isEmpty()
                    || primitives.size() == 1 && (primitives.getFirst() == PrimitiveTypeKeyword.SIGNED
                    || primitives.getFirst() == PrimitiveTypeKeyword.UNSIGNED));
        } else {
            // The keywords are put in the same canonical form as the table, so source order does
            // not matter: 'int long unsigned' and 'unsigned long int' both match.
            final String canonical = primitives.stream()
                    .sorted()
                    .map(PrimitiveTypeKeyword::name)
                    .collect(Collectors.joining(" "));
            // No primitives at all, such as qualifiers alone, is not reported here; that case is
            // left to the missing-type check.
            valid = primitives.isEmpty() || VALID_PRIMITIVE_COMBINATIONS.contains(canonical);
        }
        if (!valid) {
            // The message lists the specifiers in source order, not in canonical order.
            context.sink.report(
                    DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION,
                    span,
                    "specifiers", String.join(" ", spellings));
        }
    }

    /** Maps a type specifier to its display string for diagnostics. */
    private static String describe(final TypeSpecifier specifier) {
        // In the type-specifier check only the non-primitive group uses this. A struct or union
        // gives its keyword, and a typedef name gives its own text.
        return switch (specifier) {
            case StructOrUnionSpecifier structOrUnion -> structOrUnion.kind().keyword().spelling();
            case EnumSpecifier _ -> Keyword.ENUM.spelling();
            case TypedefName name -> name.name();
            case TypeofSpecifier typeof ->
                    typeof.unqualified() ? Keyword.TYPEOF_UNQUAL.spelling() : Keyword.TYPEOF.spelling();
            case AtomicTypeSpecifier _ -> Keyword.ATOMIC.spelling();
            case PrimitiveTypeSpecifier primitive -> primitive.keyword().keyword().spelling();
            case BitIntTypeSpecifier _ -> Keyword.BIT_INT.spelling();
        };
    }

    /** Validates storage-class combinations (C17 6.7.1). */
    private void checkStorageClassCombination(final List<DeclarationSpecifier> specifiers) {
        // The check below runs only when there is more than one storage class, so a single one
        // never triggers this diagnostic.
        final List<StorageClass> storage = new ArrayList<>();
        final List<String> spellings = new ArrayList<>();
        Span span = Span.NONE;
        for (final DeclarationSpecifier specifier : specifiers) {
            if (specifier instanceof StorageClassSpecifier storageClassSpecifier) {
                final StorageClass storageClass = storageClassSpecifier.storageClass();
                storage.add(storageClass);
                spellings.add(storageClass.keyword().spelling());
                span = Spans.join(span, storageClassSpecifier.span());
            }
        }
        if (storage.size() > 1 && !isValidStorageClassCombination(storage)) {
            context.sink.report(
                    DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
                    span,
                    "specifiers", String.join(" ", spellings));
        }
    }

    /**
     * Decides whether storage-class specifiers may be combined: no repetitions,
     * {@code auto} not with {@code typedef}, {@code constexpr} only with
     * {@code register}/{@code static}, {@code thread_local} only with
     * {@code static}/{@code extern}, and at most one other specifier left.
     */
    private static boolean isValidStorageClassCombination(final List<StorageClass> requested) {
        // Works on a copy and removes each specifier once it has been checked, so the final size
        // counts what is left unpaired; remove returns whether one occurrence was there. Trace:
        // [static, thread_local] leaves [static], which is valid, while [constexpr, static,
        // register] passes the constexpr test but leaves two, which is invalid.
        final List<StorageClass> remaining = new ArrayList<>(requested);
        // Any repeat, such as static twice, fails at once because the distinct count is smaller
        // than the list size.
        if (remaining.stream().distinct().count() != remaining.size() ) return false;
        // auto is always removed when present, and fails only if typedef is also there. [auto,
        // static] leaves [static], which is valid.
        if (remaining.remove(StorageClass.AUTO) &&
                remaining.contains(StorageClass.TYPEDEF))
            return false;
        // After removal, constexpr needs every remaining entry to be register or static. allMatch
        // on an empty list is true, so constexpr with no other specifier passes this step.
        if (remaining.remove(StorageClass.CONSTEXPR) &&
                !remaining.stream().allMatch(sc ->
                        sc == StorageClass.REGISTER || sc == StorageClass.STATIC))
            return false;
        // thread_local follows the same pattern with static and extern. Whatever these three steps
        // leave must then be at most one specifier.
        if (remaining.remove(StorageClass.THREAD_LOCAL) &&
                !remaining.stream().allMatch(sc ->
                        sc == StorageClass.STATIC || sc == StorageClass.EXTERN))
            return false;
        return remaining.size() <= 1;
    }

    // Structs, unions, enums

    /**
     * Parses a struct or union specifier (C17 6.7.2.1), recovering from
     * malformed member declarations.
     */
    private StructOrUnionSpecifier parseStructOrUnionSpecifier() {
        // Attributes come before the optional tag. With a '{' the member list is parsed; without
        // one a tag is required.
        final Token keyword = cursor.advance();
        final StructOrUnion kind = keyword.is(Keyword.STRUCT) ? StructOrUnion.STRUCT : StructOrUnion.UNION;
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final Identifier tag = parseOptionalIdentifier();
        if (cursor.accept(Punctuator.LEFT_BRACE)) {
            final List<MemberDeclaration> members = new ArrayList<>();
            // Members are parsed until '}' or end of file. A member that aborts is dropped and
            // recovery resumes through synchronizeToSemicolonOrBrace.
            while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
                final int before = cursor.position();
                try {
                    members.add(parseMemberDeclaration());
                } catch (final ParseAbort ignored) {
                    context.synchronizeToSemicolonOrBrace();
                }
                // If neither the member parse nor recovery moved the cursor, one token is skipped
                // so the loop cannot repeat forever on the same token.
                if (cursor.position() == before) cursor.advance();
            }
            // A missing '}', for example at end of file, is reported, but the specifier is still
            // built with its body flag set and the members gathered so far.
            if (!cursor.accept(Punctuator.RIGHT_BRACE)) {
                context.reportExpected(Punctuator.RIGHT_BRACE.spelling(), cursor.peek());
            }
            return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind, attributes, tag, true, members);
        }
        // A STRUCT or UNION keyword followed by neither a tag nor '{' names nothing, so the
        // specifier is abandoned.
        if (tag == null) {
            context.reportExpectedIdentifier(cursor.peek(), Phrase.STRUCT_OR_UNION_SPECIFIER);
            throw context.abort();
        }
        return new StructOrUnionSpecifier(cursor.spanFrom(keyword.span()), kind, attributes, tag, false, List.of());
    }

    /** Parses an identifier if one is present, returning {@code null} otherwise. */
    private @Nullable Identifier parseOptionalIdentifier() {
        if (!cursor.atIdentifier()) return null;
        final Token name = cursor.advance();
        return new Identifier(name.span(), name.text());
    }

    /** Parses a member declaration within a struct-or-union specifier (C17 6.7.2.1). */
    private MemberDeclaration parseMemberDeclaration() {
        // A static assertion inside a struct body is returned as a member. Otherwise leading
        // attributes, recovering specifiers and a declarator list follow.
        if (cursor.at(Keyword.STATIC_ASSERT)) return parseStaticAssertDeclaration();
        final Span start = cursor.peek().span();
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final SpecifierQualifierList specifiers =
                parseSpecifierQualifierListOrRecover(Phrase.MEMBER_DECLARATION);
        final List<MemberDeclarator> declarators = new ArrayList<>();
        // A ';' right after the specifiers gives no member declarators, as with an anonymous
        // struct or union member.
        if (!cursor.at(Punctuator.SEMICOLON)) {
            while (true) {
                final Span declaratorStart = cursor.peek().span();
                // A member that starts with ':' has no declarator, as in the unnamed bit-field
                // 'int : 3'. The declarator is then null and only the width is set.
                final Declarator declarator = cursor.at(Punctuator.COLON) ? null : parseDeclarator();
                final Expression width = cursor.accept(Punctuator.COLON)
                        ? context.expressions.parseConstantExpression() : null;
                declarators.add(new MemberDeclarator(
                        cursor.spanFrom(declaratorStart), declarator, width));
                if (!cursor.accept(Punctuator.COMMA)) break;
            }
        }
        final Span end = context.expectSemicolon();
        return new SimpleMemberDeclaration(
                Spans.join(start, end), attributes, specifiers, declarators);
    }

    /** Parses an enum specifier with an optional fixed underlying type. */
    private EnumSpecifier parseEnumSpecifier() {
        // The ':' is taken as an underlying type only when a type name follows it. So in a struct
        // member 'enum E : 3;' the colon is left to start a bit-field width.
        final Span start = cursor.advance().span();
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final Identifier tag = parseOptionalIdentifier();
        EnumTypeSpecifier underlyingType = null;
        if (cursor.at(Punctuator.COLON) && startsTypeName(1)) {
            final Span colon = cursor.advance().span();
            final SpecifierQualifierList specifiers = parseSpecifierQualifierList(null);
            underlyingType = new EnumTypeSpecifier(cursor.spanFrom(colon), specifiers);
        }
        if (cursor.accept(Punctuator.LEFT_BRACE)) {
            final List<Enumerator> enumerators = new ArrayList<>();
            // An empty enumerator list is reported, but parsing continues to the closing brace.
            if (cursor.at(Punctuator.RIGHT_BRACE)) {
                context.reportExpectedIdentifier(cursor.peek(), Phrase.ENUMERATOR);
            }
            // An enumerator that aborts is skipped via skipToCommaOrCloser, and continueList then
            // decides whether another enumerator follows.
            while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
                try {
                    enumerators.add(parseEnumerator());
                } catch (final ParseAbort ignored) {
                    context.skipToCommaOrCloser(Punctuator.RIGHT_BRACE);
                }
                if (!context.continueList(Punctuator.RIGHT_BRACE)) break;
            }
            // Unlike the struct path, which accepts and reports a missing '}', this closes the
            // body with expect.
            context.expect(Punctuator.RIGHT_BRACE);
            return new EnumSpecifier(
                    cursor.spanFrom(start), attributes, tag,
                    underlyingType, true, enumerators);
        }
        // Without a body an enum must have a tag, otherwise the specifier is abandoned.
        if (tag == null) {
            context.reportExpectedIdentifier(cursor.peek(), Phrase.ENUM_SPECIFIER);
            throw context.abort();
        }
        return new EnumSpecifier(cursor.spanFrom(start), attributes, tag, underlyingType, false, List.of());
    }

    /** Parses an enumerator (C17 6.7.2.2): identifier, optional attributes, optional value. */
    private Enumerator parseEnumerator() {
        // Each enumerator name is declared ordinary in the current scope before its value is
        // parsed, so it is already registered when the value and later enumerators are read.
        final Identifier name = context.expectIdentifier(Phrase.ENUMERATOR);
        typedefs.declareOrdinary(name.name());
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        final Expression value = cursor.accept(Punctuator.ASSIGN) ? context.expressions.parseConstantExpression() : null;
        return new Enumerator(cursor.spanFrom(name.span()), name, attributes, value);
    }

    // Declarators

    /**
     * One pointer level of a pointer chain (C17 6.7.6.1): the star token,
     * any attribute specifiers directly after it, and the type qualifiers on it.
     */
    private record PointerLevel(Span star, List<AttributeSpecifier> attributes,
                                List<TypeQualifier> qualifiers) {}

    /** Parses a sequence of pointer declarators (C17 6.7.6.1), returning them from outermost to innermost. */
    private List<PointerLevel> parsePointers() {
        // Each '*' may be followed by attributes and then qualifiers. '* const * volatile' gives
        // two levels, outermost first.
        final List<PointerLevel> pointers = new ArrayList<>();
        while (cursor.at(Punctuator.STAR)) {
            final Span star = cursor.advance().span();
            final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
            final List<TypeQualifier> qualifiers = parseTypeQualifierList();
            pointers.add(new PointerLevel(star, attributes, qualifiers));
        }
        return pointers;
    }

    /** Parses a type-qualifier list (C17 6.7.3). */
    private List<TypeQualifier> parseTypeQualifierList() {
        // Stops at the first token that is not a qualifier keyword and never consumes anything
        // else; returns an empty list when none is present.
        final List<TypeQualifier> qualifiers = new ArrayList<>();
        while (true) {
            final Token token = cursor.peek();
            final @Nullable TypeQualifierKeyword qualifier = token.asKeyword()
                    .flatMap(TypeQualifierKeyword::of).orElse(null);
            if (qualifier == null) return qualifiers;
            cursor.advance();
            qualifiers.add(new TypeQualifier(token.span(), qualifier));
        }
    }

    /** Parses a declarator (C17 6.7.6). */
    Declarator parseDeclarator() {
        // The nesting guard wraps each declarator level, including every parenthesized inner
        // declarator, since parseDirectDeclarator recurses through parseDeclarator.
        context.enterNesting();
        try {
            return parseDeclaratorUnbounded();
        } finally {
            context.exitNesting();
        }
    }

    /** Parses pointer indirections, then delegates to {@link #parseDirectDeclarator} for the base declarator. */
    private Declarator parseDeclaratorUnbounded() {
        // Pointer levels are parsed first but applied outward from the last star. For '* const *
        // p' the result is Pointer(const, Pointer(plain, p)), so the first star written is the
        // outermost node.
        final List<PointerLevel> pointers = parsePointers();
        Declarator declarator = parseDirectDeclarator();
        for (int i = pointers.size() - 1; i >= 0; i--) {
            final PointerLevel level = pointers.get(i);
            declarator = new PointerDeclarator(
                    Spans.join(level.star(), declarator.span()),
                    level.attributes(), level.qualifiers(), declarator);
        }
        return declarator;
    }

    /**
     * Parses an identifier or parenthesized declarator, then any number of
     * array and function suffixes (C17 6.7.6 direct-declarator). Attribute
     * specifiers following an identifier name the declared entity.
     */
    private Declarator parseDirectDeclarator() {
        Declarator declarator;
        final Token token = cursor.peek();

        // An identifier here is always taken as the declared name, even a registered typedef name.
        // Attributes directly after it attach to the IdentifierDeclarator.
        if (token.kind() == TokenKind.IDENTIFIER) {
            cursor.advance();
            final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
            declarator = new IdentifierDeclarator(
                    cursor.spanFrom(token.span()), new Identifier(token.span(), token.text()), attributes);
        } else if (token.is(Punctuator.LEFT_PAREN)) {
            cursor.advance();
            final Declarator inner = parseDeclarator();
            context.expectClosing(Punctuator.RIGHT_PAREN);
            declarator = new ParenthesizedDeclarator(cursor.spanFrom(token.span()), inner);
        } else {
            context.reportExpectedIdentifier(token, Phrase.DECLARATOR);
            throw context.abort();
        }

        // Suffixes bind from left to right, each wrapping the previous result, so 'a[2](int)'
        // becomes Function(Array(a)).
        while (true) {
            if (cursor.at(Punctuator.LEFT_BRACKET)) {
                final ArraySuffix suffix = parseArraySuffix(false);
                declarator = new ArrayDeclarator(
                        cursor.spanFrom(declarator.span()), declarator,
                        suffix.qualifiers(), suffix.staticSize(), suffix.bound(),
                        suffix.unspecifiedVariableLength(), suffix.attributes());
                continue;
            }
            if (cursor.at(Punctuator.LEFT_PAREN)) {
                final FunctionSuffix suffix = parseFunctionSuffix();
                declarator = new FunctionDeclarator(
                        cursor.spanFrom(declarator.span()),
                        declarator, suffix.parameters(), suffix.attributes());
                continue;
            }
            return declarator;
        }
    }

    /** Returns the identifier at the heart of a declarator chain (C17 6.7.6). */
    static Identifier nameOf(final Declarator declarator) {
        // Walks inward through every wrapper to the name. The switch covers every Declarator kind,
        // and parseDirectDeclarator never builds a chain without an IdentifierDeclarator at its
        // bottom.
        Declarator current = declarator;
        while (true) {
            switch (current) {
                case IdentifierDeclarator identifier -> { return identifier.name(); }
                case PointerDeclarator pointer -> current = pointer.inner();
                case ParenthesizedDeclarator parenthesized -> current = parenthesized.inner();
                case ArrayDeclarator array -> current = array.element();
                case FunctionDeclarator function -> current = function.inner();
            }
        }
    }

    /** Returns the function declarator applied directly to the declared name, skipping pointer, parenthesized and array declarators, or {@code null} if there is none. */
    static @Nullable FunctionDeclarator functionDeclaratorOf(final Declarator declarator) {
        // Returns the first function declarator whose inner part, with parentheses stripped, is
        // the bare name. 'int *f(void)' walks past the pointer and finds it, 'int (f)(void)' finds
        // it through the parentheses, and 'int (*f)(void)' reaches the identifier and returns
        // null.
        Declarator current = declarator;
        while (true) {
            switch (current) {
                case IdentifierDeclarator _ -> { return null; }
                case PointerDeclarator pointer -> current = pointer.inner();
                case ParenthesizedDeclarator parenthesized -> current = parenthesized.inner();
                case ArrayDeclarator array -> current = array.element();
                case FunctionDeclarator function -> {
                    // A function declarator that is not applied to the bare name is passed over.
                    // In '(*f(int))(char)' the outer '(char)' is skipped and the inner 'f(int)' is
                    // returned.
                    if (withoutParentheses(function.inner()) instanceof IdentifierDeclarator)
                        return function;
                    current = function.inner();
                }
            }
        }
    }

    /** Strips parenthesized declarator nodes. */
    private static Declarator withoutParentheses(final Declarator declarator) {
        Declarator current = declarator;
        while (current instanceof ParenthesizedDeclarator parenthesized) current = parenthesized.inner();
        return current;
    }

    /** The parsed components of one {@code [...]} array-declarator suffix. */
    private record ArraySuffix(List<TypeQualifier> qualifiers, boolean staticSize, @Nullable Expression bound, boolean unspecifiedVariableLength, List<AttributeSpecifier> attributes) {}

    /**
     * Parses one {@code [...]} array suffix (C17 6.7.6.2), including
     * {@code [*]} variable-length arrays and trailing attribute specifiers.
     *
     * @param abstractContext whether this suffix belongs to an abstract
     *            declarator, where {@code [*]} is only recognized without
     *            qualifiers
     */
    private ArraySuffix parseArraySuffix(final boolean abstractContext) {
        // Consumes '['. STATIC may come before or after the qualifier list and is recorded once,
        // so '[static const 3]' and '[const static 3]' both set staticSize.
        cursor.advance();
        boolean staticSize = cursor.accept(Keyword.STATIC);
        final List<TypeQualifier> qualifiers = parseTypeQualifierList();
        if (!staticSize) staticSize = cursor.accept(Keyword.STATIC);
        Expression bound = null;
        boolean unspecifiedVariableLength = false;
        // '[*]' counts only when '*' sits right before ']' and there is no STATIC. In an abstract
        // declarator qualifiers also rule it out, so '[const *]' there falls to the bound branch.
        if (cursor.at(Punctuator.STAR) && cursor.peek(1).is(Punctuator.RIGHT_BRACKET)
                && !staticSize
                && (!abstractContext || qualifiers.isEmpty())) {
            cursor.advance();
            unspecifiedVariableLength = true;
        } else if (!cursor.at(Punctuator.RIGHT_BRACKET)) {
            bound = context.expressions.parseAssignmentExpression();
        } else if (staticSize) {
            context.reportExpectedExpression(cursor.peek());
            staticSize = false;
        }
        context.expectClosing(Punctuator.RIGHT_BRACKET);
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        return new ArraySuffix(qualifiers, staticSize, bound, unspecifiedVariableLength, attributes);
    }

    /** The parsed components of one {@code (...)} function-declarator suffix. */
    private record FunctionSuffix(@Nullable ParameterTypeList parameters, List<AttributeSpecifier> attributes) {}

    /** Parses one {@code (...)} function suffix (C17 6.7.6.3), including trailing attribute specifiers. */
    private FunctionSuffix parseFunctionSuffix() {
        // The parameter list gets its own typedef scope, so the parameter names registered by
        // parseParameterDeclaration are dropped again at ')'. An empty '()' leaves parameters
        // null.
        cursor.advance();
        ParameterTypeList parameters = null;
        typedefs.push();
        try {
            if (!cursor.at(Punctuator.RIGHT_PAREN)) parameters = parseParameterTypeList();
            context.expectClosing(Punctuator.RIGHT_PAREN);
        } finally {
            typedefs.pop();
        }
        final List<AttributeSpecifier> attributes = context.attributes.parseSequence();
        return new FunctionSuffix(parameters, attributes);
    }

    /** Parses a parameter type list (C17 6.7.6.3), or returns {@code null} if it has neither parameters nor {@code ...}. */
    private @Nullable ParameterTypeList parseParameterTypeList() {
        // A list may consist of '...' alone, in which case no parameter is parsed and variadic is
        // true.
        final Span start = cursor.peek().span();
        final List<ParameterDeclaration> parameters = new ArrayList<>();
        boolean variadic = cursor.accept(Punctuator.ELLIPSIS);
        // After each parameter, continueList decides whether another entry follows. '...' is only
        // looked for right after that and ends the loop.
        while (!variadic) {
            try {
                parameters.add(parseParameterDeclaration());
            } catch (final ParseAbort ignored) {
                context.skipToCommaOrCloser(Punctuator.RIGHT_PAREN);
            }
            if (!context.continueList(Punctuator.RIGHT_PAREN)) break;
            variadic = cursor.accept(Punctuator.ELLIPSIS);
        }
        // Returns null when nothing was collected, for example when the only parameter aborted and
        // was skipped. '(void)' is kept as one parameter with void specifiers and no declarator.
        if (parameters.isEmpty() && !variadic) return null;
        return new ParameterTypeList(cursor.spanFrom(start), parameters, variadic);
    }

    /** Parses one parameter declaration (C17 6.7.6.3): specifiers plus an optional concrete or abstract declarator, with leading attributes. */
    private ParameterDeclaration parseParameterDeclaration() {
        // Star forms are allowed, so 'foo *p' in a parameter list commits the unknown identifier
        // foo to a type.
        final Span start = cursor.peek().span();
        final List<AttributeSpecifier> leadingAttributes = context.attributes.parseSequence();
        final DeclarationSpecifiers specifiers =
                parseDeclarationSpecifiersOrRecover(Phrase.PARAMETER_DECLARATION, true);
        Declarator declarator = null;
        AbstractDeclarator abstractDeclarator = null;
        // Lookahead chooses between a named declarator, whose name is registered as ordinary in
        // the suffix's scope, and an abstract one. With neither, only the specifiers are kept.
        if (isConcreteDeclaratorAhead(0)) {
            declarator = parseDeclarator();
            typedefs.declareOrdinary(nameOf(declarator).name());
        } else if (startsAbstractDeclarator()) {
            abstractDeclarator = parseAbstractDeclarator();
        }
        return new ParameterDeclaration(cursor.spanFrom(start), leadingAttributes, specifiers, declarator, abstractDeclarator);
    }

    /** Looks ahead past pointers and grouping parentheses to decide whether a declarator naming an entity follows, as opposed to an abstract declarator. */
    private boolean isConcreteDeclaratorAhead(final int offset) {
        // Skips each '*' with its qualifiers and attribute specifiers, and each '(' followed by
        // '*' or '(' as grouping, then checks for a name. '(*p)' gives true; '(int)' and '(T)'
        // with T a typedef give false, since such a '(' opens a parameter list.
        int next = offset;
        while (true) {
            final Token token = cursor.peek(next);
            if (token.is(Punctuator.STAR)) {
                next++;
                while (true) {
                    final Token qualifier = cursor.peek(next);
                    if (qualifier.asKeyword().flatMap(TypeQualifierKeyword::of).isPresent()) {
                        next++;
                        continue;
                    }
                    if (context.attributes.startsAttributeSpecifier(next)) {
                        next = context.attributes.skipAttributeSpecifier(next);
                        continue;
                    }
                    break;
                }
                continue;
            }
            if (token.is(Punctuator.LEFT_PAREN)) {
                final Token inside = cursor.peek(next + 1);
                if (inside.is(Punctuator.STAR) || inside.is(Punctuator.LEFT_PAREN)) {
                    next++;
                    continue;
                }
                return inside.kind() == TokenKind.IDENTIFIER && !isTypedefNameToken(inside);
            }
            // An identifier found after the stars counts as a name even if it is a typedef name,
            // matching how parseDirectDeclarator treats it.
            return token.kind() == TokenKind.IDENTIFIER;
        }
    }

    /** Whether the current token can begin an abstract declarator after a type name (C17 6.7.7). */
    private boolean startsAbstractDeclarator() {
        // Only '*', '(' and '[' can start an abstract declarator; an identifier, ',' or ')' means
        // there is none.
        return cursor.at(Punctuator.STAR) || cursor.at(Punctuator.LEFT_PAREN)
                || cursor.at(Punctuator.LEFT_BRACKET);
    }

    /** Parses an abstract declarator (C17 6.7.7): declarator parts with no name. */
    AbstractDeclarator parseAbstractDeclarator() {
        context.enterNesting();
        try {
            return parseAbstractDeclaratorUnbounded();
        } finally {
            context.exitNesting();
        }
    }

    /** Parses pointer indirections, then delegates to {@link #parseDirectAbstractDeclarator} for the base declarator. */
    private AbstractDeclarator parseAbstractDeclaratorUnbounded() {
        // Unlike the named form, the direct part may be missing, as in 'int *'. The innermost
        // pointer then has a null inner, and its span runs from its star to the current position.
        final List<PointerLevel> pointers = parsePointers();
        final @Nullable AbstractDeclarator direct = parseDirectAbstractDeclarator();
        if (pointers.isEmpty()) {
            // Callers test startsAbstractDeclarator first, and a leading '(' or '[' always
            // produces a direct part, so requireNonNull fires only on a call that skips that test.
            return java.util.Objects.requireNonNull(direct, "an abstract declarator starts with *, ( or [");
        }
        // The innermost pointer wraps the direct part and the loop from size minus 2 wraps the
        // rest, so '* const *' becomes Pointer(const, Pointer(null)).
        final PointerLevel innermost = pointers.getLast();
        AbstractDeclarator declarator = new PointerAbstractDeclarator(
                direct == null ? cursor.spanFrom(innermost.star())
                        : Spans.join(innermost.star(), direct.span()),
                innermost.attributes(), innermost.qualifiers(), direct);
        for (int i = pointers.size() - 2; i >= 0; i--) {
            final PointerLevel level = pointers.get(i);
            declarator = new PointerAbstractDeclarator(
                    Spans.join(level.star(), declarator.span()),
                    level.attributes(), level.qualifiers(), declarator);
        }
        return declarator;
    }

    /**
     * Parses an optional parenthesized abstract declarator base and then any
     * array and function suffixes. Returns {@code null} if neither is present.
     */
    private @Nullable AbstractDeclarator parseDirectAbstractDeclarator() {
        AbstractDeclarator declarator = null;
        // A '(' is grouping only when the token after it can itself start an abstract declarator.
        // '(*)(int)' groups; '(int)' is a parameter list.
        if (cursor.at(Punctuator.LEFT_PAREN) && startsParenthesizedAbstractDeclarator(1)) {
            final Span open = cursor.advance().span();
            final AbstractDeclarator inner = parseAbstractDeclarator();
            context.expectClosing(Punctuator.RIGHT_PAREN);
            declarator = new ParenthesizedAbstractDeclarator(cursor.spanFrom(open), inner);
        }
        while (true) {
            // Each suffix span starts at the existing declarator, or at the suffix itself when
            // there is no base yet, so '[3][4]' nests as Array(Array(null, 3), 4).
            final Span start = declarator == null ? cursor.peek().span() : declarator.span();
            if (cursor.at(Punctuator.LEFT_BRACKET)) {
                final ArraySuffix suffix = parseArraySuffix(true);
                declarator = new ArrayAbstractDeclarator(
                        cursor.spanFrom(start), declarator,
                        suffix.qualifiers(), suffix.staticSize(), suffix.bound(),
                        suffix.unspecifiedVariableLength(), suffix.attributes());
            } else if (cursor.at(Punctuator.LEFT_PAREN)) {
                final FunctionSuffix suffix = parseFunctionSuffix();
                declarator = new FunctionAbstractDeclarator(
                        cursor.spanFrom(start), declarator, suffix.parameters(), suffix.attributes());
            } else {
                return declarator;
            }
        }
    }

    /**
     * Distinguishes a grouping parenthesis from a function-suffix parenthesis in
     * an abstract declarator (C17 6.7.7), by lookahead at {@code offset}.
     */
    private boolean startsParenthesizedAbstractDeclarator(final int offset) {
        final Token token = cursor.peek(offset);
        return token.is(Punctuator.STAR) || token.is(Punctuator.LEFT_PAREN)
                || token.is(Punctuator.LEFT_BRACKET) && !context.attributes.startsAttributeSpecifier(offset);
    }

    // Initializers

    /** Parses an initializer (C17 6.7.9): an assignment expression or a braced list. */
    Initializer parseInitializer() {
        // A '{' selects a braced list; anything else is one assignment expression, so a top-level
        // comma ends the initializer and moves on to the next declarator.
        context.enterNesting();
        try {
            if (cursor.at(Punctuator.LEFT_BRACE)) return parseBracedInitializer();
            final Expression expression = context.expressions.parseAssignmentExpression();
            return new ExpressionInitializer(expression.span(), expression);
        } finally {
            context.exitNesting();
        }
    }

    /** Parses a braced initializer list (C17 6.7.9), skipping members individually on failure to recover. */
    BracedInitializer parseBracedInitializer() {
        // '{}' gives no entries. An entry that aborts is skipped via skipToCommaOrCloser, and
        // continueList handles the separator between entries.
        final Span start = context.expect(Punctuator.LEFT_BRACE).span();
        final List<InitializerListEntry> entries = new ArrayList<>();
        while (!cursor.at(Punctuator.RIGHT_BRACE) && !cursor.atEndOfFile()) {
            try {
                entries.add(parseInitializerListEntry());
            } catch (final ParseAbort ignored) {
                context.skipToCommaOrCloser(Punctuator.RIGHT_BRACE);
            }
            if (!context.continueList(Punctuator.RIGHT_BRACE)) break;
        }
        context.expect(Punctuator.RIGHT_BRACE);
        return new BracedInitializer(cursor.spanFrom(start), entries);
    }

    /** Parses one braced-initializer-list member with optional designators (C17 6.7.9). */
    private InitializerListEntry parseInitializerListEntry() {
        final Span start = cursor.peek().span();
        Designation designation = null;
        // A designation is a run of '[index]' and '.member' designators, so '.a[2].b = 1' gives
        // three designators before the value.
        if (cursor.at(Punctuator.LEFT_BRACKET) || cursor.at(Punctuator.DOT)) {
            final List<Designator> designators = new ArrayList<>();
            while (true) {
                if (cursor.at(Punctuator.LEFT_BRACKET)) {
                    final Span open = cursor.advance().span();
                    final Expression index = context.expressions.parseConstantExpression();
                    context.expectClosing(Punctuator.RIGHT_BRACKET);
                    designators.add(new ArrayDesignator(cursor.spanFrom(open), index));
                } else if (cursor.at(Punctuator.DOT)) {
                    final Span dot = cursor.advance().span();
                    final Identifier name = context.expectIdentifier(Phrase.DESIGNATOR);
                    designators.add(new MemberDesignator(Spans.join(dot, name.span()), name));
                } else {
                    break;
                }
            }
            // The '=' is required only after at least one designator; plain entries go straight to
            // the value.
            context.expect(Punctuator.ASSIGN);
            designation = new Designation(cursor.spanFrom(start), designators);
        }
        // Each value goes back through parseInitializer, so nested braces produce nested
        // BracedInitializers under the nesting guard.
        final Initializer initializer = parseInitializer();
        return new InitializerListEntry(Spans.join(start, initializer.span()), designation, initializer);
    }
}
