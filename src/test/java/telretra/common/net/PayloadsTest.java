/*
 * Writes each payload type's sample value into a Netty-backed buffer with Frames.write and reads
 * it back with Frames.read, which is told the direction the frame travels. The table size and the
 * count of server-bound types are pinned, so adding a payload means changing these numbers.
 */
package telretra.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

import telretra.compat.transport.Frames;

/** The payload table as the channel carries it: every row's frame decodes to what was encoded, one way only. */
class PayloadsTest {

	@Test
	void everyPayloadRoundTripsThroughItsFrame() {
		assertEquals(26, Payloads.ALL.size());
		assertEquals(14, Payloads.ALL.stream().filter(PayloadType::toServer).count());
		for (PayloadType<?> type : Payloads.ALL) {
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
			Frames.write(buf, type, type.sample());

			Frames.Frame frame = Frames.read(buf, type.toServer());

			assertEquals(type, frame.type(), type.id().toString());
			assertEquals(type.sample(), frame.value(), type.id().toString());
			assertEquals(0, buf.readableBytes(), type.id().toString());
		}
	}

	@Test
	void aFrameArrivingTheOtherWayIsRefused() {
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		Frames.write(buf, Payloads.OpenEditor.TYPE, Payloads.OpenEditor.TYPE.sample());

		// OpenEditor's frame read with toServer set to true must throw, since that type is not
		// server-bound.
		assertThrows(IllegalArgumentException.class, () -> Frames.read(buf, true));
	}
}
