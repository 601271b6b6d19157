package rpg;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;

/**
 * The running game with its loop held: a test presses keys into GameController and plays frames
 * through updateStates and the canvas's paint, as the loop does.
 */
public class Phone {
    /**
     * Frames paint into this off-screen 176×208 image, so paint runs as on the phone with no
     * display shown.
     */
    static final Graphics screen = Image.createImage(176, 208).getGraphics();

    static {
        // Waits up to 30 s for the menu to exist and the title (state 5) to show, and throws
        // rather than letting every test hang.
        long end = System.currentTimeMillis() + 30000;
        while (GameLet.menu == null || GameController.state != 5) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the title never showed");
            sleep(50);
        }
        // Holds the game's own loop, so only frames() moves the game from here on.
        GameLet.menu.setFrameRate(-1);
        sleep(400);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameController.updateStates(0);
            GameLet.menu.paint(screen);
        }
    }

    /** A key held for one frame; arrows and FIRE by their game action, soft keys by their code. */
    static void press(int key) {
        // Negative values pass through as soft key codes; anything else is a game action turned
        // into this canvas's key code.
        int code = key < 0 ? key : GameLet.menu.getKeyCode(key);
        GameController.keyPressed(code);
        // The key is released only after one frame, so the game sees it held.
        frames(1);
        GameController.keyReleased(code);
    }

    /** Steps on the map, each played out; stops when a script or a battle takes over. */
    static void walk(int arrow, int steps) {
        // Each step is 7 frames: one press, then 6 to play it out; leaving state 1 ends the walk
        // early.
        for (int i = 0; i < steps && GameController.state == 1; i++) {
            press(arrow);
            frames(6);
        }
    }

    /** Steps on the field, retreating from the random battles met on the way. */
    static void stride(int arrow, int steps) {
        for (int i = 0; i < steps; i++) {
            walk(arrow, 1);
            // Every command is three Right presses then FIRE; with no battle this does nothing.
            fight(3, 1);
            frames(2);
        }
    }

    /** FIRE through dialogue and notices until the map is back. */
    static void talk() {
        press(Canvas.FIRE);
        // At most 300 frames; FIRE is pressed again only in the StageScene modes listed, and other
        // modes just play.
        for (int i = 0; i < 300 && GameController.state != 1; i++) {
            frames(1);
            if (StageScene.mode == 1 || StageScene.mode >= 20 && StageScene.mode <= 24 || StageScene.mode == 101) {
                press(Canvas.FIRE);
            }
        }
    }

    static int tileX() {
        // 16-pixel tiles: a left edge of 80 is tile 5.
        return StageScene.player.getLeftEdge() / 16;
    }

    static int tileY() {
        return StageScene.player.getTopEdge() / 16;
    }

    static boolean blocked(int x, int y) {
        // Row-major grid with negative tiles blocking; x and y must lie on the map.
        return TileMap.tileGrid[x + y * TileMap.mapCols] < 0;
    }

    /** Back to the title, which also resets the tables and flags. */
    static void title() {
        // Seed 7 makes random battles and rolls repeat from test to test.
        GameCanvas.random.setSeed(7);
        GameController.setState(5);
        frames(1);
    }

    /** From the title: a new game, its intro played through. */
    static void newGame() {
        title();
        press(Canvas.FIRE);
        for (int i = 0; i < 40 && GameController.state != 2; i++) {
            frames(1);
        }
        talk();
    }

    /** A new game, the elder asked, and out through the east gate to the field. */
    static void toField() {
        newGame();
        walk(Canvas.UP, 1);
        walk(Canvas.LEFT, 4);
        talk();
        walk(Canvas.DOWN, 3);
        walk(Canvas.RIGHT, 8);
        for (int i = 0; i < 60 && GameController.state != 1; i++) {
            frames(1);
        }
    }

    /** FIRE at someone who starts a battle, and FIRE past the words before it. */
    static void challenge() {
        press(Canvas.FIRE);
        frames(1);
        press(Canvas.FIRE);
        frames(2);
    }

    /** On the field, along the road to the bandit chief, leaving the random battles on the way. */
    static void toChief() {
        toField();
        stride(Canvas.RIGHT, 11);
        challenge();
    }

    static int battleState() {
        return ((Integer) battleField("state")).intValue();
    }

    /** The battle's places: 0-2 the members, 3-5 their shields, 6-8 the enemies, 9-11 theirs. */
    static int[] battleSlots() {
        return (int[]) battleField("slots");
    }

    /**
     * Reads a private static field of BattleScene; any failure comes back unchecked.
     */
    private static Object battleField(String name) {
        try {
            Field f = BattleScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One round of a battle: every member given the same command, then played until the next. */
    static void round(int rights, int fires) {
        while (battleState() == 1) {
            for (int r = 0; r < rights; r++) press(Canvas.RIGHT);
            for (int f = 0; f < fires; f++) press(Canvas.FIRE);
            frames(1);
        }
        playOut();
    }

    /** Plays the round under way out, to the next command input or the battle's end. */
    static void playOut() {
        // Capped at 1000 frames; a battle that has ended (null) stops it at once.
        for (int i = 0; i < 1000 && StageScene.battle != null && battleState() != 1; i++) {
            frames(1);
        }
    }

    /** Plays a battle out, every member given the same command: Right presses, then FIRE presses. */
    static void fight(int rights, int fires) {
        // Capped at 5000 frames so a battle that never ends cannot hang the test.
        for (int i = 0; i < 5000 && StageScene.battle != null; i++) {
            if (battleState() == 1) {
                for (int r = 0; r < rights; r++) press(Canvas.RIGHT);
                for (int f = 0; f < fires; f++) press(Canvas.FIRE);
            }
            frames(1);
        }
    }
}
