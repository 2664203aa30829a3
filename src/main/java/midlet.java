/*
 * Switches between a game, menu and slot-editing screen and keeps settings and a score table in
 * static fields that are saved to a record store named "rmsdat". Record 1 holds five setting
 * bytes, record 2 a byte array passed through unchanged by loadBlob and saveBlob, and record 3 the
 * score table. loadSettings creates the three records when fewer exist, and the setRecord calls in
 * the save methods succeed only once those records are there. Every storage exception is caught
 * and ignored, so a failed load or save leaves defaults or stale data in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet
{
	/**
	 * Set by startApp so that a later startApp call does not rebuild the menu; cleared in
	 * destroyApp.
	 */
	public static boolean running=false;
	public GameScreen gameScreen=null;
	public MenuCanvas menuScreen=null;
	public SlotEditForm formScreen = null;
	
	/**
	 * Mirrors bytes 0, 1, 3 and 4 of record 1; slot is byte 2.
	 */
	public static byte vibration=1;
	public static byte soundLevel=1;
	public static byte volume=1;
	public static byte effectsOn=0;
	public static byte slot=0,mode=0,level=0;

	/**
	 * 27 entries, with -1 marking an empty place; names runs parallel to scores.
	 */
	public static int scores[];
	public static StringBuffer names[];
    public static StringBuffer playerName;
    public boolean started = false;


	public final synchronized void showScreen(int screen)
	{	
		// Only the screen now shown stays referenced. Synchronized, because a screen's thread starts
		// in its constructor and may ask for the next screen before this one is made current.
		gameScreen=null;
		menuScreen=null;
		formScreen=null;
		switch(screen){

			case 0: gameScreen=new GameScreen(this);
					Display.getDisplay(this).setCurrent(gameScreen);
					break;
			case 1: menuScreen=new MenuCanvas(this);
					Display.getDisplay(this).setCurrent(menuScreen);
					break;
			case 2: formScreen=new SlotEditForm(this);
					Display.getDisplay(this).setCurrent(formScreen);
					break;
		}
	}

	// Finds the table index for a new score in the current level/mode block of three,
	// shifting lower entries down; returns -1 if the score does not place.
	public final int insertScore(int score) 
	{		
		// Reloading drops any unsaved in-memory changes and ensures that all 27 names are non-null
		// before the shift below.
		loadData();
		
		int t = -1, j, d;
		// Each level holds three modes of three entries, best first; e.g. level 1, mode 2 gives d =
		// 15, entries 15..17.
		d = level * 9 + mode * 3;

		for (j = 0; j < 3; ++j)
		{
		   
		    // Entries are checked top down and the loop stops at the first empty place or the
		    // first score beaten. Because the test is strictly greater, a tied score goes below
		    // the existing one.
		    if (scores[d + j] == -1)
		    {
		        t = d + j;
		        break;
		    }
		    else if ((score > scores[d + j]) )
		    {
		    	// Copies from the bottom up so nothing is overwritten before it moves, and the
		    	// third entry falls off. For example, with 50, 30, 10 and a new 40, j is 1, so 30
		    	// moves to d+2 and d+1 is returned.
		    	for (int i = 1; i >= j; --i)
		    	{
		    		scores[d + i + 1] = scores[d + i];
			        names[d + i + 1].setLength(0);
			        // Names are copied by content because each index keeps its own StringBuffer.
			        names[d + i + 1].append(names[d + i]);
		    	}
		        t = d + j;
		        break;
		     }	       
		 }

		// -1 when all three entries are filled and none is beaten. The returned place still holds
		// its old score and name.
		return t;
	}
	
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{	
		running=false;
		this.notifyDestroyed();
	}

	protected final void pauseApp()
	{	
	}

	protected final void startApp() throws MIDletStateChangeException
	{	
		if(!running)
		{
			running=true;
			showScreen(1);
		}
	}

	public static void clearData() {		
		playerName=null;
		scores=null;
		names=null;
	}
	
	// Record 3 holds the score table: 27 (score, name) pairs followed by the last player name.
	public static void loadData() { 
		int i;
		playerName=null;		
		scores=null;
		names=null;
		
		playerName = new StringBuffer("");
	    scores = new int[27];
	    names = new StringBuffer[27];

	    for (i = 0; i < 27; ++i)
	    {
	        scores[i] = -1; 
	        names[i] = new StringBuffer("");
	    }

	    
	    RecordStore rs = null;
	    
	    try
	    {
	    	rs = RecordStore.openRecordStore("rmsdat", true);
	    	// In a fresh store this record is missing, or is the one-byte placeholder, so
	    	// getRecord or a read throws and the table is reset below.
	    	byte[] data = rs.getRecord(3);
	    	
	    	ByteArrayInputStream bais = new ByteArrayInputStream(data);   
	    	DataInputStream dais = new DataInputStream(bais);
	    	    
	        for (i = 0; i < 27; ++i)
	        {
	            scores[i] = dais.readInt();
		        names[i].append(dais.readUTF());
	        }
	        playerName.append( dais.readUTF() );
	        
	        
	        dais.close();
		    rs.closeRecordStore();
	    }
	    catch(Exception e)
	    {
		    // Earlier iterations may have filled some entries before the failure, so every entry
		    // is cleared.
		    for (int j = 0; j < 27; ++j)
		    {
		        scores[j] = -1; 
		        names[j].setLength(0);
		    }
		    try
		    {
		    	if (rs != null) rs.closeRecordStore();
		    }
		    catch(Exception e2)
		    {}
	    }
	}
	
	// Record 1 holds the settings; on first run the three records are created.
	public static void loadSettings()
	{
		RecordStore rs = null;
	    
	    try
	    {
	    	rs = RecordStore.openRecordStore("rmsdat", true);
    	    	    	
	    	// getRecord copies the stored five bytes into this buffer.
	    	byte[] data = new byte[6];
	    	
	    	if ( rs.getNumRecords() < 3)
	    	{
		    	data[0] = soundLevel;
		    	data[1] = vibration;
		    	data[2] = 0;
		    	data[3] = volume;
		    	data[4] = effectsOn;
		    	
	    		// In a new store the IDs come out as 1, 2 and 3 in order. Records 2 and 3 start as
	    		// one-byte placeholders.
	    		rs.addRecord(data, 0, 5);
		    	rs.addRecord(data, 0, 1);
  		    	rs.addRecord(data, 0, 1);  
	    	}
	    	else
		    	rs.getRecord(1, data, 0);

	    	rs.closeRecordStore();
		    
	    	// On first run these lines assign the defaults back, with slot set to 0.
	    	soundLevel = data[0];
	    	vibration = data[1];
	    	slot = data[2];
	    	volume = data[3];
	    	effectsOn = data[4];
		  	    
	    }
	    catch(Exception e)
	    { 	}
	}
	
	public static byte[] loadBlob() {
		RecordStore rs = null;
	  
		byte[] data = null;
		 
		try
		{
			rs = RecordStore.openRecordStore("rmsdat", true);
		    // Stays null if the record cannot be read.
		    data = rs.getRecord(2);
		    
		    rs.closeRecordStore();
		}
		catch(Exception e)
		{}
		
		return data;
	}
	
	

	public static void saveData() { 
		int i;
	    RecordStore rs = null;

	    try
	    {	    	  
	 	    ByteArrayOutputStream baos = new ByteArrayOutputStream();   
	 	    DataOutputStream daos = new DataOutputStream(baos);
	 	    
	 	    
	        for (i = 0; i < 27; ++i)
	        {
		        daos.writeInt(scores[i]);
		        daos.writeUTF( names[i].toString() );		       
	        }
	        daos.writeUTF( playerName.toString() );
	        
	        daos.flush();
	        
	        byte[] data = baos.toByteArray();		     
		       
		    // Opens without creating the store, so this throws if loadSettings has never run.
		    rs = RecordStore.openRecordStore("rmsdat", false);
		    // Replaces the whole record, even if the new data has a different length.
		    rs.setRecord(3, data, 0, data.length);
		       
	        baos.close();
		    rs.closeRecordStore();
	    }
	    catch(Exception e)
	    {}
	}
	
	public static void saveSettings()
	{ 
		RecordStore rs = null;

	    try
	    {
	    	byte[] data = new byte[5];
		    data[0] = soundLevel;
	    	data[1] = vibration;
	    	data[2] = slot;
	    	data[3] = volume;
	    	data[4] = effectsOn;
	    	
		    rs = RecordStore.openRecordStore("rmsdat", true);
	    	rs.setRecord(1, data, 0, 5);

		    rs.closeRecordStore();
	    }
	    catch(Exception e)
	    {	 }
	}
	
	public static void saveBlob(byte[] data) {
		RecordStore rs = null;

	    try
	    { 
	    	rs = RecordStore.openRecordStore("rmsdat", true);
	    	// A null array throws here and the exception is ignored, leaving the record unchanged.
	    	rs.setRecord(2, data, 0, data.length);    	
	    	rs.closeRecordStore();
	    }
	    catch(Exception e)
	    {
	    		 
	    }
	}
	
}
