package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceFile;

/**
 * One request to find a header or resource named by {@code #include}, {@code #embed},
 * {@code __has_include} or {@code __has_embed}.
 *
 * @param name the name between the delimiters, e.g. {@code stdio.h}
 * @param angled whether the name was written {@code <name>} rather than {@code "name"}
 * @param includer the file holding the directive, or {@code null} when there is none
 */
public record IncludeRequest(String name, boolean angled, @Nullable SourceFile includer) {}
