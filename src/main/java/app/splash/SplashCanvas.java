/*
 * Shows up to four splash images in turn, each centred on black and held about one second, then
 * returns from run. The run loop and the input handlers share frameCounter: a key or pointer press
 * pushes it past the wait limit, so the current image ends early.
 */
package app.splash;

import app.base.FullCanvasBase;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvasBase implements Runnable {
    public int imageIndex;
    public Image splashImage;
    public int frameCounter;

    public static void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception exception) {
        }
    }

    public SplashCanvas() {
        imageIndex = 0;
        frameCounter = 0;
    }

    protected void paint(Graphics g) {
        if (splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            // Anchor 17 is HCENTER plus TOP, so x is the centre column and y is the top that
            // centres the image vertically.
            g.drawImage(splashImage, getWidth() / 2, (getHeight() - splashImage.getHeight()) / 2, 17);
        }
    }

    public void run() {
        do {
            try {
                // The index advances even when loading fails, so exactly four names, /l/0.png to
                // /l/3.png, are tried.
                splashImage = Image.createImage(new StringBuffer().append("/l/").append(imageIndex++).append(".png").toString());
            } catch (Exception exception) {
            }
            if (splashImage != null) {
                repaint();
                serviceRepaints();
                frameCounter = 0;
            }
            // After a reset to 0 this sleeps five times, about one second. A skipped or failed
            // image leaves the counter high, so it sleeps only once.
            do
                sleep(200);
            while (++frameCounter <= 4);
            splashImage = null;
        } while (imageIndex < 4);
    }

    protected void keyPressed(int i) {
        hideNotify();
    }

    protected void pointerPressed(int i, int j) {
        hideNotify();
    }

    // Skips the current splash image
    protected void hideNotify() {
        // Any value above 4 ends the wait loop after its current 200 ms sleep.
        frameCounter = 100;
    }
}
