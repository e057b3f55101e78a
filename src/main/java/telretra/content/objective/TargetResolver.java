package telretra.content.objective;

import java.util.Map;
import java.util.Optional;

import telretra.content.ContentId;
import telretra.content.model.Target;
import telretra.content.world.BlockPattern;

/**
 * Fournit le motif attendu par un objectif {@code region_matches}.
 *
 * <p>Un objectif ne porte pas le motif : il porte un identifiant de cible, que ce
 * résolveur traduit en motif de blocs.</p>
 */
@FunctionalInterface
public interface TargetResolver {

  /**
   * @param target l'identifiant référencé par l'objectif
   * @return le motif attendu, ou vide si l'identifiant est inconnu
   */
  Optional<BlockPattern> resolve(ContentId target);

  /** Un résolveur adossé à une table fixe de motifs. */
  static TargetResolver of(Map<ContentId, BlockPattern> patterns) {
    // Snapshot of the table, so later edits to the caller's map do not reach this resolver; a null
    // key or value fails here.
    Map<ContentId, BlockPattern> copy = Map.copyOf(patterns);
    return target -> Optional.ofNullable(copy.get(target));
  }

  /**
   * Un résolveur adossé à une table de cibles, dont il expose le motif.
   *
   * @see Target
   */
  static TargetResolver fromPack(Map<ContentId, Target> targets) {
    Map<ContentId, Target> copy = Map.copyOf(targets);
    // An unknown identifier gives empty, as with of.
    return target -> Optional.ofNullable(copy.get(target)).map(Target::pattern);
  }
}
