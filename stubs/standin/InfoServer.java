// Stands in for the info server (UDP 7042), which can't be had here: it gives the server list,
// the visa, and the cameras of the stand-in table by id, and asks each found camera to greet the
// client. The program reaches it through host names that the hosts file points at this machine.
package standin;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class InfoServer extends UdpPeer {
	public static final int PORT = 7042;

	private final Camera[] cameras;

	public InfoServer(String host, Camera[] cameras) throws Exception {
		super(host, PORT);
		this.cameras = cameras;
	}

	void answer(byte[] in, SocketAddress from) throws Exception {
		if (in.length < 22) {
			return;
		}
		switch (in[3] & 0xFF) {
		case 0xCE: // server list: this server, twice, so that the list comes in two packets
			for (int index = 1; index <= 2; index++) {
				byte[] out = new byte[128];
				System.arraycopy(in, 0, out, 0, 22);
				System.arraycopy(socket.getLocalAddress().getAddress(), 0, out, 22, 4);
				out[30] = (byte) index;
				out[32] = 2;
				send(Camera.seal(out), from);
			}
			break;
		case 0xD1: // visa: the key is echoed
			in[3] = (byte) 0xD2;
			send(Camera.seal(in), from);
			break;
		case 0xD4: // the older camera request: four blocks, flagB is the number found
			List<Camera> found = fill(in, 4);
			in[3] = (byte) 0xD5;
			in[151] = (byte) found.size();
			send(Camera.seal(in), from);
			greet(found, from);
			break;
		case 0xDA: // camera request: fourteen entries, the relay address after them
			found = fill(in, 14);
			in[3] = (byte) 0xDB;
			in[471] = (byte) found.size();
			System.arraycopy(socket.getLocalAddress().getAddress(), 0, in, 472, 4);
			send(Camera.seal(in), from);
			greet(found, from);
			break;
		default:
			break;
		}
	}

	/** Fills each 32-byte entry whose id a camera has, and returns the cameras found. */
	private List<Camera> fill(byte[] packet, int entries) throws Exception {
		List<Camera> found = new ArrayList<Camera>();
		for (int i = 0; i < entries; i++) {
			int at = 22 + 32 * i;
			long id = (packet[at] & 0xFFL) | (packet[at + 1] & 0xFFL) << 8 | (packet[at + 2] & 0xFFL) << 16
					| (packet[at + 3] & 0xFFL) << 24;
			for (Camera camera : cameras) {
				if (camera.id == id) {
					found.add(camera);
					System.arraycopy(InetAddress.getByName(camera.host).getAddress(), 0, packet, at + 4, 4);
					packet[at + 8] = packet[at + 10] = (byte) (camera.port >> 8);
					packet[at + 9] = packet[at + 11] = (byte) camera.port;
					packet[at + 20] = (byte) camera.kind;
					packet[at + 21] = 1;
				}
			}
		}
		return found;
	}

	private void greet(List<Camera> found, SocketAddress client) throws Exception {
		for (Camera camera : found) {
			camera.greet(client);
		}
	}

}
