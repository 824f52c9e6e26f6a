/*
 * Drives the running game through Phone and checks the fight rules between the player and each
 * kind of foe. A day is started from a save, foes are placed or removed inside Phone.act, keys are
 * tapped, and the tests then wait for the states, health values and day results the rules should
 * produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/** The combat rules of a day, between the player and the thugs, zombies, vampires, bats and bullets. */
public class CombatTest {
  @Rule
  public final Phone phone = Phone.get();
  private Arena arena;
  private HumanPlayer player;

  /** Plays the day; keeps only the foes the test names, the others out of play or far away. */
  private void play(int day) throws Exception {
    // Saves the given day with character 0 and health 8, then starts play; the thug, bat and death
    // checks count down from 8.
    phone.save(day, 0, 8).start().play(0);
    arena = Phone.arena();
    player = arena.player;
    Phone.act(() -> {
      for (int i = 0; i < arena.thugCount; i++) {
        arena.thugs[i].spawn(700, 240, 1, false);
      }
      for (int i = 0; i < arena.zombieCount; i++) {
        arena.zombies[i].active = false;
      }
      for (int i = 0; i < arena.enemyCount; i++) {
        arena.enemies[i].spawn(560, 128, 1, false, 1);
      }
    });
  }

  private void zombieAt(Zombie zombie, int dx, boolean aggressive) {
    Phone.act(() -> {
      // Facing is set before spawn because spawn is passed facing 1 and the Arena also sets facing
      // before spawning a zombie.
      zombie.facing = 1;
      zombie.spawn(player.x + dx, 240, 1, aggressive);
    });
  }

  @Test
  public void punchesAndTheStickKnockAThugDownUntilItBlinksOut() throws Exception {
    play(0);
    Thug thug = arena.thugs[0];
    Phone.act(() -> thug.spawn(player.x + 12, 240, 1, false));
    phone.tap(Canvas.KEY_NUM5);
    Phone.sleep(100);
    // At 12 pixels the punch is chosen. PUNCH_DAMAGE of 25 then takes the thug from 100 to 75.
    assertEquals("close up, 5 punches", 12, player.state);
    Phone.waitFor(() -> thug.health == 75, 2000);
    // Each stick blow takes STICK_DAMAGE, 40: 75 minus 40 is 35, and 35 minus 40 is -5.
    for (int health : new int[] {35, -5}) {
      Phone.waitFor(() -> thug.state == 0 && player.state == 0, 3000);
      Phone.act(() -> thug.x = player.x + 24);
      phone.tap(Canvas.KEY_NUM5);
      Phone.sleep(100);
      assertEquals("further, the stick swings", 6, player.state);
      Phone.waitFor(() -> thug.health == health, 2000);
    }
    // State 6 is one that fight skips, so the thug is not hit again while it goes.
    Phone.waitFor(() -> thug.state == 6, 2000);
    Phone.waitFor(() -> !thug.active, 3000);
  }

  @Test
  public void thugBlowsHurtThePlayer() throws Exception {
    play(0);
    Phone.act(() -> arena.thugs[0].spawn(player.x + 30, 240, 1, true));
    // A thug's blow lands only in state 2 or 3, on its frame before last, with the player in front
    // within twice its size. It takes 8 to 7 and leaves the player in state 13.
    Phone.waitFor(() -> player.health == 7 && player.state == 13, 5000);
  }

  @Test
  public void bulletsHurtTheFoeTheyReachAndStopAtWalls() throws Exception {
    play(2);
    Zombie zombie = arena.zombies[0];
    zombieAt(zombie, 60, false);
    phone.tap(Canvas.KEY_NUM5);
    Phone.sleep(100);
    assertEquals("the pistol fires", 7, player.state);
    Bullet bullet = arena.bullets[0];
    assertTrue(bullet.active);
    Phone.waitFor(() -> zombie.health < 200 && !bullet.active, 2000);
    // More than one shot may land before the check, so only a multiple of the pistol's 50 is
    // asserted.
    assertEquals("pistol shots hurt 50 each", 0, (200 - zombie.health) % 50);
    Phone.act(() -> {
      zombie.active = false;
      player.x = 700;
    });
    Phone.waitFor(() -> player.state == 0 && !arena.bullets[0].active && !arena.bullets[1].active, 10000);
    Phone.sleep(500);
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> bullet.active, 1000);
    int furthest = 0;
    while (bullet.active) {
      furthest = Math.max(furthest, bullet.x);
      Phone.sleep(5);
    }
    // Fired right from 700, the bullet must pass 720 and stop before 752.
    assertTrue("the bullet flew: " + furthest, furthest > 720);
    assertTrue("the wall stops it: " + furthest, furthest < 752);
    Phone.waitFor(() -> player.state == 0 && !bullet.active, 3000);
    Phone.act(() -> {
      player.x = 100;
      player.facing = 1;
    });
    Phone.sleep(500);
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> bullet.active, 1000);
    int nearest = bullet.x;
    while (bullet.active) {
      nearest = Math.min(nearest, bullet.x);
      Phone.sleep(5);
    }
    assertTrue("fired left, the left wall stops it: " + nearest, nearest >= 16);
  }

  @Test
  public void aZombiesLungeHoldsThePlayerWhoseHealthDrainsUntilFiveFreesHim() throws Exception {
    play(1);
    Zombie zombie = arena.zombies[0];
    zombieAt(zombie, 40, true);
    Phone.waitFor(() -> player.state == 14, 5000);
    // While the player is held in state 14, fight skips the THROW_DAMAGE branch for the zombie in
    // state 7. That branch only applies once he breaks free.
    assertEquals(7, zombie.state);
    int health = player.health;
    Phone.sleep(300);
    assertTrue("health drains", player.health < health);
    phone.tap(Canvas.KEY_NUM5);
    Phone.waitFor(() -> player.state != 14, 1000);
    Phone.waitFor(() -> zombie.state != 7, 1000);
    assertTrue("still alive: " + player.health, player.active && player.health >= 0);
  }

  @Test
  public void aKnockedDownZombieRisesAgainUnlessStaked() throws Exception {
    play(1);
    Zombie zombie = arena.zombies[0];
    for (boolean stake : new boolean[] {false, true}) {
      Phone.waitFor(() -> player.state == 0, 3000);
      zombieAt(zombie, 20, false);
      Phone.act(() -> zombie.health = 10);
      phone.tap(Canvas.KEY_NUM5);
      // Health 10 makes any one blow knock the zombie down into state 8. Unstaked, it must get up
      // again to state 0.
      Phone.waitFor(() -> zombie.state == 8, 3000);
      if (!stake) {
        Phone.waitFor(() -> zombie.state == 0, 5000);
      }
    }
    Phone.act(() -> player.x = zombie.x - 8);
    phone.tap(Canvas.KEY_NUM5);
    Phone.sleep(100);
    // The stake needs the player's state 8 with armed set, and the zombie near within twice his
    // size. fight then calls die on it.
    assertEquals("over a lying zombie, 5 uses the stake", 8, player.state);
    Phone.waitFor(() -> zombie.state == 4, 2000);
    Phone.waitFor(() -> !zombie.active, 3000);
  }

  @Test
  public void aVampiresStrikeSendsBatsThatHurtAStandingPlayerAndMissADuckingOne() throws Exception {
    play(3);
    Enemy vampire = arena.enemies[0];
    for (boolean duck : new boolean[] {false, true}) {
      Phone.waitFor(() -> player.state == 0, 3000);
      if (duck) {
        phone.press(Canvas.KEY_NUM8);
      }
      Phone.act(() -> {
        // The player's y plus size is his floor. Forcing state 3 with timer 0 starts the strike,
        // whose bat takes bullet slot 0 as the first free one.
        vampire.spawn(player.x + 80, player.y + player.size, 1, false, 1);
        vampire.state = 3;
        vampire.timer = 0;
      });
      Bullet bat = arena.bullets[0];
      Phone.waitFor(() -> bat.active, 1000);
      Phone.waitFor(() -> !bat.active, 3000);
      // Health stays at 7 on both passes. In the ducking pass the player is in state 4, which
      // fight excludes from bat hits.
      assertEquals("one bat hurts, the other misses", 7, player.health);
      if (duck) {
        assertTrue("the bat flew past", bat.x < player.x);
        phone.release(Canvas.KEY_NUM8);
      }
    }
  }

  @Test
  public void aKnockedDownVampireRisesUnlessStakedAndItsZombiesThenDie() throws Exception {
    play(2);
    Phone.act(() -> {
      for (int i = 0; i < arena.zombieCount; i++) {
        arena.zombies[i].spawn(500 + 40 * i, 240, 1, false);
      }
    });
    Enemy vampire = arena.enemies[0];
    for (boolean stake : new boolean[] {false, true}) {
      Phone.waitFor(() -> player.state == 0, 3000);
      Phone.act(() -> {
        vampire.spawn(player.x + 24, 240, 1, false, 1);
        vampire.health = 10;
      });
      phone.tap(Canvas.KEY_NUM5);
      // State 17 is the knocked-down vampire; fight lets only a stake reach it, and a stake calls
      // stagger.
      Phone.waitFor(() -> vampire.state == 17, 3000);
      if (!stake) {
        Phone.waitFor(() -> vampire.state == 0, 5000);
      }
    }
    Phone.act(() -> player.x = vampire.x + vampire.size);
    phone.tap(Canvas.KEY_NUM5);
    Phone.sleep(100);
    assertEquals("over a lying vampire, 5 uses the stake", 8, player.state);
    Phone.waitFor(() -> vampire.state == 9, 2000);
    // States 9 and 16 are skipped by fight and do not count as a vampire still up. Every zombie
    // must then be dying or gone.
    Phone.act(() -> vampire.timer = 1); // staked at the end of its pause
    Phone.waitFor(() -> vampire.state == 16 || !vampire.active, 2000);
    assertTrue("it staggers, then fades out", vampire.active);
    Phone.waitFor(() -> {
      for (int i = 0; i < arena.zombieCount; i++) {
        if (arena.zombies[i].active && arena.zombies[i].state != 3 && arena.zombies[i].state != 4) {
          return false;
        }
      }
      return true;
    }, 2000);
  }

  @Test
  public void aDayWithoutVampiresIsWonOnceItsZombiesAreGoneToo() throws Exception {
    play(1);
    zombieAt(arena.zombies[0], 300, false);
    Phone.act(() -> arena.thugs[0].active = false);
    Phone.sleep(500);
    // Monday has no vampires, so tick counts the zombies as foes and the walking zombie keeps the
    // day on.
    assertTrue("the day goes on while a zombie walks", Phone.screen() instanceof GameRunner);
    Phone.act(() -> arena.zombies[0].active = false);
    Phone.waitFor(() -> Phone.arena() == null, 2000);
  }

  @Test
  public void aDayWithVampiresIsWonOnceTheyAreGoneWhateverItsZombies() throws Exception {
    play(2);
    zombieAt(arena.zombies[0], 300, false);
    Phone.act(() -> arena.enemies[0].active = false);
    // With a vampire in the day, tick skips the zombie check, so the day is won though a zombie
    // still walks.
    Phone.waitFor(() -> Phone.arena() == null, 2000);
  }

  @Test
  public void theDayIsLostWhenThePlayersDeathEnds() throws Exception {
    play(0);
    Phone.act(() -> {
      player.health = 0;
      // With health at 0 a hit gives state 15. The day ends as LOST only once the player turns
      // inactive.
      player.takeHit(0);
    });
    assertEquals(15, player.state);
    Phone.sleep(1000);
    assertTrue("the death plays out", Phone.screen() instanceof GameRunner);
    Phone.waitFor(() -> !player.active && Phone.arena() == null, 4000);
  }
}
