/*
 * Checks the catalogue and lookup layer without a game. French is preferred, English fills the
 * keys French lacks, an unknown key resolves to empty, and parse throws CatalogueFormatException
 * on each malformed input.
 */
package telretra.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class MessagesTest {

	private static final TelretraLocale FR_FR = new TelretraLocale("fr_fr");

	@Test
	void resolvesInTheLocaleAndFallsBackToEnglish() {
		MessageCatalogue english = MessageCatalogue.parse(TelretraLocale.EN_US, """
			{"lite.stars": "{count, plural, one {# star} other {# stars}}", "lite.bye": "Goodbye"}
			""");
		MessageCatalogue french = MessageCatalogue.parse(FR_FR, """
			{"lite.stars": "{count, plural, one {# étoile} other {# étoiles}}"}
			""");
		Messages messages = Messages.of(List.of(english, french), FR_FR);

		// A count of 3 picks the plural's other branch, and # becomes 3, giving 3 étoiles.
		assertEquals(Optional.of("3 étoiles"), messages.format(new MessageKey("lite.stars"), Map.of("count", 3)));
		assertEquals(Optional.of("Goodbye"), messages.format(new MessageKey("lite.bye")));
		assertEquals(Optional.empty(), messages.resolver().resolve("lite.unknown", Map.of()));
	}

	@Test
	void refusesMalformedCatalogues() {
		// The inputs rejected in turn are a number value, the key a b, an unclosed brace, a bare
		// percent sign and text that is not complete JSON.
		assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(FR_FR, "{\"a.b\": 3}"));
		assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(FR_FR, "{\"a b\": \"x\"}"));
		assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(FR_FR, "{\"a.b\": \"{unclosed\"}"));
		assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(FR_FR, "{\"ui.x\": \"50%\"}"));
		assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(FR_FR, "[1"));
	}
}
