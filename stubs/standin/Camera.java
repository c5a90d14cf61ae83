// Stands in for a network camera (a device that can't be had here): one UDP socket on a loopback
// address of its own. It answers the name probe, the hello with its key, the picture request with
// one 160x120 picture of a moving test pattern, the commands, and greets a client when the info
// server forwards a request. Each packet it receives is logged, so runs and tests can see them.
package standin;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import aldavel.ByteUtils;
import aldavel.EntryHeader;

public class Camera extends UdpPeer {
	public final long id;
	public final String key;
	public final String name;
	public final String host;
	public final int port;
	/** The camera kind the info server reports (0xA8 plain, 0xCA whole JPEG, 0xCC channel groups). */
	public final int kind;
	/** The command mode of keys 1-9 (picture info byte 24). */
	public final int mode;
	/** Received packets: "0xNN len bytes 22..", newest last. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Motion and security state, as the last set command left it. */
	private int motionState;
	private int frameNo;

	public Camera(long id, String key, String name, String host, int port, int kind, int mode) throws Exception {
		super(host, port);
		this.id = id;
		this.key = key;
		this.name = name;
		this.host = host;
		this.port = port;
		this.kind = kind;
		this.mode = mode;
	}

	/** The 0x70 greeting that tells the client this camera's address and port. */
	public void greet(SocketAddress client) throws Exception {
		byte[] out = new byte[64];
		out[0] = (byte) 0xA2;
		out[1] = (byte) 0xAA;
		out[2] = (byte) kind;
		out[3] = 0x70;
		putId(out, 26);
		send(seal(out), client);
	}

	void answer(byte[] in, SocketAddress from) throws Exception {
		if (in.length < 22 || in[1] != (byte) 0xAA) {
			return;
		}
		int command = in[3] & 0xFF;
		StringBuffer line = new StringBuffer("0x" + Integer.toHexString(command).toUpperCase() + " " + in.length);
		for (int i = 22; i < Math.min(in.length, 40); i++) {
			line.append(' ').append(in[i] & 0xFF);
		}
		received.add(line.toString());
		byte[] out;
		switch (command) {
		case 0x69: // name probe
			out = in.clone();
			out[3] = 0x6A;
			byte[] big5 = name.getBytes("BIG5");
			System.arraycopy(big5, 0, out, 58, Math.min(30, big5.length));
			out[92] = (byte) kind;
			send(seal(out), from);
			break;
		case 0x3D: // hello: the key is XORed with the four random bytes at 22
			byte[] typed = new byte[16];
			int length = 0;
			for (int i = 0; i < 16; i++) {
				typed[i] = (byte) (in[36 + i] ^ in[22 + i % 4]);
				if (typed[i] != 0) {
					length = i + 1;
				}
			}
			out = new byte[64];
			System.arraycopy(in, 0, out, 0, 22);
			out[3] = (byte) (new String(typed, 0, length).equals(key) ? 0x3E : 0x42);
			out[12] = 7; // the connection id that the client echoes
			putId(out, 26);
			send(seal(out), from);
			break;
		case 0x48: // picture request
			sendPicture(in, from);
			break;
		case 0x4E: // command, settings, power box, motion and security: acknowledged
			out = in.clone();
			out[3] = 0x4F;
			if (in.length == 160) {
				if (in[23] == 0) {
					motionState = in[28];
				} else {
					out[28] = (byte) motionState;
				}
			}
			send(seal(out), from);
			break;
		default: // 0x4B disconnect and anything else: logged only
			break;
		}
	}

	private void sendPicture(byte[] request, SocketAddress to) throws Exception {
		boolean whole = kind == 0xCA || kind == 0xCB;
		byte[] picture = whole ? PictureMaker.wholeJpeg(frameNo) : PictureMaker.scan(frameNo, false);
		frameNo++;
		int lead = whole ? 64 : 66;
		byte[] all = new byte[lead + picture.length];
		System.arraycopy(picture, 0, all, lead, picture.length);
		Calendar now = Calendar.getInstance();
		int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				(now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND)};
		for (int i = 0; i < time.length; i++) {
			all[4 + i] = (byte) (time[i] / 10 * 16 + time[i] % 10);
		}
		all[24] = (byte) mode;
		all[25] = 'Z';
		all[26] = 1;
		all[27] = 'Z';
		int count = (all.length + 255) / 256;
		for (int n = 1; n <= count; n++) {
			byte[] out = new byte[288];
			System.arraycopy(request, 0, out, 0, 22);
			out[3] = 0x47;
			out[22] = (byte) count;
			out[23] = (byte) n;
			out[24] = (byte) (all.length >> 24);
			out[25] = (byte) (all.length >> 16);
			out[26] = (byte) (all.length >> 8);
			out[27] = (byte) all.length;
			out[28] = request[22];
			out[29] = (byte) 0x99;
			out[30] = (byte) 0x99;
			int from = (n - 1) * 256;
			System.arraycopy(all, from, out, 32, Math.min(256, all.length - from));
			send(seal(out), to);
		}
	}

	private void putId(byte[] out, int at) {
		out[at] = (byte) (id >> 24);
		out[at + 1] = (byte) (id >> 16);
		out[at + 2] = (byte) (id >> 8);
		out[at + 3] = (byte) id;
	}

	/** Sets the header checksum that every receiver checks. */
	static byte[] seal(byte[] packet) {
		EntryHeader header = new EntryHeader();
		header.fromBytes(packet, 0);
		header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(header));
		System.arraycopy(header.toBytes(), 0, packet, 0, 22);
		return packet;
	}
}
