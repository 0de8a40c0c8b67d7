package com.bradetro.j2me.roger;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A thread for reading resources on startup.
 *
 */
public class ResourceLoader extends Thread
{

    /** Set to true when loading completed. */
    public boolean ready = false;
    /** For access to resources. */
    private RogerMidlet midlet;

    /**
     * Creates an instance for the current game's midlet.
     * @param midlet
     */
    public ResourceLoader(RogerMidlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Worker method that loads the sounds.
     */
    public void run()
    {
        // Load sounds.
        midlet.gameTable = new Table(midlet.gameView);

        // The table is created before the sounds. Each sound sits at a fixed offset in one
        // resource as a two-byte length followed by its data.
        byte[] data = readResource("sounds", true);
        Sound[] sounds =
        {
            loadSound(data, 0x0011),
            loadSound(data, 0x0035),
            loadSound(data, 0x0066),
            loadSound(data, 0x008F),
            loadSound(data, 0x009F),
            loadSound(data, 0x00BA)
        };
        midlet.gameTable.sounds = sounds;
        // This is set only after the sounds are assigned to the table.
        ready = true;
    }

    /**
     * Reads a resource into a byte array.
     * @param id Resource ID.
     * @param key Set to <code>true</code> for a two byte length header
     * followed by a padding byte, else a four byte length header.
     * @return Byte array.
     */
    public final static byte[] readResource(String id, boolean key)
    {
        byte[] data = null;
        // The path starts with a slash, so it resolves from the jar root whatever class getClass
        // returns.
        try
        {
            // open the resource file
            InputStream in = id.getClass().getResourceAsStream(
                    "/res/" + id + ".dat");
            // Without the key flag, the length is four bytes, big-endian.
            if (!key)
            {
                data = new byte[(in.read() << 24) | ((in.read() & 0xFF) << 16)
                        | ((in.read() & 0xFF)
                        << 8)
                        | (in.read() & 0xFF)];
            }
            else
            {
                // With the key flag, the length is two bytes, big-endian, followed by one byte
                // that is skipped.
                data = new byte[(in.read() << 8) | (in.read() & 0xFF)];
                in.read();
            }
            readFully(in, data, 0, data.length); // read the data
            in.close();
        }
        catch (Exception e)
        {
        }
        // Exceptions are swallowed, so the result is null or an array whose contents may be only
        // partly read.
        return data;
    }

    /**
     * Loads an image with the specified name.
     * @param id Resource ID.
     * @return Image object or <code>null</code> if not found.
     */
    public final static Image loadImage(String id)
    {
        try
        {
            return Image.createImage("/res/" + id + ".png");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Loads a sound from the specified sound resource set.
     * @param ss Byte array containing the sound resource set definition.
     * @param index Start index into array where chunk starts.
     * @return Sound object.
     */
    public final static Sound loadSound(byte[] ss, int index)
    {
        // The length is big-endian at index. The low byte is made unsigned by adding 0x100 when
        // negative, since + binds before |. Bytes 0x01 0x9A give 256 | 154 = 410.
        int len = (ss[index] << 8) | ss[index + 1] + (ss[index + 1] < 0 ? 0x100
                : 0);
        byte[] data = new byte[len];
        // The sound bytes follow the two length bytes.
        System.arraycopy(ss, index + 2, data, 0, len);
        return new Sound(data, Sound.FORMAT_TONE);
    }

    /**
     * Reads in the animation frames.
     * @param in Input stream to read from.
     * @param first Index of the owning object; not used.
     */
    public final static Step readFrames(InputStream in, int first)
    {
        Step head = null;
        Step tail = null;
        try
        {
            // A count byte comes first, then three bytes per step, linked in file order. A read
            // error returns the steps read so far.
            int count = in.read();
            for (int i = 0; i < count; i++)
            {
                int a = in.read();
                int b = in.read();
                int c = in.read();
                Step step = new Step(a, b, c);
                if (tail == null)
                {
                    head = step;
                }
                else
                {
                    tail.following = step;
                }
                tail = step;
            }
        }
        catch (IOException e)
        {
        }
        return head;
    }

    /**
     * Loads a table of 257 short values from a resource.
     * @param res Resource name.
     * @return Table values.
     */
    public final static short[] loadTable(String res)
    {
        // open the table file
        byte[] data = readResource(res, true);
        // decode table data
        short[] table = new short[257];
        // The data needs at least 514 bytes: 257 big-endian pairs.
        int index = 0;
        for (int k = 0; k <= 256; k++)
        {
            table[k] = (short) ((data[index] << 8) + data[index + 1]);
            index += 2;
        }
        System.gc();
        return table;
    }

    /**
     * Loads the specified level into the table.
     * @param res Level resource name.
     * @param table Target table.
     */
    public final static void loadLevel(String res, Table table)
    {
        try
        {
            // open the level file
            byte[] data = readResource(res, false);
            // Offset 1 skips the first byte. ByteArrayInputStream clamps the over-long count to
            // the end of the array.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length));
            // read table data
            int width = in.readShort(); // table width
            int height = in.readShort(); // table height
            // Tiles are stored row by row, with width shorts per row.
            table.tiles = new short[width * height]; // create table
            short[] tiles = table.tiles;
            int index = 0;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    tiles[index++] = in.readShort();
                }
            }
            // Slot 0 is left empty, so the array is one longer than the stored count.
            int count = in.read() + 1; // sprite count
            table.sprites = new Actor[count]; // create sprites
            for (int k = 1; k < count; k++)
            {
                Actor sprite = new Actor(
                        in.read(), table); // slot
                sprite.kind = in.read(); // kind
                sprite.startX = in.read(); // image index
                sprite.startY = in.read();
                sprite.baseX = in.readShort() << 1; // start x
                sprite.baseY = in.readShort() << 1; // start y
                sprite.launchValue = in.read(); // timer value
                sprite.delay = in.read();
                sprite.phase = in.read();
                sprite.mode = in.read();
                sprite.alpha = in.readShort();
                sprite.targetX = in.read();
                sprite.targetY = in.read();
                sprite.width = in.readShort(); // width
                sprite.height = in.readShort(); // height
                sprite.cooldown = in.readShort();
                sprite.sound = in.read();
                sprite.active = in.read() > 0; // active
                sprite.defaultActive = sprite.active;
                // Steps follow each sprite record directly in the stream, so they must be read
                // here.
                sprite.steps = readFrames(in, sprite.layer);
                // Sprites are stored by layer rather than by file order.
                table.sprites[sprite.layer] = sprite;
            }
            count = in.read() + 1; // trigger count
            table.paddles = new TriggerGroup[count]; // create triggers
            for (int k = 1; k < count; k++)
            {
                TriggerGroup trigger = new TriggerGroup(
                        in.read(), table); // slot
                // Triggers are stored at their group id.
                trigger.actions = readFrames(in, trigger.groupId + 64);
                table.paddles[trigger.groupId] = trigger;
            }
            in.close();
            count = table.sprites.length;
            // Sprites from slot 1 onward are chained in array order, and the chain starts at slot
            // 1.
            for (int k = 2; k < count; k++)
            {
                table.sprites[k - 1].next = table.sprites[k];
            }
            table.objects = table.sprites[1];

            // remap tiles owned by objects of kind 11
            index = 0;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int value = tiles[index] & 0xFFFF;
                    // A tile's high byte names a sprite. Tiles of kind-11 sprites get 0xFE as
                    // their high byte and keep their low byte, so 0x0305 with sprite 3 of kind 11
                    // becomes 0xFE05.
                    if ((value >> 8) != 0 && table.sprites[value >> 8]
                            .kind == 11)
                    {
                        tiles[index] = (short) (0xFE00 | (value & 0xFF));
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
     * Reads an image object from an input stream.
     * @param in Input stream to read from.
     * @return Image object.
     * @exception IOException
     */
    private final static Image readImage(InputStream in) throws IOException
    {
        Image image;
        // The image is a two-byte big-endian length followed by the encoded image bytes. A zero
        // length gives null.
        int count = (in.read() << 8) | (in.read() & 0xFF);
        if (count > 0)
        {
            byte[] data = new byte[count];
            readFully(in, data, 0, count);
            image = Image.createImage(data, 0, count);
            System.gc();
            return image;
        }
        return image = null;
    }

    /**
     * Reads an array of byte values, stored as shorts, from an input stream.
     * @param in Input stream to read from.
     * @return Array of values.
     * @exception IOException
     */
    private final static short[] readShortArray(InputStream in)
            throws IOException
    {
        // The array is a two-byte count followed by one unsigned byte per value.
        int count = (in.read() << 8) | (in.read() & 0xFF);
        short[] values = new short[count];
        for (int k = 0; k < count; k++)
        {
            values[k] = (short) in.read();
        }
        return values;
    }

    /**
     * Loads in all the graphics associated with the level.
     */
    public final static void loadLevelGraphics(String res, Table table)
    {
        // This must run after loadLevel, since it uses table.objects and table.paddles.
        try
        {
            // get level graphics stream
            InputStream in = res.getClass().getResourceAsStream(
                    "/res/" + res + ".dat");
            // parse level graphics data
            in.skip(3);
            // After three skipped bytes come a point count, then all the x bytes, then all the y
            // bytes.
            int count = in.read();
            byte[] oldx = new byte[count];
            byte[] oldy = new byte[count];
            readFully(in, oldx, 0, count);
            readFully(in, oldy, 0, count);
            table.ball.setPath(oldx, oldy);
            // Both flippers share the stride and the next byte. Each flipper then has four tile
            // arrays, left flipper first.
            table.leftFlipper.stride = table.rightFlipper.stride = in.read();
            table.leftFlipper.unusedIndex = table.rightFlipper.unusedIndex = in.read();
            table.leftFlipper.leftTiles = readShortArray(in);
            table.leftFlipper.backTiles = readShortArray(in);
            table.leftFlipper.forwardTiles = readShortArray(in);
            table.leftFlipper.centerTiles = readShortArray(in);
            table.rightFlipper.leftTiles = readShortArray(in);
            table.rightFlipper.backTiles = readShortArray(in);
            table.rightFlipper.forwardTiles = readShortArray(in);
            table.rightFlipper.centerTiles = readShortArray(in);
            table.ballImage = readImage(in);
            table.highlightImage = readImage(in);
            table.plunger = readImage(in);
            table.leftFlipper.nearImage = readImage(in);
            table.leftFlipper.midImage = readImage(in);
            table.leftFlipper.fullImage = readImage(in);
            table.rightFlipper.nearImage = readImage(in);
            table.rightFlipper.midImage = readImage(in);
            table.rightFlipper.fullImage = readImage(in);
            // Both flippers start on their full image.
            table.leftFlipper.currentImage = table.leftFlipper.fullImage;
            table.rightFlipper.currentImage = table.rightFlipper.fullImage;
            count = in.read();
            // Images are numbered from 1 and slot 0 stays null, so a sprite with startX 0 gets no
            // image.
            Image[] images = new Image[count + 1];
            for (int k = 1; k <= count; k++)
            {
                images[k] = readImage(in);
            }
            in.close();
            // assign the images to the objects
            for (Actor sprite = table.objects; sprite != null; sprite = sprite.next)
            {
                // startX holds the image number. An out-of-range number ends the method early,
                // leaving later sprites and all triggers untouched.
                sprite.image = images[sprite.startX];
                sprite.refresh();
            }
            for (int k = 1; k < table.paddles.length; k++)
            {
                table.paddles[k].updateCount();
            }
        }
        catch (IOException e)
        {
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
    }

    /**
     * Reads until the buffer is filled up to end, an absolute index, or the stream ends: a jar's
     * stream may hand over fewer bytes per read than asked for.
     */
    private static final void readFully(InputStream in, byte[] buffer, int offset, int end)
            throws IOException
    {
        int read;
        while (offset < end && (read = in.read(buffer, offset, end - offset)) >= 0)
        {
            offset += read;
        }
    }
}
