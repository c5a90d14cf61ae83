package aldavel;

import static org.junit.Assert.*;

import org.junit.Test;

/** The 64/160-byte camera packets: CameraPacket, PowerPacket, MotionPacket, Record, and the key. */
public class PacketTest {

	private static final long ID = 0xB5114099L;

	private static void fillHeader(EntryHeader h, int magic4) {
		h.magic1 = (byte) 0xA2;
		h.magic2 = (byte) 0xAA;
		h.magic3 = (byte) 0xA8;
		h.magic4 = (byte) magic4;
		h.createdTime = 5;
		h.modifiedTime = 0x11223344L;
		h.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(h));
	}

	@Test
	public void eachPacketReadsBackWhatItWrote() {
		CameraPacket hello = new CameraPacket();
		fillHeader(hello.idBlock, 0x3D);
		hello.checksum[1] = (byte) 0x99;
		hello.sessionId = ByteUtils.swapIntBytes(ID);
		hello.statusBlock.mode = 1;
		hello.statusBlock.stage = 2;
		hello.options[3] = (byte) 0x83;
		byte[] b = hello.toBytes();
		assertEquals(hello.getLength(), b.length);
		// the id travels big-endian
		assertEquals((byte) 0xB5, b[26]);
		CameraPacket helloRead = new CameraPacket();
		helloRead.fromBytes(b, 0);
		assertEquals(ID, helloRead.sessionId);
		assertEquals(0x11223344L, helloRead.idBlock.modifiedTime);
		assertEquals((byte) 0x99, helloRead.checksum[1]);
		assertEquals(1, helloRead.statusBlock.mode);
		assertEquals(2, helloRead.statusBlock.stage);
		assertEquals((byte) 0x83, helloRead.options[3]);

		PowerPacket power = new PowerPacket();
		fillHeader(power.header, 0x4E);
		power.flagB = 1;
		power.code = 10;
		power.saltBytes[2] = 30;
		power.powerState = 1;
		power.saltSum = 60;
		power.deviceId = ByteUtils.swapIntBytes(ID);
		b = power.toBytes();
		assertEquals(power.getSize(), b.length);
		PowerPacket powerRead = new PowerPacket();
		powerRead.fromBytes(b, 0);
		assertEquals(ID, powerRead.deviceId);
		assertEquals(1, powerRead.flagB);
		assertEquals(10, powerRead.code);
		assertEquals(30, powerRead.saltBytes[2]);
		assertEquals(1, powerRead.powerState);
		assertEquals(60, powerRead.saltSum);

		MotionPacket motion = new MotionPacket();
		fillHeader(motion.header, 0x4E);
		motion.kind = 5;
		motion.mode = 1;
		motion.end = (byte) 0xAA;
		motion.limit = 0x1234;
		motion.deviceId = ByteUtils.swapIntBytes(ID);
		b = motion.toBytes();
		assertEquals(160, b.length);
		MotionPacket motionRead = new MotionPacket();
		motionRead.fromBytes(b, 0);
		assertEquals(ID, motionRead.deviceId);
		assertEquals(5, motionRead.kind);
		assertEquals(1, motionRead.mode);
		assertEquals((byte) 0xAA, motionRead.end);
		assertEquals(0x1234, motionRead.limit);
	}

	@Test
	public void commandCarriesOnlyItsKindsFields() {
		Record cmd = new Record();
		cmd.levelA = (byte) 0xF1;           // kind 1
		cmd.levelC = (byte) 0xF4;
		cmd.codeA = 1;                      // kind 3
		cmd.codeE = (byte) 0xFA;
		cmd.codeG = 11;
		cmd.codeF = 16;
		cmd.checksum = 27;
		byte[] k3 = cmd.toBytes(3);
		byte[] k1 = cmd.toBytes(1);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, (byte) 0xFA, 11, 0, 0, 16, 0, 27 },
				java.util.Arrays.copyOfRange(k3, 28, 40));
		for (int i = 40; i < 64; i++) {
			assertEquals(0, k3[i]);
		}
		assertEquals((byte) 0xF1, k1[28]);
		assertEquals((byte) 0xF4, k1[30]);
		for (int i = 28; i < 64; i++) {
			assertNotEquals("kind 1 has no 0xFA", (byte) 0xFA, k1[i]);
		}
		// a kind with no fields writes only the common part
		byte[] k0 = cmd.toBytes(0);
		for (int i = 28; i < 64; i++) {
			assertEquals(0, k0[i]);
		}
	}

	@Test
	public void seedHidesTheKeyAndTheCameraCanReadItBack() {
		CameraPacket p = new CameraPacket();
		p.checksum = new byte[] { 0x13, (byte) 0x9C, 0x55, 0x07 };
		ByteUtils.transformSeed("abc123".getBytes(), p);
		byte[] wire = p.toBytes();
		byte[] seedA = new byte[16];
		System.arraycopy(wire, 36, seedA, 0, 16);

		// the camera's side: XOR with bytes 22..25 and drop the trailing zeros
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int k = (wire[36 + i] ^ wire[22 + (i % 4)]) & 0xFF;
			if (k != 0) {
				key.append((char) k);
			}
		}
		assertEquals("abc123", key.toString());
		assertFalse(new String(wire).contains("abc123"));

		ByteUtils.transformSeed("abc124".getBytes(), p);
		assertFalse(java.util.Arrays.equals(seedA, p.seed));
	}
}
