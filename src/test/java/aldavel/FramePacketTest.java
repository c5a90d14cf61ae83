package aldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The 512-byte camera request/answer and its key. */
public class FramePacketTest {

	@Test
	public void readsBackWhatItWrote() {
		FramePacket out = new FramePacket();
		out.header.magic4 = (byte) 0xDB;
		out.header.accessedTime = 0x89ABCDEFL;
		out.entry1.id = 0xB5114099L;
		out.entry1.address = ByteUtils.fromBytesLE((byte) 127, (byte) 0, (byte) 0, (byte) 2);
		out.entry1.port = (char) 6001;
		out.entry14.id = 0xB5104129L;
		out.entry14.statusCode = (byte) 0xCA;
		out.requestCount = 2;
		out.resultCount = 1;
		out.relayAddress = ByteUtils.fromBytesLE((byte) 10, (byte) 1, (byte) 2, (byte) 250);
		out.channel = (char) 40000;
		out.trailer = (byte) 0xCC;
		byte[] bytes = out.toBytes();
		assertEquals(out.getSize(), bytes.length);
		assertEquals(512, bytes.length);

		FramePacket in = new FramePacket();
		in.fromBytes(bytes, 0);
		assertEquals((byte) 0xDB, in.header.magic4);
		assertEquals(0x89ABCDEFL, in.header.accessedTime);
		assertEquals(0xB5114099L, in.entry1.id);
		assertEquals("127.0.0.2", ByteUtils.toDottedString(in.entry1.address));
		assertEquals(6001, in.entry1.port);
		assertEquals(0xB5104129L, in.entry14.id);
		assertEquals((byte) 0xCA, in.entry14.statusCode);
		assertEquals(2, in.requestCount);
		assertEquals(1, in.resultCount);
		assertEquals("10.1.2.250", in.getStatusInfo());
		assertEquals(40000, in.channel);
		assertEquals((byte) 0xCC, in.trailer);
	}

	@Test
	public void keyScheduleFollowsEveryId() {
		FramePacket p = new FramePacket();
		p.entry1.id = 0xB5114099L;
		p.entry7.id = 0x12345678L;
		long key = ByteUtils.mixKeySchedule(p, 25006916L);
		p.entry14.id = 1;
		assertNotEquals(key, ByteUtils.mixKeySchedule(p, 25006916L));
		p.entry14.id = 0;
		// a negative id (random.nextInt()) mixes as its low 32 bits
		p.entry7.id = 0xFFFFFFFF12345678L;
		assertEquals(key, ByteUtils.mixKeySchedule(p, 25006916L));
	}
}
