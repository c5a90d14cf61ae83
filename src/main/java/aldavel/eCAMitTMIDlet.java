package aldavel;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: opens the one UDP connection, loads the settings of "aldaVel_INI" and shows the
 * camera id form. Its static fields are the state that every screen shares.
 */
public class eCAMitTMIDlet extends MIDlet {
	public static final int LOCAL_PORT = 5018;

	public static eCAMitTMIDlet instance;
	public static Display display;
	public static LocalizedStrings settings;
	public static RecordStore iniStore;
	public static byte[] recordBytes;
	public static int[] counters = new int[14];
	public static byte[] header = new byte[2];
	public static String url = "0000";
	public static boolean reloaded = false;
	public static LoginForm midlet;
	public static CameraIdForm mainForm;

	public DatagramConnection primaryConnection;
	public DatagramConnection secondaryConnection;
	public boolean serverMode = false;
	public String localAddress = "";
	public Object port = new Integer(LOCAL_PORT);

	protected void startApp() {
		if (mainForm != null) {
			display.setCurrent(mainForm);
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		try {
			primaryConnection = (DatagramConnection) Connector.open("datagram://:" + LOCAL_PORT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		settings = new LocalizedStrings();
		try {
			RecordStore store = RecordStore.openRecordStore("aldaVel_INI", true);
			if (store.getNumRecords() >= 21) {
				recordBytes = store.getRecord(20);
				if (recordBytes != null) {
					settings.language = Integer.parseInt(new String(recordBytes));
				}
				recordBytes = store.getRecord(21);
				if (recordBytes != null) {
					settings.sampleInterval = Integer.parseInt(new String(recordBytes));
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		settings.loadLocalizedStrings();
		midlet = new LoginForm(this);
		mainForm = new CameraIdForm(midlet);
		display.setCurrent(mainForm);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Writes the counters (after each camera id) and the header back, then ends the MIDlet. */
	public void saveAndQuit() {
		try {
			RecordStore store = RecordStore.openRecordStore("aldaVel_INI", true);
			for (int i = 0; i < counters.length; i++) {
				int recordId = i < 4 ? i + 2 : i + 5;
				byte[] record = store.getRecord(recordId);
				if (record != null && record.length >= 8) {
					byte[] data = (new String(record, 0, 8) + counters[i]).getBytes();
					store.setRecord(recordId, data, 0, data.length);
				}
			}
			store.setRecord(22, header, 0, header.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (primaryConnection != null) {
				primaryConnection.close();
			}
		} catch (IOException e) {
		}
		destroyApp(true);
		notifyDestroyed();
	}
}
