// For the tests: a stand-in camera whose reply to the first registration is lost.
package standin;

import java.net.SocketAddress;

public class LosingCamera extends Camera {
	public volatile int registrations;

	public LosingCamera(long id, String host, int port) throws Exception {
		super(id, "", "Lost", host, port, 0xA8, 3);
	}

	void answer(byte[] in, SocketAddress from) throws Exception {
		if (in.length > 3 && in[3] == 0x3D && registrations++ == 0) {
			return;
		}
		super.answer(in, from);
	}
}
