/*
 * Runs a zombie enemy as a state machine stepped once per tick by update(). Each action method
 * sets `state` and `animIndex` and restarts the frame. update() then moves the zombie, changes
 * state when an animation ends or a timer runs out, and advances frames. The sprite and animation
 * sheets are static, so they load on the first construction and are shared by every zombie.
 * Nothing updates or draws until spawn() sets `active`.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Zombie extends Creature {
  private static boolean loaded = false;
  private static SpriteSheet topSprite;
  private static SpriteSheet bottomSprite;
  private static AnimationSheet topAnim;
  private static AnimationSheet bottomAnim;
  private boolean aggressive;
  private int attackCooldown;
  private boolean approaching;
  private boolean retreating;
  private int retreatCount;

  public Zombie(Arena arena) throws Exception {
    if(!loaded) {
      topSprite = new SpriteSheet("cZombieT");
      bottomSprite = new SpriteSheet("cZombieB");
      topAnim = new AnimationSheet("cZombieT");
      bottomAnim = new AnimationSheet("cZombieB");
      loaded = true;
    }
    this.arena = arena;
    kind = 0;
    state = 0;
    facing = 0;  // right
    animIndex = 0;
    frameIndex = 0;
    y = x = 0;
    // `size` is the height of the first bottom frame of animation 0, and movement code treats it
    // as the distance from y down to the feet.
    size = bottomSprite.frameHeight[bottomAnim.frameIds[0][animIndex][frameIndex]];
    approaching = true;
    retreating = false;
  }

  public final void walk(int dir) {
    state = 0;
    speed = 3;
    facing = dir;
    animIndex = 0;
    frameIndex = 0;
    animated = false;
  }

  public final void lunge() {
    state = 1;
    facing = arena.player.x < x ? 1 : 0;
    // The lunge direction comes from the player's position and is stored as a signed speed. Case 1
    // of update adds that speed to x directly, e.g. -15 per tick when the player is to the left.
    speed = facing == 1 ? -15 : 15;
    animIndex = 1;
    frameIndex = 0;
    animated = false;
  }

  public final void takeHit(boolean noKnockback, int damage) {
    health -= damage;
    if(health <= 0) {
      // Health is refilled to 200 on a knockdown, so the zombie lies down and then rises again
      // instead of being removed.
      health = 200;
      state = 6;
      speed = arena.player.facing == 1 ? -8 : 8;
      animIndex = 6;
    }
    else {
      state = 2;
      if(!noKnockback)
        speed = arena.player.facing == 1 ? -16 : 16;
      else
        speed = 0;
      timer = 4;
      animIndex = 2;
    }
    frameIndex = 0;
    animated = false;
  }

  public final void idle() {
    state = 3;
    animIndex = 3;
    frameIndex = 0;
    animated = false;
  }

  public final void die() {
    state = 4;
    timer = 10;
  }

  public final void rise() {
    state = 5;
    animIndex = 5;
    frameIndex = 0;
    animated = false;
  }

  public final void attack() {
    state = 7;
    timer = 16;
    animIndex = 7;
    frameIndex = 0;
    animated = false;
  }

  public final void lieDown() {
    state = 8;
    timer = 25;
  }

  public final void spawn(int spawnX, int spawnY, int ignored, boolean aggressive) {
    active = true;
    x = spawnX;
    // Placing y at `size` above spawnY puts the feet on spawnY, matching the ground check in
    // isFree.
    y = spawnY - size;
    this.aggressive = aggressive;
    attackCooldown = 0;
    approaching = true;
    retreating = false;
    retreatCount = 0;
    health = 200;
    // Keeps the current facing and resets speed to 3 with the walk animation.
    walk(facing);
  }

  public final void update() {
    if(!active)
      return;
    int nextX = x + speed;
    // Measured against the animation that was active at the start of the tick, before any state
    // change in the switch.
    boolean animDone = frameIndex + 1 == topAnim.frameIds[0][animIndex].length;
    boolean loopAnim = false;
    switch(state) {
      case 0:
        if(aggressive)
          if(attackCooldown-- <= 0) {
            attackCooldown = 5;
            if(approaching) {
              if(Math.abs(arena.player.y - y) > size * 2) {
                approaching = false;
                retreating = true;
                retreatCount = 0;
              }
              else if(arena.player.x < x)
                facing = 1;
              else
                facing = 0;
              // The zombie lunges only when the player is within 3·size horizontally and 2·size
              // vertically, and not while the player is in state 8.
              if(Math.abs(arena.player.x - x) < size * 3)
                if(Math.abs(arena.player.y - y) < size * 2)
                  switch(arena.player.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                      lunge();
                      break;
                    case 8:
                    default:
                      break;
                  }
            }
            else if(retreating && Math.abs(arena.player.y - y) < size * 2) {
              approaching = true;
              retreating = false;
            }
            else if(retreatCount++ > 1) {
              approaching = true;
              retreating = false;
            }
          }
        // Walking uses the unsigned speed of 3 and the facing as its sign, unlike the states that
        // use nextX.
        int stepX = x + (facing == 1 ? -speed : speed);
        if(isFree(stepX, y)) {
          x = stepX;
          loopAnim = true;
          break;
        }
        // A wall or ledge reached while facing the player stops the approach, and the zombie turns
        // around either way.
        if(facing == (arena.player.x < x ? 1 : 0)) {
          approaching = false;
          retreatCount = 0;
        }
        walk(facing == 1 ? 0 : 1);
        loopAnim = true;
        break;
      case 1:
        if(isFree(nextX, y))
          x = nextX;
        if(animDone)
          walk(arena.player.x < x ? 1 : 0);
        break;
      case 7:
        loopAnim = true;
        break;
      case 3:
        // Idle leads into the timed fade-out of die(), after which the zombie becomes inactive.
        if(animDone)
          die();
        break;
      case 4:
        if(--timer <= 0)
          active = false;
        break;
      case 5:
        if(animDone)
          walk(arena.player.x < x ? 1 : 0);
        break;
      case 2:
        if(--timer <= 0) {
          walk(arena.player.x < x ? 1 : 0);
          break;
        }
        if(isFree(nextX, y)) {
          x = nextX;
          speed /= 2;
        }
        break;
      case 6:
        if(animDone)
          lieDown();
        else if(isFree(nextX, y))
          x = nextX;
        break;
      case 8:
        if(--timer <= 0)
          rise();
        break;
    }
    // walking or attacking zombies turn away when the player is in state 15 and ready
    if(loopAnim && arena.player.state == 15 && arena.player.ready) {
      approaching = false;
      retreatCount = 0;
      walk(arena.player.x < x ? 0 : 1);
    }
    if(animDone) {
      if(loopAnim)
        frameIndex = 0;
    }
    else if(animated)
      frameIndex++;
  }

  public final boolean isFree(int px, int py) {
    // The test point must be non-solid and have a solid tile at foot level below it, so walking
    // off ledges counts as blocked.
    if(super.isFree(px, py) && onGround(px, py) && !isObstructed(px, py))
      return true;
    return false;
  }

  public final void draw(Graphics g) {
    if(!active)
      return;
    // While fading out, the zombie is hidden on even timer values, so it flickers every other
    // tick.
    if(state == 4 && timer % 2 == 0)
      return;
    else
      super.drawFrame(g, topSprite, bottomSprite, topAnim, bottomAnim);
  }
}
