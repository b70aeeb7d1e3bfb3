/*
 * The start: opens MicroEmulator's phone window (org.microemu.app.Main) with the given
 * arguments. MicroEmulator 2.0.4 leaves by System.exit without ending the MIDlet; as a phone
 * does, this ends it with destroyApp when the window goes (File > Exit), so the game saves.
 * Run by the README's start command: java -cp <microemulator jar> src/start/PhoneWindow.java ...
 */
public class PhoneWindow {

    /**
     * The hook is added before Main.main opens the window, so it is in place when File > Exit
     * calls System.exit.
     */
    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                org.microemu.app.Common.dispose();
            }
        });
        org.microemu.app.Main.main(args);
    }
}
