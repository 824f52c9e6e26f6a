import javax.microedition.lcdui.Graphics;

/**
 * The world of one day: its tile map, the player, the thugs, zombies and
 * vampires that its level file places, the shots in flight, and the combat
 * rules that decide when one of them touches or hits another.
 */
public final class Arena {
  public static final int PLAYING = 0;
  public static final int WON     = 1;
  public static final int LOST    = 2;

  /**
   * Punch 25 and stick 40 take a thug from 100 to 75, then to 35, then to -5.
   */
  private static final int PUNCH_DAMAGE  = 25;
  private static final int STICK_DAMAGE  = 40;
  private static final int HAMMER_DAMAGE = 60;
  private static final int THROW_DAMAGE  = 10;
  /** Damage of the player's bullets, by kind: pistol, shotgun, M16, thrower. */
  private static final int[] BULLET_DAMAGE = {50, 80, 30, 60};
  public static final int BAT = 4;
  /**
   * Fixed pool; a shot asked for while all eight fly is dropped.
   */
  private static final int MAX_BULLETS = 8;

  public TileMap tileMap;
  public HumanPlayer player;
  public Thug[] thugs;
  public int thugCount;
  public Zombie[] zombies;
  public int zombieCount;
  public Enemy[] enemies;
  public int enemyCount;
  public Bullet[] bullets;
  public int bulletCount;
  public int viewWidth;
  public int viewHeight;
  public int cameraX;
  public int cameraY;

  /** Elevator links: x and floor y of one end, then of the other. */
  private int[][] elevators;
  public int[] introMessages;
  public int[] closingMessages;

  /** Loads day {@code day} (0 is monday) from its level file. */
  public Arena(int day, int character, int health, int viewWidth, int viewHeight) throws Exception {
    this.viewWidth  = viewWidth;
    this.viewHeight = viewHeight;
    // Day 0 reads /day1.lvl.
    SpriteReader r = new SpriteReader("/day" + (day + 1) + ".lvl");
    try {
      tileMap = new TileMap(r, "/Tiles.png", viewWidth, viewHeight);
      player = new HumanPlayer(this, 0, 0);
      // Player record: x and floor y as shorts, then facing, weapon and a flag byte.
      int x = r.readShortLe();
      int floorY = r.readShortLe();
      int facing = r.readUnsignedByte();
      int weapon = r.readUnsignedByte();
      player.spawn(character, x, floorY, facing, weapon, r.readUnsignedByte() != 0, health);
      // Each foe record is two shorts and three bytes, so thugs and zombies read and drop the last
      // one.
      thugs = new Thug[thugCount = r.readUnsignedByte()];
      for (int i = 0; i < thugCount; i++) {
        thugs[i] = new Thug(this);
        thugs[i].spawn(r.readShortLe(), r.readShortLe(), r.readUnsignedByte(), r.readUnsignedByte() != 0);
        r.readUnsignedByte(); // the variant, which only vampires have
      }
      zombies = new Zombie[zombieCount = r.readUnsignedByte()];
      for (int i = 0; i < zombieCount; i++) {
        zombies[i] = new Zombie(this);
        x = r.readShortLe();
        floorY = r.readShortLe();
        zombies[i].facing = r.readUnsignedByte(); // a zombie spawns walking the way it faces
        zombies[i].spawn(x, floorY, zombies[i].facing, r.readUnsignedByte() != 0);
        r.readUnsignedByte();
      }
      enemies = new Enemy[enemyCount = r.readUnsignedByte()];
      for (int i = 0; i < enemyCount; i++) {
        enemies[i] = new Enemy(this);
        enemies[i].spawn(r.readShortLe(), r.readShortLe(), r.readUnsignedByte(), r.readUnsignedByte() != 0, r.readUnsignedByte());
      }
      // Elevator count, then four shorts per elevator.
      elevators = new int[r.readUnsignedByte()][4];
      for (int i = 0; i < elevators.length; i++) {
        for (int j = 0; j < 4; j++) {
          elevators[i][j] = r.readShortLe();
        }
      }
      // Intro list, then closing list: each a count byte followed by that many message ids.
      introMessages   = readMessages(r);
      closingMessages = readMessages(r);
    } finally {
      // Closed even when a read throws.
      r.closeStream();
    }
    bullets = new Bullet[bulletCount = MAX_BULLETS];
    for (int i = 0; i < bulletCount; i++) {
      bullets[i] = new Bullet(this);
    }
    // Placed before the first frame so the first draw is around the player.
    moveCamera();
  }

  private static int[] readMessages(SpriteReader r) throws Exception {
    int[] messages = new int[r.readUnsignedByte()];
    for (int i = 0; i < messages.length; i++) {
      messages[i] = r.readUnsignedByte();
    }
    return messages;
  }

  /** A gun's shot: kinds 0-3 for the pistol, shotgun, M16 and thrower. */
  public final void spawnShot(int kind, int x, int y) {
    // Takes the first free slot.
    for (int i = 0; i < bulletCount; i++) {
      if (!bullets[i].active) {
        bullets[i].launch(kind, x, y);
        return;
      }
    }
  }

  /** A vampire's strike sends a bat at the player. */
  public final void spawnMinion(int x, int y) {
    spawnShot(BAT, x, y);
  }

  /** Sends the player to the other end of the elevator he stands at; false if he stands at none. */
  public final boolean rideElevator() {
    for (int i = 0; i < elevators.length; i++) {
      // end is 0 or 2; 2 - end and 3 - end pick the other end's x and floor (end 0 gives slots 2
      // and 3).
      for (int end = 0; end < 4; end += 2) {
        // Within half the player's size of x, and his feet exactly on that floor.
        if (Math.abs(player.x - elevators[i][end]) < player.size / 2
            && player.y + player.size == elevators[i][end + 1]) {
          player.enterElevator(elevators[i][2 - end], elevators[i][3 - end]);
          return true;
        }
      }
    }
    return false;
  }

  /** One frame of play; tells whether the day goes on, is won or is lost. */
  public final int tick() {
    player.update();
    for (int i = 0; i < thugCount; i++) {
      thugs[i].update();
    }
    for (int i = 0; i < zombieCount; i++) {
      zombies[i].update();
    }
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].update();
    }
    for (int i = 0; i < bulletCount; i++) {
      bullets[i].update();
    }
    // Combat runs after every sprite has moved, so it sees this frame's positions.
    fight();
    moveCamera();
    // Loss is checked first: a frame where the player and the last foe both fall counts as lost.
    if (!player.active) {
      return LOST;
    }
    boolean foes = false;
    for (int i = 0; i < thugCount; i++) {
      foes |= thugs[i].active;
    }
    boolean vampires = false;
    for (int i = 0; i < enemyCount; i++) {
      vampires |= enemies[i].active;
    }
    // Zombies keep a day going only when it has no vampires; with vampires, the day is won once
    // none is active.
    for (int i = 0; i < zombieCount && enemyCount == 0; i++) {
      foes |= zombies[i].active;
    }
    return foes || vampires ? PLAYING : WON;
  }

  private void moveCamera() {
    tileMap.setPosition(player.x - viewWidth / 2, player.y - viewHeight / 2);
    cameraX = tileMap.getX();
    cameraY = tileMap.getY();
  }

  /** Whether the target stands within reach in front of the attacker. */
  private static boolean inFront(Creature attacker, Sprite target, int reach) {
    // dx grows in the attacker's facing direction; up to half its size behind still counts.
    int dx = attacker.facing == 1 ? attacker.x - target.x : target.x - attacker.x;
    return dx > -attacker.size / 2 && dx < reach && Math.abs(target.y - attacker.y) < attacker.size;
  }

  /** Whether the sprite is within the distance of the creature, and at its height. */
  private static boolean near(Creature c, Sprite s, int distance) {
    // Height is compared against c.size, so the argument order changes the result.
    return Math.abs(s.x - c.x) < distance && Math.abs(s.y - c.y) < c.size;
  }

  private void fight() {
    int reach = player.size * 2;
    // A punch (12) or stick swing (6) lands only on the frame flagged beforeLastFrame, so one
    // swing hits once.
    boolean blow = player.beforeLastFrame && (player.state == 6 || player.state == 12);
    // Punch 25; otherwise hammer 60 for weapon type 1, stick 40 for any other.
    int damage = player.state == 12 ? PUNCH_DAMAGE : player.weaponType == 1 ? HAMMER_DAMAGE : STICK_DAMAGE;
    boolean stake = player.beforeLastFrame && player.state == 8 && player.armed;
    boolean vampireUp = false;
    for (int i = 0; i < enemyCount; i++) {
      Enemy e = enemies[i];
      // Vampires in 9 or 16 take no part, and do not count for vampireUp.
      if (!e.active || e.state == 9 || e.state == 16) {
        continue;
      }
      vampireUp = true;
      // A vampire in 17 is reached only by the stake.
      if (e.state == 17) {
        if (stake && near(player, e, reach)) {
          e.stagger();
        }
      } else if (e.state != 11) {
        if (blow && inFront(player, e, reach)) {
          e.takeDamage(false, damage);
        } else if (e.state == 4 && near(e, player, e.size)) {
          player.takeHit(e.facing);
        }
        shoot(e);
      }
    }
    for (int i = 0; i < thugCount; i++) {
      Thug t = thugs[i];
      if (!t.active || t.state == 5 || t.state == 6) {
        continue;
      }
      if (blow && inFront(player, t, reach)) {
        t.takeDamage(false, damage);
      } else if ((t.state == 2 || t.state == 3) && t.beforeLastFrame && inFront(t, player, t.size * 2)) {
        player.takeHit(t.facing);
      }
      shoot(t);
    }
    for (int i = 0; i < zombieCount; i++) {
      Zombie z = zombies[i];
      if (!z.active || z.state == 3 || z.state == 4) {
        continue;
      }
      // Zombies in 6 and 8 are neither hit nor shot; only one in 8 can be staked.
      if (z.state == 6 || z.state == 8) {
        if (stake && z.state == 8 && near(player, z, reach)) {
          z.die();
        }
        continue;
      }
      // On a day with vampires, once none still fights, every zombie is sent to idle().
      if (enemyCount > 0 && !vampireUp) {
        z.idle();
      } else if (blow && inFront(player, z, reach)) {
        z.takeHit(false, damage);
      } else if (z.state == 1 && near(z, player, z.size) && player.state != 14 && player.state != 15) {
        z.attack();
        player.stagger();
      } else if (z.state == 7 && player.state != 14) {
        z.takeHit(false, THROW_DAMAGE);
      }
      shoot(z);
    }
    for (int i = 0; i < bulletCount; i++) {
      Bullet b = bullets[i];
      if (b.active && b.state == 0 && b.kind == BAT && near(player, b, player.size)
          && player.state != 4 && player.state != 5 && player.state != 9) {
        player.takeHit(b.facing);
        b.expire();
      }
    }
  }

  /** The player's bullets that touch the foe hurt it and stop. */
  private void shoot(Creature foe) {
    for (int i = 0; i < bulletCount; i++) {
      Bullet b = bullets[i];
      // Only shots in state 0; at most one shot hurts a given foe per frame.
      if (b.active && b.state == 0 && b.kind != BAT && near(foe, b, foe.size)) {
        int damage = BULLET_DAMAGE[b.kind];
        if (foe instanceof Thug) {
          ((Thug) foe).takeDamage(false, damage);
        } else if (foe instanceof Zombie) {
          ((Zombie) foe).takeHit(false, damage);
        } else {
          ((Enemy) foe).takeDamage(false, damage);
        }
        b.expire();
        return;
      }
    }
  }

  public final void draw(Graphics g) {
    tileMap.renderView(g);
    for (int i = 0; i < thugCount; i++) {
      thugs[i].render(g);
    }
    for (int i = 0; i < zombieCount; i++) {
      zombies[i].draw(g);
    }
    for (int i = 0; i < enemyCount; i++) {
      enemies[i].paintSprite(g);
    }
    for (int i = 0; i < bulletCount; i++) {
      bullets[i].render(g);
    }
    // Drawn last, so the player is always on top.
    player.paint(g);
  }
}
