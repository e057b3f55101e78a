package telretra.lang.preprocess;

import telretra.lang.source.Span;

/**
 * One macro expansion. Nested expansions are recorded too; the tokens an expansion produces carry
 * its {@code invocation} span.
 *
 * @param name the macro's name
 * @param invocation the expansion site: the name, through the closing parenthesis of a
 *     function-like macro's arguments
 * @param definition the macro's definition, {@link Span#NONE} for a predefined macro
 */
public record MacroInvocation(String name, Span invocation, Span definition) {}
