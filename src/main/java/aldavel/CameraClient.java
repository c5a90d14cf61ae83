/*
 * Runs a camera session on its own thread as a polling state machine over UDP datagrams, sent
 * through the shared connection held by the MIDlet instance. Each pass of runState does one step:
 * register with a password-derived message, check the reply, then send keep-alives that each ask
 * for a frame and gather its 288-byte packets into frameBuffer behind a fixed 590-byte head.
 * Complete frames are decoded into an image for ControlCanvas. Power, motion and security requests
 * from the UI only set pending flags, which the stateAfterPower step turns into commands before
 * the next keep-alive. A timer and configure send short datagrams to the app's own port so that a
 * blocked receive returns and the loop can change state.
 */
package aldavel;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Image;

/**
 * run() calls runState in a loop while running is true. The fields below are also written from the
 * TimeoutTask timer thread and from UI calls such as configure and request*, without
 * synchronization.
 */
public class CameraClient extends Thread{
	ControlCanvas display;
	/**
	 * Turned into registration bytes by ByteUtils.transformSeed in sendRegister. It is set from
	 * display.key1 in the constructor and replaced on every configure call.
	 */
	public  String password  = "";
	/**
	 * When true, frames from cameras other than 0xCA/0xCB go straight to Image.createImage. It is
	 * cleared for good if that call throws IllegalArgumentException.
	 */
	public  boolean rawImage;

	/**
	 * runState switches on these values. Values with no case there (for example stateIdle,
	 * stateLoginWait, stateExit and stateUnsupported) leave state unchanged, so the loop keeps
	 * passing over them until configure or another thread sets a new state.
	 */
	static final int stateIdle = 0;
	static final int stateRegister = 1;
	static final int stateLoginSent = 2;
	static final int stateLoginWait = 3;
	static final int stateConnected = 4;
	static final int stateStreamStart = 5;
	static final int stateStreamWait = 6;
	static final int stateRetry = 7;
	static final int stateFrameWait = 8;
	static final int statePasswordError = 9;
	static final int stateConnectFail = 10;
	static final int stateNoSpace = 11;
	static final int stateOffline = 12;
	static final int stateReceiving = 13;
	static final int stateExit = 14;
	static final int stateReceiveFrame = 15;
	static final int stateReconnectDelay = 16;
	static final int stateAfterPower = 17;
	static final int stateIdleWait = 18;
	static final int stateReconnect = 20;
	static final int stateRetryWait = 21;
	static final int stateDone = 22;
	static final int stateUnsupported = 23;
	static final int stateSendFailed = 24;
	static final int statePowerSet = 25;
	static final int stateMotionWait = 26;
	static final int statePowerWait = 27;
	static final int stateMotionDone = 26;
	static final int stateSecurityWait = 28;


	/**
	 * Static, so the fields are shared by every instance. Each send or receive method allocates a
	 * fresh datagram into them and sets them back to null once it is done.
	 */
	static Datagram sendPacket = null;
	static Datagram recvPacket = null;
	/**
	 * Set by the request* methods and cleared when a 0x4F reply arrives or when the stateConnected
	 * step starts a new session.
	 */
	boolean powerPending;
	boolean motionPending;
	boolean securityPending;
	/**
	 * The on/off value that the matching pending command will ask for.
	 */
	boolean powerOn;
	boolean motionOn;
	boolean securityOn;
	/**
	 * Holds the result of the last checkHeader call; 0 means the header passed.
	 */
	int lastErrorCode;
	int slot;
	long baseTime;
	/**
	 * Post-incremented into the createdTime of every command, registration and disconnect, in the
	 * byte order given by swapIntBytes. Keep-alives use randomToken instead.
	 */
	long sequenceCounter;
	/**
	 * Redrawn from random on every pass through stateConnected. checkHeader requires each reply's
	 * modifiedTime to equal its swapped form, so replies from an earlier session fail with -103.
	 */
	long sessionKey;
	/**
	 * Taken from accessedTime of a 0x3E or 0x40 registration reply and echoed in the accessedTime
	 * of every later header.
	 */
	long cameraId;
	long deviceId;
	/**
	 * createdTime of the last keep-alive. receiveFrame only accepts frames that carry the same
	 * value.
	 */
	long randomToken;
	int state;
	/**
	 * Counts frame packets accepted since the last keep-alive. A frame is decoded only when this
	 * equals the packet count in the frame's type field.
	 */
	int frameCount;
	/**
	 * Set by configure and by the timeout task. Every receive-wait state checks it before blocking
	 * and, when it is set, jumps back to stateConnected.
	 */
	boolean reconnectRequested;
	boolean running;
	/**
	 * True from stateStreamStart/stateRetry until disconnect, shutdown or a 0x46 reply. The
	 * request* methods ignore calls while it is false.
	 */
	boolean connected;
	byte commandType;
	/**
	 * The serverUrl in use when the session was opened. disconnect sends here, so the goodbye
	 * reaches the old camera even after configure has replaced serverUrl.
	 */
	String connectedUrl;
	String serverUrl;
	String host;
	/**
	 * Used as an unsigned 16-bit port number.
	 */
	char port;
	byte cameraType;
	
	Random random = new Random();
	PasswordForm passwordForm = null;
	/**
	 * Bytes 0..589 hold the head copied from InitData (452..589 may later be overwritten by
	 * tailData). Frame payload is written from offset 590 onward.
	 */
	byte[] frameBuffer = new byte[8192];
	/**
	 * Receives a copy of all of frameBuffer after each complete frame; imageLength gives the image
	 * length for that frame.
	 */
	public byte[] imageBuffer = new byte[8192];
	public int imageLength;
	byte[] scratch = new byte[64];
	/**
	 * Parse target for checkDatagram, kept apart from the message objects.
	 */
	EntryHeader packetHeader = new EntryHeader();
	Frame frameMessage = new Frame();
	CameraPacket registerMessage = new CameraPacket();
	/**
	 * Shared by sendPowerCommand, receivePowerReply and sendStatusQuery. Fields that a send does
	 * not overwrite go out with whatever the last send or received reply left in the object.
	 */
	PowerPacket powerMessage = new PowerPacket();
	/**
	 * Shared by the motion and security paths. The mode and end values from a received reply stay
	 * in the object and are sent again on the next command.
	 */
	MotionPacket motionMessage = new MotionPacket();
	Record commandMessage = new Record();
	/**
	 * Set on each valid reply and cleared by the timer on each tick. If it is still clear at a
	 * tick, that tick counts as a missed reply.
	 */
	boolean frameReady = false;
	int timeoutCounter;
	Timer timer=null;
	TimeoutTask timeoutTask=null;
	ImageDecoder jpegDecoder = new ImageDecoder();
	Chunk decodeInput = new Chunk();
	/**
	 * Set when the first packet has data[28] and data[29] both equal to 90. It is passed to
	 * ImageDecoder.buildRgb.
	 */
	boolean hasThumbnail;
	/**
	 * Written into options[3] of keep-alives, only for camera type 0xCC.
	 */
	public byte sensorByte = (byte)0x83;
	
	/**
	 * Runs on the Timer thread every 8000 ms, with the first run 8 s after construction. It shares
	 * fields with the client thread without locking.
	 */
	static class TimeoutTask extends TimerTask {
		
		private final CameraClient client;
		
		TimeoutTask(CameraClient client){
			this.client = client;
		}
		public void run() {
			// While not connected, only a registration still waiting for its reply gets a nudge.
			// frameReady is set so that the first tick after connecting is not counted as a miss.
			if (!client.connected) {
				if (client.state == stateLoginSent) {
					// no reply to the registration: wake the receive and register again
					client.reconnectRequested = true;
					client.sendTimeOut();
				}
				client.frameReady = true;
				return;
			}
			// A reply arrived since the last tick, so the miss count starts over.
			if (client.frameReady) {
				client.timeoutCounter = 0;
				client.frameReady = false;
				
			} else {
				// Each miss sends the local "time out" notice so a blocked receive returns.
				// Example: three ticks in a row without a reply (about 24 s) bring the counter to
				// 3, which forces a full reconnect. Fewer misses send the loop to stateAfterPower,
				// which re-sends a pending command or a keep-alive.
				client.timeoutCounter++;
				client.sendTimeOut();
				
				if (client.timeoutCounter >= 3) {
					// showStatus sleeps the calling thread, so this tick blocks the Timer thread
					// for 500 ms.
					client.showStatus("Time out.", 500, false);
					client.timeoutCounter = 0;
					client.reconnectRequested = true;
					client.state = stateConnected;
				} else {
					client.state = stateAfterPower;
				}
			}
		}
	  }	
	
	/**
	 * Starts the timer, loads the fixed head into frameBuffer and calls configure. It then leaves
	 * state at stateConnected, so the first runState pass opens a fresh session.
	 */
	public CameraClient(long baseTime, ControlCanvas display, String host, char port, long deviceId, byte cameraType) {
		this.baseTime = baseTime;
		this.display = display;
		
		running = true;
		sequenceCounter = 0L;
		
		timer = new Timer();
		timeoutTask = new TimeoutTask(this);
		timer.schedule(timeoutTask,8000L,8000L);
		
		// -54, -53 and -52 are the signed byte forms of 0xCA, 0xCB and 0xCC, the same camera types
		// compared elsewhere.
		if(cameraType == -54 || cameraType==-53){
			display.landscape = true;
		} else {
			display.landscape = false;
		}
		
		if(cameraType == -52){
			display.showExtraCommands = true;
		} else {
			display.showExtraCommands = false;
		}
		
		InitData res = new InitData();
		// The first 590 bytes are copied once and never rewritten by frames, except bytes 452..589
		// when tailData is applied.
		System.arraycopy(res.headData, 0, frameBuffer, 0, (590));
		res = null;
		
		passwordForm = new PasswordForm(display);
		password = display.key1;
		
		configure(host, port, deviceId, cameraType ,password);
		// Set again here because configure returns early without touching state when host is null.
		state = stateConnected;
	}
	/**
	 * sleep and yield are static Thread methods, so they pause whichever thread calls, including
	 * the UI or Timer thread.
	 */
	public void showStatus(String message,int sleepMsecond,boolean needsClear){
		display.needsClear = needsClear;
		display.message = message;
		display.repaint();
		try {
			sleep(sleepMsecond);
			yield();
		} catch (InterruptedException ignored) {}
	}
	
	/**
	 * The ExitCamera datagram unblocks a waiting receive. Clearing running then ends the run loop
	 * once the current runState call returns. The running check limits the timer cancel to the
	 * first call.
	 */
	public void shutdown() {
		connected = false;
		sendExitCamera();
		if (running) {
			timer.cancel();
			timeoutTask.cancel();
		}
		running = false;
	}

	public void configure(String host, char port, long deviceId,byte cameraType,String password) {
		
		if(cameraType == -54 || cameraType==-53){
			display.landscape = true;
		} else {
			display.landscape = false;
		}
		
		if(cameraType == -52){
			display.showExtraCommands = true;
		} else {
			display.showExtraCommands = false;
		}
		
		if (host == null) {
			showStatus("Error on Camera IP", 500, true);
			return;
		}
		
		this.host = host;
		this.port = port;
		this.deviceId = deviceId;
		this.cameraType = cameraType;
		this.password = password;
			
		String connectionUrl = "datagram://" + host ;
		
		// Widening the char through Integer prints the port as a decimal number, for example 5000,
		// not as a character.
		Integer integerPort = new Integer(port);
					
		serverUrl = (new StringBuffer(connectionUrl)).append(":").append(integerPort.toString()).toString();
		
		// Makes every receive-wait state give up on its next pass. The ExitCamera notice below
		// ends a receive that is already blocked.
		reconnectRequested = true;
		Datagram datagram = null;
		// wake up a receiver that is blocked waiting for a reply
		if ((((state == stateReceiveFrame?1:0) | (state == stateLoginSent?1:0)) |
				((state == statePowerWait?1:0) | (state == stateMotionWait?1:0)) |((state == stateSecurityWait?1:0))
				 ) != 0){
			sendExitCamera();
		}
		state = stateConnected;
	}
		
		/**
		 * Only records the request, and only while connected. The command is sent on a later
		 * stateAfterPower pass.
		 */
		public void requestPower(boolean state) {
			if ( !connected) {
				return;
			}
			
			powerOn = state;
			powerPending = true;
		}
		
		public void requestMotion(boolean state) {
			if ( !connected) {
				return;
			}
			
			motionOn = state;
			motionPending = true;
		}
		public void requestSecurity(boolean state) {
			if ( !connected) {
				return;
			}
			
			securityOn = state;
			securityPending = true;
		}
		/**
		 * Does one step for the current state and then yields. Blocking receives happen inside the
		 * receive* methods, so a pass can wait for network input.
		 */
		void runState() throws IOException {
			switch (state) {

			case stateRegister:
				showStatus("Registering Camera...", 500, true);
				sendRegister();
				break;

			case stateLoginSent:
				// Checked before blocking, so a configure or a timeout that arrived meanwhile
				// restarts the session instead of waiting for the registration reply.
				if (reconnectRequested) {
					state = stateConnected;
					break;
				}
				receiveConnectReply();
				break;

			// Closes any open session toward connectedUrl, starts a new session key and drops all
			// pending commands. Requests made before a reconnect are therefore lost.
			case stateConnected:
				if (connected) {
					disconnect();
				}
				
				display.mode = 0;
				display.frameData[24]=0;
				
				connectedUrl = serverUrl;
				sessionKey = random.nextInt();
				reconnectRequested = false;
				powerPending = false;
				motionPending = false;
				securityPending = false;
				
				showStatus("Connecting Camera...", 500, true);
				state = stateRegister;
				break;

			case stateStreamStart:
			case stateRetry:
				connected = true;
				timeoutCounter = 0;
				showStatus("Receiving Image...", 200, false);
				state = stateAfterPower;
				break;

			// Failed registration replies go to stateLoginWait, which has no case. The thread
			// stays there until configure sets a new state; the timer does nothing for it because
			// the state is not stateLoginSent.
			case stateStreamWait:
			case stateFrameWait:
			case stateConnectFail:
			case stateNoSpace:
			case stateOffline:
				state = stateLoginWait;
				break;

			// In relay mode the app saves and quits. Otherwise the password form is shown, and
			// stateExit keeps the thread idle until configure restarts the session.
			case statePasswordError:
				if(eCAMitTMIDlet.mainForm.relayMode == true){
					eCAMitTMIDlet.instance.saveAndQuit();
				}
				eCAMitTMIDlet.display.setCurrent(passwordForm);
				state = stateExit;
				break;

			case stateReceiveFrame:
				if (reconnectRequested) {
					state = stateConnected;
					break;
				}
				receiveFrame();
				break;

			// Reached through stateReconnect and stateRetryWait, which the allocation-error paths
			// set. It waits 2 s before reconnecting.
			case stateReconnectDelay:
				try {
					sleep(2000);
				} catch (InterruptedException ignored) {
				}
				state = stateConnected;
				break;

			// Sends at most one item per pass, in priority order: power, then motion, then
			// security, then the keep-alive that requests a frame. Each accepted reply comes back
			// here, so several pending requests go out one after another before frames resume.
			case stateAfterPower:
				if (powerPending) {
					if (powerOn) {
						showStatus("Activating Power Box...", 100, false);
					} else {
						showStatus("Deactivating Power Box...", 100, false);
					}
					
					sendPowerCommand();
					state = statePowerWait;
				} else if (motionPending) {
					if (motionOn) {
						showStatus("Activating Motion...", 100, false);
					} else {
						showStatus("Deactivating Motion...", 100, false);
					}
					// The first send uses version 1; the corrective resend in receiveMotionReply
					// uses 0.
					motionMessage.version = 1;
					sendMotionCommand();
					
					state = stateMotionWait;
				} else if (securityPending) {
					if (securityOn) {
						showStatus("Activating Security...", 100, false);
					} else {
						showStatus("Deactivating Security...", 100, false);
					}
					motionMessage.version = 1;
					sendSecurityCommand();
					
					state = stateSecurityWait;
				} else {

					// frameCount restarts for the new frame. frameReady is set so the next timer
					// tick does not count the gap before the first packet as a miss.
					sendKeepAlive();
					frameReady = true;
					timeoutCounter = 0;
					frameCount = 0;
					state = stateReceiveFrame;
				}
				break;
			// Reached after a decoded frame has been painted, so the next pass asks for another
			// frame.
			case stateIdleWait:
				state = stateAfterPower;
				break;

			case stateReconnect:
				
				state = stateReconnectDelay;
				break;

			case stateRetryWait:
				
				state = stateReconnectDelay;
				break;

			// Send failures reconnect at once, without the 2 s delay.
			case stateDone:
				state = stateConnected;
				break;

			case stateMotionWait:
				if (reconnectRequested) {
					state = stateConnected;
					break;
				}
				receiveMotionReply();
				break;
			case statePowerWait:
				if (reconnectRequested) {
					state = stateConnected;
					break;
				}
				receivePowerReply();
				break;
			case stateSecurityWait:
				if (reconnectRequested) {
					state = stateConnected;
					break;
				}
				receiveSecurityReply();
				break;
			}
			yield();
		}

		// sends a local notice to our own port so a blocking receive returns
		public void sendExitCamera() {
			Datagram sendPacket;
			try {

				// The 10-byte datagram fails every receiver's size check (in receiveFrame
				// checkDatagram returns -201), so its only effect is that the blocked receive
				// returns. The next pass then acts on reconnectRequested or on running.
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(10, "datagram://127.0.0.1:" + eCAMitTMIDlet.instance.port.toString());
				sendPacket.setData("ExitCamera".getBytes(), 0, 10);
				
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
				sendPacket = null;
			} catch (IOException e) {
			}
			
		}

		// sends a local "time out" notice to our own port
		public void sendTimeOut() {
			Datagram sendPacket;
			try {

				// The 8-byte text is matched byte by byte in the frame, power, motion and security
				// receivers. receiveConnectReply drops it for its length and relies on the
				// reconnectRequested flag set by the timer.
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(8, "datagram://127.0.0.1:" + eCAMitTMIDlet.instance.port.toString());
				sendPacket.setData("time out".getBytes(), 0, 8);
				
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
				sendPacket = null;
			} catch (IOException e) {
			}
			
		}

		
		/**
		 * Builds a Record command whose body comes from commandMessage.toBytes(display.mode). On
		 * failure it picks stateReconnect or stateDone like the other senders.
		 */
		public void sendControlCommand() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.A)", 500, true);
				state = stateReconnect;
				return;
			}
			
			commandType = (byte)0x4E;
			
			commandMessage.header.magic1 = (byte)0xA2;
			commandMessage.header.magic2 = (byte)0xAA;
			commandMessage.header.magic3 = cameraType;
			commandMessage.header.magic4 = commandType;
			// Post-increment gives each message its own sequence value.
			commandMessage.header.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			commandMessage.header.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			commandMessage.header.accessedTime = cameraId;
			commandMessage.header.attrA = (byte)random.nextInt();
			commandMessage.header.attrB = (byte)random.nextInt();
			// Filled after the other header fields, which headerChecksum reads from the same
			// header. checkHeader recomputes the checksum the same way on replies.
			commandMessage.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(commandMessage. header));
			commandMessage.tagA = 0;
			commandMessage.typeCode = 0xF;
			commandMessage.timestamp = ByteUtils.swapIntBytes(deviceId);
			
			outData = commandMessage.toBytes(display.mode);
            sendPacket.setData(outData, 0, commandMessage.length());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.D)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
		}
		
		/**
		 * Sends the power on/off command. The reply is read by receivePowerReply in
		 * statePowerWait.
		 */
		public void sendPowerCommand() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.A)", 500, true);
				state = stateReconnect;
				return;
			}
			
			commandType = (byte)0x4E;
			
			powerMessage.header.magic1 = (byte)0xA2;
			powerMessage.header.magic2 = (byte)0xAA;
			powerMessage.header.magic3 = cameraType;
			powerMessage.header.magic4 = commandType;
			powerMessage.header.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			powerMessage.header.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			powerMessage.header.accessedTime = cameraId;
			powerMessage.header.attrA = (byte)random.nextInt();
			powerMessage.header.attrB = (byte)random.nextInt();
			powerMessage.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(powerMessage. header));
			powerMessage.flagB = 0x0;
			
			powerMessage.code = (byte)0xA;
			powerMessage.saltBytes[0] = (byte)0x0A;
			powerMessage.saltBytes[1] = (byte)0x14;
			powerMessage.saltBytes[2] = (byte)0x1E;
			// The sum wraps as a byte; here 0x0A + 0x14 + 0x1E = 60.
			powerMessage.saltSum = (byte)(powerMessage.saltBytes[0] + powerMessage.saltBytes[1] + powerMessage.saltBytes[2]);
			
			if (powerOn) {
				powerMessage.powerState = 1;
				} else {
					powerMessage.powerState = 0;
				}
			
			powerMessage.deviceId = ByteUtils.swapIntBytes(deviceId);
			
			outData = powerMessage.toBytes();
            sendPacket.setData(outData, 0, powerMessage.getSize());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.D)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
		}
		
		/**
		 * An IOException from receive returns with state unchanged, so the next pass waits again.
		 */
		public void receivePowerReply() {
			byte[] data;
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.B)", 500, true);
				state = stateReconnect;
				return;
			}
			
			try {
				
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException e) {
				recvPacket = null;
				return;
			}
			
			// local "time out" notice from the timeout task
			if (recvPacket.getLength() == 8) {
				data = recvPacket.getData();
				
				if (data[0] == 't' && data[1] == 'i' && data[2] == 'm' && data[3] == 'e' && data[4] == ' ' && data[5] == 'o' && data[6] == 'u' && data[7] == 't') {
					if (connected) {
						state = stateAfterPower;
					} else {
						state = stateConnected;
					}
				}
				
				recvPacket = null;
				return;
			}

			// Only 64-byte replies are parsed; any other length is dropped and the state stays in
			// the wait.
			if (recvPacket.getLength() != 64) {
				recvPacket = null;
				return;
			}
			
			powerMessage.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;
			
			lastErrorCode = checkHeader(powerMessage.header);
			
			// A bad header keeps statePowerWait, so the next pass receives again.
			if (lastErrorCode != 0) {
				return;
			}
			
			// 0x4F completes the request. 0x46 ends the session and reconnects. Any other value
			// leaves the client waiting.
			if (powerMessage.header.magic4 == 0x4F) {
					frameReady = true;
					timeoutCounter = 0;
					state = stateAfterPower;
					powerPending = false;
					
					if (powerOn) {
						showStatus("Activate Power Box.OK", 500, false);
					} else {
						showStatus("Deactivate Power Box.OK", 500, false);
					}
			} else if (powerMessage.header.magic4 == 0x46) {
				state = stateConnected;
				connected = false;
			}
		}
		
		/**
		 * Uses a 160-byte layout with magic1 0xA5. mode and version are not written here; they go
		 * out with whatever values motionMessage holds.
		 */
		public void sendMotionCommand() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(160, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.A)", 500, true);
				state = stateReconnect;
				return;
			}
			
			motionMessage.kind = 5;
			commandType = (byte)0x4E;
			
			motionMessage.header.magic1 = (byte)0xA5;
			motionMessage.header.magic2 = (byte)0xAA;
			motionMessage.header.magic3 = cameraType;
			motionMessage.header.magic4 = commandType;
			motionMessage.header.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			motionMessage.header.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			motionMessage.header.accessedTime = cameraId;
			motionMessage.header.attrA = (byte)random.nextInt();
			motionMessage.header.attrB = (byte)random.nextInt();
			motionMessage.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(motionMessage. header));
			

			motionMessage.deviceId = ByteUtils.swapIntBytes(deviceId);
			motionMessage.limit = ByteUtils.packShort((byte)0, (byte)0);
			motionMessage.end = 0;
			
			outData = motionMessage.toBytes();
            sendPacket.setData(outData, 0, motionMessage.getSize());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.D)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
		}
		
		public void receiveMotionReply() {
			byte[] data;
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(160);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.B)", 500, true);
				state = stateReconnect;
				return;
			}
			
			try {
				
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException e) {
				recvPacket = null;
				return;
			}
			
			if (recvPacket.getLength() == 8) {
				data = recvPacket.getData();
				
				if (data[0] == 't' && data[1] == 'i' && data[2] == 'm' && data[3] == 'e' && data[4] == ' ' && data[5] == 'o' && data[6] == 'u' && data[7] == 't') {
					if (connected) {
						state = stateAfterPower;
					} else {
						state = stateConnected;
					}
				}
				
				recvPacket = null;
				return;
			}

			if (recvPacket.getLength() != 160) {
				recvPacket = null;
				return;
			}
			
			motionMessage.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;
			
			lastErrorCode = checkHeader(motionMessage.header);
			
			if (lastErrorCode != 0) {
				return;
			}

			// Example: motionOn is true and the reply reports mode 0, so cmp 1 does not match.
			// mode is then set to 1 with version 0 and the command is resent while the client
			// stays in stateMotionWait. Because motionPending is already cleared, a timeout here
			// does not repeat the request.
			if (motionMessage.header.magic4 == 0x4F) {
					frameReady = true;
					timeoutCounter = 0;
					state = stateAfterPower;
					motionPending = false;
					int cmp;
					if (motionOn) {
						cmp = 1;
					} else {
						cmp = 0;
					}
					if (motionMessage.mode == cmp) {
						if (motionOn) {
							showStatus("Activate Motion.OK", 500, false);
						} else {
							showStatus("Deactivate Motion.OK", 500, false);
						}
					} else {
						if (motionOn) {
							cmp = 1;
						} else {
							cmp = 0;
						}
						motionMessage.mode = (byte)cmp;
						motionMessage.version = 0;
						sendMotionCommand();
						state = stateMotionWait;
					}
			} else if (motionMessage.header.magic4 == 0x46) {
				state = stateConnected;
				connected = false;
			}
		}
	

		/**
		 * Same layout as the motion command. The security setting travels in end: 0 for on,
		 * (byte)0xAA for off.
		 */
		public void sendSecurityCommand() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(160, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.A)", 500, true);
				state = stateReconnect;
				return;
			}
			
			motionMessage.kind = 5;
			commandType = (byte)0x4E;
			
			motionMessage.header.magic1 = (byte)0xA5;
			motionMessage.header.magic2 = (byte)0xAA;
			motionMessage.header.magic3 = cameraType;
			motionMessage.header.magic4 = commandType;
			motionMessage.header.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			motionMessage.header.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			motionMessage.header.accessedTime = cameraId;
			motionMessage.header.attrA = (byte)random.nextInt();
			motionMessage.header.attrB = (byte)random.nextInt();
			motionMessage.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(motionMessage. header));
			
			motionMessage.deviceId = ByteUtils.swapIntBytes(deviceId);
			motionMessage.limit = ByteUtils.packShort((byte)0, (byte)0);
			
			if (securityOn) {
				motionMessage.end = 0;
			} else {
				motionMessage.end = (byte)0xAA;
			}
			
			
			outData = motionMessage.toBytes();
            sendPacket.setData(outData, 0, motionMessage.getSize());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.D)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
		}
		
		public void receiveSecurityReply() {
			byte[] data;
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(160);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.B)", 500, true);
				state = stateReconnect;
				return;
			}
			
			try {
				
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException e) {
				recvPacket = null;
				return;
			}
			
			if (recvPacket.getLength() == 8) {
				data = recvPacket.getData();
				
				if (data[0] == 't' && data[1] == 'i' && data[2] == 'm' && data[3] == 'e' && data[4] == ' ' && data[5] == 'o' && data[6] == 'u' && data[7] == 't') {
					if (connected) {
						state = stateAfterPower;
					} else {
						state = stateConnected;
					}
				}
				
				recvPacket = null;
				return;
			}

			if (recvPacket.getLength() != 160) {
				recvPacket = null;
				return;
			}
			
			motionMessage.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;
			
			lastErrorCode = checkHeader(motionMessage.header);
			
			if (lastErrorCode != 0) {
				return;
			}
			
			if (motionMessage.header.magic4 == 0x4F) {
					frameReady = true;
					timeoutCounter = 0;
					state = stateAfterPower;
					securityPending = false;
					int cmp;
					if (securityOn) {
						cmp = 0;
					} else {
						cmp = (byte)0xAA;
					}
					// Same confirm-or-resend scheme as the motion reply, comparing end with the
					// value securityOn expects.
					if (motionMessage.end == cmp) {
						if (securityOn) {
							showStatus("Activate Security.OK", 500, false);
						} else {
							showStatus("Deactivate Security.OK", 500, false);
						}
					} else {
						if (securityOn) {
							cmp = 0;
						} else {
							cmp = (byte)0xAA;
						}
						motionMessage.end = (byte)cmp;
						motionMessage.version = 0;
						sendSecurityCommand();
						state = stateSecurityWait;
					}
			} else if (motionMessage.header.magic4 == 0x46) {
				state = stateConnected;
				connected = false;
			}
		}
	
		/**
		 * Opens a session: accessedTime is 0 because cameraId is not known yet, and the password
		 * bytes are worked into the message by transformSeed. Only a successful send moves to
		 * stateLoginSent.
		 */
		public void sendRegister() {
			int i;
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.A)", 500, true);
				state = stateReconnect;
				return;
			}
			
			byte commandID = (byte)0x3D;
			commandType = commandID;
			
			registerMessage.idBlock.magic1 = (byte)0xA2;
			registerMessage.idBlock.magic2 = (byte)0xAA;
			registerMessage.idBlock.magic3 = cameraType;
			registerMessage.idBlock.magic4 = commandType;
			registerMessage.idBlock.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			registerMessage.idBlock.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			registerMessage.idBlock.accessedTime = 0L;
			registerMessage.idBlock.attrA = (byte)random.nextInt();
			registerMessage.idBlock.attrB = (byte)random.nextInt();
			registerMessage.idBlock.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(registerMessage. idBlock));
			
			// Four random bytes go in before transformSeed, which receives the whole message.
			for (i = 0; i < 4; ++i) {
				registerMessage.checksum[i] = (byte)random.nextInt();
			}
			
			registerMessage.sessionId = ByteUtils.swapIntBytes(deviceId);
			
			byte[] bPassword = password.getBytes();
			ByteUtils.transformSeed(bPassword, registerMessage);
			
			outData = registerMessage.toBytes();
            sendPacket.setData(outData, 0, registerMessage.getLength());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.A)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
			state = stateLoginSent;
		}

		/**
		 * Reads the registration reply and picks the next state from magic4. There is no "time
		 * out" check here; such a notice fails the 64-byte size test instead.
		 */
		public void receiveConnectReply() {
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.B)", 500, true);
				state = stateReconnect;
				return;
			}
			
			try {
				
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException e) {
				recvPacket = null;
				return;
			}
			
			if (recvPacket.getLength() != 64) {
				recvPacket = null;
				return;
			}
			
			registerMessage.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;
			
			lastErrorCode = checkHeader(registerMessage.idBlock);
			
			// A reply that fails the header check triggers a fresh registration with a new
			// sequence value.
			if (lastErrorCode != 0) {
				state = stateRegister;
				return;
			}

			// statusBlock mode 1 with stage below 2 is rejected. stateUnsupported has no case, so
			// the thread idles until configure.
			if(((registerMessage.statusBlock.mode == 1) && (registerMessage.statusBlock.stage < 2))){
				showStatus("Camera firmware unsupport.", 2000, true);
				state = stateUnsupported;
				return;
			}
			
			// An unknown magic4 leaves stateLoginSent, so the next pass waits for another reply.
			switch (registerMessage.idBlock.magic4) {
			case (byte)0x3E:
				showStatus("Connection Success.", 100, true);
				cameraId = registerMessage.idBlock.accessedTime;
				state = stateStreamStart;
				break;

			case (byte)0x3F:
				showStatus("Connection Fail.", 100, true);
				state = stateStreamWait;
				break;

			case (byte)0x40:
				showStatus("Connection Success.", 100, true);
				cameraId = registerMessage.idBlock.accessedTime;
				state = stateRetry;
				break;

			case (byte)0x41:
				showStatus("Connection Fail.", 100, true);
				state = stateFrameWait;
				break;

			case (byte)0x42:
				showStatus("Password Error.", 100, true);
				state = statePasswordError;
				break;

			case (byte)0x43:
				showStatus("Connection Fail.", 100, true);
				state = stateConnectFail;
				break;

			case (byte)0x44:
				showStatus("Connection Fail. No More Space", 100, true);
				state = stateNoSpace;
				break;

			case (byte)0x45:
				showStatus("Connection Fail.", 100, true);
				state = stateOffline;
				break;
			}
		}


		/**
		 * Asks the camera for a frame. It reuses registerMessage, so fields not written here keep
		 * values from the registration exchange.
		 */
		public void sendKeepAlive() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.D)", 500, true);
				state = stateReconnect;
				return;
			}
			
			commandType = (byte)0x48;
			// Masking keeps the value as an unsigned 32-bit number; nextInt -1 becomes 4294967295.
			// It is stored without byte swapping because receiveFrame compares createdTime
			// directly.
			randomToken = (long)(random.nextInt() & 0xFFFFFFFFL);
			
			registerMessage.idBlock.magic1 = (byte)0xA2;
			registerMessage.idBlock.magic2 = (byte)0xAA;
			registerMessage.idBlock.magic3 = cameraType;
			registerMessage.idBlock.magic4 = commandType;
			registerMessage.idBlock.createdTime = randomToken;
			registerMessage.idBlock.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			registerMessage.idBlock.accessedTime = cameraId;
			registerMessage.idBlock.attrA = (byte)random.nextLong();
			registerMessage.idBlock.attrB = (byte)random.nextLong();
			registerMessage.idBlock.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(registerMessage. idBlock));
			
			// 0x48 (72) and 0x42 (66) are the same values receiveFrame accepts in body.flag.
			if(this.cameraType == (byte)0xCa || this.cameraType == (byte)0xCB){
				registerMessage.checksum[0] = (byte)0x48;
			}else{
				registerMessage.checksum[0] = (byte)0x42;
			}
			
			if( this.cameraType == (byte)0xCC){
				registerMessage.options[3] = this.sensorByte;
			}
		
			registerMessage.checksum[1] = (byte)0x99;
			registerMessage.checksum[2] = (byte)0x00;
			registerMessage.checksum[3] = (byte)0x50;
			
			registerMessage.sessionId = ByteUtils.swapIntBytes(deviceId);
			
			outData = registerMessage.toBytes();
            sendPacket.setData(outData, 0, registerMessage.getLength());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.D)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}

			sendPacket = null;
		}


		/**
		 * Returns true whatever the running flag holds.
		 */
		public boolean isRunning() {
			return true;
		}


		/**
		 * Sends the 0x4B message to connectedUrl and clears connected only when the send succeeds.
		 */
		public void disconnect() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, connectedUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.E)", 500, true);
				state = stateReconnect;
				return;
			}
			
			commandType = (byte)0x4B;
			
			registerMessage.idBlock.magic1 = (byte)0xA2;
			registerMessage.idBlock.magic2 = (byte)0xAA;
			registerMessage.idBlock.magic3 = cameraType;
			registerMessage.idBlock.magic4 = commandType;
			registerMessage.idBlock.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			registerMessage.idBlock.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			registerMessage.idBlock.accessedTime = cameraId;
			registerMessage.idBlock.attrA = (byte)random.nextInt();
			registerMessage.idBlock.attrB = (byte)random.nextInt();
			registerMessage.idBlock.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(registerMessage. idBlock));
			registerMessage.sessionId = ByteUtils.swapIntBytes(deviceId);
			
			outData = registerMessage.toBytes();
            sendPacket.setData(outData, 0, registerMessage.getLength());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-2.E)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}
			
			showStatus("Camera Off Line.", 200, true);
			sendPacket = null;
			connected = false;
		}

		
		
		/**
		 * Accepts one 288-byte frame packet per call after a chain of checks, then places its
		 * payload in frameBuffer by packet index.
		 */
		public void receiveFrame() {
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(288);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.F)", 500, true);
				state = stateReconnect;
				return;
			}
			
			try {
				
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException e) {
				recvPacket = null;
				return;
			}
			
			if (recvPacket.getLength() == 8) {
				byte[] data = recvPacket.getData();
				
				if (data[0] == 't' && data[1] == 'i' && data[2] == 'm' && data[3] == 'e' && data[4] == ' ' && data[5] == 'o' && data[6] == 'u' && data[7] == 't') {
					if (connected) {
						state = stateAfterPower;
					} else {
						state = stateConnected;
					}
				}
				
				recvPacket = null;
				return;
			}

			// Other lengths go to checkDatagram. Only an empty datagram (-200) forces a reconnect.
			if (recvPacket.getLength() != 288) {
				if (checkDatagram(recvPacket) == -200) {
					state = stateConnected;
				}
				
				recvPacket = null;
				return;
			}
			
			frameMessage.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;
			
			lastErrorCode = checkHeader(frameMessage.header);
			
			if (lastErrorCode != 0) {
				return;
			}

			if (frameMessage.body.extra[0] !=  (byte)0x99 | frameMessage.body.extra[1] != (byte)0x99) {
				return;
			}
			
			if (frameMessage.header.magic4 != 71) {
				return;
			}
			
			if (frameMessage.body.flag != 66 && frameMessage.body.flag != 72) {
				return;
			}
			
			// body.id is later used as the image length. Capping it at 7168 keeps 590 + 7168 - 66
			// = 7692 inside the 8192-byte buffers.
			if (frameMessage.body.id > (7 * 1024)) {
				return;
			}
			
			// only accept frames answering the last keep-alive
			if (frameMessage.header.createdTime != randomToken) {
				return;
			}
			
			
				frameReady = true;
				timeoutCounter = 0;
				frameCount++;
				
				int offset = 0;
				int length = 0;
				
				int destOffset = 0;
				
				// Packet 1: its first 64 data bytes go to display.frameData, and the rest go to
				// offset 590 of frameBuffer. That is 192 bytes for 0xCA/0xCB, or 190 after
				// skipping 2 more bytes for other types.
				if (frameMessage.flags == 1) {
					System.arraycopy(frameMessage.data, 0, display.frameData, 0, 64);
					
					if(this.cameraType == (byte)0xCA || this.cameraType == (byte)0xCB){
						offset = 64;
						length = 192;
						destOffset = 590;
					} else {
						offset = 64 + 2;
						length = 190;
						destOffset = 590;
					}
					System.arraycopy(frameMessage.data, offset, frameBuffer, destOffset, length);
					hasThumbnail = false;
					if (frameMessage.data[29] == 90 && frameMessage.data[28] == 90) {
						hasThumbnail = true;
						System.arraycopy(InitData.tailData, 0, frameBuffer, 452, 138);
					}
				} else if (frameMessage.flags > 1 && frameMessage.flags <= frameMessage.type) {
					offset = 0;
					length = 256;
					if( this.cameraType == (byte)0xCA || this.cameraType == (byte)0xCB){
						destOffset = 590 + 192 + ((frameMessage.flags - 2) * 256);
					} else {
						destOffset = 590 + 190 + ((frameMessage.flags - 2) * 256);
					}
					if (destOffset < 0 || destOffset > frameBuffer.length - length) {
						return;
					}
					System.arraycopy(frameMessage.data, offset, frameBuffer, destOffset, length);
				}
				
				// Decodes only if every packet of the set arrived. Example: type 4 with packets
				// 1..4 accepted gives frameCount 4 and a decode. If one packet was lost,
				// frameCount is 3 and the frame is requested again.
				if (frameMessage.flags == frameMessage.type) {
					
					if (frameCount == frameMessage.type) {
						// Cleared before decoding so the wait below ends only after the canvas has
						// painted the new image.
						display.painted = false;
						decodeFrame();
						// wait until the display has drawn the new frame
						while (!display.painted) {
							yield();
						}
						System.gc();
						state = stateIdleWait;
					} else {
						if (connected) {
							state = stateAfterPower;
						} else {
							state = stateConnected;
						}
					}
				}
			
				
		}

		
		/**
		 * Reuses powerMessage with flagB 1, where the power command uses 0. powerState and the
		 * salt fields go out as they were left.
		 */
		public void sendStatusQuery() {
			byte[] outData;
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(64, serverUrl);
			} catch (IOException e) {
				showStatus("UDP Alloc Error(-1.I)", 500, true);
				state = stateReconnect;
				return;
			}
			
			commandType = (byte)0x4E;
			
			powerMessage.code = (byte)0xA;
			powerMessage.flagB = 1;
			
			powerMessage.header.magic1 = (byte)0xA2;
			powerMessage.header.magic2 = (byte)0xAA;
			powerMessage.header.magic3 = cameraType;
			powerMessage.header.magic4 = commandType;
			powerMessage.header.createdTime = ByteUtils.swapIntBytes(sequenceCounter++);
			powerMessage.header.modifiedTime = ByteUtils.swapIntBytes(sessionKey);
			powerMessage.header.accessedTime = cameraId;
			powerMessage.header.attrA = (byte)random.nextInt();
			powerMessage.header.attrB = (byte)random.nextInt();
			powerMessage.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(powerMessage. header));
			powerMessage.deviceId = ByteUtils.swapIntBytes(deviceId);
			
			outData = powerMessage.toBytes();
            sendPacket.setData(outData, 0, powerMessage.getSize());
			
			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException e) {
				showStatus("UDP Send Error(-1.J)", 500, true);
				sendPacket = null;
				state = stateDone;
				return;
			}
			
			sendPacket = null;
		}
		
		
		
		/**
		 * Result codes: -200 for an empty datagram, -201 for one shorter than 22 bytes (too short
		 * to parse a header), -202 for a failed header check, -204 for magic4 0x46, -203 for 0x4C,
		 * and 0 otherwise.
		 */
		public int checkDatagram(Datagram datagram) {
			if (datagram.getLength() == 0) {
				return -200;
			}
			
			if (datagram.getLength() < 22) {
				return -201;
			}
			
			packetHeader.fromBytes(datagram.getData(), 0);
			lastErrorCode = checkHeader(packetHeader);
			
			if (lastErrorCode != 0) {
				return -202;
			}
			
			switch (packetHeader.magic4) {
			case 0x46:
				return -204;
				
				
			case 0x4C:
				return -203;
			}
			
			return 0;
		}
		
		
		/**
		 * Checks run in order and the first failure decides the code. magic1 and magic4 are not
		 * checked here.
		 */
		public int checkHeader(EntryHeader header) {
			if (header.magic2 != (byte)0xAA) {
				return -100;
			}
			
			if (header.magic3 != cameraType) {
				return -101;
			}
			
			if (ByteUtils.headerChecksum(header) != ByteUtils.swapIntBytes(header.changedTime)) {
				return -102;
			}
			
			if (header.modifiedTime != ByteUtils.swapIntBytes(sessionKey)) {
				return -103;
			}
			
			return 0;
		}
		
		/**
		 * For 0xCA/0xCB the platform decoder reads id - 64 bytes from offset 590. For other types
		 * the image starts at offset 0 and includes the 590-byte head; for example id 3000 gives
		 * 3000 + 590 - 66 = 3524 bytes.
		 */
		public void decodeFrame() {
		    try{
		        System.arraycopy(frameBuffer, 0, imageBuffer, 0, frameBuffer.length);
		        if(this.cameraType == (byte)0xCA || this.cameraType == (byte)0xCB){
		            imageLength = (int)(frameMessage.body.id - 64);
		            display.sourceImage = Image.createImage(frameBuffer, 590, (int)(frameMessage.body.id - 64));
		        } else {
		            imageLength = (int)(frameMessage.body.id + 590 - 64 - 2);
		            if(rawImage){
		                display.sourceImage = Image.createImage(frameBuffer, 0, (int)(frameMessage.body.id + 590 - 64 - 2));
		            } else {
		                if (!decodeImage()) {
		                    return;
		                }
		            }
		        }
		        display.message = "";
		        display.needsClear = false;
		        display.repaint();
		    }catch(IllegalArgumentException e){
		        String error = "reeor="+e.toString();
		        String str1 = error.substring(0,20);
		        String str2 = error.substring(21);
		        
		        showStatus(str1,10000,true);
		        showStatus(str2,10000,true);
		        rawImage = false;
                if (!decodeImage()) {
                    return;
                }
                display.message = "";
                display.needsClear = false;
                display.repaint();
		    }
			System.gc(); 
		}
		
		/**
		 * Feeds frameBuffer from offset 0 with the same length as the raw path. The result is
		 * always a 160x120 RGB image. On false, display.sourceImage keeps its previous image.
		 */
		private boolean decodeImage() {
			decodeInput.data = frameBuffer;
			decodeInput.offset = 0;
			decodeInput.length = (int)(frameMessage.body.id + 590 - 64 - 2);
			
			if (jpegDecoder.decode(decodeInput)) {
				if (jpegDecoder.buildRgb(display.flipped, hasThumbnail)) {
					display.sourceImage = Image.createRGBImage(jpegDecoder.pixels, 160, 120, false);
					return true;
				}
				return false;
			}
			
			return false;
		}
	
	
	/**
	 * An IOException from a step is ignored, so the same state is tried again on the next pass.
	 * The loop ends once shutdown clears running.
	 */
	@Override
	public void run() {
		while (running) {
			
			try {
				runState();
			} catch (IOException ignored) {}
		}
	}

}
