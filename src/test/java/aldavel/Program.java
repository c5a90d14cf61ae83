package aldavel;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

/** Runs the program in MicroEmulator's headless host, the way a user starts it, and works its screens. */
final class Program {
	interface Step {
		void run() throws Exception;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	private Program() {
	}

	/** Starts the MIDlet once in this JVM (each test class gets its own JVM). */
	static synchronized void start() throws Exception {
		if (eCAMitTMIDlet.mainForm == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"aldavel.eCAMitTMIDlet"});
			waitFor(new Condition() {
				public boolean holds() {
					return current() == eCAMitTMIDlet.mainForm && eCAMitTMIDlet.mainForm != null;
				}
			}, 10000);
		}
	}

	static Displayable current() {
		return Display.getDisplay(eCAMitTMIDlet.instance).getCurrent();
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; the screen is " + describe(current()));
			}
			Thread.sleep(50);
		}
	}

	/** Waits until a screen of that class is shown, and returns it. */
	static Displayable waitForScreen(final Class type, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		}, millis);
		return current();
	}

	static Vector commands(Displayable screen) throws Exception {
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector) method.invoke(screen);
	}

	/** Chooses the command with that label on the shown screen, as a user does. */
	static void command(String label) throws Exception {
		Displayable screen = current();
		Vector all = commands(screen);
		for (int i = 0; i < all.size(); i++) {
			Command command = (Command) all.elementAt(i);
			if (label.equals(command.getLabel())) {
				Method method = Displayable.class.getDeclaredMethod("getCommandListener");
				method.setAccessible(true);
				((CommandListener) method.invoke(screen)).commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(screen));
	}

	/** Presses and releases a key on the shown canvas. */
	static void key(int keyCode) throws Exception {
		Canvas canvas = (Canvas) current();
		call(canvas, "keyPressed", keyCode);
		call(canvas, "keyReleased", keyCode);
	}

	private static void call(Canvas canvas, String name, int keyCode) throws Exception {
		for (Class c = canvas.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, new Class[] {int.class});
				method.setAccessible(true);
				method.invoke(canvas, new Object[] {new Integer(keyCode)});
				return;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
	}

	/** Paints the canvas into a picture, as the screen would show it. */
	static Image paint(Canvas canvas) throws Exception {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Method method = canvas.getClass().getDeclaredMethod("paint", new Class[] {javax.microedition.lcdui.Graphics.class});
		method.setAccessible(true);
		method.invoke(canvas, new Object[] {image.getGraphics()});
		return image;
	}

	static String describe(Displayable screen) {
		if (screen == null) {
			return "none";
		}
		StringBuffer text = new StringBuffer(screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
		if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				text.append(" [" + item.getLabel() + "]");
			}
		}
		return text.toString();
	}

	/** Runs a user's step on the event thread, where the screens paint, and waits for it. */
	static void onEvents(final Step step) throws Exception {
		final Exception[] failed = new Exception[1];
		final boolean[] done = new boolean[1];
		eCAMitTMIDlet.display.callSerially(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failed[0] = e;
			}
			done[0] = true;
		});
		Program.waitFor(() -> done[0], 10000);
		if (failed[0] != null) throw failed[0];
		// the screen that the step set is shown after it: wait for that too, unless the step ended the program
		if (step != NOTHING && org.microemu.MIDletBridge.getMIDletContext(eCAMitTMIDlet.instance) != null) onEvents(NOTHING);
	}

	private static final Step NOTHING = () -> {};

	/** Ends the program if it runs, and starts it again through the emulator, as a user does. */
	static void restart() throws Exception {
		Program.start();
		if (org.microemu.MIDletBridge.getMIDletContext(eCAMitTMIDlet.instance) != null) eCAMitTMIDlet.instance.saveAndQuit();
		eCAMitTMIDlet.mainForm = null;
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Program.waitFor(() -> eCAMitTMIDlet.mainForm != null && Program.current() == eCAMitTMIDlet.mainForm, 10000);
	}

	static void setRecord(int id, String text) throws Exception {
		RecordStore store = RecordStore.openRecordStore("aldaVel_INI", false);
		store.setRecord(id, text.getBytes(), 0, text.length());
		store.closeRecordStore();
	}

	static String record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("aldaVel_INI", false);
		String text = new String(store.getRecord(id));
		store.closeRecordStore();
		return text;
	}

	static void clearPictures() {
		try {
			RecordStore.openRecordStore("aldaVel_image", true).closeRecordStore(); // closes any viewer's too
			RecordStore.deleteRecordStore("aldaVel_image");
		} catch (Exception none) {
		}
	}
}
