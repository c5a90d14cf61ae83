/*
 * Lets the user enter up to fourteen camera IDs, keeps them with per-camera counters and other
 * settings in the "aldaVel_INI" record store, and on Search runs a UDP lookup that ends in a
 * CameraCanvas showing each camera's address, ports and status. CameraIdForm owns the entry fields
 * and the state its nested classes share: the server host list, the collected list text, the
 * per-slot ports learned from camera replies, and the timers. ConnectionThread is a state machine
 * whose run loop calls dispatchState until running is false. Outside relay mode it first reads or
 * fetches a list of info servers and picks one at random, then does a visa request/reply exchange
 * and a frame request whose replies come both from the server and from the cameras themselves.
 * Timer tasks and ProgressCanvas change the thread's state from other threads and then call
 * sendPing, which sends a 10-byte datagram to this device's own port so that a receive blocked on
 * that port can return and the loop can act on the new state.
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
 * The form is its own CommandListener, so Exit, Search, the list command and the menu command all
 * arrive in commandAction.
 */
public class CameraIdForm extends Form implements CommandListener {
   
   /**
    * Scratch text of the record being decoded in loadSettings; it is set back to null after each
    * use.
    */
   String recordText;
   /**
    * Scratch value: the eight-character ID cut from a record, or the full text of the camera count
    * or URL record.
    */
   String cameraId;
   CameraCanvas resultForm;
   /**
    * When true, the thread skips the info-server list and talks to config.infoServer directly,
    * takes camera IDs from the LoginForm instead of these fields, and shows the LoginForm again on
    * Cancel.
    */
   public boolean relayMode = false;
   RecordViewer listForm = null;
   /**
    * The LoginForm given to the constructor; each ConnectionThread gets it as its config, and
    * Cancel shows it again in relay mode.
    */
   public LoginForm session;
   CameraMenu helpForm;
   private String blank = "";
   private Command searchCommand;
   private Command listCommand;
   private Command menuCommand;
   /**
    * Fourteen ID fields, each limited to 9 characters. Only a field holding exactly eight
    * characters is sent as a hexadecimal ID, and only the first cameraCount fields are placed on
    * the form.
    */
   TextField cameraId1 = new TextField("Camera ID 1:","",9,TextField.ANY);
   TextField cameraId2 = new TextField("Camera ID 2:","",9,TextField.ANY);
   TextField cameraId3 = new TextField("Camera ID 3:","",9,TextField.ANY);
   TextField cameraId4 = new TextField("Camera ID 4:","",9,TextField.ANY);
   TextField cameraId5 = new TextField("Camera ID 5:","",9,TextField.ANY);
   TextField cameraId6 = new TextField("Camera ID 6:","",9,TextField.ANY);
   TextField cameraId7 = new TextField("Camera ID 7:","",9,TextField.ANY);
   TextField cameraId8 = new TextField("Camera ID 8:","",9,TextField.ANY);
   TextField cameraId9 = new TextField("Camera ID 9:","",9,TextField.ANY);
   TextField cameraId10 = new TextField("Camera ID 10:","",9,TextField.ANY);
   TextField cameraId11 = new TextField("Camera ID 11:","",9,TextField.ANY);
   TextField cameraId12 = new TextField("Camera ID 12:","",9,TextField.ANY);
   TextField cameraId13 = new TextField("Camera ID 13:","",9,TextField.ANY);
   TextField cameraId14 = new TextField("Camera ID 14:","",9,TextField.ANY);
   /**
    * How many ID fields are shown and may be sent: read from record 19, or 4 on first run or when
    * that record is empty. Fields past this count are still loaded and saved.
    */
   int cameraCount;
   /**
    * Set to "yes" on first run, written to record 8 and handed to CameraCanvas with the results.
    */
   public String recordFlag;   
   /**
    * Always this form; the nested classes use it to return to the ID screen.
    */
   CameraIdForm mainForm;
   /**
    * The thread of the latest search; each Search replaces it, and the timer tasks and
    * ProgressCanvas reach the thread through this field to change its state.
    */
   public ConnectionThread connectionThread = null;
   public static final int MAX_PACKET_SIZE = 128;
   /**
    * The "infoserverRms" store holding the server list: opened in loadServerList, deleted and
    * recreated on the first list reply of a search, and closed in reconnect.
    */
   private RecordStore recordStore;
   private RecordEnumeration recordEnum;
   
   //multi-infoserver
   private int receivedId = 0;
   /**
    * Together with receivedId, set from each server-list reply: the reply's index and the count
    * value it is compared with. When the two are equal the list is complete and is stored.
    */
   private int lastServerId = 0;
   /**
    * Host text from the latest server-list reply, appended to collectedList.
    */
   private String serverHost = "";
   /**
    * Hosts gathered during one fetch, each followed by '&', e.g. "h1&h2&". startConnection resets
    * it; it is stored once the last reply arrives.
    */
   private String collectedList = "";
   private int retryCount = 5;
   /**
    * True until the first server-list reply of a search; that reply causes the old store to be
    * deleted and recreated before the new list is added.
    */
   private boolean firstRun = true;
   /**
    * Ten-second timer armed anew before each server-list receive; when it fires, RetryTask sends
    * the thread back to pick another server.
    */
   private Timer timeoutTimer;

   /**
    * Replies counted in the camera phase: one per valid server frame and one per camera reply from
    * a new host. Reaching 14 ends the search at once.
    */
   private int receivedPackets;
   /**
    * Set by a valid server frame so that receiveFrame starts repeatTimer; cleared right after the
    * timer is started.
    */
   private boolean replyPending;
   /**
    * Started after each valid server frame; when it fires, TimeoutTask ends the wait for camera
    * replies. The STOP_TIMER step cancels it.
    */
   private Timer repeatTimer;
   /**
    * Source port of each camera's own reply, stored by slot. 0 means no reply was seen; a nonzero
    * value replaces the server's port for that entry in showResult. A char holds any port from 0
    * to 65535.
    */
   private char camera1Port = (char) 0;
   private char camera2Port = (char) 0;
   private char camera3Port = (char) 0;
   private char camera4Port = (char) 0;
   private char camera5Port = (char) 0;
   private char camera6Port = (char) 0;
   private char camera7Port = (char) 0;
   private char camera8Port = (char) 0;
   private char camera9Port = (char) 0;
   private char camera10Port = (char) 0;
   private char camera11Port = (char) 0;
   private char camera12Port = (char) 0;
   private char camera13Port = (char) 0;
   private char camera14Port = (char) 0;
   /**
    * Host of the last camera reply that was counted; a reply from the same host as the one just
    * before it is ignored. It starts as "61".
    */
   private String hostPrefix = "61";    
   /**
    * Text of record 1 of "infoserverRms", in the '&'-terminated form of collectedList; it stays
    * null if the record could never be read.
    */
   private String serverListRaw;
   /**
    * Hosts still to try. connectToRandomServer removes each one it picks, and STATE_LOAD_SERVERS
    * refills the array with four built-in names once it is empty.
    */
   private String[] serverHosts;
   
   /**
    * Loads settings and builds the form. Any exception that leaves loadSettings is printed and the
    * form is still returned; an exception other than RecordStoreException skips the command and
    * field setup.
    */
   public CameraIdForm(final LoginForm loginForm) {
      super(LocalizedStrings.cameraSearchTitle);
      this.mainForm = this;
      this.session = loginForm;
      try {
      loadSettings();
      } catch (Exception e) {
         System.out.print("抓到例外"+e);
         e.printStackTrace();
      }
   }
   
   /**
    * Opens or creates "aldaVel_INI". A new store gets 23 empty records so that record IDs 1 to 23
    * exist for setRecord, and then the defaults are written; an existing store is decoded back
    * into the fields, counters, camera count, header and URL. A RecordStoreException is swallowed,
    * so the command and field setup after the try still runs.
    */
   private void loadSettings() throws Exception{

	  try {//瀏覽camera的初始設定	
		 // Every slot's counter starts at 10; a stored record can replace it below.
		 for (int i=0; i<=13; i++){
			 eCAMitTMIDlet.counters[i]=10;
		 }
			 	  	    		  	          
	      // The argument true creates the store if it is absent; a store with no records is
	      // treated as the first run.
	      eCAMitTMIDlet.iniStore=RecordStore.openRecordStore("aldaVel_INI",true);
	      if(eCAMitTMIDlet.iniStore.getNumRecords()==0) {
	    	 // A new store numbers its records from 1, so these 23 adds give IDs 1 to 23.
	    	 // getRecord returns null for a record with no data, which the else branch checks on
	    	 // each read.
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    	 eCAMitTMIDlet.iniStore.addRecord(null,0,0);
	    		    	 
	    	 // First-run default IDs for all fourteen fields, although only cameraCount of them
	    	 // are shown.
	    	 cameraId1.setString("B5114099");
	    	 
	    	 cameraId2.setString("B5110090");
	    	 
	    	 cameraId3.setString("B5AA0033");
	    	 
	    	 cameraId4.setString("B5110882");
	    	 
	    	 cameraId5.setString("B5108766");
	    	 
	         cameraId6.setString("B5108186");
	    	 	    	 
	         cameraId7.setString("B5108617");
	         
	         cameraId8.setString("B5108618");
	         
	         cameraId9.setString("B5108621");
	         
	         cameraId10.setString("B5108623");
	         
	         cameraId11.setString("B5108625");
	         
	         cameraId12.setString("B5108626");
	         
	         cameraId13.setString("B5105050");
	         
	         cameraId14.setString("B5104129");
	         
	    	 recordFlag="yes";
	    	 
	    	 // Four fields are shown on first run.
	    	 cameraCount=4;
	    	 
	    	 eCAMitTMIDlet.settings.language=1;
	    	     
	    	 eCAMitTMIDlet.url="0000";   
	    	 
	    	 // Counters set to 10 again; the loop at the top has already set them to 10.
	    	 for (int i=0; i<=13; i++){
				 eCAMitTMIDlet.counters[i]=10;
			 }
	    	     		
	    	 byte[] recordArray = null;
	    	 // Each ID record is the field text followed by the decimal counter, e.g. "ABCD1234"
	    	 // with counter 10 gives "ABCD123410". The reader takes the first eight characters as
	    	 // the ID and the rest as the counter.
	    	 recordArray = (cameraId1.getString()+Integer.toString(eCAMitTMIDlet.counters[0])).getBytes();
	    	    		
	    	 int length = recordArray.length;
	    	    	    
	    	 // IDs 1 to 4 go to records 2 to 5 and IDs 5 to 14 go to records 9 to 18. The reader
	    	 // below and the Search command use the same numbers.
	    	 eCAMitTMIDlet.iniStore.setRecord(2,recordArray,0, length);
	    	  	 	    	 	 	    	 	    	     
	         recordArray = (cameraId2.getString()+Integer.toString(eCAMitTMIDlet.counters[1])).getBytes();
	    	 length = recordArray.length;
	    	 
	    	 eCAMitTMIDlet.iniStore.setRecord(3,recordArray,0, length);
	    	 	    	    	    	 
	    	 recordArray = (cameraId3.getString()+Integer.toString(eCAMitTMIDlet.counters[2])).getBytes();
	    	 length = recordArray.length;
	    	 
	    	 eCAMitTMIDlet.iniStore.setRecord(4,recordArray,0, length);
	    	 	    	    	    	   	    	    	    	
	    	 recordArray = (cameraId4.getString()+Integer.toString(eCAMitTMIDlet.counters[3])).getBytes();
	    	 length = recordArray.length;
	    	 eCAMitTMIDlet.iniStore.setRecord(5,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId5.getString()+Integer.toString(eCAMitTMIDlet.counters[4])).getBytes();
	    	 length = recordArray.length;
	    	    	    
	    	 // Numbering jumps here from record 5 to record 9; records 6 and 7 are not written in
	    	 // this file.
	    	 eCAMitTMIDlet.iniStore.setRecord(9,recordArray,0, length);
	    	    	    	    	    	
	    	 recordArray = (cameraId6.getString()+Integer.toString(eCAMitTMIDlet.counters[5])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(10,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId7.getString()+Integer.toString(eCAMitTMIDlet.counters[6])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(11,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId8.getString()+Integer.toString(eCAMitTMIDlet.counters[7])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(12,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId9.getString()+Integer.toString(eCAMitTMIDlet.counters[8])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(13,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId10.getString()+Integer.toString(eCAMitTMIDlet.counters[9])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(14,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId11.getString()+Integer.toString(eCAMitTMIDlet.counters[10])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(15,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId12.getString()+Integer.toString(eCAMitTMIDlet.counters[11])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(16,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId13.getString()+Integer.toString(eCAMitTMIDlet.counters[12])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(17,recordArray,0, length);
	    	 
	    	 recordArray = (cameraId14.getString()+Integer.toString(eCAMitTMIDlet.counters[13])).getBytes();
	    	 length = recordArray.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(18,recordArray,0, length);
	    	 	    	 
	    	 // Records 19 to 21 hold the camera count, language and sample interval as decimal
	    	 // text.
	    	 recordArray = Integer.toString(cameraCount).getBytes();
	    	 length = Integer.toString(cameraCount).length();
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(19,recordArray,0, length);
	    	 
	    	 recordArray = Integer.toString(eCAMitTMIDlet.settings.language).getBytes();
	    	 length = Integer.toString(eCAMitTMIDlet.settings.language).length();
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(20,recordArray,0, length);
	    	    	     	    	    	    	    
	    	 recordArray = Integer.toString(eCAMitTMIDlet.settings.sampleInterval).getBytes();
	    	 length = Integer.toString(eCAMitTMIDlet.settings.sampleInterval).length();
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(21,recordArray,0, length);

	    	 // Record 8 holds the flag text.
	    	 recordArray = recordFlag.getBytes();
	    	 length = recordFlag.length();
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(8,recordArray,0, length);
	    	 
	    	 // Record 22 holds the raw header bytes. Record 23 stays empty, so the reader falls
	    	 // back to "0000" for the URL.
	    	 recordArray = eCAMitTMIDlet.header;
	    	 length = eCAMitTMIDlet.header.length;
	    	    	    	    	    	    	    	
	    	 eCAMitTMIDlet.iniStore.setRecord(22,recordArray,0, length);
	    	 
	      }
	      else {      
	    	   	    	   
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(2); 
	    	
	    	 if(eCAMitTMIDlet.recordBytes==null)  
	        	 cameraId1.setString("");   
	        	 
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          // The length decides the meaning: up to 7 characters means no ID, and the field is
	          // left empty; exactly 8 is an ID with no counter; more than 8 is an ID followed by
	          // its counter. A field saved empty with counter 10 is stored as "10", length 2, so
	          // it comes back empty and its counter stays 10.
	          if(recordText.length()<=7)
	        	 cameraId1.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           // No counter text follows the ID, so the counter becomes 0 rather than the default
	           // 10.
	           eCAMitTMIDlet.counters[0]=0;
	    	   cameraId1.setString(cameraId);
	    	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           // Everything after the eighth character is the counter; parseCounter returns 10
		           // if that text is not a number.
		           eCAMitTMIDlet.counters[0] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId1.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(3); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId2.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId2.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[1]=0;
	     	   cameraId2.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[1] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId2.setString(cameraId);
		    	   recordText=null;
		       }
	         }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(4); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId3.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId3.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[2]=0;
	     	   cameraId3.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[2] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId3.setString(cameraId);
		    	   recordText=null;
		       }
	         }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(5); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId4.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId4.setString("");   
	          else
	          if(recordText.length()==8)   		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[3]=0;
	     	   cameraId4.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[3] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId4.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 // Slot 5 is read from record 9, matching the gap in the writer.
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(9); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId5.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId5.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[4]=0;
	     	   cameraId5.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[4] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId5.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(10); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId6.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId6.setString("");   
	          else
	          if(recordText.length()==8)   		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[5]=0;
	     	   cameraId6.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[5] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId6.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(11); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId7.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId7.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[6]=0;
	     	   cameraId7.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[6] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId7.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(12); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId8.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId8.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[7]=0;
	     	   cameraId8.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[7] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId8.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(13); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId9.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId9.setString("");   
	          else
	          if(recordText.length()==8)     		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[8]=0;
	     	   cameraId9.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[8] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId9.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(14); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId10.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId10.setString("");   
	          else
	          if(recordText.length()==8)   		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[9]=0;
	     	   cameraId10.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[9] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId10.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(15); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId11.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId11.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[10]=0;
	     	   cameraId11.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[10] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId11.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(16); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId12.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId12.setString("");   
	          else
	          if(recordText.length()==8)     		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[11]=0;
	     	   cameraId12.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[11] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId12.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(17); 
		    	
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId13.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId13.setString("");   
	          else
	          if(recordText.length()==8)   		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[12]=0;
	     	   cameraId13.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[12] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId13.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	 
	    	 eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(18);  	    	
	    	 
	    	 if(eCAMitTMIDlet.recordBytes==null)
	         	 cameraId14.setString("");
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);
	          if(recordText.length()<=7)
	         	 cameraId14.setString("");   
	          else
	          if(recordText.length()==8)    		   
	          {   
	           cameraId = recordText.substring(0,8);
	           eCAMitTMIDlet.counters[13]=0;
	     	   cameraId14.setString(cameraId);
	     	   recordText=null;	    	   
	          } 
	          
	          else
	          {
		           cameraId = recordText.substring(0,8);
		           eCAMitTMIDlet.counters[13] = parseCounter(recordText.substring(8,recordText.length()));
		           cameraId14.setString(cameraId);
		    	   recordText=null;
		       }
	     	 }
	    	 
	    	// Record 19 is the camera count as text. Integer.parseInt throws on text that is not a
	    	// number; that exception is not a RecordStoreException, so it leaves loadSettings and
	    	// reaches the constructor's handler.
	    	eCAMitTMIDlet.recordBytes = eCAMitTMIDlet.iniStore.getRecord(19);
	    		
	    	if(eCAMitTMIDlet.recordBytes==null)
	        	cameraCount=4;
	        else  
	        {
	    	   recordText = new String(eCAMitTMIDlet.recordBytes);
	       	   // For single-byte text the substring spans the whole string, since the String was
	       	   // built from exactly these bytes.
	       	   cameraId = recordText.substring(0,eCAMitTMIDlet.recordBytes.length);
	       	   cameraCount = Integer.parseInt(cameraId);
	       	   recordText=null;
	        }
	    	
	    	// The stored bytes replace the header array. With no stored header, only its first two
	    	// bytes are set, to 5 and 0.
	    	eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(22);      	
	    	
	    	if(eCAMitTMIDlet.recordBytes==null){
	    	  eCAMitTMIDlet.header[0]=5;    		
	    	  eCAMitTMIDlet.header[1]=0;
	    	}
	    	else
	    	  eCAMitTMIDlet.header=eCAMitTMIDlet.recordBytes;      	
	    	
	    	// Record 23 is the URL text; it is "0000" when the record is empty.
	    	eCAMitTMIDlet.recordBytes=eCAMitTMIDlet.iniStore.getRecord(23); 
	    	
	    	if(eCAMitTMIDlet.recordBytes==null)
	        	 eCAMitTMIDlet.url="0000";
	         else  
	         {  
	          recordText = new String(eCAMitTMIDlet.recordBytes);  //設定局 URL 文字
	          eCAMitTMIDlet.url = recordText.substring(0,eCAMitTMIDlet.recordBytes.length); //設定 URL
	    	  recordText=null;   
	         }
	    	
	      } 
	      
	      // Closed after either branch completes; commandAction reopens the store to save.
	      eCAMitTMIDlet.iniStore.closeRecordStore();
      } 
	  
	  catch(RecordStoreException e)
	  {
	   	
	  }
                  
      // Exit is recognised by its command type. The other three share type OK and priority 2, so
      // commandAction tells them apart by identity.
      setCommandListener(this);
      addCommand(new Command(LocalizedStrings.exitButton,Command.EXIT,1));
      searchCommand = new Command(LocalizedStrings.searchButton,Command.OK,2);
      listCommand = new Command(LocalizedStrings.imageLabel,Command.OK,2);
      menuCommand = new Command(LocalizedStrings.ipKey,Command.OK,2);
      addCommand(searchCommand);
      addCommand(listCommand);
      addCommand(menuCommand);
      
      // Fields are appended in order while cameraCount allows, e.g. with cameraCount 4, fields 1
      // to 4 appear and 5 to 14 stay off the form. Each gets the same centred layout, a maximum of
      // 9 characters and a preferred size of 160 by 40.
      if(cameraCount>=1){
	      append(cameraId1);
	      cameraId1.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
	      cameraId1.setMaxSize(9);
	      cameraId1.setPreferredSize(160,40);
	      
      }  		    		    		    	
      
      if(cameraCount>=2){
	      append(cameraId2);
	      cameraId2.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
	      cameraId2.setMaxSize(9);
	      cameraId2.setPreferredSize(160,40);
      }
      	    		    			   
   	  if(cameraCount>=3){
   		  append(cameraId3);
   		  cameraId3.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
   		  cameraId3.setMaxSize(9);
   		  cameraId3.setPreferredSize(160,40);
      }  		    		    		    	  
      
     if(cameraCount>=4){
    	  append(cameraId4);
    	  cameraId4.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
    	  cameraId4.setMaxSize(9);
    	  cameraId4.setPreferredSize(160,40);
      }  		    		    		    	  
     
     if(cameraCount>=5){
   	  append(cameraId5);
   	  cameraId5.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
   	  cameraId5.setMaxSize(9);
   	  cameraId5.setPreferredSize(160,40);
     }  		    		    		    	  
   
    if(cameraCount>=6){
  	  append(cameraId6);
  	  cameraId6.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
  	  cameraId6.setMaxSize(9);
  	  cameraId6.setPreferredSize(160,40);
    }  		    		    		    	  
   
    if(cameraCount>=7){
    	  append(cameraId7);
    	  cameraId7.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
    	  cameraId7.setMaxSize(9);
    	  cameraId7.setPreferredSize(160,40);
      }  		    		    		    	  
     
     if(cameraCount>=8){
   	  append(cameraId8);
   	  cameraId8.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
   	  cameraId8.setMaxSize(9);
   	  cameraId8.setPreferredSize(160,40);
     }  
     
     if(cameraCount>=9){
      	  append(cameraId9);
      	  cameraId9.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
      	  cameraId9.setMaxSize(9);
      	  cameraId9.setPreferredSize(160,40);
     }
     
     if(cameraCount>=10){
      	  append(cameraId10);
      	  cameraId10.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
      	  cameraId10.setMaxSize(9);
      	  cameraId10.setPreferredSize(160,40);
     }
     
     if(cameraCount>=11){
       	  append(cameraId11);
       	  cameraId11.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
       	  cameraId11.setMaxSize(9);
       	  cameraId11.setPreferredSize(160,40);
     }
     
     if(cameraCount>=12){
       	  append(cameraId12);
       	  cameraId12.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
       	  cameraId12.setMaxSize(9);
       	  cameraId12.setPreferredSize(160,40);
     }
     
     if(cameraCount>=13){
       	  append(cameraId13);
       	  cameraId13.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
       	  cameraId13.setMaxSize(9);
       	  cameraId13.setPreferredSize(160,40);
     }
     
     // A count above 14 still shows only these fourteen fields; a count of 0 or less shows none.
     if(cameraCount>=14){
       	  append(cameraId14);
       	  cameraId14.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
       	  cameraId14.setMaxSize(9);
       	  cameraId14.setPreferredSize(160,40);
     }
   }            
   
   // A counter that is not a number (the text after a ninth id character) keeps the first-run 10.
   private static int parseCounter(String text) {
      try {
         return Integer.parseInt(text);
      } catch (NumberFormatException e) {
         return 10;
      }
   }
   
   /**
    * Handles the form's four commands. Search first writes all fourteen ID fields back with their
    * counters, in the layout loadSettings reads, and then starts a new lookup; a
    * RecordStoreException while saving is ignored and the lookup starts anyway.
    */
   public void commandAction(final Command c, final Displayable d) {

      if (c.getCommandType() == Command.EXIT) {
         eCAMitTMIDlet.instance.saveAndQuit();
      } else if (c == listCommand) {
    	  	 // Creates a new RecordViewer each time, giving it this form.
    	  	 listForm = new RecordViewer(mainForm);     	     	 
    	     eCAMitTMIDlet.display.setCurrent(listForm);	     	 
         }  
      else if(c == menuCommand){
    	 // Only constructs CameraMenu with the MIDlet instance; this method does not change the
    	 // current display for it.
    	 helpForm = new CameraMenu(eCAMitTMIDlet.instance);
      }	 
        else if (c == searchCommand) {         	      
         try {         	
         	
         	// The store is reopened because loadSettings closed it. setRecord only replaces
         	// records that already exist, here records 2 to 18.
         	eCAMitTMIDlet.iniStore=RecordStore.openRecordStore("aldaVel_INI",true);         		    	       	           
         	byte[] recordArray = null;
         	// Same encoding as in loadSettings: field text, then the decimal counter. A field the
         	// user cleared is stored as just the counter and read back as empty.
         	recordArray = (cameraId1.getString()+Integer.toString(eCAMitTMIDlet.counters[0])).getBytes();
         	 
         	int length = recordArray.length;
         	              
                //後面兩個欄位設定存入的開始位置及長度 
         	eCAMitTMIDlet.iniStore.setRecord(2,recordArray,0, length);
         	  	 	    	 	 	    	 	    	   
         	recordArray = (cameraId2.getString()+Integer.toString(eCAMitTMIDlet.counters[1])).getBytes();
         	length = recordArray.length;
         	
         	eCAMitTMIDlet.iniStore.setRecord(3,recordArray,0, length);
         	 	    	    	    	 
         	recordArray = (cameraId3.getString()+Integer.toString(eCAMitTMIDlet.counters[2])).getBytes();
         	length = recordArray.length;
         	
         	eCAMitTMIDlet.iniStore.setRecord(4,recordArray,0, length);
         	 	    	    	    	   	    	    	    	
         	recordArray = (cameraId4.getString()+Integer.toString(eCAMitTMIDlet.counters[3])).getBytes();
         	length = recordArray.length;
         	eCAMitTMIDlet.iniStore.setRecord(5,recordArray,0, length);
         	 
         	recordArray = (cameraId5.getString() + Integer.toString(eCAMitTMIDlet.counters[4])).getBytes();
         	length = recordArray.length;
         	              
                //後面兩個欄位設定存入的開始位置及長度 
         	eCAMitTMIDlet.iniStore.setRecord(9,recordArray,0, length);
                    	    	    	    	
         	recordArray = (cameraId6.getString() + Integer.toString(eCAMitTMIDlet.counters[5])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(10,recordArray,0, length);                    	    	 
         	
         	recordArray = (cameraId7.getString() + Integer.toString(eCAMitTMIDlet.counters[6])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(11,recordArray,0, length);       
         	
         	recordArray = (cameraId8.getString() + Integer.toString(eCAMitTMIDlet.counters[7])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(12,recordArray,0, length);    
         	
         	recordArray = (cameraId9.getString() + Integer.toString(eCAMitTMIDlet.counters[8])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(13,recordArray,0, length);
         	
         	recordArray = (cameraId10.getString() + Integer.toString(eCAMitTMIDlet.counters[9])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(14,recordArray,0, length);
         	
         	recordArray = (cameraId11.getString() + Integer.toString(eCAMitTMIDlet.counters[10])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(15,recordArray,0, length);
         	
         	recordArray = (cameraId12.getString() + Integer.toString(eCAMitTMIDlet.counters[11])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(16,recordArray,0, length);
         	
         	recordArray = (cameraId13.getString() + Integer.toString(eCAMitTMIDlet.counters[12])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(17,recordArray,0, length);
         	
         	recordArray = (cameraId14.getString() + Integer.toString(eCAMitTMIDlet.counters[13])).getBytes();
         	length = recordArray.length;
         	    	    	    	    	    	    	    	
         	eCAMitTMIDlet.iniStore.setRecord(18,recordArray,0, length);
         	 
         	// Closed before the thread starts; the thread works with a different store.
         	eCAMitTMIDlet.iniStore.closeRecordStore();
         	
         } catch (RecordStoreException rse) {
        	 
         }                     
                                 
         // Runs whether or not saving succeeded.
         startConnection();
      }                      
   }
                                         
   /**
    * Resets the server-list state that receiveServerList relies on and starts a fresh
    * ConnectionThread; 143 is passed as the thread's idleMs. The previous connectionThread
    * reference is replaced; it is not stopped here.
    */
   public void startConnection() {       
            
      collectedList = "";
      firstRun = true;
      connectionThread = new ConnectionThread(this,143,session);
      
      connectionThread.start();         
   }               
    
   /**
    * Fires ten seconds after receiveServerList starts waiting. It sends the thread back to pick
    * another server, then pings the local port so that the blocked receive can return and the new
    * state can be dispatched.
    */
   static class RetryTask extends TimerTask {

	      private final CameraIdForm form;

	      RetryTask(final CameraIdForm owner) {
	         super();
	         form = owner;
	      }

	      public void run() {
	    	 form.connectionThread.state = ConnectionThread.STATE_PICK_SERVER;
	    	 form.connectionThread.sendPing();	     
	      }
	   }
   
   /**
    * Moves the thread to the STOP_TIMER step and pings the local port; any exception is swallowed.
    */
   static class ResendTask extends TimerTask {

      private final CameraIdForm form;

      ResendTask(final CameraIdForm owner) {
         super();
         form = owner;
      }

      public void run() {
         
          try {
        	  form.connectionThread.state = ConnectionThread.STATE_STOP_TIMER;
        	  form.connectionThread.sendPing();	     
          } catch (Exception e) {
             
          }
      }
   }
   
   
      
   /**
    * Progress screen shown by ConnectionThread.run. A RepaintTask redraws it every 100 ms and
    * advances progress; at the count of 500 it sends a thread still waiting for a reply back to
    * the visa step. Cancel stops the animation and the thread, then returns to the screen that
    * started the search.
    */
   static class ProgressCanvas extends Canvas implements CommandListener {
	      
	      String statusText;
	      Timer animTimer;     
	      public RepaintTask animTask;
	      int progress;
	      private final CameraIdForm form;
	      
	      @Override
	      protected void paint(final Graphics g) {	      		      		        
	         final Font f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);	         
	        	 
	         g.setFont(f);
	         final String title = LocalizedStrings.searchingCameraMessage;
	         g.setColor(0xFFFFFF);         
	         g.fillRect(0,0,getWidth(),getHeight());
	         g.setColor(0x000000);	         
	         // The title is centred horizontally a quarter of the way down; the status text is
	         // drawn three quarters of the way down.
	         g.drawString(title,(getWidth()-f.stringWidth(title))/2,getHeight()/4,
	               Graphics.TOP | Graphics.LEFT);
	         g.setColor(0x808080);
	         
	         // Bar step in pixels, computed with integer arithmetic: for a width of 240,
	         // 240/5*3/50 = 144/50 = 2. The outline then grows to 2*49 = 98 px from x = 48 at half
	         // height and restarts every 50 ticks, about 5 s.
	         final int eachDistance = getWidth()/5*3/50;
	         g.drawRect(getWidth()/5,getHeight()/4*2,eachDistance*(progress%50),10);
	         g.setColor(0x000000);
	         g.drawString(statusText, (getWidth()-f.stringWidth(statusText))/2,getHeight()/4*3, 
	               Graphics.TOP | Graphics.LEFT);	         
	      }
	      
	      public ProgressCanvas(final CameraIdForm pMainForm) { 
	         super();
	         form = pMainForm;
	         statusText = "";
	         animTimer = null;          
	         animTask = null;
	         progress = 0;
	         animTimer = new Timer();
	         animTask = new RepaintTask(this);
	         
	         // First run after 10 ms, then every 100 ms, on the timer's own thread.
	         animTimer.schedule(animTask, 10, 100);                                                  
	         
	         setCommandListener(this);                               
            addCommand(new Command(LocalizedStrings.cancelButton, Command.CANCEL, 1));		    
	      }
	      
	      /**
	       * Ticks progress 0, 1, ..., 500, then back to 0. dispatchState resets progress to 0
	       * whenever a visa or frame request is sent, so reaching 500 means about 50 s without a
	       * new request.
	       */
	      static class RepaintTask extends TimerTask {

	         private final ProgressCanvas canvas;

	         RepaintTask(final ProgressCanvas owner) {
	            super();
	            canvas = owner;
	         }

	         public void run() {
	            canvas.repaint();	            	               
	            // If the thread is still waiting for a visa or frame reply at that point, it is
	            // sent back to send a new visa request, and the ping lets its blocked receive
	            // return.
	            if(canvas.progress==500){
	               if(canvas.form.connectionThread.state==ConnectionThread.STATE_RECEIVE_VISA|
	                     canvas.form.connectionThread.state==ConnectionThread.STATE_RECEIVE_CAMERA) {                     
	                  canvas.form.connectionThread.state = ConnectionThread.STATE_SEND_VISA;
	                  canvas.form.connectionThread.sendPing();
	               } 	               
	            }
	            if(canvas.progress==500)
	               canvas.progress=0;
	            else
	               canvas.progress++;
	         }
	      }                                                                                           

	      /**
	       * Only Cancel is handled. The animation is stopped first. stopThread then blocks the
	       * calling thread until the connection thread has ended, and only after that is the
	       * previous screen shown.
	       */
	      public void commandAction(final Command c, final Displayable d) {

	         if (c.getCommandType() == Command.CANCEL) {
	            if (animTask != null) {
	               animTask.cancel();
	            }
	            animTask = null;
	            if(animTimer!=null)
	               animTimer.cancel();
	            animTimer = null;            
	            // The null check covers a Cancel that arrives before any thread was assigned to
	            // the form.
	            if(form.connectionThread!=null)
	               form.connectionThread.stopThread();
	            // Relay searches return to the LoginForm; all others return to the ID form.
	            if(form.relayMode)
	               eCAMitTMIDlet.display.setCurrent(form.session);
	            else
	               eCAMitTMIDlet.display.setCurrent(form.mainForm);
	            
	         }
	      }
	   }
   
   /**
    * Runs one search as a state machine. Each state's handler does one send or one blocking
    * receive and sets state for the next pass. A handler that returns without changing state runs
    * again on the next pass, which is how unwanted or malformed packets are skipped. Other threads
    * steer it by writing state and calling sendPing.
    */
   public static class ConnectionThread extends Thread {
      
      /**
       * Visa exchange: send the request, then wait for the server's reply.
       */
      private static final int STATE_SEND_VISA = 1;	   
	   
      private static final int STATE_RECEIVE_VISA = 2;	     
	  
   /**
    * Frame exchange: send the camera ID request, then collect the server's frame and the cameras'
    * own replies.
    */
   private static final int STATE_SEND_CAMERA_REQ = 3;	 
	  
      private static final int STATE_RECEIVE_CAMERA = 4;	
      
      /**
       * Counts a retry and restarts at the visa step, or gives up after five retries.
       */
      private static final int STATE_SERVER_FINISH = 5;       
	  
      /**
       * Ends the search and shows the result.
       */
      private static final int STATE_STOP_TIMER = 6;     
	  
      /**
       * Set when giving up. dispatchState does nothing in this state, and running is already false
       * by then.
       */
      private static final int STATE_IDLE = 7;           
        
      /**
       * Failures to create a datagram go here and then on to STATE_SERVER_FINISH, so each one uses
       * up a retry.
       */
      private static final int STATE_RETRY_SEND = 10;
      
      /**
       * This state and STATE_CLOSE_RECV both end the loop without showing a result.
       */
      private static final int STATE_CLOSE = 11;
      
      private static final int STATE_CLOSE_RECV = 12; 
   
      /**
       * An empty datagram leads here and then on to STATE_SERVER_FINISH.
       */
      private static final int STATE_RESTART = 13; 
   
      /**
       * Server-list phase: STATE_PICK_SERVER sends a list request, STATE_SEND_SERVER_REQ runs
       * receiveServerList, STATE_LOAD_SERVERS fills in the built-in hosts, STATE_READ_SERVER_LIST
       * reads the stored list, and STATE_SAVE_RECORD runs reconnect.
       */
      private static final int STATE_PICK_SERVER = 14;
      
      private static final int STATE_SEND_SERVER_REQ = 15;
      
      private static final int STATE_LOAD_SERVERS = 16;
      
      private static final int STATE_READ_SERVER_LIST = 17;   

      private static final int STATE_SAVE_RECORD = 18;
	   
      int sessionPhase;
	  
      final private CameraIdForm form;

      final private LoginForm config;
   
      int errorCount; 
	  
      /**
       * Address for the visa and frame packets. run sets it in relay mode, and reconnect sets it
       * otherwise.
       */
      String datagramUrl;
	  
      /**
       * Host picked by connectToRandomServer.
       */
      String serverAddress;
	  
      /**
       * Value from mixKeyState or mixKeySchedule for the last request sent. A reply is accepted
       * only if its accessedTime, byte-swapped, equals this value.
       */
      long visaToken;
	  
      long idleMs;
   
   /**
    * Envelope used to build server-list requests and to read the fields of list replies.
    */
   Envelope codec;
   
   /**
    * Random value sent in the visa request. It is replaced by the modifiedTime of the accepted
    * visa reply and then copied into the frame request.
    */
   long nonce;
	  
      /**
       * Created in run. showStatus writes to it, so showStatus must not be called before run has
       * set it.
       */
      ProgressCanvas progressCanvas;
	  
      /**
       * Current step. This thread writes it, and so do RetryTask, TimeoutTask and
       * ProgressCanvas.RepaintTask from timer threads.
       */
      int state;
	  
      /**
       * Number of debug status lines dispatchState has shown while reloaded is set.
       */
      int counter;
	  
      int attempt;
	  
      /**
       * Retries counted by STATE_SERVER_FINISH; run resets it to 0.
       */
      int retries;
      
      /**
       * Loop flag for run; the end states and stopThread clear it.
       */
      boolean running;      
         
      Datagram sendPacket;
      
      Datagram receivePacket;
      
      /**
       * Message objects reused for every request and reply. fromBytes overwrites them in place, so
       * cameraMsg holds the last frame of FramePacket.TOTAL_SIZE bytes decoded into it when
       * showResult reads it.
       */
      DirectoryEntry visaMsg;
	  	  
      FramePacket cameraMsg;
	  
      CameraPacket cameraReply;  
	   
	   /**
	    * Only sets up fields: the form and the LoginForm are kept, and millis becomes idleMs.
	    */
	   public ConnectionThread(final CameraIdForm form, final long millis, final LoginForm config) {
	      this.form = form;
	      this.sessionPhase = 0;
	      this.errorCount = 0;
	      this.serverAddress = "";
	      this.codec = new Envelope();
		  this.progressCanvas = null;
		  this.sendPacket = null;
		  this.receivePacket = null;
		  this.visaMsg = new DirectoryEntry();
		  this.cameraMsg = new FramePacket();	
		  this.cameraReply = new CameraPacket();
		  this.counter = 0;        
		  this.idleMs = millis;
		  this.config = config;
	   }               
	      
	  /**
	   * Shared source for nonces, filler IDs and header bytes.
	   */
	  private Random random = new Random();
	   
	   /**
	    * Sets the canvas text, requests a repaint, then sleeps delay ms on the calling thread.
	    * Each status line therefore also paces the state machine, and a timer task that calls it
	    * holds its timer thread for that long.
	    */
	   public void showStatus(String text, int delay){
	      progressCanvas.statusText = text;
	      progressCanvas.repaint();
	      try {
	         sleep(delay);
	      } catch  (InterruptedException e) {
	         interrupt(); // stopThread asked: the sleeps after this one end at once too
	      }
	   }                        
	      
	   /**
	    * Chooses the first state by mode, shows the progress canvas, pauses about three seconds,
	    * then loops dispatchState until running is false. Outside relay mode datagramUrl is left
	    * for reconnect to set.
	    */
	   public void run() {
	      
	      retries = 0;	      	         	      
	      running = true;
		  if(!form.relayMode)
		     state = STATE_READ_SERVER_LIST;
		  else
		     state = STATE_SEND_VISA;
	      progressCanvas = new ProgressCanvas(form);
	      eCAMitTMIDlet.display.setCurrent(progressCanvas);	         
	      showStatus(LocalizedStrings.openUdpMessage,200);
		  if(form.relayMode){
			  if(form.relayMode)
			     datagramUrl="datagram://"+config.infoServer+":"+"7042";
		  }		    
		  // An interrupt during this pause is ignored; a stopThread during it ends the loop once
		  // running is checked.
		  try {
		     sleep(3000);
		  } catch (InterruptedException e) {
		  }
			    
	      showStatus(LocalizedStrings.connectingStep1Message,200);	      		      
	      while (running) {	    	 	    	 
	    	  dispatchState();          
		  }
	   }
	      
	   /**
	    * One pass of the machine: runs the handler for the current state, which may block in
	    * receive, then yields.
	    */
	   void dispatchState() {
	      // With reloaded set, each pass first shows the state number and pass count for 800 ms.
	      if (eCAMitTMIDlet.reloaded)  {
	          showStatus("步驟"+state+"次數"+counter,800);
	          counter++;
	      }
	      switch(state) {                            
	      case STATE_SEND_VISA:
	    	 // Resetting progress here restarts RepaintTask's 500-tick watchdog each time a
	    	 // request goes out.
	    	 progressCanvas.progress=0;
	         sendVisaRequest();
	         break;
	      case STATE_RECEIVE_VISA:
	         receiveVisaReply();
	         break;
	      case STATE_SEND_CAMERA_REQ:
            progressCanvas.progress=0;
	 	    sendFrameRequest();
	 	    break;
	      case STATE_RECEIVE_CAMERA:
	         receiveFrame();
	         break;             
         case STATE_SERVER_FINISH:            
            // Five retries are allowed: retries climbs from 1 to 5, and the sixth arrival here
            // gives up. Relay mode shows a message for 5 s and calls saveAndQuit; otherwise the ID
            // form is shown again.
            if(retries>=5)
            {	
            	if (form.relayMode)
            	{
	               showStatus(LocalizedStrings.noCamerasOnlineMessage,5000);
	               eCAMitTMIDlet.instance.saveAndQuit();
            	}
		        else
		           eCAMitTMIDlet.display.setCurrent(form.mainForm);    		           
		        state = STATE_IDLE;
		        running = false;
            }
            else
            {
               retries++;
               state=STATE_SEND_VISA;               
            }
            break;
		 case STATE_STOP_TIMER:           
			 // Cancels the camera-reply timer and the progress animation before the result screen
			 // replaces the canvas.
			 form.repeatTimer.cancel();           
			 if(progressCanvas.animTimer!=null)
			    progressCanvas.animTimer.cancel();
           showStatus(LocalizedStrings.searchDoneMessage,100);
           running = false;            
           // running is already false, so the loop ends after showResult returns.
           showResult();                                             
           break;           
      // Each failure of this kind goes through STATE_SERVER_FINISH on the next pass.
      case STATE_RETRY_SEND:                        	         	 
    	  state = STATE_SERVER_FINISH;
         break;                    
      case STATE_CLOSE:                        	  
    	  running = false;
   	      break;
	   case STATE_CLOSE_RECV:
	      running = false;         
	      break;
	   case STATE_RESTART:
	      state = STATE_SERVER_FINISH;
	      break;      
	   case STATE_PICK_SERVER:
	      connectToRandomServer();
	      break;
	   case STATE_SEND_SERVER_REQ:
	      receiveServerList();
	      break;
	   case STATE_LOAD_SERVERS:
	      // Fallback used when no stored list is usable or every host has been tried: four
	      // built-in hosts, followed by a random pick.
	      form.serverHosts = new String[4];
		  form.serverHosts[0] = "infoserver1.example";
	      form.serverHosts[1] = "infoserver2.example";
	      form.serverHosts[2] = "infoserver3.example";
		  form.serverHosts[3] = "infoserver4.example";
	      state = STATE_PICK_SERVER;
	      break;
	   case STATE_READ_SERVER_LIST:
	      loadServerList();
		  break;
	   // Switches to the chosen server once its list has been stored.
	   case STATE_SAVE_RECORD:
	      reconnect();
	      break;
	    default:
	       break;
	      }
           
         // Lets other threads, such as the timers, run between passes.
         yield();
	   }
	      
	      /**
	       * Turns the last decoded server frame into the arguments of a CameraCanvas. Each of the
	       * 14 active entries gets a dotted address and, if a camera replied directly, that
	       * reply's port in place of the server's; each status code is reduced to a display flag.
	       * With resultCount above 0 the canvas is shown; otherwise a message is shown and the ID
	       * form returns, and relay mode also calls saveAndQuit.
	       */
	      public void showResult() {
	    	 String address1;
	    	 String address2;
	    	 String address3;
	    	 String address4;
	    	 String address5;
	    	 String address6;
	    	 String address7;
	    	 String address8;
	    	 String address9;
	    	 String address10;
	    	 String address11;
	    	 String address12;
	    	 String address13;
	    	 String address14;
	    	 int flag1;
		 	 int flag2;
		 	 int flag3;
		 	 int flag4;
			 int flag5;
		 	 int flag6;
		 	 int flag7;
		 	 int flag8;
		 	 int flag9;
		 	 int flag10;
			 int flag11;
		 	 int flag12;
		 	 int flag13;
		 	 int flag14;	    	 
		 	 // Read once here; it alone decides between the result canvas and the not-found
		 	 // message.
		 	 byte resultCount = cameraMsg.resultCount;
       	 
            address1=""; 
            // An inactive entry keeps the empty address and the server's port.
            if(cameraMsg.entry1.active!=0){
        	  address1=ByteUtils.toDottedString(cameraMsg.entry1.address);	
        	  // The port is written into cameraMsg, so the override is what CameraCanvas receives
        	  // below.
        	  if(form.camera1Port!='\0')
        	     cameraMsg.entry1.port = form.camera1Port;
        	 
            }	     	 	       	     
        
            address2=""; 
            if(cameraMsg.entry2.active!=0){
	        
	          address2=ByteUtils.toDottedString(cameraMsg.entry2.address);
	          if(form.camera2Port!='\0')
	             cameraMsg.entry2.port = form.camera2Port;            
            }
            
            address3=""; 
            if(cameraMsg.entry3.active!=0){
	        
	           address3=ByteUtils.toDottedString(cameraMsg.entry3.address);
	           if(form.camera3Port!='\0')
	             cameraMsg.entry3.port = form.camera3Port;            
            }
            
            address4=""; 
            if(cameraMsg.entry4.active!=0){
	        
	           address4=ByteUtils.toDottedString(cameraMsg.entry4.address);
	           if(form.camera4Port!='\0')
	             cameraMsg.entry4.port = form.camera4Port;            
            }
            
            address5=""; 
            if(cameraMsg.entry5.active!=0){
	        
	           address5=ByteUtils.toDottedString(cameraMsg.entry5.address);
	           if(form.camera5Port!='\0')
	             cameraMsg.entry5.port = form.camera5Port;            
            }
            address6=""; 
            if(cameraMsg.entry6.active!=0){
	        
	           address6=ByteUtils.toDottedString(cameraMsg.entry6.address);
	           if(form.camera6Port!='\0')
	             cameraMsg.entry6.port = form.camera6Port;            
            }
            
            address7=""; 
            if(cameraMsg.entry7.active!=0){
	        
	           address7=ByteUtils.toDottedString(cameraMsg.entry7.address);
	           if(form.camera7Port!='\0')
	             cameraMsg.entry7.port = form.camera7Port;            
            }
            
            address8=""; 
            if(cameraMsg.entry8.active!=0){
   	        
   	           address8=ByteUtils.toDottedString(cameraMsg.entry8.address);
   	           if(form.camera8Port!='\0')
   	             cameraMsg.entry8.port = form.camera8Port;            
            }
            
            address9=""; 
            if(cameraMsg.entry9.active!=0){
   	        
   	           address9=ByteUtils.toDottedString(cameraMsg.entry9.address);
   	           if(form.camera9Port!='\0')
   	             cameraMsg.entry9.port = form.camera9Port;            
            }
            
            address10=""; 
            if(cameraMsg.entry10.active!=0){
   	        
   	           address10=ByteUtils.toDottedString(cameraMsg.entry10.address);
   	           if(form.camera10Port!='\0')
   	             cameraMsg.entry10.port = form.camera10Port;            
            }
            
            address11=""; 
            if(cameraMsg.entry11.active!=0){
   	        
   	           address11=ByteUtils.toDottedString(cameraMsg.entry11.address);
   	           if(form.camera11Port!='\0')
   	             cameraMsg.entry11.port = form.camera11Port;            
            }
            
            address12=""; 
            if(cameraMsg.entry12.active!=0){
   	        
   	           address12=ByteUtils.toDottedString(cameraMsg.entry12.address);
   	           if(form.camera12Port!='\0')
   	             cameraMsg.entry12.port = form.camera12Port;            
            }
            
            address13=""; 
            if(cameraMsg.entry13.active!=0){
   	        
   	           address13=ByteUtils.toDottedString(cameraMsg.entry13.address);
   	           if(form.camera13Port!='\0')
   	             cameraMsg.entry13.port = form.camera13Port;            
            }
            
            address14=""; 
            if(cameraMsg.entry14.active!=0){
   	        
   	           address14=ByteUtils.toDottedString(cameraMsg.entry14.address);
   	           if(form.camera14Port!='\0')
   	             cameraMsg.entry14.port = form.camera14Port;            
            }
			 
			 // Status mapping, the same for all 14 entries: 0 and any code not listed give -88;
			 // -64, -48, -56 and -55 are folded into -84; -84, -82, -83, -87, -86, -85, -79, -80,
			 // -78, -63, -54, -53 and -52 pass through unchanged. For example, a status of -56
			 // shows as -84, and 7 shows as -88.
			 if(cameraMsg.entry1.statusCode==0)
	    		flag1=-88;
	    	 else if(cameraMsg.entry1.statusCode==-84)
	    		flag1=-84;
	    	 else if(cameraMsg.entry1.statusCode==-82)
	    		flag1=-82;
	    	 else if(cameraMsg.entry1.statusCode==-83)
	    		flag1=-83;
	    	 else if(cameraMsg.entry1.statusCode==-87)
	    		flag1=-87;
	    	 else if(cameraMsg.entry1.statusCode==-86)
	    		flag1=-86;  
	    	 else if(cameraMsg.entry1.statusCode==-85)
	    		flag1=-85;    		  	    			  
	    	 else if(cameraMsg.entry1.statusCode==-79)
	    		flag1=-79;
	    	 else if(cameraMsg.entry1.statusCode==-80)
	    		flag1=-80;
	    	 else if(cameraMsg.entry1.statusCode==-78)
	    		flag1=-78;
	    	 else if(cameraMsg.entry1.statusCode==-64)
	    		flag1=-84;
	    	 else if(cameraMsg.entry1.statusCode==-63)
	      		flag1=-63;
	      	 else if(cameraMsg.entry1.statusCode==-48)
	        	flag1=-84;
	         else if(cameraMsg.entry1.statusCode==-56)
	          	flag1=-84;
	         else if(cameraMsg.entry1.statusCode==-55)
	          	flag1=-84;  
	   		 else if(cameraMsg.entry1.statusCode==-54)
	            flag1=-54;
	         else if(cameraMsg.entry1.statusCode==-53)
	            flag1=-53;
	         else if(cameraMsg.entry1.statusCode==-52)
	            flag1=-52;                       	    		
	    	 else
	    		flag1=-88;    
	    	 
	    	 if(cameraMsg.entry2.statusCode==0)
	    		flag2=-88;
	    	 else if(cameraMsg.entry2.statusCode==-84)
	    		flag2=-84;
	    	 else if(cameraMsg.entry2.statusCode==-82)
	    		flag2=-82;
	    	 else if(cameraMsg.entry2.statusCode==-83)
	    		flag2=-83;
	    	 else if(cameraMsg.entry2.statusCode==-87)
	    		flag2=-87;
	    	 else if(cameraMsg.entry2.statusCode==-86)
	    		flag2=-86;  
	    	 else if(cameraMsg.entry2.statusCode==-85)
	    		flag2=-85;    		  	    			  
	    	 else if(cameraMsg.entry2.statusCode==-79)
	    		flag2=-79;
	    	 else if(cameraMsg.entry2.statusCode==-80)
	    		flag2=-80;
	    	 else if(cameraMsg.entry2.statusCode==-78)
	    		flag2=-78;
	    	 else if(cameraMsg.entry2.statusCode==-64)
	    		flag2=-84;
	    	 else if(cameraMsg.entry2.statusCode==-63)
	      		flag2=-63;
	      	 else if(cameraMsg.entry2.statusCode==-48)
	        	flag2=-84;
	         else if(cameraMsg.entry2.statusCode==-56)
	          	flag2=-84;
	         else if(cameraMsg.entry2.statusCode==-55)
	          	flag2=-84;  
	   		 else if(cameraMsg.entry2.statusCode==-54)
	            flag2=-54;
	         else if(cameraMsg.entry2.statusCode==-53)
	            flag2=-53;
	         else if(cameraMsg.entry2.statusCode==-52)
	            flag2=-52;                       	    		
	    	 else
	    		flag2=-88;
	    	 
	    	 if(cameraMsg.entry3.statusCode==0)
	    		flag3=-88;
	    	 else if(cameraMsg.entry3.statusCode==-84)
	    		flag3=-84;
	    	 else if(cameraMsg.entry3.statusCode==-82)
	    		flag3=-82;
	    	 else if(cameraMsg.entry3.statusCode==-83)
	    		flag3=-83;
	    	 else if(cameraMsg.entry3.statusCode==-87)
	    		flag3=-87;
	    	 else if(cameraMsg.entry3.statusCode==-86)
	    		flag3=-86;  
	    	 else if(cameraMsg.entry3.statusCode==-85)
	    		flag3=-85;    		  	    			  
	    	 else if(cameraMsg.entry3.statusCode==-79)
	    		flag3=-79;
	    	 else if(cameraMsg.entry3.statusCode==-80)
	    		flag3=-80;
	    	 else if(cameraMsg.entry3.statusCode==-78)
	    		flag3=-78;
	    	 else if(cameraMsg.entry3.statusCode==-64)
	    		flag3=-84;
	    	 else if(cameraMsg.entry3.statusCode==-63)
	      		flag3=-63;
	      	 else if(cameraMsg.entry3.statusCode==-48)
	        	flag3=-84;
	         else if(cameraMsg.entry3.statusCode==-56)
	          	flag3=-84;
	         else if(cameraMsg.entry3.statusCode==-55)
	          	flag3=-84;  
	   		 else if(cameraMsg.entry3.statusCode==-54)
	            flag3=-54;
	         else if(cameraMsg.entry3.statusCode==-53)
	            flag3=-53;
	         else if(cameraMsg.entry3.statusCode==-52)
	            flag3=-52;                       	    		
	    	 else
	    		flag3=-88;	    	 
	    	 
	    	 if(cameraMsg.entry4.statusCode==0)
	    		flag4=-88;
	    	 else if(cameraMsg.entry4.statusCode==-84)
	    		flag4=-84;
	    	 else if(cameraMsg.entry4.statusCode==-82)
	    		flag4=-82;
	    	 else if(cameraMsg.entry4.statusCode==-83)
	    		flag4=-83;
	    	 else if(cameraMsg.entry4.statusCode==-87)
	    		flag4=-87;
	    	 else if(cameraMsg.entry4.statusCode==-86)
	    		flag4=-86;  
	    	 else if(cameraMsg.entry4.statusCode==-85)
	    		flag4=-85;    		  	    			  
	    	 else if(cameraMsg.entry4.statusCode==-79)
	    		flag4=-79;
	    	 else if(cameraMsg.entry4.statusCode==-80)
	    		flag4=-80;
	    	 else if(cameraMsg.entry4.statusCode==-78)
	    		flag4=-78;
	    	 else if(cameraMsg.entry4.statusCode==-64)
	    		flag4=-84;
	    	 else if(cameraMsg.entry4.statusCode==-63)
	      		flag4=-63;
	      	 else if(cameraMsg.entry4.statusCode==-48)
	        	flag4=-84;
	         else if(cameraMsg.entry4.statusCode==-56)
	          	flag4=-84;
	         else if(cameraMsg.entry4.statusCode==-55)
	          	flag4=-84;  
	   		 else if(cameraMsg.entry4.statusCode==-54)
	            flag4=-54;
	         else if(cameraMsg.entry4.statusCode==-53)
	            flag4=-53;
	         else if(cameraMsg.entry4.statusCode==-52)
	            flag4=-52;                       	    		
	    	 else
	    		flag4=-88;
	    	 
	    	 if(cameraMsg.entry5.statusCode==0)
	    		flag5=-88;
	    	 else if(cameraMsg.entry5.statusCode==-84)
	    		flag5=-84;
	    	 else if(cameraMsg.entry5.statusCode==-82)
	    		flag5=-82;
	    	 else if(cameraMsg.entry5.statusCode==-83)
	    		flag5=-83;
	    	 else if(cameraMsg.entry5.statusCode==-87)
	    		flag5=-87;
	    	 else if(cameraMsg.entry5.statusCode==-86)
	    		flag5=-86;  
	    	 else if(cameraMsg.entry5.statusCode==-85)
	    		flag5=-85;    		  	    			  
	    	 else if(cameraMsg.entry5.statusCode==-79)
	    		flag5=-79;
	    	 else if(cameraMsg.entry5.statusCode==-80)
	    		flag5=-80;
	    	 else if(cameraMsg.entry5.statusCode==-78)
	    		flag5=-78;
	    	 else if(cameraMsg.entry5.statusCode==-64)
	    		flag5=-84;
	    	 else if(cameraMsg.entry5.statusCode==-63)
	      		flag5=-63;
	      	 else if(cameraMsg.entry5.statusCode==-48)
	        	flag5=-84;
	         else if(cameraMsg.entry5.statusCode==-56)
	          	flag5=-84;
	         else if(cameraMsg.entry5.statusCode==-55)
	          	flag5=-84;  
	   		 else if(cameraMsg.entry5.statusCode==-54)
	            flag5=-54;
	         else if(cameraMsg.entry5.statusCode==-53)
	            flag5=-53;
	         else if(cameraMsg.entry5.statusCode==-52)
	            flag5=-52;                       	    		
	    	 else
	    		flag5=-88;
	    	 
	    	 if(cameraMsg.entry6.statusCode==0)
	    		flag6=-88;
	    	 else if(cameraMsg.entry6.statusCode==-84)
	    		flag6=-84;
	    	 else if(cameraMsg.entry6.statusCode==-82)
	    		flag6=-82;
	    	 else if(cameraMsg.entry6.statusCode==-83)
	    		flag6=-83;
	    	 else if(cameraMsg.entry6.statusCode==-87)
	    		flag6=-87;
	    	 else if(cameraMsg.entry6.statusCode==-86)
	    		flag6=-86;  
	    	 else if(cameraMsg.entry6.statusCode==-85)
	    		flag6=-85;    		  	    			  
	    	 else if(cameraMsg.entry6.statusCode==-79)
	    		flag6=-79;
	    	 else if(cameraMsg.entry6.statusCode==-80)
	    		flag6=-80;
	    	 else if(cameraMsg.entry6.statusCode==-78)
	    		flag6=-78;
	    	 else if(cameraMsg.entry6.statusCode==-64)
	    		flag6=-84;
	    	 else if(cameraMsg.entry6.statusCode==-63)
	      		flag6=-63;
	      	 else if(cameraMsg.entry6.statusCode==-48)
	        	flag6=-84;
	         else if(cameraMsg.entry6.statusCode==-56)
	          	flag6=-84;
	         else if(cameraMsg.entry6.statusCode==-55)
	          	flag6=-84;  
	   		 else if(cameraMsg.entry6.statusCode==-54)
	            flag6=-54;
	         else if(cameraMsg.entry6.statusCode==-53)
	            flag6=-53;
	         else if(cameraMsg.entry6.statusCode==-52)
	            flag6=-52;                       	    		
	    	 else
	    		flag6=-88;
	    	 
	    	 if(cameraMsg.entry7.statusCode==0)
	    		flag7=-88;
	    	 else if(cameraMsg.entry7.statusCode==-84)
	    		flag7=-84;
	    	 else if(cameraMsg.entry7.statusCode==-82)
	    		flag7=-82;
	    	 else if(cameraMsg.entry7.statusCode==-83)
	    		flag7=-83;
	    	 else if(cameraMsg.entry7.statusCode==-87)
	    		flag7=-87;
	    	 else if(cameraMsg.entry7.statusCode==-86)
	    		flag7=-86;  
	    	 else if(cameraMsg.entry7.statusCode==-85)
	    		flag7=-85;    		  	    			  
	    	 else if(cameraMsg.entry7.statusCode==-79)
	    		flag7=-79;
	    	 else if(cameraMsg.entry7.statusCode==-80)
	    		flag7=-80;
	    	 else if(cameraMsg.entry7.statusCode==-78)
	    		flag7=-78;
	    	 else if(cameraMsg.entry7.statusCode==-64)
	    		flag7=-84;
	    	 else if(cameraMsg.entry7.statusCode==-63)
	      		flag7=-63;
	      	 else if(cameraMsg.entry7.statusCode==-48)
	        	flag7=-84;
	         else if(cameraMsg.entry7.statusCode==-56)
	          	flag7=-84;
	         else if(cameraMsg.entry7.statusCode==-55)
	          	flag7=-84;  
	   		 else if(cameraMsg.entry7.statusCode==-54)
	            flag7=-54;
	         else if(cameraMsg.entry7.statusCode==-53)
	            flag7=-53;
	         else if(cameraMsg.entry7.statusCode==-52)
	            flag7=-52;                       	    		
	    	 else
	    		flag7=-88;
	    	 
	    	 if(cameraMsg.entry8.statusCode==0)
	    		flag8=-88;
	    	 else if(cameraMsg.entry8.statusCode==-84)
	    		flag8=-84;
	    	 else if(cameraMsg.entry8.statusCode==-82)
	    		flag8=-82;
	    	 else if(cameraMsg.entry8.statusCode==-83)
	    		flag8=-83;
	    	 else if(cameraMsg.entry8.statusCode==-87)
	    		flag8=-87;
	    	 else if(cameraMsg.entry8.statusCode==-86)
	    		flag8=-86;  
	    	 else if(cameraMsg.entry8.statusCode==-85)
	    		flag8=-85;    		  	    			  
	    	 else if(cameraMsg.entry8.statusCode==-79)
	    		flag8=-79;
	    	 else if(cameraMsg.entry8.statusCode==-80)
	    		flag8=-80;
	    	 else if(cameraMsg.entry8.statusCode==-78)
	    		flag8=-78;
	    	 else if(cameraMsg.entry8.statusCode==-64)
	    		flag8=-84;
	    	 else if(cameraMsg.entry8.statusCode==-63)
	      		flag8=-63;
	      	 else if(cameraMsg.entry8.statusCode==-48)
	        	flag8=-84;
	         else if(cameraMsg.entry8.statusCode==-56)
	          	flag8=-84;
	         else if(cameraMsg.entry8.statusCode==-55)
	          	flag8=-84;  
	   		 else if(cameraMsg.entry8.statusCode==-54)
	            flag8=-54;
	         else if(cameraMsg.entry8.statusCode==-53)
	            flag8=-53;
	         else if(cameraMsg.entry8.statusCode==-52)
	            flag8=-52;                       	    		
	    	 else
	    		flag8=-88;
	    	 
	    	 if(cameraMsg.entry9.statusCode==0)
	    		flag9=-88;
	    	 else if(cameraMsg.entry9.statusCode==-84)
	    		flag9=-84;
	    	 else if(cameraMsg.entry9.statusCode==-82)
	    		flag9=-82;
	    	 else if(cameraMsg.entry9.statusCode==-83)
	    		flag9=-83;
	    	 else if(cameraMsg.entry9.statusCode==-87)
	    		flag9=-87;
	    	 else if(cameraMsg.entry9.statusCode==-86)
	    		flag9=-86;  
	    	 else if(cameraMsg.entry9.statusCode==-85)
	    		flag9=-85;    		  	    			  
	    	 else if(cameraMsg.entry9.statusCode==-79)
	    		flag9=-79;
	    	 else if(cameraMsg.entry9.statusCode==-80)
	    		flag9=-80;
	    	 else if(cameraMsg.entry9.statusCode==-78)
	    		flag9=-78;
	    	 else if(cameraMsg.entry9.statusCode==-64)
	    		flag9=-84;
	    	 else if(cameraMsg.entry9.statusCode==-63)
	      		flag9=-63;
	      	 else if(cameraMsg.entry9.statusCode==-48)
	        	flag9=-84;
	         else if(cameraMsg.entry9.statusCode==-56)
	          	flag9=-84;
	         else if(cameraMsg.entry9.statusCode==-55)
	          	flag9=-84;  
	   		 else if(cameraMsg.entry9.statusCode==-54)
	            flag9=-54;
	         else if(cameraMsg.entry9.statusCode==-53)
	            flag9=-53;
	         else if(cameraMsg.entry9.statusCode==-52)
	            flag9=-52;                       	    		
	    	 else
	    		flag9=-88;
	    	 
	    	 if(cameraMsg.entry10.statusCode==0)
	    		flag10=-88;
	    	 else if(cameraMsg.entry10.statusCode==-84)
	    		flag10=-84;
	    	 else if(cameraMsg.entry10.statusCode==-82)
	    		flag10=-82;
	    	 else if(cameraMsg.entry10.statusCode==-83)
	    		flag10=-83;
	    	 else if(cameraMsg.entry10.statusCode==-87)
	    		flag10=-87;
	    	 else if(cameraMsg.entry10.statusCode==-86)
	    		flag10=-86;  
	    	 else if(cameraMsg.entry10.statusCode==-85)
	    		flag10=-85;    		  	    			  
	    	 else if(cameraMsg.entry10.statusCode==-79)
	    		flag10=-79;
	    	 else if(cameraMsg.entry10.statusCode==-80)
	    		flag10=-80;
	    	 else if(cameraMsg.entry10.statusCode==-78)
	    		flag10=-78;
	    	 else if(cameraMsg.entry10.statusCode==-64)
	    		flag10=-84;
	    	 else if(cameraMsg.entry10.statusCode==-63)
	      		flag10=-63;
	      	 else if(cameraMsg.entry10.statusCode==-48)
	        	flag10=-84;
	         else if(cameraMsg.entry10.statusCode==-56)
	          	flag10=-84;
	         else if(cameraMsg.entry10.statusCode==-55)
	          	flag10=-84;  
	   		 else if(cameraMsg.entry10.statusCode==-54)
	            flag10=-54;
	         else if(cameraMsg.entry10.statusCode==-53)
	            flag10=-53;
	         else if(cameraMsg.entry10.statusCode==-52)
	            flag10=-52;                       	    		
	    	 else
	    		flag10=-88;
	    	 
	    	 if(cameraMsg.entry11.statusCode==0)
	    		flag11=-88;
	    	 else if(cameraMsg.entry11.statusCode==-84)
	    		flag11=-84;
	    	 else if(cameraMsg.entry11.statusCode==-82)
	    		flag11=-82;
	    	 else if(cameraMsg.entry11.statusCode==-83)
	    		flag11=-83;
	    	 else if(cameraMsg.entry11.statusCode==-87)
	    		flag11=-87;
	    	 else if(cameraMsg.entry11.statusCode==-86)
	    		flag11=-86;  
	    	 else if(cameraMsg.entry11.statusCode==-85)
	    		flag11=-85;    		  	    			  
	    	 else if(cameraMsg.entry11.statusCode==-79)
	    		flag11=-79;
	    	 else if(cameraMsg.entry11.statusCode==-80)
	    		flag11=-80;
	    	 else if(cameraMsg.entry11.statusCode==-78)
	    		flag11=-78;
	    	 else if(cameraMsg.entry11.statusCode==-64)
	    		flag11=-84;
	    	 else if(cameraMsg.entry11.statusCode==-63)
	      		flag11=-63;
	      	 else if(cameraMsg.entry11.statusCode==-48)
	        	flag11=-84;
	         else if(cameraMsg.entry11.statusCode==-56)
	          	flag11=-84;
	         else if(cameraMsg.entry11.statusCode==-55)
	          	flag11=-84;  
	   		 else if(cameraMsg.entry11.statusCode==-54)
	            flag11=-54;
	         else if(cameraMsg.entry11.statusCode==-53)
	            flag11=-53;
	         else if(cameraMsg.entry11.statusCode==-52)
	            flag11=-52;                       	    		
	    	 else
	    		flag11=-88;
	    	 
	    	 if(cameraMsg.entry12.statusCode==0)
	    		flag12=-88;
	    	 else if(cameraMsg.entry12.statusCode==-84)
	    		flag12=-84;
	    	 else if(cameraMsg.entry12.statusCode==-82)
	    		flag12=-82;
	    	 else if(cameraMsg.entry12.statusCode==-83)
	    		flag12=-83;
	    	 else if(cameraMsg.entry12.statusCode==-87)
	    		flag12=-87;
	    	 else if(cameraMsg.entry12.statusCode==-86)
	    		flag12=-86;  
	    	 else if(cameraMsg.entry12.statusCode==-85)
	    		flag12=-85;    		  	    			  
	    	 else if(cameraMsg.entry12.statusCode==-79)
	    		flag12=-79;
	    	 else if(cameraMsg.entry12.statusCode==-80)
	    		flag12=-80;
	    	 else if(cameraMsg.entry12.statusCode==-78)
	    		flag12=-78;
	    	 else if(cameraMsg.entry12.statusCode==-64)
	    		flag12=-84;
	    	 else if(cameraMsg.entry12.statusCode==-63)
	      		flag12=-63;
	      	 else if(cameraMsg.entry12.statusCode==-48)
	        	flag12=-84;
	         else if(cameraMsg.entry12.statusCode==-56)
	          	flag12=-84;
	         else if(cameraMsg.entry12.statusCode==-55)
	          	flag12=-84;  
	   		 else if(cameraMsg.entry12.statusCode==-54)
	            flag12=-54;
	         else if(cameraMsg.entry12.statusCode==-53)
	            flag12=-53;
	         else if(cameraMsg.entry12.statusCode==-52)
	            flag12=-52;                       	    		
	    	 else
	    		flag12=-88;
	    	 
	    	 if(cameraMsg.entry13.statusCode==0)
	    		flag13=-88;
	    	 else if(cameraMsg.entry13.statusCode==-84)
	    		flag13=-84;
	    	 else if(cameraMsg.entry13.statusCode==-82)
	    		flag13=-82;
	    	 else if(cameraMsg.entry13.statusCode==-83)
	    		flag13=-83;
	    	 else if(cameraMsg.entry13.statusCode==-87)
	    		flag13=-87;
	    	 else if(cameraMsg.entry13.statusCode==-86)
	    		flag13=-86;  
	    	 else if(cameraMsg.entry13.statusCode==-85)
	    		flag13=-85;    		  	    			  
	    	 else if(cameraMsg.entry13.statusCode==-79)
	    		flag13=-79;
	    	 else if(cameraMsg.entry13.statusCode==-80)
	    		flag13=-80;
	    	 else if(cameraMsg.entry13.statusCode==-78)
	    		flag13=-78;
	    	 else if(cameraMsg.entry13.statusCode==-64)
	    		flag13=-84;
	    	 else if(cameraMsg.entry13.statusCode==-63)
	      		flag13=-63;
	      	 else if(cameraMsg.entry13.statusCode==-48)
	        	flag13=-84;
	         else if(cameraMsg.entry13.statusCode==-56)
	          	flag13=-84;
	         else if(cameraMsg.entry13.statusCode==-55)
	          	flag13=-84;  
	   		 else if(cameraMsg.entry13.statusCode==-54)
	            flag13=-54;
	         else if(cameraMsg.entry13.statusCode==-53)
	            flag13=-53;
	         else if(cameraMsg.entry13.statusCode==-52)
	            flag13=-52;                       	    		
	    	 else
	    		flag13=-88;
	    	 
	    	 if(cameraMsg.entry14.statusCode==0)
	    		flag14=-88;
	    	 else if(cameraMsg.entry14.statusCode==-84)
	    		flag14=-84;
	    	 else if(cameraMsg.entry14.statusCode==-82)
	    		flag14=-82;
	    	 else if(cameraMsg.entry14.statusCode==-83)
	    		flag14=-83;
	    	 else if(cameraMsg.entry14.statusCode==-87)
	    		flag14=-87;
	    	 else if(cameraMsg.entry14.statusCode==-86)
	    		flag14=-86;  
	    	 else if(cameraMsg.entry14.statusCode==-85)
	    		flag14=-85;    		  	    			  
	    	 else if(cameraMsg.entry14.statusCode==-79)
	    		flag14=-79;
	    	 else if(cameraMsg.entry14.statusCode==-80)
	    		flag14=-80;
	    	 else if(cameraMsg.entry14.statusCode==-78)
	    		flag14=-78;
	    	 else if(cameraMsg.entry14.statusCode==-64)
	    		flag14=-84;
	    	 else if(cameraMsg.entry14.statusCode==-63)
	      		flag14=-63;
	      	 else if(cameraMsg.entry14.statusCode==-48)
	        	flag14=-84;
	         else if(cameraMsg.entry14.statusCode==-56)
	          	flag14=-84;
	         else if(cameraMsg.entry14.statusCode==-55)
	          	flag14=-84;  
	   		 else if(cameraMsg.entry14.statusCode==-54)
	            flag14=-54;
	         else if(cameraMsg.entry14.statusCode==-53)
	            flag14=-53;
	         else if(cameraMsg.entry14.statusCode==-52)
	            flag14=-52;                       	    		
	    	 else
	    		flag14=-88;	    	 
	            
            // Uses only the count the server reported, not how many entries are active.
            if(resultCount>0)
            { 
            	if(!form.relayMode){
            	    
                    // Outside relay mode each slot carries the text of its ID field and an empty
                    // detail string. The flags are cast to byte, and the range -88 to -52 fits in
                    // one.
                    CameraCanvas resultForm = new CameraCanvas(resultCount,form.recordFlag,address1,cameraMsg.entry1.port, cameraMsg.entry1.secondPort, (byte) flag1,
	                    form.cameraId1.getString(), form.blank, address2, cameraMsg.entry2.port,  cameraMsg.entry2.secondPort,  (byte) flag2, form.cameraId2.getString(), form.blank, address3, cameraMsg.entry3.port,  cameraMsg.entry3.secondPort,  (byte) flag3, form.cameraId3.getString(), form.blank, address4, cameraMsg.entry4.port,  cameraMsg.entry4.secondPort,  (byte) flag4, form.cameraId4.getString(), form.blank, address5, cameraMsg.entry5.port,  cameraMsg.entry5.secondPort,  (byte) flag5, form.cameraId5.getString(), form.blank, address6, cameraMsg.entry6.port,  cameraMsg.entry6.secondPort,  (byte) flag6, form.cameraId6.getString(), form.blank, address7, cameraMsg.entry7.port,  cameraMsg.entry7.secondPort,  (byte) flag7, form.cameraId7.getString(), form.blank, address8, cameraMsg.entry8.port,  cameraMsg.entry8.secondPort,  (byte) flag8, form.cameraId8.getString(), form.blank, address9, cameraMsg.entry9.port,  cameraMsg.entry9.secondPort,  (byte) flag9, form.cameraId9.getString(), form.blank, address10, cameraMsg.entry10.port,  cameraMsg.entry10.secondPort,  (byte) flag10, form.cameraId10.getString(), form.blank, address11, cameraMsg.entry11.port,  cameraMsg.entry11.secondPort,  (byte) flag11, form.cameraId11.getString(), form.blank, address12, cameraMsg.entry12.port,  cameraMsg.entry12.secondPort,  (byte) flag12, form.cameraId12.getString(), form.blank, address13, cameraMsg.entry13.port,  cameraMsg.entry13.secondPort,  (byte) flag13, form.cameraId13.getString(), form.blank, address14, cameraMsg.entry14.port,  cameraMsg.entry14.secondPort,  (byte) flag14, form.cameraId14.getString(), form.blank);
                    	
                    eCAMitTMIDlet.display.setCurrent(resultForm); 
                }
            	else if(form.relayMode){                            
                    // In relay mode only four slots come from the reply, paired with the
                    // LoginForm's entries and details; the other ten are empty, with port 0 and
                    // flag 1.
                    CameraCanvas resultForm = new CameraCanvas(resultCount,form.recordFlag,address1,cameraMsg.entry1.port, cameraMsg.entry1.secondPort, (byte) flag1,
	                    config.cameraEntries[0],config.cameraDetails[0], address2, cameraMsg.entry2.port,  cameraMsg.entry2.secondPort,  (byte) flag2, config.cameraEntries[1], config.cameraDetails[1], address3, cameraMsg.entry3.port,  cameraMsg.entry3.secondPort,  (byte) flag3, config.cameraEntries[2], config.cameraDetails[2], address4, cameraMsg.entry4.port,  cameraMsg.entry4.secondPort,  (byte) flag4, config.cameraEntries[3], config.cameraDetails[3], "",(char) 0,(char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "", "", (char) 0,  (char) 0,  (byte) 1, "", "");
                	
                eCAMitTMIDlet.display.setCurrent(resultForm);	
            	} 	
            	 
            }
            else
            {
            	// Shows the message for 3 s, then pauses another 1 s. Relay mode calls
            	// saveAndQuit, and the ID form is then made current in both modes.
            	showStatus(LocalizedStrings.noCamerasFoundMessage, 3000);
            	try{
            		sleep(1000);
            	}catch (InterruptedException e){}   
            	if(form.relayMode)
            		eCAMitTMIDlet.instance.saveAndQuit();
            	eCAMitTMIDlet.display.setCurrent(form.mainForm);
            }
	      }	      
	      
		  /**
		   * Sends the 10 bytes "0123456789" to this device's own port: in server mode through
		   * secondaryConnection to localAddress, otherwise through primaryConnection to 127.0.0.1.
		   * receiveFrame drops any 10-byte packet, so in the frame phase the ping only ends the
		   * wait. An IOException just shows a status line.
		   */
		  public void sendPing(){	      
	    	  try {	    	     	    		    
	    	     if(eCAMitTMIDlet.reloaded) {
	    	         showStatus("送127.0.0.1的UDP",3000); 
	    	     }  	    	     
	    	     if(eCAMitTMIDlet.instance.serverMode)
	    	     {
	    	    	sendPacket = eCAMitTMIDlet.instance.secondaryConnection.newDatagram(10, "datagram://"+eCAMitTMIDlet.instance.localAddress+":"+eCAMitTMIDlet.instance.port.toString());
		            sendPacket.setData("0123456789".getBytes(),0,10);	            
		            eCAMitTMIDlet.instance.secondaryConnection.send(sendPacket);
		            sendPacket = null;
	    	    	
	    	    	if(eCAMitTMIDlet.reloaded) {
		    	          showStatus("送Local的UDP完畢",3000);	    	        
		    	    }	    	
	    	     }
	    	     
	    	     else    	    	 
	    	     {
	    	    	if(eCAMitTMIDlet.reloaded) {
	    	          showStatus("送127.0.0.1的UDP",3000);	    	        
	    	    	}
		    	    sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(10, "datagram://127.0.0.1:"+eCAMitTMIDlet.instance.port.toString());
		            sendPacket.setData("0123456789".getBytes(),0,10);	            
		            eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
		            sendPacket = null;
		            
		            if(eCAMitTMIDlet.reloaded) {
		    	          showStatus("送127.0.0.1的UDP完畢",3000);	    	        
		    	    }
	    	     } 	  			                    
	    	  } catch(IOException e){
	    		 showStatus("回送自己的UDP錯誤",800);	    		 
	    	  }    	  
	      }	      	      
		  
		  
		  /**
		   * Reads record 1 of "infoserverRms" as the '&'-terminated host list and splits it into
		   * form.serverHosts, then moves on to picking a server. If the store or the record cannot
		   * be read, the exception is only printed and serverListRaw keeps its earlier value; a
		   * null value sends the thread to the built-in hosts. The store is left open for
		   * receiveServerList and reconnect.
		   */
		  public void loadServerList(){
		   	 try {  		   		    		   		   		   		   		   			   			   		   
			   	 form.recordStore = RecordStore.openRecordStore("infoserverRms", true);			   		   			
			   	 form.serverListRaw=new String(form.recordStore.getRecord(1));			   		   		   		   		   			   			   	   
		   	 }
		   	 catch (Exception e){
		   		 System.out.println(e.getMessage());		
		   	 }			   
		   	 // Null only when no list has been read into this form yet.
		   	 if(form.serverListRaw==null)
			    	state = STATE_LOAD_SERVERS;
			 else{		    		    
				// Counting pass: each search starts one past the previous '&', and counting stops
				// once the position reached is the final character, so the text must end with '&'.
				// For "a&b&" the passes reach index 1, then index 3, the last one, giving 2
				// entries.
				int inumber=0;
			   	boolean flag=true;
				int ix=0;
			   	int ik=0;
			   	// count the '&'-terminated entries
			   	while(flag)
			   	{			   
			    	inumber=form.serverListRaw.indexOf('&', ix+1);
			    	
			    	if(form.serverListRaw.length()==ix+1)
			    		flag=false;
			    	else
			    	{
			    		ix=inumber;
			    		ik++;
			    	}
			    }
			    	
			    // Split pass: each host runs from ix up to the next '&', and ix then moves past
			    // that '&'. "a&b&" gives "a" and "b".
			    ix=0;
			    form.serverHosts = new String[ik];
			    for (int ia=0;ia<=ik-1;ia++){			    		
			    	inumber=form.serverListRaw.indexOf('&', ix+1);			    			    	 			    	
			   		form.serverHosts[ia]=form.serverListRaw.substring(ix,inumber);
			     	ix=inumber+1;			   					    			    	    
				 }			  
			   		  			   
			    state = STATE_PICK_SERVER;		    		    		    		    	  	
		   }
		}
		  
		  /**
		   * Picks a random remaining host, removes it from form.serverHosts so that a later retry
		   * tries a different one, and sends that host a list request built from codec. When the
		   * list is already empty, it falls back to STATE_LOAD_SERVERS.
		   */
		  private void connectToRandomServer() {
		      // One less than the number of hosts, which is also the length after removal; -1
		      // means no host is left.
		      int serverCount = form.serverHosts.length - 1;
		      if(serverCount >=0) {
		         Random r = new Random();                  
		         // The unsigned shift clears the sign bit, so the remainder lies in
		         // 0..serverCount; with 4 hosts it is 0 to 3.
		         int chosen = (r.nextInt() >>>1) % (serverCount + 1); // non-negative        
		         serverAddress = form.serverHosts[chosen];
		   		        		    	             
				 // drop the chosen host from the list
				 String[] temp = new String[serverCount];
					
		         // Copies every host except the chosen one: once b reaches chosen, shift becomes 1
		         // and the later entries move down. With hosts a, b, c, d and chosen 1, the result
		         // is a, c, d.
		         int shift = 0;
		         for(int b = 0;b < serverCount;b++) {
		            if(chosen == b)
		              shift++;                   
		            temp[b] = form.serverHosts[b + shift];                   
		         }                                    
		         form.serverHosts = new String[serverCount];
		         System.arraycopy(temp, 0, form.serverHosts, 0, serverCount);
				 
				 if(eCAMitTMIDlet.reloaded) 
		            showStatus("跟"+serverAddress+"要server_List",500);  
				 
				 try {
				    // The request goes to port 7042 of the chosen host.
				    sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(codec.BUFFER_SIZE, "datagram://"+serverAddress+":"+"7042");
				 } catch(IOException e) {					
					 // If the datagram cannot be made, the stored list is read again, which
					 // rebuilds serverHosts.
					 state = STATE_READ_SERVER_LIST;
					 return;
				 }
				 		                                                      		                                                                                		   
	             // Header bytes are set before the checksum, which is computed from the header
	             // after every other field is in place.
	             codec.header.magic1 = (byte) 0xA4;       
	             codec.header.magic2 = (byte) 0xAA;       
	             codec.header.magic4 = (byte) 0xCE;
	                        
	             // finalize the checksum
			     codec.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(codec.header));
			       
			     // send the packet       
			    sendPacket.setData(codec.toBytes(), 0, codec.getSize());
			     	   
			    try {
			     	// A send failure ends the loop through STATE_CLOSE, without any retry.
			     	eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
			    } catch(IOException e) {
			    	showStatus(LocalizedStrings.udpSendErrorMessage,1000);             	                    
					sendPacket = null;
					state = STATE_CLOSE;
			    	return;
				}
				sendPacket = null;
				// The next pass waits for the server's list replies.
				state = STATE_SEND_SERVER_REQ;
				return;
		      }                                  
		      else  {
		         state = STATE_LOAD_SERVERS;
		      }     
		   }
		  
		  /**
		   * Waits for one server-list reply while RetryTask is armed to move to another server
		   * after 10 s. A reply of the expected size adds its host to collectedList. When the
		   * reply's index equals its count value, the list is stored in the freshly recreated
		   * "infoserverRms" and reconnect follows; otherwise the state stays the same so the next
		   * reply is awaited.
		   */
		  public void receiveServerList() {		  
			  // Any earlier timer is cancelled so that only one RetryTask is pending; a cancelled
			  // Timer cannot schedule again, so a new one is created.
			  if(form.timeoutTimer!=null)
			     form.timeoutTimer.cancel();
			  form.timeoutTimer = new Timer();
			  form.timeoutTimer.schedule(new RetryTask(form), 10000);		                                                               
			  // allocate receive buffer
			  try {
				 receivePacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(codec.BUFFER_SIZE);	             
			  } catch(IOException e) {
				 // If the datagram cannot be made, another server is picked.
				 state = STATE_PICK_SERVER;
				 return;      
			  }
			  try {
				 eCAMitTMIDlet.instance.primaryConnection.receive(receivePacket);
			  } catch(IOException e) {					
				  // On a receive error the state is unchanged, so the next pass receives again
				  // with a fresh timer.
				  showStatus(LocalizedStrings.udpReceiveErrorMessage, 1000);
				  return;                   
			  }
			  
			  // check the packet              
			  int packetSize = receivePacket.getLength();        
			  // An empty datagram sends the thread to the built-in hosts.
			  if(packetSize==0) {	             
			     state = STATE_LOAD_SERVERS;
				 return;	            
			  }
			  // A packet of any other size is skipped with the state unchanged; if RetryTask has
			  // changed the state meanwhile, that change takes effect on the next pass.
			  if(packetSize != codec.BUFFER_SIZE) {                
			     return; 
			  } 
			  
			  // The index, count value and host are all read by codec from offset 0 of the same
			  // reply.
			  form.receivedId = codec.readServerIndex(receivePacket.getData(),0);
			  form.lastServerId = codec.readServerCount(receivePacket.getData(),0);
			  form.serverHost = codec.readServerAddress(receivePacket.getData(),0);
			  
			  try {              	  
				 // On the first reply of a search the old list is discarded by deleting and
				 // recreating the store, so the record added below gets ID 1, which is the record
				 // loadServerList reads.
				 if(form.firstRun) {
					form.recordStore.closeRecordStore();
					RecordStore.deleteRecordStore("infoserverRms");					
				   	form.recordStore = RecordStore.openRecordStore("infoserverRms", true);			   		   			
					form.firstRun = false;
				 }
				 
				// A reply arrived, so the timer for this wait is cancelled; the next pass arms a
				// new one.
				form.timeoutTimer.cancel();			    
				
			  	form.collectedList = form.collectedList + form.serverHost + '&';
			  	// More replies are expected, so the thread stays in this state.
			  	if(form.receivedId!=form.lastServerId)  {
			  		state = STATE_SEND_SERVER_REQ;
					receivePacket = null;			   
					return;	
			  	}
				else {
					state = STATE_SAVE_RECORD;
					form.recordStore.addRecord(form.collectedList.getBytes(),0,form.collectedList.getBytes().length);
				}	  			  
			   } catch(Exception e) {
					 // A store error shows a message and leaves the state unchanged.
					 showStatus(LocalizedStrings.messageCode3,1000);
					 return;
			   } 	  		                  
		   }
		  
		  /**
		   * Switches to the chosen server on port 7042 for the visa and frame exchanges, closes
		   * the server-list store, and moves on to the visa request. A failed close only shows a
		   * message.
		   */
		  public void reconnect() {
			 try {
			    datagramUrl = "datagram://"+serverAddress+":"+"7042";	               
			 } catch(Exception e) {
		 	     state = STATE_READ_SERVER_LIST;     
			     return;
			 }
			 try {
			 	form.recordStore.closeRecordStore();
			 } catch(Exception e) {
				showStatus(LocalizedStrings.messageCode4,1000);			
		   }
		   state = STATE_SEND_VISA;
	    }
		   
		   /**
		    * Builds the visa request and sends it to datagramUrl. The nonce and the four block IDs
		    * are random; visaToken is then derived from the message with mixKeyState and put,
		    * byte-swapped, into accessedTime; the header checksum is computed last.
		    * receiveVisaReply accepts only a reply that echoes that token.
		    */
		   public void sendVisaRequest()   {
			   if(eCAMitTMIDlet.reloaded) 
		            showStatus("跟"+serverAddress+"要server_VISA",500);         
			   
			   try {
				  sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(DirectoryEntry.TOTAL_SIZE, datagramUrl);
			   } catch(IOException e) {					
					showStatus(LocalizedStrings.messageCode5,1000);
					state = STATE_RETRY_SEND;					
					return;
			   }		                   
		                                                                                                                  
			   // modifiedTime carries the nonce, byte-swapped.
			   nonce = random.nextInt();
			   visaMsg.header.modifiedTime = ByteUtils.swapIntBytes(nonce);
	   
			   visaMsg.block1.id = random.nextInt();        
			   visaMsg.block2.id = random.nextInt();        
			   visaMsg.block3.id = random.nextInt();        
			   visaMsg.block4.id = random.nextInt();
					           
	           // Computed after the new block IDs are set and before the remaining header fields
	           // below.
	           visaToken = ByteUtils.mixKeyState(visaMsg, 25006916L);       
	           
	           // update the request flags
		       visaMsg.header.magic2 = (byte) 0xAA;
			   visaMsg.header.attrA = (byte) random.nextInt();
	           // update the type of program
			   visaMsg.header.magic3 = (byte) 0xA8;
			   // The two modes send different magic1 and magic4 values; magic2 and magic3 are the
			   // same in both.
			   if(!form.relayMode){
				   visaMsg.header.magic1 = (byte) 0xA6;       
			       visaMsg.header.magic4 = (byte) 0xD1;
			   }
			       
			   else{
				   visaMsg.header.magic1 = (byte) 0xA4;       
			       visaMsg.header.magic4 = (byte) 0xC8;
			   }
	           
	           // update the program serial number
			   visaMsg.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
					   
			   visaMsg.header.accessedTime = ByteUtils.swapIntBytes(visaToken);	           
			   visaMsg.flagA = 4;
	       
			   // The checksum is computed after every other header field is set.
			   visaMsg.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(
	                  visaMsg.header));
			
	           sendPacket.setData(visaMsg.toBytes(), 0, visaMsg.getRecordSize());

	        try {
	           eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
	        } catch(IOException e) {
					showStatus(LocalizedStrings.messageCode6,1000);
					sendPacket = null;
					state = STATE_CLOSE;
					return;
	        }
	        
			// The 100 ms status pause also delays the receive step.
			showStatus(LocalizedStrings.searchStep1Message, 100);

	        // time to read the reply
			sendPacket = null;
			state = STATE_RECEIVE_VISA;
		   }
		   
	      /**
	       * Waits for a visa reply of DirectoryEntry.TOTAL_SIZE bytes and accepts it only if
	       * magic2, magic3 and magic4 match, the header checksum is right, and the echoed token
	       * equals visaToken. Any failed check returns with the state unchanged, so the next pass
	       * waits again; RepaintTask's 500-tick watchdog restarts from the visa step if no valid
	       * reply comes.
	       */
	      public void receiveVisaReply()   {
	     
	         // allocate receive buffer             
	         try {
	            receivePacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(DirectoryEntry.TOTAL_SIZE);             
	         } catch(IOException e) {
	            showStatus(LocalizedStrings.messageCode7, 1000);
	            state = STATE_RETRY_SEND;
	            return;	            
	         }
	         try {
	            // Blocking receive; a receive error only shows a message, and the next pass tries
	            // again.
	            eCAMitTMIDlet.instance.primaryConnection.receive(receivePacket);
	         } catch(IOException e) {					
					showStatus(LocalizedStrings.messageCode8, 1000);
					return;                   
	         }

	         // check the packet              
	         int packetSize = receivePacket.getLength();        
	         if(packetSize==0) {	             
	                // An empty datagram counts as a failed attempt through STATE_RESTART.
	                state = STATE_RESTART;
					return;	            
	         }

	         if(packetSize != DirectoryEntry.TOTAL_SIZE) {                
					return; 
			 }                                                               
						
	        // extract the received data
			visaMsg.fromBytes(receivePacket.getData(), 0);
			// The reply has already been decoded into visaMsg, replacing the request's fields,
			// before any check below runs.
			receivePacket = null;
	                        
	        // check the reply fields
			if(visaMsg.header.magic2 != (byte) 0xAA) {
				return;
			}            
								
			if(visaMsg.header.magic3 != (byte) 0xA8) {
				return;               
			}
			
			if(visaMsg.header.magic4 != (byte) 0xD2) {
				return;               
			}
			   
			// The reply's stored checksum must equal the checksum computed over its own header,
			// swapped the same way as on sending.
			if(ByteUtils.headerChecksum(visaMsg.header) != ByteUtils.swapIntBytes(
				  visaMsg.header.changedTime)) {
				return;                
	        }
			// compare the visa key values                            
			long tokenValue=ByteUtils.swapIntBytes(visaMsg.header.accessedTime);
			// The server must return the token computed for this request.
			if(visaToken !=tokenValue ) {
				return;                
			}
		
	        // The reply's modifiedTime becomes the nonce for the frame request, taken as received
	        // without a byte swap.
	        nonce = visaMsg.header.modifiedTime;
			showStatus(LocalizedStrings.searchStep1DoneMessage, 100);

	        // time to send the camera request
			state = STATE_SEND_CAMERA_REQ;                   
	   }
		  
	      /**
	       * Builds the camera request. Outside relay mode, each of the 14 slots within cameraCount
	       * whose field holds exactly eight characters is sent as a hexadecimal ID and counted in
	       * requestCount; every other slot gets a random filler ID. In relay mode the IDs come
	       * from the LoginForm. A new visaToken is derived with mixKeySchedule, and the server's
	       * frame must echo it.
	       */
	      public void sendFrameRequest()   {                    
	         int additionalCam = 0; 		     
	         
	         try {
	            sendPacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(FramePacket.TOTAL_SIZE, datagramUrl);
	         } catch(IOException e) {					
					showStatus(LocalizedStrings.messageCode9, 1000);
					state = STATE_RETRY_SEND;
				   return;
	         }		                   
	    
	        // encode visa data
	    	 cameraMsg.header.modifiedTime = nonce;
			 
			 if(!form.relayMode){
			 try {
			
			 // Example: with cameraCount 4 and fields "ABCD1234", "", "12345678" and "ABC", slots
			 // 1 and 3 are parsed, slots 2 and 4 get random IDs, and requestCount is 2.
			 if (form.cameraCount>=1&&form.cameraId1.getString().length()==8)  { 
		    	 // Radix 16 accepts any eight hex digits; text with other characters throws and is
		    	 // handled below.
		    	 cameraMsg.entry1.id = Long.parseLong(form.cameraId1.getString(),16);
		         additionalCam++;
		     } 
			 else cameraMsg.entry1.id = random.nextInt();
		     
			 if (form.cameraCount>=2&&form.cameraId2.getString().length()==8)  { 
		         cameraMsg.entry2.id = Long.parseLong(form.cameraId2.getString(),16); 
		         additionalCam++;          
			 }
			 else cameraMsg.entry2.id = random.nextInt();
			 
			 if (form.cameraCount>=3&&form.cameraId3.getString().length()==8)  { 
		    	 cameraMsg.entry3.id = Long.parseLong(form.cameraId3.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry3.id = random.nextInt();
			 
			if (form.cameraCount>=4&&form.cameraId4.getString().length()==8)  { 
		    	 cameraMsg.entry4.id = Long.parseLong(form.cameraId4.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry4.id = random.nextInt();
			 
			 if (form.cameraCount>=5&&form.cameraId5.getString().length()==8)  { 
		    	 cameraMsg.entry5.id = Long.parseLong(form.cameraId5.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry5.id = random.nextInt();
			 
			 if (form.cameraCount>=6&&form.cameraId6.getString().length()==8)  { 
		    	 cameraMsg.entry6.id = Long.parseLong(form.cameraId6.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry6.id = random.nextInt();
			 
			 if (form.cameraCount>=7&&form.cameraId7.getString().length()==8)  { 
		    	 cameraMsg.entry7.id = Long.parseLong(form.cameraId7.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry7.id = random.nextInt();
			 
			 if (form.cameraCount>=8&&form.cameraId8.getString().length()==8)  { 
		    	 cameraMsg.entry8.id = Long.parseLong(form.cameraId8.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry8.id = random.nextInt();
			 
			 if (form.cameraCount>=9&&form.cameraId9.getString().length()==8)  { 
		    	 cameraMsg.entry9.id = Long.parseLong(form.cameraId9.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry9.id = random.nextInt();
			 
			 if (form.cameraCount>=10&&form.cameraId10.getString().length()==8)  { 
		    	 cameraMsg.entry10.id = Long.parseLong(form.cameraId10.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry10.id = random.nextInt();
			 
			 if (form.cameraCount>=11&&form.cameraId11.getString().length()==8)  { 
		    	 cameraMsg.entry11.id = Long.parseLong(form.cameraId11.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry11.id = random.nextInt();
			 
			 if (form.cameraCount>=12&&form.cameraId12.getString().length()==8)  { 
		    	 cameraMsg.entry12.id = Long.parseLong(form.cameraId12.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry12.id = random.nextInt();
			 
			 if (form.cameraCount>=13&&form.cameraId13.getString().length()==8)  { 
		    	 cameraMsg.entry13.id = Long.parseLong(form.cameraId13.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry13.id = random.nextInt();
			 
			 if (form.cameraCount>=14&&form.cameraId14.getString().length()==8)  { 
		    	 cameraMsg.entry14.id = Long.parseLong(form.cameraId14.getString(),16);  
		         additionalCam++;          
		     }
			 else cameraMsg.entry14.id = random.nextInt();
	    
	         cameraMsg.requestCount = (byte) additionalCam;
			 } catch (NumberFormatException e) {
				// A field that is not hex ends the search through STATE_CLOSE, and no result
				// screen is shown.
				showStatus(LocalizedStrings.messageCode9, 1000);
				state = STATE_CLOSE;
				return;
			 }
			 }
			 
			 else if(form.relayMode){
				 cameraMsg.requestCount=(byte)config.cameraCount;					 
				 
				 // Among the first four slots, those beyond config.cameraCount get random fillers;
				 // a count outside 1 to 4 leaves these entries as they were.
				 switch(config.cameraCount){
					 case 1:									 
				    	 cameraMsg.entry1.id = config.cameraIds[0]; 
				    	 cameraMsg.entry2.id = random.nextInt(); 
				    	 cameraMsg.entry3.id = random.nextInt();
				    	 cameraMsg.entry4.id = random.nextInt();
					     break;       	   
					 case 2:        		
				   		 cameraMsg.entry1.id = config.cameraIds[0]; 
					     cameraMsg.entry2.id = config.cameraIds[1];
					     cameraMsg.entry3.id = random.nextInt();
					     cameraMsg.entry4.id = random.nextInt();
					     break;
					 case 3: 
						 cameraMsg.entry1.id = config.cameraIds[0]; 
					     cameraMsg.entry2.id = config.cameraIds[1];
					     cameraMsg.entry3.id = config.cameraIds[2];
					     cameraMsg.entry4.id = random.nextInt();
						 break;        	   
					 case 4: 
					     cameraMsg.entry1.id = config.cameraIds[0];
					     cameraMsg.entry2.id = config.cameraIds[1];
					     cameraMsg.entry3.id = config.cameraIds[2];
					     cameraMsg.entry4.id = config.cameraIds[3];
					     break;
					 default: 
						 break;
				 }
				
				 cameraMsg.requestCount = 4;
	    	 }
	    	               		        
	    	 // The token is taken after the IDs are in place and before the header fields below.
	    	 visaToken = ByteUtils.mixKeySchedule(cameraMsg, 25006916L);
	 	 
	    	 cameraMsg.header.magic2 = (byte) 0xAA;
	    	 cameraMsg.header.attrA = (byte) random.nextInt();
	    	 
	         // update the version of the program
			 cameraMsg.header.magic3 = (byte) 0xA8;
			 if(!form.relayMode){
				 cameraMsg.header.magic1 = (byte) 0xB0;
			     cameraMsg.header.magic4 = (byte) 0xDA;
			 }
			 else{
				 cameraMsg.header.magic1 = (byte) 0xA4;
			     cameraMsg.header.magic4 = (byte) 0xCB;
			 }
			 cameraMsg.header.createdTime = ByteUtils.swapIntBytes(random.nextInt());
	                 
			 cameraMsg.header.accessedTime = ByteUtils.swapIntBytes(visaToken);
	         // set a checksum in the packet                                
	  		 cameraMsg.header.changedTime = ByteUtils.swapIntBytes(
	  				ByteUtils.headerChecksum(cameraMsg.header));
	         
	         // The trailer byte is set after the checksum.
	         cameraMsg.trailer = (byte) 0xCC;
			 
	         sendPacket.setData(cameraMsg.toBytes(), 0, cameraMsg.getSize());
	         try {	            	
	            eCAMitTMIDlet.instance.primaryConnection.send(sendPacket);
	         } catch(IOException e) {	            	
	        	sendPacket = null;
				showStatus(LocalizedStrings.messageCode10, 1000);
				state = STATE_CLOSE;
				return;
	         }                  										
	             
	         showStatus(LocalizedStrings.searchStep2Message, 100);

	         // time to read the reply
	         sendPacket = null;
	         state = STATE_RECEIVE_CAMERA;
	         // The reply-phase counters are reset before the first receive.
	         form.receivedPackets = 0;
	         form.replyPending = false;
	      }
	                               
	      /**
	       * Handles one datagram of the reply phase, told apart by length: FramePacket.TOTAL_SIZE
	       * is the server's frame, CameraPacket.LENGTH a camera's direct reply, 10 the local ping,
	       * and any other length is dropped. A valid server frame starts the ten-second
	       * repeatTimer. The phase ends when that timer fires or when 14 replies have been
	       * counted.
	       */
	      public void receiveFrame()   {
	         // allocate receive buffer             
	         try {
	            receivePacket = eCAMitTMIDlet.instance.primaryConnection.newDatagram(FramePacket.TOTAL_SIZE);
	         } catch(IOException e) {
					showStatus(LocalizedStrings.messageCode11, 800);
					state = STATE_RETRY_SEND;
					return;
	         }
	         try {
	        	// A receive error ends the search without a result.
	        	eCAMitTMIDlet.instance.primaryConnection.receive(receivePacket);
	         } catch(IOException e) {
					showStatus(LocalizedStrings.messageCode12, 800);
					receivePacket = null;
					state=STATE_CLOSE_RECV;
					return;
	         }
	        if(eCAMitTMIDlet.reloaded) {               
		       showStatus("收到封包長"+receivePacket.getLength(),800);
	        }
	        // check the packet              
	        int packetSize = receivePacket.getLength();        
	        if(packetSize==0) {	             
				state = STATE_RESTART;
				return;	            
	        }
	        
	        // The checks below mirror those of the visa reply, except that a wrong magic4 restarts
	        // the exchange.
	        if(packetSize == FramePacket.TOTAL_SIZE) {
	           // cameraMsg is overwritten before the checks, so even a rejected frame replaces the
	           // data showResult will read.
	           cameraMsg.fromBytes(receivePacket.getData(),0);
	           
	           // check for a valid result
	           if(cameraMsg.header.magic2 != (byte) 0xAA) {
	              if(eCAMitTMIDlet.reloaded) 
	                 showStatus("收到SERVER封包HEAD錯誤",800);
	              return;
	           }
		    
		       // Unlike the other checks, a wrong magic4 goes back to the visa request instead of
		       // waiting again.
		       if(cameraMsg.header.magic4 != (byte) 0xDB) {
					if(eCAMitTMIDlet.reloaded) 
						showStatus("收到SERVER封包長度錯誤",800);
					state = STATE_SEND_VISA;
					return;
				}
	                      
	            // check the packet header checksum
	           if(ByteUtils.headerChecksum(cameraMsg.header) 
	                 != ByteUtils.swapIntBytes(cameraMsg.header.changedTime)) {
	             if(eCAMitTMIDlet.reloaded) 
	                  showStatus("收到SERVER_check錯誤",800);
	             return;
	           }
	                    
	           final long tokenValue = ByteUtils.swapIntBytes(cameraMsg.header.accessedTime);               
	           if(visaToken != tokenValue) {
	              if(eCAMitTMIDlet.reloaded) 
	                 showStatus("收到SERVER_VISA錯誤",800);
	              return;
	           }
	           if(eCAMitTMIDlet.reloaded) 
                  showStatus("收到SERVER封包正確",800);
	           	 	         
	           // The status info and channel of the accepted frame become static defaults on
	           // CameraCanvas.
	           CameraCanvas.defaultAddress = cameraMsg.getStatusInfo();  
	           CameraCanvas.defaultChannel=cameraMsg.channel;
		       form.replyPending = true;
		       form.receivedPackets++;
	        } else if(receivePacket.getLength()==CameraPacket.LENGTH) {
	        	
				if(eCAMitTMIDlet.reloaded) 
		            showStatus("收到相機封包",800);
					                    
	            cameraReply.fromBytes(receivePacket.getData(), 0);
	                                                                                                                            
	            // make sure it's a box reply
	            if(cameraReply.idBlock.magic2 != (byte) 0xAA) {
	               if(eCAMitTMIDlet.reloaded) 
	                  showStatus("收到相機封包HEAD錯誤",800);
	               return;	               
	            }
	           	    
	            if(cameraReply.idBlock.magic4 != (byte) 0x70) {
	               if(eCAMitTMIDlet.reloaded) 
	                  showStatus("收到相機CMD錯誤",800);
                   return;
                }                   
		        if(cameraReply.idBlock.magic4 == (byte) 0x70) { 
		            // get the host and port the camera replied from
		            final String address = receivePacket.getAddress();
		            int colon=address.indexOf(":",10);
		            
		            String port = address.substring(colon+1);
		            
		            String hostname = 
		      	        	             address.substring(address.indexOf("//")+2, colon);

		      	        if(eCAMitTMIDlet.reloaded) 
		                     showStatus("收相機"+hostname+":"+port,800);
					    		            
			            // A reply from the same host as the last counted one is ignored, which
			            // drops repeats that arrive back to back; a different host in between lets
			            // that host count again.
			            if (!form.hostPrefix.equals(hostname))
					    {	      	        	                        	   
							   try {
							   // The reply's sessionId is compared with each ID field read as hex,
							   // in slot order, and the first match gets the port. A field that is
							   // empty or not hex throws and stops the matching at that slot; the
							   // reply is still counted.
							   if(Long.parseLong(form.cameraId1.getString(),16) == cameraReply.sessionId) 
							        form.camera1Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId2.getString(),16) == cameraReply.sessionId) 
							        form.camera2Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId3.getString(),16) == cameraReply.sessionId) 
							        form.camera3Port = (char) Integer.parseInt(port);
						       else if(Long.parseLong(form.cameraId4.getString(),16) == cameraReply.sessionId)
							        form.camera4Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId5.getString(),16) == cameraReply.sessionId) 
							        form.camera5Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId6.getString(),16) == cameraReply.sessionId) 
							        form.camera6Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId7.getString(),16) == cameraReply.sessionId) 
								    form.camera7Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId8.getString(),16) == cameraReply.sessionId) 
								    form.camera8Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId9.getString(),16) == cameraReply.sessionId) 
								    form.camera9Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId10.getString(),16) == cameraReply.sessionId) 
								    form.camera10Port = (char) Integer.parseInt(port);
							   else if(Long.parseLong(form.cameraId11.getString(),16) == cameraReply.sessionId) 
								    form.camera11Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId12.getString(),16) == cameraReply.sessionId) 
								    form.camera12Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId13.getString(),16) == cameraReply.sessionId) 
								    form.camera13Port = (char) Integer.parseInt(port); 
							   else if(Long.parseLong(form.cameraId14.getString(),16) == cameraReply.sessionId) 
								    form.camera14Port = (char) Integer.parseInt(port);
							   } catch (NumberFormatException e) { }
							       
							       // Counted whether or not any slot matched.
							       form.receivedPackets++;
							    	
							   // Remembered so that a repeat from this host is skipped.
							   form.hostPrefix=hostname;   
							    	
							   if(eCAMitTMIDlet.reloaded)
								  showStatus("收"+form.receivedPackets+"相機回傳",800);
					       
					        }
	        	} 
	        }
	        else if(receivePacket.getLength()==10)
	        {
	        	// The ping carries no data; returning leaves the state unchanged, so the loop acts
	        	// on whatever state the sender set.
	        	if(eCAMitTMIDlet.reloaded)
	        	  showStatus("收10",1500);
	        	return;
	        }
	        receivePacket = null;
	                    	
	        // Only a server frame sets replyPending, so each valid frame starts a ten-second
	        // timer; camera replies do not start one.
	        if(form.replyPending)  {
		    	showStatus(LocalizedStrings.searchStep2WaitMessage, 100);
		    	if(eCAMitTMIDlet.reloaded) 
		           showStatus("收server回傳封包啟動timer計時",800);    				
		    	state = STATE_RECEIVE_CAMERA;
		    	form.replyPending = false;		   
			    form.repeatTimer = new Timer();
			    form.repeatTimer.schedule(new TimeoutTask(this), 10000);
			                    
		     } 
		     // 14 counted replies, server frames and camera replies together, end the phase at
		     // once without waiting for the timer.
		     if(form.receivedPackets==14) { 
		    	 showStatus(LocalizedStrings.searchStep2DoneMessage,100); 
		         state = STATE_STOP_TIMER;                            
		     }   		     	        			         		          		                                                              	       
	    }
	  
	      /**
	       * Runs ten seconds after a server frame: it moves the thread to STATE_STOP_TIMER and
	       * pings so that the blocked receive returns and the result is shown. With reloaded set,
	       * each of its status lines holds the timer thread for 10 s.
	       */
	      static class TimeoutTask extends TimerTask {

		     private final ConnectionThread thread;

		     TimeoutTask(final ConnectionThread owner) {
		        super();
		        thread = owner;
		     }

		     public void run() {
		        try {
		           if(eCAMitTMIDlet.reloaded) {
		               thread.showStatus("timer到期",10000);
		           }
		           thread.state = ConnectionThread.STATE_STOP_TIMER;           
		           thread.sendPing();
		           if(eCAMitTMIDlet.reloaded) {
		             thread.showStatus("timer改狀態 "+thread.state,10000);    	   		    			     
		           }
		        } catch (Exception ex) {
		           thread.showStatus("Timer錯誤",800);
		        }           
				if(eCAMitTMIDlet.reloaded) {
				  thread.showStatus("已經送完了 "+thread.state,10000);    	   		    			     
				}
		     }
	   }
	      	            
	      /**
	       * Called from Cancel on another thread. If this thread may be blocked in a receive, a
	       * ping is sent first so the receive can return. The loop flag is then cleared and the
	       * thread interrupted, which cuts short showStatus and the other sleeps; finally the
	       * caller yields until this thread has ended.
	       */
	      public void stopThread() {
	    	 if(state==STATE_RECEIVE_VISA|
	    			 state==STATE_RECEIVE_CAMERA|state==STATE_SEND_SERVER_REQ) {
	    		sendPing();
	    	 }
		     running = false;
		     interrupt();
		     // Busy wait: the caller does not return until run has finished.
		     while(isAlive()) {
		        yield();        
		     }
	      }	      	 
	   }         
	
}
