/*
 * Holds shared UI commands, images and scroll values as statics. It also loads the two bundled
 * data archives that GameData.extractEntry reads as dataFiles[0] and dataFiles[1].
 */
package rpg;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ResourceFiles implements CommandListener
{
  public static int frameIndex = 0;
  public static Command cancelCommand;
  public static int offsetY;
  public static Command helpCommand;
  public static Command okCommand;
  public static Command backCommand;
  public static int[] widths;
  public static Image icons;
  public static int scrollY;
  public static Command exitCommand;
  public static Image portraits;
  public static int scrollX;
  public static int buildNumber;
  public static Image iconImage;
  public static byte[][] dataFiles;
  
  public void commandAction(Command c, Displayable d)
  {
  }
  
  public static void loadDataFiles()
  {
    dataFiles = new byte[2][];
    
    try
    {
      InputStream is = dataFiles.getClass().getResourceAsStream("/data/dc.bin");
      // Each archive goes into a buffer of fixed length that readFully is asked to fill.
      dataFiles[0] = new byte[16269];
      StageScene.readFully(is, dataFiles[0]);
      is.close();
      
      is = dataFiles.getClass().getResourceAsStream("/data/dd.bin");
      dataFiles[1] = new byte[25732];
      StageScene.readFully(is, dataFiles[1]);
      is.close();
      is = null;
    }
    catch (IOException ex)
    {
      // On an IOException no archive is kept, so GameData.extractEntry has nothing to read.
      dataFiles = null;
    }
  }
  
  public static void onHide()
  {
  }
  
  public void onClose()
  {
  }
}
