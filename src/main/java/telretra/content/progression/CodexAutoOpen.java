package telretra.content.progression;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.i18n.MessageKey;

/**
 * The auto-open rule on a completion: the entry to jump to, if any.
 *
 * <p>Success yields the first codex unit among the fresh unlocks. Failure with a diagnostic code
 * yields the entry the catalogue links to that code. A failure without a code yields nothing.
 */
public final class CodexAutoOpen {

	private CodexAutoOpen() {
	}

	/**
	 * @param freshlyUnlocked what the completion granted first ({@link ProgressionService#firstUnlocks})
	 * @param succeeded the completion's verdict
	 * @param faultCode the diagnostic behind a failure, when known
	 * @param messages the catalogue, for the {@code diag.<code>.codex} link
	 */
	public static Optional<ContentId> entryFor(
			final Collection<ContentReference> freshlyUnlocked,
			final boolean succeeded,
			final @Nullable String faultCode,
			final Function<MessageKey, String> messages
	) {
		// On success the fault code is ignored. The first codex reference is taken in the
		// collection's iteration order; firstUnlocks supplies canonical spelling order.
		if (succeeded) {
			return freshlyUnlocked.stream()
					.filter(reference -> reference.kind() == ContentReference.Kind.CODEX)
					.map(ContentReference::target)
					.findFirst();
		}
		// Without a code the catalogue is never consulted.
		return faultCode == null ? Optional.empty() : CodexLinks.entryFor(faultCode, messages);
	}

}
