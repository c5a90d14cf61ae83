package aldavel;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start: the UDP port, the main form and the default records. */
public class StartTest {

	@Test(timeout = 30000)
	public void startsOnTheMainFormWithTheDefaultRecords() throws Exception {
		Program.start();
		try {
			new DatagramSocket(eCAMitTMIDlet.LOCAL_PORT).close();
			fail("the program's UDP port is not open");
		} catch (SocketException expected) {
		}
		Form form = (Form) Program.current();
		assertEquals("Camera Search", form.getTitle());
		assertEquals(4, form.size());
		assertEquals("Camera ID 4:", ((TextField) form.get(3)).getLabel());
		Vector commands = Program.commands(form);
		String labels = "";
		for (int i = 0; i < commands.size(); i++) {
			labels += ((Command) commands.elementAt(i)).getLabel() + ",";
		}
		assertEquals("Exit,Search,image,KEY_IP,", labels);

		RecordStore store = RecordStore.openRecordStore("aldaVel_INI", false);
		assertEquals(23, store.getNumRecords());
		assertEquals("B5114099" + "10", new String(store.getRecord(2)));
		assertEquals("4", new String(store.getRecord(19)));
		store.closeRecordStore();

		eCAMitTMIDlet.instance.saveAndQuit();
		Program.setRecord(2, "B5114099A10"); // a ninth character typed into the id, kept by a stop without Exit
		Program.restart();
		assertEquals("B5114099", eCAMitTMIDlet.mainForm.cameraId1.getString());
		assertEquals(4, Program.commands(eCAMitTMIDlet.mainForm).size());
	}
}
