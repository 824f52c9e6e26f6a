/*
 * Base for modal screens: subclasses paint and handle keys, and use these helpers to register with
 * DisplayConfig, unregister, and pace repaints.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
  protected final void showScreen() {
    DisplayConfig.setHandler(this);
  }

  protected final void clearScreen() {
    DisplayConfig.setHandler(null);
  }

  protected final void pauseScreen() {
    DisplayConfig.refresh();
  }

  protected final void resumeScreen() {
    DisplayConfig.waitForFrame();
  }

  abstract void paint(Graphics g, boolean fullRepaint);

  abstract void keyPressed(int keyCode);

  abstract void keyReleased(int keyCode);
}
