package telretra.common.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.common.content.BuiltinContent;
import telretra.content.compile.ProgramCompilation;
import telretra.content.i18n.DiagnosticMessages;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * The console's compilation port: {@link ProgramCompilation} with the embedded English and French
 * catalogues, or the builtin content's messages when a content root is installed.
 */
public final class ProgramCompiler extends ProgramCompilation {
    /**
     * Both catalogues load when the class initializes. A missing resource makes that
     * initialization fail, so the class cannot be used.
     */
    private static final List<MessageCatalogue> CATALOGUES = List.of(
            load(TelretraLocale.EN_US),
            load(new TelretraLocale("fr_fr")));

    private ProgramCompiler() {
    }

    private static MessageCatalogue load(TelretraLocale locale) {
        // The leading slash resolves from the classpath root. A locale with code fr_fr reads
        // /assets/telretra/lang/fr_fr.json.
        String name = "/assets/telretra/lang/" + locale.code() + ".json";
        try (InputStream in = ProgramCompiler.class.getResourceAsStream(name)) {
            // A null stream means the resource is absent.
            if (in == null) throw new IllegalStateException("Missing language catalogue " + name);
            return MessageCatalogue.parse(locale, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The built-in catalogues. */
    public static List<MessageCatalogue> catalogues() {
        return CATALOGUES;
    }

    /** The console's message provider: the builtin content's when a root is present, else the
     *  embedded catalogues. */
    public static Messages messages(TelretraLocale locale) {
        // An installed content root replaces the embedded catalogues entirely; the two are never
        // merged.
        return BuiltinContent.root().isPresent()
                ? BuiltinContent.messages(locale)
                : Messages.of(CATALOGUES, locale);
    }

    /** The console's localizer over {@link #messages}. */
    public static MessageResolver resolver(TelretraLocale locale) {
        return DiagnosticMessages.resolver(messages(locale));
    }

    /** The console's locale of a client's Minecraft language selection, English when not valid. */
    public static TelretraLocale localeOf(String minecraftLanguage) {
        try {
            // Lowercasing with Locale.ROOT turns "EN_US" into "en_us" whatever the default locale
            // is. Names the constructor rejects fall back to English.
            return new TelretraLocale(minecraftLanguage.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TelretraLocale.EN_US;
        }
    }

    /** Compiles {@code main}, resolving includes among {@code files}, against the unlimited
     *  sandbox profile. */
    public static ProgramCompilation.Report compile(Map<String, String> files, String main, TelretraLocale locale) {
        // With no profile given, compilation uses the unlimited sandbox.
        return compile(files, main, locale, Profiles.SANDBOX);
    }

    /** Compiles {@code main} against the surface {@code profile} grants. */
    public static ProgramCompilation.Report compile(Map<String, String> files, String main, TelretraLocale locale,
            LanguageProfile profile) {
        // This hands off to the inherited compile that takes a resolver, localized for this
        // locale.
        return compile(files, main, resolver(locale), profile);
    }
}
