/*
 * Drives the shared Phone through whole days of the game and checks the story it tells. Each test
 * starts the MIDlet, picks a main-menu item, closes messages while collecting their titles, and
 * maps each title back to its message number through TextRenderer so it can be compared with
 * expected sequences. A day is won by switching off every foe inside Phone.act, and the saved day
 * is read back with Phone.record, whose first byte is the level as Phone.save writes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The week: the days in turn with their story, the saved day, death and the ending. */
public class WeekTest {
  @Rule
  public final Phone phone = Phone.get();

  /** The numbers of the messages shown. */
  private static List<Integer> numbers(List<String> shown) {
    List<Integer> numbers = new ArrayList<Integer>();
    for (String text : shown) {
      int number = 1;
      // Scans numbers upward from 1, so a text shared by several messages maps to the lowest of
      // them.
      while (!TextRenderer.getMessage(number).equals(text)) {
        number++;
      }
      numbers.add(number);
    }
    return numbers;
  }

  private static List<Integer> range(int from, int to) {
    List<Integer> numbers = new ArrayList<Integer>();
    for (int i = from; i <= to; i++) {
      numbers.add(i);
    }
    return numbers;
  }

  /** Wins the day and closes the messages up to the next day's play; tells them. */
  private List<Integer> winAndGoOn() {
    // The current day is kept so that closing stops only at the next day's arena; the old arena is
    // still non-null right after the win, so without it the wait would end at once.
    Arena day = Phone.arena();
    win();
    return numbers(phone.closeMessages(() -> Phone.arena() != null && Phone.arena() != day));
  }

  /** Takes every foe of the day out of play: the day is won. */
  private static void win() {
    Arena arena = Phone.arena();
    // Runs under the screen's lock, so all foes go inactive between two frames rather than in the
    // middle of one.
    Phone.act(() -> {
      for (int i = 0; i < arena.thugCount; i++) {
        arena.thugs[i].active = false;
      }
      for (int i = 0; i < arena.zombieCount; i++) {
        arena.zombies[i].active = false;
      }
      for (int i = 0; i < arena.enemyCount; i++) {
        arena.enemies[i].active = false;
      }
    });
  }

  @Test
  public void aNewGameStartsOnMondayWithItsStory() {
    List<Integer> shown = numbers(phone.start().play(1));
    assertEquals(List.of(5, 36, 1, 4, 49, 50, 116, 117, 120), shown);
  }

  @Test
  public void aWonDayShowsItsClosingAndTheNextDayWhichContinueResumesAfterARestart() throws Exception {
    phone.start().play(1);
    List<Integer> shown = winAndGoOn();
    List<Integer> expected = new ArrayList<Integer>(List.of(64, 45, 46, 47, 48));
    expected.addAll(range(51, 63));
    expected.addAll(List.of(6, 37, 2, 3, 119, 121, 122, 124));
    assertEquals(expected, shown);
    assertEquals(4, Phone.arena().zombieCount);
    phone.quit();
    assertEquals(1, Phone.record(1)[0]);
    shown = numbers(phone.start().play(0));
    assertEquals(List.of(6, 37, 2, 3, 119, 121, 122, 124), shown);
  }

  @Test
  public void aLostDayShowsTheGameOverScreensAndContinueRestartsIt() throws Exception {
    phone.save(1, 2, 3).start().play(0);
    HumanPlayer player = Phone.arena().player;
    Phone.act(() -> player.die());
    assertEquals(List.of(35, 65), numbers(phone.toMenu()));
    // The save held health 3; after the death the record keeps level 1 and character 2 and holds
    // health 8, which the replayed day then uses.
    assertArrayEquals(new byte[] {1, 2, 8, 1}, Phone.record(1));
    assertEquals(6, (int) numbers(phone.play(0)).get(0));
    assertEquals(8, Phone.arena().player.health);
    assertEquals(2, Phone.arena().player.kind);
  }

  @Test
  public void theWeekTellsTheWholeStoryAndSundayEndsTheGame() throws Exception {
    List<Integer> shown = numbers(phone.start().play(1));
    // Goes on six times, Monday to Saturday; Sunday is only won, since no next day follows it.
    for (int day = 1; day < 7; day++) {
      shown.addAll(winAndGoOn());
    }
    win();
    List<Integer> end = numbers(phone.toMenu());
    assertEquals(List.of(129, 130, 131, 132), end.subList(end.size() - 4, end.size()));
    shown.addAll(end);
    assertEquals(0, Phone.record(1)[0]);
    for (int day = 0; day < 7; day++) {
      // For example, for day 1, message 6 must come before 37, and Monday's 36 must come before 6.
      assertTrue("day " + day + " in turn", shown.indexOf(5 + day) < shown.indexOf(36 + day)
          && (day == 0 || shown.indexOf(36 + day - 1) < shown.indexOf(5 + day)));
    }
    List<Integer> story = range(1, 4);
    story.addAll(range(29, 33));
    story.addAll(range(45, 63));
    story.addAll(range(66, 128));
    for (int message : story) {
      assertTrue("message " + message + " is told", shown.contains(message));
    }
  }
}
