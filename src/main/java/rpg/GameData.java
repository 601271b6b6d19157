/*
 * Keeps the whole game state in static fields and moves it between three places: a packed
 * in-memory archive, a table of character rows stored as shorts, and numbered record stores.
 * extractEntry pulls a named entry from ResourceFiles.dataFiles, and toShortArray and parseStrings
 * turn that entry into tables and texts. recalcRow then fills derived row fields through
 * levelValue. Each character row is 27 shorts in table, reached through slots, so getField and
 * setField take a party index rather than a row number. ResourceFiles.loadDataFiles must run
 * before any load here, and initGame must run before loadGame or saveGame because they fill and
 * read inventory and books.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameData implements Runnable
{
  public static byte[] teamData;
  public static boolean stateFlag = false;
  public static boolean lockFlag = false;
  public static byte mode;
  public static byte level;
  public static byte saveVersion = 1;
  public static byte[] flagBits;
  public static byte[] itemTable;
  public static int money;
  public static byte[] bookTable;
  public static int partySize;
  /**
   * Row numbers into table for each party position; initGame counts every nonzero entry as a
   * member.
   */
  public static int[] slots = {4,5,6,7,0,0};
  public static int troops;
  public static short[] table;
  public static String[] skillTexts;
  public static String[] statusTexts;
  public static String[] itemTexts;
  public static String[] mapNames;
  public static String[] characterNames;
  public static short[] books;
  public static short[] enemyTable;
  public static short posX;
  public static short posY;
  public static short[] inventory;
  
  
  
  public static int readCell(byte[] src, int pos)
  {
    return 0;
  }

  /**
   * Reads the member's field 13 as a record number into itemTable, 11 bytes per record. If byte 7
   * of that record equals target, byte 8 is returned; else if byte 9 matches, byte 10; else 0. For
   * record 2 the bytes compared are 29 and 31. A record number of 0 or below gives 0.
   */
  public static int findLinkedValue(int idx, int target)
  {
    int value = 0;
    int rec = table[slots[idx] * 27 + 13];
    if (rec > 0)
    {
      if (itemTable[rec * 11 + 7] == target)
      {
        value = itemTable[rec * 11 + 8];
      }
      else if (itemTable[rec * 11 + 9] == target)
      {
        value = itemTable[rec * 11 + 10];
      }
    }
    return value;
  }
  
  public static byte[] readBlock(byte[] data, int skip)
  {
    return null;
  }
  
  
  /**
   * Reads big-endian pairs through DataInputStream, so an odd trailing byte is dropped: 5 bytes
   * give 2 shorts. A null array throws before the try, since only IOException is caught.
   */
  public static short[] toShortArray(byte[] data)
  {
    int len = data.length / 2;
    short[] result = null;
    try
    {
      result = new short[len];
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < len; i++)
      {
        result[i] = dis.readShort();
      }
    }
    catch (IOException ex)
    {
    }
    return result;
  }

  /**
   * Returns a*v*(v-1)/2 + (v-1) + b*(v-1), where a and b are the pair for kind. v*(v-1) is even,
   * so the division is exact. Kind 1, value 2: 3*2*1/2 + 1 + 6*1 = 10. Value 1 gives 0 for any
   * kind, and a kind outside 1..16 or a value outside 1..99 gives 0.
   */
  public static int levelValue(int kind, int value)
  {
    int[] coeffs = {3, 6, 3, 5, 3, 4, 3, 3, 3, 2, 2, 7, 2, 6, 2, 5, 2, 4, 2, 3, 2, 2, 1, 5,
      1, 3, 1, 2, 1, 1, 7, 3};
    int r = 0;
    if ((kind > 0) && (kind <= 16) && (value > 0) && (value <= 99))
    {
      r = coeffs[2 * (kind - 1)] * value * (value - 1) / 2 + value - 1 + coeffs[2 * (kind - 1) + 1] * (value - 1);
    }
    return r;
  }

  /**
   * True only when at least two members have a field 18 other than 11; with one member the test is
   * cnt < 0, so false.
   */
  public static boolean hasFreeSlot()
  {
    int cnt = 0;
    for (int i = 0; i < partySize; i++)
    {
      if (table[slots[i] * 27 + 18] == 11) cnt++;
    }
    return (cnt < partySize - 1);
  }

  public static Image[] loadImages(int type, int count)
  {
    return null;
  }
  
  public void run()
  {
  }

  public void tick()
  {
  }

  public static void reset()
  {
  }

  public void onExit()
  {
  }

  /**
   * With the default slots this counts 4 members; zeros between members are skipped rather than
   * ending the count. Money and troops both start at 500, and the arrays are allocated here for
   * loadGame to copy into.
   */
  public static void initGame()
  {
    partySize = 0;
    for (int i=0; i<slots.length; i++)
    {
      if (slots[i] != 0) partySize++;
    }
    troops = 500;
    money = 500;
    inventory = new short[61];
    books = new short[21];
    
    loadTables();
  }

  public static void initFlags()
  {
    // 32 bytes hold 256 flags, all clear except flag 0.
    flagBits = new byte[32];
    flagBits[0] |= 1;
  }

  public static void loadTables()
  {
    enemyTable = toShortArray(extractEntry("dc.bin", "e.bin"));
    teamData = extractEntry("dc.bin", "et.bin");
    table = toShortArray(extractEntry("dc.bin", "h.bin"));
    itemTable = extractEntry("dc.bin", "w.bin");
    bookTable = extractEntry("dc.bin", "b.bin");

    // Derived fields are computed for every row here, so any stored values in fields 20..24 are
    // overwritten.
    recalcAll(table);
  }

  /**
   * Fields 20..24 come from levelValue, with the kinds in fields 6..10 and the base value in field
   * 3. A change to field 3 therefore needs this call to take effect.
   */
  public static void recalcRow(int row, short[] src)
  {
    short base = src[row * 27 + 3];
    for (int i = 0; i < 5; i++)
    {
      src[row * 27 + i + 20] = (short)levelValue(src[row *27 + i + 6], base);
    }
  }

  public static void recalcAll(short[] src)
  {
    // A trailing partial row, when the length is not a multiple of 27, is skipped.
    for (int i = 0; i < (src.length / 27); i++)
    {
      recalcRow(i, src);
    }
  }

  public static byte[] loadRecord(int recordId)
  {
    return null;
  }

  // The archive starts with entries of "<name>-" followed by offset and size ints.
  public static byte[] extractEntry(String archive, String name)
  {    
    // Each name byte becomes one char, and offsets and sizes are big-endian ints. The offset
    // counts from the start of the whole archive. The scan has no end marker: an absent name reads
    // past the end, and the EOFException is caught so null is returned.
    int skip = -1;
    int size = -1;
    int tag = 0;
    byte[] result = null;
    
    // Strips ".bin" so "h.bin" matches a directory name "h".
    if (name.endsWith(".bin")) name = name.substring(0, name.length() - 4); 
    try
    {
      ByteArrayInputStream bais;
      // "dc.bin" selects dataFiles[0]; any other archive name selects dataFiles[1].
      if (archive == "dc.bin")
      {
        bais = new ByteArrayInputStream(ResourceFiles.dataFiles[0]);
      }
      else
      {
        bais = new ByteArrayInputStream(ResourceFiles.dataFiles[1]);
      }
      DataInputStream dis = new DataInputStream(bais);
      int b;
      while (size == -1)
      {
        String str = "";
        b = dis.readByte();
        tag++;
        while (b != (byte)'-')
        {
          str += String.valueOf((char)b);
          b = dis.readByte();
          tag++;
        }
        if (str.compareTo(name) == 0)
        {
          skip = dis.readInt();
          size = dis.readInt();
        }
        else
        {
          dis.readInt();
          dis.readInt();
        }
        tag += 8;
      }
      
      result = new byte[size];
      if (archive == "dc.bin")
      {
        System.arraycopy(ResourceFiles.dataFiles[0], skip, result, 0, size);
      }
      else
      {
        System.arraycopy(ResourceFiles.dataFiles[1], skip, result, 0, size);
      }
      bais.close();
    }
    catch (IOException ex)
    {
    }
    
    System.gc();

    return result;
  }

  /**
   * Decodes 16-bit little-endian characters from byte 2 on, with each line ending in the units
   * 0x000D 0x000A. It stops at a 0x0000 unit or the end of data. Bytes 'A',0,0x0D,0,0x0A,0 give
   * "A". Any exception, including an index past the end or more than 80 lines, ends parsing but
   * keeps the lines already stored. With no lines it returns null.
   */
  public static String[] parseStrings(byte[] data)
  {
    String[] buffer = new String[80];
    StringBuffer sb = new StringBuffer();
    int idx = 0;
    int pos = 2;
    char ch;
    
    try
    {
      if (data != null)
      {
        while ((pos < data.length) && ((data[pos] != 0) || (data[pos + 1] != 0)))
        {
          do
          {
            ch = (char)((data[pos] & 0xFF) | ((data[pos+1] & 255) << 8));
            pos += 2;
            sb.append(ch);
          }
          while ((data[pos] != 0xD) || (data[pos+1] != 0) || (data[pos+2] != 0xA) || (data[pos+3] != 0));
            
          pos = pos + 4;
          buffer[idx++] = sb.toString();
          sb.delete(0, sb.length());
        }
      }
    }
    catch (Exception e)
    {
    }
    String[] res;
    if (idx > 0)
    {
      res = new String[idx];
      System.arraycopy(buffer, 0, res, 0, idx);
    }
    else res = null;

    return res;
  }
  
  public static void loadGame(int idx)
  {
    RecordStore rs = null;
    
    try
    {
      // Passing true creates the store if it is absent; an empty store leaves all state unchanged.
      rs = RecordStore.openRecordStore(new StringBuffer().append("rcd_").append(idx).toString(), true);
      if (rs.getNumRecords() != 0)
      {
        byte[] buffer = rs.getRecord(1);
        byte[] buffer2 = rs.getRecord(2);
        // Record 2 replaces the flag array wholesale, so its length comes from what was saved.
        flagBits = buffer2;
        buffer2 = rs.getRecord(3);
        byte[] buffer3 = rs.getRecord(4);
        
        rs.closeRecordStore();
        rs = null;
        
        // Byte 0, the mode, is not restored here. The 16-bit values are little-endian and read
        // unsigned.
        level = buffer[1];
        posX = (short)((buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8) & 0xFFFF);
        posY = (short)((buffer[4] & 0xFF) + ((buffer[5] & 0xFF) << 8) & 0xFFFF);
        money = ((buffer[6] & 0xFF) + ((buffer[7] & 0xFF) << 8) & 0xFFFF);
        troops = ((buffer[8] & 0xFF) + ((buffer[9] & 0xFF) << 8) & 0xFFFF);
        saveVersion = buffer[10];
        
        partySize = buffer2[0] & 0xFF;
        inventory[0] = (short)(buffer2[1] & 0xFF);
        books[0] = (short)(buffer2[2] & 0xFF);
        
        int bp = 3;
        for (int i=0; (bp<3+partySize); i++,bp++)
        {
          slots[i] = buffer2[bp] & 0xFF;
        }
        // inventory[0] and books[0] are counts, each followed by twice that many bytes. The copies
        // start at index 1 in the arrays allocated by initGame.
        for (int i=1; (bp<3+partySize+2*inventory[0]); i++,bp++)
        {
          inventory[i] = (short)(buffer2[bp] & 0xFF);
        }
        for (int i=1; (bp<3+partySize+2*(inventory[0] + books[0])); i++,bp++)
        {
          books[i] = (short)(buffer2[bp] & 0xFF);
        }
        // Record 4 holds 10 bytes per member: fields 3, 13, 17 and 18 as one byte each, then
        // fields 20..22 as little-endian pairs. slots is already filled at this point, so setField
        // reaches the right rows.
        for (int i=0; (i<partySize); i++)
        {
          setField(i, 3, buffer3[i*10 + 0] & 0xFF);
          setField(i, 13, buffer3[i*10 + 1] & 0xFF);
          setField(i, 17, buffer3[i*10 + 2] & 0xFF);
          setField(i, 18, buffer3[i*10 + 3] & 0xFF);
          // Recomputes derived fields from the restored field 3 first. Fields 20..22 are then
          // replaced with saved values, while 23 and 24 keep the computed ones.
          recalcRow(slots[i], table);
          
          for (int t = 0; t < 3; t++)
          {
            setField(i, 20 + t, (buffer3[i*10 + 4 + 2*t] & 0xFF) + ((buffer3[i*10 + 4 + 2*t + 1] & 0xFF) << 8));
          }
        }
        
      }
    }
    catch (RecordStoreException ex)
    {
    }
    finally
    {
      // rs is nulled after each successful close, so this only closes a store left open by an
      // exception.
      closeStore(rs);
      rs = null;
    }
  }
  
  public static void saveGame(int idx)
  {
    RecordStore rs = null;
    // Writes the layout loadGame reads: record 1 header, record 2 flags, record 3 counts and
    // lists, record 4 member stats. Values are cut to their low 16 bits, so money 70000 is saved
    // as 4464.
    byte[] buffer = new byte[11];
    
    buffer[0] = mode;
    buffer[1] = level;
    buffer[2] = (byte)(posX & 0xFF);
    buffer[3] = (byte)((posX >> 8) & 0xFF);
    buffer[4] = (byte)(posY & 0xFF);
    buffer[5] = (byte)((posY >> 8) & 0xFF);
    buffer[6] = (byte)(money & 0xFF);
    buffer[7] = (byte)((money >> 8) & 0xFF);
    buffer[8] = (byte)(troops & 0xFF);
    buffer[9] = (byte)((troops >> 8) & 0xFF);
    buffer[10] = saveVersion;
    
    byte[] buffer2 = flagBits;
    byte[] buffer3 = new byte[partySize + 2*(inventory[0] + books[0]) + 3];
    buffer3[0] = (byte)partySize;
    buffer3[1] = (byte)inventory[0];
    buffer3[2] = (byte)books[0];
    int bp=3;
    for (int i=0; (bp<3+partySize); i++,bp++)
    {
      buffer3[bp] = (byte)slots[i];
    }
    for (int i=1; (bp<3+partySize+2*inventory[0]); bp++,i++)
    {
      buffer3[bp] = (byte)inventory[i];
    }
    for (int i=1; (bp<3+partySize+2*(inventory[0]+books[0])); bp++,i++)
    {
      buffer3[bp] = (byte)books[i];
    }
    byte[] buffer4 = new byte[partySize*10];
    for (int i=0; (i<partySize); i++)
    {
      // Fields 3, 13, 17 and 18 keep only their low byte and read back as 0..255.
      buffer4[i*10 + 0] = (byte)getField(i, 3);
      buffer4[i*10 + 1] = (byte)getField(i, 13);
      buffer4[i*10 + 2] = (byte)getField(i, 17);
      buffer4[i*10 + 3] = (byte)getField(i, 18);
      for (int t = 0; t < 3; t++)
      {
        int value = getField(i, 20 + t);
        buffer4[i*10 + 4 + 2*t] = (byte)(value & 0xFF);
        buffer4[i*10 + 4 + 2*t + 1] = (byte)((value >> 8) & 0xFF);
      }
    }
    
    try
    {
      // Passing false fails on a missing store. That failure, or setRecord on absent records,
      // falls to the catch, which creates the store and appends the four records. In a newly
      // created store they get ids 1..4.
      rs = RecordStore.openRecordStore(new StringBuffer().append("rcd_").append(idx).toString(), false);
      rs.setRecord(1, buffer, 0, buffer.length);
      rs.setRecord(2, buffer2, 0, buffer2.length);
      rs.setRecord(3, buffer3, 0, buffer3.length);
      rs.setRecord(4, buffer4, 0, buffer4.length);
      rs.closeRecordStore();
      rs = null;
    }
    catch (RecordStoreException ex)
    {
      try
      {
        if (rs != null) rs.closeRecordStore();
        rs = RecordStore.openRecordStore(new StringBuffer().append("rcd_").append(idx).toString(), true);
        rs.addRecord(buffer, 0, buffer.length);
        rs.addRecord(buffer2, 0, buffer2.length);
        rs.addRecord(buffer3, 0, buffer3.length);
        rs.addRecord(buffer4, 0, buffer4.length); 
        rs.closeRecordStore();
        rs = null;
      }
      catch (RecordStoreException ex2)
      {
      }
    }
    finally
    {
      closeStore(rs);
      rs = null;
    }
    buffer = null;
    buffer2 = null;
    buffer3 = null;
    buffer4 = null;
    System.gc();
  }
  
  // Closes a record store left open, if any
  private static void closeStore(RecordStore rs)
  {
    try
    {
      if (rs != null) rs.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {
    }
  }
  
  /**
   * Returns one signed byte of record 1 from store "rcd_" plus record, such as offset 1 for the
   * level, or -1 when the store cannot be read.
   */
  public static int readSaveByte(int record, int offset)
  {
    int result = -1;
    
    RecordStore rs = null;
      try
    {
      rs = RecordStore.openRecordStore(new StringBuffer().append("rcd_").append(record).toString(), false);
      result = rs.getRecord(1)[offset];
      rs.closeRecordStore();
      rs = null;
    }
    catch (RecordStoreException ex)
    {
    }
    finally
    {
      closeStore(rs);
      rs = null;
    }
    return result;
  }
  
  public static int findNextFree(int startIdx)
  {
    // The search starts at startIdx + 1, so -1 searches from the first member.
    for (int i = startIdx + 1; i < partySize; i++)
    {
      if (getField(i, 18) == 0) return i;
    }
    return -1;
  }

  /**
   * Returns the smaller of the member's field 22 and troops: 120 and 80 give 80.
   */
  public static int clampedValue(int inVal)
  {
    int ret = getField(inVal, 22);
    if (troops >= ret)
    {
      return ret;
    }
    return troops;
  }
  
  public static boolean isFlagSet(int num)
  {
    // Flag 10 is byte 1, mask 4.
    return (flagBits[num >>> 3] & (1 << (num & 0x7))) != 0;
  }

  public static void setPosition(int level, int x, int y)
  {
    GameData.level = (byte)level;
    posX = (short)x;
    posY = (short)y;
  }
  
  public static void setFlag(int num, boolean value)
  {
    // Clears the bit before setting it, so false also works. Flag 1 is mirrored into lockFlag.
    flagBits[num >>> 3] &= ~(1 << (num & 0x7));
    flagBits[num >>> 3] |= (value ? 1 : 0) << (num & 0x7);
    lockFlag = num == 1 ? value : lockFlag;
  }

  public static int getField(int num, int field)
  {
    // num is a party index mapped through slots, not a row number.
    return table[slots[num] * 27 + field];
  }
  
  public static void setField(int num, int field, int value)
  {
    table[slots[num] * 27 + field] = (short)value;
  }

  public static void loadMode()
  {
    // 0x6F is 111 = 4*27+3, which is field 3 of row 4.
    mode = (byte)table[0x6F];
  }

  public static void loadStrings()
  {
    // Each text entry goes through parseStrings, so a missing entry leaves its array null.
    characterNames = parseStrings(extractEntry("dc.bin", "sh.bin"));
    mapNames = parseStrings(extractEntry("dc.bin", "sm.bin"));
    skillTexts = parseStrings(extractEntry("dc.bin", "sa.bin"));
    itemTexts = parseStrings(extractEntry("dc.bin", "sw.bin"));
    statusTexts = parseStrings(extractEntry("dc.bin", "sat.bin"));
    System.gc();
  }

  public static Image loadImage(String path)
  {
    Image img = null;

    try
    {
      // Paths are resolved under /res/; any failure returns null.
      img = Image.createImage(new StringBuffer().append("/res/").append(path).toString());
    }
    catch (Exception ex)
    {
    }
    return img;
  }
}
