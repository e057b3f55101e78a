package telretra.forge.net;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import telretra.common.TelretraMod;
import telretra.common.net.PayloadType;
import telretra.common.net.ServerNet;
import telretra.compat.transport.Frames;

/**
 * Forge wiring for Telretra's networking: the one bidirectional channel and the two wrapper packets
 * around a {@link Frames.Frame}.
 *
 * <p>The wire format is the common layer's; this class is only the transport mechanics. Handling
 * is moved onto the game thread with {@code NetworkEvent.Context.enqueueWork}, and the channel
 * accepts a peer that either lacks it or speaks the same protocol.
 *
 * @see ClientPackets
 */
public final class TelretraPackets {

	/** A frame arriving at the server, from the client that sent it. */
	record ToServer(Frames.Frame frame) {
	}

	/** A frame arriving at the client, from the server. */
	record ToClient(Frames.Frame frame) {
	}

	/** The channel's protocol version, as the frame format reports it. */
	private static final String PROTOCOL = Frames.protocol();

	/** The bidirectional channel. */
	static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			TelretraMod.id("main"),
			() -> PROTOCOL,
			NetworkRegistry.acceptMissingOr(PROTOCOL),
			NetworkRegistry.acceptMissingOr(PROTOCOL));

	private TelretraPackets() {
	}

	/**
	 * Register Telretra's packet set and wire the common layer's server sender through the channel.
	 * Called from the Forge mod constructor.
	 */
	public static void register() {
		// The discriminators 0 and 1 must match on both peers. Changing them while PROTOCOL stays
		// the same breaks communication with existing peers.
		CHANNEL.registerMessage(0, ToServer.class,
				(packet, buf) -> write(buf, packet.frame()),
				buf -> new ToServer(Frames.read(buf, true)),
				TelretraPackets::receivedByServer,
				Optional.of(NetworkDirection.PLAY_TO_SERVER));
		// Each message is restricted to one direction, so a frame sent the wrong way is not
		// handled as this type.
		CHANNEL.registerMessage(1, ToClient.class,
				(packet, buf) -> write(buf, packet.frame()),
				buf -> new ToClient(Frames.read(buf, false)),
				TelretraPackets::receivedByClient,
				Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		// Each server send targets exactly one player.
		ServerNet.setSender((player, type, payload) ->
				CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
						new ToClient(new Frames.Frame(type, payload))));
	}

	/** Send a frame to the server. */
	static void sendToServer(PayloadType<?> type, Object value) {
		CHANNEL.sendToServer(new ToServer(new Frames.Frame(type, value)));
	}

	/** Encode a wrapper's frame in the common wire format. */
	private static void write(FriendlyByteBuf buf, Frames.Frame frame) {
		Frames.write(buf, frame.type(), frame.value());
	}

	/** Hand a frame that arrived at the server to its payload type, on the game thread. */
	private static void receivedByServer(ToServer message, Supplier<NetworkEvent.Context> supplier) {
		final var context = supplier.get();
		// The sender is read before the work is queued. When it is null, the frame is dropped
		// rather than handled.
		final var player = context.getSender();
		// Handlers run on the network thread. The payload's handle call runs on the game thread.
		context.enqueueWork(() -> {
			if (player != null)
				message.frame().type().handle(player, message.frame().value());
		});
		// The packet is marked handled right away, not when the queued work runs.
		context.setPacketHandled(true);
	}

	/** Hand a frame that arrived at the client to the client layer, on the game thread. */
	private static void receivedByClient(ToClient message, Supplier<NetworkEvent.Context> supplier) {
		final var context = supplier.get();
		// Only this lambda reaches ClientPackets, which touches client types, and it runs only on
		// a client.
		context.enqueueWork(() -> ClientPackets.received(message.frame()));
		context.setPacketHandled(true);
	}
}
