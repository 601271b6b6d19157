/*
 * MIDlet entry point. The first startApp stores the instance and display and starts a thread that
 * shows the splash screen, then builds the menu and runs it on a 176 by 208 area. exitGame stops
 * the menu, ends the MIDlet and clears the static references, so the display check keeps later
 * startApp calls from starting a second thread.
 */
package rpg;

import app.splash.SplashCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameLet extends MIDlet implements Runnable {
    public static String[] menuItems;
    static GameUi menu;
    public static Display display;
    static GameLet instance;

    public static void startThread() {
        new Thread(instance).start();
    }

    public void destroyApp(boolean bool) {
    }

    public void pauseApp() {
    }

    public static void exitGame() {
        menu.stop();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        menu = null;
    }

    public void run() {
        if (menu == null) {
            SplashCanvas splashcanvas = new SplashCanvas();
            display.setCurrent(splashcanvas);
            // Called directly rather than on its own thread, so this thread blocks until the
            // splash sequence finishes.
            splashcanvas.run();
            menu = new GameUi();
            try {
                menuItems = GameData.parseStrings(StageScene.readResource("/menu.bin"));
                // These steps run in order, and an exception from any of them skips the rest,
                // including menu.run, because the catch is silent.
                ResourceFiles.buildNumber = Integer.parseInt(getAppProperty("APP-BuildNO"));
                menu.setFrameRate(7);
                menu.run(display, 176, 208);
            } catch (Exception exception) {
            }
        }
    }

    public void startApp() {
        if (display == null) {
            instance = this;
            display = Display.getDisplay(this);
            startThread();
        }
    }
}
