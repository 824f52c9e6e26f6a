/*
 * Runs the start-up sequence and then the main menu loop until the player quits. playIntro shows
 * two logo images for fixed minimum times while fonts load and the title menu is built, then reads
 * the saved sound setting. run repeats the title, the main menu and the chosen action, and on exit
 * writes the sound setting back. paint draws only the logos, because each menu screen paints
 * itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends Screen {
  /**
   * 0 before the intro, 1 and 2 while each logo is up, 3 once the menu loop runs; paint draws the
   * logo only in states 1 and 2.
   */
  private int state;
  private boolean soundOn;
  private int choice;
  private Image logo;
  private MenuScreen menu;

  private void playIntro() throws Exception {
    showScreen();
    logo  = Image.createImage("/KatoStudios.png");
    state = 1;
    resumeScreen();
    Stopwatch timer = new Stopwatch();
    timer.start();
    TextRenderer.loadFonts();
    // The timer was started before the fonts load, so the first logo stays up at least 2.5 s, or
    // longer if loading takes longer.
    timer.waitRemaining(2500L);
    logo  = Image.createImage("/Copyright.png");
    state = 2;
    resumeScreen();
    timer.start();
    menu = new MenuScreen("/Title.png", null, 0, true);
    timer.waitRemaining(2000L);
    SaveStore.openStore();
    byte[] buf = new byte[1];
    soundOn    = true;
    // Record 0 holds one byte, nonzero for sound on; an empty store gets a record of 1, so sound
    // starts enabled.
    if (SaveStore.recordCount() == 0) {
      buf[0] = 1;
      SaveStore.addRecord(buf);
    } else {
      soundOn = SaveStore.getRecord(0)[0] != 0;
    }
    SoundManager.setMusicEnabled(soundOn);
    SoundManager.setVibrateEnabled(soundOn);
    logo = null;
    System.gc();
  }

  public final void run() {
    try {
      playIntro();
      SoundManager.play("theme.ms", true);
      boolean quit = false;
      do {
        state = 3;
        // The title menu is disposed before a game starts to release memory, so later passes build
        // it again here.
        if (menu == null) {
          menu = new MenuScreen("/Title.png", null, 0, true);
        }
        menu.runModal(1);
        // The six options come from messages 17 to 22; the chosen index picks the branch below.
        switch (choice = new MenuScreen(6, 17, true).runModal(2)) {
          case 0:
          case 1:
            SoundManager.stopMusic();
            menu.dispose();
            menu = null;
            System.gc();
            SaveData saveData = new SaveData();
            // Option 1 starts from default save data; option 0 loads the stored data.
            if (choice == 1) {
              saveData.resetDefaults();
            } else {
              saveData.load();
            }
            GameRunner gameRunner = new GameRunner();
            gameRunner.start(saveData);
            saveData.save();
            gameRunner.finish();
            System.gc();
            SoundManager.play("theme.ms", true);
            break;
          case 2:
            // Any result other than 0 or 1 leaves soundOn unchanged.
            switch (new MenuScreen(2, 25, true).runModal(2)) {
              case 0:
                soundOn = true;
                break;
              case 1:
                soundOn = false;
                break;
            }
            SoundManager.setMusicEnabled(soundOn);
            SoundManager.setVibrateEnabled(soundOn);
            if (!soundOn) {
              SoundManager.stopMusic();
              break;
            }
            SoundManager.play("theme.ms", true);
            break;
          case 3:
            MenuScreen help = new MenuScreen("/Help.png",
              TextRenderer.getMessage(12), 0, true);
            help.runModal(1);
            break;
          case 4:
            MenuScreen credits = new MenuScreen();
            credits.runModal(1);
            break;
          case 5:
            quit = true;
            break;
        }
      } while (!quit);
      SoundManager.stopMusic();
      byte[] flag = new byte[1];
      flag[0] = soundOn ? (byte) 1 : 0;
      SaveStore.setRecord(0, flag);
      SaveStore.closeStore();
    } catch (Exception e) {
      // The store is closed first; the error text is then shown as the title of a screen with no
      // image until a key dismisses it.
      SaveStore.closeStore();
      try {
        System.out.println(e.toString());
        e.printStackTrace();
        MenuScreen errorScreen = new MenuScreen(null, e.toString().toLowerCase(), 255, false);
        errorScreen.runModal(1);
      } catch (Exception ignore) {}
    }
  }

  protected final void paint(Graphics g, boolean fullRepaint) {
    g.setColor(16777215);
    g.fillRect(0, 0, DisplayConfig.width, DisplayConfig.height);
    if (state == 1 || state == 2) {
      g.drawImage(logo, DisplayConfig.width / 2, DisplayConfig.height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  protected final void keyPressed(int keyCode) {}

  protected final void keyReleased(int keyCode) {}
}
