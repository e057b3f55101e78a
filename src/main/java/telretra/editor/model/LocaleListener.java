package telretra.editor.model;

import java.util.Optional;

import telretra.common.terminal.ProgramCompiler;
import telretra.i18n.TelretraLocale;

/// Turns a language code read from the settings into a locale change, reported only when the locale actually differs from the last one.
public final class LocaleListener {
    /// The locale last reported, or the initial one.
    private TelretraLocale last;

    /// Starts at the locale already in use.
    public LocaleListener(final TelretraLocale initial) {
        last = initial;
    }

    /// The locale the code changes to, or empty when it is the same as the last one.
    public Optional<TelretraLocale> changed(final String code) {
        final TelretraLocale next = ProgramCompiler.localeOf(code);
        if (next.equals(last)) {
            return Optional.empty();
        }
        last = next;
        return Optional.of(next);
    }
}
