/*
 * Checks the running MIDlet from launch to exit: the intro images, the main menu's items, help,
 * credits scrolling, the sound setting kept in record 0, and the screen that reports an error. It
 * reads screen fields through Phone.field and compares pixels with image colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/** The intro, the main menu and what its items open, in the running MIDlet. */
public class MenuTest {
  @Rule
  public final Phone phone = Phone.get();

  @Test
  public void introShowsBothLogosThenTheTitleAndASoftKeyOpensTheMenu() {
    phone.launch();
    // The same pixel is compared with each image's colour in turn, so the images must appear in
    // this order.
    Phone.waitFor(() -> phone.pixel(88, 110) == Phone.color("/KatoStudios.png"), 5000);
    Phone.waitFor(() -> phone.pixel(88, 110) == Phone.color("/Copyright.png"), 5000);
    Phone.waitFor(() -> phone.pixel(88, 110) == Phone.color("/Title.png"), 5000);
    Phone.waitFor(() -> (Boolean) Phone.field(MenuScreen.class, Phone.screen(), "shown"), 5000);
    phone.tap(Phone.SOFT);
    Phone.waitFor(() -> Phone.itemCount() == 6, 5000);
    assertArrayEquals(new String[] {"continue", "start", "sound", "help", "credits", "exit"},
        (String[]) Phone.field(MenuScreen.class, Phone.screen(), "items"));
  }

  @Test
  public void helpShowsItsScreenAndFiveReturns() {
    phone.start().choose(3);
    Phone.waitFor(() -> phone.pixel(88, 10) == Phone.color("/Help.png"), 5000);
    assertEquals(TextRenderer.getMessage(12), Phone.field(MenuScreen.class, Phone.screen(), "title"));
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> phone.pixel(88, 10) == Phone.color("/Title.png"), 5000);
  }

  @Test
  public void creditsScrollAndTwoAndEightChangeTheirSpeedAndDirection() {
    phone.start().choose(4);
    Phone.waitFor(() -> phone.pixel(88, 10) == Phone.color("/Credits.png"), 5000);
    int slow = scrolled();
    assertTrue("scrolls up: " + slow, slow < 0);
    phone.tap(Canvas.KEY_NUM2);
    phone.tap(Canvas.KEY_NUM2);
    int fast = scrolled();
    // Both values are negative, so fast below twice slow means the upward scroll more than
    // doubled.
    assertTrue("faster: " + slow + " then " + fast, fast < slow * 2);
    for (int i = 0; i < 3; i++) {
      phone.tap(Canvas.KEY_NUM8);
    }
    assertTrue("scrolls down", scrolled() > 0);
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> phone.pixel(88, 10) == Phone.color("/Title.png"), 5000);
  }

  private static int scrolled() {
    // The first 300 ms let the speed change settle. The scroll is then measured over one second.
    Phone.sleep(300);
    int from = (Integer) Phone.field(MenuScreen.class, Phone.screen(), "creditY");
    Phone.sleep(1000);
    return (Integer) Phone.field(MenuScreen.class, Phone.screen(), "creditY") - from;
  }

  @Test
  public void soundOffIsStoredAndReadBackAtTheNextStart() throws Exception {
    phone.start().choose(2);
    phone.choose(1);
    phone.toMenu();
    assertFalse(musicOn());
    phone.choose(5);
    Phone.waitFor(() -> !Phone.running(), 5000);
    // Record 0 holds the sound flag, 0 after the sound was turned off.
    assertArrayEquals(new byte[] {0}, Phone.record(0));
    phone.start();
    assertFalse(musicOn());
    phone.choose(2);
    phone.choose(0);
    phone.toMenu();
    assertTrue(musicOn());
  }

  private static boolean musicOn() {
    return (Boolean) Phone.field(SoundManager.class, null, "musicOn");
  }

  @Test
  public void exitStoresTheSoundFlagClosesTheStoreAndEndsTheMidlet() throws Exception {
    phone.start().choose(5);
    Phone.waitFor(() -> !Phone.running(), 5000);
    // After exit the store's recordStore field is null.
    assertNull(Phone.field(SaveStore.class, null, "recordStore"));
    assertArrayEquals(new byte[] {1}, Phone.record(0));
  }

  @Test
  public void anErrorDuringTheRunShowsItsMessage() throws Exception {
    // A saved day of 9 lies past the seven days. The run must fail and show its error.
    phone.save(9, 0, 8).start().choose(0);
    Phone.waitFor(() -> phone.pixel(2, 2) == 0x0000FF, 5000);
    String text = (String) Phone.field(MenuScreen.class, Phone.screen(), "title");
    // The text begins with the exception's class name, in lower case, as the test expects.
    assertTrue(text, text.startsWith("java.lang.nullpointerexception"));
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> !Phone.running(), 5000);
  }
}
