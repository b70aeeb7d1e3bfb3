/*
 * Connects the game canvas to the MIDlet lifecycle: it shows and starts the game on start, stops
 * it and marks it paused on pause, and saves it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MManicMIDlet extends MIDlet {

    MarbleShooter game = null;
    Display display = null;

    public MManicMIDlet() throws Exception {
        game = new MarbleShooter();
        display = Display.getDisplay(this);
    }

    public void startApp() {
        display.setCurrent(game);

        game.start();
    }

    public void pauseApp() {
        game.stop();
        game.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        game.saveGame();
    }
}
