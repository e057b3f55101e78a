package telretra.lang.blocks;

import java.util.Optional;

/**
 * The {@code ${ACCESS[:default]}} socket grammar of templates, in one place:
 * {@linkplain #expand(String) expanding} each socket into its default text
 * (or nothing), and {@linkplain #split(String) splitting} at the
 * {@code ${body}} boundary.
 */
public final class Template {

	private Template() {
	}

	/** The literal halves of a template around the body boundary. */
	public record Split(String opening, String closing) {
	}

	private static final String BODY = "${body}";

	/** Replaces each {@code ${ACCESS[:default]}} socket by its default, or by nothing when it has none. */
	public static String expand(final String template) {
		final var out = new StringBuilder();
		var at = 0;
		for (;;) {
			// A "$" not followed by "{" is copied as literal text.
			final var open = template.indexOf("${", at);
			if (open < 0) {
				return out.append(template, at, template.length()).toString();
			}
			// Braces are counted from the opening one, so nested braces stay in the default:
			// "${A:{x}}" expands to "{x}".
			final var close = closing(template, open);
			// A colon counts only before the closing brace; "${A}" has none and expands to
			// nothing.
			final var colon = template.indexOf(':', open);
			out.append(template, at, open);
			if (colon >= 0 && colon < close) {
				out.append(template, colon + 1, close);
			}
			at = close + 1;
		}
	}

	/** Splits at the {@code ${body}} socket; empty when the template has none. */
	public static Optional<Split> split(final String template) {
		// Only the first ${body} splits; a later one expands as a socket without a default, to
		// nothing.
		final var body = template.indexOf(BODY);
		return body < 0
				? Optional.empty()
				: Optional.of(new Split(
						expand(template.substring(0, body)),
						expand(template.substring(body + BODY.length()))));
	}

	/** The index of the brace closing the socket opened at {@code open}. */
	private static int closing(final String template, final int open) {
		var depth = 0;
		for (var i = open + 1; i < template.length(); i++) {
			final var c = template.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (--depth == 0) {
					return i;
				}
			}
		}
		throw new IllegalArgumentException("Unclosed socket at " + open + " in " + template);
	}
}
