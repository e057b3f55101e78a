package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** A recognized directive-name occurrence at the start of a directive line. */
public record DirectiveUse(String name, Span span, @Nullable MacroDefinition definition) {}
