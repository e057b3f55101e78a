package telretra.common.i18n;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.TelretraMod;
import telretra.common.content.LoadedContent;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.locale.ClientLocale;
import telretra.compat.text.Texts;
import telretra.compat.world.Levels;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * Formats {@link MessageKey}s from a {@link Messages} catalogue into strings and literal
 * {@link MutableComponent}s.
 *
 * <p>{@link #text} and {@link #literal} never throw for a bad key: a key that is vanilla, missing from
 * every catalogue, or does not fit the {@code arguments} it is handed renders as its {@link
 * MessageKey#value() raw key}, with a warning logged once per key.
 *
 * @see telretra.i18n.Messages
 * @see telretra.common.terminal.ProgramCompiler#messages(telretra.i18n.TelretraLocale)
 */
public final class ComponentMessages {

    /**
     * Static, so every instance and locale shares it. Entries are raw key values and are never
     * removed here, so a key warns at most once for the life of the process.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private final Messages messages;

    private ComponentMessages(Messages messages) { this.messages = messages; }

    /** Binds {@code messages}. */
    public static ComponentMessages of(Messages messages) { return new ComponentMessages(messages); }

    /** The catalogue {@link ProgramCompiler#messages} provides for {@code locale}. */
    public static ComponentMessages of(TelretraLocale locale) {
        return of(ProgramCompiler.messages(locale));
    }

    /**
     * The {@code player}'s catalogue: the messages of the content loaded on the player's server, in the
     * {@linkplain #locale(ServerPlayer) player's locale}.
     */
    public static ComponentMessages forPlayer(ServerPlayer player) {
        return of(LoadedContent.of(telretra.compat.world.Levels.of(player).m_7654_())
                .messages(locale(player)));
    }

    /**
     * The locale for messages delivered to {@code player}: their client's own, narrowed through {@link
     * ProgramCompiler#localeOf}.
     */
    public static TelretraLocale locale(ServerPlayer player) {
        return ProgramCompiler.localeOf(ClientLocale.of(player));
    }

    /**
     * Whether {@code key} is a vanilla key, which {@code Messages} does not format.
     *
     * @param key a message key
     *
     * @return {@code true} when {@code key} is vanilla
     */
    public static boolean isVanillaKey(MessageKey key) { return key.isVanilla(); }

    /** The locale this resolves {@link #text} in. */
    public TelretraLocale locale() { return messages.locale(); }

    /**
     * The message {@code key} names, its ICU arguments filled in.
     *
     * @param key       the message to render
     * @param arguments the values {@code key}'s fields are filled with, keyed by field name
     *
     * @return the message with {@code arguments} filled in, or, when {@code key} is a vanilla key, absent
     *         from every catalogue, or does not fit {@code arguments}, the {@link MessageKey#value() raw
     *         key}
     */
    public String text(MessageKey key, Map<String, ?> arguments) {
        // Vanilla keys are rendered through Texts.translatable, not through Messages.
        if (isVanillaKey(key)) {
            // This is checked before formatting, so Messages is never asked to format a vanilla
            // key.
            warnOnce(key, "is a vanilla %s key, not an ICU one: use Texts.translatable");
            return key.value();
        }

        Optional<String> text;
        try {
            text = messages.format(key, arguments);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is read as a key not fitting its arguments; any other
            // exception from format reaches the caller.
            warnOnce(key, "does not fit its arguments: " + e.getMessage());
            return key.value();
        }

        // An empty result means no catalogue holds the key. A present but empty string is returned
        // as it is.
        if (text.isEmpty()) {
            warnOnce(key, "is missing from every catalogue");
            return key.value();
        }

        return text.get();
    }

    /**
     * The message {@code key} names as a literal component: {@link #text}'s result with trailing
     * whitespace stripped.
     *
     * @param key       the message to render
     * @param arguments the values {@code key}'s fields are filled with, keyed by field name
     *
     * @return a literal component holding {@code key}'s message, or {@code key} itself where {@link
     *         #text} has nothing better to show
     */
    public net.minecraft.network.chat.MutableComponent literal(MessageKey key, Map<String, ?> arguments) {
        // Only the component form strips trailing whitespace; text keeps it.
        return Texts.literal(text(key, arguments).stripTrailing());
    }

    /** The {@linkplain telretra.i18n.MessageKey#value() raw keys} already logged. */
    static Set<String> warned() {
        // This is a read-only view, not a copy, so it also shows keys warned after the call.
        return java.util.Collections.unmodifiableSet(WARNED);
    }

    private static void warnOnce(MessageKey key, String reason) {
        // add is atomic and returns false for a key already present. Only the first reason seen
        // for a key is logged, and later different reasons for it are dropped.
        if (WARNED.add(key.value())) {
            TelretraMod.LOGGER.warn("Message key {} {}; rendered as the key", key, reason);
        }
    }
}
