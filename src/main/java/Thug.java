/*
 * Runs one melee enemy as a small state machine over shared sprite data. The first constructor
 * call loads the frame sheet and two animation tables from resource files into static fields, and
 * it borrows the player's base sprite for the body. unloadAssets clears these, so the next
 * construction loads them again. spawn places and arms an instance, update advances its state and
 * animation frame each tick using the player's position and state, and render draws it through
 * Creature.drawFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Thug extends Creature {

  /**
   * Class-wide flag, so the assets load once for all thugs rather than once per enemy.
   */
  private static boolean loaded = false;

  private static SpriteSheet thugImages;
  private static SpriteSheet bodySprites;
  private static AnimationSheet thugAnimations;
  private static AnimationSheet thugBodyAnimations;

  private boolean aggressive;
  private int attackDelay;
  private boolean approaching;
  private boolean retreating;
  private int retreatSteps;

  public Thug(Arena arena) throws Exception {

    if (!loaded) {

      thugImages = new SpriteSheet() {
        {

          try {
            SpriteReader data = new SpriteReader("/cThugT.spt");
            int nbFrames;

            // Reads a count byte, then skips that many bytes plus one more before the frame table.
            data.skipBytes(1 + data.readUnsignedByte());

            nbFrames = data.readUnsignedByte();

            srcX = new int[nbFrames];
            srcY = new int[nbFrames];
            frameWidth = new int[nbFrames];
            frameHeight = new int[nbFrames];

            // Each frame record is four unsigned bytes, source x, source y, width and height, so
            // each value lies in 0 to 255.
            for (int frame = 0; frame < nbFrames; frame++) {
              srcX[frame] = data.readUnsignedByte();
              srcY[frame] = data.readUnsignedByte();
              frameWidth[frame] = data.readUnsignedByte();
              frameHeight[frame] = data.readUnsignedByte();
            }

            // The remaining image bytes are read into a fixed 4096-byte buffer, and createImage
            // gets only the byte count that readInto returns.
            byte[] imageData = new byte[1024 * 4];

            image = Image.createImage(imageData, 0, data.readInto(imageData));

            width = image.getWidth();
            height = image.getHeight();

            data.closeStream();
          } catch (Exception e) {
            // Any failure here, including a missing file, comes out as one generic Exception; its
            // '~' marks line breaks as in TextRenderer.
            throw new Exception("~error loading~graphics library");
          }

        }
      };

      // Body frames come from the player's sprite sheet, so arena.player must exist before the
      // first Thug is built.
      bodySprites = arena.player.getBaseSprite();

      thugAnimations = new AnimationSheet() {
        {
          try {
            SpriteReader animReader = new SpriteReader("/cThugT.spt");

            // Animation tables are read from the same file as the frames, after two header bytes:
            // a group count, an animation count, then for each animation a frame count followed by
            // three bytes per frame.
            animReader.skipBytes(2);

            int nbGroups = animReader.readUnsignedByte();
            int nbAnimations = animReader.readUnsignedByte();

            frameIds = new int[nbGroups][][];
            offsetX = new int[nbGroups][][];
            offsetY = new int[nbGroups][][];

            for (int group = 0; group < nbGroups; group++) {
              frameIds[group] = new int[nbAnimations][];
              offsetX[group] = new int[nbAnimations][];
              offsetY[group] = new int[nbAnimations][];

              for (int anim = 0; anim < nbAnimations; anim++) {
                int nbAnimFrames = animReader.readUnsignedByte();

                frameIds[group][anim] = new int[nbAnimFrames];
                offsetX[group][anim] = new int[nbAnimFrames];
                offsetY[group][anim] = new int[nbAnimFrames];
                for (int frame = 0; frame < nbAnimFrames; frame++) {
                  int ox, oy;
                  frameIds[group][anim][frame] = animReader.readUnsignedByte();
                  ox = animReader.readUnsignedByte();
                  oy = animReader.readUnsignedByte();
                  // Offsets are stored as two's-complement bytes, so 200 becomes 200 - 256 = -56,
                  // and the range is -128 to 127.
                  offsetX[group][anim][frame] = ox < 128 ? ox : ox - 256;
                  offsetY[group][anim][frame] = oy < 128 ? oy : oy - 256;
                }
              }
            }

            animReader.closeStream();
          } catch (Exception e) {
            throw new Exception("~Error loading~animation library");
          }

        }
      };

      thugBodyAnimations = new AnimationSheet() {
        {
          try {
            SpriteReader animReader = new SpriteReader("/cThugB.spt");

            animReader.skipBytes(2);

            int nbGroups = animReader.readUnsignedByte();
            int nbAnimations = animReader.readUnsignedByte();

            frameIds = new int[nbGroups][][];
            offsetX = new int[nbGroups][][];
            offsetY = new int[nbGroups][][];

            for (int group = 0; group < nbGroups; group++) {
              frameIds[group] = new int[nbAnimations][];
              offsetX[group] = new int[nbAnimations][];
              offsetY[group] = new int[nbAnimations][];

              for (int anim = 0; anim < nbAnimations; anim++) {
                int nbAnimFrames = animReader.readUnsignedByte();

                frameIds[group][anim] = new int[nbAnimFrames];
                offsetX[group][anim] = new int[nbAnimFrames];
                offsetY[group][anim] = new int[nbAnimFrames];
                for (int frame = 0; frame < nbAnimFrames; frame++) {
                  int ox, oy;
                  frameIds[group][anim][frame] = animReader.readUnsignedByte();
                  ox = animReader.readUnsignedByte();
                  oy = animReader.readUnsignedByte();
                  offsetX[group][anim][frame] = ox < 128 ? ox : ox - 256;
                  offsetY[group][anim][frame] = oy < 128 ? oy : oy - 256;
                }
              }
            }

            animReader.closeStream();
          } catch (Exception e) {
            throw new Exception("~Error loading~animation library");
          }

        }
      };

      loaded = true;
    }

    this.arena = arena;
    kind = 0;

    state = 0;
    facing = 0;
    animIndex = 0;
    frameIndex = 0;
    x = 0;
    y = 0;

    // The height of the first frame of body animation 0 in group 0 becomes size. size sets the
    // spawn height and is the unit for the range checks in chase and update.
    size = bodySprites.frameHeight[thugBodyAnimations.frameIds[0][0][0]];

    approaching = true;
    retreating = false;
  }

  /**
   * Clears the class-wide references, so it affects every Thug; the next constructor call reloads
   * them.
   */
  public final void unloadAssets() {
    if (loaded) {
      thugImages = null;
      bodySprites = null;
      thugAnimations = null;
      thugBodyAnimations = null;

      loaded = false;
    }
  }

  /**
   * Idles with a 2-tick timer, so an aggressive thug starts walking toward the player on its
   * second update.
   */
  public final void reset() {
    state = 0;
    timer = 2;
    animIndex = 0;
    frameIndex = 0;
    animated = false;
  }

  /**
   * Walks 5 pixels per tick. Facing 1 moves toward smaller x and facing 0 toward larger x.
   */
  public final void startMove(int newFacing) {
    state = 1;
    speed = 5;
    facing = newFacing;
    animIndex = 1;
    frameIndex = 0;
    animated = false;
  }

  /**
   * If the player is in state 13, the thug first turns around. Attack animation 2 is then used
   * within size + size/3 pixels horizontally, which is 40 when size is 30, and animation 3 beyond
   * that.
   */
  public final void chase() {
    if (arena.player.state == 13)
      startMove(facing == 1 ? 0 : 1);

    if (Math.abs(arena.player.x - x) < size + size / 3) {
      state = 2;
      animIndex = 2;
    } else {
      state = 3;
      animIndex = 3;
    }

    frameIndex = 0;
    animated = false;
  }

  public final void takeDamage(boolean noKnockback, int amount) {

    // Health starts at 100 in spawn. Reaching zero or below skips the hit state and goes straight
    // to dying.
    health -= amount;

    if (health <= 0) {
      die();
    } else {
      state = 4;

      // Knockback follows the player's facing. In the 4-tick hit state, update moves the thug 8,
      // then 4, then 2 pixels, and returns it to idle on the fourth tick.
      if (!noKnockback)
        speed = arena.player.facing == 1 ? -8 : 8;
      else 
        speed = 0;

      timer = 4;
      animIndex = 4;

    }

    frameIndex = 0;
    animated = false;
  }

  public final void die() {
    state = 5;
    animIndex = 5;
    frameIndex = 0;
    animated = false;
  }

  public final void spawn(int spawnX, int spawnY, int newFacing, boolean aggressive) {
    active = true;
    x = spawnX;
    // spawnY is taken as the floor line, and y becomes the top of the sprite.
    y = spawnY - size;
    facing = newFacing;
    this.aggressive = aggressive;

    attackDelay = 0;
    approaching = true;
    retreating = false;
    retreatSteps = 0;
    health = 100;

    reset();
  }

  public final void update() {

    if (!active)
      return;

    // Frame counts come from group 0 of the frame animations, so lastFrame and beforeLastFrame
    // follow the current animIndex.
    int frameCount = thugAnimations.frameIds[0][animIndex].length;
    boolean lastFrame = frameIndex + 1 == frameCount;
    beforeLastFrame = frameIndex + 2 == frameCount;
    // Set by states whose animation restarts after the last frame
    boolean loops = false;

    switch (state) {
      case 0:

        // A thug that is not aggressive stays in this state until something else changes it, such
        // as a hit.
        if (aggressive) {
          if (--timer <= 0)
            startMove(arena.player.x < x ? 1 : 0);
        }
        loops = true;
        break;

      case 1:

        // Decisions run once every five ticks: the check passes at 0, then the delay is set to 4
        // and fails for 4, 3, 2 and 1.
        if (aggressive && attackDelay-- <= 0) {
          attackDelay = 4;

          if (approaching) {
            // A vertical gap of more than two sizes makes the thug stop approaching; otherwise it
            // turns to face the player.
            if (Math.abs(arena.player.y - y) > size * 2) {
              approaching = false;
              retreating = true;
              retreatSteps = 0;
            } else {
              if (arena.player.x < x)
                facing = 1;
              else
                facing = 0;
            }

            // The thug attacks only when the player is within two sizes on both axes and in one of
            // the listed states; other player states are ignored.
            if (Math.abs(arena.player.x - x) < size * 2 && Math.abs(arena.player.y - y) < size * 2) {
              switch (arena.player.state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                  chase();
                  break;
              }
            }

          } else if (retreating && Math.abs(arena.player.y - y) < size * 2) {
            // While retreating, getting back within two sizes vertically resumes the approach.
            approaching = true;
            retreating = false;
          } else if (retreatSteps++ > 1) {
            // Otherwise the approach resumes on the third decision, because retreatSteps++
            // compares the old value: 0, then 1, then 2 > 1.
            approaching = true;
            retreating = false;
          }
        }

        // A blocked step turns the thug around. If it was facing the player at that moment, it
        // also stops approaching and restarts the retreat count.
        int dx = x + (facing == 1 ? -speed : speed);

        if (isFree(dx, y) && onGround(dx, y)) {
          x = dx;
        } else {
          if (facing == (arena.player.x < x ? 1 : 0)) {
            approaching = false;
            retreatSteps = 0;
          }
          startMove(facing == 1 ? 0 : 1);
        }
        loops = true;
        break;

      case 2:
      case 3:
        if (lastFrame)
          startMove(facing == 1 ? 0 : 1);

        break;

      case 4:
        if (--timer <= 0)
          reset();
        else {
          // When the knocked-back spot is blocked, the thug does not move and speed is not halved.
          if (isFree(x + speed, y)) {
            x += speed;
            speed /= 2;
          }
        }

        break;
      case 5:
        // When the death animation ends, state 6 holds for 10 ticks before the thug goes inactive.
        if (lastFrame) {
          state = 6;
          timer = 10;
        }
        break;

      case 6:
        if (--timer <= 0)
          active = false;
        break;
    }

    // Looping states wrap back to frame 0 at the end, while other states hold their last frame.
    // Frames advance only while the inherited animated flag is true.
    if (lastFrame) {
      if (loops)
        frameIndex = 0;
    } else if (animated)
      frameIndex++;
  }

  public final boolean isFree(int dx, int dy) {
    // A spot also has to pass onGround and must not be obstructed, on top of the parent's test.
    if (!super.isFree(dx, dy) || !onGround(dx, dy) || isObstructed(dx, dy))
      return false;
    return true;
  }

  public final void render(Graphics g) {
    if (active) {
      // In state 6 the sprite is skipped on even timer values, so it blinks for the last ten
      // ticks.
      if (state == 6 && timer % 2 == 0)
        return;

      super.drawFrame(g, thugImages, bodySprites, thugAnimations, thugBodyAnimations);
    }
  }
}
