package aldavel;

import static org.junit.Assert.*;

import org.junit.Test;

/** The packet rules that the camera and server jobs rest on. */
public class DataPacketTest {

	private static EntryHeader header() {
		EntryHeader h = new EntryHeader();
		h.magic1 = (byte) 0xA6;
		h.magic2 = (byte) 0xAA;
		h.magic3 = (byte) 0xA8;
		h.magic4 = (byte) 0xD1;
		h.createdTime = 0x01020304L;
		h.modifiedTime = 0xF0E0D0C0L;
		h.accessedTime = 7;
		h.attrA = 9;
		h.attrB = (byte) 0xFF;
		h.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(h));
		return h;
	}

	@Test
	public void headerChecksumPassesOnlyUnchangedBytes() {
		byte[] bytes = header().toBytes();
		EntryHeader read = new EntryHeader();
		read.fromBytes(bytes, 0);
		assertEquals(ByteUtils.headerChecksum(read), ByteUtils.swapIntBytes(read.changedTime));
		assertEquals(0xF0E0D0C0L, read.modifiedTime);
		for (int i = 0; i < bytes.length; i++) {
			if (i >= 16 && i <= 19) {
				continue;
			}
			byte[] changed = (byte[]) bytes.clone();
			changed[i] ^= 0x10;
			read.fromBytes(changed, 0);
			assertTrue("byte " + i, ByteUtils.headerChecksum(read) != ByteUtils.swapIntBytes(read.changedTime));
		}
	}

	@Test
	public void directoryEntryFrameAndPacketReadBackWhatTheyWrote() throws Exception {
		DirectoryEntry entry = new DirectoryEntry();
		entry.header = header();
		entry.block3.id = 0xB5114099L;
		entry.block3.address = ByteUtils.fromBytesLE((byte) 127, (byte) 0, (byte) 0, (byte) 2);
		entry.block3.port = 6000;
		entry.block3.secondPort = 6001;
		entry.block3.statusCode = 3;
		entry.flagB = 2;
		entry.digest[15] = 5;
		DirectoryEntry readEntry = new DirectoryEntry();
		readEntry.fromBytes(entry.toBytes(), 0);
		assertEquals(0xB5114099L, readEntry.block3.id);
		assertEquals("127.0.0.2", ByteUtils.toDottedString(readEntry.block3.address));
		assertEquals(6000, readEntry.block3.port);
		assertEquals(6001, readEntry.block3.secondPort);
		assertEquals(3, readEntry.block3.statusCode);
		assertEquals(2, readEntry.flagB);
		assertEquals(5, readEntry.digest[15]);

		Frame frame = new Frame();
		frame.type = 12;
		frame.flags = 3;
		frame.body.id = ByteUtils.swapIntBytes(3000);
		frame.body.extra[2] = 'Z';
		frame.data[255] = 77;
		Frame readFrame = new Frame();
		readFrame.fromBytes(frame.toBytes(), 0);
		assertEquals(12, readFrame.type);
		assertEquals(3, readFrame.flags);
		assertEquals(3000, readFrame.body.id);
		assertEquals('Z', readFrame.body.extra[2]);
		assertEquals(77, readFrame.data[255]);

		Packet packet = new Packet();
		packet.header = header();
		packet.body.id = 0xB5110090L;
		packet.stamp = 0x12345678L;
		byte[] name = "Door \u5927\u9580".getBytes("BIG5");
		for (int i = 0; i < name.length; i++) {
			packet.nameBuffer[i] = (char) (name[i] & 0xFF);
		}
		byte[] bytes = packet.toBytes();
		Packet readPacket = new Packet();
		readPacket.fromBytes(bytes, 0);
		assertEquals(0xB5110090L, readPacket.body.id);
		assertEquals(0x12345678L, readPacket.stamp);
		assertEquals("Door \u5927\u9580", readPacket.getName());
		assertEquals(readPacket.getName(), new DirectoryEntry().readName(bytes, 0, null));
	}

	@Test
	public void envelopeReadsAReplyAndWritesEachRequestFromTheStart() {
		Envelope request = new Envelope();
		request.header = header();
		byte[] first = (byte[]) request.toBytes().clone();
		byte[] second = request.toBytes();
		assertArrayEquals(first, second);
		assertEquals((byte) 0xA6, second[0]);

		byte[] reply = new byte[128];
		System.arraycopy(header().toBytes(), 0, reply, 0, 22);
		reply[22] = 127;
		reply[25] = 1;
		reply[30] = 3;
		reply[32] = 2;
		Envelope envelope = new Envelope();
		assertEquals("127.0.0.1", envelope.readServerAddress(reply, 0));
		assertEquals(3, envelope.readServerIndex(reply, 0));
		assertEquals(2, envelope.readServerCount(reply, 0));
		assertEquals((byte) 0xD1, envelope.header.magic4);
	}

	@Test
	public void searchKeyFollowsTheBlockIds() {
		DirectoryEntry entry = new DirectoryEntry();
		entry.block1.id = 11;
		entry.block2.id = 22;
		entry.block3.id = 33;
		entry.block4.id = 44;
		long key = ByteUtils.mixKeyState(entry, 25006916L);
		entry.block4.id = 45;
		assertTrue(key != ByteUtils.mixKeyState(entry, 25006916L));
	}
}
