/*
 * Checks that choosing the title's last entry ends the MIDlet. The test finds the thread whose
 * stack holds GameCanvas.run and lets that loop run again. It then sends UP, which wraps the mark
 * to the last entry, and FIRE through the emulator's display, each held and released with pauses
 * so the running loop sees them.
 */
package rpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@RunWith(PhoneRunner.class)
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndItsGameLoop() throws Exception {
        Phone.title();
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("app.game.GameCanvas") && e.getMethodName().equals("run")) loop = t;
            }
        }
        assertNotNull(loop);
        // Phone holds the loop at -1; running it at seven frames a second lets it handle the keys
        // and reach the exit.
        GameLet.menu.setFrameRate(7);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int action : new int[] {Canvas.UP, Canvas.FIRE}) {
            int code = GameLet.menu.getKeyCode(action);
            keys.keyPressed(code);
            Phone.sleep(300);
            keys.keyReleased(code);
            Phone.sleep(300);
        }
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(GameLet.instance);
    }
}
