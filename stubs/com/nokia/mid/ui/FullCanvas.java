/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves:
 * a MIDP 2.0 Canvas in full-screen mode, holding only what DisplayConfig uses.
 *
 * MicroEmulator, the host, makes a MIDlet's Display on its first use and without a lock: when
 * the game thread asks for it while startApp shows this canvas, two are made and the canvas
 * may be current in the one that is dropped, leaving the screen blank for good. The canvas is
 * made in startApp, before the game thread starts, so it asks for the Display there. (Under
 * MicroEmulator's own MIDlet class loader, MIDlet classes see a bridge with no MIDlet in it:
 * the game runs with the system class loader.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            // Unlike Nokia's FullCanvas, which leaves the Display alone, this stub fetches the
            // MIDlet's Display, so it is made before the game thread asks.
            Display.getDisplay(midlet);
        }
    }
}
