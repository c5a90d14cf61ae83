/*
 * Shows the images kept in the "aldaVel_image" record store one at a time on a canvas. The
 * constructor opens the store and an enumeration and loads the first record. paint splits the
 * current record on the keyword separator, decodes the leading image bytes either through
 * ImageDecoder or as a platform image, scales the result to the screen and draws it with its
 * caption. Commands, keys 2 and 8 and pointer taps move the enumeration and share the navDirection
 * state, and delete removes the shown record or the whole store. Other digit keys feed
 * typedDigits, which paint checks on each repaint.
 */
package aldavel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 *
 * RecordViewer
 * Purpose: to view the image record stored
 * in record store from the user menu.
 */
public class RecordViewer
extends Canvas
implements CommandListener {
	CameraIdForm parent;
	RecordStore store;
	RecordEnumeration enumerator;
	StorageForm       detail;
	private       int recordCount;
	private int viewWidth;
	private int viewHeight;
	RecordStore       tempStore;
	boolean           scrolled;
	String            info;
	String            title;
	int               counter = 0;
	private Command nextCommand;
	private Command prevCommand, deleteCommand;
	private Command detailCommand;
	byte []           record = null;
	int               recordLength = 0;
	byte []           pattern = null;
	/**
	 * Positions of the four separator occurrences found by paint, each stored as match index plus
	 * one; every later offset subtracts that one back.
	 */
	int []            markers = new int[4];
	byte []           dataA = null;
	byte []           dataB = null;
	byte []           dataC = null;
	byte []           dataD = null;
	// separator between the fields of a stored image record
	String            keyword = "split";
	String            message = "";
	int               mode;
	int               frameSize = 0;
	boolean           loaded = false;
	ImageDecoder                decoder = new ImageDecoder();
	Chunk             decodeState = new Chunk();
	/**
	 * 0 while browsing normally, -1 after next found no record ahead, 1 after previous found none
	 * behind; next, previous, keys 2 and 8 and delete all branch on it.
	 */
	int               navDirection = 0;
	/* detect if from menu */
	boolean           fromMenu;

	Image             image = null;
	int               rotationMode;
	String            text;
	String            caption;
	/**
	 * Receives the bytes before the first separator; at 0x3000 (12288) bytes, a longer image part
	 * makes the arraycopy in paint throw.
	 */
	byte []           buffer = new byte[0x3000];
	Frame             outBuffer = new Frame();
	private String    typedDigits=""; // key buffers
	SettingsForm      settingsForm;

	public RecordViewer(CameraIdForm mainForm)
	{
		try {
			parent = mainForm;
			/* detect if from menu */
			fromMenu = mainForm.relayMode;
			store = RecordStore.openRecordStore("aldaVel_image",true);
			// No filter, no comparator and keepUpdated false, so the enumeration only follows
			// store changes once delete turns updating on.
			enumerator = store.enumerateRecords(null, null, false);
			record = null;
			recordCount = enumerator.numRecords();
			// With an empty store no record is loaded and the no-image notice appears on the first
			// paint.
			if(recordCount > 0){
				record = enumerator.nextRecord();
				recordLength = record.length;
			}
			else
				this.message = LocalizedStrings.noImageMessage;
			buildCommands();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Next, previous and delete are only added when the store holds records, so an empty store
	 * offers just exit, back and information.
	 */
	private void buildCommands() throws Exception{
		this.setCommandListener(this);
		this.addCommand(new Command(LocalizedStrings.exitButton,Command.EXIT,1));
		this.addCommand(new Command(LocalizedStrings.backButton, Command.BACK, 1));
		this.addCommand(detailCommand = new Command(LocalizedStrings.informationLabel, "", Command.OK, 1));
		recordCount = enumerator.numRecords();
		if(recordCount > 0){
			addCommand(nextCommand   = new Command(LocalizedStrings.nextButton,          Command.OK, 1));
			addCommand(prevCommand   = new Command(LocalizedStrings.previousButton,      Command.OK, 1));
			addCommand(deleteCommand = new Command(LocalizedStrings.deleteImageButton, "", Command.OK, 1));
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int keywordLen   = keyword.length();
		int markerCount = 0;
		// Refreshed on each paint; the delete command later relies on this value.
		recordCount = enumerator.numRecords();

		// secret digit sequence opens the settings page
		if(typedDigits.equals("19790104")){
			// typedDigits is only cleared on a match, so stray digits collected before the
			// sequence keep it from ever matching.
			typedDigits="";
			settingsForm = new SettingsForm();
			eCAMitTMIDlet.display.setCurrent(settingsForm);
		}

		if(recordCount > 0){
			pattern = new byte[keywordLen];
			pattern = keyword.getBytes();
			// The loop bound keeps i+4 inside the record, and the test compares exactly five
			// keyword bytes, so the keyword must stay five bytes long.
			for (int i=0; i<=(recordLength - keywordLen); i++) {
				if (record[i]==pattern[0] &&
						record[i+1]==pattern[1] &&
						record[i+2]==pattern[2] &&
						record[i+3]==pattern[3] &&
						record[i+4]==pattern[4]) {
					// Exactly four separators are expected: a fifth would write past markers and
					// throw, while fewer leave positions from the previous record in place.
					markers[markerCount] = i+1;
					markerCount++;
				}
			}
			// With separators at 10, 20, 30 and 40 in a 60-byte record, markers holds 11, 21, 31
			// and 41, giving image bytes 0 to 9, A as bytes 15 to 19, B as 25 to 29, C as 35 to 39
			// and D as 45 to 59.
			System.arraycopy(record,0,buffer,0,markers[0]-1);

			int tempLengthA = markers[1] - (markers[0]) - keywordLen;
			dataA = new byte[tempLengthA];
			System.arraycopy(record,markers[0]+keywordLen-1,dataA,0,tempLengthA);
			int tempLengthB = markers[2] - (markers[1]) - keywordLen;
			dataB = new byte[tempLengthB];
			System.arraycopy(record,markers[1]+keywordLen-1,dataB,0,tempLengthB);
			int tempLengthC = markers[3] - (markers[2]) - keywordLen;
			dataC = new byte[tempLengthC];
			System.arraycopy(record,markers[2]+keywordLen-1,dataC,0,tempLengthC);
			int tempLengthD = (record.length - (markers[3])) - (keywordLen -1) ;
			dataD = new byte[tempLengthD];
			System.arraycopy(record,markers[3]+keywordLen-1,dataD,0,tempLengthD);
			viewWidth = this.getWidth();
			viewHeight = this.getHeight();
			// A zero first byte in D marks decoder data shown at 4:3; otherwise the area is fitted
			// at 11:9 with at least 7 pixels left below. For a 240 by 180 screen, 240/11*9 is 189,
			// more than 173, so the area becomes 209 by 171.
			if (dataD[0]==0) {
				viewHeight = viewWidth/4*3;
			}
			else {
				if (((viewWidth/11*9)) <= viewHeight-7) {
					viewHeight = ((viewWidth/11*9));
					viewWidth = viewWidth/11*11;
				}
				else {
					viewWidth = (viewHeight-7)/9*11;
					viewHeight = (viewHeight-7)/9*9;
				}
			}
		}
		Font font12p = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(font12p);
		int bias = (this.getWidth()-160)/2;
		int actualTopBar = 0;

		g.setColor(0xFFFFFF);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		if(recordCount>0){
			text="";
			for(int k=0;k<dataB.length;k++){
				text+=(char)dataB[k];
			}
			// B holds the image length as decimal ASCII digits; any other content makes parseInt
			// throw.
			frameSize=Integer.parseInt(text, 10);
			if (dataD[0]==0) {
				// The decoder reads frameSize bytes from the start of buffer, and its output in
				// the static ImageDecoder.pixels is then used as a 160 by 120 image.
				decodeState.data = buffer;
				decodeState.offset = 0;
				decodeState.length = frameSize;
				this.decoder.decode(decodeState);
				// byte 589 of the decoded buffer selects the decoder configuration
				if (decodeState.data[589]==25) {
					this.decoder.buildRgb(false, true); }
				else {
					this.decoder.buildRgb(false, false); }
				image = Image.createRGBImage(ImageDecoder.pixels,160,120,false);

			}
			else {
				// In this format the encoded image starts at offset 590 of buffer and runs for
				// frameSize bytes.
				image = Image.createImage(buffer,590,frameSize);
			}
			text="";
			// First byte of A: 1 draws the picture rotated by 180 degrees, 0 draws it as is, and
			// any other value draws only the caption.
			rotationMode=dataA[0];
			for(int k=0;k<dataC.length;k++){
				text+=(char)dataC[k];
			}
			caption=text; //store into caption the header label

			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			Image imageX = Image.createImage(viewWidth,viewHeight);

			Graphics g2d = imageX.getGraphics();
			// Nearest-neighbour scaling in 16.16 fixed point: each destination column is clipped
			// to one pixel and the source is shifted so source column posn>>16 lands on it,
			// starting half a step in. For a 160-wide image on 176 columns, factor is 59578, so
			// column 0 takes source 0 and column 1 takes source 1.
			int factor = (imageWidth<<16)/viewWidth;
			int posn = factor / 2;
			for (int i=0; i < viewWidth; i++) {
				g2d.setClip(i,0,1,imageHeight);
				g2d.drawImage(image,i-(posn>>16),0,Graphics.TOP|Graphics.LEFT);
				posn += factor;
			}
			Image imageY = Image.createImage(viewWidth,viewHeight);
			Graphics g3d = imageY.getGraphics();
			// The same sampling is repeated row by row on the width-scaled image to reach
			// viewHeight.
			factor = (imageHeight<<16)/viewHeight;
			posn = factor / 2;
			for (int i=0; i < viewHeight; i++) {
				g3d.setClip(0,i,viewWidth,1);
				g3d.drawImage(imageX,0,i-(posn>>16),Graphics.TOP|Graphics.LEFT);
				posn += factor;
			}

			if (rotationMode==1) { //rotate image by 180 degrees
				g.drawRegion(imageY,0,0,imageY.getWidth(),imageY.getHeight(),Sprite.TRANS_ROT180,0,0,Graphics.TOP|Graphics.LEFT);
			}
			else if (rotationMode==0) {
				g.drawImage(imageY,0,0,Graphics.TOP|Graphics.LEFT);
			}

			g.setColor(0x000000);
			// The caption is centred directly under the scaled picture.
			g.drawString(caption,(getWidth()-font12p.stringWidth(caption))/2,viewHeight,Graphics.TOP|Graphics.LEFT);

		}
		// Comparing references works because message is only ever set to these constants or to an
		// empty string. The notice covers the picture and is cleared after one paint, so the next
		// repaint shows the image again.
		if(message==LocalizedStrings.noNextMessage || message==LocalizedStrings.noPreviousMessage || message==LocalizedStrings.noImageMessage){
			g.setColor(255,255,255);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
			g.setColor(0,0,0);
			g.drawString(message,(getWidth()-font12p.stringWidth(message))/2,100,Graphics.TOP|Graphics.LEFT);
			message="";
		}
	}

	/**
	 * Exit and back are told apart by command type, while next, previous, delete and information
	 * all use OK and are matched by identity.
	 */
	public void commandAction(Command c, Displayable d) {

		if(c==detailCommand){
			detail = new StorageForm(this);
			eCAMitTMIDlet.display.setCurrent(detail);
		}
		if(c.getCommandType()==Command.EXIT){
			try{
				// A failure to close the store is ignored so quitting still goes ahead.
				store.closeRecordStore();
			}catch(Exception ee){ee.getMessage();}
			eCAMitTMIDlet.instance.saveAndQuit();
		}
		if(c.getCommandType()==Command.BACK){

			// fromMenu, copied from the form's relayMode, picks which screen to return to.
			if (fromMenu) {
				try{
					store.closeRecordStore();
				}catch(Exception ee){ee.getMessage();}
				eCAMitTMIDlet.display.setCurrent(parent.session);
			} else {
				try{
					store.closeRecordStore();
				}catch(Exception ee){ee.getMessage();}
				eCAMitTMIDlet.display.setCurrent(parent);
			}
		}
		if(c==nextCommand){ //session menu command
			// Leaving the start boundary (navDirection 1) steps the enumerator forward and back,
			// keeps the second record and clears the boundary; at the -1 boundary only the notice
			// is set.
			if(enumerator.hasNextElement()) { // has at least 2 entries
				try {
					if (this.navDirection==0) { // at start
						record = enumerator.nextRecord();
						recordLength = record.length;
					} else if (this.navDirection == -1) {
						this.message = LocalizedStrings.noNextMessage;
					} else if (this.navDirection == 1) {
						// forward twice
						record = enumerator.nextRecord();
						record = enumerator.previousRecord();
						recordLength = record.length;
						this.navDirection = 0;
					}
				} catch(Exception ev) {
					ev.getMessage();
				} //end try
			} // end if
			else { // last record
				// With no record ahead, a single-record store sitting at the start boundary
				// reloads record ID 1 directly; otherwise the end boundary is set and the notice
				// shown.
				recordCount = enumerator.numRecords();
				if (recordCount == 1 && this.navDirection == 1) {
					try {
						record = store.getRecord(1);
						recordLength = record.length;
						this.navDirection = 0;
					}
					catch(Exception exNE) { exNE.getMessage(); }
				} else {
					message = LocalizedStrings.noNextMessage;
					this.navDirection = -1;
				}
			}
			this.repaint();
		}
		// Mirrors the next branch with the directions and boundary values swapped.
		if(c==prevCommand){ //session menu command
			if(enumerator.hasPreviousElement()) { // has at least 2 entries
				try {
					if (this.navDirection==0) { // at start
						record = enumerator.previousRecord();
						recordLength = record.length;
					} else if (this.navDirection == 1) {
						message = LocalizedStrings.noPreviousMessage;
					} else if (this.navDirection == -1) {
						record = enumerator.previousRecord();
						record = enumerator.nextRecord();
						recordLength = record.length;
						this.navDirection = 0;
					}
				} catch (Exception ev) {
					ev.getMessage();
				}
			} // end if
			else { // last record
				recordCount = enumerator.numRecords();
				if (recordCount == 1 && this.navDirection == -1) {
					try {
						record = store.getRecord(1);
						recordLength = record.length;
						this.navDirection = 0;
					}
					catch(Exception exNE) { exNE.getMessage(); }
				} else {
					message = LocalizedStrings.noPreviousMessage;
					this.navDirection = 1;
				}
			}
			this.repaint();
		}
		if(c==deleteCommand){

			try{

				// Deletion only acts while navDirection is 0, so at a boundary the command just
				// repaints. recordCount here is the value read by the last paint.
				if (this.navDirection==0) {
					//deletion at first record
					if(recordCount==1){
						// The last record is removed by deleting the whole store, after which the
						// viewer returns to the previous screen without repainting.
						enumerator.destroy();
						store.closeRecordStore();
						RecordStore.deleteRecordStore("aldaVel_image");
						if (fromMenu) {
							eCAMitTMIDlet.display.setCurrent(parent.session);
						} else {
							eCAMitTMIDlet.display.setCurrent(parent);
						}
						return;
					} else { // more than 1 image
						// The viewer first moves to a neighbour, preferring the next one, then
						// deletes the record on the other side of the cursor by its ID.
						if (this.enumerator.hasNextElement()) {
							record = enumerator.nextRecord();
							recordLength = record.length;
							store.deleteRecord(enumerator.previousRecordId());
						} else if (enumerator.hasPreviousElement()) {
							record = enumerator.previousRecord();
							recordLength = record.length;
							store.deleteRecord(enumerator.nextRecordId());
						}
					}
					// Turning updating on and rebuilding makes the enumeration drop the deleted
					// record before the next navigation.
					enumerator.keepUpdated(true);
					enumerator.rebuild();
					enumerator.rebuild();
					this.navDirection = 0; // reset direction
				}
			} catch(Exception e){
				// On any failure the enumeration is rebuilt and reset to its start.
				enumerator.keepUpdated(true);
				enumerator.rebuild();
				enumerator.reset();
			}//end of try
			this.repaint();
		} // end of delete if
	}

	public void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	public void pointerPressed(int x,int y) {
		handlePointer(x,y);
	}

	/**
	 * Handlepointer, use pointer events for skipping/going back to images
	 * @param x is the horizontal pointer position
	 * @param y is the vertical pointer position
	 */
	void handlePointer(int x, int y) {
		// Half the height of a 4:3 picture as wide as the screen; on a 176-pixel screen that is
		// 176/4*3/2 = 66.
		int halfPictureHeight = getWidth()/4*3/2;
		if (y<=halfPictureHeight) {
			//upper half, same as pressing 2
			handleKey(KEY_NUM2);
		} else {
			//lower half, same as pressing 8
			handleKey(KEY_NUM8);
		}
	}

	/**
	 * HandleKey, keys 2 and 8 move between the stored images,
	 * other digit keys are collected for the settings code
	 * @param keyCode is the key being pressed
	 */
	void handleKey(int keyCode) {
		// Keys 2 and 8 repeat the previous and next command logic. Digits 1, 3, 4, 7, 9 and 0 are
		// appended to typedDigits, while 2, 5 and 8 add nothing and 6 is not handled.
		switch(keyCode) {
			case KEY_NUM1:
			typedDigits += "1";
			break;
			case KEY_NUM2:
				if(enumerator.hasPreviousElement()) { // has at least 2 entries
					try {
						if (this.navDirection==0) { // at start
							record = enumerator.previousRecord();
							recordLength = record.length;
						} else if (this.navDirection == 1) {
							message = LocalizedStrings.noPreviousMessage;
						} else if (this.navDirection == -1) {
							record = enumerator.previousRecord();;
							record = enumerator.nextRecord();
							recordLength = record.length;
							this.navDirection = 0;
						}
					} catch (Exception ev) {
						ev.getMessage();
					}
				} // end if
				else { // last record
					recordCount = enumerator.numRecords();
					if (recordCount == 1 && this.navDirection == -1) {
						try {
							record = store.getRecord(1);
							recordLength = record.length;
							this.navDirection = 0;
						}
						catch(Exception exNE) { exNE.getMessage(); }
					} else {
						message = LocalizedStrings.noPreviousMessage;
						this.navDirection = 1;
					}
				}
			this.repaint();
			break;
			case KEY_NUM3:
			typedDigits += "3";
			break;
			case KEY_NUM4:
			typedDigits += "4";
			break;
			case KEY_NUM5:
			break;
			case KEY_NUM7:
			typedDigits += "7";
			break;
			case KEY_NUM8:
				if(enumerator.hasNextElement()) {
					try {
						if (this.navDirection==0) { // at start
							record = enumerator.nextRecord();
							recordLength = record.length;
						} else if (this.navDirection == -1) {
							message = LocalizedStrings.noNextMessage;
						} else if (this.navDirection == 1) {
							record = enumerator.nextRecord();
							record = enumerator.previousRecord();
							recordLength = record.length;
							this.navDirection = 0;
						}
					} catch(Exception ev) {
						ev.getMessage();
					} //end try
				} // end if
				else { // last record
					recordCount = enumerator.numRecords();
					if (recordCount == 1 && this.navDirection == 1) {
						try {
							record = store.getRecord(1);
							recordLength = record.length;
							this.navDirection = 0;
						}
						catch(Exception exNE) { exNE.getMessage(); }
					} else {
						message = LocalizedStrings.noNextMessage;
						this.navDirection = -1;
					}
				}
			this.repaint();
			break;
			case KEY_NUM9:
			typedDigits += "9";
			break;
			case KEY_STAR:
			break;
			case KEY_POUND:
			break;
			case KEY_NUM0:
			typedDigits +="0";
			break;
		} // end switch
		// Every key triggers a repaint, so paint tests typedDigits after each digit.
		this.repaint();
	} //end
}
