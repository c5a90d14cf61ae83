package aldavel;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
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

public class ControlCanvas extends Canvas implements CommandListener {

    RecordStore imageStore;
    private RecordStore iniStore;
    static byte[] hexDigits = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
        (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A',
        (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
    };
    private int savedVersion;
    private int versionAfter;
    public byte mode;
    static CameraClient worker = null;
    static Image sourceImage = null;
    String message = "";
    static byte[] frameData = new byte[64];
    static byte[] displayChars = new byte[24];
    boolean needsClear = false;
    boolean flipped = false;
    boolean painted;
    int cameraCount;
    Command activatePowerCmd;
    Command deactivatePowerCmd;
    Command activateMotionCmd;
    Command deactivateMotionCmd;
    Command activateSecurityCmd;
    Command deactivateSecurityCmd;
    Command toggleAutoCmd;
    Command exitCmd;
    Command saveImageCmd;
    Command presetCmd1;
    Command presetCmd2;
    Command presetCmd3;
    Command presetCmd4;
    Command ch1Cmd;
    Command ch2Cmd;
    Command ch3Cmd;
    Command ch4Cmd;
    String statusText;
    String selectedHost;
    String code1;
    String code2;
    String code3;
    String code4;
    char portE;
    char portA;
    char portB;
    char portC;
    char portD;
    char selectedSlot;
    char portSlot1;
    char portSlot2;
    char portSlot3;
    char portSlot4;
    String currentHex;
    String label1;
    String label2;
    String label3;
    String label4;
    byte currentLevel;
    byte level1;
    byte level2;
    byte level3;
    byte level4;
    char sendPort;
    char recvPort;
    long sessionNonce;
    Packet packet = new Packet();
    Random random = new Random();
    long sessionKey;
    String host;
    String key1;
    String key2;
    String key3;
    String key4;
    private DatagramConnection primaryConn = null;
    private DatagramConnection secondaryConn = null;
    private Datagram primaryDatagram = null;
    private Datagram secondaryDatagram = null;
    private Datagram inDatagram = null;
    private Datagram altDatagram = null;
    private Timer timer;
    private boolean running = true;
    private boolean handshakeDone = false;
    String autoFlag;
    public int presetIndex = 1;
    public boolean landscape = false;
    public boolean showExtraCommands = false;
    private boolean extraCommandsAdded = false;
    private boolean securityAdded = false;
    private boolean motionAdded = false;

    public ControlCanvas(int cameraCount, String autoFlag,
            String code1, char portA, char portSlot1, byte level1, String label1, String key1,
            String code2, char portB, char portSlot2, byte level2, String label2, String key2,
            String code3, char portC, char portSlot3, byte level3, String label3, String key3,
            String code4, char portD, char portSlot4, byte level4, String label4, String key4) {
        this.cameraCount = cameraCount;
        this.autoFlag = autoFlag;
        this.code1 = code1;
        this.code2 = code2;
        this.code3 = code3;
        this.code4 = code4;
        this.portA = portA;
        this.portB = portB;
        this.portC = portC;
        this.portD = portD;
        this.portSlot1 = portSlot1;
        this.portSlot2 = portSlot2;
        this.portSlot3 = portSlot3;
        this.portSlot4 = portSlot4;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.level1 = level1;
        this.level2 = level2;
        this.level3 = level3;
        this.level4 = level4;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.key4 = key4;
        try {
            initUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private char startSession(String host, char sendPort, char recvPort) {
        this.host = host;
        this.sendPort = sendPort;
        this.recvPort = recvPort;
        char sp = this.sendPort;
        char rp = this.recvPort;
        String sendUrl = new StringBuffer().append("datagram://").append(this.host).append(":").append((int) sp).toString();
        String recvUrl = new StringBuffer().append("datagram://").append(this.host).append(":").append((int) rp).toString();
        if (this.sendPort == this.recvPort) {
            return this.sendPort;
        }
        try {
            this.primaryConn = (DatagramConnection) Connector.open("datagram://:1018");
        } catch (IOException ex) {
            this.message = "測試PORT1錯誤";
            this.primaryConn = null;
        }
        try {
            this.secondaryConn = (DatagramConnection) Connector.open("datagram://:1018");
        } catch (IOException ex) {
            this.message = "測試PORT2錯誤";
            this.secondaryConn = null;
        }
        try {
            this.primaryDatagram = this.primaryConn.newDatagram(96, sendUrl);
            this.secondaryDatagram = this.secondaryConn.newDatagram(96, recvUrl);
        } catch (IOException ex) {
        }
        this.sessionKey = this.random.nextInt();
        this.sessionNonce = this.random.nextInt();
        this.packet.header.magic1 = (byte) 0xA3;
        this.packet.header.magic2 = (byte) 0xAA;
        this.packet.header.magic3 = (byte) 0xA8;
        this.packet.header.magic4 = (byte) 0x69;
        this.packet.header.createdTime = ByteUtils.swapIntBytes(this.random.nextInt());
        this.packet.header.accessedTime = ByteUtils.swapIntBytes(this.sessionKey);
        this.packet.header.modifiedTime = ByteUtils.swapIntBytes(this.sessionNonce);
        this.packet.header.attrA = (byte) this.random.nextInt();
        this.packet.header.attrB = (byte) this.random.nextInt();
        this.packet.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(this.packet.header));
        this.primaryDatagram.setData(this.packet.toBytes(), 0, this.packet.getSize());
        this.secondaryDatagram.setData(this.packet.toBytes(), 0, this.packet.getSize());
        try {
            this.primaryConn.send(this.primaryDatagram);
            this.secondaryConn.send(this.secondaryDatagram);
        } catch (IOException ex) {
        }
        if (this.awaitHandshake()) {
            return this.sendPort;
        }
        return this.recvPort;
    }

    private boolean awaitHandshake() {
        while (this.running) {
            try {
                this.inDatagram = this.primaryConn.newDatagram(96);
            } catch (IOException ex) {
            }
            try {
                eCAMitTMIDlet.instance.primaryConnection.receive(this.inDatagram);
            } catch (IOException ex) {
            }
            if (this.inDatagram.getLength() != 0 && this.inDatagram.getLength() == 96) {
                this.packet.fromBytes(this.inDatagram.getData(), 0);
                if (this.packet.header.magic2 == (byte) 0xAA) {
                    this.inDatagram.getAddress();
                    try {
                        this.secondaryDatagram = this.secondaryConn.newDatagram(10, "datagram://127.0.0.1:0104");
                        this.secondaryDatagram.setData("1234567890".getBytes(), 0, 10);
                        this.secondaryConn.send(this.secondaryDatagram);
                    } catch (IOException ex) {
                    }
                    this.running = false;
                    this.handshakeDone = true;
                }
            }
            if (this.altDatagram.getLength() != 0 && this.altDatagram.getLength() == 96) {
                this.packet.fromBytes(this.altDatagram.getData(), 0);
                if (this.packet.header.magic2 == (byte) 0xAA) {
                    try {
                        this.primaryDatagram = this.primaryConn.newDatagram(10, "datagram://127.0.0.1:1018");
                        this.primaryDatagram.setData("1234567890".getBytes(), 0, 10);
                        this.primaryConn.send(this.primaryDatagram);
                    } catch (IOException ex) {
                    }
                    this.running = false;
                    this.handshakeDone = false;
                }
            }
        }
        if (this.handshakeDone) {
            return true;
        }
        return false;
    }

    private void initUi() throws Exception {
        int anyPreset = 0;
        setCommandListener(this);
        exitCmd = new Command("Exit", Command.EXIT, 1);
        addCommand(exitCmd);
        saveImageCmd = new Command("Save Image", Command.OK, 1);
        addCommand(saveImageCmd);
        if (code4 != "") {
            presetCmd4 = new Command(new StringBuffer().append(" ").append(label4).toString(), Command.SCREEN, 4);
            selectedHost = code4;
            selectedSlot = portSlot4;
            currentLevel = level4;
            currentHex = label4;
            addCommand(presetCmd4);
            anyPreset = 1;
        }
        if (code3 != "") {
            presetCmd3 = new Command(new StringBuffer().append(" ").append(label3).toString(), Command.SCREEN, 3);
            selectedHost = code3;
            selectedSlot = portSlot3;
            currentLevel = level3;
            currentHex = label3;
            addCommand(presetCmd3);
            anyPreset = 1;
        }
        if (code2 != "") {
            presetCmd2 = new Command(new StringBuffer().append(" ").append(label2).toString(), Command.SCREEN, 2);
            selectedHost = code2;
            selectedSlot = portSlot2;
            currentLevel = level2;
            currentHex = label2;
            addCommand(presetCmd2);
            anyPreset = 1;
        }
        if (code1 != "") {
            presetCmd1 = new Command(new StringBuffer().append(" ").append(label1).toString(), Command.SCREEN, 1);
            selectedHost = code1;
            selectedSlot = portSlot1;
            currentLevel = level1;
            currentHex = label1;
            addCommand(presetCmd1);
            anyPreset = 1;
        }
        ch1Cmd = new Command("CH1", Command.SCREEN, 5);
        ch2Cmd = new Command("CH2", Command.SCREEN, 6);
        ch3Cmd = new Command("CH3", Command.SCREEN, 7);
        ch4Cmd = new Command("CH4", Command.SCREEN, 8);
        if (anyPreset != 0) {
            activatePowerCmd = new Command("Activate Power Box", Command.SCREEN, 9);
            addCommand(activatePowerCmd);
            deactivatePowerCmd = new Command("Deactivate Power Box", Command.SCREEN, 10);
            activateMotionCmd = new Command("Activate Motion Function", Command.SCREEN, 11);
            deactivateMotionCmd = new Command("Deactivate Motion Function", Command.SCREEN, 12);
            activateSecurityCmd = new Command("Activate Security Function", Command.SCREEN, 13);
            deactivateSecurityCmd = new Command("Deactivate Security Function", Command.SCREEN, 13);
        }
        long parsed = (int) Long.parseLong(currentHex, 16);
        worker = new CameraClient(147L, this, selectedHost, selectedSlot, parsed, currentLevel);
        if (autoFlag == "yes") {
            worker.rawImage = false;
        } else if (autoFlag == "no") {
            worker.rawImage = true;
        }
        worker.start();
        needsClear = true;
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCmd) {
            int waitCount = 800000;
            if (worker != null) {
                do {
                    if (waitCount == 0) {
                        break;
                    }
                    if (waitCount % 40000 == 0) {
                        worker.shutdown();
                    }
                    waitCount--;
                } while (worker.isAlive());
            }
            eCAMitTMIDlet.instance.saveAndQuit();
        } else if (command == saveImageCmd) {
            message = "save image..";
            Object unusedObj = null;
            int unusedInt1 = 0;
            Object unusedObj1 = null;
            int unusedInt2 = 0;
            Object unusedObj2 = null;
            int unusedInt3 = 0;
            Object unusedObj3 = null;
            int unusedInt4 = 0;
            Object unusedObj4 = null;
            int unusedInt5 = 0;
            byte[] flagByte = new byte[1];
            String saveTag = "split";
            try {
                imageStore = RecordStore.openRecordStore("aldaVel_image", true);
                savedVersion = imageStore.getVersion();
                int tagLen = saveTag.length();
                byte[] tagPad = new byte[tagLen];
                byte[] tagBytes = saveTag.getBytes();
                String flagText;
                if (flipped) {
                    flagText = "\1";
                } else {
                    flagText = "\0";
                }
                int flagLen = flagText.length();
                byte[] flagPad = new byte[flagLen];
                byte[] flagBytes = flagText.getBytes();
                String slotText = Integer.toString(worker.imageLength);
                int slotLen = slotText.length();
                byte[] slotPad = new byte[slotLen];
                byte[] slotBytes = slotText.getBytes();
                int labelLen = statusText.length();
                byte[] labelPad = new byte[labelLen];
                byte[] labelBytes = statusText.getBytes();
                if (landscape) {
                    flagByte[0] = 1;
                } else {
                    flagByte[0] = 0;
                }
                byte[] record = new byte[worker.imageBuffer.length + tagLen * 4 + flagLen + slotLen + labelLen + flagByte.length];
                int headerLen = worker.imageBuffer.length;
                System.arraycopy(worker.imageBuffer, 0, record, 0, headerLen);
                System.arraycopy(tagBytes, 0, record, headerLen, tagLen);
                System.arraycopy(flagBytes, 0, record, headerLen + tagLen, flagLen);
                System.arraycopy(tagBytes, 0, record, headerLen + tagLen + flagLen, tagLen);
                System.arraycopy(slotBytes, 0, record, headerLen + tagLen + flagLen + tagLen, slotLen);
                System.arraycopy(tagBytes, 0, record, headerLen + tagLen + flagLen + tagLen + slotLen, tagLen);
                System.arraycopy(labelBytes, 0, record, headerLen + tagLen + flagLen + tagLen + slotLen + tagLen, labelLen);
                System.arraycopy(tagBytes, 0, record, headerLen + tagLen + flagLen + tagLen + slotLen + tagLen + labelLen, tagLen);
                System.arraycopy(flagByte, 0, record, headerLen + tagLen + flagLen + tagLen + slotLen + tagLen + labelLen + tagLen, flagByte.length);
                int recordLen = headerLen + tagLen * 4 + flagLen + slotLen + labelLen + flagByte.length;
                if (imageStore.getSizeAvailable() >= recordLen) {
                    imageStore.addRecord(record, 0, recordLen);
                    versionAfter = imageStore.getVersion();
                } else {
                    message = "空間不足..";
                }
                imageStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                System.out.println(ex.getMessage());
            }
            repaint();
        } else if (command == presetCmd1) {
            presetIndex = 1;
            long value = (int) Long.parseLong(label1, 16);
            worker.configure(code1, portSlot1, value, level1, key1);
        } else if (command == presetCmd2) {
            presetIndex = 2;
            long value = (int) Long.parseLong(label2, 16);
            worker.configure(code2, portSlot2, value, level2, key2);
        } else if (command == presetCmd3) {
            presetIndex = 3;
            long value = (int) Long.parseLong(label3, 16);
            worker.configure(code3, portSlot3, value, level3, key3);
        } else if (command == presetCmd4) {
            presetIndex = 4;
            long value = (int) Long.parseLong(label4, 16);
            worker.configure(code4, portSlot4, value, level4, key4);
        } else if (command == activatePowerCmd) {
            removeCommand(activatePowerCmd);
            addCommand(deactivatePowerCmd);
            worker.requestPower(true);
        } else if (command == deactivatePowerCmd) {
            removeCommand(deactivatePowerCmd);
            addCommand(activatePowerCmd);
            worker.requestPower(false);
        } else if (command == activateMotionCmd) {
            removeCommand(activateMotionCmd);
            addCommand(deactivateMotionCmd);
            worker.requestMotion(true);
        } else if (command == deactivateMotionCmd) {
            removeCommand(deactivateMotionCmd);
            addCommand(activateMotionCmd);
            worker.requestMotion(false);
        } else if (command == activateSecurityCmd) {
            removeCommand(activateSecurityCmd);
            addCommand(deactivateSecurityCmd);
            worker.requestSecurity(true);
        } else if (command == deactivateSecurityCmd) {
            removeCommand(deactivateSecurityCmd);
            addCommand(activateSecurityCmd);
            worker.requestSecurity(false);
        } else if (command == toggleAutoCmd) {
            if (autoFlag == "yes") {
                worker.rawImage = false;
                autoFlag = "no";
            } else {
                worker.rawImage = true;
                autoFlag = "yes";
            }
            Object unusedObj5 = null;
            try {
                iniStore = RecordStore.openRecordStore("aldaVel_INI", true);
                byte[] bytes = autoFlag.getBytes();
                int length = autoFlag.length();
                iniStore.setRecord(8, bytes, 0, length);
                iniStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        } else if (command == ch1Cmd) {
            removeCommand(ch1Cmd);
            addCommand(ch2Cmd);
            addCommand(ch3Cmd);
            addCommand(ch4Cmd);
            worker.sensorByte = -125;
        } else if (command == ch2Cmd) {
            removeCommand(ch2Cmd);
            addCommand(ch1Cmd);
            addCommand(ch3Cmd);
            addCommand(ch4Cmd);
            worker.sensorByte = -124;
        } else if (command == ch3Cmd) {
            removeCommand(ch3Cmd);
            addCommand(ch2Cmd);
            addCommand(ch1Cmd);
            addCommand(ch4Cmd);
            worker.sensorByte = -127;
        } else if (command == ch4Cmd) {
            removeCommand(ch4Cmd);
            addCommand(ch2Cmd);
            addCommand(ch3Cmd);
            addCommand(ch1Cmd);
            worker.sensorByte = -126;
        }
    }

    protected void paint(Graphics graphics) {
        int unused1 = 0;
        int unused2 = 0;
        int imageW;
        int bottomY;
        if (!landscape) {
            bottomY = getWidth();
            imageW = bottomY / 4 * 3;
            bottomY = bottomY / 4 * 4;
        } else {
            int height = getHeight();
            bottomY = getWidth();
            if (bottomY / 11 * 9 <= height - 7) {
                imageW = bottomY / 11 * 9;
                bottomY = bottomY / 11 * 11;
            } else {
                bottomY = (height - 7) / 9 * 11;
                imageW = (height - 7) / 9 * 9;
            }
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        if (needsClear) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            needsClear = false;
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, imageW, getWidth(), 50);
        graphics.setColor(0);
        int drawDefault = 1;
        if (message != "") {
            graphics.drawString(message, (getWidth() - font.stringWidth(message)) / 2, imageW, Graphics.TOP | Graphics.LEFT);
            drawDefault = 0;
            if (message == "save image..") {
                if (versionAfter > savedVersion) {
                    message = "save image..OK";
                } else {
                    message = "save again";
                }
            }
            if (message == "save image..OK") {
                message = "";
            }
        }
        if (sourceImage != null && drawDefault == 1) {
            // Builds "20YY/MM/DD Day hh:mm:ss " from the BCD time stamp in the frame header
            displayChars[0] = 50;
            displayChars[1] = 48;
            displayChars[4] = 47;
            displayChars[7] = 47;
            displayChars[10] = 32;
            displayChars[14] = 32;
            displayChars[17] = 58;
            displayChars[20] = 58;
            displayChars[23] = 32;
            byte hi4 = (byte) (frameData[4] & 0xF0);
            displayChars[2] = hexDigits[hi4 >> 4];
            byte lo4 = (byte) (frameData[4] & 0x0F);
            displayChars[3] = hexDigits[lo4];
            byte hi5 = (byte) (frameData[5] & 0xF0);
            displayChars[5] = hexDigits[hi5 >> 4];
            byte lo5 = (byte) (frameData[5] & 0x0F);
            displayChars[6] = hexDigits[lo5];
            byte hi6 = (byte) (frameData[6] & 0xF0);
            displayChars[8] = hexDigits[hi6 >> 4];
            byte lo6 = (byte) (frameData[6] & 0x0F);
            displayChars[9] = hexDigits[lo6];
            switch (frameData[7]) {
                case 1:
                    displayChars[11] = 77;
                    displayChars[12] = 111;
                    displayChars[13] = 110;
                    break;
                case 2:
                    displayChars[11] = 84;
                    displayChars[12] = 117;
                    displayChars[13] = 101;
                    break;
                case 3:
                    displayChars[11] = 87;
                    displayChars[12] = 101;
                    displayChars[13] = 100;
                    break;
                case 4:
                    displayChars[11] = 84;
                    displayChars[12] = 104;
                    displayChars[13] = 117;
                    break;
                case 5:
                    displayChars[11] = 70;
                    displayChars[12] = 114;
                    displayChars[13] = 105;
                    break;
                case 6:
                    displayChars[11] = 83;
                    displayChars[12] = 97;
                    displayChars[13] = 116;
                    break;
                default:
                    displayChars[11] = 83;
                    displayChars[12] = 117;
                    displayChars[13] = 110;
                    break;
            }
            byte hi8 = (byte) (frameData[8] & 0xF0);
            displayChars[15] = hexDigits[hi8 >> 4];
            byte lo8 = (byte) (frameData[8] & 0x0F);
            displayChars[16] = hexDigits[lo8];
            byte hi9 = (byte) (frameData[9] & 0xF0);
            displayChars[18] = hexDigits[hi9 >> 4];
            byte lo9 = (byte) (frameData[9] & 0x0F);
            displayChars[19] = hexDigits[lo9];
            byte hi10 = (byte) (frameData[10] & 0xF0);
            displayChars[21] = hexDigits[hi10 >> 4];
            byte lo10 = (byte) (frameData[10] & 0x0F);
            displayChars[22] = hexDigits[lo10];
            char[] chars = ByteUtils.toCharArray(displayChars);
            statusText = new String(chars);
            graphics.drawString(statusText, (getWidth() - font.stringWidth(statusText)) / 2, imageW, Graphics.TOP | Graphics.LEFT);
            if (hasPointerEvents()) {
                graphics.drawString("Flip Image (Click here!!)", (getWidth() - font.stringWidth("Flip Image (Click here!!)")) / 2, imageW + 12, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (landscape) {
            if (!securityAdded) {
                securityAdded = true;
                addCommand(activateSecurityCmd);
            }
            if (motionAdded) {
                motionAdded = false;
                removeCommand(activateMotionCmd);
                removeCommand(deactivateMotionCmd);
            }
        } else {
            if (securityAdded) {
                securityAdded = false;
                removeCommand(activateSecurityCmd);
                removeCommand(deactivateSecurityCmd);
            }
            if (!motionAdded) {
                motionAdded = true;
                addCommand(activateMotionCmd);
            }
        }
        if (frameData[25] == 90 && mode == 0) {
            mode = frameData[24];
        }
        if (showExtraCommands && !extraCommandsAdded) {
            extraCommandsAdded = true;
            addCommand(ch2Cmd);
            addCommand(ch3Cmd);
            addCommand(ch4Cmd);
        }
        if (!showExtraCommands) {
            extraCommandsAdded = false;
            removeCommand(ch1Cmd);
            removeCommand(ch2Cmd);
            removeCommand(ch3Cmd);
            removeCommand(ch4Cmd);
        }
        int imageX = (getWidth() - 160) / 2;
        int imageY = 0;
        try {
            if (sourceImage != null) {
                if (flipped && worker.rawImage) {
                    graphics.drawRegion(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_ROT180, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int width = sourceImage.getWidth();
                    int height = sourceImage.getHeight();
                    Image colsImage = Image.createImage(bottomY, height);
                    Graphics g1 = colsImage.getGraphics();
                    int stepX = (width << 16) / bottomY;
                    int accX = stepX / 2;
                    for (int col = 0; col < bottomY; col++) {
                        g1.setClip(col, 0, 1, height);
                        g1.drawImage(sourceImage, col - (accX >> 16), 0, Graphics.TOP | Graphics.LEFT);
                        accX += stepX;
                    }
                    Image rowsImage = Image.createImage(bottomY, imageW);
                    Graphics g2 = rowsImage.getGraphics();
                    int stepY = (height << 16) / imageW;
                    int accY = stepY / 2;
                    for (int row = 0; row < imageW; row++) {
                        g2.setClip(0, row, bottomY, 1);
                        g2.drawImage(colsImage, 0, row - (accY >> 16), Graphics.TOP | Graphics.LEFT);
                        accY += stepY;
                    }
                    graphics.drawImage(rowsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (IllegalArgumentException ex) {
            message = "Draw Image Exception(B)";
        }
        painted = true;
    }

    public void keyPressed(int key) {
        handleKey(key);
    }

    public void keyReleased(int key) {
    }

    public void pointerPressed(int x, int y) {
        handlePointer(x, y);
    }

    void handlePointer(int x, int y) {
        int splitX = getWidth() / 3;
        int splitY = (getWidth() / 4 * 3) / 3;
        if (y >= 0 && y <= splitY) {
            if (x >= 0 && x <= splitX) {
                handleKey('1');
            } else if (x >= splitX && x <= splitX * 2) {
                handleKey('2');
            } else if (x >= (splitX * 2) && x <= getHeight()) {
                handleKey('3');
            }
        } else if (y >= splitY && y <= splitY * 2) {
            if (x >= 0 && x <= splitX) {
                handleKey('4');
            } else if (x >= splitX && x <= splitX * 2) {
                handleKey('5');
            } else if (x >= (splitX * 2) && x <= getHeight()) {
                handleKey('6');
            }
        } else if (y >= splitY * 2 && y <= (getWidth() / 4 * 3)) {
            if (x >= 0 && x <= splitX) {
                handleKey('7');
            } else if (x >= splitX && x <= splitX * 2) {
                handleKey('8');
            } else if (x >= (splitX * 2) && x <= getHeight()) {
                handleKey('9');
            }
        } else {
            handleKey('0');
        }
    }

    void handleKey(int key) {
        boolean handled;
        switch (key) {
            case '0':
                if (flipped) {
                    flipped = false;
                } else {
                    flipped = true;
                }
                break;
            default:
                break;
        }
        worker.commandMessage.kind = mode;
        if (worker.commandMessage.kind == 1) {
            handled = false;
            worker.commandMessage.levelA = (byte) -15;
            worker.commandMessage.levelB = (byte) 0;
            worker.commandMessage.levelC = (byte) -12;
            worker.commandMessage.levelD = (byte) 0;
            switch (key) {
                case '1':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 37;
                    worker.commandMessage.values[1] = 0;
                    worker.commandMessage.values[2] = (byte) 0x80;
                    worker.commandMessage.values[3] = 0;
                    handled = true;
                    break;
                case '2':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 0x25;
                    if (!flipped) {
                        worker.commandMessage.values[1] = 0x04;
                    } else {
                        worker.commandMessage.values[1] = 0x08;
                    }
                    worker.commandMessage.values[2] = 0x00;
                    worker.commandMessage.values[3] = 0x01;
                    handled = true;
                    break;
                case '3':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 0x25;
                    worker.commandMessage.values[1] = 0x00;
                    worker.commandMessage.values[2] = (byte) 0x40;
                    worker.commandMessage.values[3] = 0x00;
                    handled = true;
                    break;
                case '4':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 0x25;
                    if (!flipped) {
                        worker.commandMessage.values[1] = 0x02;
                    } else {
                        worker.commandMessage.values[1] = 0x01;
                    }
                    worker.commandMessage.values[2] = 0x00;
                    worker.commandMessage.values[3] = 0x01;
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.enabled = 0;
                    worker.commandMessage.count = 0;
                    handled = true;
                    break;
                case '6':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 0x25;
                    if (!flipped) {
                        worker.commandMessage.values[1] = 0x01;
                    } else {
                        worker.commandMessage.values[1] = 0x02;
                    }
                    worker.commandMessage.values[2] = 0x00;
                    worker.commandMessage.values[3] = 0x01;
                    handled = true;
                    break;
                case '7':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 1;
                    worker.commandMessage.values[0] = 0x23;
                    handled = true;
                    break;
                case '8':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 3;
                    worker.commandMessage.values[0] = 0x25;
                    if (!flipped) {
                        worker.commandMessage.values[1] = 0x08;
                    } else {
                        worker.commandMessage.values[1] = 0x04;
                    }
                    worker.commandMessage.values[2] = 0x00;
                    worker.commandMessage.values[3] = 0x01;
                    handled = true;
                    break;
                case '9':
                    worker.commandMessage.enabled = 1;
                    worker.commandMessage.count = 1;
                    worker.commandMessage.values[0] = 0x24;
                    handled = true;
                    break;
            }
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 3) {
            handled = false;
            worker.commandMessage.codeA = 1;
            worker.commandMessage.codeB = 0;
            worker.commandMessage.codeC = 0;
            worker.commandMessage.codeD = 0;
            worker.commandMessage.codeE = (byte) -6;
            worker.commandMessage.flags[0] = 1;
            worker.commandMessage.codeF = 16;
            switch (key) {
                case '1':
                    worker.commandMessage.flags[0] = 0;
                    worker.commandMessage.codeG = 11;
                    handled = true;
                    break;
                case '2':
                    if (!flipped) {
                        worker.commandMessage.codeG = 1;
                    } else {
                        worker.commandMessage.codeG = 2;
                    }
                    handled = true;
                    break;
                case '3':
                    worker.commandMessage.flags[0] = 0;
                    worker.commandMessage.codeG = 12;
                    handled = true;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.codeG = 3;
                    } else {
                        worker.commandMessage.codeG = 4;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.codeG = 1;
                    worker.commandMessage.checksum = (byte) (worker.commandMessage.codeE + worker.commandMessage.codeG
                            + worker.commandMessage.codeB + worker.commandMessage.codeC
                            + worker.commandMessage.codeF + worker.commandMessage.codeD);
                    worker.commandMessage.checksum = (byte) (worker.commandMessage.checksum & 0x7F);
                    worker.sendControlCommand();
                    try {
                        synchronized (this) {
                            ControlCanvas.this.wait(300L);
                        }
                    } catch (InterruptedException ex) {
                    }
                    worker.commandMessage.codeA = 0;
                    worker.commandMessage.codeE = 0;
                    worker.commandMessage.codeG = 1;
                    worker.commandMessage.codeF = 0;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.codeG = 4;
                    } else {
                        worker.commandMessage.codeG = 3;
                    }
                    handled = true;
                    break;
                case '7':
                    worker.commandMessage.codeG = 14;
                    handled = true;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.codeG = 2;
                    } else {
                        worker.commandMessage.codeG = 1;
                    }
                    handled = true;
                    break;
                case '9':
                    worker.commandMessage.codeG = 0x0d;
                    handled = true;
                    break;
            }
            worker.commandMessage.checksum = (byte) (worker.commandMessage.codeE + worker.commandMessage.codeG
                    + worker.commandMessage.codeB + worker.commandMessage.codeC
                    + worker.commandMessage.codeF + worker.commandMessage.codeD);
            worker.commandMessage.checksum = (byte) (worker.commandMessage.checksum & 0x7F);
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 5) {
            handled = false;
            worker.commandMessage.modeR = 1;
            worker.commandMessage.modeC = (byte) -1;
            worker.commandMessage.modeO = 1;
            worker.commandMessage.modeD = (byte) -120;
            worker.commandMessage.sizeA = 10;
            worker.commandMessage.sizeB = 10;
            worker.commandMessage.flagBytes[0] = 1;
            switch (key) {
                case '1':
                    worker.commandMessage.modeE = 0x20;
                    handled = true;
                    break;
                case '2':
                    if (!flipped) {
                        worker.commandMessage.modeE = 0x08;
                    } else {
                        worker.commandMessage.modeE = 0x10;
                    }
                    handled = true;
                    break;
                case '3':
                    worker.commandMessage.modeE = 0x40;
                    handled = true;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.modeE = 0x04;
                    } else {
                        worker.commandMessage.modeE = 0x02;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.modeR = 0;
                    worker.commandMessage.modeE = 0;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.modeE = 0x02;
                    } else {
                        worker.commandMessage.modeE = 0x04;
                    }
                    handled = true;
                    break;
                case '7':
                    worker.commandMessage.modeD = 1;
                    worker.commandMessage.modeE = 0;
                    handled = true;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.modeE = 0x10;
                    } else {
                        worker.commandMessage.modeE = 0x08;
                    }
                    handled = true;
                    break;
                case '9':
                    worker.commandMessage.modeE = (byte) -128;
                    handled = true;
                    break;
            }
            worker.commandMessage.checksumA = (byte) (worker.commandMessage.modeO + worker.commandMessage.modeD
                    + worker.commandMessage.modeE + worker.commandMessage.sizeA + worker.commandMessage.sizeB);
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 4) {
            handled = false;
            worker.commandMessage.modeF = 1;
            worker.commandMessage.codeH = (byte) -96;
            worker.commandMessage.modeG = 0;
            worker.commandMessage.modeH = 0;
            worker.commandMessage.modeI = 16;
            worker.commandMessage.modeJ = 16;
            worker.commandMessage.modeK = (byte) -81;
            worker.commandMessage.dataBytes[0] = 1;
            switch (key) {
                case '1':
                    worker.commandMessage.modeH = 80;
                    worker.commandMessage.modeL = 64;
                    handled = false;
                    break;
                case '2':
                    if (!flipped) {
                        worker.commandMessage.modeL = 8;
                    } else {
                        worker.commandMessage.modeL = 16;
                    }
                    handled = true;
                    break;
                case '3':
                    worker.commandMessage.modeH = 81;
                    worker.commandMessage.modeL = 0;
                    handled = false;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.modeL = 4;
                    } else {
                        worker.commandMessage.modeL = 2;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.modeF = 0;
                    worker.commandMessage.modeL = 0;
                    worker.commandMessage.modeI = 0;
                    worker.commandMessage.modeJ = 0;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.modeL = 2;
                    } else {
                        worker.commandMessage.modeL = 4;
                    }
                    handled = true;
                    break;
                case '7':
                    worker.commandMessage.modeH = 80;
                    worker.commandMessage.modeL = 0x20;
                    handled = false;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.modeL = 0x10;
                    } else {
                        worker.commandMessage.modeL = 0x08;
                    }
                    handled = true;
                    break;
                case '9':
                    worker.commandMessage.modeH = 81;
                    worker.commandMessage.modeL = 0;
                    handled = false;
                    break;
            }
            worker.commandMessage.modeM = (byte) (worker.commandMessage.codeH ^ worker.commandMessage.modeG
                    ^ worker.commandMessage.modeH ^ worker.commandMessage.modeL
                    ^ worker.commandMessage.modeI ^ worker.commandMessage.modeJ ^ worker.commandMessage.modeK);
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 8) {
            handled = false;
            worker.commandMessage.modeX = 1;
            worker.commandMessage.modeN = 0;
            worker.commandMessage.modeW = 80;
            switch (key) {
                case '4':
                    if (!flipped) {
                        worker.commandMessage.modeN = 1;
                    } else {
                        worker.commandMessage.modeN = 2;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.modeX = 0;
                    worker.commandMessage.modeN = 0;
                    worker.commandMessage.modeW = 0;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.modeN = 2;
                    } else {
                        worker.commandMessage.modeN = 1;
                    }
                    handled = true;
                    break;
            }
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 7) {
            handled = false;
            worker.commandMessage.codeArr[0] = 1;
            worker.commandMessage.step = 64;
            worker.commandMessage.modeP = 1;
            switch (key) {
                case '2':
                    if (!flipped) {
                        worker.commandMessage.code = 0x55;
                    } else {
                        worker.commandMessage.code = 0x50;
                    }
                    handled = true;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.code = 0x4C;
                    } else {
                        worker.commandMessage.code = 0x52;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.modeP = 0;
                    worker.commandMessage.code = 0x20;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.code = 0x52;
                    } else {
                        worker.commandMessage.code = 0x4c;
                    }
                    handled = true;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.code = 0x50;
                    } else {
                        worker.commandMessage.code = 0x55;
                    }
                    handled = true;
                    break;
            }
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 9) {
            handled = false;
            worker.commandMessage.modeAB = 1;
            worker.commandMessage.modeAD = 0;
            worker.commandMessage.modeAE = 0;
            worker.commandMessage.flagArr[0] = 1;
            switch (key) {
                case '1':
                    handled = false;
                    break;
                case '2':
                    if (!flipped) {
                        worker.commandMessage.modeAC = 3;
                    } else {
                        worker.commandMessage.modeAC = 8;
                    }
                    handled = true;
                    break;
                case '3':
                    handled = false;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.modeAC = 5;
                    } else {
                        worker.commandMessage.modeAC = 6;
                    }
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.modeAB = 0;
                    worker.commandMessage.modeAC = 1;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.modeAC = 6;
                    } else {
                        worker.commandMessage.modeAC = 5;
                    }
                    handled = true;
                    break;
                case '7':
                    handled = false;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.modeAC = 8;
                    } else {
                        worker.commandMessage.modeAC = 3;
                    }
                    handled = true;
                    break;
                case '9':
                    handled = false;
                    break;
            }
            if (handled == true) {
                worker.sendControlCommand();
            }
        } else if (worker.commandMessage.kind == 6) {
            handled = false;
            worker.commandMessage.codeM = 1;
            worker.commandMessage.codeJ = (byte) -96;
            worker.commandMessage.codeN = 0;
            worker.commandMessage.codeK = 0;
            worker.commandMessage.codeO = 0;
            worker.commandMessage.modeY = 8;
            worker.commandMessage.modeZ = 8;
            worker.commandMessage.codeL = (byte) -81;
            worker.commandMessage.dataArr[0] = 1;
            switch (key) {
                case '1':
                    handled = false;
                    break;
                case '2':
                    if (!flipped) {
                        worker.commandMessage.codeO = 8;
                    } else {
                        worker.commandMessage.codeO = 16;
                    }
                    worker.commandMessage.modeY = 0;
                    handled = true;
                    break;
                case '3':
                    handled = false;
                    break;
                case '4':
                    if (!flipped) {
                        worker.commandMessage.codeO = 4;
                    } else {
                        worker.commandMessage.codeO = 2;
                    }
                    worker.commandMessage.modeZ = 0;
                    handled = true;
                    break;
                case '5':
                    worker.commandMessage.codeM = 0;
                    worker.commandMessage.modeY = 0;
                    worker.commandMessage.modeZ = 0;
                    worker.commandMessage.dataArr[0] = 0;
                    handled = true;
                    break;
                case '6':
                    if (!flipped) {
                        worker.commandMessage.codeO = 2;
                    } else {
                        worker.commandMessage.codeO = 4;
                    }
                    worker.commandMessage.modeZ = 0;
                    handled = true;
                    break;
                case '7':
                    handled = false;
                    break;
                case '8':
                    if (!flipped) {
                        worker.commandMessage.codeO = 16;
                    } else {
                        worker.commandMessage.codeO = 8;
                    }
                    worker.commandMessage.modeY = 0;
                    handled = true;
                    break;
                case '9':
                    handled = false;
                    break;
            }
            worker.commandMessage.codeI = worker.commandMessage.codeJ;
            worker.commandMessage.codeI ^= worker.commandMessage.codeN;
            worker.commandMessage.codeI ^= worker.commandMessage.codeK;
            worker.commandMessage.codeI ^= worker.commandMessage.codeO;
            worker.commandMessage.codeI ^= worker.commandMessage.modeY;
            worker.commandMessage.codeI ^= worker.commandMessage.modeZ;
            worker.commandMessage.codeI ^= worker.commandMessage.codeL;
            if (handled == true) {
                worker.sendControlCommand();
            }
        }
    }

    static class TimeoutTask extends TimerTask {

        private final ControlCanvas outer;

        TimeoutTask(ControlCanvas owner) {
            this.outer = owner;
        }

        public void run() {
            this.outer.message = "測試port錯誤 - 逾時";
        }
    }
}
