/*
 * Provides three kinds of modal screen, chosen by the constructor: a still picture or title (mode
 * 0), scrolling credits (mode 1) and a boxed list menu (mode 2). runModal registers the screen for
 * display and then loops at a fixed pace. Each pass repaints, until a flag set by keyPressed or
 * paint ends the loop, and the screen is then unregistered. The flags finished, selectionMade and
 * itemsDirty are shared by the key handler, paint and that loop. The border phase is static and
 * shared by every instance, so the pulsing border continues from one screen to the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {
  private int mode;
  private Image background;
  private String title;
  private int backColor;
  private boolean showBorder;
  private static int borderPhase = 0;
  private static int borderStep  = 1;
  private int scrollLimit;
  private int startY;
  private int creditY;
  private int scrollDir;
  private int itemCount;
  private String[] items;
  private int menuX;
  private int menuY;
  private int menuWidth;
  private int menuHeight;
  private int selectedIndex;
  private boolean fadingIn;
  private int fadeDuration;
  private boolean selectionMade;
  private boolean redrawCursor;
  private Stopwatch timer;
  private boolean finished;
  private boolean shown;
  private boolean itemsDirty;

  public MenuScreen(String bgImage, String titleText, int bgColor, boolean drawBorder) throws Exception {
    mode = 0;
    if (bgImage != null) {
      background = Image.createImage(bgImage);
    }
    title = titleText;
    backColor = bgColor;
    showBorder = drawBorder;
    timer = new Stopwatch();
    new Random();
  }

  public MenuScreen() throws Exception {
    mode = 1;
    startY = DisplayConfig.height / 2;
    // With a screen height of 208, credits start at y 104 and can scroll up as far as y -554.
    scrollLimit = -(450 + DisplayConfig.height / 2);
    showBorder = false;
    timer = new Stopwatch();
    background = Image.createImage("/Credits.png");
  }

  public MenuScreen(int itemCount, int msgBase, boolean drawBorder) {
    mode = 2;
    showBorder = drawBorder;
    timer = new Stopwatch();
    this.itemCount = itemCount;
    items = new String[itemCount];
    for (int i = 0; i < itemCount; i++) {
      items[i] = TextRenderer.getMessage(msgBase + i);
    }
    int longest = 0;
    for (int i = 0; i < itemCount; i++) {
      if (items[i].length() > longest) {
        longest = items[i].length();
      }
    }
    // Each character is counted as 6 pixels wide, with three extra characters of margin, and each
    // row as 12 pixels plus 4 in total; six items whose longest has 10 characters give a 78 by 76
    // box.
    menuWidth  = (longest + 3) * 6;
    menuHeight = itemCount * 12 + 4;
    menuX = DisplayConfig.width  / 2 - menuWidth  / 2;
    menuY = DisplayConfig.height / 2 - menuHeight / 2;
    // The fade-in time in milliseconds scales with box height over screen width: a 76-pixel box on
    // a 176-wide screen gives 30400 / 176 = 172.
    fadeDuration = menuHeight * 400 / DisplayConfig.width;
  }

  public final void dispose() {
    clearScreen();
    background = null;
    title = null;
  }

  /**
   * The parameter matters only in mode 0, where 1 waits for a key and any other value returns
   * after a single resumeScreen call; mode 2 returns the chosen index, and the other modes return
   * 0.
   */
  public final int runModal(int mode) {
    switch (this.mode) {
      case 0:
        shown = false;
        finished = false;
        showScreen();
        resumeScreen();
        if (mode == 1) {
          do {
            timer.start();
            pauseScreen();
            timer.waitRemaining(150L);
          } while (!finished);
        }
        break;
      case 1:
        creditY = startY;
        scrollDir = -1;
        finished = false;
        showScreen();
        do {
          timer.start();
          resumeScreen();
          timer.waitRemaining(125L);
          // The cast happens before the division, so only whole 125 ms periods count: a pass that
          // took 260 ms moves the text 2 × scrollDir pixels.
          creditY += (int) timer.elapsed() / 125 * scrollDir;
          if (creditY > startY) {
            creditY = startY;
          }
          if (creditY < scrollLimit) {
            creditY = scrollLimit;
          }
        } while (!finished);
        break;
      case 2:
        fadingIn = true;
        itemsDirty = true;
        selectedIndex = 0;
        selectionMade = false;
        showScreen();
        // paint sizes the fade box from this timer, so it must start before the first repaint.
        timer.start();
        Stopwatch fadeTimer = new Stopwatch();
        // Repaints every 125 ms until paint has drawn the full list, which clears itemsDirty once
        // the fade is over.
        do {
          fadeTimer.start();
          resumeScreen();
          fadeTimer.waitRemaining(125L);
        } while (itemsDirty);
        // Each 250 ms pass makes paint either draw or erase the cursor, so it blinks until
        // keyPressed sets selectionMade.
        do {
          timer.start();
          resumeScreen();
          timer.waitRemaining(250L);
        } while (!selectionMade);
        clearScreen();
        return selectedIndex;
    }
    clearScreen();
    return 0;
  }

  protected final void paint(Graphics g, boolean fullRepaint) {
    switch (mode) {
      case 0:
        // With no background the screen is painted once; later repaints that are not full keep
        // what is already on screen.
        if (shown && !fullRepaint && background == null) {
          break;
        }
        g.setColor(backColor);
        g.fillRect(0, 0, DisplayConfig.width, DisplayConfig.height);
        if (background != null) {
          g.drawImage(background, DisplayConfig.width / 2, DisplayConfig.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (title != null) {
          TextRenderer.drawText(g, DisplayConfig.width / 2, DisplayConfig.height / 2, 4, 4, 1, title);
        }
        // Marks the screen as drawn, so keyPressed may now end it.
        shown = true;
        break;
      case 1:
        g.drawImage(background, DisplayConfig.width / 2, DisplayConfig.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.drawMessage(g, DisplayConfig.width / 2, creditY, 4, 4, 0, 13);
        TextRenderer.drawMessage(g, DisplayConfig.width / 2,
          creditY + DisplayConfig.height * 3 / 4, 4, 2, 1, 14);
        // When creditY reaches scrollLimit, this last message lands at half the screen height.
        TextRenderer.drawMessage(g, DisplayConfig.width / 2,
          creditY - scrollLimit + DisplayConfig.height / 2, 4, 4, 1, 15);
        break;
      case 2:
        if (fullRepaint) {
          g.setColor(0);
          g.fillRect(0, 0, DisplayConfig.width, DisplayConfig.height);
        }
        if (fadingIn) {
          int elapsed = (int) timer.elapsed();
          // The box grows linearly with elapsed time: 86 ms into a 172 ms fade gives 39 by 38 for
          // a 78 by 76 menu.
          int boxW = elapsed * menuWidth  / fadeDuration;
          int boxH = elapsed * menuHeight / fadeDuration;
          if (elapsed >= fadeDuration) {
            boxW = menuWidth;
            boxH = menuHeight;
            fadingIn = false;
          }
          int fx = (DisplayConfig.width  - boxW) / 2;
          int fy = (DisplayConfig.height - boxH) / 2;
          g.setColor(0);
          g.fillRect(fx, fy, boxW, boxH);
          g.setColor(13545592);
          g.drawRect(fx, fy, boxW, boxH);
          break;
        }
        int textStartY = menuY + 2;
        int cellH = 12;
        if (itemsDirty || fullRepaint) {
          g.setColor(13545592);
          g.drawRect(menuX + 2, menuY - 1, menuWidth - 4, menuHeight + 2);
          g.setColor(0);
          g.fillRect(menuX, menuY, menuWidth, menuHeight);
          g.setColor(13545592);
          g.drawRect(menuX, menuY, menuWidth, menuHeight);
          for (int i = 0; i < itemCount; i++) {
            TextRenderer.drawText(g, DisplayConfig.width / 2,
              textStartY + i * cellH + cellH / 6, 4, 2, 1, items[i]);
          }
          itemsDirty = false;
          redrawCursor = true;
        }
        // Every cell outline is redrawn in colour 0 on each pass, so only the highlight drawn
        // below stays visible.
        g.setColor(0);
        for (int i = 0; i < itemCount; i++) {
          g.drawRect(menuX + 2, textStartY + i * cellH, menuWidth - 4, cellH);
        }
        // redrawCursor flips on each paint, which makes the cursor blink; a key press sets it, so
        // the new position shows on the next pass.
        if (redrawCursor) {
          g.setColor(162, 135, 69);
          g.drawRect(menuX + 2, textStartY + selectedIndex * cellH, menuWidth - 4, cellH);
          redrawCursor = false;
          break;
        }
        redrawCursor = true;
        break;
    }
    if (showBorder) {
      // borderPhase runs from 0 to 10 and back, and borderStep reverses at each end.
      if ((borderPhase += borderStep) == 0 || borderPhase == 10) {
        borderStep = -borderStep;
      }
      // Multiplying and then masking keeps only the bits of the constant: at phase 5, 16711680 × 5
      // / 10 = 8355840, which masks to 8323072.
      g.setColor(16711680 * borderPhase / 10 & 16711680);
      g.drawRect(0, 0, DisplayConfig.width - 1, DisplayConfig.height - 1);
    }
  }

  protected final void keyPressed(int keyCode) {
    switch (mode) {
      case 0:
        // A key closes the screen only after it has been painted once, so presses made before it
        // appears are ignored.
        if ((keyCode == 8 || keyCode == 65280) && shown) {
          finished = true;
        }
        return;
      case 1:
        switch (keyCode) {
          case 1:
            // Speed runs from -3 to 3 and skips 0, so at 1 this key goes straight to -1 and the
            // direction reverses.
            if (scrollDir > -3) {
              scrollDir--;
            }
            if (scrollDir == 0) {
              scrollDir = -1;
            }
            break;
          case 6:
            if (scrollDir < 3) {
              scrollDir++;
            }
            if (scrollDir == 0) {
              scrollDir = 1;
            }
            break;
          case 8:
          case 65280:
            finished = true;
            break;
        }
        break;
      case 2:
        break;
      default:
        return;
    }
    // Both the credits and list modes reach this part; keys are ignored while itemsDirty is set,
    // which in the list covers the fade-in.
    if (itemsDirty) {
      return;
    }
    switch (keyCode) {
      case 1:
        // The index wraps: moving before 0 selects the last item, and moving past the last selects
        // 0.
        if (--selectedIndex < 0) {
          selectedIndex = itemCount - 1;
        }
        redrawCursor = true;
        return;
      case 6:
        if (++selectedIndex == itemCount) {
          selectedIndex = 0;
        }
        redrawCursor = true;
        return;
      case 8:
      case 65280:
        selectionMade = true;
        return;
      default:
        return;
    }
  }

  protected final void keyReleased(int keyCode) {}
}
