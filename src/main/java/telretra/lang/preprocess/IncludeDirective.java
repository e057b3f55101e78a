package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;
import telretra.lang.source.SourceFile;

/**
 * One {@code #include} the preprocessor acted on.
 *
 * @param name the header name as written between its delimiters
 * @param angled whether the name was written {@code <name>}
 * @param span the header-name operand
 * @param resolved the file it resolved to, or {@code null} when none was found
 */
public record IncludeDirective(String name, boolean angled, Span span, @Nullable SourceFile resolved) {}
