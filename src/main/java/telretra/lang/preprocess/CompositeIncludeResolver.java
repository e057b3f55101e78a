/*
 * Chains include resolvers, asking each in the order given and returning the first file or
 * resource any of them finds; with no resolvers or no match the result is empty.
 */
package telretra.lang.preprocess;

import java.util.List;
import java.util.Optional;

import telretra.lang.source.SourceFile;

/** Tries several resolvers in order, returning the first successful resolution. */
public final class CompositeIncludeResolver implements IncludeResolver {
  private final List<IncludeResolver> resolvers;

  public CompositeIncludeResolver(List<IncludeResolver> resolvers) {
    // The list is copied, so later changes to the caller's list do not change the lookup order.
    this.resolvers = List.copyOf(resolvers);
  }

  @Override
  public Optional<SourceFile> resolve(IncludeRequest request) {
    for (var resolver : resolvers) {
      var file = resolver.resolve(request);
      if (file.isPresent()) {
        return file;
      }
    }
    return Optional.empty();
  }

  @Override
  public Optional<byte[]> resolveResource(IncludeRequest request) {
    for (var resolver : resolvers) {
      var bytes = resolver.resolveResource(request);
      if (bytes.isPresent()) {
        return bytes;
      }
    }
    return Optional.empty();
  }
}
