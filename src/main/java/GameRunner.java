/*
 * Runs the days one after another: each pass builds an Arena for the saved day, shows its
 * messages, then plays frames until the day is won, lost or left. The SaveData is written back as
 * play goes on and is read again by paint and the key handlers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game: the seven days, each with its story, its play and its end,
 * from the saved day until the player leaves, dies or saves the city.
 */
public final class GameRunner extends Screen {
  private static final int DAYS = 7;
  private static final int CHARACTERS = 3;
  private static final long FRAME_TIME = 100L;
  private static final int STATUS_HEIGHT = 10;
  /**
   * A fourth result next to Arena's PLAYING, WON and LOST (0 to 2); play returns it when the pause
   * menu's second item is chosen.
   */
  private static final int LEFT = 3;

  Arena arena;
  private SaveData data;
  private boolean paused;

  /** Plays from the saved day; writes the day, character and health reached back into the data. */
  public final void start(SaveData data) throws Exception {
    this.data = data;
    while (true) {
      arena = new Arena(data.level, data.character, data.health,
        DisplayConfig.width, DisplayConfig.height - STATUS_HEIGHT);
      showMessage(5 + data.level);
      showMessage(36 + data.level);
      showMessages(arena.introMessages);
      int result = play();
      // Health is saved before the result is checked, so leaving in the middle of a day keeps the
      // health reached.
      data.health = arena.player.health;
      if (result == LEFT) {
        return;
      }
      if (result == Arena.LOST) {
        showMessage(35);
        showMessage(65);
        // A loss keeps the day but puts back a fresh SaveData's health.
        SaveData newGame = new SaveData();
        newGame.resetDefaults();
        data.health = newGame.health;
        return;
      }
      showMessage(64);
      showMessages(arena.closingMessages);
      // The level goes up by one after each win. After the seventh day it equals DAYS, so four
      // closing messages are shown and the level wraps to 0.
      if (++data.level == DAYS) {
        for (int i = 129; i <= 132; i++) {
          showMessage(i);
        }
        data.level = 0;
        return;
      }
    }
  }

  private void showMessages(int[] messages) throws Exception {
    for (int i = 0; i < messages.length; i++) {
      showMessage(messages[i]);
    }
  }

  private void showMessage(int message) throws Exception {
    new MenuScreen(null, TextRenderer.getMessage(message), 0, false).runModal(1);
  }

  private int play() {
    Stopwatch timer = new Stopwatch();
    paused = false;
    showScreen();
    while (true) {
      timer.start();
      int result;
      // Uses the same monitor as the synchronized key handlers, so a key never changes the player
      // halfway through a tick.
      synchronized (this) {
        result = arena.tick();
      }
      resumeScreen();
      if (result != Arena.PLAYING) {
        return result;
      }
      // Only keyPressed sets paused. While runModal blocks, no tick runs and the day stands still.
      if (paused) {
        paused = false;
        int choice = new MenuScreen(2, 23, true).runModal(2);
        showScreen();
        if (choice == 1) {
          return LEFT;
        }
      }
      timer.waitRemaining(FRAME_TIME);
    }
  }

  public final void finish() {
    clearScreen();
    // Assets are released only through the first thug and the first vampire, and only when the day
    // has one. The null checks cover a finish before any Arena exists.
    if (arena != null && arena.thugCount > 0) {
      arena.thugs[0].unloadAssets();
    }
    if (arena != null && arena.enemyCount > 0) {
      arena.enemies[0].releaseAssets();
    }
    arena = null;
  }

  protected final void paint(Graphics g, boolean fullRepaint) {
    arena.draw(g);
    // The clip is widened to the whole screen so the status strip below the view can be filled.
    // That strip is the STATUS_HEIGHT rows that start takes off the view.
    g.setClip(0, 0, DisplayConfig.width, DisplayConfig.height);
    g.setColor(0);
    g.fillRect(0, arena.viewHeight, DisplayConfig.width, DisplayConfig.height - arena.viewHeight);
    TextRenderer.drawText(g, 2, arena.viewHeight + 1, 0, 0, 1,
      TextRenderer.getMessage(5 + data.level) + " " + arena.player.health);
  }

  protected final synchronized void keyPressed(int keyCode) {
    HumanPlayer player = arena.player;
    switch (keyCode) {
      case 1:
        if (!arena.rideElevator()) {
          player.climb();
        }
        break;
      case 2:
        player.startRun(1);
        break;
      case 5:
        player.startRun(0);
        break;
      case 6:
        player.release();
        break;
      case 8:
        player.shoot();
        break;
      case 65281:
        player.jump(1);
        break;
      case 65282:
        player.jump(0);
        break;
      case 65283:
        player.dash(1);
        break;
      case 65284:
        player.dash(0);
        break;
      case 65286:
        // Cycles through characters 0, 1, 2 and back to 0. The choice goes into the save data at
        // once.
        data.character = (data.character + 1) % CHARACTERS;
        player.queueCharacter(data.character, player.health);
        break;
      case 65280:
        paused = true;
        break;
    }
  }

  protected final synchronized void keyReleased(int keyCode) {
    HumanPlayer player = arena.player;
    // Releasing a key ends a move only for keys 1, 2, 5 and 6, and only while the player is in
    // state 1, 4 or 9.
    if ((keyCode == 1 || keyCode == 2 || keyCode == 5 || keyCode == 6)
        && (player.state == 1 || player.state == 4 || player.state == 9)) {
      player.setIdle();
    }
  }
}
