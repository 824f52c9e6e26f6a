import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point — starts the application and gives a dedicated
 * thread to the game loop. Also holds a reference to itself so any
 * code can reach the running Display.
 */
public class SevenDays extends MIDlet implements Runnable {

    public static MIDlet midlet = null;

    /** Called when the MIDlet starts or resumes from the pause state. */
    public final void startApp() {
        // startApp runs again after each resume. The null check keeps init and the game thread to
        // the first start.
        if (midlet == null) {
            midlet = this;
            DisplayConfig.init();
            Thread thread = new Thread(this);
            thread.start();
        }
        DisplayConfig.show();
    }

    /** Called when the MIDlet is paused. */
    public final void pauseApp() {
    }

    /** Called when the MIDlet is terminated. */
    public final void destroyApp(boolean unconditional) {
    }

    /** Entry point of the game thread — runs the game, then exits. */
    public final void run() {
        try {
            // Any exception ends the game silently. The MIDlet is then destroyed either way.
            new IntroScreen().run();
        } catch (Exception exception) {
        }
        // Cleared before notifyDestroyed so a later startApp would initialise again.
        midlet = null;
        notifyDestroyed();
    }

}
