/*
 * Works out parameter help at a cursor offset from the analysed file's raw token list. help scans
 * the tokens backwards from the offset to find the innermost unclosed left parenthesis, counting
 * top-level commas on the way, and takes the identifier just before that parenthesis as the
 * callee. resolve then looks the name up in a fixed order: a function-like macro, then a symbol in
 * the scope at the call, then the library index. The comma count, capped to the last parameter,
 * becomes the active parameter of a SignatureHelp holding exactly one signature.
 */
package telretra.lang.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.sema.Scope;
import telretra.lang.sema.Symbol;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.PointerType;
import telretra.lang.types.TypePrinter;

/**
 * Resolves parameter help for calls to function-like macros, functions and library functions.
 */
final class SignatureHelper {

    private final EditingService service;
    private final FileAnalysis analysis;

    SignatureHelper(EditingService service, FileAnalysis analysis) {
        this.service = service;
        this.analysis = analysis;
    }

    /**
     * Return the signature of the innermost call enclosing an offset, with the argument the
     * offset is in as the active parameter.
     */
    Optional<SignatureHelp> help(int offset) {
        // An offset inside a comment never yields help.
        if (analysis.comments.contains(offset)) {
            return Optional.empty();
        }
        List<Token> tokens = analysis.rawTokens;
        // The backward scan starts from the last token that begins before the offset; -1 means
        // there is none and the loop does not run.
        int last = lastIndexBefore(tokens, offset);
        if (last >= 0 && insideLiteral(tokens.get(last), offset)) {
            return Optional.empty();
        }
        int depth = 0;
        int commas = 0;
        int opener = -1;
        // depth counts closers not yet matched, so a left parenthesis met at depth 0 is the one
        // still open around the offset. For f(a, g(b), with the offset at the end: the last comma
        // makes commas 1, the closing parenthesis raises depth to 1, g's parenthesis brings it
        // back to 0, the next comma makes commas 2, and f's parenthesis is the opener, so the
        // active argument is index 2.
        for (int j = last; j >= 0; j--) {
            Token token = tokens.get(j);
            if (token.span().end() > offset) {
                // Tokens reaching past the offset contribute neither parentheses nor commas.
                continue;
            }
            if (token.is(Punctuator.RIGHT_PAREN)
                    || token.is(Punctuator.RIGHT_BRACKET)
                    || token.is(Punctuator.RIGHT_BRACE)) {
                depth++;
            } else if (token.is(Punctuator.LEFT_PAREN)) {
                if (depth == 0) {
                    opener = j;
                    break;
                }
                depth--;
            } else if (token.is(Punctuator.LEFT_BRACKET) || token.is(Punctuator.LEFT_BRACE)) {
                // An unclosed bracket or brace at depth 0 means the offset is in a subscript or a
                // block, not directly in call arguments.
                if (depth == 0) {
                    return Optional.empty();
                }
                depth--;
            } else if (depth == 0 && token.is(Punctuator.COMMA)) {
                commas++;
            } else if (depth == 0 && token.is(Punctuator.SEMICOLON)) {
                return Optional.empty();
            }
        }
        // Covers both no opener found (-1) and an opener at index 0, which has no token before it
        // to serve as callee.
        if (opener < 1) {
            return Optional.empty();
        }
        Token callee = tokens.get(opener - 1);
        // Keywords are excluded so that if ( or while ( give no help.
        if (callee.kind() != TokenKind.IDENTIFIER || Keyword.of(callee.text()).isPresent()) {
            return Optional.empty();
        }
        SignatureHelp.@Nullable SignatureInformation signature = resolve(callee, tokens.get(opener).span().start());
        if (signature == null) {
            return Optional.empty();
        }
        // The comma count is capped at the last parameter, so three commas against two parameters
        // select index 1, and extra variadic arguments stay on the trailing ...; an empty
        // parameter list gives 0.
        int active = signature.parameters().isEmpty()
                ? 0
                : Math.min(commas, signature.parameters().size() - 1);
        return Optional.of(new SignatureHelp(List.of(signature), 0, active));
    }

    /**
     * The order sets precedence: a function-like macro hides a symbol or library function of the
     * same name. A symbol that is found but is not a function gives null without consulting the
     * library.
     */
    private SignatureHelp.@Nullable SignatureInformation resolve(Token callee, int callOffset) {
        String name = callee.text();
        MacroDefinition macro = analysis.macros.lookup(name).orElse(null);
        if (macro != null && macro.isFunctionLike()) {
            List<SignatureHelp.ParameterInformation> parameters = new java.util.ArrayList<>();
            for (String parameter : macro.parameters()) {
                parameters.add(new SignatureHelp.ParameterInformation(parameter));
            }
            if (macro.variadic()) {
                parameters.add(new SignatureHelp.ParameterInformation("..."));
            }
            // A macro MAX with parameters a and b is labelled MAX(a, b); macros carry no
            // documentation key.
            String label = name + "(" + String.join(", ", parameters.stream()
                    .map(SignatureHelp.ParameterInformation::label).toList()) + ")";
            return new SignatureHelp.SignatureInformation(label, parameters, null);
        }

        Scope scope = Trees.scopeAt(analysis, callOffset);
        Symbol symbol = scope.lookup(name).orElse(null);
        if (symbol != null) {
            CType type = symbol.type();
            // One level of pointer is removed so that calls through a function-pointer variable
            // still show the pointee's parameters.
            if (type instanceof PointerType pointer) {
                type = pointer.pointee();
            }
            if (type instanceof FunctionType function) {
                return fromType(symbol, function);
            }
            return null;
        }
        LibraryFunction library = service.library().find(name).orElse(null);
        if (library == null) {
            return null;
        }
        List<SignatureHelp.ParameterInformation> parameters = new java.util.ArrayList<>();
        for (String parameter : library.parameters()) {
            parameters.add(new SignatureHelp.ParameterInformation(parameter));
        }
        return new SignatureHelp.SignatureInformation(library.signature(), parameters, library.docKey());
    }

    /**
     * Parameter labels are spelled from their types, and the full label wraps the name and
     * parameter list in the return type's declaration.
     */
    private SignatureHelp.@Nullable SignatureInformation fromType(Symbol symbol, FunctionType function) {
        List<SignatureHelp.ParameterInformation> parameters = new java.util.ArrayList<>();
        List<String> labels = new java.util.ArrayList<>();
        for (FunctionType.Parameter parameter : function.parameters()) {
            String label = TypePrinter.spellDeclaration(parameter.type(), nameOrEmpty(parameter.name()));
            parameters.add(new SignatureHelp.ParameterInformation(label));
            labels.add(label);
        }
        if (function.isVariadic()) {
            parameters.add(new SignatureHelp.ParameterInformation("..."));
            labels.add("...");
        }
        // An empty, non-variadic parameter list is spelled as void, so a function f with no
        // parameters is shown as taking void rather than an empty list.
        String parameterList = labels.isEmpty() ? "void" : String.join(", ", labels);
        String label = TypePrinter.spellDeclaration(
                function.returnType(), symbol.name() + "(" + parameterList + ")");
        @Nullable String docKey = null;
        // A documentation key is looked up by name in the library only for symbols whose declaring
        // source isPlayerSource does not report as player source.
        if (!service.isPlayerSource(analysis, symbol.span().sourceId())) {
            docKey = service.library().find(symbol.name()).map(LibraryFunction::docKey).orElse(null);
        }
        return new SignatureHelp.SignatureInformation(label, parameters, docKey);
    }

    /**
     * Unnamed parameters are spelled with only their type.
     */
    private static String nameOrEmpty(@Nullable String name) {
        return name == null ? "" : name;
    }

    /**
     * A binary search that relies on tokens being ordered by start offset; it returns the highest
     * index whose start is below the offset, or -1 when the offset is at or before the first
     * token.
     */
    private static int lastIndexBefore(List<Token> tokens, int offset) {
        int low = 0;
        int high = tokens.size() - 1;
        int found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (tokens.get(mid).span().start() < offset) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    /**
     * Only string literals and character constants count; CursorContext decides whether the offset
     * falls within the token's text.
     */
    private static boolean insideLiteral(Token token, int offset) {
        boolean literal = token.kind() == TokenKind.STRING_LITERAL
                || token.kind() == TokenKind.CHARACTER_CONSTANT;
        return literal && CursorContext.insideLiteral(token, offset);
    }
}
