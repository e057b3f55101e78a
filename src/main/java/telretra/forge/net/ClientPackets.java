package telretra.forge.net;

import net.minecraft.client.Minecraft;

import telretra.compat.transport.Frames;
import telretra.editor.net.ClientNet;

/**
 * Wiring for the client half of Telretra's networking. Kept apart from the registration code in
 * {@link TelretraPackets} so that class never loads a client type.
 */
public final class ClientPackets {

	private ClientPackets() {
	}

	/**
	 * Wire the client's sender, and the check whether the server has the channel, into
	 * {@link ClientNet}.
	 */
	public static void register() {
		ClientNet.setSender(TelretraPackets::sendToServer);
		// The payload type is not consulted. Sending is allowed only while connected to a server
		// that has the channel.
		ClientNet.setCanSend(type -> {
			final var connection = Minecraft.m_91087_().m_91403_();
			return connection != null && TelretraPackets.CHANNEL.isRemotePresent(connection.m_104910_());
		});
	}

	static void received(Frames.Frame frame) {
		// This runs from work enqueued on the game thread.
		ClientNet.receive(frame.type(), frame.value(), Minecraft.m_91087_());
	}
}
