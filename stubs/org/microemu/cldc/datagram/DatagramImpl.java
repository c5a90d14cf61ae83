// Stands in for MicroEmulator 2.0.4's own DatagramImpl (ahead of it on the class path): that one
// takes and gives addresses as "host:port", while MIDP and the program use "datagram://host:port".
// This one takes both forms and gives "datagram://a.b.c.d:port" with a numeric host.
package org.microemu.cldc.datagram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.microedition.io.Datagram;

public class DatagramImpl implements Datagram {
	private static final String PROTOCOL = "datagram://";

	private final DatagramPacket packet;
	private DataInputStream in;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(written);

	DatagramImpl(int size) {
		this(new byte[size], size);
	}

	DatagramImpl(byte[] data, int size) {
		packet = new DatagramPacket(data, size);
		reset();
	}

	DatagramPacket getDatagramPacket() {
		return packet;
	}

	public String getAddress() {
		InetAddress host = packet.getAddress();
		return host == null ? null : PROTOCOL + host.getHostAddress() + ":" + packet.getPort();
	}

	public void setAddress(String address) throws IOException {
		String hostPort = address.startsWith(PROTOCOL) ? address.substring(PROTOCOL.length()) : address;
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("no port in " + address);
		}
		packet.setAddress(InetAddress.getByName(hostPort.substring(0, colon)));
		packet.setPort(Integer.parseInt(hostPort.substring(colon + 1)));
	}

	public void setAddress(Datagram reference) {
		try {
			setAddress(reference.getAddress());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public byte[] getData() {
		return packet.getData();
	}

	public int getLength() {
		return packet.getLength();
	}

	public int getOffset() {
		return packet.getOffset();
	}

	public void setData(byte[] data, int offset, int length) {
		packet.setData(data, offset, length);
		reset();
	}

	public void setLength(int length) {
		packet.setLength(length);
	}

	public void reset() {
		in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
		written.reset();
	}

	private void flush() {
		byte[] bytes = written.toByteArray();
		System.arraycopy(bytes, 0, packet.getData(), packet.getOffset(), bytes.length);
		packet.setLength(bytes.length);
	}

	public boolean readBoolean() throws IOException { return in.readBoolean(); }
	public byte readByte() throws IOException { return in.readByte(); }
	public char readChar() throws IOException { return in.readChar(); }
	public double readDouble() throws IOException { return in.readDouble(); }
	public float readFloat() throws IOException { return in.readFloat(); }
	public void readFully(byte[] b) throws IOException { in.readFully(b); }
	public void readFully(byte[] b, int off, int len) throws IOException { in.readFully(b, off, len); }
	public int readInt() throws IOException { return in.readInt(); }
	public String readLine() throws IOException { return in.readLine(); }
	public long readLong() throws IOException { return in.readLong(); }
	public short readShort() throws IOException { return in.readShort(); }
	public String readUTF() throws IOException { return in.readUTF(); }
	public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
	public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
	public int skipBytes(int n) throws IOException { return in.skipBytes(n); }

	public void write(int b) throws IOException { out.write(b); flush(); }
	public void write(byte[] b) throws IOException { out.write(b); flush(); }
	public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); flush(); }
	public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); flush(); }
	public void writeByte(int v) throws IOException { out.writeByte(v); flush(); }
	public void writeBytes(String s) throws IOException { out.writeBytes(s); flush(); }
	public void writeChar(int v) throws IOException { out.writeChar(v); flush(); }
	public void writeChars(String s) throws IOException { out.writeChars(s); flush(); }
	public void writeDouble(double v) throws IOException { out.writeDouble(v); flush(); }
	public void writeFloat(float v) throws IOException { out.writeFloat(v); flush(); }
	public void writeInt(int v) throws IOException { out.writeInt(v); flush(); }
	public void writeLong(long v) throws IOException { out.writeLong(v); flush(); }
	public void writeShort(int v) throws IOException { out.writeShort(v); flush(); }
	public void writeUTF(String s) throws IOException { out.writeUTF(s); flush(); }
}
