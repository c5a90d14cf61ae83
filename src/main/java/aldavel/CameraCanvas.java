/*
 * Shows live pictures from one of up to fourteen configured cameras and turns menu commands, key
 * presses and screen taps into control packets for a CameraLinkThread session. The constructor
 * calls buildCommands, which probes each configured channel over UDP from index 13 down to 0. Each
 * probe goes through probePeer and awaitReply, and it ends when a reply arrives or when a timer
 * task sends this device a 15-byte wake-up datagram. buildCommands then adds one menu command per
 * channel and starts a single session for the last channel it processed. commandAction switches
 * channels, swaps feature commands and saves the current frame to a record store. paint scales the
 * static cameraImage, draws a time stamp decoded from frameData and adds or removes commands
 * according to flag bytes in frameData. handleKey fills the session's packet fields according to
 * the active key mode and the packet kind, then asks the session to send them.
 */
package aldavel;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CameraCanvas extends Canvas implements CommandListener {
	
	/**
	 * One-based number of the chosen channel: selecting channel n through commandAction stores n +
	 * 1.
	 */
	public int selectedIndex;
	/**
	 * Reset to 0 for every configured channel in buildCommands and passed as the last argument of
	 * the CameraLinkThread constructor.
	 */
	private int frameOffset;
	/**
	 * Runs ResendTask every 3000 ms during negotiateChannel until awaitAck sees a valid reply and
	 * cancels it.
	 */
	private Timer primaryTimer;
	/**
	 * Kept as a field so that awaitAck can cancel the task as well as its timer.
	 */
	private ResendTask resendTask;
	/**
	 * One-shot 2000 ms timer from requestPeer; its task wakes waitForResponse if no matching reply
	 * arrives.
	 */
	private Timer probeTimer;
	/**
	 * One-shot 3000 ms timer from probePeer; its task wakes awaitReply if no reply arrives.
	 */
	private Timer replyTimer;
	/**
	 * True while the up and down mode commands are on the menu, so paint adds or removes them once
	 * per change instead of on every frame.
	 */
	private boolean navCommandsShown;
	/**
	 * True while the motion command is on the menu; paint flips it with showPointerPanel.
	 */
	private boolean pointerCommandsShown;
	/**
	 * True while the security command is on the menu; paint shows it whenever showPointerPanel is
	 * false.
	 */
	private boolean enableCommandsShown;
	/**
	 * True while the setup command is on the menu; paint shows it when frameData reports mode 5.
	 */
	private boolean setupCommandShown;
	/**
	 * Opened only when the picture setting is toggled, to write that setting into record 8 of
	 * "aldaVel_INI".
	 */
	private RecordStore settingsStore;
	/**
	 * The one session created at the end of buildCommands; channel commands retarget it through
	 * connect instead of creating a new one.
	 */
	static CameraLinkThread peerSession = null;
	int cameraCount;
	/**
	 * Menu text chosen for each channel: the name read from a probe reply, or the channel's hex id
	 * when the probe failed.
	 */
	String label0;
	String label1;
	String label2;
	String label3;
	String label4;
	String label5;
	String label6;
	String label7;
	String label8;
	String label9;
	String label10;
	String label11;
	String label12;
	String label13;
	/**
	 * Address, port, hex id and mode of the channel buildCommands handled last. Channels are
	 * processed from 13 down to 0, so these end up holding the lowest-numbered configured channel,
	 * and the first session starts on that channel.
	 */
	String peerAddress;
	char pendingPort;
	String pendingHex;
	byte pendingMode;
	/**
	 * An empty string means no message. paint centres any other text under the picture, and the
	 * time stamp is hidden while a message is shown.
	 */
	String statusMessage;
	/**
	 * Decoded picture drawn by paint; nothing is drawn and no time stamp appears while it is null.
	 */
	static Image cameraImage = null;
	/**
	 * 64-byte status block read by paint. Bytes 4 to 6 and 8 to 10 hold BCD time fields and byte 7
	 * the weekday. Bytes 24 to 27 hold the mode and sub-mode, each accepted only when the byte
	 * after it equals 90.
	 */
	static byte[] frameData = new byte[64];
	/**
	 * 24-byte buffer for the time stamp text "20YY/MM/DD Www HH:MM:SS ", including the trailing
	 * space; paint rewrites it on every draw.
	 */
	static byte[] displayText = new byte[24];
	/**
	 * Maps a 4-bit nibble to its printable digit, so the BCD nibble 0x7 prints as '7'.
	 */
	static byte[] hexDigits = {
			(byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6',
			(byte)'7', (byte)'8', (byte)'9', (byte)'A', (byte)'B', (byte)'C', (byte)'D',
			(byte)'E', (byte)'F',
	};
	/**
	 * When true, the next paint clears the whole screen once and then resets the flag;
	 * buildCommands sets it before the first repaint.
	 */
	boolean needsRedraw;
	/**
	 * Toggled by key '0' outside the up and down modes. It rotates a direct image by 180 degrees
	 * in paint, swaps the codes of opposite direction keys in handleKey, and is stored as the flip
	 * flag of a saved image.
	 */
	boolean shiftState;
	/**
	 * Set at the end of every paint.
	 */
	boolean painted;
	/**
	 * Up mode: digit keys send settings packets with opcode 82. Set only by upModeOnCommand.
	 */
	boolean inUpMode;
	/**
	 * Down mode: keys 1 to 5 send settings packets with opcode 32.
	 */
	boolean inDownMode;
	/**
	 * Inside up mode, '*' sets this flag and '#' clears it; it picks between the two operand
	 * ranges of each digit key.
	 */
	boolean secondaryMode;
	/**
	 * Setup mode: for packet kind 5, digits choose a numbered preset instead of a direction.
	 */
	boolean inSetupMode;
	/**
	 * Shown at the bottom left while any of the three key modes is active, and cleared when a mode
	 * is switched off; the time stamp is not drawn while it is non-empty.
	 */
	String helpText;
	/**
	 * Paired commands: commandAction removes the one that was chosen and adds its partner, so one
	 * of each pair is on the menu at a time.
	 */
	Command powerOnCommand, powerOffCommand;
	Command securityOnCommand, securityOffCommand;
	Command motionOnCommand, motionOffCommand;
	Command togglePictureCommand;
	Command upModeOnCommand, upModeOffCommand;
	Command downModeOnCommand, downModeOffCommand;
	Command setupModeOnCommand, setupModeOffCommand;
	Command exitCommand;
	Command saveImageCommand;
	Command channelCommand0, channelCommand1, channelCommand2, channelCommand3;
	Command channelCommand4, channelCommand5, channelCommand6, channelCommand7;
	Command channelCommand8, channelCommand9, channelCommand10, channelCommand11;
	Command channelCommand12, channelCommand13;
	/**
	 * Four group commands for calibration; each one writes its own tailMarker value into the
	 * session.
	 */
	Command commandGroupA, commandGroupB, commandGroupC, commandGroupD;
	/**
	 * Host of each channel: used as the datagram host in probePeer and passed to connect when the
	 * channel is chosen.
	 */
	String camId0;
	String camId1;
	String camId2;
	String camId3;
	String camId4;
	String camId5;
	String camId6;
	String camId7;
	String camId8;
	String camId9;
	String camId10;
	String camId11;
	String camId12;
	String camId13;
	/**
	 * First port of each channel, used by probePeer.
	 */
	char port0;
	char port1;
	char port2;
	char port3;
	char port4;
	char port5;
	char port6;
	char port7;
	char port8;
	char port9;
	char port10;
	char port11;
	char port12;
	char port13;
	/**
	 * Second port of each channel, used by probePeer and as the port that connect receives when
	 * the channel is chosen.
	 */
	char altPort0;
	char altPort1;
	char altPort2;
	char altPort3;
	char altPort4;
	char altPort5;
	char altPort6;
	char altPort7;
	char altPort8;
	char altPort9;
	char altPort10;
	char altPort11;
	char altPort12;
	char altPort13;
	/**
	 * Device number of each channel as a hexadecimal string, parsed with radix 16 wherever it is
	 * sent.
	 */
	String hexAddr0;
	String hexAddr1;
	String hexAddr2;
	String hexAddr3;
	String hexAddr4;
	String hexAddr5;
	String hexAddr6;
	String hexAddr7;
	String hexAddr8;
	String hexAddr9;
	String hexAddr10;
	String hexAddr11;
	String hexAddr12;
	String hexAddr13;
	/**
	 * Extra per-channel text, passed through to connect.
	 */
	String extra0;
	String extra1;
	String extra2;
	String extra3;
	String extra4;
	String extra5;
	String extra6;
	String extra7;
	String extra8;
	String extra9;
	String extra10;
	String extra11;
	String extra12;
	String extra13;
	/**
	 * Per-channel mode byte, passed to the session on start and on channel change.
	 */
	byte mode0;
	byte mode1;
	byte mode2;
	byte mode3;
	byte mode4;
	byte mode5;
	byte mode6;
	byte mode7;
	byte mode8;
	byte mode9;
	byte mode10;
	byte mode11;
	byte mode12;
	byte mode13;
	/**
	 * Sender port of the reply accepted by awaitAck.
	 */
	char replyPort;
	/**
	 * The two candidate ports tried by negotiateChannel; portA is overwritten with the chosen
	 * port.
	 */
	char portA;
	char portB;
	/**
	 * Random values that negotiateChannel writes into the header's accessed and modified time
	 * fields. probePeer reuses them, so before any negotiation both are 0.
	 */
	long sessionNonceA;
	long sessionNonceB;
	/**
	 * Picture setting string, "yes" or "no"; it is compared by reference with those literals, and
	 * on a toggle it is written into the settings store.
	 */
	String pictureSetting;
	/**
	 * Time stamp text from the last paint that drew one; it is appended to each saved image
	 * record.
	 */
	String displayedCode;
	String remoteHost;
	/**
	 * Reused for both the probe request and the probe reply; after a reply, charA holds the sender
	 * port and getName gives the channel label.
	 */
	Packet packetBuffer = new Packet();
	/**
	 * Holds the 96-byte request header built by negotiateChannel and requestPeer.
	 */
	DirectoryEntry packetHeader;
	/**
	 * Mode byte taken from frameData[24]; handleKey copies it into commandPacket.kind, which
	 * selects the key mapping used.
	 */
	public byte currentMode;
	/**
	 * Sub-mode taken from frameData[26] when the up and down mode commands are enabled; handleKey
	 * copies it into settingsPacket.subtype.
	 */
	public byte currentSubMode;
	/**
	 * Record store version read just before a save and just after it; paint reports success when
	 * the later one is greater.
	 */
	private int savedImageVersion;
	private int latestImageVersion;
	Random random = new Random();
	RecordStore imageStore;
	/**
	 * Outgoing request datagram. During negotiation ResendTask re-sends it, so it must stay set
	 * until awaitAck cancels the timer.
	 */
	private Datagram sendDatagram = null;
	private Datagram resendDatagram = null;
	private Datagram receiveDatagram = null;
	/**
	 * Loop flag of awaitAck; negotiateChannel sets it back to true afterwards so that the next
	 * negotiation waits again.
	 */
	private boolean waitingForAck = true;
	private boolean receiving = true;
	/**
	 * Fallback address and port for a channel whose probe got no reply.
	 */
	public static String defaultAddress = null;
	public static char defaultChannel;
	/**
	 * The four header marker bytes, written into magic1 to magic4 of every request. Receivers
	 * check byte 1 of a reply against HEADER_RESERVED.
	 */
	private static final byte HEADER_MAGIC_1 = (byte)0xA3;
	private static final byte HEADER_RESERVED = (byte)0xAA;
	private static final byte HEADER_MAGIC_3 = (byte)0xA8;
	private static final byte HEADER_REQUEST = (byte)0x69;
	/**
	 * A reply is accepted when it carries this value where the request carried HEADER_REQUEST.
	 */
	private static final byte HEADER_REPLY = (byte)0x6A;
	/**
	 * Selects the 11:9 picture layout instead of 4:3, shows the motion command in place of the
	 * security command, and is saved as the panel flag of an image.
	 */
	public boolean showPointerPanel = false;
	/**
	 * While true, paint puts the group commands on the menu; when false, paint removes all four of
	 * them.
	 */
	public boolean calibrationMode = false;
	private boolean calibrationShown = false;
	
	/**
	 * Channel arguments come in groups of six per channel, 0 to 13. Channel 12's name is stored in
	 * camId12.
	 */
	public CameraCanvas(int resultCount, String pictureStatus, String channel0Name, char port0A, char port0B, byte channel0Mode, String channel0Id, String channel0Meta, String channel1Name, char port1A, char port1B, byte channel1Mode, String channel1Id, String channel1Meta, String channel2Name, char port2A, char port2B, byte channel2Mode, String channel2Id, String channel2Meta, String channel3Name, char port3A, char port3B, byte channel3Mode, String channel3Id, String channel3Meta, String channel4Name, char port4A, char port4B, byte channel4Mode, String channel4Id, String channel4Meta, String channel5Name, char port5A, char port5B, byte channel5Mode, String channel5Id, String channel5Meta, String channel6Name, char port6A, char port6B, byte channel6Mode, String channel6Id, String channel6Meta, String channel7Name, char port7A, char port7B, byte channel7Mode, String channel7Id, String channel7Meta, String channel8Name, char port8A, char port8B, byte channel8Mode, String channel8Id, String channel8Meta, String channel9Name, char port9A, char port9B, byte channel9Mode, String channel9Id, String channel9Meta, String channel10Name, char port10A, char port10B, byte channel10Mode, String channel10Id, String channel10Meta, String channel11Name, char port11A, char port11B, byte channel11Mode, String channel11Id, String channel11Meta, String channel12Name, char port12A, char port12B, byte channel12Mode, String channel12Id, String channel12Meta, String channel13Name, char port13A, char port13B, byte channel13Mode, String channel13Id, String channel13Meta){
		// Defaults are set before the arguments are copied, so every flag starts false and every
		// text starts empty.
		selectedIndex = 1;
		frameOffset = 0;
		statusMessage = "";
		helpText = "";
		needsRedraw = false;
		shiftState = false;
		inUpMode = false;
		inDownMode = false;
		secondaryMode = false;
		inSetupMode = false;
		extra0 = "";
		extra1 = "";
		extra2 = "";
		extra3 = "";
		extra4 = "";
		extra5 = "";
		extra6 = "";
		extra7 = "";
		extra8 = "";
		extra9 = "";
		extra10 = "";
		extra11 = "";
		extra12 = "";
		extra13 = "";
		// Created before buildCommands runs, so the header methods always have an entry to fill.
		packetHeader = new DirectoryEntry();
		navCommandsShown = false;
		pointerCommandsShown = false;
		enableCommandsShown = false;
		setupCommandShown = false;
		
		// Copies the six values of each channel into the matching per-channel fields, which
		// buildCommands and commandAction read by index.
		cameraCount = resultCount;
		pictureSetting = pictureStatus;
		camId0 = channel0Name;
		camId1 = channel1Name;
		camId2 = channel2Name;
		camId3 = channel3Name;
		camId4 = channel4Name;
		camId5 = channel5Name;
		camId6 = channel6Name;
		camId7 = channel7Name;
		camId8 = channel8Name;
		camId9 = channel9Name;
		camId10 = channel10Name;
		camId11 = channel11Name;
		camId12 = channel12Name;
		camId13 = channel13Name;
		port0 = port0A;
		port1 = port1A;
		port2 = port2A;
		port3 = port3A;
		port4 = port4A;
		port5 = port5A;
		port6 = port6A;
		port7 = port7A;
		port8 = port8A;
		port9 = port9A;
		port10 = port10A;
		port11 = port11A;
		port12 = port12A;
		port13 = port13A;
		altPort0 = port0B;
		altPort1 = port1B;
		altPort2 = port2B;
		altPort3 = port3B;
		altPort4 = port4B;
		altPort5 = port5B;
		altPort6 = port6B;
		altPort7 = port7B;
		altPort8 = port8B;
		altPort9 = port9B;
		altPort10 = port10B;
		altPort11 = port11B;
		altPort12 = port12B;
		altPort13 = port13B;
		hexAddr0 = channel0Id;
		hexAddr1 = channel1Id;
		hexAddr2 = channel2Id;
		hexAddr3 = channel3Id;
		hexAddr4 = channel4Id;
		hexAddr5 = channel5Id;
		hexAddr6 = channel6Id;
		hexAddr7 = channel7Id;
		hexAddr8 = channel8Id;
		hexAddr9 = channel9Id;
		hexAddr10 = channel10Id;
		hexAddr11 = channel11Id;
		hexAddr12 = channel12Id;
		hexAddr13 = channel13Id;
		mode0 = channel0Mode;
		mode1 = channel1Mode;
		mode2 = channel2Mode;
		mode3 = channel3Mode;
		mode4 = channel4Mode;
		mode5 = channel5Mode;
		mode6 = channel6Mode;
		mode7 = channel7Mode;
		mode8 = channel8Mode;
		mode9 = channel9Mode;
		mode10 = channel10Mode;
		mode11 = channel11Mode;
		mode12 = channel12Mode;
		mode13 = channel13Mode;
		extra0 = channel0Meta;
		extra1 = channel1Meta;
		extra2 = channel2Meta;
		extra3 = channel3Meta;
		extra4 = channel4Meta;
		extra5 = channel5Meta;
		extra6 = channel6Meta;
		extra7 = channel7Meta;
		extra8 = channel8Meta;
		extra9 = channel9Meta;
		extra10 = channel10Meta;
		extra11 = channel11Meta;
		extra12 = channel12Meta;
		extra13 = channel13Meta;
		// buildCommands sends probes and blocks on replies, so construction can take about 3 s for
		// each configured channel that does not answer. Any exception is printed, and the canvas
		// is kept with whatever commands had been added by then.
		try {
			buildCommands();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private boolean probePeer(String hexAddress, String host, char portA, char portB) {
		// Fills packetBuffer for this channel. The hex id is parsed as a long and cast to int,
		// which keeps its low 32 bits, so "FFFFFFFF" gives 4294967295 and then -1.
		packetBuffer.label = host;
		packetBuffer.charA = portA;
		packetBuffer.charB = portB;
		packetBuffer.stamp = (int) Long.parseLong(hexAddress, 16);
		// With equal ports, one request goes to that port; otherwise the same request is sent to
		// both ports, and the reply tells which one answered.
		if(packetBuffer.charA == packetBuffer.charB) {
			String url = "datagram://"+packetBuffer.label+":"+new Integer(packetBuffer.charA);
			try {
				// If the datagram cannot be created, statusMessage reports a UDP send error and
				// the code below still runs.
				sendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(packetBuffer.getSize(), url);
			}
			catch (IOException e) {
				statusMessage = LocalizedStrings.udpSendErrorMessage;
			}
			// Marks the packet as a request; awaitReply accepts only replies whose magic4 is
			// HEADER_REPLY.
			packetBuffer.header.magic1 = HEADER_MAGIC_1;
			packetBuffer.header.magic2 = HEADER_RESERVED;
			packetBuffer.header.magic3 = HEADER_MAGIC_3;
			packetBuffer.header.magic4 = HEADER_REQUEST;
			// Random value, passed through ByteUtils.swapIntBytes like the other 32-bit header
			// fields.
			packetBuffer.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
			// Nonces from the last negotiateChannel, or 0 before any negotiation.
			packetBuffer.header.accessedTime = ByteUtils.swapIntBytes(sessionNonceA);
			packetBuffer.header.modifiedTime = ByteUtils.swapIntBytes(sessionNonceB);
			packetBuffer.header.attrA = (byte) random.nextInt();
			packetBuffer.header.attrB = (byte) random.nextInt();
			// Must come after the other header fields, because headerChecksum reads the header as
			// filled so far.
			packetBuffer.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(packetBuffer.header));
			// The packet is serialised once and then sent.
			sendDatagram.setData(packetBuffer.toBytes(), 0, packetBuffer.getSize());
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
			}
			catch (IOException e) {
				System.out.println(e);
			}
			// The reference is dropped after sending; probePeer does not resend.
			sendDatagram = null;
		}
		else {
			String url = "datagram://"+packetBuffer.label+":"+new Integer(packetBuffer.charA);
			String urlB = "datagram://"+packetBuffer.label+":"+new Integer(packetBuffer.charB);
			try {
				sendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(packetBuffer.getSize(), url);
				resendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(packetBuffer.getSize(), urlB);
			}
			catch (IOException e) {
				statusMessage = LocalizedStrings.udpSendErrorMessage;
			}
			// Same header as the single-port branch; both datagrams carry identical bytes.
			packetBuffer.header.magic1 = HEADER_MAGIC_1;
			packetBuffer.header.magic2 = HEADER_RESERVED;
			packetBuffer.header.magic3 = HEADER_MAGIC_3;
			packetBuffer.header.magic4 = HEADER_REQUEST;
			packetBuffer.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
			packetBuffer.header.accessedTime = ByteUtils.swapIntBytes(sessionNonceA);
			packetBuffer.header.modifiedTime = ByteUtils.swapIntBytes(sessionNonceB);
			packetBuffer.header.attrA = (byte) random.nextInt();
			packetBuffer.header.attrB = (byte) random.nextInt();
			packetBuffer.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(packetBuffer.header));
			sendDatagram.setData(packetBuffer.toBytes(), 0, packetBuffer.getSize());
			// Both datagrams get their own copy of the serialised packet.
			resendDatagram.setData(packetBuffer.toBytes(), 0, packetBuffer.getSize());
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
				eCAMitTMIDlet.instance.primaryConnection.send(resendDatagram);
			}
			catch (IOException e) {
				System.out.println(e);
			}
			// Both references are cleared once sent.
			sendDatagram = null;
			resendDatagram = null;
		}
		// unblocks the receive loop with a local 15-byte packet if no reply arrives
		replyTimer = new Timer();
		// After 3000 ms KeepAliveTask calls sendWakeUp, whose 15-byte datagram ends awaitReply
		// with a failed result.
		replyTimer.schedule(new KeepAliveTask(this),(long) 3000);
		// The timer is cancelled in both branches, so a late wake-up cannot end a later receive
		// loop.
		if(awaitReply()) {
			if(replyTimer != null) replyTimer.cancel();
			return true;
		}
		else{
			if(replyTimer != null) replyTimer.cancel();
			return false;
		}
	}
	
	private boolean awaitReply() {
		// Stays false unless a valid reply arrives, so a wake-up packet yields false.
		boolean reachable = false;
		// The loop runs until a valid reply or a 15-byte datagram clears this flag.
		receiving = true;
		while(receiving) {
			try {
				// A fresh datagram on each pass, so getLength reflects only the packet just
				// received.
				receiveDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(packetBuffer.getSize());
				eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
			}
			catch (IOException e) {
				// A failed receive only sets the status text, and the loop goes on.
				statusMessage = LocalizedStrings.udpReceiveErrorMessage;
			}
			// Only datagrams exactly the size of packetBuffer are parsed as replies.
			if(receiveDatagram.getLength() == packetBuffer.getSize()) {
				packetBuffer.fromBytes(receiveDatagram.getData(), 0);
				// The second marker byte must match the request's, otherwise the packet is
				// skipped.
				if(packetBuffer.header.magic2 == HEADER_RESERVED) {
					if(packetBuffer.header.magic4 == HEADER_REPLY) {
						// Cancelled at once so the 3000 ms wake-up does not fire after the reply.
						replyTimer.cancel();
						String spot = receiveDatagram.getAddress();
						int mark = spot.indexOf(":", 10);
						String endpoint = spot.substring(mark + 1);
						try {
							// The reply's sender port replaces the requested port; buildCommands
							// reads it as pendingPort. If it does not parse, charA keeps what
							// fromBytes read.
							packetBuffer.charA = (char)(Integer.parseInt(endpoint));
						}
						catch (NumberFormatException ex) {
						}
						receiving = false;
						reachable = true;
					}
					else {
						// The error texts are shown only when eCAMitTMIDlet.reloaded is set.
						if(eCAMitTMIDlet.reloaded) {
							statusMessage = "收到Camera封包CMD錯誤";
						}
						// Goes straight to the next receive without the 15-byte check.
						continue;
					}
				}
				else {
					if(eCAMitTMIDlet.reloaded) {
						statusMessage = "收到Camera封包HEAD錯誤";
					}
					continue;
				}
			}
			// A 15-byte packet is taken as the timeout signal that sendWakeUp sends after the
			// reply timer fires, so the peer is reported unreachable. A real reply therefore must
			// not be 15 bytes long.
			if(receiveDatagram.getLength() == 15) {
				receiving = false;
				reachable = false;
			}
		}
		return reachable;
	}
	
	private char negotiateChannel(String hexAddress, String remoteHost, char portA, char portB) {
		// The host and both ports are saved in fields so that awaitAck can compare the reply port
		// against them.
		this.remoteHost = remoteHost;
		this.portA = portA;
		this.portB = portB;
		String hexValue = hexAddress;
		char portAValue = this.portA;
		char portBValue = this.portB;
		// Equal ports need no negotiation, and nothing is sent.
		if(this.portA == this.portB) {
			return this.portA;
		}
		String urlA = "datagram://"+this.remoteHost+":"+(int) portAValue;
		String urlB = "datagram://"+this.remoteHost+":"+(int) portBValue;
		try {
			// 96 bytes matches the length that toHeaderBytes fills and that awaitAck expects.
			sendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96, urlA);
			resendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96, urlB);
		}
		catch (IOException ex) {
		}
		// New nonces for each negotiation. They stay in the fields, and probePeer sends them
		// later.
		sessionNonceA = random.nextInt();
		sessionNonceB = random.nextInt();
		packetHeader.header.magic1 = HEADER_MAGIC_1;
		packetHeader.header.magic2 = HEADER_RESERVED;
		packetHeader.header.magic3 = HEADER_MAGIC_3;
		packetHeader.header.magic4 = HEADER_REQUEST;
		packetHeader.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
		packetHeader.header.accessedTime = ByteUtils.swapIntBytes(sessionNonceA);
		packetHeader.header.modifiedTime = ByteUtils.swapIntBytes(sessionNonceB);
		packetHeader.header.attrA = (byte) random.nextInt();
		packetHeader.header.attrB = (byte) random.nextInt();
		// Computed after the other header fields, because the checksum reads them.
		packetHeader.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(packetHeader.header));
		try {
			// The device number goes into offset. A bad hex string leaves the previous offset in
			// place.
			packetHeader.offset = (int) Long.parseLong(hexValue, 16);
		}
		catch (NumberFormatException ex2) {
		}
		sendDatagram.setData(packetHeader.toHeaderBytes(), 0, 96);
		resendDatagram.setData(packetHeader.toHeaderBytes(), 0, 96);
		try {
			eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
			eCAMitTMIDlet.instance.primaryConnection.send(resendDatagram);
		}
		catch (IOException e) {
			System.out.println(e);
		}
		// ResendTask re-sends both datagrams every 3000 ms, starting 3000 ms from now. For that
		// reason the datagrams are not cleared here as they are in probePeer.
		primaryTimer = new Timer();
		resendTask = new ResendTask(this);
		primaryTimer.schedule(resendTask, (long) 3000, (long) 3000);
		// Blocks until a reply arrives; there is no wake-up timer on this path.
		this.portA = awaitAck();
		// Set back to true so that the next negotiation waits again.
		waitingForAck = true;
		return this.portA;
	}
	
	/**
	 * Loops until a 96-byte reply arrives whose sender port parses as a number. The ack ends the
	 * resend timer.
	 */
	private char awaitAck() {
		// Ends only when a suitable reply arrives, because failed receives are ignored.
		while(waitingForAck) {
			try {
				receiveDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96);
				eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
			}
			catch (IOException ex) {
			}
			// A reply must be 96 bytes long and its byte 1 must equal HEADER_RESERVED.
			if(receiveDatagram.getLength() != 0 && receiveDatagram.getLength() == 96 && receiveDatagram.getData()[1] == HEADER_RESERVED) {
				// Both the timer and the task are cancelled, so no resend follows the reply.
				primaryTimer.cancel();
				resendTask.cancel();
				String spot = receiveDatagram.getAddress();
				// Takes the port from the sender address, as in awaitReply.
				int mark = spot.indexOf(":", 10);
				String endpoint = spot.substring(mark + 1);
				try {
					replyPort = (char)(Integer.parseInt(endpoint));
					// The loop ends only when the port parsed; otherwise it waits for another
					// reply.
					waitingForAck = false;
				}
				catch (NumberFormatException exNumber) {
				}
			}
		}
		// Returns portA when the reply came from it, otherwise portB. With portA 5000 and portB
		// 6000, a reply from 6000 returns 6000, and so does a reply from any port other than 5000.
		return (portA == replyPort) ? portA : portB;
	}
	
	private String requestPeer(String hexAddress, String peerHost, char port) {
		String host = peerHost;
		char dest = port;
		String hexValue = hexAddress;
		// A request goes to this single port only.
		String url = "datagram://"+host+":"+(int) dest;
		try {
			sendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96, url);
		}
		catch (IOException ex) {
		}
		packetHeader.header.magic1 = HEADER_MAGIC_1;
		packetHeader.header.magic2 = HEADER_RESERVED;
		packetHeader.header.magic3 = HEADER_MAGIC_3;
		packetHeader.header.magic4 = HEADER_REQUEST;
		packetHeader.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
		// Unlike negotiateChannel, this field gets a new random value, not a session nonce.
		packetHeader.header.accessedTime = ByteUtils.swapIntBytes(random.nextInt());
		// Stored as a fixed constant without swapIntBytes, unlike the other 32-bit fields.
		packetHeader.header.modifiedTime = 0x4D2;
		packetHeader.header.attrA = (byte) random.nextInt();
		packetHeader.header.attrB = (byte) random.nextInt();
		// Must follow the other header assignments, because the checksum reads them.
		packetHeader.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(packetHeader.header));
		try {
			// The device number that waitForResponse later matches against the reply's offset.
			packetHeader.offset = (int) Long.parseLong(hexValue, 16);
		}
		catch (NumberFormatException ex2) {
		}
		sendDatagram.setData(packetHeader.toHeaderBytes(), 0, 96);
		try {
			eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
		}
		catch (IOException e) {
			System.out.println(e);
		}
		sendDatagram = null;
		// After 2000 ms ProbeTimeoutTask sends the 15-byte wake-up, which ends waitForResponse
		// with the hex id unchanged.
		probeTimer = new Timer();
		probeTimer.schedule(new ProbeTimeoutTask(this), (long) 2000);
		hexValue = waitForResponse(hexValue);
		// Returns the name taken from a matching reply, or the hex id it was given when the wait
		// timed out.
		return hexValue;
	}
	
	private String waitForResponse(String hexAddress) {
		String hexValue = hexAddress;
		boolean searching = true;
		// Runs until a matching reply or the 15-byte wake-up arrives.
		while(searching) {
			try {
				receiveDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96);
				eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
			}
			catch (IOException ex) {
			}
			// Zero-length datagrams are ignored.
			if(receiveDatagram.getLength() != 0) {
				if(receiveDatagram.getLength() == 96) {
					if(receiveDatagram.getData()[1] == HEADER_RESERVED) {
						// Accepts only the reply whose offset equals the requested device number,
						// so replies from other devices are skipped.
						if(Long.parseLong(hexValue, 16) == packetHeader.readOffset(receiveDatagram.getData(), 0)) {
							probeTimer.cancel();
							// Reads the reply's name, passing the current hex id along.
							hexValue = packetHeader.readName(receiveDatagram.getData(), 0, hexValue);
							searching = false;
						}
					}
				}
				else if(receiveDatagram.getLength() == 15) {
					probeTimer.cancel();
					searching = false;
				}
				// The datagram is dropped, so a new one is allocated on the next pass.
				receiveDatagram = null;
			}
		}
		return hexValue;
	}
	
	// sends a 15-byte packet to this device so that a blocked receive returns
	private void sendWakeUp() {
		try {
			if(eCAMitTMIDlet.instance.serverMode) {
				String endpoint = "datagram://"+eCAMitTMIDlet.instance.localAddress+":"+eCAMitTMIDlet.instance.port.toString();
				resendDatagram = eCAMitTMIDlet.instance.secondaryConnection.newDatagram(15, endpoint);
				// Receivers test only the length, 15 bytes, and never read the content.
				byte[] footer = "678901234567890".getBytes();
				resendDatagram.setData(footer, 0, 15);
				eCAMitTMIDlet.instance.secondaryConnection.send(resendDatagram);
				resendDatagram = null;
			}
			else {
				String ownAddress = new StringBuffer().append("datagram://127.0.0.1:").append(eCAMitTMIDlet.instance.port.toString()).toString();
				resendDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(15, ownAddress);
				byte[] footer = "678901234567890".getBytes();
				resendDatagram.setData(footer, 0, 15);
				eCAMitTMIDlet.instance.primaryConnection.send(resendDatagram);
				resendDatagram = null;
			}
		}
		catch (IOException ex) {
		}
	}
	
	private void buildCommands() throws Exception {
		boolean visited;
		String labelText;
		// Becomes true once any channel is configured; only then are the feature commands created.
		visited = false;
		setCommandListener(this);
		// Command type 7 is Command.EXIT, at priority 5.
		exitCommand = new Command(LocalizedStrings.exitButton, 7, 5);
		addCommand(exitCommand);
		// Save Image uses priority 1, so it sorts ahead of the channel commands.
		saveImageCommand = new Command(LocalizedStrings.saveImageLabel, Command.OK, 1);
		addCommand(saveImageCommand);
		// Channels are handled from 13 down to 0. Channel n's command gets priority 6 + n, so the
		// menu still lists them in ascending order. Each configured channel is probed: a reply
		// supplies the label, port and address, and a failure falls back to the hex id,
		// defaultChannel and defaultAddress.
		if(camId13 != "") {
			if(probePeer(hexAddr13, camId13, port13, altPort13)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label13 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr13;
				this.label13 = labelText;
				peerAddress = defaultAddress;
			}
			// The label gets a leading space in the menu.
			channelCommand13 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 19);
			// These pending values are overwritten by each later, lower-numbered channel.
			pendingMode = mode13;
			pendingHex = hexAddr13;
			frameOffset = 0;
			addCommand(channelCommand13);
			visited = true;
		}
		if(camId12 != "") {
			if(probePeer(hexAddr12, camId12, port12, altPort12)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label12 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr12;
				this.label12 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand12 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 18);
			pendingMode = mode12;
			pendingHex = hexAddr12;
			frameOffset = 0;
			addCommand(channelCommand12);
			visited = true;
		}
		if(camId11 != "") {
			if(probePeer(hexAddr11, camId11, port11, altPort11)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label11 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr11;
				this.label11 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand11 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 17);
			pendingMode = mode11;
			pendingHex = hexAddr11;
			frameOffset = 0;
			addCommand(channelCommand11);
			visited = true;
		}
		if(camId10 != "") {
			if(probePeer(hexAddr10, camId10, port10, altPort10)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label10 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr10;
				this.label10 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand10 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 16);
			pendingMode = mode10;
			pendingHex = hexAddr10;
			frameOffset = 0;
			addCommand(channelCommand10);
			visited = true;
		}
		if(camId9 != "") {
			if(probePeer(hexAddr9, camId9, port9, altPort9)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label9 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr9;
				this.label9 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand9 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 15);
			pendingMode = mode9;
			pendingHex = hexAddr9;
			frameOffset = 0;
			addCommand(channelCommand9);
			visited = true;
		}
		if(camId8 != "") {
			if(probePeer(hexAddr8, camId8, port8, altPort8)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label8 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr8;
				this.label8 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand8 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 14);
			pendingMode = mode8;
			pendingHex = hexAddr8;
			frameOffset = 0;
			addCommand(channelCommand8);
			visited = true;
		}
		if(camId7 != "") {
			if(probePeer(hexAddr7, camId7, port7, altPort7)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label7 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr7;
				this.label7 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand7 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 13);
			pendingMode = mode7;
			pendingHex = hexAddr7;
			frameOffset = 0;
			addCommand(channelCommand7);
			visited = true;
		}
		if(camId6 != "") {
			if(probePeer(hexAddr6, camId6, port6, altPort6)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label6 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr6;
				this.label6 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand6 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 12);
			pendingMode = mode6;
			pendingHex = hexAddr6;
			frameOffset = 0;
			addCommand(channelCommand6);
			visited = true;
		}
		if(camId5 != "") {
			if(probePeer(hexAddr5, camId5, port5, altPort5)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label5 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr5;
				this.label5 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand5 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 11);
			pendingMode = mode5;
			pendingHex = hexAddr5;
			frameOffset = 0;
			addCommand(channelCommand5);
			visited = true;
		}
		if(camId4 != "") {
			if(probePeer(hexAddr4, camId4, port4, altPort4)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label4 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr4;
				this.label4 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand4 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 10);
			pendingMode = mode4;
			pendingHex = hexAddr4;
			frameOffset = 0;
			addCommand(channelCommand4);
			visited = true;
		}
		if(camId3 != "") {
			if(probePeer(hexAddr3, camId3, port3, altPort3)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label3 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr3;
				this.label3 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand3 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 9);
			pendingMode = mode3;
			pendingHex = hexAddr3;
			frameOffset = 0;
			addCommand(channelCommand3);
			visited = true;
		}
		if(camId2 != "") {
			if(probePeer(hexAddr2, camId2, port2, altPort2)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label2 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr2;
				this.label2 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand2 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 8);
			pendingMode = mode2;
			pendingHex = hexAddr2;
			frameOffset = 0;
			addCommand(channelCommand2);
			visited = true;
		}
		if(camId1 != "") {
			if(probePeer(hexAddr1, camId1, port1, altPort1)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label1 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr1;
				this.label1 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand1 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 7);
			pendingMode = mode1;
			pendingHex = hexAddr1;
			frameOffset = 0;
			addCommand(channelCommand1);
			visited = true;
		}
		if(camId0 != "") {
			if(probePeer(hexAddr0, camId0, port0, altPort0)) {
				pendingPort = packetBuffer.charA;
				labelText = packetBuffer.getName();
				this.label0 = labelText;
				peerAddress = packetBuffer.label;
			}
			else {
				pendingPort = defaultChannel;
				labelText = hexAddr0;
				this.label0 = labelText;
				peerAddress = defaultAddress;
			}
			channelCommand0 = new Command(new StringBuffer().append(" ").append(labelText).toString(), 1, 6);
			pendingMode = mode0;
			pendingHex = hexAddr0;
			frameOffset = 0;
			addCommand(channelCommand0);
			visited = true;
		}
		// Created but not added; paint adds them while calibrationMode is set.
		commandGroupA = new Command(LocalizedStrings.channel1Label, 1, 2);
		commandGroupB = new Command(LocalizedStrings.channel2Label, 1, 3);
		commandGroupC = new Command(LocalizedStrings.channel3Label, 1, 4);
		commandGroupD = new Command(LocalizedStrings.channel4Label, 1, 5);
		// Power On is added at once. The other feature commands are added later by paint,
		// according to frameData, or by commandAction when their partner is chosen.
		if(visited) {
			powerOnCommand = new Command(LocalizedStrings.activatePowerBoxLabel, 1, 20);
			addCommand(powerOnCommand);
			powerOffCommand = new Command(LocalizedStrings.deactivatePowerBoxLabel, 1, 21);
			securityOnCommand = new Command(LocalizedStrings.activateSecurityLabel, 1, 22);
			securityOffCommand = new Command(LocalizedStrings.deactivateSecurityLabel, 1, 23);
			motionOnCommand = new Command(LocalizedStrings.activateMotionLabel, 1, 30);
			motionOffCommand = new Command(LocalizedStrings.deactivateMotionLabel, 1, 31);
			upModeOnCommand = new Command(LocalizedStrings.activateLightingLabel, 1, 24);
			upModeOffCommand = new Command(LocalizedStrings.deactivateLightingLabel, 1, 25);
			downModeOnCommand = new Command(LocalizedStrings.activateMacroLabel, 1, 26);
			downModeOffCommand = new Command(LocalizedStrings.deactivateMacroLabel, 1, 27);
			setupModeOnCommand = new Command(LocalizedStrings.activatePresetLabel, 1, 28);
			setupModeOffCommand = new Command(LocalizedStrings.deactivatePresetLabel, 1, 29);
		}
		// pendingHex is still null when no channel is configured. parseLong then throws
		// NumberFormatException, the constructor's catch prints it, and no session is started.
		long deviceNumber = (int) Long.parseLong(pendingHex, 16);
		// The session starts on the pending channel found above; the cast keeps the low 32 bits of
		// the device number.
		peerSession = new CameraLinkThread(0x93, this, peerAddress, pendingPort, deviceNumber, pendingMode, frameOffset);
		// "yes" turns useDirectImage off and "no" turns it on; any other value keeps the session's
		// own default.
		if(pictureSetting == "yes") {
			peerSession.useDirectImage = false;
		}
		else if(pictureSetting == "no") {
			peerSession.useDirectImage = true;
		}
		// The session thread starts before the first paint.
		peerSession.start();
		// Forces a full white clear on the first paint.
		needsRedraw = true;
		repaint();
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if(command == exitCommand) {
			// Waits for the session to end for at most 1,000,000 loop passes. shutdown is called
			// whenever the counter is a multiple of 50,000, starting with the first pass, so at
			// most 20 times. The app quits whether or not the thread has ended.
			int guard = 1000000;
			if(peerSession != null) {
				while(guard != 0) {
					if(guard % 50000 == 0) {
						peerSession.shutdown();
					}
					guard--;
					if(!peerSession.isAlive()) break;
				}
			}
			eCAMitTMIDlet.instance.saveAndQuit();
		}
		else if(command == saveImageCommand) {
			// paint swaps this progress text for a result by comparing the record store versions
			// read below.
			statusMessage = LocalizedStrings.saveImageProgress;
			byte[] panningFlagByte = new byte[1];
			String separator = "split";
			try {
				// Opens the image store, creating it if needed; the version read now is compared
				// with the version after the save.
				imageStore = RecordStore.openRecordStore("aldaVel_image", true);
				savedImageVersion = imageStore.getVersion();
				// record: frame, separator, flip flag, separator, frame length, separator, time stamp, separator, panel flag
				int separatorLength = separator.length();
				byte[] separatorBytes = separator.getBytes();
				int flipLength = 1;
				byte[] flipBuffer = new byte[flipLength];
				// The flip flag is 1 while the image is rotated by shiftState.
				if(shiftState) {
					flipBuffer[0] = 1;
				}
				else {
					flipBuffer[0] = 0;
				}
				String frameLengthText = Integer.toString(peerSession.frameLength);
				int frameLengthSize = frameLengthText.length();
				byte[] frameLengthBytes = frameLengthText.getBytes();
				// displayedCode stays null until paint has drawn a time stamp. A save before that
				// throws here and reports the RMS error.
				int codeLength = displayedCode.length();
				byte[] codeStringByte = displayedCode.getBytes();
				if(showPointerPanel) {
					panningFlagByte[0] = 1;
				}
				else {
					panningFlagByte[0] = 0;
				}
				// Record size is the frame, four separators of 5 bytes, 1 flip byte, the frame
				// length digits, the time stamp text and 1 panel byte. A 5000-byte frame with a
				// 24-character time stamp gives 5000 + 20 + 1 + 4 + 24 + 1 = 5050 bytes.
				byte[] imageBuffer = new byte[peerSession.frameCopy.length + separatorLength * 4 + flipLength
						+ frameLengthSize + codeLength + panningFlagByte.length];
				// position tracks the write offset and ends equal to the total length.
				int position = peerSession.frameCopy.length;
				System.arraycopy(peerSession.frameCopy, 0, imageBuffer, 0, position);
				System.arraycopy(separatorBytes, 0, imageBuffer, position, separatorLength);
				position += separatorLength;
				System.arraycopy(flipBuffer, 0, imageBuffer, position, flipLength);
				position += flipLength;
				System.arraycopy(separatorBytes, 0, imageBuffer, position, separatorLength);
				position += separatorLength;
				System.arraycopy(frameLengthBytes, 0, imageBuffer, position, frameLengthSize);
				position += frameLengthSize;
				System.arraycopy(separatorBytes, 0, imageBuffer, position, separatorLength);
				position += separatorLength;
				System.arraycopy(codeStringByte, 0, imageBuffer, position, codeLength);
				position += codeLength;
				System.arraycopy(separatorBytes, 0, imageBuffer, position, separatorLength);
				position += separatorLength;
				System.arraycopy(panningFlagByte, 0, imageBuffer, position, panningFlagByte.length);
				position += panningFlagByte.length;
				// The record is added only if the store reports enough free space; otherwise a
				// low-memory message replaces the progress text.
				if(imageStore.getSizeAvailable() >= position) {
					imageStore.addRecord(imageBuffer, 0, position);
					// Read after adding, so it exceeds savedImageVersion when the save succeeded.
					latestImageVersion = imageStore.getVersion();
				}
				else {
					statusMessage = LocalizedStrings.memoryLowMessage;
				}
				imageStore.closeRecordStore();
			}
			catch (Exception rmsException) {
				statusMessage = LocalizedStrings.saveImageRmsErrorText;
				try {
					imageStore.closeRecordStore();
				}
				catch (Exception closeException) {
				}
			}
			// The repaint shows the progress text and then resolves it on the next paint.
			repaint();
		}
		else if(command == channelCommand0) {
			// Each channel command stores its channel number plus one and moves the session to
			// that channel, using the channel's second port.
			selectedIndex = 1;
			long addressValue = (int) Long.parseLong(hexAddr0, 16);
			peerSession.connect(camId0, altPort0, addressValue, mode0, extra0, 0);
		}
		else if(command == channelCommand1) {
			selectedIndex = 2;
			long addressValue = (int) Long.parseLong(hexAddr1, 16);
			peerSession.connect(camId1, altPort1, addressValue, mode1, extra1, 1);
		}
		else if(command == channelCommand2) {
			selectedIndex = 3;
			long addressValue = (int) Long.parseLong(hexAddr2, 16);
			peerSession.connect(camId2, altPort2, addressValue, mode2, extra2, 2);
		}
		else if(command == channelCommand3) {
			selectedIndex = 4;
			long addressValue = (int) Long.parseLong(hexAddr3, 16);
			peerSession.connect(camId3, altPort3, addressValue, mode3, extra3, 3);
		}
		else if(command == channelCommand4) {
			selectedIndex = 5;
			long addressValue = (int) Long.parseLong(hexAddr4, 16);
			peerSession.connect(camId4, altPort4, addressValue, mode4, extra4, 4);
		}
		else if(command == channelCommand5) {
			selectedIndex = 6;
			long addressValue = (int) Long.parseLong(hexAddr5, 16);
			peerSession.connect(camId5, altPort5, addressValue, mode5, extra5, 5);
		}
		else if(command == channelCommand6) {
			selectedIndex = 7;
			long addressValue = (int) Long.parseLong(hexAddr6, 16);
			peerSession.connect(camId6, altPort6, addressValue, mode6, extra6, 6);
		}
		else if(command == channelCommand7) {
			selectedIndex = 8;
			long addressValue = (int) Long.parseLong(hexAddr7, 16);
			peerSession.connect(camId7, altPort7, addressValue, mode7, extra7, 7);
		}
		else if(command == channelCommand8) {
			selectedIndex = 9;
			long addressValue = (int) Long.parseLong(hexAddr8, 16);
			peerSession.connect(camId8, altPort8, addressValue, mode8, extra8, 8);
		}
		else if(command == channelCommand9) {
			selectedIndex = 10;
			long addressValue = (int) Long.parseLong(hexAddr9, 16);
			peerSession.connect(camId9, altPort9, addressValue, mode9, extra9, 9);
		}
		else if(command == channelCommand10) {
			selectedIndex = 11;
			long addressValue = (int) Long.parseLong(hexAddr10, 16);
			peerSession.connect(camId10, altPort10, addressValue, mode10, extra10, 10);
		}
		else if(command == channelCommand11) {
			selectedIndex = 12;
			long addressValue = (int) Long.parseLong(hexAddr11, 16);
			peerSession.connect(camId11, altPort11, addressValue, mode11, extra11, 11);
		}
		else if(command == channelCommand12) {
			selectedIndex = 13;
			long addressValue = (int) Long.parseLong(hexAddr12, 16);
			// Channel 12's name is held in camId12.
			peerSession.connect(camId12, altPort12, addressValue, mode12, extra12, 12);
		}
		else if(command == channelCommand13) {
			selectedIndex = 14;
			long addressValue = (int) Long.parseLong(hexAddr13, 16);
			peerSession.connect(camId13, altPort13, addressValue, mode13, extra13, 13);
		}
		else if(command == powerOnCommand) {
			// Each on/off pair swaps its menu command before sending the request, so the menu
			// shows the opposite action.
			removeCommand(powerOnCommand);
			addCommand(powerOffCommand);
			peerSession.requestPower(true);
		}
		else if(command == powerOffCommand) {
			removeCommand(powerOffCommand);
			addCommand(powerOnCommand);
			peerSession.requestPower(false);
		}
		else if(command == securityOnCommand) {
			removeCommand(securityOnCommand);
			addCommand(securityOffCommand);
			peerSession.requestSecurity(true);
		}
		else if(command == securityOffCommand) {
			removeCommand(securityOffCommand);
			addCommand(securityOnCommand);
			peerSession.requestSecurity(false);
		}
		else if(command == motionOnCommand) {
			removeCommand(motionOnCommand);
			addCommand(motionOffCommand);
			peerSession.requestMotion(true);
		}
		else if(command == motionOffCommand) {
			removeCommand(motionOffCommand);
			addCommand(motionOnCommand);
			peerSession.requestMotion(false);
		}
		else if(command == upModeOnCommand) {
			// Entering up mode leaves down and setup mode. Each of their pairs has both commands
			// removed and the "on" command added back, so whichever was shown, the menu ends with
			// the "on" command; MIDP ignores removing a command that is not present.
			removeCommand(upModeOnCommand);
			addCommand(upModeOffCommand);
			removeCommand(downModeOnCommand);
			removeCommand(downModeOffCommand);
			addCommand(downModeOnCommand);
			removeCommand(setupModeOnCommand);
			removeCommand(setupModeOffCommand);
			addCommand(setupModeOnCommand);
			helpText = LocalizedStrings.deviceSuffix;
			// Only one of the three key modes is active at a time after any "on" command.
			inUpMode = true;
			inDownMode = false;
			inSetupMode = false;
		}
		else if(command == upModeOffCommand) {
			removeCommand(upModeOffCommand);
			addCommand(upModeOnCommand);
			helpText = "";
			inUpMode = false;
		}
		else if(command == downModeOnCommand) {
			removeCommand(downModeOnCommand);
			addCommand(downModeOffCommand);
			removeCommand(upModeOnCommand);
			removeCommand(upModeOffCommand);
			addCommand(upModeOnCommand);
			removeCommand(setupModeOnCommand);
			removeCommand(setupModeOffCommand);
			addCommand(setupModeOnCommand);
			helpText = LocalizedStrings.macroSuffix;
			inUpMode = false;
			inDownMode = true;
			inSetupMode = false;
		}
		else if(command == downModeOffCommand) {
			removeCommand(downModeOffCommand);
			addCommand(downModeOnCommand);
			inDownMode = false;
			helpText = "";
		}
		else if(command == setupModeOnCommand) {
			removeCommand(setupModeOnCommand);
			addCommand(setupModeOffCommand);
			removeCommand(upModeOnCommand);
			removeCommand(upModeOffCommand);
			addCommand(upModeOnCommand);
			removeCommand(downModeOnCommand);
			removeCommand(downModeOffCommand);
			addCommand(downModeOnCommand);
			helpText = LocalizedStrings.locationLabel;
			inUpMode = false;
			inDownMode = false;
			inSetupMode = true;
		}
		else if(command == setupModeOffCommand) {
			removeCommand(setupModeOffCommand);
			addCommand(setupModeOnCommand);
			inSetupMode = false;
			helpText = "";
		}
		else if(command == togglePictureCommand) {
			if(pictureSetting == "yes") {
				peerSession.useDirectImage = false;
				pictureSetting = "no";
			}
			else {
				peerSession.useDirectImage = true;
				pictureSetting = "yes";
			}
			try {
				settingsStore = RecordStore.openRecordStore("aldaVel_INI", true);
				byte[] settingsByte = pictureSetting.getBytes();
				int recordLength = pictureSetting.length();
				settingsStore.setRecord(8, settingsByte, 0, recordLength);
				settingsStore.closeRecordStore();
			}
			catch (RecordStoreException e) {
			}
		}
		else if(command == commandGroupA) {
			// The chosen group command is taken off the menu and the other three are added, so the
			// current group is the one missing from the menu.
			removeCommand(commandGroupA);
			addCommand(commandGroupB);
			addCommand(commandGroupC);
			addCommand(commandGroupD);
			peerSession.tailMarker = -125;
		}
		else if(command == commandGroupB) {
			removeCommand(commandGroupB);
			addCommand(commandGroupA);
			addCommand(commandGroupC);
			addCommand(commandGroupD);
			peerSession.tailMarker = -124;
		}
		else if(command == commandGroupC) {
			removeCommand(commandGroupC);
			addCommand(commandGroupB);
			addCommand(commandGroupA);
			addCommand(commandGroupD);
			peerSession.tailMarker = -127;
		}
		else if(command == commandGroupD) {
			removeCommand(commandGroupD);
			addCommand(commandGroupB);
			addCommand(commandGroupC);
			addCommand(commandGroupA);
			peerSession.tailMarker = -126;
		}
	}
	
	protected void paint(Graphics graphics) {
		int i;
		int divide;
		int decimalFactor;
		// Without the panel the picture is 4:3: a width of 176 gives divide 132 and decimalFactor
		// 176. With the panel it is 11:9, fitted inside the height minus 7. At 176 by 208, 176 /
		// 11 = 16 gives 144 by 176. At a height of 150, 144 exceeds 143, so 143 / 9 = 15 gives
		// divide 135 and decimalFactor 165.
		if(!showPointerPanel) {
			divide = (getWidth() / 4) * 3;
			decimalFactor = (getWidth() / 4) * 4;
		}
		else {
			int a = getHeight();
			int b = getWidth();
			if(((b / 11) * 9) <= (a - 7)) {
				divide = (b / 11) * 9;
				decimalFactor = (b / 11) * 11;
			}
			else {
				decimalFactor = ((a - 7) / 9) * 11;
				divide = ((a - 7) / 9) * 9;
			}
		}
		// Face 0 and style 0 with size 8 give the small system font.
		Font font = Font.getFont(0, 0, 8);
		graphics.setFont(font);
		// The full clear happens only when requested; normal repaints draw over the old picture.
		if(needsRedraw) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			needsRedraw = false;
		}
		// The strip below the picture is cleared on every paint, so status text and time stamp
		// don't pile up.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, divide, getWidth(), getHeight() - divide);
		graphics.setColor(0);
		boolean showTimeStamp = true;
		if(inDownMode || inUpMode || inSetupMode) {
			graphics.drawString(helpText, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
		// Compared by reference against the empty literal and the LocalizedStrings values, so only
		// those exact string objects match.
		if(statusMessage != "") {
			graphics.drawString(statusMessage, (getWidth() - font.stringWidth(statusMessage)) / 2, divide, Graphics.TOP | Graphics.LEFT);
			showTimeStamp = false;
			// The progress text becomes a success text if the version grew, otherwise the "save
			// again" text. The next paint shows it, and the success text is then cleared after one
			// paint.
			if(statusMessage == LocalizedStrings.saveImageProgress) {
				if(latestImageVersion > savedImageVersion) {
					statusMessage = LocalizedStrings.saveImageOkMessage;
				}
				else {
					statusMessage = LocalizedStrings.saveAgainMessage;
				}
			}
			if(statusMessage == LocalizedStrings.saveImageOkMessage) {
				statusMessage = "";
			}
		}
		if((cameraImage != null) && (showTimeStamp == true)) {
			// time stamp "20YY/MM/DD Www HH:MM:SS " from BCD bytes of the frame
			displayText[0] = '2';
			displayText[1] = '0';
			displayText[4] = '/';
			displayText[7] = '/';
			displayText[10] = ' ';
			displayText[14] = ' ';
			displayText[17] = ':';
			displayText[20] = ':';
			displayText[23] = ' ';
			// High nibble: the low four bits are masked off and the rest is shifted down, so 0x37
			// gives hexDigits[3] = '3'. The low nibble comes from masking with 0xf, giving '7'.
			byte operation = (byte)(frameData[4] & (byte) ~0xf);
			operation >>= 4;
			displayText[2] = hexDigits[operation];
			operation = (byte)(frameData[4] & 0xf);
			displayText[3] = hexDigits[operation];
			operation = (byte)(frameData[5] & (byte) ~0xf);
			operation >>= 4;
			displayText[5] = hexDigits[operation];
			operation = (byte)(frameData[5] & 0xf);
			displayText[6] = hexDigits[operation];
			operation = (byte)(frameData[6] & (byte) ~0xf);
			operation >>= 4;
			displayText[8] = hexDigits[operation];
			operation = (byte)(frameData[6] & 0xf);
			displayText[9] = hexDigits[operation];
			// Weekday byte: 1 to 6 give Mon to Sat, and any other value gives Sun.
			int i2 = frameData[7];
			switch(i2) {
			case 1:
				displayText[11] = 'M';
				displayText[12] = 'o';
				displayText[13] = 'n';
				break;
			case 2:
				displayText[11] = 'T';
				displayText[12] = 'u';
				displayText[13] = 'e';
				break;
			case 3:
				displayText[11] = 'W';
				displayText[12] = 'e';
				displayText[13] = 'd';
				break;
			case 4:
				displayText[11] = 'T';
				displayText[12] = 'h';
				displayText[13] = 'u';
				break;
			case 5:
				displayText[11] = 'F';
				displayText[12] = 'r';
				displayText[13] = 'i';
				break;
			case 6:
				displayText[11] = 'S';
				displayText[12] = 'a';
				displayText[13] = 't';
				break;
			default:
				displayText[11] = 'S';
				displayText[12] = 'u';
				displayText[13] = 'n';
				break;
			}
			// Hours, minutes and seconds in BCD: 0x09 0x45 0x30 prints as "09:45:30".
			operation = (byte)(frameData[8] & (byte) ~0xf);
			operation >>= 4;
			displayText[15] = hexDigits[operation];
			operation = (byte)(frameData[8] & 0xf);
			displayText[16] = hexDigits[operation];
			operation = (byte)(frameData[9] & (byte) ~0xf);
			operation >>= 4;
			displayText[18] = hexDigits[operation];
			operation = (byte)(frameData[9] & 0xf);
			displayText[19] = hexDigits[operation];
			operation = (byte)(frameData[10] & (byte) ~0xf);
			operation >>= 4;
			displayText[21] = hexDigits[operation];
			operation = (byte)(frameData[10] & 0xf);
			displayText[22] = hexDigits[operation];
			// Kept for saveImageCommand, which appends it to the image record.
			displayedCode = new String(ByteUtils.toCharArray(displayText));
			// The time stamp is right-aligned under the picture, but only while no mode help text
			// is shown.
			if(helpText == "") {
				graphics.drawString(displayedCode, getWidth() - font.stringWidth(displayedCode), divide, Graphics.TOP | Graphics.LEFT);
			}
			// On devices with pointer input, a flip hint is centred in the lower area, where a tap
			// reaches handlePointer's '0' case.
			if(hasPointerEvents()) {
				graphics.drawString(LocalizedStrings.flipImageLabel, (getWidth() - font.stringWidth(LocalizedStrings.flipImageLabel)) / 2, ((getHeight() - divide) / 2) + divide, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The mode byte counts only when byte 25 is 90. Mode 5 shows the setup command, and any
		// other valid mode removes both setup commands.
		if(frameData[25] == 90) {
			currentMode = frameData[24];
			if(5 == currentMode) {
				if(!setupCommandShown) {
					setupCommandShown = true;
					addCommand(setupModeOnCommand);
				}
			}
			else if(setupCommandShown) {
				setupCommandShown = false;
				removeCommand(setupModeOnCommand);
				removeCommand(setupModeOffCommand);
			}
		}
		// With the panel, the motion command replaces the security commands; without it, the
		// security command replaces the motion commands. The flags make each swap happen once.
		if(showPointerPanel) {
			if(!pointerCommandsShown) {
				pointerCommandsShown = true;
				addCommand(motionOnCommand);
			}
			if(enableCommandsShown) {
				enableCommandsShown = false;
				removeCommand(securityOnCommand);
				removeCommand(securityOffCommand);
			}
		}
		else {
			if(pointerCommandsShown) {
				pointerCommandsShown = false;
				removeCommand(motionOnCommand);
				removeCommand(motionOffCommand);
			}
			if(!enableCommandsShown) {
				enableCommandsShown = true;
				addCommand(securityOnCommand);
			}
		}
		// The up and down mode commands appear only while byte 27 is 90 and byte 26 is 1.
		// currentSubMode is updated only in that case, so otherwise it keeps its last value.
		if(frameData[27] == 90 && frameData[26] == 1) {
			currentSubMode = frameData[26];
			if(!navCommandsShown) {
				navCommandsShown = true;
				addCommand(upModeOnCommand);
				addCommand(downModeOnCommand);
			}
		}
		else if(navCommandsShown) {
			navCommandsShown = false;
			removeCommand(upModeOnCommand);
			removeCommand(upModeOffCommand);
			removeCommand(downModeOnCommand);
			removeCommand(downModeOffCommand);
		}
		// Group A is not added here, so calibration starts with B, C and D shown until one of them
		// is chosen.
		if(calibrationMode && !calibrationShown) {
			calibrationShown = true;
			addCommand(commandGroupB);
			addCommand(commandGroupC);
			addCommand(commandGroupD);
		}
		// Every paint outside calibration removes all four group commands and re-arms
		// calibrationShown.
		if(!calibrationMode) {
			calibrationShown = false;
			removeCommand(commandGroupA);
			removeCommand(commandGroupB);
			removeCommand(commandGroupC);
			removeCommand(commandGroupD);
		}
		// Centres a 160-pixel-wide image; used only by the rotated branch.
		int screenX = (getWidth() - 160) / 2;
		int screenY = 0;
		try {
			if(cameraImage != null) {
				// A rotated direct image is drawn at its own size. Every other case is scaled to
				// decimalFactor by divide pixels.
				if(shiftState && (peerSession.useDirectImage == true)) {
					graphics.drawRegion(cameraImage, 0, 0, cameraImage.getWidth(), cameraImage.getHeight(), Sprite.TRANS_ROT180, screenX, screenY, Graphics.TOP | Graphics.LEFT);
				}
				else {
					// nearest-neighbour scaling, first horizontally then vertically, in 16.16 fixed point
					Image src;
					int srcWidth = cameraImage.getWidth();
					int srcHeight = cameraImage.getHeight();
					// First pass: one column at a time, clipped to 1 pixel, the source is offset
					// so that source column (acc >> 16) lands at x = i.
					Image temp1 = Image.createImage(decimalFactor, srcHeight);
					Graphics a = temp1.getGraphics();
					// 16.16 fixed-point step, starting half a step in. With a 160-pixel source and
					// 176 output columns, the step is 10485760 / 176 = 59578 and the start is
					// 29789. Columns 0 to 8 copy source columns 0 to 8, column 10 copies 9 again,
					// so about one column in eleven is doubled.
					int fixedFactorX = (srcWidth << 16) / decimalFactor;
					int fixedAccumulatorX = fixedFactorX / 2;
					for(i = 0;i < decimalFactor;i++) {
						a.setClip(i, 0, 1, srcHeight);
						a.drawImage(cameraImage, i -(fixedAccumulatorX >> 16), 0, Graphics.TOP | Graphics.LEFT);
						fixedAccumulatorX += fixedFactorX;
					}
					src = temp1;
					// Second pass: the same method along rows, from the widened image to the final
					// height divide.
					temp1 = Image.createImage(decimalFactor, divide);
					Graphics b = temp1.getGraphics();
					int fixedFactorY = (srcHeight << 16) / divide;
					int fixedAccumulatorY = fixedFactorY / 2;
					for(i = 0;i < divide;i++) {
						b.setClip(0, i, decimalFactor, 1);
						b.drawImage(src, 0, i -(fixedAccumulatorY >> 16), Graphics.TOP | Graphics.LEFT);
						fixedAccumulatorY += fixedFactorY;
					}
					graphics.drawImage(temp1, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		catch (IllegalArgumentException ex) {
			statusMessage = LocalizedStrings.drawImageErrorMessage;
		}
		// Prints the heap in use after each paint.
		System.out.println(new StringBuffer().append("Used: ").append(Runtime.getRuntime()
						.totalMemory() - Runtime.getRuntime().freeMemory()).toString());
		painted = true;
	}
	
	public void keyPressed(int i) {
		// Key codes pass straight to handleKey, which also receives the digit characters produced
		// by handlePointer.
		handleKey(i);
	}
	
	/**
	 * Releases are ignored, so each press acts once.
	 */
	public void keyReleased(int i) {
	}
	
	public void pointerPressed(int i, int j) {
		handlePointer(i, j);
	}
	
	// maps a tap on the 3x3 grid over the picture to keys '1'..'9', elsewhere to '0'
	void handlePointer(int x, int y) {
		// num1 is a third of the width, and num2 a third of the 4:3 picture height. At a width of
		// 176 the rows are 0 to 44, 44 to 88 and 88 to 132, and columns split at 58 and 116. Taps
		// below 132 send '0', which toggles shiftState outside the up and down modes. A tap
		// exactly on a boundary goes to the earlier cell, because the tests run in order.
		int num1 = getWidth() / 3;
		int num2 = ((getWidth() / 4) * 3) / 3;
		if(y >= 0 && y <= num2) {
			if(x >= 0 && x <= num1) {
				handleKey('1');
			}
			else if(x >= num1 && x <= num1 * 2) {
				handleKey('2');
			}
			else if(x >= num1 * 2 && x <= getHeight()) {
				handleKey('3');
			}
		}
		else if(y >= num2 && y <= num2 * 2) {
			if(x >= 0 && x <= num1) {
				handleKey('4');
			}
			else if(x >= num1 && x <= num1 * 2) {
				handleKey('5');
			}
			else if(x >= num1 * 2 && x <= getHeight()) {
				handleKey('6');
			}
		}
		else if(y >= num2 * 2 && y <= (getWidth() / 4) * 3) {
			if(x >= 0 && x <= num1) {
				handleKey('7');
			}
			else if(x >= num1 && x <= num1 * 2) {
				handleKey('8');
			}
			else if(x >= num1 * 2 && x <= getHeight()) {
				handleKey('9');
			}
		}
		else {
			handleKey('0');
		}
	}
	
	void handleKey(int i) {
		byte b1 = 0;
		// The current mode and sub-mode are copied into the packets first, so every branch below
		// sends them with its own fields.
		peerSession.settingsPacket.subtype = currentSubMode;
		peerSession.commandPacket.kind = currentMode;
		// Key codes 42 and 35 are '*' and '#'; 48 to 57 are '0' to '9'.
		if(inUpMode && inDownMode == false) {
			switch(i) {
			// '*' and '#' only pick the operand range for later digits; they send nothing.
			case 42:
				secondaryMode = true;
				helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
						.append(LocalizedStrings.deviceSuffix).toString();
				break;
			case 35:
				secondaryMode = false;
				helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
						.append(LocalizedStrings.deviceSuffix).toString();
				break;
			// Every digit sends opcode 82. With secondaryMode the operand is 0x80 plus the digit,
			// and without it 0x40 plus the digit. '0' counts as 10, so '3' gives 0x83 or 67, and
			// '0' gives 0x8a or 74.
			case 48:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("10").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x8a & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("10").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(74 & 0xff);
				}
				break;
			case 49:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("1").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x81 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("1").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(65 & 0xff);
				}
				break;
			case 50:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("2").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x82 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("2").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(66 & 0xff);
				}
				break;
			case 51:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("3").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x83 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("3").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(67 & 0xff);
				}
				break;
			case 52:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("4").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x84 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("4").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(68 & 0xff);
				}
				break;
			case 53:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("5").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x85 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("5").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(69 & 0xff);
				}
				break;
			case 54:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("6").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x86 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("6").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(70 & 0xff);
				}
				break;
			case 55:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("7").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x87 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("7").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(71 & 0xff);
				}
				break;
			case 56:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("8").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x88 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("8").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(72 & 0xff);
				}
				break;
			case 57:
				b1 = 1;
				if(secondaryMode == true) {
					helpText = new StringBuffer().append(LocalizedStrings.onSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("9").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(0x89 & 0xff);
				}
				else {
					helpText = new StringBuffer().append(LocalizedStrings.offSuffix).append("_")
							.append(LocalizedStrings.deviceSuffix).append("9").toString();
					peerSession.settingsPacket.opcode =(byte)(82 & 0xff);
					peerSession.settingsPacket.operand =(byte)(73 & 0xff);
				}
				break;
			}
			// Sent only when a digit set b1, so '*', '#' and other keys change just the help text.
			if(b1 != 0) peerSession.sendSettings();
		}
		else if(inUpMode == false && inDownMode == true) {
			// Keys 1 to 5 send opcode 32 with operand digit + 5, so '1' gives 6 and '5' gives 10;
			// other keys do nothing.
			switch(i) {
			case 49:
				b1 = 1;
				helpText = new StringBuffer().append(LocalizedStrings.macroSuffix).append("1").toString();
				peerSession.settingsPacket.opcode =(byte)(32 & 0xff);
				peerSession.settingsPacket.operand =(byte)(6 & 0xff);
				break;
			case 50:
				b1 = 1;
				helpText = new StringBuffer().append(LocalizedStrings.macroSuffix).append("2").toString();
				peerSession.settingsPacket.opcode =(byte)(32 & 0xff);
				peerSession.settingsPacket.operand =(byte)(7 & 0xff);
				break;
			case 51:
				b1 = 1;
				helpText = new StringBuffer().append(LocalizedStrings.macroSuffix).append("3").toString();
				peerSession.settingsPacket.opcode =(byte)(32 & 0xff);
				peerSession.settingsPacket.operand =(byte)(8 & 0xff);
				break;
			case 52:
				b1 = 1;
				helpText = new StringBuffer().append(LocalizedStrings.macroSuffix).append("4").toString();
				peerSession.settingsPacket.opcode =(byte)(32 & 0xff);
				peerSession.settingsPacket.operand =(byte)(9 & 0xff);
				break;
			case 53:
				b1 = 1;
				helpText = new StringBuffer().append(LocalizedStrings.macroSuffix).append("5").toString();
				peerSession.settingsPacket.opcode =(byte)(32 & 0xff);
				peerSession.settingsPacket.operand =(byte)(10 & 0xff);
				break;
			}
			if(b1 != 0) peerSession.sendSettings();
		}
		else if(inUpMode == false && inDownMode == false) {
			switch(i) {
			// '0' toggles shiftState. For packet kind 5 in setup mode it also picks preset 0
			// below.
			case 48:
				if(shiftState) {
					shiftState = false;
				}
				else {
					shiftState = true;
				}
				break;
			}
			// Kind 1: the level bytes are reset on every key. Keys 7 and 9 send one value, 35 or
			// 36, and 1 and 3 send three values. Keys 2, 4, 6 and 8 send a direction code that
			// shiftState swaps between opposite keys (2 and 8, 4 and 6). Key 5 clears the values.
			if(peerSession.commandPacket.kind == 1) {
				b1 = 0;
				peerSession.commandPacket.levelA = (byte)(241 & 0xff);
				peerSession.commandPacket.levelB = 0;
				peerSession.commandPacket.levelC = (byte)(244 & 0xff);
				peerSession.commandPacket.levelD = 0;
				switch(i) {
				default:
					break;
				case 55:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 1;
					peerSession.commandPacket.values[0] =(byte)(35 & 0xff);
					break;
				case 57:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 1;
					peerSession.commandPacket.values[0] =(byte)(36 & 0xff);
					break;
				case 49:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					peerSession.commandPacket.values[1] = 0;
					peerSession.commandPacket.values[2] =(byte)(0x80 & 0xff);
					peerSession.commandPacket.values[3] = 0;
					break;
				case 51:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					peerSession.commandPacket.values[1] = 0;
					peerSession.commandPacket.values[2] =(byte)(64 & 0xff);
					peerSession.commandPacket.values[3] = 0;
					break;
				case 50:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					if(shiftState == false) {
						peerSession.commandPacket.values[1] =(byte)(4 & 0xff);
					}
					else {
						peerSession.commandPacket.values[1] =(byte)(8 & 0xff);
					}
					peerSession.commandPacket.values[2] = 0;
					peerSession.commandPacket.values[3] = 1;
					break;
				case 54:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					if(shiftState == false) {
						peerSession.commandPacket.values[1] =(byte)(1 & 0xff);
					}
					else {
						peerSession.commandPacket.values[1] =(byte)(2 & 0xff);
					}
					peerSession.commandPacket.values[2] = 0;
					peerSession.commandPacket.values[3] = 1;
					break;
				case 52:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					if(shiftState == false) {
						peerSession.commandPacket.values[1] =(byte)(2 & 0xff);
					}
					else {
						peerSession.commandPacket.values[1] =(byte)(1 & 0xff);
					}
					peerSession.commandPacket.values[2] = 0;
					peerSession.commandPacket.values[3] = 1;
					break;
				case 56:
					b1 = 1;
					peerSession.commandPacket.enabled = 1;
					peerSession.commandPacket.count = 3;
					peerSession.commandPacket.values[0] =(byte)(37 & 0xff);
					if(shiftState == false) {
						peerSession.commandPacket.values[1] =(byte)(8 & 0xff);
					}
					else {
						peerSession.commandPacket.values[1] =(byte)(4 & 0xff);
					}
					peerSession.commandPacket.values[2] = 0;
					peerSession.commandPacket.values[3] = 1;
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.enabled = 0;
					peerSession.commandPacket.count = 0;
					break;
				}
				// Other keys change the level bytes but send nothing.
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 3) {
				// Kind 3: the default code bytes are set first; each key then chooses codeG, with
				// shiftState swapping the codes of opposite direction keys.
				peerSession.commandPacket.codeA = 1;
				peerSession.commandPacket.codeB = 0;
				peerSession.commandPacket.codeC = 0;
				peerSession.commandPacket.codeD = 0;
				peerSession.commandPacket.codeE =(byte)(250 & 0xff);
				peerSession.commandPacket.flags[0] = 1;
				peerSession.commandPacket.codeF =(byte)(16 & 0xff);
				b1 = 0;
				switch(i) {
				default:
					break;
				case 49:
					b1 = 1;
					// Keys 1 and 3 clear flags[0], which every other key leaves at the 1 set
					// above.
					peerSession.commandPacket.flags[0] = 0;
					peerSession.commandPacket.codeG =(byte)(11 & 0xff);
					break;
				case 51:
					b1 = 1;
					peerSession.commandPacket.flags[0] = 0;
					peerSession.commandPacket.codeG =(byte)(12 & 0xff);
					break;
				case 50:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeG =(byte)(1 & 0xff);
					}
					else {
						peerSession.commandPacket.codeG =(byte)(2 & 0xff);
					}
					break;
				case 55:
					b1 = 1;
					peerSession.commandPacket.codeG =(byte)(14 & 0xff);
					break;
				case 57:
					b1 = 1;
					peerSession.commandPacket.codeG =(byte)(13 & 0xff);
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeG =(byte)(3 & 0xff);
					}
					else {
						peerSession.commandPacket.codeG =(byte)(4 & 0xff);
					}
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeG =(byte)(4 & 0xff);
					}
					else {
						peerSession.commandPacket.codeG =(byte)(3 & 0xff);
					}
					break;
				case 56:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeG =(byte)(2 & 0xff);
					}
					else {
						peerSession.commandPacket.codeG =(byte)(1 & 0xff);
					}
					break;
				case 53:
					// Key 5 sends twice. The first packet has codeG 1 and checksum (250 as byte
					// -6) + 1 + 0 + 0 + 16 + 0 = 11. After a 300 ms pause of the calling thread,
					// codeA, codeE and codeF are zeroed, and the shared code below recomputes the
					// checksum as 1 before the second send.
					b1 = 1;
					peerSession.commandPacket.codeG = 1;
					peerSession.commandPacket.checksum =(byte)(peerSession.commandPacket.codeE + peerSession.commandPacket.codeG + peerSession.commandPacket.codeB + peerSession.commandPacket.codeC + peerSession.commandPacket.codeF + peerSession.commandPacket.codeD);
					peerSession.commandPacket.checksum =(byte)(peerSession.commandPacket.checksum & 0x7f);
					peerSession.sendInit();
					try {
						Thread.sleep(300);
					}
					catch (InterruptedException ex) {
					}
					peerSession.commandPacket.codeA = 0;
					peerSession.commandPacket.codeE = 0;
					peerSession.commandPacket.codeG = 1;
					peerSession.commandPacket.codeF = 0;
					break;
				}
				// The checksum is the byte sum of the six code bytes, masked to 7 bits. Key '2'
				// without shift gives -6 + 1 + 0 + 0 + 16 + 0 = 11.
				peerSession.commandPacket.checksum =(byte)(peerSession.commandPacket.codeE + peerSession.commandPacket.codeG + peerSession.commandPacket.codeB + peerSession.commandPacket.codeC + peerSession.commandPacket.codeF + peerSession.commandPacket.codeD);
				peerSession.commandPacket.checksum =(byte)(peerSession.commandPacket.checksum & 0x7f);
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 5) {
				// Kind 5: the defaults are set on each call, and inSetupMode decides whether a key
				// picks a direction or a numbered preset.
				b1 = 0;
				peerSession.commandPacket.modeR = 1;
				peerSession.commandPacket.modeC =(byte)(255 & 0xff);
				peerSession.commandPacket.modeO = 1;
				peerSession.commandPacket.modeD = 0;
				peerSession.commandPacket.sizeA =(byte)(10 & 0xff);
				peerSession.commandPacket.sizeB =(byte)(10 & 0xff);
				peerSession.commandPacket.flagBytes[0] = 1;
				// Direction keys set modeE, with shiftState swapping opposite keys. Key 5 clears
				// modeR and modeE, and key 7 sets modeD. Key '0' has no case here.
				if(!inSetupMode) {
					switch(i) {
					case 49:
						b1 = 1;
						peerSession.commandPacket.modeE =(byte)(32 & 0xff);
						break;
					case 50:
						b1 = 1;
						if(shiftState == false) {
							peerSession.commandPacket.modeE =(byte)(8 & 0xff);
						}
						else {
							peerSession.commandPacket.modeE =(byte)(16 & 0xff);
						}
						break;
					case 51:
						b1 = 1;
						peerSession.commandPacket.modeE =(byte)(64 & 0xff);
						break;
					case 52:
						b1 = 1;
						if(shiftState == false) {
							peerSession.commandPacket.modeE =(byte)(4 & 0xff);
						}
						else {
							peerSession.commandPacket.modeE =(byte)(2 & 0xff);
						}
						break;
					case 53:
						b1 = 1;
						peerSession.commandPacket.modeR = 0;
						peerSession.commandPacket.modeE = 0;
						break;
					case 54:
						b1 = 1;
						if(shiftState == false) {
							peerSession.commandPacket.modeE =(byte)(2 & 0xff);
						}
						else {
							peerSession.commandPacket.modeE =(byte)(4 & 0xff);
						}
						break;
					case 56:
						b1 = 1;
						if(shiftState == false) {
							peerSession.commandPacket.modeE =(byte)(16 & 0xff);
						}
						else {
							peerSession.commandPacket.modeE =(byte)(8 & 0xff);
						}
						break;
					case 57:
						b1 = 1;
						peerSession.commandPacket.modeE =(byte)(128 & 0xff);
						break;
					case 55:
						b1 = 1;
						peerSession.commandPacket.modeD = 1;
						peerSession.commandPacket.modeE = 0;
						break;
					}
				}
				else {
					// In setup mode, keys 0 to 9 choose preset 0 to 9 as sizeB, with modeE 7 and
					// sizeA 0; '0' maps to 10.
					switch(i) {
					case 57:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("9").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(9 & 0xff);
						break;
					case 48:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("0").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(10 & 0xff);
						break;
					case 49:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("1").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(1 & 0xff);
						break;
					case 50:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("2").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(2 & 0xff);
						break;
					case 51:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("3").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(3 & 0xff);
						break;
					case 52:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("4").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(4 & 0xff);
						break;
					case 53:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("5").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(5 & 0xff);
						break;
					case 54:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("6").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(6 & 0xff);
						break;
					case 55:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("7").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(7 & 0xff);
						break;
					case 56:
						b1 = 1;
						helpText = new StringBuffer().append(LocalizedStrings.locationLabel).append("8").toString();
						peerSession.commandPacket.modeD = 0;
						peerSession.commandPacket.modeE =(byte)(7 & 0xff);
						peerSession.commandPacket.sizeA =(byte)(0 & 0xff);
						peerSession.commandPacket.sizeB =(byte)(8 & 0xff);
						break;
					}
				}
				// checksumA is the plain byte sum without a mask. Key '1' outside setup gives 1 +
				// 0 + 32 + 10 + 10 = 53, and preset 9 gives 1 + 0 + 7 + 0 + 9 = 17.
				peerSession.commandPacket.checksumA =(byte)(peerSession.commandPacket.modeO + peerSession.commandPacket.modeD + peerSession.commandPacket.modeE + peerSession.commandPacket.sizeA + peerSession.commandPacket.sizeB);
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 4) {
				// Kind 4: modeH is reset at each call. Keys 1, 3, 7 and 9 only set modeH and modeL
				// and send nothing. Keys 2, 4, 6 and 8 send a direction in modeL, swapped by
				// shiftState. Key 5 sends with modeF, modeL, modeI and modeJ cleared.
				b1 = 0;
				peerSession.commandPacket.modeF = 1;
				peerSession.commandPacket.codeH =(byte)(160 & 0xff);
				peerSession.commandPacket.modeG = 0;
				peerSession.commandPacket.modeH = 0;
				peerSession.commandPacket.modeI =(byte)(16 & 0xff);
				peerSession.commandPacket.modeJ =(byte)(16 & 0xff);
				peerSession.commandPacket.modeK =(byte)(175 & 0xff);
				peerSession.commandPacket.dataBytes[0] = 1;
				switch(i) {
				default:
					break;
				case 49:
					b1 = 0;
					peerSession.commandPacket.modeH =(byte)(80 & 0xff);
					peerSession.commandPacket.modeL =(byte)(64 & 0xff);
					break;
				case 51:
					b1 = 0;
					peerSession.commandPacket.modeH =(byte)(81 & 0xff);
					peerSession.commandPacket.modeL = 0;
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.modeF = 0;
					peerSession.commandPacket.modeL = 0;
					peerSession.commandPacket.modeI = 0;
					peerSession.commandPacket.modeJ = 0;
					break;
				case 55:
					b1 = 0;
					peerSession.commandPacket.modeH =(byte)(80 & 0xff);
					peerSession.commandPacket.modeL =(byte)(32 & 0xff);
					break;
				case 57:
					b1 = 0;
					peerSession.commandPacket.modeH =(byte)(81 & 0xff);
					peerSession.commandPacket.modeL = 0;
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeL =(byte)(4 & 0xff);
					}
					else {
						peerSession.commandPacket.modeL =(byte)(2 & 0xff);
					}
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeL =(byte)(2 & 0xff);
					}
					else {
						peerSession.commandPacket.modeL =(byte)(4 & 0xff);
					}
					break;
				case 56:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeL =(byte)(16 & 0xff);
					}
					else {
						peerSession.commandPacket.modeL =(byte)(8 & 0xff);
					}
					break;
				case 50:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeL =(byte)(8 & 0xff);
					}
					else {
						peerSession.commandPacket.modeL =(byte)(16 & 0xff);
					}
					break;
				}
				// modeM is the XOR of the seven bytes. Key '4' without shift gives 0xA0 ^ 0 ^ 0 ^
				// 0x04 ^ 0x10 ^ 0x10 ^ 0xAF = 0x0B.
				peerSession.commandPacket.modeM =(byte)(peerSession.commandPacket.codeH ^ peerSession.commandPacket.modeG ^ peerSession.commandPacket.modeH ^ peerSession.commandPacket.modeL ^ peerSession.commandPacket.modeI ^ peerSession.commandPacket.modeJ ^ peerSession.commandPacket.modeK);
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 8) {
				// Kind 8: keys 4 and 6 send modeN 2 or 1, swapped by shiftState, and key 5 sends
				// with all three fields cleared.
				b1 = 0;
				peerSession.commandPacket.modeX = 1;
				peerSession.commandPacket.modeN = 0;
				peerSession.commandPacket.modeW =(byte)(80 & 0xff);
				switch(i) {
				default:
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.modeX = 0;
					peerSession.commandPacket.modeN = 0;
					peerSession.commandPacket.modeW =(byte)(0 & 0xff);
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeN =(byte)(2 & 0xff);
					}
					else {
						peerSession.commandPacket.modeN =(byte)(1 & 0xff);
					}
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeN =(byte)(1 & 0xff);
					}
					else {
						peerSession.commandPacket.modeN =(byte)(2 & 0xff);
					}
					break;
				}
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 7) {
				// Kind 7: each key sets a fixed pattern of six flag bytes, some of them depending
				// on shiftState; key 5 sends with modeP cleared.
				b1 = 0;
				peerSession.commandPacket.modeP = 1;
				switch(i) {
				case 49:
					b1 = 1;
					peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
					peerSession.commandPacket.modeB =(byte)(0 & 0xff);
					peerSession.commandPacket.modeS =(byte)(1 & 0xff);
					peerSession.commandPacket.modeT =(byte)(1 & 0xff);
					peerSession.commandPacket.modeU =(byte)(0 & 0xff);
					peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					break;
				case 50:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(1 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					}
					else {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(1 & 0xff);
						peerSession.commandPacket.modeT =(byte)(0 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					}
					break;
				case 51:
					b1 = 1;
					peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
					peerSession.commandPacket.modeB =(byte)(0 & 0xff);
					peerSession.commandPacket.modeS =(byte)(1 & 0xff);
					peerSession.commandPacket.modeT =(byte)(0 & 0xff);
					peerSession.commandPacket.modeU =(byte)(0 & 0xff);
					peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(0 & 0xff);
						peerSession.commandPacket.modeU =(byte)(1 & 0xff);
						peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					}
					else {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(1 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					}
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.modeP = 0;
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(1 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					}
					else {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(0 & 0xff);
						peerSession.commandPacket.modeU =(byte)(1 & 0xff);
						peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					}
					break;
				case 55:
					b1 = 1;
					peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
					peerSession.commandPacket.modeB =(byte)(0 & 0xff);
					peerSession.commandPacket.modeS =(byte)(1 & 0xff);
					peerSession.commandPacket.modeT =(byte)(0 & 0xff);
					peerSession.commandPacket.modeU =(byte)(1 & 0xff);
					peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					break;
				case 56:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(1 & 0xff);
						peerSession.commandPacket.modeT =(byte)(0 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					}
					else {
						peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
						peerSession.commandPacket.modeB =(byte)(0 & 0xff);
						peerSession.commandPacket.modeS =(byte)(0 & 0xff);
						peerSession.commandPacket.modeT =(byte)(1 & 0xff);
						peerSession.commandPacket.modeU =(byte)(0 & 0xff);
						peerSession.commandPacket.modeV =(byte)(0 & 0xff);
					}
					break;
				case 57:
					b1 = 1;
					peerSession.commandPacket.modeQ =(byte)(0 & 0xff);
					peerSession.commandPacket.modeB =(byte)(0 & 0xff);
					peerSession.commandPacket.modeS =(byte)(1 & 0xff);
					peerSession.commandPacket.modeT =(byte)(0 & 0xff);
					peerSession.commandPacket.modeU =(byte)(1 & 0xff);
					peerSession.commandPacket.modeV =(byte)(1 & 0xff);
					break;
				}
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 9) {
				// Kind 9: keys 2 and 8 choose 3 or 8, and keys 4 and 6 choose 5 or 6, swapped by
				// shiftState. Key 5 clears modeAB and sets modeAC to 1.
				b1 = 0;
				peerSession.commandPacket.modeAB = 1;
				peerSession.commandPacket.modeAD = 0;
				peerSession.commandPacket.modeAE = 0;
				peerSession.commandPacket.flagArr[0] = 1;
				switch(i) {
				default:
					break;
				case 50:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeAC =(byte)(3 & 0xff);
					}
					else {
						peerSession.commandPacket.modeAC =(byte)(8 & 0xff);
					}
					break;
				case 56:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeAC =(byte)(8 & 0xff);
					}
					else {
						peerSession.commandPacket.modeAC =(byte)(3 & 0xff);
					}
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeAC =(byte)(5 & 0xff);
					}
					else {
						peerSession.commandPacket.modeAC =(byte)(6 & 0xff);
					}
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.modeAC =(byte)(6 & 0xff);
					}
					else {
						peerSession.commandPacket.modeAC =(byte)(5 & 0xff);
					}
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.modeAB = 0;
					peerSession.commandPacket.modeAC =(byte)(1 & 0xff);
					break;
				}
				if(b1 != 0) {
					peerSession.sendInit();
				}
			}
			else if(peerSession.commandPacket.kind == 6) {
				// Kind 6: direction keys set codeO and clear either modeY (keys 2 and 8) or modeZ
				// (keys 4 and 6). Key 5 clears codeM, modeY, modeZ and dataArr[0].
				b1 = 0;
				peerSession.commandPacket.codeM = 1;
				peerSession.commandPacket.codeJ =(byte)(160 & 0xff);
				peerSession.commandPacket.codeN =(byte)(0 & 0xff);
				peerSession.commandPacket.codeK =(byte)(0 & 0xff);
				peerSession.commandPacket.codeO =(byte)(0 & 0xff);
				peerSession.commandPacket.modeY =(byte)(8 & 0xff);
				peerSession.commandPacket.modeZ =(byte)(8 & 0xff);
				peerSession.commandPacket.codeL =(byte)(175 & 0xff);
				peerSession.commandPacket.dataArr[0] = 1;
				switch(i) {
				case 50:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeO =(byte)(8 & 0xff);
					}
					else {
						peerSession.commandPacket.codeO =(byte)(16 & 0xff);
					}
					peerSession.commandPacket.modeY =(byte)(0 & 0xff);
					break;
				case 56:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeO =(byte)(16 & 0xff);
					}
					else {
						peerSession.commandPacket.codeO =(byte)(8 & 0xff);
					}
					peerSession.commandPacket.modeY =(byte)(0 & 0xff);
					break;
				case 53:
					b1 = 1;
					peerSession.commandPacket.codeM = 0;
					peerSession.commandPacket.modeY =(byte)(0 & 0xff);
					peerSession.commandPacket.modeZ =(byte)(0 & 0xff);
					peerSession.commandPacket.dataArr[0] =(byte)(0 & 0xff);
					break;
				case 52:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeO =(byte)(4 & 0xff);
					}
					else {
						peerSession.commandPacket.codeO =(byte)(2 & 0xff);
					}
					peerSession.commandPacket.modeZ =(byte)(0 & 0xff);
					break;
				case 54:
					b1 = 1;
					if(shiftState == false) {
						peerSession.commandPacket.codeO =(byte)(2 & 0xff);
					}
					else {
						peerSession.commandPacket.codeO =(byte)(4 & 0xff);
					}
					peerSession.commandPacket.modeZ =(byte)(0 & 0xff);
					break;
				}
				// codeI is the XOR of seven bytes. Key '2' without shift gives 0xA0 ^ 0 ^ 0 ^ 0x08
				// ^ 0 ^ 0x08 ^ 0xAF = 0x0F, and key '4' gives 0xA0 ^ 0x04 ^ 0x08 ^ 0xAF = 0x03.
				peerSession.commandPacket.codeI = peerSession.commandPacket.codeJ;
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.codeN);
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.codeK);
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.codeO);
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.modeY);
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.modeZ);
				peerSession.commandPacket.codeI =(byte)(peerSession.commandPacket.codeI ^ peerSession.commandPacket.codeL);
				if(b1 != 0) peerSession.sendInit();
			}
		}
	}
	
	/**
	 * Runs on the timer thread and resends the negotiation datagrams while awaitAck waits.
	 */
	static class ResendTask extends TimerTask {
		/**
		 * The canvas whose current datagrams are resent.
		 */
		private final CameraCanvas owner;
		
		ResendTask(CameraCanvas owner) {
			this.owner = owner;
		}
		
		/**
		 * Reads the owner's datagram fields each time it runs, so it sends whatever
		 * negotiateChannel stored there.
		 */
		public void run() {
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(owner.sendDatagram);
				eCAMitTMIDlet.instance.primaryConnection.send(owner.resendDatagram);
			}
			catch (IOException e) {
				System.out.println(e);
			}
		}
	}
	
	/**
	 * Scheduled by probePeer 3000 ms after its request; if the timer has not been cancelled by
	 * then, the wake-up ends awaitReply with a failed result.
	 */
	static class KeepAliveTask extends TimerTask {
		private final CameraCanvas owner;
		
		KeepAliveTask(CameraCanvas owner) {
			this.owner = owner;
		}
		
		public void run() {
			// Sends the 15-byte wake-up datagram to this device.
			owner.sendWakeUp();
		}
	}
	
	/**
	 * Scheduled by requestPeer 2000 ms after its request; the wake-up it sends ends
	 * waitForResponse, which keeps the hex id.
	 */
	static class ProbeTimeoutTask extends TimerTask {
		private final CameraCanvas owner;
		
		ProbeTimeoutTask(CameraCanvas owner) {
			this.owner = owner;
		}
		
		public void run() {
			// Same wake-up as KeepAliveTask; only the loop it ends differs.
			owner.sendWakeUp();
		}
	}
}
