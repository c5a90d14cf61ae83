/*
 * Lets the user enter up to four camera IDs, keeps them in the aldaVel_INI record store, and runs
 * a UDP search that hands the cameras' addresses, ports and status to a ControlCanvas. The Search
 * command saves the four fields and starts a SearchThread. That thread shows a SearchCanvas and
 * calls runStep in a loop over a state machine: pick a host, send a search, check the reply, send
 * a direct search naming the camera IDs, check that reply, then show results. Each search request
 * carries a key in accessedTime that the reply must return before it is accepted. Two timer tasks,
 * the canvas's progress task and the ten-second info-server timeout, call sendPing and write the
 * thread's state from outside, so state is changed by more than one thread.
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
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own command listener. The ID fields are package-visible so SearchThread can read
 * them when it builds the direct search and the result screen.
 */
public class CameraSearchForm extends Form implements CommandListener{
	
	/**
	 * Size in bytes of the datagram allocated for the info-server request in sendInfoRequest; the
	 * two search requests use 192 bytes instead.
	 */
	public static final int PACKET_SIZE = 128;

	/**
	 * Handle and enumeration over infoserverRms. They are opened in loadStoredInfo, replaced in
	 * receiveInfo on the first reply, read by retryPrevious and closed there.
	 */
	private RecordStore store;
	private RecordEnumeration records;
	/**
	 * Set from each info-server reply: the reply's index and the total count. receiveInfo stops
	 * reading replies once the two are equal.
	 */
	private int foundIndex=0, totalCount=0;
	/**
	 * Address text from the latest info-server reply, appended as a record to infoserverRms.
	 */
	private String lastAddress="";
	/**
	 * Record count of infoserverRms after loadStoredInfo opens it; zero sends the thread to the
	 * fixed host rotation. If opening fails it keeps its starting value.
	 */
	private int storedHostCount=5;
	/**
	 * True until the first info-server reply of this form's life is stored. That reply first
	 * deletes and recreates infoserverRms, so addresses from earlier runs are dropped.
	 */
	private boolean firstRun=true;
	/**
	 * A new ten-second timer is armed on each receiveInfo call and cancelled after a full-size
	 * reply has been handled.
	 */
	private Timer timeoutTimer;

	/**
	 * Scratch values for loadSettings: the raw text of a record and its first eight characters.
	 */
	String rawRecord, cameraId;
	ControlCanvas result;
	/**
	 * Chooses between two modes. When true, IDs and labels come from the LoginForm, no cameras or
	 * exhausted retries quit the application, and Cancel returns to the LoginForm. When false, the
	 * four text fields are used and the user comes back to this form.
	 */
	public boolean online=false;
	ImageViewer imageScreen=null;
	public LoginForm parent;
	CameraMenu keyIpMenu;
	
	/**
	 * Passed unchanged as the extra per-camera argument to ControlCanvas in offline mode; nothing
	 * here assigns it another value.
	 */
	private String	 savedFlag="";
	
	private           Command    searchCommand,imageCommand,keyIpCommand;

	            /**
	             * Each field accepts up to nine characters, but sendDirectSearch uses an ID only
	             * when it is exactly eight characters long, and parses it as hexadecimal.
	             */
	            TextField				cameraId1Field = new TextField("Camera ID 1:", "", 9, 0);
	            TextField				cameraId2Field = new TextField("Camera ID 2:", "", 9, 0);
	            TextField				cameraId3Field = new TextField("Camera ID 3:", "", 9, 0);
	            TextField				cameraId4Field = new TextField("Camera ID 4:", "", 9, 0);

	/**
	 * Text of record 8 of aldaVel_INI, set to "yes" when the store is first created; passed to
	 * ControlCanvas.
	 */
	public String enabledFlag;
	
	/**
	 * Reference to this form for the nested classes, which use it to make the form current again.
	 */
	CameraSearchForm	self;
	/**
	 * Created by startSearch. The timer tasks and the Cancel handler reach the running search
	 * through it, so it has to be set before they run.
	 */
	public	SearchThread searchThread = null;

	/**
	 * Exceptions other than RecordStoreException are printed and swallowed here. Commands and
	 * fields are added at the end of loadSettings, so an exception thrown before that point leaves
	 * the form without them.
	 */
	public CameraSearchForm(LoginForm parent) {
		super("Camera Search");
		self = this;
		this.parent = parent;
        try {
        	loadSettings();
		} catch (Exception e) {
			System.out.print("抓到例外"+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the four IDs and the flag from aldaVel_INI, seeding the store on first use, and
	 * then builds the form's commands and items. The UI set-up also runs after a
	 * RecordStoreException has been caught.
	 */
	private void loadSettings()
	throws Exception {
		try {
			// The store is created if missing, so an empty store marks the first run.
			eCAMitTMIDlet.iniStore = RecordStore.openRecordStore("aldaVel_INI", true);
			
			// A new record store hands out IDs starting at 1, so these eight adds create IDs 1 to
			// 8. setRecord needs the IDs to exist already; this form writes 2 to 5 for the camera
			// IDs and 8 for the flag.
			if (eCAMitTMIDlet.iniStore.getNumRecords() == 0) {
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);	
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				eCAMitTMIDlet.iniStore.addRecord(null, 0, 0);
				
				// Defaults are put into the fields first and then copied from the fields into the
				// records below.
				cameraId1Field.setString("B5111006");
				cameraId2Field.setString("B5110913");
				cameraId3Field.setString("B5AA0033");
				cameraId4Field.setString("B5110993");
				
				enabledFlag = "yes";
				
				Object  start		= null;

		        try {
		        	eCAMitTMIDlet.iniStore.closeRecordStore();
		        	eCAMitTMIDlet.iniStore = RecordStore.openRecordStore("aldaVel_INI", true);
		            // Record 2 holds field 1, record 3 field 2, record 4 field 3, record 5 field
		            // 4. The same layout is read back in the else branch and written again by the
		            // Search command.
		            byte[] serial = cameraId1Field.getString().getBytes();    
		            int size = cameraId1Field.getString().length();
		            
			        eCAMitTMIDlet.iniStore.setRecord(2, serial, 0, size);
		           
		           
		            byte[] serial2 = cameraId2Field.getString().getBytes();    
	        		int size2 = cameraId2Field.getString().length();                    
			        eCAMitTMIDlet.iniStore.setRecord(3, serial2, 0, size2);
			        
		           
		            byte[] serial3 = cameraId3Field.getString().getBytes();    
	        		int size3 = cameraId3Field.getString().length();                    
			        eCAMitTMIDlet.iniStore.setRecord(4, serial3, 0, size3);
		            
		           
		            byte[] serial4 = cameraId4Field.getString().getBytes();
	        		int size4 = cameraId4Field.getString().length();                    
			        eCAMitTMIDlet.iniStore.setRecord(5, serial4, 0, size4);
		            
		           
		            byte[] flagBytes = enabledFlag.getBytes();
	        		int size8 = enabledFlag.length();
			        eCAMitTMIDlet.iniStore.setRecord(8, flagBytes, 0, size8);
			        
		           
		            eCAMitTMIDlet.iniStore.closeRecordStore();
		        } catch (RecordStoreException ex) { 
		            //	Unable to update entry 
		        } 

			}
			else {
				// Each record is read back and cut to at most eight characters, so a
				// nine-character entry saved by Search comes back shortened. A record with no data
				// returns null and clears the field.
				eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(2);
				if (eCAMitTMIDlet.recordBytes == null) {
					cameraId1Field.setString("");
				} else {
					rawRecord = new String(eCAMitTMIDlet.recordBytes);
					cameraId = rawRecord.substring(0, Math.min(8, rawRecord.length()));
					cameraId1Field.setString(cameraId);
					rawRecord = null;
				}
				
				eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(3);
				if (eCAMitTMIDlet.recordBytes == null) {
					cameraId2Field.setString("");
				} else {
					rawRecord = new String(eCAMitTMIDlet.recordBytes);
					cameraId = rawRecord.substring(0, Math.min(8, rawRecord.length()));
					cameraId2Field.setString(cameraId);
					rawRecord = null;
				}
				
				eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(4);
				if (eCAMitTMIDlet.recordBytes == null) {
					cameraId3Field.setString("");
				} else {
					rawRecord = new String(eCAMitTMIDlet.recordBytes);
					cameraId = rawRecord.substring(0, Math.min(8, rawRecord.length()));
					cameraId3Field.setString(cameraId);
					rawRecord = null;
				}
				
				eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(5);
				if (eCAMitTMIDlet.recordBytes == null) {
					cameraId4Field.setString("");
				} else {
					rawRecord = new String(eCAMitTMIDlet.recordBytes);
					cameraId = rawRecord.substring(0, Math.min(8, rawRecord.length()));
					cameraId4Field.setString(cameraId);
					rawRecord = null;
				}
				
				eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(8);
				if (eCAMitTMIDlet.recordBytes != null) {
					// The flag is replaced only when record 8 has data; otherwise enabledFlag
					// keeps its unset value.
					enabledFlag = new String(eCAMitTMIDlet.recordBytes).intern();
				}
	
	            
	           
	            eCAMitTMIDlet.iniStore.closeRecordStore();
			}
		} catch (RecordStoreException ex) { 

		    //	Couldn't load rs record  
		} 
		// Reached from both branches and also after a caught RecordStoreException, so a store
		// error still leaves a usable form.
		this.setCommandListener(this);
		this.addCommand(new Command("Exit", Command.EXIT, 1));
		
		// The three OK commands are told apart by identity in commandAction, so these fields must
		// hold the same instances that are added to the form.
		searchCommand 	= new Command("Search", Command.OK, 2);
		imageCommand 	= new Command("image", Command.OK, 2);
		keyIpCommand 	= new Command("KEY_IP", Command.OK, 2);
		this.addCommand(searchCommand);
		this.addCommand(imageCommand);
		this.addCommand(keyIpCommand);
		
		this.append(cameraId1Field);
		cameraId1Field.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_TOP);
		cameraId1Field.setMaxSize(9);
		cameraId1Field.setPreferredSize(160, 40);
		
		this.append(cameraId2Field);
		cameraId2Field.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_TOP);
		cameraId2Field.setMaxSize(9);
		cameraId2Field.setPreferredSize(160, 40);
		
		this.append(cameraId3Field);
		cameraId3Field.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_TOP);
		cameraId3Field.setMaxSize(9);
		cameraId3Field.setPreferredSize(160, 40);
		
		this.append(cameraId4Field);
		cameraId4Field.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_TOP);
		cameraId4Field.setPreferredSize(160, 40);
	}
	
	/**
	 * Any command of type EXIT ends the application through saveAndQuit; the other commands are
	 * matched by reference.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.EXIT)
			eCAMitTMIDlet.instance.saveAndQuit();
		else if (c == imageCommand) {
			imageScreen = new ImageViewer(this);
			eCAMitTMIDlet.display.setCurrent(imageScreen);
		} else if (c == keyIpCommand) {
			keyIpMenu = new CameraMenu(eCAMitTMIDlet.instance);
		} else if (c == searchCommand) {
			
			Object  start		= null;

	        try {
	        	// Search first stores the current text of the four fields in records 2 to 5, so
	        	// the next start shows it, and then starts the search. A store error skips the
	        	// save, but the search still starts.
	        	eCAMitTMIDlet.iniStore = RecordStore.openRecordStore("aldaVel_INI", true);
	            byte[] serial = cameraId1Field.getString().getBytes();    
	            int size = cameraId1Field.getString().length();
	            
		        eCAMitTMIDlet.iniStore.setRecord(2, serial, 0, size);
	           
	           
	            byte[] serial2 = cameraId2Field.getString().getBytes();    
        		int size2 = cameraId2Field.getString().length();                    
		        eCAMitTMIDlet.iniStore.setRecord(3, serial2, 0, size2);
		        
	           
	            byte[] serial3 = cameraId3Field.getString().getBytes();    
        		int size3 = cameraId3Field.getString().length();                    
		        eCAMitTMIDlet.iniStore.setRecord(4, serial3, 0, size3);
	            
	           
	            byte[] serial4 = cameraId4Field.getString().getBytes();
        		int size4 = cameraId4Field.getString().length();                    
		        eCAMitTMIDlet.iniStore.setRecord(5, serial4, 0, size4);
		        
	           
	           
	            eCAMitTMIDlet.iniStore.closeRecordStore();
	        } catch (RecordStoreException ex) { 
	            //	Unable to update entry 
	        } 
			startSearch();
		}
	}
	
	
	/**
	 * Passes 143 as the thread's timeout and the LoginForm as its owner. The new thread replaces
	 * searchThread and takes over the display in its run method.
	 */
	public void startSearch() {
		searchThread = new SearchThread(this, 143, parent);
		searchThread.start();
	}

	/**
	 * Scheduled once by receiveInfo, ten seconds after the info request. When it fires it pings
	 * and then sets STATE_NEXT_HOST, so the next runStep moves on to the next fixed info host.
	 */
	static class SearchTimeoutTask extends TimerTask {
        private final CameraSearchForm form;

        SearchTimeoutTask(CameraSearchForm form) {
            this.form = form;
        }

        public void run() {
            form.searchThread.sendPing();
    		form.searchThread.state = SearchThread.STATE_NEXT_HOST;
        }
    }
	
	/**
	 * Progress screen shown while the search runs. Its constructor starts a 100 ms repaint timer
	 * whose task also restarts a search that has waited too long, and its Cancel command stops the
	 * search.
	 */
	static class SearchCanvas extends Canvas implements CommandListener {
        private final CameraSearchForm form;

        public SearchCanvas(CameraSearchForm form) {
            this.form = form;
        	
        	message		= "";
        	animTimer	= null;
        	animTask	= null;

    		progress = 0;

            animTimer = new Timer();
            animTask = new ProgressTask(this);
            // First tick after 10 ms, then every 100 ms until the timer is cancelled by Cancel or
            // at the end of SearchThread.run.
            animTimer.schedule(animTask, 10, 100);
            
            setCommandListener(this);
    		addCommand(new Command("Cancel", Command.CANCEL, 1));
        }

        /**
         * Counts progress from 0 up to 50 and then back to 0, one step per tick, so a full cycle
         * is 51 ticks, about 5.1 s. At 50, if the thread is waiting in either search receive step,
         * the task pings and sets STATE_SEND_SEARCH. A request left unanswered for one cycle is
         * therefore restarted from the first search step, even during the direct search.
         */
        static class ProgressTask extends TimerTask {
            private final SearchCanvas canvas;

            ProgressTask(SearchCanvas canvas) {
                this.canvas = canvas;
            }

            public void run() {
                canvas.repaint();
            	if (canvas.progress == 50) {
            		if ( (canvas.form.searchThread.state == SearchThread.STATE_RECEIVE_SEARCH) |
            			 (canvas.form.searchThread.state == SearchThread.STATE_RECEIVE_DIRECT) ) {
                            canvas.form.searchThread.sendPing();
                            canvas.form.searchThread.state = SearchThread.STATE_SEND_SEARCH;
            		}
            	}
            	
            	// Runs after the resend test, so that test still sees the value 50 before it wraps
            	// to 0.
            	if (canvas.progress == 50) {
            		canvas.progress = 0;
            	} else {
            		canvas.progress++;
            	}
            }
    	}
        
        /**
         * Bar length in steps, 0 to 50. SearchThread also resets it to 0 before each search send.
         */
        int		 	progress;
    	/**
    	 * Status line painted at three quarters of the height; set by SearchThread.showStatus.
    	 */
    	String		message;

    	Timer 		animTimer;
        public ProgressTask animTask;

        /**
         * Paints a white background, the centred title at one quarter of the height, the progress
         * outline at half the height and the status message at three quarters.
         */
        protected void paint(Graphics g) {
        	String 	title 	= "Searching Camera ...";
    		int		unit;

    		Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    		g.setFont(titleFont);
    		
        	g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Draw the title
            g.setColor(0x000000);
            g.drawString(title, (getWidth() - titleFont.stringWidth(title)) / 2,
            			 (getHeight() / 4), Graphics.TOP|Graphics.LEFT);

            g.setColor(0x808080);
            // Width per progress step: three fifths of the width spread over 50 steps with integer
            // division. For example, 240 px wide gives 48 * 3 / 50 = 2, so the full bar at step 50
            // is 100 px instead of 144.
            unit = (getWidth() / 5) * 3 / 50;
            // The bar starts one fifth of the width from the left edge and is 10 px tall; it is
            // drawn as an outline only.
            g.drawRect(getWidth() / 5, (getHeight() / 4) * 2, unit * progress, 10);
            
            g.setColor(0x000000);
            g.drawString(message, (getWidth() - titleFont.stringWidth(message)) / 2,
 		   			 (getHeight() / 4) * 3, Graphics.TOP|Graphics.LEFT);
        }

        /**
         * Cancel stops the animation first. stopThread then blocks this thread until the search
         * thread has ended, and only after that are screens switched, so the search thread sets no
         * screen after this one.
         */
        public void commandAction(Command c, Displayable s) {
    		if (c.getCommandType() == Command.CANCEL) {
    			if (animTask != null) animTask.cancel();
    			animTask = null;
    			if (animTimer != null) animTimer.cancel();
    			animTimer = null;
    			if (this.form.searchThread != null) this.form.searchThread.stopThread();

    			if (this.form.online) {
    				eCAMitTMIDlet.display.setCurrent(this.form.parent);
    			} else {
    				eCAMitTMIDlet.display.setCurrent(this.form.self);
    			}
    		}
        }
    }

	/**
	 * Runs the search as a state machine. run shows the canvas and then calls runStep until
	 * running is false; each step reads state, does one send or receive, and sets the next state.
	 * The usual path is pickHost, send and receive search, send and receive direct, then show
	 * results. The info-server path (send and receive info, then retryPrevious) is entered through
	 * STATE_NEXT_HOST or STATE_LOAD_STORED.
	 */
	public static class SearchThread extends Thread {
        private final CameraSearchForm form;

        /**
         * Only identity matters: runStep switches on these values, and the progress task and
         * stopThread compare against the two search receive states.
         */
        private static final int STATE_SEND_SEARCH 		= 1;
    	private static final int STATE_RECEIVE_SEARCH 	= 2;
    	private static final int STATE_SEND_DIRECT_SEARCH = 3;
    	private static final int STATE_RECEIVE_DIRECT 	= 4;
    	private static final int STATE_FINISH_SEARCH 	= 5;
    	private static final int STATE_SHOW_RESULTS 	= 6;
    	private static final int STATE_DONE			 	= 7;
    	private static final int STATE_RETRY_SEARCH 	= 10;
    	private static final int STATE_ERROR_STOP 		= 11;
    	private static final int STATE_ERROR_WAIT 		= 12;
    	private static final int STATE_RETRY_FINISH 	= 13;
    	private static final int STATE_SEND_INFO 		= 14;
    	private static final int STATE_RECEIVE_INFO 	= 15;
    	private static final int STATE_NEXT_HOST		= 16;
    	private static final int STATE_LOAD_STORED		= 17;
    	private static final int STATE_RETRY_PREVIOUS	= 18;
    	private static final int STATE_PICK_HOST		= 19;

    	/**
    	 * Number of hosts tried by STATE_NEXT_HOST, and the rotation index 0 to 3 into its four
    	 * fixed names.
    	 */
    	int  hostTries, hostChoice;
    	String  host;
    	/**
    	 * Reused for every info-server request.
    	 */
    	Envelope	packet;
    	LoginForm		owner;
		long				timeout;
    	/**
    	 * expectedKey is the value a reply must carry in accessedTime. sessionId is taken from the
    	 * first reply and sent back in the direct search.
    	 */
    	long 				expectedKey, sessionId;
		/**
		 * retryCount counts passes through STATE_FINISH_SEARCH that led to another search.
		 */
		int					state, attempts, retryCount;
		/**
		 * Loop condition of run. It is cleared by the terminal states, or by stopThread from
		 * another thread.
		 */
		boolean				running;
		/**
		 * Datagram URL of the search server, set by pickHost or retryPrevious.
		 */
		String				address;
		SearchCanvas 		screen;
		Random 				random;
		Datagram 			sendPacket, recvPacket;
		/**
		 * Holds each outgoing search and, after fromBytes, the latest reply. When
		 * STATE_SHOW_RESULTS is reached it holds the accepted direct reply that showCameras reads.
		 */
		DirectoryEntry			searchEntry;		

		public SearchThread(CameraSearchForm form, long timeout, LoginForm parent) {
            this.form = form;
            hostTries = 0;
            hostChoice = 0;
            host = "";
        	packet 			= new Envelope();
    		screen 			= null;
    		random 			= new Random();
    		sendPacket 		= null;
    		recvPacket 		= null;
    		searchEntry		= new DirectoryEntry();

			this.timeout	= timeout;
			this.owner		= parent;
		}

		/**
		 * Sets the canvas message, repaints, and sleeps for delay ms on this thread, so every
		 * status call also paces the state machine. screen must already exist; run creates it
		 * before the first call.
		 */
		public void showStatus(String message, int delay) {
			screen.message = message;
			screen.repaint();
    		try {
    			this.sleep(delay);
    		} catch (InterruptedException e) {}
		}
		
		/**
		 * retryCount and running are reset here rather than in the constructor.
		 */
		public void run() {
			retryCount = 0;
        	running = true;
			
    		// The first step is pickHost, a random fixed host. The info-server states are reached
    		// only after a timeout or a failure.
    		state		= STATE_PICK_HOST;
    		
			screen 	= new SearchCanvas(this.form);
			
			eCAMitTMIDlet.display.setCurrent(screen);
			showStatus("Open UDP connection", 200);
			
			if (this.form.online) {
				if (this.form.online) {
					address = "datagram://" + owner.infoServer + ":" + "7042";
			    }
		    }

    		try {
    			// Fixed three-second pause before the first step.
    			this.sleep(3000);
    		} catch (InterruptedException e) {}
    		showStatus("Connecting...1", 200);

        	// Each iteration runs one step and yields. A step that leaves state unchanged, such as
        	// a receive that got a wrong-sized packet, simply runs again.
        	while (running) {
			    runStep();
			}
			// Stops the progress timer once the loop ends; the Cancel path also cancels it.
			if (screen.animTimer != null) screen.animTimer.cancel();
		}


		void runStep()
		{
			switch (state) {
		        case STATE_SEND_SEARCH:
		        	// Restarting the bar puts the progress task's resend a full 51-tick cycle away
		        	// from this send.
		        	screen.progress = 0;
		        	sendSearch();
					break;
		        case STATE_RECEIVE_SEARCH:
		        	receiveSearchReply();
					break;
		        case STATE_SEND_DIRECT_SEARCH:
		        	screen.progress = 0;
		        	try {
		        		sendDirectSearch();
		        	} catch (NumberFormatException ex) {	// an eight-character id that is not hex
		        		showStatus("Camera ID Error.", 1000);
		        		state = STATE_ERROR_STOP;
		        	}
					break;
		        case STATE_RECEIVE_DIRECT:
		        	receiveSearchResult();
					break;
		        // Both retry states lead into STATE_FINISH_SEARCH, which decides between searching
		        // again and giving up.
		        case STATE_RETRY_FINISH:
		            state = STATE_FINISH_SEARCH;
		            break;
		        case STATE_FINISH_SEARCH:
		        	// retryCount starts at 0 and goes up once per pass, so after the first search
		        	// up to five more are sent, and the sixth pass here gives up. Online, giving
		        	// up shows a message and quits; offline, it returns to the form.
		        	if (this.retryCount >= 5) {
						if (this.form.online) {
							showStatus("No Cameras Online.", 5000);
				            eCAMitTMIDlet.instance.saveAndQuit();
						} else {
			            	eCAMitTMIDlet.display.setCurrent(this.form.self);
						}
						state		= STATE_DONE;
					} else {
						retryCount++;
						state = STATE_SEND_SEARCH;
					}
					break;
		        // Ends the loop before showCameras, so run finishes once the result screen has
		        // been set.
		        case STATE_SHOW_RESULTS:
		            running = false;
		            showCameras();
		    		break;
		        case STATE_DONE:
		            running = false;
		            break;
		        case STATE_RETRY_SEARCH:
		        	state = STATE_FINISH_SEARCH;
		            break;
		        // Both error states end the loop and leave the canvas showing the last status
		        // message.
		        case STATE_ERROR_STOP:
		            running = false;
		            break;
		        case STATE_ERROR_WAIT:
		            running = false;
		            break;
		        case STATE_SEND_INFO:
		        	sendInfoRequest();
		            break;
		        case STATE_RECEIVE_INFO:
		        	receiveInfo();
		        	break;
		        case STATE_NEXT_HOST:
		            // hostTries goes from 0 to 8 across calls, so nine hosts are tried in rotation
		            // 1, 2, 3, 4, 1 and so on before the error exit. Each choice is followed by an
		            // info request to that host.
		            if(hostTries<=8){
		            	switch(hostChoice){
		            	case 0: host="infohost1.example"; hostChoice=1; break;
		            	case 1: host="infohost2.example"; hostChoice=2; break;
		            	case 2: host="infohost3.example"; hostChoice=3; break;
		            	case 3: host="infohost4.example"; hostChoice=0; break;
		            	}
		            	state=STATE_SEND_INFO;
		            	hostTries++;
		            	break;
		            }else{
		            	showStatus("Error..1", 5000);
		            	eCAMitTMIDlet.instance.saveAndQuit();
		            	break;
		            }
		        case STATE_LOAD_STORED:
		        	loadStoredInfo();
		            break;
		        case STATE_RETRY_PREVIOUS:
		        	retryPrevious();
		            break;
		        case STATE_PICK_HOST:
		        	pickHost();
		            break;
		    }
			yield();
		}
		
		
		public void showCameras()
		{
			byte				activeCameras 	= 0;
			String				camera1Entry	= "", camera2Entry = "", 
								camera3Entry	= "", camera4Entry = "";

			// flagB of the accepted reply gives the number of cameras. Zero or a negative byte
			// leads to the no-camera branch.
			activeCameras = searchEntry.flagB;

			/*
			 * Camera #1
			 */
			if (searchEntry.block1.active != 0) {
				// Only blocks marked active get an address string; the others pass an empty
				// string.
				camera1Entry  = ByteUtils.toDottedString(searchEntry.block1.address);
			}
			
			/*
			 * Camera #2
			 */
			if (searchEntry.block2.active != 0) {
				camera2Entry  = ByteUtils.toDottedString(searchEntry.block2.address);
			}
			
			/*
			 * Camera #3
			 */
			if (searchEntry.block3.active != 0) {
				camera3Entry  = ByteUtils.toDottedString(searchEntry.block3.address);
			}
			
			/*
			 * Camera #4
			 */
			if (searchEntry.block4.active != 0) {
				camera4Entry  = ByteUtils.toDottedString(searchEntry.block4.address);
			}
			
			int cameraStatus1;
			// Status bytes are mapped onto a smaller set. 0 and unlisted codes become 0xa8; 0xc0,
			// 0xc1, 0xc8, 0xc9 and 0xd0 become 0xac; the other listed codes pass through. The
			// casts turn each constant into its signed byte value, for example (byte) 0xac is -84.
			if		(searchEntry.block1.statusCode == 0)cameraStatus1 = 0xa8;
			else if (searchEntry.block1.statusCode == (byte) 0xac)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xa9)cameraStatus1 = 0xa9;
			else if (searchEntry.block1.statusCode == (byte) 0xb1)cameraStatus1 = 0xb1;
			else if (searchEntry.block1.statusCode == (byte) 0xb0)cameraStatus1 = 0xb0;
			else if (searchEntry.block1.statusCode == (byte) 0xb2)cameraStatus1 = 0xb2;
			else if (searchEntry.block1.statusCode == (byte) 0xc0)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xc1)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xd0)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xc8)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xc9)cameraStatus1 = 0xac;
			else if (searchEntry.block1.statusCode == (byte) 0xca)cameraStatus1 = 0xca;
			else if (searchEntry.block1.statusCode == (byte) 0xcb)cameraStatus1 = 0xcb;
			else if (searchEntry.block1.statusCode == (byte) 0xcc)cameraStatus1 = 0xcc;
			else cameraStatus1 = 0xa8;
			
			int cameraStatus2;
			// Same mapping for camera 2.
			if		(searchEntry.block2.statusCode == 0)cameraStatus2 = 0xa8;
			else if (searchEntry.block2.statusCode == (byte) 0xac)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xa9)cameraStatus2 = 0xa9;
			else if (searchEntry.block2.statusCode == (byte) 0xb1)cameraStatus2 = 0xb1;
			else if (searchEntry.block2.statusCode == (byte) 0xb0)cameraStatus2 = 0xb0;
			else if (searchEntry.block2.statusCode == (byte) 0xb2)cameraStatus2 = 0xb2;
			else if (searchEntry.block2.statusCode == (byte) 0xc0)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xc1)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xd0)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xc8)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xc9)cameraStatus2 = 0xac;
			else if (searchEntry.block2.statusCode == (byte) 0xca)cameraStatus2 = 0xca;
			else if (searchEntry.block2.statusCode == (byte) 0xcb)cameraStatus2 = 0xcb;
			else if (searchEntry.block2.statusCode == (byte) 0xcc)cameraStatus2 = 0xcc;
			else cameraStatus2 = 0xa8;
			
			int cameraStatus3;
			// Same mapping for camera 3.
			if		(searchEntry.block3.statusCode == 0)cameraStatus3 = 0xa8;
			else if (searchEntry.block3.statusCode == (byte) 0xac)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xa9)cameraStatus3 = 0xa9;
			else if (searchEntry.block3.statusCode == (byte) 0xb1)cameraStatus3 = 0xb1;
			else if (searchEntry.block3.statusCode == (byte) 0xb0)cameraStatus3 = 0xb0;
			else if (searchEntry.block3.statusCode == (byte) 0xb2)cameraStatus3 = 0xb2;
			else if (searchEntry.block3.statusCode == (byte) 0xc0)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xc1)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xd0)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xc8)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xc9)cameraStatus3 = 0xac;
			else if (searchEntry.block3.statusCode == (byte) 0xca)cameraStatus3 = 0xca;
			else if (searchEntry.block3.statusCode == (byte) 0xcb)cameraStatus3 = 0xcb;
			else if (searchEntry.block3.statusCode == (byte) 0xcc)cameraStatus3 = 0xcc;
			else cameraStatus3 = 0xa8;
			
			int cameraStatus4;
			// Same mapping for camera 4.
			if		(searchEntry.block4.statusCode == 0)cameraStatus4 = 0xa8;
			else if (searchEntry.block4.statusCode == (byte) 0xac)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xa9)cameraStatus4 = 0xa9;
			else if (searchEntry.block4.statusCode == (byte) 0xb1)cameraStatus4 = 0xb1;
			else if (searchEntry.block4.statusCode == (byte) 0xb0)cameraStatus4 = 0xb0;
			else if (searchEntry.block4.statusCode == (byte) 0xb2)cameraStatus4 = 0xb2;
			else if (searchEntry.block4.statusCode == (byte) 0xc0)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xc1)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xd0)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xc8)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xc9)cameraStatus4 = 0xac;
			else if (searchEntry.block4.statusCode == (byte) 0xca)cameraStatus4 = 0xca;
			else if (searchEntry.block4.statusCode == (byte) 0xcb)cameraStatus4 = 0xcb;
			else if (searchEntry.block4.statusCode == (byte) 0xcc)cameraStatus4 = 0xcc;
			else cameraStatus4 = 0xa8;
			
	    	if (activeCameras > 0) {
	    		
	    		// Offline, each camera is labelled with the ID typed into its field, together with
	    		// savedFlag.
	    		if(this.form.online == false)
	    		{
	    			ControlCanvas result = new ControlCanvas(activeCameras, 
					    					   this.form.enabledFlag, 
					    					   camera1Entry, 
					    					   searchEntry.block1.port, 
					    					   searchEntry.block1.secondPort,
					    					   (byte)cameraStatus1,
					    					   this.form.cameraId1Field.getString(),
					    					   this.form.savedFlag,
					    					   camera2Entry, 
					    					   searchEntry.block2.port, 
					    					   searchEntry.block2.secondPort,
					    					   (byte)cameraStatus2,
					    					   this.form.cameraId2Field.getString(),
					    					   this.form.savedFlag,
					    					   camera3Entry, 
					    					   searchEntry.block3.port, 
					    					   searchEntry.block3.secondPort,
					    					   (byte)cameraStatus3,
					    					   this.form.cameraId3Field.getString(),
					    					   this.form.savedFlag,
					    					   camera4Entry, 
					    					   searchEntry.block4.port, 
					    					   searchEntry.block4.secondPort,
					    					   (byte)cameraStatus4,
					    					   this.form.cameraId4Field.getString(),
					    					   this.form.savedFlag); 
							eCAMitTMIDlet.display.setCurrent(result);
			    		}
	        		else
	        		{
	        			// Online, labels and details come from the LoginForm's arrays, which must
	        			// have at least four entries.
	        			if(this.form.online)
	        			{
	        				ControlCanvas result = new ControlCanvas(activeCameras, 
			    					   this.form.enabledFlag, 
			    					   camera1Entry, 
			    					   searchEntry.block1.port, 
			    					   searchEntry.block1.secondPort,
			    					   (byte)cameraStatus1,
			    					   this.owner.cameraEntries[0],
			    					   this.owner.cameraDetails[0],
			    					   camera2Entry, 
			    					   searchEntry.block2.port, 
			    					   searchEntry.block2.secondPort,
			    					   (byte)cameraStatus2,
			    					   this.owner.cameraEntries[1],
			    					   this.owner.cameraDetails[1],
			    					   camera3Entry, 
			    					   searchEntry.block3.port, 
			    					   searchEntry.block3.secondPort,
			    					   (byte)cameraStatus3,
			    					   this.owner.cameraEntries[2],
			    					   this.owner.cameraDetails[2],
			    					   camera4Entry, 
			    					   searchEntry.block4.port, 
			    					   searchEntry.block4.secondPort,
			    					   (byte)cameraStatus4,
			    					   this.owner.cameraEntries[3],
			    					   this.owner.cameraDetails[3]);
	    					eCAMitTMIDlet.display.setCurrent(result);		    				
	        			}
	        		}
            } else {
            	// No cameras: the message stays up for 5 s plus another 1 s. Online then calls
            	// saveAndQuit; in either mode the form is made current afterwards.
            	showStatus("No Cameras were found.", 5000);
	    		try {
	    			this.sleep(1000);
	    		} catch (InterruptedException e) {}    		
	            //	exit gracefully
	            if (this.form.online == true) {
	            	eCAMitTMIDlet.instance.saveAndQuit();
	            }
		    	eCAMitTMIDlet.display.setCurrent(this.form.self);
	        }
		}

		
		
		
///////////////////////// Search Step /////////////////////////////
		public void sendPing() {

			// Sends ten bytes to the loopback host at the MIDlet's port over the shared
			// connection. Ten bytes fails the length check of every receive step, so a receive
			// that gets this packet returns without accepting anything. Callers set the next state
			// themselves, and send errors are ignored.
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(
						10, "datagram://" + "127.0.0.1" + ":" +
						eCAMitTMIDlet.instance.port.toString());

				sendPacket.setData("1234567890".getBytes(), 0, 10);
				
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);

				sendPacket = null;
			} catch (IOException ex) {
			}
		}


		/**
		 * Takes the first address the enumeration yields from infoserverRms as host and moves to
		 * STATE_SEND_INFO. An empty store falls back to the fixed host rotation. The store stays
		 * open for receiveInfo and retryPrevious.
		 */
		public void loadStoredInfo()
		{
			try {
			   // Open the stored list of info servers
			   form.store = RecordStore.openRecordStore("infoserverRms", true );
			   form.records = form.store.enumerateRecords( null, null, false );
			   // Keeps the enumeration in step with records that receiveInfo adds later.
			   form.records.keepUpdated( true );
			   form.storedHostCount = form.records.numRecords();
			 } catch (Exception ex) {
			     System.out.println(ex.getMessage());
			 }
			 if( form.storedHostCount == 0) {
				//	No saved records
				 state = STATE_NEXT_HOST;
				 return;
			 }
			 
			 if (form.records.hasNextElement()) {
				 try {
					 // If reading the record fails, host keeps its previous value and the request
					 // still goes out.
					 host = new String(form.store.getRecord(form.records.nextRecordId()));
				 } catch (Exception ex) {
					 showStatus("Open RMS Error" + ex, 200);
				 }
				 state = STATE_SEND_INFO;
				 return;
			 }
			 showStatus("Error..2", 1000);
			 state = STATE_ERROR_STOP;
		}


		/**
		 * Builds the info request in packet and fills three header bytes. The checksum is computed
		 * last because headerChecksum reads the header as filled. A failed allocation falls back
		 * to the stored list; a failed send stops the search.
		 */
		public void sendInfoRequest() {
			
			try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(
				PACKET_SIZE, 
				"datagram://" + host + ":" + "7042");
			} catch (IOException ex) {
				state = STATE_LOAD_STORED;
				return;
			}

			packet.header.magic1		= -92;
			packet.header.magic2			= -86;
			packet.header.magic4			= -50;
			packet.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(packet.header));
			
			sendPacket.setData(packet.toBytes(), 0, packet.getSize());

			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException ex) {
				showStatus("UDP Send infoserver Error.", 1000);
				sendPacket = null;
	    		state		= STATE_ERROR_STOP;        	
				return;
			}
			sendPacket = null;
            state		= STATE_RECEIVE_INFO;
		}
        

		/**
		 * Handles one reply per call and stays in STATE_RECEIVE_INFO until the reply whose index
		 * equals the count, then moves to STATE_RETRY_PREVIOUS.
		 */
		public void receiveInfo() {			
			
			// A new ten-second timer on every call. If no full-size reply arrives in that time,
			// the task moves the thread to the next fixed host.
			form.timeoutTimer = new Timer();
			form.timeoutTimer.schedule(new SearchTimeoutTask(form), 10000);
			
			try {
				recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(
						packet.BUFFER_SIZE);
			} catch (IOException ex) {
				/*
				 * Failed to allocate, send the request again
				 */
	    		state		= STATE_SEND_INFO;
	    		return;
			}

			try {
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException ex) {
				//
				//	No answer yet
				showStatus("UDP Receive Error.", 1000);
				// A receive error leaves state unchanged, so the next step calls receiveInfo again
				// and arms another timer.
				return;	        	
			}

	    	if (recvPacket.getLength() == 0) {
				//	Empty packet
	            //	try another host
        		state = STATE_NEXT_HOST;
	            return;
	        }

			// Wrong-sized packets, the 10-byte ping among them, are skipped, and the timer is left
			// running.
			if(recvPacket.getLength() != packet.BUFFER_SIZE) {
				//	Not a valid response, wait for the next packet
				return;
			}

			form.foundIndex = packet.readServerIndex(recvPacket.getData(),0);
			form.totalCount = packet.readServerCount(recvPacket.getData(),0);
			form.lastAddress = packet.readServerAddress(recvPacket.getData(),0);
			try {
				// Only the first stored reply clears the old list; later replies in the same run
				// append to it.
				if (form.firstRun) {
					form.store.closeRecordStore();
					RecordStore.deleteRecordStore("infoserverRms");
					form.store = RecordStore.openRecordStore("infoserverRms", true);
					form.records = form.store.enumerateRecords(null, null, false);
					form.firstRun = false;
				}
				form.store.addRecord(form.lastAddress.getBytes(), 0, form.lastAddress.getBytes().length);
				form.records.keepUpdated(true);
			} catch (Exception ex) {
				showStatus("Error.1" + ex, 1000);
			}
			form.timeoutTimer.cancel();

			// For example, with a count of 3 the thread keeps receiving until a reply reports
			// index 3.
			if (form.foundIndex == form.totalCount) {
				//	All entries received
				state = STATE_RETRY_PREVIOUS;
			} else {
				state = STATE_RECEIVE_INFO;
				recvPacket = null;
           }
		}

		/**
		 * Takes the record just before the enumeration's current position, turns it into a
		 * datagram URL on port 7042, and closes the store. A failure in reading it goes back to
		 * STATE_LOAD_STORED, which reopens the store.
		 */
		public void retryPrevious() {
			try {
				address = new String(form.records.previousRecord());
				address = address.substring(0, address.length());
				address = "datagram://" + address + ":" + "7042";
			} catch (Exception ex) {
				state = STATE_LOAD_STORED;
				return;
			}
            
 			try {
 				form.store.closeRecordStore();
 			} catch (Exception ex) {
				showStatus("Error.2" + ex, 1000);
 			}
            
            state = STATE_SEND_SEARCH;
		}
		
		/**
		 * Picks one of four fixed names with a fresh Random. nextInt(4) yields 0 to 3, so one case
		 * always matches and address is always set.
		 */
		private void pickHost() {
			Random hostRandom=new Random();
			
			switch(hostRandom.nextInt(4)){
			case 0:
				this.host="infohost1.example";
				break;
			case 1:
				this.host="infohost2.example";
				break;
			case 2:
				this.host="infohost3.example";
				break;
			case 3:
				this.host="infohost4.example";
				break;
			}
			
			address = "datagram://" + this.host + ":" + "7042";
            
            state = STATE_SEND_SEARCH;
		}
		
		/**
		 * Fills a first-phase request: a random session value in modifiedTime, random ids in all
		 * four blocks, the key, the header bytes, and finally the checksum. A failed allocation
		 * counts as a retry; a failed send stops the search.
		 */
		public void sendSearch() {

	    	try {
	    		sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(
	    								192, address);
	    	} catch (IOException ex) {
				showStatus("UDP Alloc Error.", 1000);
				state		= STATE_RETRY_SEARCH;
				return;
			}
	    	
	    	sessionId = random.nextInt();
			searchEntry.header.modifiedTime = ByteUtils.swapIntBytes(sessionId);

			searchEntry.block1.id 	= random.nextInt();
			searchEntry.block2.id 	= random.nextInt();
			searchEntry.block3.id 	= random.nextInt();
			searchEntry.block4.id 	= random.nextInt();

			// Computed after the session value and ids are written and before the header bytes are
			// set. The reply must return this value in accessedTime.
			expectedKey	= ByteUtils.mixKeyState(searchEntry, 25006916L);
			
			searchEntry.header.magic1	= -90;
			searchEntry.header.magic2   	= -86;
			searchEntry.header.attrA	= (byte) random.nextInt();
			searchEntry.header.magic3	= -88;
			searchEntry.header.magic4		= -47;
			searchEntry.header.createdTime	= ByteUtils.swapIntBytes(random.nextInt());

			searchEntry.header.accessedTime	= ByteUtils.swapIntBytes(expectedKey);
			searchEntry.flagA			= 4;
			// Has to stay the last header write, because the checksum is taken over the header as
			// it now stands.
			searchEntry.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(searchEntry.header));

			sendPacket.setData(searchEntry.toBytes(), 0, searchEntry.getRecordSize());

			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException ex) {
				showStatus("UDP Send Error.", 1000);
				sendPacket = null;
	    		state		= STATE_ERROR_STOP;        	
				return;
			}

	    	showStatus("Searching process...1", 100);

			sendPacket = null;
            state		= STATE_RECEIVE_SEARCH;
		}

	    
		/**
		 * Accepts a 192-byte reply only if magic2, magic3, magic4, the checksum and the key all
		 * match; magic4 must be -46, where the request sent -47. The reply overwrites searchEntry
		 * before the checks. Any mismatch returns with state unchanged, so receiving goes on until
		 * a match, an empty packet, or the progress task's resend.
		 */
		public void receiveSearchReply() {

	    	try {
	        	recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(192);
	    	} catch (IOException ex) {
				showStatus("UDP Alloc Error.", 1000);
				state		= STATE_RETRY_SEARCH;
				return;
			}

			try {
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException ex) {
				//
				//	No answer yet
				showStatus("UDP Receive Error.", 1000);
				return;	        	
			}

	    	if (recvPacket.getLength() == 0) {
				//	Empty packet
	        	state		= STATE_RETRY_FINISH;
	            return;
	        }

			if(recvPacket.getLength() != 192) {
				//	Not a valid response, wait for the next packet
				return;
			}

			searchEntry.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;

			if (searchEntry.header.magic2 != -86)	// Not a search reply
				return;
			
			if (searchEntry.header.magic3 != -88)	// signature not correct
				return;
			
			if (searchEntry.header.magic4 != -46)				// not a search reply
				return;
			
			if ( ByteUtils.headerChecksum(searchEntry.header) !=  
			     ByteUtils.swapIntBytes(searchEntry.header.changedTime))
				return;
			
			long seq=ByteUtils.swapIntBytes(searchEntry.header.accessedTime);	// sequence number
			//	check the sequence number
			if (expectedKey != seq)
				//	Not the packet expected 			
				return;
			// Kept without swapIntBytes and written back the same way in sendDirectSearch, so the
			// value from the reply is sent back unchanged.
			sessionId = searchEntry.header.modifiedTime;
			
	    	showStatus("Searching process...1 OK", 100);

	    	state = STATE_SEND_DIRECT_SEARCH;
		}	    	


		/**
		 * Second-phase request: keeps the session value from the reply and puts the camera IDs to
		 * look up into the four blocks, with random values in unused blocks. A new key and
		 * checksum are then computed as in sendSearch, with magic4 set to -44.
		 */
		public void sendDirectSearch() {

	    	byte	ncams = 0;

	    	try {
				sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(192, address);
			} catch (IOException ex) {
				showStatus("UDP Alloc Error.", 1000);
				state		= STATE_RETRY_SEARCH;
				return;
			}

	    	searchEntry.header.modifiedTime = sessionId;
	    	
	    	/*
	    	 * Find cameras
	    	 */
	        if (!this.form.online) {
	        	// An ID counts only at exactly eight characters and is parsed as hexadecimal, for
	        	// example "0012ABCD" becomes 0x12ABCD. A shorter or nine-character entry gets a
	        	// random id instead. Eight non-hex characters throw NumberFormatException, which
	        	// runStep handles.
	        	if (this.form.cameraId1Field.getString().length() == 8) {
	        		searchEntry.block1.id = Long.parseLong(this.form.cameraId1Field.getString(), 16);       	
	        		ncams++;
	        	} else {
			    	searchEntry.block1.id = random.nextInt();        		
	        	}

	        	if (this.form.cameraId2Field.getString().length() == 8) {
	        		searchEntry.block2.id = Long.parseLong(this.form.cameraId2Field.getString(), 16);        		
	        		ncams++;
	        	} else {
			    	searchEntry.block2.id = random.nextInt();        		
	        	}
	        	
	        	if (this.form.cameraId3Field.getString().length() == 8) {
	        		searchEntry.block3.id = Long.parseLong(this.form.cameraId3Field.getString(), 16);        		
	        		ncams++;
	        	} else {
			    	searchEntry.block3.id = random.nextInt();        		
	        	}

	        	if (this.form.cameraId4Field.getString().length() == 8) {
	        		searchEntry.block4.id = Long.parseLong(this.form.cameraId4Field.getString(), 16);        		
	        		ncams++;
	        	} else {
			    	searchEntry.block4.id = random.nextInt();        		
	        	}

	        	searchEntry.flagA = ncams;
	        } else {
	        	if (this.form.online) {	            

		        	searchEntry.flagA = (byte) this.owner.cameraCount;

		        	// Counts outside 1 to 4 leave the block ids as the first reply filled them.
		        	// cameraIds must hold at least cameraCount entries.
		        	switch (this.owner.cameraCount) {
		        	case 1:
				    	searchEntry.block1.id 	= this.owner.cameraIds[0];
				    	searchEntry.block2.id = random.nextInt();
				    	searchEntry.block3.id = random.nextInt();
				    	searchEntry.block4.id = random.nextInt();
				    	break;
		        	case 2:
				    	searchEntry.block1.id 	= this.owner.cameraIds[0];
				    	searchEntry.block2.id 	= this.owner.cameraIds[1];
				    	searchEntry.block3.id = random.nextInt();
				    	searchEntry.block4.id = random.nextInt();
				    	break;
		        	case 3:
				    	searchEntry.block1.id 	= this.owner.cameraIds[0];
				    	searchEntry.block2.id 	= this.owner.cameraIds[1];
				    	searchEntry.block3.id 	= this.owner.cameraIds[2];
				    	searchEntry.block4.id = random.nextInt();
				    	break;
		        	case 4:
				    	searchEntry.block1.id 	= this.owner.cameraIds[0];
				    	searchEntry.block2.id 	= this.owner.cameraIds[1];
				    	searchEntry.block3.id 	= this.owner.cameraIds[2];
				    	searchEntry.block4.id 	= this.owner.cameraIds[3];
				    	break;        		
		        		}

	        	}
	        	
	        }

	        // Recomputed after the IDs are written; the result reply must return this new value
	        // rather than the first one.
	        expectedKey			= ByteUtils.mixKeyState(searchEntry, 25006916L);
			searchEntry.header.magic1	= -90;
			searchEntry.header.magic2   	= -86;
			searchEntry.header.attrA	= (byte) random.nextInt();
			searchEntry.header.magic3	= -88;
			searchEntry.header.magic4		= -44;
			searchEntry.header.createdTime	= ByteUtils.swapIntBytes(random.nextInt());
			searchEntry.header.accessedTime	= ByteUtils.swapIntBytes(expectedKey);
			searchEntry.flagA			= 4;
			searchEntry.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(searchEntry.header));

			sendPacket.setData(searchEntry.toBytes(), 0, searchEntry.getRecordSize());

			try {
				eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			} catch (IOException ex) {
				showStatus("UDP Send Error.", 1000);
				sendPacket = null;
	    		state		= STATE_ERROR_STOP;        	
				return;
			}

	    	showStatus("Searching process...2", 100);

			sendPacket = null;
            state		= STATE_RECEIVE_DIRECT;
		}

		
		
		
	    
		/**
		 * Same checks as receiveSearchReply, with magic4 -43. A receive error here stops the
		 * thread through STATE_ERROR_WAIT instead of retrying. On success searchEntry holds the
		 * reply that showCameras reads.
		 */
		public void receiveSearchResult() {

	    	try {
	    		recvPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(192);
	    	} catch (IOException ex) {
				showStatus("UDP Alloc Error.", 1000);
				state		= STATE_RETRY_SEARCH;
				return;
			}
	    	
			try {
				eCAMitTMIDlet.instance.primaryConnection.receive(recvPacket);
			} catch (IOException ex) {
				//
				//	No answer yet
				showStatus("UDP Receive Error.", 1000);
				recvPacket = null;
	    		state		= STATE_ERROR_WAIT;        	
				return;	        	
			}

	    	if (recvPacket.getLength() == 0) {
				//	Empty packet, keep trying
	    		state		= STATE_RETRY_FINISH;
	    		return;	        	
	        }

			if(recvPacket.getLength() != 192) {
				//	Not a valid response, keep receiving
	           state = STATE_RECEIVE_DIRECT;
	           return;
			}

			searchEntry.fromBytes(recvPacket.getData(), 0);
			recvPacket = null;

			if (searchEntry.header.magic2 != -86)	// signature not correct
				return;
			if (searchEntry.header.magic3 != -88)	// signature not correct
				return;
			if (searchEntry.header.magic4 != -43)		// signature not correct
				return;
			if ( ByteUtils.headerChecksum(searchEntry.header) != 
			     ByteUtils.swapIntBytes(searchEntry.header.changedTime))
				return;
			
			long seq=ByteUtils.swapIntBytes(searchEntry.header.accessedTime);	// sequence number
			if (expectedKey != seq)
				return;
			showStatus("Searching process...2 OK", 100);

			state = STATE_SHOW_RESULTS;
		}	    	
	    
	    

		/**
		 * Called from the UI thread by Cancel. A ping is sent only in the two search receive
		 * states, so that a blocked receive returns. Then running is cleared and the caller spins
		 * on yield until run has ended. The loop stops only after the current step finishes, so a
		 * step blocked in receiveInfo or sleeping in showStatus holds the caller until it returns.
		 */
		public void stopThread() {
			if ( (state == STATE_RECEIVE_SEARCH) |
				 (state == STATE_RECEIVE_DIRECT) ) {
	        		sendPing();
			}
		    running = false;
		    while (this.isAlive())
		    	yield();
		}

	}

}
