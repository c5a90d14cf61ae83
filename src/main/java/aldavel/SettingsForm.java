package aldavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/* Settings */
public class SettingsForm extends Form implements CommandListener {

	TextField countField = new TextField("","",15,TextField.NUMERIC);
	TextField languageField = new TextField("","",15, TextField.NUMERIC);
	TextField delayField = new TextField("","",15, TextField.NUMERIC);
	TextField pinField = new TextField("","",4, TextField.NUMERIC);

	private Form settingsForm;
	
	int count = 0;
	int language = 0;
	int spare = 0;
	
	byte[] buffer = null;
	int bufferLength;
	
	String text;
	String textPart;
	
	public RecordStore store;
	byte[] record;
	
	public SettingsForm() {
		
		super(LocalizedStrings.setupTitle);

		try {
			build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records 19, 20, 21 and 23 of "aldaVel_INI" hold count, language, interval and pin as decimal
	 * digit text. commandAction writes the same IDs.
	 */
	private void build() throws Exception {

		setCommandListener(this);
		addCommand(new Command(LocalizedStrings.exitButton, Command.EXIT, 1));  
		settingsForm = new Form(LocalizedStrings.setupTitle);
		append(countField);
		append(languageField);
		append(delayField);
		append(pinField);
		eCAMitTMIDlet.display.setCurrent(settingsForm);
		
		countField.setLabel(LocalizedStrings.cameraCountPrompt);
		countField.setPreferredSize(169, 40);
		languageField.setLabel(LocalizedStrings.languageSelectPrompt);
		languageField.setPreferredSize(169, 40);
		delayField.setLabel(LocalizedStrings.searchWaitTimePrompt);
		delayField.setPreferredSize(169, 40);
		pinField.setLabel(LocalizedStrings.enterPc08IdPrompt);
		pinField.setPreferredSize(169, 40);

		try {
			store = RecordStore.openRecordStore("aldaVel_INI", true);
			
			// getRecord gives null for an empty record, which falls back to the default. A missing
			// ID throws instead, and the catch then skips every later read.
			record = store.getRecord(20);
			if (record == null) { languageField.setString("0"); } else {
				text = new String(record);
				// Digits are single bytes, so this takes the whole text.
				textPart = text.substring(0,record.length);
				languageField.setString(textPart);
				text = null;
				textPart = null;
			}	
			
			record = store.getRecord(19);
			if (record == null) { countField.setString("4"); } else {
				text = new String(record);
				textPart = text.substring(0,record.length);
				countField.setString(textPart);
				text = null;
				textPart = null;
			}	
			
			// Stored in milliseconds; the first two digits give the seconds
			record = store.getRecord(21);
			if (record == null) { delayField.setString("10"); } else {
				text = new String(record);
				// The saved value is always 10000..60000, so it always has five digits; for
				// example, "25000" shows as "25". A record under two characters throws here.
				textPart = text.substring(0,2);
				delayField.setString(textPart);
				text = null;
				textPart = null;
			}	
			
			record = store.getRecord(23);
			if (record == null) { pinField.setString("0000"); } else {
				text = new String(record);
				textPart = text.substring(0,record.length);
				pinField.setString(textPart);
				text = null;
				textPart = null;
			}	
			
			store.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
			countField.insert(e.getMessage().toString(),0);
		}		
	}

	/**
	 * An empty or non-numeric field makes parseInt throw NumberFormatException before anything is
	 * saved.
	 */
	public void commandAction(Command cmd, Displayable displayable) {
		

		if (cmd.getCommandType() == Command.EXIT) {

			// Just a small error prevention
			if (Integer.parseInt(countField.getString()) >= 14) {
				// The count is kept within 1..14.
				count = 14;
			} else if (Integer.parseInt(countField.getString()) <= 0) {
				count = 1;
			} else {
				count = Integer.parseInt(countField.getString());
			}
		
			if (Integer.parseInt(languageField.getString()) >= 3) {
				// Only 1 and 2 are kept; 3 or more, like 0 or less, becomes 0.
				language = 0;
			} else if (Integer.parseInt(languageField.getString()) <= 0) {
				language = 0;
			} else {
				language = Integer.parseInt(languageField.getString());
			}
			
			if (Integer.parseInt(delayField.getString()) <= 10) {
				eCAMitTMIDlet.settings.sampleInterval = 10000;
			} else if (Integer.parseInt(delayField.getString()) >= 60) {
				eCAMitTMIDlet.settings.sampleInterval = 60000;
			} else {
				// This converts seconds to milliseconds; for example, 25 gives 25000.
				eCAMitTMIDlet.settings.sampleInterval = 1000 * Integer.parseInt(delayField.getString());
			}
		
			// A pin with fewer than four digits is reset to "0000".
			if (pinField.size() <= 3) {
				pinField.setString("0000");
			}
			eCAMitTMIDlet.url = pinField.getString();
		
			try {
				// setRecord needs each ID to exist already. A failure skips the remaining writes,
				// and saveAndQuit still runs.
				eCAMitTMIDlet.iniStore = RecordStore.openRecordStore("aldaVel_INI", true);
				
				String keepcount = Integer.toString(count);
				buffer = keepcount.getBytes();
				// For digit text the character count equals the byte count.
				bufferLength = keepcount.length();
				eCAMitTMIDlet.iniStore.setRecord(19, buffer, 0, bufferLength);	
				
				String keepLanguage = Integer.toString(language);
				buffer = keepLanguage.getBytes();
				bufferLength = keepLanguage.length();
				eCAMitTMIDlet.iniStore.setRecord(20, buffer, 0, bufferLength);	
				String intervalStr = Integer.toString(eCAMitTMIDlet.settings.sampleInterval);
				buffer = intervalStr.getBytes();
				bufferLength = intervalStr.length();
				
				eCAMitTMIDlet.iniStore.setRecord(21, buffer, 0, bufferLength);	
				buffer = pinField.getString().getBytes();
				bufferLength = pinField.getString().length();
				eCAMitTMIDlet.iniStore.setRecord(23, buffer, 0, bufferLength);
				
				eCAMitTMIDlet.iniStore.closeRecordStore();
			} catch (Exception e) {
			    e.getMessage();
			}
			eCAMitTMIDlet.instance.saveAndQuit();
		}
	}
}
