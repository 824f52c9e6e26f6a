/*
 * Checks a day in the running game: where the level places things, what each key does to the
 * player and the camera, the elevator, switching characters and the pause menu. Each test starts
 * play through Phone, sends keys, and reads the Arena and the saved records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/** A day of play: its level, the keys, the elevator, the characters, the pause menu. */
public class DayTest {
  @Rule
  public final Phone phone = Phone.get();

  /** A new game's monday, its thugs sent to the far end of the map, where they stand still. */
  private Arena mondayAlone() {
    phone.start().play(1);
    Arena arena = Phone.arena();
    Phone.act(() -> {
      for (int i = 0; i < arena.thugCount; i++) {
        arena.thugs[i].spawn(700, 240, 1, false);
      }
    });
    return arena;
  }

  @Test
  public void startOpensMondayWithItsMapThePlayerAndTheThugsThatWalk() {
    phone.start().play(1);
    Arena arena = Phone.arena();
    HumanPlayer player = arena.player;
    assertEquals(40, player.x);
    // The player's y plus size is the floor he stands on, here 240.
    assertEquals(240, player.y + player.size);
    assertEquals(1, arena.tileMap.tileAt(40, 240));
    assertEquals(3, arena.tileMap.tileAt(200, 200));
    assertEquals(4, arena.thugCount);
    int[] x = new int[4];
    for (int i = 0; i < 4; i++) {
      x[i] = arena.thugs[i].x;
    }
    Phone.sleep(1000);
    for (int i = 0; i < 4; i++) {
      if (i != 2) {
        // Thug 2 is not checked, since only walking thugs are expected to move.
        assertNotEquals("thug " + i + " walks", x[i], arena.thugs[i].x);
      }
    }
    assertEquals(Phone.color("/Tiles.png"), phone.pixel(170, 5));
    assertEquals(Phone.sheetColor("cHumanB"), phone.pixel(player.x - arena.cameraX, player.y - arena.cameraY + 8));
    assertEquals(Phone.sheetColor("cHumanT0"), phone.pixel(player.x - arena.cameraX, player.y - arena.cameraY - 8));
  }

  @Test
  public void thursdaysZombiesAndVampiresMoveAndAnimate() throws Exception {
    phone.save(3, 0, 8).start().play(0);
    Arena arena = Phone.arena();
    Creature[] foes = {arena.zombies[0], arena.zombies[1], arena.enemies[0], arena.enemies[1]};
    int[] moves = new int[foes.length];
    for (int tick = 0; tick < 20; tick++) {
      int[] before = new int[foes.length];
      for (int i = 0; i < foes.length; i++) {
        // Position and frame are folded into one number, so a change in either counts as movement.
        before[i] = foes[i].x * 100 + foes[i].frameIndex;
      }
      Phone.sleep(100);
      for (int i = 0; i < foes.length; i++) {
        moves[i] += before[i] != foes[i].x * 100 + foes[i].frameIndex ? 1 : 0;
      }
    }
    for (int i = 0; i < foes.length; i++) {
      // A foe must change in more than 5 of the 20 samples, taken 100 ms apart.
      assertTrue("foe " + i + " moves or animates", moves[i] > 5);
    }
    Enemy vampire = arena.enemies[1];
    int[] hop = new int[3];
    Phone.act(() -> {
      vampire.spawn(560, 128, 1, false, 1);
      vampire.state = 1;
      // A hop at velocity 4 should rise 4 pixels each frame. At timer 2 the y is the start minus
      // 8.
      vampire.velocity = 4;
      vampire.timer = 0;
      hop[0] = vampire.y;
    });
    Phone.waitFor(() -> {
      // The timer and y are read together inside act, so both come from the same frame.
      Phone.act(() -> {
        hop[1] = vampire.timer;
        hop[2] = vampire.y;
      });
      return hop[1] >= 2;
    }, 2000);
    assertEquals("a hop rises 4 a frame", hop[0] - 4 * hop[1], hop[2]);
  }

  @Test
  public void theKeysMoveThePlayerAndTheCameraFollows() {
    Arena arena = mondayAlone();
    HumanPlayer player = arena.player;
    phone.press(Canvas.KEY_NUM6);
    Phone.sleep(1200);
    assertEquals(1, player.state);
    phone.release(Canvas.KEY_NUM6);
    Phone.sleep(200);
    assertEquals(0, player.state);
    assertTrue(player.x > 90);
    // moveCamera centres the view on the player. With no clamping here, cameraX is x minus half
    // the view width.
    assertEquals(player.x - arena.viewWidth / 2, arena.cameraX);
    int x = player.x;
    phone.hold(Canvas.KEY_NUM4, 400);
    assertEquals(1, player.facing);
    assertTrue(player.x < x);
    for (int key : new int[] {Canvas.KEY_NUM1, Canvas.KEY_NUM3}) {
      x = player.x;
      phone.tap(key);
      Phone.sleep(200);
      assertEquals(2, player.state);
      Phone.waitFor(() -> player.state == 0, 3000);
      // Key 1 should jump to the left and key 3 to the right.
      assertTrue(key == Canvas.KEY_NUM1 ? player.x < x : player.x > x);
    }
    for (int key : new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM9}) {
      phone.tap(key);
      Phone.sleep(200);
      assertEquals(5, player.state);
      assertEquals(key == Canvas.KEY_NUM7 ? 1 : 0, player.facing);
      Phone.waitFor(() -> player.state == 0, 3000);
    }
    phone.press(Canvas.KEY_NUM8);
    Phone.sleep(200);
    assertEquals(4, player.state);
    phone.release(Canvas.KEY_NUM8);
    Phone.sleep(200);
    assertEquals(0, player.state);
    phone.tap(Canvas.KEY_NUM5);
    Phone.sleep(150);
    assertEquals(6, player.state);
    Phone.waitFor(() -> player.state == 0, 3000);
    Phone.act(() -> player.x = 200);
    int y = player.y;
    phone.press(Canvas.KEY_NUM2);
    Phone.sleep(600);
    assertEquals(9, player.state);
    assertTrue(player.y < y);
    phone.release(Canvas.KEY_NUM2);
    y = player.y;
    Phone.sleep(300);
    assertEquals(9, player.state);
    // With the key released the player stays in state 9 and does not climb further.
    assertEquals(y, player.y);
  }

  @Test
  public void twoAtAnElevatorTakesThePlayerToTheOtherEnd() {
    Arena arena = mondayAlone();
    HumanPlayer player = arena.player;
    Phone.act(() -> player.x = 440);
    phone.tap(Canvas.KEY_NUM2);
    // At x 440 on floor 240 the player stands at one end of an elevator. rideElevator moves him to
    // x 504 on floor 128, and the next tap brings him back.
    Phone.waitFor(() -> player.x == 504 && player.y + player.size == 128 && player.state == 0, 3000);
    phone.tap(Canvas.KEY_NUM2);
    Phone.waitFor(() -> player.x == 440 && player.y + player.size == 240 && player.state == 0, 3000);
    Phone.act(() -> player.x = 400);
    // From 400, 40 pixels away, rideElevator finds no end within half the player's size, so the
    // key jumps instead.
    phone.tap(Canvas.KEY_NUM2);
    Phone.sleep(200);
    assertEquals("away from the elevator, 2 jumps", 2, player.state);
  }

  @Test
  public void zeroChangesTheCharacterWhichIsSaved() throws Exception {
    Arena arena = mondayAlone();
    HumanPlayer player = arena.player;
    // Starting from 0, each tap moves the character on by one, modulo 3. Each wait also lets the
    // switch's flash finish.
    for (int character : new int[] {1, 2, 0, 1}) {
      phone.tap(Canvas.KEY_NUM0);
      Phone.waitFor(() -> player.kind == character && player.flashTimer == 0, 3000);
    }
    Phone.sleep(200);
    assertEquals(Phone.sheetColor("cHumanT1"), phone.pixel(player.x - arena.cameraX, player.y - arena.cameraY - 8));
    phone.tap(Phone.SOFT);
    phone.choose(1);
    phone.toMenu();
    // Leaving through the pause menu writes the save; byte 1 of record 1 holds the character.
    assertEquals(1, Phone.record(1)[1]);
  }

  @Test
  public void pauseStopsThePlayAndContinuesOrLeavesAndContinueResumesTheSavedGame() throws Exception {
    phone.save(1, 0, 8).start().play(0);
    Arena arena = Phone.arena();
    HumanPlayer player = arena.player;
    Phone.act(() -> player.health = 5);
    phone.tap(Canvas.KEY_NUM0);
    Phone.waitFor(() -> player.kind == 1, 3000);
    phone.tap(Phone.SOFT);
    Phone.waitFor(() -> Phone.itemCount() == 2, 3000);
    Zombie zombie = arena.zombies[0];
    int x = zombie.x;
    Phone.sleep(500);
    // While the pause menu is open no tick runs, so the zombie does not move.
    assertEquals("the day stands still", x, zombie.x);
    phone.choose(0);
    Phone.waitFor(() -> Phone.screen() instanceof GameRunner, 3000);
    Phone.sleep(500);
    assertNotEquals("the day goes on", x, zombie.x);
    phone.tap(Phone.SOFT);
    phone.choose(1);
    phone.toMenu();
    // Leaving saves the level (1), the character (1) and the health (5), followed by the record's
    // last byte.
    assertArrayEquals(new byte[] {1, 1, 5, 1}, Phone.record(1));
    List<String> messages = phone.play(0);
    // The first message on continuing is 5 plus the level, the same one the status bar shows.
    assertEquals(TextRenderer.getMessage(6), messages.get(0));
    assertEquals(4, Phone.arena().zombieCount);
    assertEquals(1, Phone.arena().player.kind);
    assertEquals(5, Phone.arena().player.health);
  }
}
