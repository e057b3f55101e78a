package telretra.lang.edit;

import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceManager;

/**
 * Builds the {@link IncludeResolver} a query resolves {@code #include}s against, over the queried unit's
 * own {@link SourceManager}. Functional, so it can be a lambda; {@link #none()} is the factory that
 * resolves no includes.
 */
@FunctionalInterface
public interface IncludeResolverFactory {

    /**
     * A resolver for the queried unit. The unit's own {@link SourceManager} is passed so a resolver that
     * needs the including file can query it; the empty resolver ignores it.
     *
     * @param sources the queried unit's source manager
     * @return a resolver for the queried unit
     */
    IncludeResolver create(SourceManager sources);

    /**
     * The factory that resolves no {@code #include}s: {@link #create} returns
     * {@link IncludeResolver#empty()} for every unit.
     *
     * @return the factory resolving no includes
     */
    static IncludeResolverFactory none() {
        // The source manager is ignored, and every unit gets IncludeResolver.empty(), so no
        // include is ever resolved.
        return sources -> IncludeResolver.empty();
    }
}
