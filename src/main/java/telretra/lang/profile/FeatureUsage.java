package telretra.lang.profile;

import telretra.lang.source.Span;

/**
 * Where a {@link LanguageFeature} is used.
 *
 * @param feature the feature
 * @param span    a span covering the construct that uses it
 */
public record FeatureUsage(LanguageFeature feature, Span span) {}
