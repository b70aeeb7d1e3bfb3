import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the phone starts it, and drives it
 * with the key codes and touches a phone sends; the test paints the frames itself.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    static MManicMIDlet midlet;
    static MarbleShooter game;
    static Graphics screen = null;

    /** Starts the MIDlet; with fresh, from an empty record store as on a new phone. */
    static MarbleShooter start(boolean fresh) throws Exception {
        if (midlet != null) {
            // The old game's thread is stopped before a new MIDlet is started.
            midlet.pauseApp();
            if (fresh) {
                midlet.notifyDestroyed(); // ends without destroyApp, so nothing is saved
            }
        }
        if (fresh) {
            try {
                // There is no store yet on a first start; that exception is ignored.
                RecordStore.deleteRecordStore("mmstate");
            } catch (Exception e) {
            }
        }
        // the classes stay loaded between starts: give back the statics a new VM starts with
        MarbleShooter.mode = 0;
        MarbleShooter.inHighScores = false;
        MarbleShooter.currentShot = null;
        // With the system class loader the MIDlet's classes are the same ones the tests read and
        // set.
        Headless.main(new String[] { "--appclassloader", "system", "MManicMIDlet" });
        midlet = (MManicMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        midlet.pauseApp(); // stops the game's own thread
        // Gives the stopped thread time to end, so only the test paints frames from here on.
        Thread.sleep(100);
        screen = Image.createImage(640, 360).getGraphics();
        return game;
    }

    /** Starts on a new phone and skips the intro into the main menu. */
    static MarbleShooter toMenu() throws Exception {
        start(true);
        key(FIRE);
        frames(30);
        return game;
    }

    /** From the main menu of a new phone, starts a game in the mode GAME MODE shows after the presses. */
    static MarbleShooter newGame(int modePresses) throws Exception {
        toMenu();
        key(UP);
        for (int i = 0; i < modePresses; i++) {
            key(FIRE);
        }
        key(DOWN);
        key(FIRE);
        frames(40);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(screen);
        }
    }

    static void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /** Empties the board and puts marbles of the given kinds at {column, row, kind}. */
    static void board(int[][] marbles) {
        for (int col = 0; col < 14; col++) {
            for (int row = 0; row < 12; row++) {
                game.grid[col][row] = null;
            }
        }
        for (int i = 0; i < marbles.length; i++) {
            game.grid[marbles[i][0]][marbles[i][1]] = new Creature(marbles[i][0], marbles[i][1], marbles[i][2]);
        }
    }

    /** Shoots the current marble, set to kind, at the aim angle and plays until the shot has landed. */
    static void shoot(int kind, double angle) {
        MarbleShooter.currentMarble.kind = kind;
        game.aimAngle = angle;
        key(UP);
        frames(1);
        // Gives up after 200 frames even if the game is not waiting for a shot yet, so callers
        // check the result.
        for (int i = 0; i < 200 && !game.awaitingShot; i++) {
            frames(1);
        }
    }

    /**
     * A negative kind counts every marble.
     */
    static int count(int kind) {
        int n = 0;
        for (int col = 0; col < 14; col++) {
            for (int row = 0; row < 12; row++) {
                if (game.grid[col][row] != null && (kind < 0 || game.grid[col][row].kind == kind)) {
                    n++;
                }
            }
        }
        return n;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
