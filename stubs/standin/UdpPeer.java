// Part of the stand-ins (cameras and the info server): one UDP socket that answers each packet.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

abstract class UdpPeer extends Thread {
	protected final DatagramSocket socket;

	UdpPeer(String host, int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
		setDaemon(true);
	}

	abstract void answer(byte[] in, SocketAddress from) throws Exception;

	public void close() {
		socket.close();
	}

	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				answer(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	void send(byte[] out, SocketAddress to) throws Exception {
		socket.send(new DatagramPacket(out, out.length, to));
	}
}
