package com.bradetro.j2me.roger;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads all resources.
 */
public class ResourceLoader extends Thread
{
    // ========================================================================
    // VARIABLES
    // ========================================================================
    
    /** Is everything loaded? */
    public boolean ready = false;
    
    /** Main Midlet reference */
    private RogerMidlet midlet;
   
    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================    
    
    /**
     * Constructor - main midlet reference
     */
    public ResourceLoader(RogerMidlet midlet)
    {
        this.midlet = midlet;
    }                

    // ========================================================================
    // RUN
    // ========================================================================          

	/**
	Create the game board and read the game sounds
	*/
    public void run()
	    {
	        // The board must exist before the sounds are assigned to it below.
	        midlet.board = new GameWorld(midlet.gameScreen);
	
	        byte[] soundData = ResourceLoader.readResource("sounds", true);
	
	        // Each offset must point at a two-byte length followed by that many bytes of sound
	        // data. run catches nothing, so a failed read ends the thread with ready still false.
	        Sound[] sounds = 
	        { 
		        ResourceLoader.readSound(soundData, 0x11), 
		        ResourceLoader.readSound(soundData, 0x38),
		        ResourceLoader.readSound(soundData, 0x6C),
		        ResourceLoader.readSound(soundData, 0xB9),
		        ResourceLoader.readSound(soundData, 0xCD),
		        ResourceLoader.readSound(soundData, 0xF2)
		    };
	
	        midlet.board.sounds = sounds;
	
	        // Set last, so anyone polling ready finds the board and sounds already in place.
	        this.ready = true;
	    }    

    // ========================================================================
    // PUBLIC STATIC RESOURCE LOADERS
    // ========================================================================		
	
	/**
	Read Load binary resources.
	
	@param fileName name of the resource.
	@param hasTwoByteHeader Whether the length is stored in two bytes followed by one skipped byte, instead of four bytes.
	*/
	public static final byte[] readResource(String fileName, boolean hasTwoByteHeader)
	{
	    byte[] data = null;

	    try
	    {
	        // The class only provides getResourceAsStream; the absolute path makes the result
	        // independent of it. A missing resource ends in the catch below.
	        InputStream in = fileName.getClass().getResourceAsStream("/res/"+fileName+".dat");

	        // Compute the size of the resource to be loaded
	        int size;

	        if (!hasTwoByteHeader)
			{
			    // Four-byte big-endian length: for example, 00 00 01 2C gives 300.
			    size = ((in.read() << 24) | ((in.read() & 0xFF) << 16) | ((in.read() & 0xFF) << 8) | (in.read() & 0xFF));
            }
	        else
            {
	            // Two-byte big-endian length followed by one skipped byte: for example, 01 F4 xx
	            // gives 500.
	            size = (in.read() << 8) | (in.read() & 0xFF);
	            in.read();
	        }

	        data = new byte[size];

	        // Load the resource in its entirety
	        int read, offset = 0;
	        while ((offset < size) && ((read = in.read(data, offset, size - offset)) >= 0)) offset += read;
	        in.close();
	    }
	    catch (Exception e)
		{   
		}

	    // null if anything threw. If the stream ended early, the tail of the array stays zero.
	    return data;
	}

	
	/**
	Load a PNG image as a resource.
	
	@param name Name of the image resource
	@return The image, or null if it could not be loaded
	*/
	public static final Image loadImage(String name)
	{
	    try
	    {
	        return Image.createImage("/res/"+name+".png");
	    }
	    catch (Exception e)
		{
	        // Callers get null instead of an exception when the PNG is missing or invalid.
	        return null;
	    }
	}    

	/**
	Create a sound from a block of the given data that starts with a two-byte length.
	
	@param data Array of raw sound data
	@param offset Offset of the sound effect sample.
	@return The sound at full gain
	*/
	public static final Sound readSound(byte[] data, int offset)
	{
	    // The second byte is corrected to 0 to 255, so 01 90 gives 256 + 144 = 400. The first byte
	    // is used signed.
	    int size = (data[offset] << 8) | (data[offset+1] + (data[offset+1]<0?256:0));
	    byte sample[] = new byte[size];
	    System.arraycopy(data, offset+2, sample, 0, size);
	      
	    Sound sound = new Sound(sample, Sound.FORMAT_TONE);
	    
	    int platform = ResourceLoader.platformId();

	    // Every sound is set to gain 255, whatever the platform.
	    sound.setGain(255);
	    return sound;
	}
		
	/**
	Reads a linked list of script commands
	*/
	public static final ScriptCommand readCommands(InputStream stream, int id)
	{
	    ScriptCommand script = null, current = null;
	    ScriptCommand next;
	
	    try
	    {
	        // A count byte followed by three bytes per command. At end of stream read returns -1,
	        // which makes the loop run zero times.
	        int count = stream.read();
	
	        for (int i = 0; i < count; i++)
	        {
	            int cmd = stream.read();
	            int param = stream.read();
	            int delay = stream.read();
	            next = new ScriptCommand(cmd, param, delay);
	
	            // Keeps the head and the tail, so the list follows file order.
	            if (current == null) script = next;
	            else current.next = next;
	            current = next;
	        }
	    }
	    catch (IOException e) {}
	    return script;
	}    
	
	public static final int[] readTrigTable(String fileName)
	{
		 byte[] b = null;
		 
	     b = readResource(fileName, true);

         int index = 0;
	     // 257 entries for indices 0 to 256 inclusive, read from 514 bytes after the two-byte
	     // header.
	     int[] table = new int[257];
	
	     for (int i = 0; i <= 256; i++)
	     {
	    	 int value = (b[index] << 8) + b[index+1];
	    	 table[i] = value << 1;
	    	 index+=2;
	     }

	     System.gc();
	     return table;	         
    }    
	
	/**
	Load mission
	@param fileName Filename with the resource.
	@param board Game board
	*/
	public static final void loadLevel(String fileName, GameWorld board)
	{
	    try
	    {
           // Carica il file.
	       byte[] b = null;
	       b = readResource(fileName, false);
           // Starts at the second byte. ByteArrayInputStream caps the end at the array length, so
           // the oversized length is harmless.
           DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 1, b.length));
          
           int width = in.readShort();
	       int height = in.readShort();
       
	       // Tiles are stored row by row, width * height shorts.
	       board.tiles = new short[width * height];

	       int size, index = 0, value;
	       short[] terrain = board.tiles;
	
	       for (int y = 0; y < height; y++)
	       {
	           for (int x = 0; x < width; x++)
		       {
	               terrain[index++] = in.readShort();
	           }
	       }

	       // The stored count plus one, because slot 0 stays empty and objects are kept at their
	       // type index rather than at i.
	       size = in.read() + 1;
	       board.sprites = new TableElement[size];
	       TableElement obj;
	       for (int i = 1; i < size; i++)
	       {
		       obj = new TableElement(in.read(), board);
		       obj.state = in.read();
		       obj.ballCount = in.read();
		       obj.arg = in.read();
		       // Positions are stored halved in the file and doubled on load.
		       obj.posX = in.readShort() << 1;
		       obj.posY = in.readShort() << 1;
		       obj.delay =in.read();
		       obj.frameStep = in.read();
		       obj.phase = in.read();
		       obj.spriteId = in.read();
		       obj.param = in.readShort();
		       obj.brightness = in.read();
		       obj.colorIndex = in.read();
		       obj.pulseEnd = in.read();
		       obj.baseX = in.readShort();
		       obj.baseY = in.readShort();
		       obj.nextLink = in.readShort();
		       obj.chained = in.read();
		       obj.enabled = (in.read() > 0);
               obj.initialEnabled = obj.enabled;
		       // Each object's commands follow its fields inline in the same stream.
		       obj.triggers = readCommands(in, obj.type);
		       board.sprites[obj.type] = obj;
		       System.gc();
	       }

		   size = in.read() + 1;
	       board.players = new Player[size];

	       Player player;
	       for (int i = 1; i < size; i++)
	       {
		        player = new Player(in.read(), board);
		        player.commands = readCommands(in, 64 + player.index);
		        board.players[player.index] = player;
	       }

	       in.close();
	       // Init the linked list with the objects in the level.
	       int limit = board.sprites.length;
	       for (int i = 2; i < limit; i++)
		   {
		        // Every slot from 1 to limit - 1 must be filled. An empty slot throws
		        // NullPointerException, which the IOException catch does not handle.
		        board.sprites[i - 1].next = board.sprites[i] ;
	       }

	       board.objects = board.sprites[1];
	
	       // Mark the tiles that belong to objects in state 11
	       index = 0;
	       for (int y = 0; y < height; y++)
	       {
		        for (int x = 0; x < width; x++)
		        {
			         size = terrain[index] & 0xFFFF;
			         // A non-zero high byte in a tile is the index of the object it belongs to.
			         if ((size >> 8) != 0)
				      {
				           obj = board.sprites[size >> 8];
				           if (obj.state == 11)
				           {
				                // Keeps the low byte and sets the high byte to 0xFE. For example,
				                // 0x0305 becomes 0xFE05 when object 3 is in state 11.
				                terrain[index] = (short)(0xFE00 | (size & 0xFF));
                           }
				      }
			          index++;
                }
  	        }                                          
	    }
		catch (IOException e)
		{
		}
		System.gc();
	}                                                              
	
	/**
	Read a length-prefixed PNG image from the stream.
	
	@param in Stream from which to read the image.
	@return The image itself, or null if the stored length is zero.
	*/	
	private static final Image readImage(InputStream in) throws IOException
	{
	    Image img = null;
	    int size;

	    // 0 indicates that is not available
	    if ((size = (in.read() << 8) | (in.read() & 0xFF)) > 0)
	    {
	        // A two-byte big-endian length; 0 means no image, and null is returned.
	        byte[] b = new byte[size];
	        ResourceLoader.readFully(in, b, 0, size);
	        img = Image.createImage(b, 0, size);
	    }
	
	    System.gc();
	    // Every call pauses 10 ms, including calls where no image is stored.
	    try { Thread.sleep(10); } catch (InterruptedException e) {}
	    return img;
	}    
	
	/**
	Read an array of shorts from the stream.
	*/
	private static final short[] readShortArray(InputStream in) throws IOException
	{
	    int size = (in.read() << 8) | (in.read() & 0xFF);
	    short[] b = new short[size];
	    
	    for (int i = 0; i < size; i++)
		{
	    	// Each element is a single byte, 0 to 255, not a two-byte value.
	    	b[i] = (short)in.read();
	    }
	    return b;
	}    

    /**
	Load mission assets
	@param fileName Filename of the level
	@param board Game board
	*/
	public static final void loadAssets(String fileName, GameWorld board)
	{
	    try
	    {
	        InputStream in = fileName.getClass().getResourceAsStream("/res/"+fileName+".dat");
	        // Skip the size
	        in.skip(3);

			// One length byte, so a path has at most 255 points: all x values first, then all y
			// values.
			int size = in.read();
	        byte[] px = new byte[size];
	        byte[] py = new byte[size];
	        readFully(in, px, 0, size);
	        readFully(in, py, 0, size);
	        board.ball.setPath(px, py);
	
	        // The reads must follow the file layout exactly, since each field starts where the
	        // previous one ended.
	        board.homeGoal.posX = board.awayGoal.posX = in.read();
			board.homeGoal.posY = board.awayGoal.posY = in.read();
			board.homeGoal.openX = readShortArray(in);
			board.homeGoal.openY = readShortArray(in);
			board.homeGoal.closeX = readShortArray(in);
			board.homeGoal.closeY = readShortArray(in);
			board.awayGoal.openX = readShortArray(in);
			board.awayGoal.openY = readShortArray(in);
			board.awayGoal.closeX = readShortArray(in);
			board.awayGoal.closeY = readShortArray(in);

			board.ballImage = readImage(in);
			board.tiltImage = readImage(in);
			board.hudImage = readImage(in);
			board.homeGoal.openImage = readImage(in);
			board.homeGoal.closeImage = readImage(in);
			board.homeGoal.idleImage =readImage(in);
			board.awayGoal.openImage = readImage(in);
			board.awayGoal.closeImage = readImage(in);
			board.awayGoal.idleImage = readImage(in);
            // Both goals start out showing their idle image.
            board.homeGoal.image = board.homeGoal.idleImage;
            board.awayGoal.image = board.awayGoal.idleImage;

			System.gc();
			// Load the object images of the level.
	        int limit = in.read() + 1;
	        Image[] objImages = new Image[limit];
	        for (int i = 1; i < limit; i++)
		    {
	            objImages[i] = readImage(in);
	        }
			in.close();
	        System.gc();
	
	        TableElement obj = board.objects;

	        while (obj != null)
		    {
	            // Relies on loadLevel having built board.objects and board.players. ballCount
	            // serves as the index into objImages; an out-of-range value aborts the rest of the
	            // loop through the catch below.
	            obj.image = objImages[obj.ballCount];
	            obj.updatePosition();
	            obj = obj.next;
	        }
	        for (int i = 1; i < board.players.length; i++)
	        {
                board.players[i].reset();
	        }
	     }
	     catch (IOException e) {}
	     catch (ArrayIndexOutOfBoundsException e) {}
	}	
    
    private static final void readFully(InputStream in, byte[] buffer, int offset, int end) throws IOException
    {
        int read;
        // end is an absolute index, not a count. Reading stops quietly at end of stream, leaving
        // the rest of the buffer unchanged.
        while ((offset < end) && ((read = in.read(buffer, offset, end - offset)) >= 0))
        {
        	offset += read;
        }
    }

    /**
    Get the phone model from the platform property.
    @return 6600 or 6230 for those Nokia models, or -1 otherwise.
    */
    public static int platformId()
    {
    	String platformName;
    	int platform = -1;

    	if ((platformName = System.getProperty("microedition.platform")) != null)
    	{
    	    // The two prefixes cannot both match, so the order of these tests does not matter.
    	    if (platformName.startsWith("Nokia6600"))
    	    {
    	    	platform = 6600;
    	    }
    	    if (platformName.startsWith("Nokia6230"))
    	    {
    	    	platform = 6230;
    	    }                    
    	}

    	return platform;
    }    
}
