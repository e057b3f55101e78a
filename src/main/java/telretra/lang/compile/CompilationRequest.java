package telretra.lang.compile;

import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;

/// Everything [Compiler#compile] needs: the units to compile and the [#main] one among them, the
/// sources and includes they read, the profile that limits what the [#playerSources] may write,
/// and the layout and options.
///
/// Every unit in [#units()] is parsed, checked, and lowered; the main file must be one of them,
/// and no unit may be listed twice.
public record CompilationRequest(
    SourceFile main,
    SourceManager sources,
    IncludeResolver includes,
    PreprocessorOptions preprocessorOptions,
    LanguageProfile profile,
    IntPredicate playerSources,
    DataLayout layout,
    CompilerOptions options,
    List<SourceFile> units) {

  public CompilationRequest {
    // The copy is taken before the checks, so a later change to the caller's list cannot break
    // them; List.copyOf throws on a null list or a null element.
    units = List.copyOf(units);
    if (!units.contains(main)) {
      throw new IllegalArgumentException("The main file " + main.path() + " is not a unit");
    }
    // distinct() compares with equals, so a repeat shrinks the count: [a, b, a] gives 2 against a
    // size of 3.
    if (units.stream().distinct().count() != units.size()) {
      throw new IllegalArgumentException("A unit is listed twice: " + units);
    }
  }

  /// A one-unit request built on [InMemoryIncludeResolver#ofHeaders] over the same sources.
  public static CompilationRequest of(
      SourceFile main, SourceManager sources, CompilerOptions options) {
    // The only unit is main, so the constructor's rules hold; every source counts as the player's
    // and the profile allows everything.
    return new CompilationRequest(
        main,
        sources,
        InMemoryIncludeResolver.ofHeaders(sources, Map.of(), List.of()),
        PreprocessorOptions.defaults(),
        LanguageProfile.everything(),
        sourceId -> true,
        new DataLayout(),
        options,
        List.of(main));
  }

  public CompilationRequest withProfile(LanguageProfile newProfile, IntPredicate newPlayerSources) {
    return new CompilationRequest(
        main, sources, includes, preprocessorOptions, newProfile, newPlayerSources, layout, options,
        units);
  }

  public CompilationRequest withIncludes(IncludeResolver resolver) {
    return new CompilationRequest(
        main, sources, resolver, preprocessorOptions, profile, playerSources, layout, options,
        units);
  }

  public CompilationRequest withOptions(CompilerOptions newOptions) {
    return new CompilationRequest(
        main, sources, includes, preprocessorOptions, profile, playerSources, layout, newOptions,
        units);
  }

  /**
   * Each with-method rebuilds through the constructor, so the checks run again; here a list
   * lacking main or repeating a unit throws.
   */
  public CompilationRequest withUnits(List<SourceFile> newUnits) {
    return new CompilationRequest(
        main, sources, includes, preprocessorOptions, profile, playerSources, layout, options,
        newUnits);
  }
}
