package telretra.lang.blocks;

import java.util.Set;

import telretra.lang.profile.LanguageFeature;

/**
 * A text to choose from.
 *
 * @param text the text
 * @param features the features it needs
 * @param locked whether it is locked
 */
public record Choice(String text, Set<LanguageFeature> features, boolean locked) {

  public Choice {
    // Set.copyOf makes the set unmodifiable and rejects null elements.
    features = Set.copyOf(features);
  }
}
