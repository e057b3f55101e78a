package telretra.editor.net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.locale.ClientLocale;
import telretra.compat.mc.Mc;

/**
 * Tells the server which language this client uses.
 *
 * <p>Sent once a connection exists, re-sent whenever the language code or the
 * connection changes (relog included).
 */
public final class LanguageReporter {

    /** The connection we last reported on, and the code sent over it. */
    private static @Nullable ClientPacketListener connection;
    private static String sent = "";

    private LanguageReporter() {}

    /** Send the report when connection and code disagree with what was sent. */
    public static void tick(Minecraft client) {
        // While no report is needed, nothing is tracked or sent.
        if (!ClientLocale.needsReport()) {
            return;
        }
        ClientPacketListener listener = client.m_91403_();
        if (listener == null) {
            // No connection: forget the last report so a relog reports afresh.
            connection = null;
            return;
        }
        String code = Mc.language(client);
        // A new listener after a relog differs from the stored one, so the same code is sent
        // again; until canSend holds, every tick checks once more.
        if (listener.equals(connection) && code.equals(sent)) {
            return;
        }
        // Only send once the connection carries the report; remember what was
        // sent only after it actually went out.
        if (ClientNet.canSend(Payloads.LanguageReport.TYPE)) {
            ClientNet.send(new Payloads.LanguageReport(code));
            connection = listener;
            sent = code;
        }
    }
}
