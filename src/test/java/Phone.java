import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone of the tests: MicroEmulator with no window, set up as its Headless sets it up, running
 * SevenDays inside the test's JVM with a record store in memory that lasts from one start to the next.
 * One phone serves every test of a JVM, as a rule: each test begins with an empty store and ends
 * by leaving the game and exiting the MIDlet.
 */
final class Phone extends ExternalResource {
  /**
   * Key code that quit sends to leave a day in play.
   */
  static final int SOFT = -6;
  /**
   * Made once, on first use, and kept for the whole JVM, so every test shares one emulator.
   */
  private static Phone phone;

  private final NoUiDisplayComponent display = new NoUiDisplayComponent();
  private final Common emulator;

  static Phone get() {
    if (phone == null) {
      phone = new Phone();
    }
    return phone;
  }

  /** Gives the phone an empty record store. */
  @Override
  protected void before() throws Exception {
    // A new store for each test, so no test sees the records of the one before.
    MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    store.init(emulator);
    emulator.setRecordStoreManager(store);
  }

  @Override
  protected void after() {
    quit();
  }

  private Phone() {
    EmulatorContext context = new EmulatorContext() {
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return display;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }

      // Resources are resolved against the class of the MIDlet now current.
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    emulator = new Common(context);
    // With the system class loader, SevenDays shares the test's classes, so the test can read
    // SevenDays.midlet and DisplayConfig.handler directly; "--rms memory" keeps records off disk.
    emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "SevenDays")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }

  /** Starts the MIDlet. */
  Phone launch() {
    emulator.initMIDlet(true);
    return this;
  }

  /** Starts the MIDlet and waits for its main menu. */
  Phone start() {
    launch();
    // Being on a MenuScreen is not enough: the pixel at (2, 2) must show Title.png's colour, so
    // the title has been painted.
    waitFor(() -> screen() instanceof MenuScreen && pixel(2, 2) == color("/Title.png"), 15000);
    toMenu();
    return this;
  }

  /** Stores a saved game, as SaveData does, before the MIDlet starts. */
  Phone save(int level, int character, int health) throws Exception {
    // Record 1 holds {1}, record 2 holds {level, character, health, 1}; each int is cast to a
    // byte, so values above 127 wrap.
    RecordStore store = RecordStore.openRecordStore("data2", true);
    store.addRecord(new byte[] {1}, 0, 1);
    store.addRecord(new byte[] {(byte) level, (byte) character, (byte) health, 1}, 0, 4);
    store.closeRecordStore();
    return this;
  }

  /** Picks the item of the open menu, counting from the first. */
  void choose(int item) {
    // An item beyond the menu's count never appears, and the wait times out after 5 s.
    waitFor(() -> itemCount() > item && !(Boolean) field(MenuScreen.class, screen(), "itemsDirty"), 5000);
    for (int i = 0; i < item; i++) {
      tap(Canvas.KEY_NUM8);
    }
    sleep(300);
    // The menu is kept before 5 is pressed, so the wait below sees the switch to the next screen.
    Object menu = screen();
    tap(Canvas.KEY_NUM5);
    waitFor(() -> screen() != menu, 5000);
  }

  /** Picks the item of the main menu and closes the day's messages up to its first frame of play. */
  List<String> play(int item) {
    choose(item);
    return closeMessages(() -> arena() != null);
  }

  /** Closes every message, and the title, up to the main menu. */
  List<String> toMenu() {
    // The main menu is the only screen counted here with six items.
    return closeMessages(() -> itemCount() == 6);
  }

  /** Closes every message with 5 until the condition holds; tells their text. */
  List<String> closeMessages(BooleanSupplier until) {
    List<String> shown = new ArrayList<String>();
    // An array, so the lambda can change it; each message screen's title is recorded once, however
    // many presses it takes to close.
    Object[] last = {null};
    waitFor(() -> {
      Object screen = screen();
      // A message is a menu with no items that has been shown.
      if (screen instanceof MenuScreen && itemCount() == 0 && (Boolean) field(MenuScreen.class, screen, "shown")) {
        if (screen != last[0]) {
          last[0] = screen;
          Object title = field(MenuScreen.class, screen, "title");
          if (title != null) {
            shown.add((String) title);
          }
        }
        tap(Canvas.KEY_NUM5);
        sleep(50);
      }
      return until.getAsBoolean();
    }, 90000);
    return shown;
  }

  /** Works on the day in play between two of its frames. */
  static void act(Runnable change) {
    synchronized (screen()) {
      change.run();
    }
  }

  /** Leaves whatever the MIDlet shows and exits it. */
  void quit() {
    // Until running() is false: in play it sends SOFT, in a menu it picks the last item, elsewhere
    // it presses 5.
    waitFor(() -> {
      if (!running()) {
        return true;
      }
      if (screen() instanceof GameRunner) {
        tap(SOFT);
      } else if (itemCount() > 0) {
        choose(itemCount() - 1);
      } else {
        tap(Canvas.KEY_NUM5);
      }
      sleep(200);
      return false;
    }, 60000);
  }

  void press(int key) {
    access().keyPressed(key);
  }

  void release(int key) {
    access().keyReleased(key);
  }

  void hold(int key, long ms) {
    press(key);
    sleep(ms);
    release(key);
  }

  void tap(int key) {
    press(key);
    release(key);
  }

  private static DisplayAccess access() {
    // Needs SevenDays.midlet, so it works only while the MIDlet is running.
    return MIDletBridge.getMIDletAccess(SevenDays.midlet).getDisplayAccess();
  }

  /** The screen that now paints and takes the keys. */
  static Object screen() {
    // A static field, read with no instance.
    return field(DisplayConfig.class, null, "handler");
  }

  static Arena arena() {
    Object screen = screen();
    return screen instanceof GameRunner ? ((GameRunner) screen).arena : null;
  }

  /** The number of items of the open menu; 0 if the screen is no menu. */
  static int itemCount() {
    Object screen = screen();
    return screen instanceof MenuScreen ? (Integer) field(MenuScreen.class, screen, "itemCount") : 0;
  }

  static Object field(Class<?> type, Object of, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(of);
    } catch (ReflectiveOperationException e) {
      // Reflection failures fail the test, so callers need no throws clause.
      throw new AssertionError(e);
    }
  }

  /** The colour of a pixel of the phone's screen. */
  int pixel(int x, int y) {
    J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
    // Alpha is masked off, so a read colour lies in 0..0xFFFFFF and never equals the -1 given when
    // there is no image yet.
    return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
  }

  /** The colour of a sprite sheet's placeholder image, which follows its frames. */
  static int sheetColor(String sheet) {
    try (InputStream in = Phone.class.getResourceAsStream("/" + sheet + ".spt")) {
      byte[] data = in.readAllBytes();
      int png = 0;
      // The embedded PNG starts at the first 0x89 followed by 'P' (the start of the PNG
      // signature); the image is read from there.
      while (data[png] != (byte) 0x89 || data[png + 1] != 'P') {
        png++;
      }
      return ImageIO.read(new ByteArrayInputStream(data, png, data.length - png)).getRGB(0, 0) & 0xFFFFFF;
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /** The colour of a placeholder image. */
  static int color(String image) {
    try {
      return ImageIO.read(Phone.class.getResource(image)).getRGB(0, 0) & 0xFFFFFF;
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /** A record of the game's store, which stays open: the game shares it. */
  static byte[] record(int index) throws Exception {
    // Record IDs start at 1, so index 0 is the first record.
    return RecordStore.openRecordStore("data2", false).getRecord(index + 1);
  }

  /** Whether the MIDlet, or its game thread, has not yet ended. */
  static boolean running() {
    if (SevenDays.midlet != null) {
      return true;
    }
    // Once midlet is null, a thread that still has a SevenDays frame means the game thread has not
    // ended.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals("SevenDays")) {
          return true;
        }
      }
    }
    return false;
  }

  static void waitFor(BooleanSupplier condition, long timeout) {
    long end = System.currentTimeMillis() + timeout;
    // The condition is checked before any sleep, so one that already holds returns at once.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; screen: " + screen());
      }
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
