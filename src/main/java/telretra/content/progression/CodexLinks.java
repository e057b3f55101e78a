package telretra.content.progression;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.i18n.MessageKey;

/**
 * A diagnostic's editorial link into the codex: the {@code diag.<code>.codex} catalogue entry, when
 * present and shaped as a codex reference.
 *
 * <p>An absent or malformed link means "no link", not an error.
 */
public final class CodexLinks {

	private CodexLinks() {
	}

	/**
	 * The link for a diagnostic {@code code}; empty when the catalogue carries no codex link.
	 *
	 * @param messages the catalogue
	 */
	public static Optional<ContentId> entryFor(final String code, final Function<MessageKey, String> messages) {
		// Locale.ROOT keeps the lowercased key the same under every default locale.
		final String value = messages.apply(new MessageKey("diag." + code.toLowerCase(Locale.ROOT) + ".codex"));
		// A value without the codex prefix means no link. This includes whatever the catalogue
		// returns for a missing key.
		if (!value.startsWith(ContentReference.Kind.CODEX.prefix() + ":")) {
			return Optional.empty();
		}
		try {
			return Optional.of(ContentReference.parse(value).target());
		} catch (final IllegalArgumentException malformed) {
			return Optional.empty();
		}
	}

}
