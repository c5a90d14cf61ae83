package aldavel;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Image;

public class CameraLinkThread extends Thread {

    /**
     * Names for the values of `state`. step(), the send and receive methods and the timer task
     * assign and compare the bare numbers, so 4 means STATE_CONNECT, 15 STATE_DATA_RECEIVE and 17
     * STATE_DATA_LOOP, and so on.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_HELLO_SEND = 1;
    static final int STATE_HELLO_WAIT = 2;
    static final int STATE_RESET = 3;
    static final int STATE_CONNECT = 4;
    static final int STATE_HELLO_ACCEPTED = 5;
    static final int STATE_HELLO_REFUSED = 6;
    static final int STATE_EXIT_WAIT = 7;
    static final int STATE_TIMEOUT_WAIT = 8;
    static final int STATE_SCREEN_SHOW = 9;
    static final int STATE_WAIT_A = 10;
    static final int STATE_WAIT_B = 11;
    static final int STATE_WAIT_C = 12;
    static final int STATE_WAIT_D = 13;
    static final int STATE_WAIT_MAIN = 14;
    static final int STATE_DATA_RECEIVE = 15;
    static final int STATE_DELAY = 16;
    static final int STATE_DATA_LOOP = 17;
    static final int STATE_DONE = 18;
    static final int STATE_ERROR_SEND = 20;
    static final int STATE_ERROR_RECEIVE = 21;
    static final int STATE_SEND_FAILED = 22;
    static final int STATE_FAULT = 23;
    static final int STATE_RETRY = 24;
    static final int STATE_POWER_DONE = 25;
    static final int STATE_SECURITY_DONE = 26;
    static final int STATE_POWER_SEND = 27;
    static final int STATE_SECURITY_SEND = 28;
    static final int STATE_MOTION_SEND = 29;
    /**
     * Static, so they are shared by every instance. sendExitCommand, sendTimeoutNotice, sendInit
     * and sendSettings declare locals of the same name, so only the other send methods touch this
     * field. Every path nulls it after use.
     */
    static Datagram sendDatagram = null;
    static Datagram receiveDatagram = null;
    CameraCanvas canvas;
    /**
     * Key passed to connect(); sendHello mixes its bytes into the hello packet through
     * ByteUtils.transformSeed.
     */
    public String password = "";
    /**
     * When true, buildImage first hands the raw buffer to Image.createImage. buildImage clears it
     * for good as soon as that throws IllegalArgumentException, and the RGB decoder is used from
     * then on.
     */
    public boolean useDirectImage;
    /**
     * Set by requestPower/requestSecurity/requestMotion while connected. State 17 sends them one
     * per round, power first, then security, then motion, and only then a frame request. Each flag
     * is cleared by its acknowledgement (command 79) or by the reset in state 4.
     */
    boolean pendingPower;
    boolean pendingSecurity;
    boolean pendingMotion;
    /**
     * Desired on/off values carried by the next power, security or motion command.
     */
    boolean powerOn;
    boolean securityOn;
    boolean motionOn;
    /**
     * Result of the last validatePacket call; 0 means the header was accepted.
     */
    int validationCode;
    int lastError;
    long sessionId;
    /**
     * Command sequence number. Every command increments it and writes it byte-swapped into
     * createdTime; frame requests put randomToken there instead.
     */
    long packetSeq;
    /**
     * New random int drawn on every reset (state 4). Each outgoing header carries it byte-swapped
     * in modifiedTime, and validatePacket returns -103 for replies that do not echo it, so replies
     * meant for an earlier connection are ignored.
     */
    long randomNonce;
    /**
     * accessedTime from an accepted hello reply (codes 62 or 64), echoed in accessedTime of every
     * later command header. The hello itself sends 0 there.
     */
    long lastReplyValue;
    long deviceNumber;
    /**
     * Unsigned 32-bit value masked from a random int. receiveData drops any data packet whose
     * createdTime differs, so packets left over from an earlier frame request are not mixed into
     * the current frame.
     */
    long randomToken;
    int state;
    /**
     * Count of accepted data packets since the last frame request. It is compared with the packet
     * total when the last-numbered packet arrives, to tell a complete frame from one with gaps.
     */
    int packetCount;
    /**
     * Set by connect() and by the timer task. Each receiving state (2, 15, 27, 28, 29) checks it
     * before blocking and jumps to state 4 instead, which clears it again.
     */
    boolean abortRequested;
    boolean running;
    /**
     * True from an accepted hello until the next reset. It gates the request methods and switches
     * the timer task between hello-retry and data-timeout behaviour.
     */
    boolean connected;
    byte commandCode;
    /**
     * Snapshot of the destination taken in state 4. If connect() changes destinationUrl while a
     * session is up, sendSlotAck still addresses the camera that session was talking to.
     */
    String sendUrl;
    long sendDeviceNumber;
    byte sendVariant;
    String destinationUrl;
    String host;
    /**
     * Held as a char because its unsigned 16-bit range matches UDP ports 0–65535. connect() widens
     * it to an int for the URL.
     */
    char port;
    byte protocolVariant;
    Random random = new Random();
    PasswordForm passwordForm = null;
    /**
     * 12288-byte frame assembly area. Bytes 0..589 (0x24e) come from InitData.headData; packet 1
     * fills from 590, and packets 2 and up follow in 256-byte blocks from 0x30c (780) or 0x30e
     * (782), depending on the variant.
     */
    byte[] frameBuffer = new byte[0x3000];
    /**
     * Copy of the whole frameBuffer taken by buildImage at each completed frame, with frameLength
     * giving the meaningful length.
     */
    public byte[] frameCopy = new byte[0x3000];
    public int frameLength;
    byte scratch[] = new byte[64];
    /**
     * Header parser used only by validateDatagram for datagrams of unexpected size.
     */
    EntryHeader replyParser = new EntryHeader();
    /**
     * Parses 288-byte data packets. `flags` is used as the packet number (1 to `type`), `type` as
     * the packet count of the frame, body.id as the frame size and body.flag as the variant
     * marker.
     */
    Frame dataPacketParser = new Frame();
    /**
     * Reused for hello, frame requests and the slot acknowledgement, and overwritten by incoming
     * hello replies. Its checksum[2] and checksum[3] also hold a big-endian pacing value that
     * frame requests carry; timeouts and computeRtt change it, and counters[] stores it per slot.
     */
    CameraPacket outgoingPacket = new CameraPacket();
    PowerPacket statusPacket = new PowerPacket();
    MotionPacket motionPacket = new MotionPacket();
    Record commandPacket = new Record();
    SettingsPacket settingsPacket = new SettingsPacket();
    InitData initBuffer = new InitData();
    /**
     * Liveness flag. Any accepted reply sets it; while connected the timer task clears it each
     * tick, and three ticks in a row without it count as a timeout.
     */
    boolean replyReceived = false;
    int timeoutCount;
    Timer timer = null;
    TimeoutTask timeoutTask = null;
    ImageDecoder decoder = new ImageDecoder();
    Chunk decodeParams = new Chunk();
    /**
     * firstFrame makes the first frame request after connect() start with pacing value 6.
     * firstValueSent makes the first timeout in receiveData reload the stored counter for this
     * slot instead of multiplying the current value.
     */
    boolean firstFrame = true;
    boolean firstValueSent = true;
    /**
     * Passed to computeRtt to choose between the shrink rule and the averaging rule.
     */
    boolean packetDone;
    /**
     * slot indexes the MIDlet's counters[] where the pacing value is saved. slotIndex is a copy
     * taken at each frame request; sendSlotAck uses it to store the value under the slot of the
     * session being closed.
     */
    int slot;
    int slotIndex;
    /**
     * Previous computeRtt result, starting at 10, used by its averaging branch.
     */
    int lastRtt;
    /**
     * Set when packet 1 carries 90 in payload bytes 28 and 29; the tail template is then inserted
     * and buildRgb is told about it.
     */
    boolean hasSpecialTail;
    /**
     * Written into options[3] of frame requests only for variant -52.
     */
    public byte tailMarker;

    /**
     * Builds the link and queues connection setup; nothing goes on the network until the thread is
     * started and step() reaches state 4.
     */
    public CameraLinkThread(long session, CameraCanvas cameraCanvas, String hostAddress,
            char hostPort, long cameraNumber, byte variant, int slotNumber) {
        lastRtt = 10;
        tailMarker = -125;
        sessionId = session;
        canvas = cameraCanvas;
        running = true;
        packetSeq = 0L;
        passwordForm = new PasswordForm(cameraCanvas);
        timer = new Timer();
        timeoutTask = new TimeoutTask(this);
        // First fire after 4 s, then every 4 s, on the Timer's own thread.
        timer.schedule(timeoutTask, 4000L, 4000L);
        // Variants -54 and -53 show the pointer panel, and -52 turns on calibration mode.
        // connect() repeats this so that later reconnects update the canvas too.
        if (variant == -54 || variant == -53) {
            cameraCanvas.showPointerPanel = true;
        } else {
            cameraCanvas.showPointerPanel = false;
        }
        if (variant == -52) {
            cameraCanvas.calibrationMode = true;
        } else {
            cameraCanvas.calibrationMode = false;
        }
        // Seeds the fixed 590-byte lead-in that every assembled frame starts with. Packets only
        // write from offset 590 on, except the optional tail block.
        System.arraycopy(InitData.headData, 0, frameBuffer, 0, 0x24e);
        initBuffer = null;
        password = "";
        // connect() ends with state 4, so the first step() call resets and sends the hello.
        connect(hostAddress, hostPort, cameraNumber, variant, password, slotNumber);
    }

    /**
     * Shows a status line and then sleeps the calling thread for delayMs. Because the timer task
     * calls it too, these delays also pace the state machine and can hold up the timer thread.
     */
    public void showMessage(String message, int delayMs, boolean redraw) {
        canvas.needsRedraw = redraw;
        canvas.statusMessage = message;
        canvas.repaint();
        try {
            sleep(delayMs);
            yield();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops the link: clears connected, posts an ExitCamera datagram, cancels the timer and stores
     * the current pacing value for this slot. The receive methods drop that 10-byte datagram by
     * its length.
     */
    public void shutdown() {
        connected = false;
        sendExitCommand();
        // Cancels the timer only on the first call, since running is cleared right after.
        if (running) {
            timer.cancel();
            timeoutTask.cancel();
        }
        running = false;
        // Saves the pacing value in two places: the header array gets its low byte first, while
        // counters[slot] gets the combined value, e.g. bytes 0x01 0xF4 give 500.
        eCAMitTMIDlet.header[1] = outgoingPacket.checksum[2];
        eCAMitTMIDlet.header[0] = outgoingPacket.checksum[3];
        eCAMitTMIDlet.counters[slot] = (0xff & outgoingPacket.checksum[2]) * 256
                + (0xff & outgoingPacket.checksum[3]);
    }

    /**
     * Records the new destination and asks the worker thread to reconnect; the actual reset and
     * hello happen in step(), not here. A null host only shows an error and leaves the previous
     * target and state untouched.
     */
    public void connect(String hostAddress, char hostPort, long cameraNumber, byte variant, String key, int slotNumber) {
        if (variant == -54 || variant == -53) {
            canvas.showPointerPanel = true;
        } else {
            canvas.showPointerPanel = false;
        }
        if (variant == -52) {
            canvas.calibrationMode = true;
        } else {
            canvas.calibrationMode = false;
        }
        if (hostAddress == null) {
            showMessage(LocalizedStrings.cameraIpErrorMessage, 500, true);
            return;
        }
        host = hostAddress;
        port = hostPort;
        deviceNumber = cameraNumber;
        protocolVariant = variant;
        password = key;
        slot = slotNumber;
        firstFrame = true;
        firstValueSent = true;
        Integer integer = new Integer(hostPort);
        destinationUrl = (new StringBuffer())
                .append("datagram://")
                .append(hostAddress)
                .append(":")
                .append(
                        integer.toString()).toString();
        // The flag makes a receiving state fall back to 4 on its next step. A thread blocked in
        // receive (states 15, 2, 27, 28, 29) would not see it, so an ExitCamera datagram is posted
        // to end that receive.
        abortRequested = true;
        boolean awaitingReply = false | (state == 15) | (state == 2) | (state == 27)
                | (state == 28) | (state == 29);
        if (awaitingReply) {
            sendExitCommand();
        }
        // Written from the caller's thread; the worker picks it up on its next step.
        state = 4;
    }

    /**
     * Ignored unless connected. The value is sent at the next state-17 round, so several calls
     * before then send only the last value.
     */
    public void requestPower(boolean flag) {
        if (!connected) {
            return;
        } else {
            powerOn = flag;
            pendingPower = true;
            return;
        }
    }

    public void requestSecurity(boolean flag) {
        if (!connected) {
            return;
        } else {
            securityOn = flag;
            pendingSecurity = true;
            return;
        }
    }

    public void requestMotion(boolean flag) {
        if (!connected) {
            return;
        } else {
            motionOn = flag;
            pendingMotion = true;
            return;
        }
    }

    /**
     * Performs one transition of the connection state machine. States 3, 13 and 14 do nothing, so
     * the thread idles there until connect() or the timer task changes `state`.
     */
    void step()
            throws IOException {
        switch (state) {
            case 1:
                // The 500 ms pause comes from showMessage; sendHello then moves to state 2 or to
                // an error state.
                showMessage(LocalizedStrings.registeringCameraMessage, 500, true);
                sendHello();
                break;

            case 2:
                // Checked before blocking so that a reconnect requested by connect() or by the
                // hello-timeout task takes effect.
                if (abortRequested) {
                    state = 4;
                    break;
                }
                receiveHello();
                break;

            case 4:
                // Closes the previous session first; sendSlotAck uses the old sendUrl, device
                // number, variant and nonce because those are replaced only after it.
                if (connected) {
                    sendSlotAck();
                }
                canvas.currentMode = 0;
                // Clears three bytes of the shared frame header that packet 1 will overwrite when
                // it arrives.
                CameraCanvas.frameData[25] = 0;
                CameraCanvas.frameData[24] = 0;
                CameraCanvas.frameData[26] = 0;
                sendUrl = destinationUrl;
                sendDeviceNumber = deviceNumber;
                sendVariant = protocolVariant;
                // A fresh nonce makes validatePacket reject any late reply from the previous
                // connection (-103).
                randomNonce = random.nextInt();
                // All pending commands are dropped on reset, so a request made before a reconnect
                // has to be made again.
                abortRequested = false;
                pendingPower = false;
                pendingSecurity = false;
                pendingMotion = false;
                showMessage(LocalizedStrings.connectingCameraMessage, 500, true);
                state = 1;
                break;

            case 15:
                if (abortRequested) {
                    state = 4;
                    break;
                }
                receiveData();
                break;

            // 62 and 64 are both acceptance replies; from here on the timer task treats silence as
            // a data timeout.
            case 5:
            case 7:
                connected = true;
                timeoutCount = 0;
                showMessage(LocalizedStrings.receivingImageMessage, 200, false);
                state = 17;
                break;

            // Refusal codes (63, 65, 67, 68, 69) all end in the idle state 3, which waits for the
            // next connect().
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
                state = 3;
                break;

            // Reached after send or receive errors (20, 21): waits 2 s, then reconnects from
            // scratch.
            case 16:
                try {
                    sleep(2000L);
                } catch (InterruptedException e) {
                }
                state = 4;
                break;

            case 17:
                // pending commands go out before the next frame request
                if (pendingPower) {
                    sendPowerPacket();
                    state = 27;
                } else if (pendingSecurity) {
                    sendSecurityPacket();
                    state = 28;
                } else if (pendingMotion) {
                    sendMotionPacket();
                    state = 29;
                } else {
                    sendData();
                    // Marks the link as alive and restarts the per-frame packet count before
                    // blocking in state 15.
                    replyReceived = true;
                    timeoutCount = 0;
                    packetCount = 0;
                    state = 15;
                }
                break;

            // A frame was completed and shown; goes back to 17 for the next command or frame
            // request.
            case 18:
                state = 17;
                break;

            // Password refused. In relay mode saveAndQuit is called first; the password form is
            // then shown and the thread idles in state 14.
            case 9:
                if (eCAMitTMIDlet.mainForm.relayMode) {
                    eCAMitTMIDlet.instance.saveAndQuit();
                }
                eCAMitTMIDlet.display.setCurrent(passwordForm);
                state = 14;
                break;

            // Failures to create a datagram lead through 20 and 21 to the 2-second delay in state
            // 16.
            case 20:
                state = 16;
                break;

            case 21:
                state = 16;
                break;

            // A failed send reconnects at once, without the delay.
            case 22:
                state = 4;
                break;

            case 27:
                if (abortRequested) {
                    state = 4;
                    break;
                }
                receivePowerAck();
                break;

            case 28:
                if (abortRequested) {
                    state = 4;
                    break;
                }
                receiveSecurityAck();
                break;

            case 29:
                if (abortRequested) {
                    state = 4;
                    break;
                }
                receiveMotionAck();
                break;

            // Idle states; the loop keeps spinning on yield until another thread changes `state`.
            case 3:
            case 13:
            case 14:
            default:
                break;
        }
        // run() loops without sleeping, so this yield gives the timer and UI threads a chance to
        // run between steps.
        yield();
    }

    public void sendExitCommand() {
        Datagram sendDatagram;
        try {
            if (eCAMitTMIDlet.instance.serverMode) {
                sendDatagram = eCAMitTMIDlet.instance.secondaryConnection
                        .newDatagram(
                                10,
                                (new StringBuffer())
                                .append("datagram://")
                                .append(eCAMitTMIDlet.instance.localAddress).append(":")
                                .append(eCAMitTMIDlet.instance.port.toString()).toString());
                sendDatagram.setData("ExitCamera".getBytes(), 0,
                        "ExitCamera".length());
                eCAMitTMIDlet.instance.secondaryConnection.send(sendDatagram);
                sendDatagram = null;
            } else {
                sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                        .newDatagram(
                                10,
                                (new StringBuffer())
                                .append("datagram://127.0.0.1:")
                                .append(eCAMitTMIDlet.instance.port.toString()).toString());
                sendDatagram.setData("ExitCamera".getBytes(), 0,
                        "ExitCamera".length());
                eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
                sendDatagram = null;
            }
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Same routing as sendExitCommand, but sends the 8-byte text "time out". The receive methods
     * match it byte by byte, which is why its length must stay 8.
     */
    public void sendTimeoutNotice() {
        Datagram sendDatagram;
        try {
            if (eCAMitTMIDlet.instance.serverMode) {
                sendDatagram = eCAMitTMIDlet.instance.secondaryConnection
                        .newDatagram(
                                8,
                                (new StringBuffer())
                                .append("datagram://")
                                .append(eCAMitTMIDlet.instance.localAddress).append(":")
                                .append(eCAMitTMIDlet.instance.port.toString()).toString());
                sendDatagram.setData("time out".getBytes(), 0, "time out".length());
                eCAMitTMIDlet.instance.secondaryConnection.send(sendDatagram);
                sendDatagram = null;
            } else {
                sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                        .newDatagram(
                                8,
                                (new StringBuffer())
                                .append("datagram://127.0.0.1:")
                                .append(
                                        eCAMitTMIDlet.instance.port.toString()).toString());
                sendDatagram.setData("time out".getBytes(), 0, "time out"
                        .length());
                eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
                sendDatagram = null;
            }
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Sends a command-78 record with type code 15 and the device number. Failure to create the
     * datagram leads to state 20 (delayed reconnect), and a failed send leads to state 22
     * (immediate reconnect).
     */
    public void sendInit() {
        Datagram sendDatagram;
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode13, 500, true);
            state = 20;
            return;
        }
        commandCode = 78;
        // Standard command header. magic2 must be -86 and magic3 the variant for the peer's
        // checks, createdTime is the byte-swapped sequence, modifiedTime the nonce and
        // accessedTime the value from the hello reply.
        commandPacket.header.magic1 = -94;
        commandPacket.header.magic2 = -86;
        commandPacket.header.magic3 = protocolVariant;
        commandPacket.header.magic4 = commandCode;
        commandPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        commandPacket.header.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        commandPacket.header.accessedTime = lastReplyValue;
        commandPacket.header.attrA = (byte) random.nextInt();
        commandPacket.header.attrB = (byte) random.nextInt();
        // The checksum is taken over the filled header, so it has to stay the last header field
        // assigned; changing a field after it would make validatePacket fail on -102 for a header
        // built this way.
        commandPacket.header.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(commandPacket.header));
        commandPacket.tagA = 0;
        commandPacket.typeCode = 15;
        commandPacket.timestamp = ByteUtils.swapIntBytes(deviceNumber);
        // The record's bytes depend on the canvas's current mode; the length sent is the record's
        // length.
        sendDatagram.setData(commandPacket.toBytes(canvas.currentMode), 0,
                commandPacket.length());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode14, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Sends the power command (command 78, code 10) carrying powerOn. It uses the static
     * sendDatagram field. The reply is read in state 27 by receivePowerAck.
     */
    public void sendPowerPacket() {
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.connectionFailCameraIdMessage, 500, true);
            state = 20;
            return;
        }
        commandCode = 78;
        statusPacket.header.magic1 = -94;
        statusPacket.header.magic2 = -86;
        statusPacket.header.magic3 = protocolVariant;
        statusPacket.header.magic4 = commandCode;
        statusPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        statusPacket.header.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        statusPacket.header.accessedTime = lastReplyValue;
        statusPacket.header.attrA = (byte) random.nextInt();
        statusPacket.header.attrB = (byte) random.nextInt();
        statusPacket.header.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(statusPacket.header));
        statusPacket.flagB = 0;
        statusPacket.code = 10;
        // Fixed salt bytes whose sum 10 + 20 + 30 = 60 goes into saltSum.
        statusPacket.saltBytes[0] = 10;
        statusPacket.saltBytes[1] = 20;
        statusPacket.saltBytes[2] = 30;
        statusPacket.saltSum = (byte) (statusPacket.saltBytes[0]
                + statusPacket.saltBytes[1] + statusPacket.saltBytes[2]);
        if (powerOn) {
            statusPacket.powerState = 1;
        } else {
            statusPacket.powerState = 0;
        }
        statusPacket.deviceId = ByteUtils.swapIntBytes(deviceNumber);
        sendDatagram.setData(statusPacket.toBytes(), 0,
                statusPacket.getSize());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode15, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Sends a type-17 settings command (subtype 2, command 35, channel 3) carrying two bytes
     * parsed from the MIDlet's url string.
     */
    public void sendSettings() {
        Datagram sendDatagram;
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode16, 500, true);
            state = 20;
            return;
        }
        commandCode = 78;
        settingsPacket.header.magic1 = -94;
        settingsPacket.header.magic2 = -86;
        settingsPacket.header.magic3 = protocolVariant;
        settingsPacket.header.magic4 = commandCode;
        settingsPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        settingsPacket.header.modifiedTime = ByteUtils.swapIntBytes(randomNonce);
        settingsPacket.header.accessedTime = lastReplyValue;
        settingsPacket.header.attrA = (byte) random.nextInt();
        settingsPacket.header.attrB = (byte) random.nextInt();
        settingsPacket.header.changedTime = ByteUtils.swapIntBytes(ByteUtils
                .headerChecksum(settingsPacket.header));
        settingsPacket.flags = 0;
        settingsPacket.typeCode = 17;
        settingsPacket.deviceField = ByteUtils.swapIntBytes(deviceNumber);
        settingsPacket.subtype = 2;
        settingsPacket.commandId = 35;
        settingsPacket.channelId = 3;
        // The url must have at least two characters. The first two and the rest are parsed as
        // base-16 bytes, so each part must be a hex value 00–7f; Byte.parseByte throws
        // NumberFormatException for 80 and above, e.g. "1a2b" gives 0x1a and 0x2b.
        String s = eCAMitTMIDlet.url.substring(0, 2);
        String s1 = eCAMitTMIDlet.url.substring(2, eCAMitTMIDlet.url.length());
        settingsPacket.hexHigh = Byte.parseByte(s, 16);
        settingsPacket.hexLow = Byte.parseByte(s1, 16);
        sendDatagram.setData(settingsPacket.toBytes(), 0,
                settingsPacket.getSize());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode17, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Waits for the power acknowledgement in state 27. A receive IOException leaves the state
     * unchanged, so the next step simply receives again.
     */
    public void receivePowerAck() {
        try {
            receiveDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode18, 500, true);
            state = 20;
            return;
        }
        try {
            eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
        } catch (IOException ioexception1) {
            receiveDatagram = null;
            return;
        }
        if (receiveDatagram.getLength() == 8) {
            // "time out" notice posted by the timeout task
            byte abyte0[] = receiveDatagram.getData();
            if (abyte0[0] == 116 && abyte0[1] == 105 && abyte0[2] == 109
                    && abyte0[3] == 101 && abyte0[4] == 32 && abyte0[5] == 111
                    && abyte0[6] == 117 && abyte0[7] == 116) {
                // Back to state 17 with pendingPower still set, so the power command is sent
                // again.
                state = 17;
            }
            receiveDatagram = null;
            return;
        }
        // Anything other than a 64-byte reply is dropped and the state stays 27.
        if (receiveDatagram.getLength() != 64) {
            receiveDatagram = null;
            return;
        }
        statusPacket.fromBytes(receiveDatagram.getData(), 0);
        receiveDatagram = null;
        validationCode = validatePacket(statusPacket.header);
        if (validationCode != 0) {
            return;
        }
        // 79 acknowledges and clears the pending flag; 70 drops the session and reconnects. Any
        // other command byte is ignored and the wait goes on.
        if (statusPacket.header.magic4 == 79) {
            replyReceived = true;
            timeoutCount = 0;
            state = 17;
            pendingPower = false;
            if (powerOn) {
                showMessage(LocalizedStrings.activatePowerBoxDoneMessage, 500, false);
            } else {
                showMessage(LocalizedStrings.deactivatePowerBoxDoneMessage, 500, false);
            }
        } else if (statusPacket.header.magic4 == 70) {
            state = 4;
            connected = false;
        }
    }

    /**
     * Sends the command-61 hello that opens a session and moves to state 2. When the MIDlet is
     * reloaded it first displays the destination URL for one second.
     */
    public void sendHello() {
        if (eCAMitTMIDlet.reloaded) {
            showMessage(destinationUrl, 1000, true);
        }
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.noCameraIdMessage, 500, true);
            state = 20;
            return;
        }
        commandCode = 61;
        outgoingPacket.idBlock.magic1 = -94;
        outgoingPacket.idBlock.magic2 = -86;
        outgoingPacket.idBlock.magic3 = protocolVariant;
        outgoingPacket.idBlock.magic4 = commandCode;
        outgoingPacket.idBlock.createdTime = ByteUtils
                .swapIntBytes(packetSeq++);
        outgoingPacket.idBlock.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        // No reply value exists yet, so accessedTime is zero here, unlike all later commands.
        outgoingPacket.idBlock.accessedTime = 0L;
        outgoingPacket.idBlock.attrA = (byte) random.nextInt();
        outgoingPacket.idBlock.attrB = (byte) random.nextInt();
        outgoingPacket.idBlock.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(outgoingPacket.idBlock));
        // Random bytes; the reply that receiveHello reads overwrites this packet, and the first
        // frame request then sets checksum[2] and checksum[3] to the pacing start value 6.
        outgoingPacket.checksum[0] = (byte) random.nextInt();
        outgoingPacket.checksum[1] = (byte) random.nextInt();
        outgoingPacket.checksum[2] = (byte) random.nextInt();
        outgoingPacket.checksum[3] = (byte) random.nextInt();
        outgoingPacket.sessionId = ByteUtils.swapIntBytes(deviceNumber);
        // Applied after every other field is set, so the password bytes can depend on the finished
        // packet contents.
        ByteUtils.transformSeed(password.getBytes(), outgoingPacket);
        sendDatagram.setData(outgoingPacket.toBytes(), 0,
                outgoingPacket.getLength());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.noPreviousMessage, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
        receiveDatagram = null;
        state = 2;
    }

    /**
     * Reads the hello reply in state 2. A receive error shows a timeout and goes to state 21,
     * which reconnects after 2 s. The timer's 8-byte notice fails the 64-byte length check here,
     * and the abort flag it sets sends the next step to state 4.
     */
    public void receiveHello() {
        try {
            receiveDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode19, 500, true);
            state = 20;
            return;
        }
        try {
            eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
        } catch (IOException ioexception1) {
            receiveDatagram = null;
            showMessage(LocalizedStrings.timeoutDisconnectMessage, 500, true);
            state = 21;
            return;
        }
        int length = receiveDatagram.getLength();
        // Replies of any other size are dropped and the state stays 2, so the next step receives
        // again.
        if (length != 64) {
            receiveDatagram = null;
            return;
        }
        outgoingPacket.fromBytes(receiveDatagram.getData(), 0);
        receiveDatagram = null;
        validationCode = validatePacket(outgoingPacket.idBlock);
        // A header that fails validation resends the hello rather than waiting again.
        if (validationCode != 0) {
            state = 1;
            return;
        }
        // Mode 1 with stage 0 or 1 is refused and parks the thread in state 23, which step() does
        // not handle, until the next connect().
        if (outgoingPacket.statusBlock.mode == 1 && outgoingPacket.statusBlock.stage < 2) {
            showMessage(LocalizedStrings.unsupportedFirmwareMessage, 2000, true);
            state = 23;
            return;
        }
        // The reply's command byte decides the outcome. Codes not listed leave the state at 2, so
        // the next step waits for another reply.
        switch (outgoingPacket.idBlock.magic4) {
            case 62:
                showMessage(LocalizedStrings.connectionSuccessMessage, 100, true);
                // Kept and echoed in accessedTime of every later command in this session.
                lastReplyValue = outgoingPacket.idBlock.accessedTime;
                state = 5;
                break;

            case 64:
                showMessage(LocalizedStrings.connectionSuccessMessage, 100, true);
                lastReplyValue = outgoingPacket.idBlock.accessedTime;
                state = 7;
                break;

            // Refusals end in states that step() maps to the idle state 3.
            case 63:
                showMessage(LocalizedStrings.connectionFailMessage, 100, true);
                state = 6;
                break;

            case 65:
                showMessage(LocalizedStrings.camIdExistsMessage, 100, true);
                state = 8;
                break;

            // State 9 shows the password form on the next step.
            case 66:
                showMessage(LocalizedStrings.connectionFailPasswordMessage, 100, true);
                state = 9;
                break;

            case 67:
                showMessage(LocalizedStrings.connectionFailMd5Message, 100, true);
                state = 10;
                break;

            case 68:
                showMessage(LocalizedStrings.connectionFailNoSpaceMessage, 100, true);
                state = 11;
                break;

            case 69:
                showMessage(LocalizedStrings.connectionFailUnknownMessage, 100, true);
                state = 12;
                break;

            // No camera online yet: state 1 sends a new hello, so the thread keeps polling.
            case 70:
                showMessage(LocalizedStrings.noCamerasOnlineMessage, 100, true);
                state = 1;
                break;

            default:
                break;
        }
    }

    /**
     * Requests one frame with command 72. The header's createdTime holds the fresh randomToken
     * unswapped, which receiveData compares directly against each data packet.
     */
    public void sendData() {
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode20, 500, true);
            state = 20;
            return;
        }
        commandCode = 72;
        // token echoed back in every data packet of this frame
        randomToken = random.nextInt() & 0xffffffffL;
        outgoingPacket.idBlock.magic1 = -94;
        outgoingPacket.idBlock.magic2 = -86;
        outgoingPacket.idBlock.magic3 = protocolVariant;
        outgoingPacket.idBlock.magic4 = commandCode;
        outgoingPacket.idBlock.createdTime = randomToken;
        outgoingPacket.idBlock.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        outgoingPacket.idBlock.accessedTime = lastReplyValue;
        outgoingPacket.idBlock.attrA = (byte) random.nextLong();
        outgoingPacket.idBlock.attrB = (byte) random.nextLong();
        outgoingPacket.idBlock.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(outgoingPacket.idBlock));
        // Variant marker: 72 for -54 and -53, 66 otherwise. receiveData accepts only data packets
        // whose body flag is one of these two values.
        if (protocolVariant == -54 || protocolVariant == -53) {
            outgoingPacket.checksum[0] = 72;
        } else {
            outgoingPacket.checksum[0] = 66;
        }
        if (protocolVariant == -52) {
            outgoingPacket.options[3] = tailMarker;
        }
        outgoingPacket.checksum[1] = -103;
        outgoingPacket.sessionId = ByteUtils.swapIntBytes(deviceNumber);
        // The first request after connect() starts pacing at 6 (bytes 0, 6); later requests carry
        // whatever the previous round left there.
        if (firstFrame) {
            if (eCAMitTMIDlet.reloaded) {
                showMessage("進入抓初值", 1000, true);
            }
            outgoingPacket.checksum[2] = 0;
            outgoingPacket.checksum[3] = 6;
            firstFrame = false;
        }
        // Remembers which slot this request belongs to, for sendSlotAck.
        slotIndex = slot;
        sendDatagram.setData(outgoingPacket.toBytes(), 0,
                outgoingPacket.getLength());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode21, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Reads one datagram while waiting for a frame (state 15). It handles the timer's notice, a
     * zero-length datagram, and 288-byte data packets, which are filtered, copied into
     * frameBuffer, and assembled into an image when the last-numbered packet arrives.
     */
    public void receiveData() {
        try {
            receiveDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(0x120);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode22, 500, true);
            state = 20;
            return;
        }
        try {
            eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
        } catch (IOException ioexception1) {
            receiveDatagram = null;
            return;
        }
        int length = receiveDatagram.getLength();
        if (length == 8) {
            byte abyte2[] = receiveDatagram.getData();
            if (abyte2[0] == 116 && abyte2[1] == 105 && abyte2[2] == 109
                    && abyte2[3] == 101 && abyte2[4] == 32 && abyte2[5] == 111
                    && abyte2[6] == 117 && abyte2[7] == 116) {
                if (eCAMitTMIDlet.reloaded) {
                    showMessage("Timer out_new", 500, true);
                }
                // The first timeout restores the stored counter for this slot, doubled. For
                // example, a counter of 300 gives 600, stored as bytes 2 and 88.
                if (firstValueSent) {
                    int k = eCAMitTMIDlet.counters[slot] * 2;
                    if (eCAMitTMIDlet.reloaded) {
                        showMessage((new StringBuffer()).append("RMS值_").append(
                                k / 2).toString(), 500, true);
                    }
                    outgoingPacket.checksum[2] = (byte) (k / 256);
                    outgoingPacket.checksum[3] = (byte) (k % 256);
                    firstValueSent = false;
                } else {
                    // Later timeouts multiply the pacing value by 4, with 0 treated as 6. For
                    // example 6 gives 24 and 300 gives 1200, while 400 gives 1600, which is 1500
                    // or more and becomes 1000.
                    int i1 = 0;
                    int k1 = (0xff & outgoingPacket.checksum[2]) * 256
                            + (0xff & outgoingPacket.checksum[3]);
                    if (eCAMitTMIDlet.reloaded) {
                        showMessage((new StringBuffer()).append("原值_")
                                .append(k1).toString(), 500, true);
                    }
                    if (k1 == 0) {
                        k1 = 6;
                    }
                    i1 = k1 * 4;
                    if (i1 >= 1500) {
                        i1 = 1000;
                    }
                    outgoingPacket.checksum[2] = (byte) (i1 / 256);
                    outgoingPacket.checksum[3] = (byte) (i1 % 256);
                    if (eCAMitTMIDlet.reloaded) {
                        showMessage(
                                (new StringBuffer()).append("值增")
                                        .append(i1).toString(), 500, true);
                    }
                }
                // Goes back to state 17 to issue a new frame request with the raised value.
                packetDone = false;
                state = 17;
            }
            receiveDatagram = null;
            return;
        }
        // A zero-length datagram gives -200 in validateDatagram and resets the connection; any
        // other wrong size is just dropped.
        if (length != 0x120) {
            if (validateDatagram(receiveDatagram) == -200) {
                state = 4;
            }
            receiveDatagram = null;
            return;
        }
        dataPacketParser.fromBytes(receiveDatagram.getData(), 0);
        receiveDatagram = null;
        validationCode = validatePacket(dataPacketParser.header);
        if (validationCode != 0) {
            return;
        }
        // Data packets must carry -103 in both extra bytes, command 71, a variant marker of 66 or
        // 72, a frame size of at most 11264 and the current request's token. A failed check drops
        // the packet silently.
        if (dataPacketParser.body.extra[0] != -103
                || dataPacketParser.body.extra[1] != -103) {
            return;
        }
        if (dataPacketParser.header.magic4 != 71) {
            return;
        }
        if (dataPacketParser.body.flag != 66 && dataPacketParser.body.flag != 72) {
            return;
        }
        if (dataPacketParser.body.id > 11264L) {
            return;
        }
        if (dataPacketParser.header.createdTime != randomToken) {
            return;
        }
        // Keeps the 256-byte copy for packets 2 and up inside the 12288-byte buffer. With base
        // 780, packet 45 ends at 780 + 256×43 + 256 = 12044 and is accepted, while packet 46 would
        // end at 12300 and is dropped; the same limit holds for base 782.
        if (dataPacketParser.flags > 1
                && dataPacketParser.flags <= dataPacketParser.type) {
            long base = (protocolVariant == -54 || protocolVariant == -53) ? 0x30e : 0x30c;
            if (base + 256L * (dataPacketParser.flags - 2) + 256L > frameBuffer.length) {
                return;
            }
        }
        // Any accepted packet counts as life for the timer task and for the completeness count.
        replyReceived = true;
        timeoutCount = 0;
        packetCount++;
        int k = 0;
        int l = 0;
        int j1 = 0;
        if (eCAMitTMIDlet.reloaded) {
            showMessage(
                    (new StringBuffer()).append("NO:")
                            .append(dataPacketParser.flags).append("Total:")
                            .append(dataPacketParser.type).append("time").append(
                            Integer.toString((0xff & outgoingPacket.checksum[2])
                                            * 256 + (0xff & outgoingPacket.checksum[3])))
                            .toString(), 1, true);
        }
        packetDone = true;
        // Packet 1 carries 64 header bytes for the canvas and then the first payload. 590 + 190 =
        // 780 and 590 + 192 = 782, so its data ends exactly where packet 2's block begins for each
        // variant.
        if (dataPacketParser.flags == 1) {
            System.arraycopy(dataPacketParser.data, 0, CameraCanvas.frameData, 0,
                    64);
            int j2 = 0x24e;
            int i2;
            int j3;
            if (protocolVariant == -54 || protocolVariant == -53) {
                i2 = 64;
                j3 = 192;
            } else {
                i2 = 66;
                j3 = 190;
            }
            System.arraycopy(dataPacketParser.data, i2, frameBuffer, j2, j3);
            hasSpecialTail = false;
            // Payload bytes 28 and 29 both equal to 90 insert the 138-byte tail template at 452,
            // which ends at 590, just before packet 1's data.
            if (dataPacketParser.data[29] == 90 && dataPacketParser.data[28] == 90) {
                hasSpecialTail = true;
                System.arraycopy(InitData.tailData, 0, frameBuffer, 0x1c4, 0x8a);
            }
        } else if (dataPacketParser.flags > 1
                && dataPacketParser.flags <= dataPacketParser.type) {
            int j2 = 0;
            int i2;
            if (protocolVariant == -54 || protocolVariant == -53) {
                // Packet n goes to base + 256×(n−2). For example, packet 3 with base 780 lands at
                // 1036.
                i2 = 0x30e + 256 * (dataPacketParser.flags - 2);
            } else {
                i2 = 0x30c + 256 * (dataPacketParser.flags - 2);
            }
            System.arraycopy(dataPacketParser.data, j2, frameBuffer, i2, 256);
        }
        // The last-numbered packet closes the frame. If every packet counted, the pacing value is
        // refined by computeRtt and the image is built; otherwise packets were lost.
        if (dataPacketParser.flags == dataPacketParser.type) {
            if (packetCount == dataPacketParser.type) {
                int j2 = 0;
                int i1 = (0xff & outgoingPacket.checksum[2]) * 256
                        + (0xff & outgoingPacket.checksum[3]);
                int k2 = computeRtt(packetDone, i1);
                outgoingPacket.checksum[2] = (byte) (k2 / 256);
                outgoingPacket.checksum[3] = (byte) (k2 % 256);
                canvas.painted = false;
                buildImage();
                // Spins, yielding, until the canvas reports that it painted, so the next request
                // is not sent before the frame is shown.
                for (; !canvas.painted; yield()) {
                }
                System.gc();
                state = 18;
            } else if (connected) {
                int j2 = 0;
                int i1 = (0xff & outgoingPacket.checksum[2]) * 256
                        + (0xff & outgoingPacket.checksum[3]);
                if (i1 == 0) {
                    i1 = 6;
                }
                j1 = i1 * 4;
                if (j1 >= 1500) {
                    j1 = 1000;
                }
                if (eCAMitTMIDlet.reloaded) {
                    showMessage(
                            (new StringBuffer()).append("收到最後一個封包不完整_")
                                    .append(j1).toString(), 1000, true);
                }
                outgoingPacket.checksum[2] = (byte) (j1 / 256);
                outgoingPacket.checksum[3] = (byte) (j1 % 256);
                state = 17;
            } else {
                // The last packet arrived after the session was dropped, so reconnect.
                state = 4;
            }
        }
    }

    /**
     * Sends the motion command: a 160-byte packet whose header starts with -91 instead of -94,
     * with mode 0 and the end byte -86 to turn motion off or 0 to turn it on. The acknowledgement
     * is read in state 29.
     */
    public void sendMotionPacket() {
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(0xa0, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode23, 500, true);
            state = 20;
            return;
        }
        motionPacket.kind = 5;
        motionPacket.version = 0;
        commandCode = 78;
        motionPacket.header.magic1 = -91;
        motionPacket.header.magic2 = -86;
        motionPacket.header.magic3 = protocolVariant;
        motionPacket.header.magic4 = commandCode;
        motionPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        motionPacket.header.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        motionPacket.header.accessedTime = lastReplyValue;
        motionPacket.header.attrA = (byte) random.nextInt();
        motionPacket.header.attrB = (byte) random.nextInt();
        motionPacket.header.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(motionPacket.header));
        motionPacket.mode = 0;
        motionPacket.deviceId = ByteUtils.swapIntBytes(deviceNumber);
        // Here the end byte alone carries the setting; sendSecurityPacket uses mode instead.
        if (!motionOn) {
            motionPacket.end = -86;
        } else {
            motionPacket.end = 0;
        }
        // Both limit bytes are zero.
        motionPacket.limit = ByteUtils.packShort((byte) 0, (byte) 0);
        sendDatagram.setData(motionPacket.toBytes(), 0,
                motionPacket.getSize());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.saveAgainMessage, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Same flow as receivePowerAck but for 160-byte replies in state 29. An 8-byte notice returns
     * to 17 with pendingMotion still set, so the command is resent.
     */
    public void receiveMotionAck() {
        try {
            receiveDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(0xa0);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode24, 500, true);
            state = 20;
            return;
        }
        try {
            eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
        } catch (IOException ioexception1) {
            receiveDatagram = null;
            return;
        }
        if (receiveDatagram.getLength() == 8) {
            byte abyte0[] = receiveDatagram.getData();
            if (abyte0[0] == 116 && abyte0[1] == 105 && abyte0[2] == 109
                    && abyte0[3] == 101 && abyte0[4] == 32 && abyte0[5] == 111
                    && abyte0[6] == 117 && abyte0[7] == 116) {
                state = 17;
            }
            receiveDatagram = null;
            return;
        }
        if (receiveDatagram.getLength() != 0xa0) {
            receiveDatagram = null;
            return;
        }
        motionPacket.fromBytes(receiveDatagram.getData(), 0);
        receiveDatagram = null;
        validationCode = validatePacket(motionPacket.header);
        if (validationCode != 0) {
            return;
        }
        // Only command 79 clears pendingMotion; 70 resets the connection; other codes keep the
        // thread waiting in state 29.
        if (motionPacket.header.magic4 == 79) {
            replyReceived = true;
            timeoutCount = 0;
            state = 17;
            pendingMotion = false;
            if (motionOn) {
                showMessage(LocalizedStrings.activateMotionDoneMessage, 500, false);
            } else {
                showMessage(LocalizedStrings.deactivateMotionDoneMessage, 500, false);
            }
        } else if (motionPacket.header.magic4 == 70) {
            state = 4;
            connected = false;
        }
    }

    /**
     * Sends the security setting in the same packet type as motion, sharing the motionPacket
     * object. It is safe to share because state 17 sends one command and waits for its
     * acknowledgement before the next. The receive methods overwrite the packet, which is why each
     * send rebuilds every field.
     */
    public void sendSecurityPacket() {
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(0xa0, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode23, 500, true);
            state = 20;
            return;
        }
        motionPacket.kind = 5;
        motionPacket.version = 0;
        commandCode = 78;
        motionPacket.header.magic1 = -91;
        motionPacket.header.magic2 = -86;
        motionPacket.header.magic3 = protocolVariant;
        motionPacket.header.magic4 = commandCode;
        motionPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        motionPacket.header.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        motionPacket.header.accessedTime = lastReplyValue;
        motionPacket.header.attrA = (byte) random.nextInt();
        motionPacket.header.attrB = (byte) random.nextInt();
        motionPacket.header.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(motionPacket.header));
        // Mode 1 turns security on and 0 turns it off, while end stays 0.
        if (securityOn) {
            motionPacket.mode = 1;
        } else {
            motionPacket.mode = 0;
        }
        motionPacket.deviceId = ByteUtils.swapIntBytes(deviceNumber);
        motionPacket.end = 0;
        motionPacket.limit = ByteUtils.packShort((byte) 0, (byte) 0);
        sendDatagram.setData(motionPacket.toBytes(), 0,
                motionPacket.getSize());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.saveAgainMessage, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Mirror of receiveMotionAck for state 28; an acknowledgement clears pendingSecurity, letting
     * the next state-17 round move on to a pending motion command or a frame request.
     */
    public void receiveSecurityAck() {
        try {
            receiveDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(0xa0);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode24, 500, true);
            state = 20;
            return;
        }
        try {
            eCAMitTMIDlet.instance.primaryConnection.receive(receiveDatagram);
        } catch (IOException ioexception1) {
            receiveDatagram = null;
            return;
        }
        if (receiveDatagram.getLength() == 8) {
            byte abyte0[] = receiveDatagram.getData();
            if (abyte0[0] == 116 && abyte0[1] == 105 && abyte0[2] == 109
                    && abyte0[3] == 101 && abyte0[4] == 32 && abyte0[5] == 111
                    && abyte0[6] == 117 && abyte0[7] == 116) {
                state = 17;
            }
            receiveDatagram = null;
            return;
        }
        if (receiveDatagram.getLength() != 0xa0) {
            receiveDatagram = null;
            return;
        }
        motionPacket.fromBytes(receiveDatagram.getData(), 0);
        receiveDatagram = null;
        validationCode = validatePacket(motionPacket.header);
        if (validationCode != 0) {
            return;
        }
        if (motionPacket.header.magic4 == 79) {
            replyReceived = true;
            timeoutCount = 0;
            state = 17;
            pendingSecurity = false;
            if (securityOn) {
                showMessage(LocalizedStrings.activateSecurityDoneMessage, 500, false);
            } else {
                showMessage(LocalizedStrings.deactivateSecurityDoneMessage, 500, false);
            }
        } else if (motionPacket.header.magic4 == 70) {
            state = 4;
            connected = false;
        }
    }

    /**
     * Closes the previous session with command 75, sent to the snapshot destination, and then
     * marks the link disconnected. state 4 calls it before drawing a new nonce, so the header
     * still carries the old session's nonce and reply value.
     */
    public void sendSlotAck() {
        // Stores the pacing value under the slot of the last frame request, so a later connection
        // to that slot can restore it on its first timeout.
        eCAMitTMIDlet.counters[slotIndex] = (0xff & outgoingPacket.checksum[2])
                * 256 + (0xff & outgoingPacket.checksum[3]);
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, sendUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.deviceSuffix, 500, true);
            state = 20;
            return;
        }
        commandCode = 75;
        outgoingPacket.idBlock.magic1 = -94;
        outgoingPacket.idBlock.magic2 = -86;
        outgoingPacket.idBlock.magic3 = sendVariant;
        outgoingPacket.idBlock.magic4 = commandCode;
        outgoingPacket.idBlock.createdTime = ByteUtils
                .swapIntBytes(packetSeq++);
        outgoingPacket.idBlock.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        outgoingPacket.idBlock.accessedTime = lastReplyValue;
        outgoingPacket.idBlock.attrA = (byte) random.nextInt();
        outgoingPacket.idBlock.attrB = (byte) random.nextInt();
        outgoingPacket.idBlock.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(outgoingPacket.idBlock));
        outgoingPacket.sessionId = ByteUtils.swapIntBytes(sendDeviceNumber);
        sendDatagram.setData(outgoingPacket.toBytes(), 0,
                outgoingPacket.getLength());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode25, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        showMessage(LocalizedStrings.cameraOfflineMessage, 200, true);
        sendDatagram = null;
        // Cleared only after a successful send; a failed send leaves the link connected and moves
        // to state 22.
        connected = false;
    }

    /**
     * Sends a status packet with flagB set to 1 and code 10. Its power and salt fields are
     * whatever the shared statusPacket last held from sendPowerPacket or a received
     * acknowledgement.
     */
    public void sendStatusFlagPacket() {
        try {
            sendDatagram = eCAMitTMIDlet.instance.primaryConnection
                    .newDatagram(64, destinationUrl);
        } catch (IOException ioexception) {
            showMessage(LocalizedStrings.messageCode26, 500, true);
            state = 20;
            return;
        }
        commandCode = 78;
        statusPacket.code = 10;
        statusPacket.flagB = 1;
        statusPacket.header.magic1 = -94;
        statusPacket.header.magic2 = -86;
        statusPacket.header.magic3 = protocolVariant;
        statusPacket.header.magic4 = commandCode;
        statusPacket.header.createdTime = ByteUtils.swapIntBytes(packetSeq++);
        statusPacket.header.modifiedTime = ByteUtils
                .swapIntBytes(randomNonce);
        statusPacket.header.accessedTime = lastReplyValue;
        statusPacket.header.attrA = (byte) random.nextInt();
        statusPacket.header.attrB = (byte) random.nextInt();
        statusPacket.header.changedTime = ByteUtils
                .swapIntBytes(ByteUtils.headerChecksum(statusPacket.header));
        statusPacket.deviceId = ByteUtils.swapIntBytes(deviceNumber);
        sendDatagram.setData(statusPacket.toBytes(), 0,
                statusPacket.getSize());
        try {
            eCAMitTMIDlet.instance.primaryConnection.send(sendDatagram);
        } catch (IOException ioexception1) {
            showMessage(LocalizedStrings.messageCode27, 500, true);
            sendDatagram = null;
            state = 22;
            return;
        }
        sendDatagram = null;
    }

    /**
     * Turns the assembled frame into canvas.cameraImage and repaints. Variants -54 and -53 decode
     * as a platform image starting at 590 with length id−64. Other variants take length id+524
     * from offset 0; for id 10000 that is 10524 bytes, either handed straight to the platform or
     * run through the RGB decoder.
     */
    public void buildImage() {
        try {
            // The full buffer is copied, not just frameLength bytes.
            System.arraycopy(frameBuffer, 0, frameCopy, 0, frameBuffer.length);
            if (protocolVariant == -54 || protocolVariant == -53) {
                frameLength = (int) (dataPacketParser.body.id - 64L);
                canvas.cameraImage = Image.createImage(frameBuffer, 0x24e,
                        (int) (dataPacketParser.body.id - 64L));
            } else {
                frameLength = (int) ((dataPacketParser.body.id + 590L - 64L)
                        - 2L);
                if (useDirectImage) {
                    canvas.cameraImage = Image
                            .createImage(
                            frameBuffer,
                            0,
                            (int) ((dataPacketParser.body.id + 590L - 64L)
                            - 2L));
                } else if (!buildRgbImage()) {
                    return;
                }
            }
            canvas.statusMessage = "";
            canvas.needsRedraw = false;
            canvas.repaint();
        } catch (IllegalArgumentException illegalargumentexception) {
            // Image.createImage throws IllegalArgumentException for data it cannot decode; the
            // direct path is then switched off for good and the RGB decoder is tried. When
            // decoding fails, the method returns without clearing the status line or repainting.
            useDirectImage = false;
            if (!buildRgbImage()) {
                return;
            }
            canvas.statusMessage = "";
            canvas.needsRedraw = false;
            canvas.repaint();
        }
        System.gc();
    }

    /**
     * Decodes frameBuffer with the same length rule as the direct path, then builds 160×120 opaque
     * RGB pixels using the canvas shift state and the tail flag. Returns false when either step
     * fails, leaving the previous image in place.
     */
    private boolean buildRgbImage() {
        decodeParams.data = frameBuffer;
        decodeParams.offset = 0;
        decodeParams.length = (int) ((dataPacketParser.body.id + 590L - 64L)
                - 2L);
        if (decoder.decode(decodeParams)) {
            if (decoder.buildRgb(canvas.shiftState, hasSpecialTail)) {
                canvas.cameraImage = Image.createRGBImage(decoder.pixels, 160,
                        120, false);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Keeps stepping until shutdown() clears running; IOExceptions from a step are swallowed and
     * the loop goes on.
     */
    public void run() {
        while (running) {
            try {
                step();
            } catch (IOException e) {
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Updates the pacing value after a frame. With packetDone it shrinks by a sixth, e.g. 600
     * gives 500 and 6 gives 5, and zero or less gives 2. Otherwise it takes the midpoint with
     * lastRtt, e.g. lastRtt 10 and i 30 give 20. Results of 1500 or more become 1000, and every
     * result is stored in lastRtt.
     */
    private int computeRtt(boolean packetDone, int i) {
        int j = 0;
        if (packetDone) {
            if (0 < i) {
                j = i - (i - 0) / 6;
            } else {
                j = 2;
            }
        } else if (0 <= lastRtt) {
            if (lastRtt <= i) {
                j = (i - lastRtt) / 2 + lastRtt;
            } else {
                j = (lastRtt - i) / 2 + i;
            }
        } else if (0 < i) {
            j = (i - 0) / 2 + 0;
        } else {
            j = (0 - i) / 2 + i;
        }
        if (j >= 1500) {
            j = 1000;
        }
        lastRtt = j;
        return j;
    }

    /**
     * Classifies a datagram of unexpected size: -200 if empty, -201 if shorter than 22 bytes, -202
     * if its header fails validatePacket, -204 for command 70, -203 for command 76, and 0
     * otherwise. receiveData acts only on -200.
     */
    public int validateDatagram(Datagram datagram) {
        if (datagram.getLength() == 0) {
            return -200;
        }
        if (datagram.getLength() < 22) {
            return -201;
        }
        replyParser.fromBytes(datagram.getData(), 0);
        validationCode = validatePacket(replyParser);
        if (validationCode != 0) {
            return -202;
        }
        switch (replyParser.magic4) {
            case 70:
                return -204;

            case 76:
                return -203;
        }
        return 0;
    }

    /**
     * Returns the first failing check: -100 wrong magic2, -101 variant not the one in use, -102
     * checksum mismatch, -103 nonce not this connection's; 0 when all pass.
     */
    public int validatePacket(EntryHeader entryheader) {
        if (entryheader.magic2 != -86) {
            return -100;
        }
        if (entryheader.magic3 != protocolVariant) {
            return -101;
        }
        // The checksum is recomputed over the received header and compared with the byte-swapped
        // changedTime, the inverse of how the send methods store it.
        if (ByteUtils.headerChecksum(entryheader) != ByteUtils
                .swapIntBytes(entryheader.changedTime)) {
            return -102;
        }
        if (entryheader.modifiedTime != ByteUtils.swapIntBytes(randomNonce)) {
            return -103;
        } else {
            return 0;
        }
    }

    /**
     * Runs on the Timer thread every 4 s and changes the owner's fields directly. It sends the
     * local "time out" datagram so that a receive blocked on the worker thread returns and sees
     * the new state.
     */
    static class TimeoutTask extends TimerTask {

        private final CameraLinkThread owner;

        TimeoutTask(CameraLinkThread thread) {
            owner = thread;
        }

        public void run() {
            // Before a session is up, it only retries a hello that is still waiting for a reply.
            // It also sets replyReceived so the first tick after the connection comes up is not
            // counted as silence.
            if (!owner.connected) {
                if (owner.state == 2) {
                    // no reply to the hello: wake the receive and say hello again
                    owner.abortRequested = true;
                    owner.sendTimeoutNotice();
                }
                owner.replyReceived = true;
                return;
            }
            // A reply arrived since the last tick: clears the flag and restarts the count.
            if (owner.replyReceived) {
                owner.timeoutCount = 0;
                owner.replyReceived = false;
                return;
            }
            // Three silent ticks in a row (about 12 s) raise the pacing value fourfold (0 counts
            // as 6, and 1500 or more becomes 1000) and force a full reconnect.
            owner.timeoutCount++;
            if (owner.timeoutCount >= 3) {
                owner.showMessage(LocalizedStrings.timeoutMessage, 500, false);
                int i = 0;
                int j = (0xff & owner.outgoingPacket.checksum[2]) * 256
                        + (0xff & owner.outgoingPacket.checksum[3]);
                if (j == 0) {
                    j = 6;
                }
                i = j * 4;
                if (i >= 1500) {
                    i = 1000;
                }
                owner.outgoingPacket.checksum[2] = (byte) (i / 256);
                owner.outgoingPacket.checksum[3] = (byte) (i % 256);
                owner.timeoutCount = 0;
                owner.abortRequested = true;
                owner.state = 4;
            } else {
                // Fewer than three: a new frame request is forced on the next round.
                owner.state = 17;
            }
            // Sent in both connected cases, so a receive blocked in state 15, 27, 28 or 29 sees
            // the 8-byte text and returns.
            owner.sendTimeoutNotice();
        }
    }
}
