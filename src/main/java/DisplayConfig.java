import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton-like wrapper around the device's {@link FullCanvas}.
 *
 * Sits between the logical game handler ({@link Screen}) and the display:
 * forwards painting requests, converts hardware key codes to the project's internal codes,
 * and provides a way to wait until a repaint has completed.
 */
public final class DisplayConfig extends FullCanvas implements Runnable {

    /** Canvas instance. */
    private static DisplayConfig instance = null;

    /** Dimensions of display. */
    public static int width, height;

    /** Input and rendering handler. */
    private static Screen handler;

    /** Whether the surface needs to be repainted from scratch. */
    private static boolean needsRedraw;

    /** Set while waiting for a scheduled repaint to finish. */
    private static volatile boolean busy;

    /** Initializes the singleton canvas and caches physical screen dimensions. */
    public static final void init() {
        // Must run before show, refresh or waitForFrame, which all use instance without a null
        // check.
        instance = new DisplayConfig();
        width = instance.getWidth();
        height = instance.getHeight();
        needsRedraw = true;
        busy = false;
    }

    /** Makes the drawing surface the active display widget. */
    public static final void show() {
        // Needs SevenDays.midlet to be set already. startApp assigns it before calling init and
        // show.
        Display.getDisplay(SevenDays.midlet).setCurrent(instance);
    }

    /** Switches the logical input handler. */
    public static final void setHandler(Screen newHandler) {
        handler = newHandler;
    }

    /** Schedules the surface to be repainted. */
    public static final void refresh() {
        instance.repaint();
    }

    /**
     * Blocks execution until a repaint cycle completes.
     * Sets the busy flag, schedules a repaint and a serial callback, and spins until the callback clears the flag.
     */
    public static final void waitForFrame() {
        // busy is volatile so that run, called on the display's event thread, is seen by this
        // spinning thread.
        busy = true;
        instance.repaint();
        // callSerially queues run to follow the repaint just requested, so busy clears only after
        // that paint has been serviced. Calling this from the event thread itself would spin
        // forever, because run could never be dispatched.
        Display.getDisplay(SevenDays.midlet).callSerially(instance);
        do {
            System.currentTimeMillis();
        } while (busy);
    }

    /** Updates cached screen dimensions when the orientation or layout changes. */
    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    /** Flags a full redraw whenever the canvas regains visibility. */
    public final void showNotify() {
        // The canvas may have been covered while hidden, so the next paint must redraw everything.
        needsRedraw = true;
    }

    /** Called by the system after all pending paints have completed. */
    public final void run() {
        busy = false;
    }

    /** Forwards the repaint request to the current handler. */
    public final void paint(Graphics graphics) {
        if (handler != null) {
            handler.paint(graphics, needsRedraw);
            // Cleared only when a handler consumed the flag. A full-redraw request made with no
            // handler is kept for the first handler that paints.
            needsRedraw = false;
        }
    }

    /** Forwards the key press event after translating the raw platform keycode. */
    public final void keyPressed(int key) {
        if (handler != null)
            handler.keyPressed(mapKey(key));
    }

    /** Forwards the key release event after translating the raw platform keycode. */
    public final void keyReleased(int key) {
        if (handler != null)
            handler.keyReleased(mapKey(key));
    }

    /** Translates a hardware key code into the internal key codes used by this project. */
    private int mapKey(int key) {
        switch (key) {
        // Keypad digits → dedicated codes.
        case Canvas.KEY_NUM0:
            key = 65286;
            break;
        case Canvas.KEY_NUM1:
            key = 65281;
            break;
        // Keypad 2, 4, 6, 8 and 5 map to the same codes as the UP, LEFT, RIGHT, DOWN and FIRE game
        // actions below, so keypad and direction keys act the same.
        case Canvas.KEY_NUM2:
            key = 1;
            break;
        case Canvas.KEY_NUM3:
            key = 65282;
            break;
        case Canvas.KEY_NUM4:
            key = 2;
            break;
        case Canvas.KEY_NUM5:
            key = 8;
            break;
        case Canvas.KEY_NUM6:
            key = 5;
            break;
        case Canvas.KEY_NUM7:
            key = 65283;
            break;
        case Canvas.KEY_NUM8:
            key = 6;
            break;
        case Canvas.KEY_NUM9:
            key = 65284;
            break;
        // Star and pound keep their raw codes.
        case Canvas.KEY_STAR:
        case Canvas.KEY_POUND:
            break;
        // Platform-specific function keys (soft keys) → project key.
        case -6:
            // Both soft keys deliver the same code as unmapped keys, so handlers cannot tell them
            // apart.
            key = 65280;
            break;
        case -7:
            key = 65280;
            break;
        default:
            // Anything else still provides a game action; fall back to a supported gameplay
            // action or the generic 65280 code.
            switch (getGameAction(key)) {
            case Canvas.UP:
                key = 1;
                break;
            case Canvas.DOWN:
                key = 6;
                break;
            case Canvas.LEFT:
                key = 2;
                break;
            case Canvas.RIGHT:
                key = 5;
                break;
            case Canvas.FIRE:
            case Canvas.GAME_A:
            case Canvas.GAME_B:
            case Canvas.GAME_C:
            case Canvas.GAME_D:
                key = 8;
                break;
            default:
                key = 65280;
                break;
            }
        }
        return key;
    }

}
