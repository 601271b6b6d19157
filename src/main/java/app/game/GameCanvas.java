package app.game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.base.FullCanvasBase;

/**Generic game class*/
public abstract class GameCanvas extends FullCanvasBase implements EventListener {
  /**Event queue/buffer*/
  protected IntQueue events;
  /**Frame rate*/
  protected int frameRate;
  /**Frame delay*/
  protected int frameDelay;
  /**Current Frame Per Second*/
  protected int fpsCount;
  /**Game canvas stopped*/
  protected boolean stopped;
  /**Display*/
  public Display display;
  /**Screen width. Initialized when update thread starts.*/
  public int screenWidth;
  /**Screen height. Initialized when update thread starts.*/
  public int screenHeight;
  /**Random number generator*/
  public static final Random random = new Random(System.currentTimeMillis());
  /**Menu event*/
  public static final int EVENT_MENU = 101;
  /**Game event*/
  public static final int EVENT_GAME = 102;
  /**Key code mapping*/
  protected int[][] keyCodes;
  /**Game action code mapping */
  protected int[] gameActionCodes;

  /**Update canvas values*/
  protected abstract void update(long time);

  /**Pause canvas*/
  public abstract void pause();

  /**Resume canvas*/
  public abstract void resume();

  /**Is the canvas running*/
  public abstract boolean isRunning();

  /**Initialise canvas*/
  protected void init() throws IOException {}

  /**Stop the canvas*/
  public void stop() {
    stopped = true;
  }

  /**Build event type
  @param type Event type (8 bits)
  @param arg1 First event parameter (12 bits)
  @param arg2 Second event parameter (12 bits)*/
  public int packEvent(int type, int arg1, int arg2) {
    // Type goes in bits 0-7, arg1 in bits 8-19 and arg2 in bits 20-31. For example, packEvent(3,
    // 10, 20) = 3 | 10<<8 | 20<<20.
    return type&0xff | ((arg1&0xfff) << 8) | ((arg2&0xfff) << 20);
  }

  /**Set frame rate<br/>
  If the frame rate is negative, the update code will only execute events.*/
  public void setFrameRate(int fps) {
    frameRate = fps;
    // For example, 20 fps gives 50 ms. 0 gives no wait. A negative rate polls events every 50 ms
    // without calling update.
    frameDelay = fps < 0 ? 50 : (fps == 0 ? 0 : 1000/fps);
  }

  /**Get set frame rate*/
  public int getFrameRate() {
    return frameRate;
  }

  /**Get current frame rate*/
  public int getFps() {
    return fpsCount;
  }

  /**Process an event pushed by the canvas event listener*/
  protected final void processEvents() {
    int ev;
    // A popped 0 means the queue is empty, so an event that packs to 0 is never handled.
    while (!stopped && (ev = events.pop()) != 0)
      handleEvent(ev&0xff, (ev<<12)>>20, ev>>20, this);
  }

  public void run(Display display, int w, int h) throws IOException {
    screenWidth = w;
    screenHeight = h;
    // The queue is created before init(), so init and the input callbacks can already push to it.
    events = new IntQueue(16);
    init();
    display.setCurrent(this); // Show game screen
    
    long time = System.currentTimeMillis();
    long tmpTime = time;
    int l = 0;
    int skip = 0;

    while (!stopped) {
      processEvents();

      // No update after a partial 50 ms wait. The frame runs only once its full delay has passed.
      if (frameRate >= 0 && skip == 0) {
        update(time);
        l++;
      }
        
      // Keep track of time
      long newTime = System.currentTimeMillis();
      // FPS count
      if (newTime-tmpTime >= 1000) {
        fpsCount = l;
        l = 0;
        tmpTime = newTime;
      }
      // Wait for next frame
      if (frameDelay > 0) {
        // q is the time left until this frame's delay has passed since the last frame started.
        int q = max(0, frameDelay-(int)(newTime-time));
        // Long waits are split into 50 ms sleeps so events keep being processed. For example, 5
        // fps gives a 200 ms delay slept in 50 ms steps. time is left unchanged so q keeps
        // shrinking.
        if (q > 50) {
          sleep(50);
          skip = 1;
          continue;
        }

        sleep(q);
        // The next frame is timed from the planned wake-up rather than the actual one.
        time = newTime+q;
      }
      skip = 0;
    }
  }

  protected void keyPressed(int keyCode) {
    // push returns false when the queue is full, and the event is dropped.
    events.push(packEvent(1, keyCode, 0));
  }

  protected void keyReleased(int keyCode) {
    events.push(packEvent(2, keyCode, 0));
  }

  protected void pointerPressed(int x, int y) {
    events.push(packEvent(3, x, y));
  }

  protected void pointerDragged(int x, int y) {
    events.push(packEvent(4, x, y));
  }

  protected void pointerReleased(int x, int y) {
    events.push(packEvent(5, x, y));
  }

  protected void hideNotify() {
    if (isRunning()) pause();
  }

  /**Sleep current thread
  @param t Time in ms*/
  public static final void sleep(int t) {
    try {
      Thread.sleep(t);
    } catch (InterruptedException e) {}
  }

  /**Load a file as an image
  @param res Resource filename. If the first character is not '/', the filename is prefixed
  with "/res/".*/
  public static final Image loadImage(String res) {
    try {
      // res must not be empty, because charAt(0) would throw.
      if (res.charAt(0) != '/') res = "/res/"+res;
      return Image.createImage(res);
    } catch (IOException ioe) {
      System.out.println("Can't load image \""+res+"\"");
    }
    // Callers get null when the image cannot be loaded.
    return null;
  }

  /**Check if two recangles are intersecting*/
  public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2,
      int w2, int h2) {
    // Edges that only touch do not count. For example, x1=0, w1=10, x2=10 gives false.
    return x1+w1 > x2 && x2+w2 > x1 && y1+h1 > y2 && y2+h2 > y1;
  }

  /**Minimum of two values*/
  public static final int min(int a, int b) {
    return a < b ? a : b;
  }

  /**Maximum of two values*/
  public static final int max(int a, int b) {
    return a > b ? a : b;
  }

  /**Absolute value*/
  public static final int abs(int a) {
    return a > 0 ? a : -a;
  }

  /**Forces a value into range
  @param x Initial value
  @param d Offset added to the initial value
  @param min Min value
  @param max Max value
  @return Restricted value*/
  public static final int clamp(int x, int d, int min, int max) {
    return max(min, min(x+d, max));
  }

  /**Generates a random number within a given interval
  @param min Interval starting value
  @param max Interval ending value
  @return Random number in [min, max]*/
  public static final int randomRange(int min, int max) {
    if (min > max) {
      int t = min;
      min = max;
      max = t;
    }

    // The mask keeps the value non-negative. Both bounds are inclusive, and they are swapped if
    // given in reverse.
    return min +
      (random.nextInt() & 0x7fffffff) % (max+1-min);
  }

  /**Set game key code mapping*/
  public final void setKeyMap(int[][] k, int[] ac) {
    keyCodes = k;
    gameActionCodes = ac;
  }

  /**Translate a key code into a game action key<br/>
  All rows of the key code array are searched for the key code; the column index of a
  match selects the returned game action code. A negative key code that is not found is
  searched again as its game action.
  @param keyCode Key code to translate*/
  public int translateKey(int keyCode) {
    if (keyCodes == null || gameActionCodes == null) return keyCode;
    boolean undo = true;
    // The game action is taken from the original key code, before any retry.
    int gameAction = getGameAction(keyCode);
    for (;;) {
      for (int i = 0;i<keyCodes.length;i++) {
        int[] code = keyCodes[i];
        for (int j = 0;j<code.length;j++)
          if (code[j] != 0 && code[j] == keyCode) return gameActionCodes[j];
      }
      // Retry once with the game action of a negative key code
      if (!undo || keyCode > 0) return keyCode;
      undo = false;
      // If there is no usable game action, the negative key code is returned unchanged.
      if (gameAction <= 0) break;
      keyCode = gameAction;
    }
    return keyCode;
  }

  public abstract int handleEvent(int type, int arg1, int arg2, Object source);
}
