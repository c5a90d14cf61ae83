/*
 * Shows the photos saved in the record store "aldaVel_image" one at a time on a canvas, and lets
 * the user page through them, delete them or open an information screen. The constructor opens the
 * store, builds an enumeration and loads the first record into currentRecord. Commands, key
 * presses and taps move that enumeration, replace currentRecord and then repaint. paint splits
 * currentRecord at the marker bytes into frame, mode, size, label and flag fields, decodes the
 * frame, scales it to the screen and draws the label below it. navState and message are shared
 * between the navigation handlers and paint, so that reaching either end of the list can be
 * reported on screen.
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

public class ImageViewer extends Canvas implements CommandListener{  
	CameraSearchForm parent;
	RecordStore store;
	RecordEnumeration records;
	StorageForm infoScreen;
	
	private int recordCount;

	
	private int scaledHeight;
	private int scaledWidth;
	RecordStore fallbackStore;
	boolean flag;
	String label1;
	String label2;
	int index=0;
	private Command nextCommand ;
	private Command previousCommand;
	private Command deleteCommand;
	private Command infoCommand;
	byte[] currentRecord =null;
	int recordLength=0;
	byte[] searchBytes=null;
	// one start position per marker found in the record
	int[] offsets=new int[4];
	byte[] modeBytes =null;
	byte[] sizeBytes =null;
	byte[] labelBytes=null;
	byte[] flagBytes =null;
	/**
	 * Separates the five fields of each record; paint searches for its bytes.
	 */
	String marker="split";
	String message="";
	int pendingAction;
	int frameSize=0;
	boolean finished=false; 
	ImageDecoder decoder = new ImageDecoder ();	
	Chunk decodeParams= new Chunk();
	int navState=0; // where -1=last item,0= in the middle item, 1=first item
	/**
	 * Copied from parent.online at construction; it decides whether Back and the last delete
	 * return to the search form's own parent or to the search form itself.
	 */
	boolean fromAltMenu;
	
	Image image=null;
	int mode;
	String numberText;
	String label;
	
	/**
	 * Holds the frame bytes found before the first marker; a frame longer than 12288 bytes makes
	 * the copy in paint throw.
	 */
	byte[] frameBuffer = new byte[12288];
	
	Frame settings= new Frame();		
		
	public ImageViewer (CameraSearchForm searchForm){			
		try
		{			
			//open RMS			
			parent=searchForm;
	        fromAltMenu=parent.online;		        
	        // Passing true creates the store if it does not exist yet, so a first run shows "NO
	        // Image" instead of failing.
	        store = RecordStore.openRecordStore("aldaVel_image",true);
	        // With no filter or comparator the order depends on the implementation, and
	        // keepUpdated false means the enumeration must be rebuilt after a delete, as the
	        // delete handler does.
	        records=store.enumerateRecords(null, null, false);
	        currentRecord=null;
	        recordCount=records.numRecords();
	        
	        if(recordCount>0)
	        {
	        	currentRecord=records.nextRecord(); 	      
	        	recordLength=currentRecord.length;
	        	
	        }
	        else 
	        	message="NO Image";      
	            	     
			initCommands();
		}
		catch (Exception ex)
    	{			
			ex.printStackTrace();
    	}
	}
	
	private void initCommands() throws Exception
	{
		setCommandListener(this);		
		addCommand(new Command("Exit", Command.EXIT, 1));
		addCommand(new Command("back", Command.BACK, 1));	
		infoCommand=new Command("Information ","",Command.OK,1);
		addCommand(infoCommand);
		recordCount=records.numRecords();
        
		if(recordCount>0)
		{
		    nextCommand = new Command("Next", Command.OK, 1);
			addCommand(nextCommand );
			previousCommand = new Command("Previous", Command.OK, 1);
			addCommand(previousCommand);		
			deleteCommand=new Command("Dele","",Command.OK,1);
			addCommand(deleteCommand);	
			
		}
			
		repaint();
	}
	protected void paint(Graphics g) 
	{	
	     int index=0;       
	     int length=marker.length();
	     // Read again on every paint because deletes change the count; the rest of paint touches
	     // currentRecord only when the count is positive.
	     recordCount=records.numRecords();
         
	     if(recordCount>0)
	     {
	        	searchBytes=new byte[length];
	        	searchBytes=marker.getBytes();             
	        	
	            // Each match of the five-byte marker is stored one past its start, hence the -1
	            // and +4 below. For example, a marker at byte 1000 stores 1001, so the frame is
	            // bytes 0 to 999 and the next field starts at 1005. The record must hold four
	            // markers.
	            for(int i=0;i<=recordLength-length;i++)
	            {
	            	if(currentRecord[i]==searchBytes[0])	//search for the 'j'
		            if(currentRecord[i+1]==searchBytes[1])	//search for the 'a'
		            if(currentRecord[i+2]==searchBytes[2]) //search for the 's'
		            if(currentRecord[i+3]==searchBytes[3])	//search for the 'o'
		            if(currentRecord[i+4]==searchBytes[4])	//search for the 'n'
	             	{
		            	offsets[index]=i+1;
		            	index++;
	            	}
	            }
	        	
	        	// Only the frame bytes are copied; bytes past them keep what earlier records left
	        	// in frameBuffer.
	        	System.arraycopy(currentRecord, 0, frameBuffer, 0, offsets[0]-1);
	        	             
	        	// Each field spans the gap between two matches minus the five marker bytes; with
	        	// offsets 1001 and 1007 the mode field is one byte at 1005.
	        	modeBytes =new byte[offsets[1]-offsets[0]-5];
	            System.arraycopy(currentRecord, offsets[0]+4, modeBytes, 0, modeBytes.length);
	            
	            sizeBytes =new byte[offsets[2]-offsets[1]-5];
	            System.arraycopy(currentRecord, offsets[1]+4, sizeBytes , 0, sizeBytes.length);
	            
	            // The label runs from after the third marker to the fourth.
	            labelBytes=new byte[offsets[3]-offsets[2]-5];
	            System.arraycopy(currentRecord, offsets[2]+4, labelBytes , 0, labelBytes.length);
	            
	            // The flag field runs from the fourth marker to the end of the record and must
	            // hold at least one byte for flagBytes[0].
	            flagBytes=new byte[currentRecord.length-offsets[3]-4];
	            System.arraycopy(currentRecord, offsets[3]+4, flagBytes , 0, flagBytes.length);
	            
	            scaledWidth=this.getWidth();
	            scaledHeight=this.getHeight();
	            
				// Flag 0 gets a 4:3 area as wide as the screen, so a width of 176 gives a height
				// of 132; any other flag gets an 11:9 area that keeps 7 pixels free below it.
				if (flagBytes[0]==0)
					scaledHeight=(scaledWidth/4)*3;
				else
				{
					// On a 176x208 screen 144 fits within 201, which gives 176x144. On a 240x180
					// screen 189 exceeds 173, so the other branch gives 209x171. Integer division
					// rounds each side down to a multiple of 11 or 9.
					if (((scaledWidth/11)*9) <= (scaledHeight-7))
					{
						scaledHeight=(scaledWidth/11)*9;		//11:9 ratio
						scaledWidth=(scaledWidth/11)*11;
					}
					else
					{
						scaledWidth=((scaledHeight-7)/9)*11;		//11:9 ratio
						scaledHeight=((scaledHeight-7)/9)*9;
					}
				}
	     }	     	  
	     
        Font myFont=Font.getFont ( Font.FACE_SYSTEM ,Font.STYLE_PLAIN,Font.SIZE_SMALL );
	    g.setFont ( myFont );
	    
		int x = (this.getWidth()-160)/2 ;
		int y = 0 ;

		//draw the rectangle on the screen with white color
		g.setColor(0xffffff) ;
		//fill the rectangle
		g.fillRect(0, 0, this.getWidth(), this.getHeight());	 
	          
		if(recordCount>0)
		{
			numberText="";
			// The size field is ASCII decimal digits giving the frame's byte count; any other
			// character makes parseInt throw out of paint.
			for(int i=0;i<sizeBytes.length;i++)
	  	  		numberText =numberText+(char)sizeBytes[i];	            
	        frameSize=Integer.parseInt(numberText,10);
        
	        // Flag 0 frames are decoded by ImageDecoder into its static pixel array and always
	        // shown at 160x120, with byte 589 choosing the second buildRgb argument. Other frames
	        // go to createImage starting at offset 590, so they need at least 590 plus frameSize
	        // frame bytes.
	        if (flagBytes[0] == 0)
	        {
	        	decodeParams.data = frameBuffer;
	        	decodeParams.offset = 0;
	        	decodeParams.length = frameSize;
	        	decoder.decode(decodeParams);      	

	        	if (decodeParams.data[589] == 25)
	        		decoder.buildRgb(false, true);	       
	        	else
	        		decoder.buildRgb(false, false);

	        	image = Image.createRGBImage(ImageDecoder.pixels, 160, 120, false);
	        
	        }
	        else
	        {
	        	image = Image.createImage (frameBuffer, 590, frameSize);       
	        }          
	              
            numberText="";
            for(int i=0;i<modeBytes.length;i++)
                numberText =numberText+(char)modeBytes[i];
            // mode is the raw value of the first byte, not a parsed digit: 1 draws the image
            // rotated, 0 draws it upright, and any other value leaves it undrawn while the label
            // is still drawn.
            mode=modeBytes[0];

            numberText="";
            // Each label byte becomes one char, so only single-byte text comes out intact.
            for(int i=0;i<labelBytes.length;i++)
                numberText =numberText+(char)labelBytes[i];
            label=numberText;
                           
			int w = image.getWidth();
			int h = image.getHeight();
             	 	
			// Scaling uses two nearest-neighbour passes in 16.16 fixed point, first over columns
			// and then over rows.
			Image sideScaledImage = Image.createImage(scaledWidth, scaledHeight);
			Graphics sideScaledgraphics = sideScaledImage.getGraphics();

			// The step is source pixels per destination column times 65536, and starting at half a
			// step samples the centres of source columns. For w 160 and scaledWidth 176 the step
			// is 59578, so column 10 reads source column (29789 + 10*59578) >> 16 = 9.
			int sideXStep = (w << 16) / scaledWidth;
			int srcX = sideXStep / 2;

			for(int col = 0; col < scaledWidth; ++col){
				// Clipping to one column and shifting the whole image left by the source index
				// copies exactly that column; anchor 20 is TOP|LEFT.
				sideScaledgraphics.setClip(col, 0, 1, h);
				sideScaledgraphics.drawImage(image, col - ( srcX >> 16 ), 0, 20);
				srcX += sideXStep;
			}
			
			Image topScaledImage = Image.createImage(scaledWidth, scaledHeight);
			Graphics topScaledgraphics = topScaledImage.getGraphics();

			// The same method over rows, reading from the column-scaled image.
			int upYStep = (h << 16) / scaledHeight;
			srcX = upYStep / 2;

			for(int row = 0; row < scaledHeight; ++row){				
				topScaledgraphics.setClip(0, row, scaledWidth, 1);
				topScaledgraphics.drawImage(sideScaledImage, 0, row - ( srcX >> 16 ), 20);
				srcX += upYStep;
			}
			
			if(mode==1)
				g.drawRegion(topScaledImage, 0, 0, topScaledImage.getWidth(), topScaledImage.getHeight(), Sprite.TRANS_ROT180, 0, 0, 20);			
			else if(mode==0)
				g.drawImage(topScaledImage,0,0,20);

			g.setColor(0);
			// The label is centred horizontally just below the scaled image.
			g.drawString(label , (this.getWidth() - myFont.stringWidth(label) ) / 2 ,scaledHeight , 20);	
		}

	  
	    // The strings are compared by reference, so message must be set from these same literals.
	    // The notice covers the image and is then cleared, so the next repaint shows the image
	    // again.
	    if (message=="There is no the next"||message=="There is no the previous"||message=="NO Image")
	    {
			g.setColor(0Xffffff) ;
			//fill the rectangle
			g.fillRect(0, 0, this.getWidth(), this.getHeight());	
			g.setColor(0);	
			g.drawString(message , (this.getWidth() - myFont.stringWidth(message) ) / 2 ,100 , 20);
			message="";
	    }
	  }
	  
	
	/**
	  * 
	  * Handles the viewer's commands.
	  */
   
  public void commandAction(Command c, javax.microedition.lcdui.Displayable s )
   {
			
		if (c == infoCommand)
		{
			infoScreen=new StorageForm(this);
			
			eCAMitTMIDlet.display.setCurrent(infoScreen);
		}
	     // The store is closed before saveAndQuit; a failure to close is ignored.
	     if (c.getCommandType() == javax.microedition.lcdui.Command.EXIT)
	     {	    	
	    	 try
  	    	{
				  store.closeRecordStore();
  	    	}
  	    	 catch (Exception ex)
  	    	 {
  	    		 ex.getMessage();
  	    	 }	    	
	  		 eCAMitTMIDlet.instance.saveAndQuit();
	     }
		 if(c.getCommandType() == javax.microedition.lcdui.Command.BACK)
		 {
			 if(fromAltMenu)
			 {
				 try
	  	    	 {
					  store.closeRecordStore();
	  	    	 }
	  	    	 catch (Exception ex)
	  	    	 {
	  	    		 ex.getMessage();
	  	    	 }	
        	     eCAMitTMIDlet.display.setCurrent(parent.parent);
			 }
			 else
			 {
				 try
	  	    	 {
					  store.closeRecordStore();
	  	    	 }
	  	    	 catch (Exception ex)
	  	    	 {
	  	    		 ex.getMessage();
	  	    	 }	
				 eCAMitTMIDlet.display.setCurrent(parent);
			 }
		 }		 
		 if (c ==nextCommand)
		 {
			 // With navState 0 Next simply advances. At -1 the end was already reported, so only
			 // the notice repeats; at 1 the branch below leaves the start state.
			 if(records.hasNextElement()==true)			 
			 {
				 try
				 {
					 if (navState==0)
					 {	 						 	
						 currentRecord=records.nextRecord();	       
						 recordLength=currentRecord.length;	      
					 }
					 else if (navState==-1) //the last one
					 {							
						 message="There is no the next";
					 }
					 else if (navState==1) 
					 {	 						 							 
						 // After the start was reached, the enumeration is stepped forward and
						 // back, and the record from the backward step is shown with navState
						 // reset to 0.
						 currentRecord=records.nextRecord();	       
						 currentRecord=records.previousRecord();	 
						 recordLength=currentRecord.length;
						 navState=0;
					 }						
				 }
		     	 catch (Exception ex)
		    	 {
		    		 ex.getMessage();
		    	 }		
			 }
			 else 
		     {    
				 // With no next element, a single-record store that had reported its start reloads
				 // record ID 1 directly, which relies on that record having ID 1. Otherwise the
				 // end is reported and navState becomes -1.
				 recordCount=records.numRecords();
				 
				 if ((recordCount==1)&&(navState==1))
				 {
					 try
					 {
						 currentRecord=store.getRecord(1);	       
						 recordLength=currentRecord.length;
						 navState=0;
					 }
				 	 catch (Exception ex)
					 {
						 ex.getMessage();
					 }		
				 }
				 else
				 {
					 message="There is no the next";
					 navState=-1;
				 }
			 }	 
			 repaint();
		 }
		 if (c ==previousCommand)
		 {
			 // Previous mirrors Next with the roles of 1 and -1 swapped.
			 if(records.hasPreviousElement()==true)
			 {   
				 try
				 {
					 if (navState==0)
					 {	 						 	
						 currentRecord=records.previousRecord();	       
						 recordLength=currentRecord.length;
					 }
					 else if (navState==1)
					 {
						 message="There is no the previous";					
					 }
					 else if (navState==-1)
					 {
						 currentRecord=records.previousRecord(); 
						 currentRecord=records.nextRecord();	 
						 recordLength=currentRecord.length;
						 navState=0;					 
					 }
				 }
				 catch (Exception ex)
				 {
					 ex.getMessage();
				 }					 
			 }
			 else 
			 {	
				 recordCount=records.numRecords();
				 						 
				 if ((recordCount==1)&&(navState==-1))
				 {
					 try
					 {
						 currentRecord=store.getRecord(1);	       
						 recordLength=currentRecord.length;	
						 navState=0;
					 }
					 catch (Exception ex)
					 {
						 ex.getMessage();
					 }		
				 }
				 else
				 {
					 message="There is no the previous";
					 navState=1;
				 }
			 }				
			 repaint();
		}
		 if (c ==deleteCommand)
		 {
			 try
			 {
				 // Delete acts only in the middle state; at either end nothing is removed.
				 if(navState==0)
				 {					
					 // recordCount is the value read by the last paint. With one record the whole
					 // store is deleted and the viewer leaves, returning early so no repaint runs
					 // against the closed store.
					 if(recordCount==1) //only one photo in the rms
					 {
						 records.destroy();  					  
						 store.closeRecordStore();
						 RecordStore.deleteRecordStore("aldaVel_image");	
						 if(fromAltMenu)
							 eCAMitTMIDlet.display.setCurrent(parent.parent);
						 else
							 eCAMitTMIDlet.display.setCurrent(parent);
						 return;
					 }
					 else if(records.hasNextElement()==true) //has next
					 {		
						 // The enumeration moves off the record first, then the record whose ID
						 // previousRecordId reports is deleted; the branch below does the same
						 // toward the front using nextRecordId.
						 currentRecord=records.nextRecord();
						 recordLength=currentRecord.length;
						 store.deleteRecord(records.previousRecordId());	 				 
					 }
					 else if (records.hasPreviousElement()==true)
					 {			   			   
						  currentRecord=records.previousRecord();	 
						  recordLength=currentRecord.length;
						  store.deleteRecord(records.nextRecordId());	 	 				  
					 }
					 // keepUpdated was false at creation; turning it on and rebuilding makes the
					 // enumeration drop the deleted record.
					 records.keepUpdated(true); 
					 records.rebuild(); 
					 records.rebuild(); 
					 navState=0; 
				 }	
			 }
			 catch (Exception ex)
			 {
				 // On any failure the enumeration is rebuilt and reset to its start, while
				 // currentRecord and navState keep their values.
				 records.keepUpdated(true); 
				 records.rebuild(); 
				 records.reset(); 
			 }
			 repaint();
		 }		
   }
   

   public void keyPressed(int keyCode) {
       handleKey(keyCode);
   }
   
   public void pointerPressed(int x, int y) {
       handlePointer(x, y);
   }
   
   void handlePointer(int x, int y) 
   {
	   // Taps in the top half of a 4:3 area act as key 2 (previous) and all others as key 8
	   // (next). A width of 176 gives a boundary of 66, so a tap at y 50 goes back and one at y
	   // 100 goes forward.
	   if(y<=((getWidth()/4)*3)/2)
	   {
		   handleKey(Canvas.KEY_NUM2);
	   }
	   else
	   {
		   handleKey(Canvas.KEY_NUM8);
	   }
   }
   
   void handleKey(int keyCode) 
   {

   // Keys 2 and 8 repeat the Previous and Next command logic, including navState and the notices;
   // other keys are ignored.
   switch (keyCode) 
   {
   	case Canvas.KEY_NUM2:
   		if(records.hasPreviousElement()==true)
		 {   
			 try
			 {
				 if (navState==0)
				 {	 						 	
					 currentRecord=records.previousRecord();	       
					 recordLength=currentRecord.length;
				 }
				 else if (navState==1)
				 {
					 message="There is no the previous";					
				 }
				 else if (navState==-1)
				 {
					 currentRecord=records.previousRecord(); 
					 currentRecord=records.nextRecord();	 
					 recordLength=currentRecord.length;
					 navState=0;					 
				 }
			 }
			 catch (Exception ex)
			 {
				 ex.getMessage();
			 }					 
		 }
		 else 
		 {	
			 recordCount=records.numRecords();
			 						 
			 if ((recordCount==1)&&(navState==-1))
			 {
				 try
				 {
					 currentRecord=store.getRecord(1);	       
					 recordLength=currentRecord.length;	
					 navState=0;
				 }
				 catch (Exception ex)
				 {
					 ex.getMessage();
				 }		
			 }
			 else
			 {
				 message="There is no the previous";
				 navState=1;
			 }
		 }				
		 repaint();
   		break;
   	case Canvas.KEY_NUM8:
   		if(records.hasNextElement()==true)			 
		 {
			 try
			 {
				 if (navState==0)
				 {	 						 	
					 currentRecord=records.nextRecord();	       
					 recordLength=currentRecord.length;	      
				 }
				 else if (navState==-1) //the last one
				 {							
					 message="There is no the next";
				 }
				 else if (navState==1) 
				 {	 						 							 
					 currentRecord=records.nextRecord();	       
					 currentRecord=records.previousRecord();	 
					 recordLength=currentRecord.length;
					 navState=0;
				 }						
			 }
	     	 catch (Exception ex)
	    	 {
	    		 ex.getMessage();
	    	 }		
		 }
		 else 
	     {    
			 recordCount=records.numRecords();
			 
			 if ((recordCount==1)&&(navState==1))
			 {
				 try
				 {
					 currentRecord=store.getRecord(1);	       
					 recordLength=currentRecord.length;
					 navState=0;
				 }
			 	 catch (Exception ex)
				 {
					 ex.getMessage();
				 }		
			 }
			 else
			 {
				 message="There is no the next";
				 navState=-1;
			 }
		 }	 
		 repaint();
   		break;   	
   
   	default: 
   		break;
   }
   }
	 
}
