package telretra.lang.preprocess;

import java.util.Optional;

import telretra.lang.source.SourceFile;

/**
 * Finds the files {@code #include} reads and the resources {@code #embed} reads. A resolver that
 * hands out source files registers them with the compilation's source manager.
 */
@FunctionalInterface
public interface IncludeResolver {
  /**
   * Finds the source file a request names.
   *
   * @param request the request
   * @return the file, or empty when this resolver has none by that name
   */
  Optional<SourceFile> resolve(IncludeRequest request);

  /**
   * Finds the bytes of the resource a request names, for {@code #embed}. A resolver that serves
   * only source files has none.
   *
   * @param request the request
   * @return the resource's bytes, or empty when this resolver has none by that name
   */
  default Optional<byte[]> resolveResource(IncludeRequest request) {
    return Optional.empty();
  }

  /** @return the resolver that finds nothing */
  static IncludeResolver empty() {
    return request -> Optional.empty();
  }
}
