/*
 * Fires projectiles that fly sideways across the arena until they reach a solid collision cell.
 * Frame rectangles and per-kind animation tables are parsed once from the same resource file into
 * static sheets that every bullet shares. launch arms a bullet and sets its direction and step,
 * update moves it each tick or switches it to its ending state, and render draws the current frame
 * centred on its position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Sprite {
  public static final int[] frameTimes = {75, 150, 100, 200, 10};
  /**
   * Loaded by the first constructor call and reused by every later bullet; if loading throws, the
   * field stays null and the next construction tries again.
   */
  private static SpriteSheet bulletData;
  private static AnimationSheet animData;
  private int stepX;
  private int stepY;

  public Bullet(Arena arena) throws Exception {
    try {
      if (bulletData == null) {
        bulletData = new SpriteSheet() {

          {
            try {
              SpriteReader r = new SpriteReader("/wBullets.spt");
              // The byte read here gives how many further bytes, less one, come before the frame
              // table, so a value of 3 skips 4 bytes.
              r.skipBytes(r.readUnsignedByte() + 1);
              int n = r.readUnsignedByte();
              srcX = new int[n];
              srcY = new int[n];
              frameWidth  = new int[n];
              frameHeight = new int[n];
              for (int i = 0; i < n; i++) {
                srcX[i]        = r.readUnsignedByte();
                srcY[i]        = r.readUnsignedByte();
                frameWidth[i]  = r.readUnsignedByte();
                frameHeight[i] = r.readUnsignedByte();
              }
              // All bytes after the frame table are image data; one read fills up to 4096 bytes,
              // and its count becomes the length passed to createImage.
              byte[] buf = new byte[4096];
              image  = Image.createImage(buf, 0, r.readInto(buf));
              width  = image.getWidth();
              height = image.getHeight();
              r.closeStream();
            } catch (Exception ex) {
              throw new Exception("~error loading~graphics library");
            }
          }
        };
      }
      if (animData == null) {
        animData = new AnimationSheet() {

          {
            try {
              SpriteReader r = new SpriteReader("/wBullets.spt");
              r.skipBytes(2);
              int numAnims = r.readUnsignedByte();
              int numSlots = r.readUnsignedByte();
              frameIds = new int[numAnims][][];
              offsetX  = new int[numAnims][][];
              offsetY  = new int[numAnims][][];
              for (int a = 0; a < numAnims; a++) {
                frameIds[a] = new int[numSlots][];
                offsetX[a]  = new int[numSlots][];
                offsetY[a]  = new int[numSlots][];
                for (int s = 0; s < numSlots; s++) {
                  // Each slot has its own frame count, so the slot arrays can differ in length.
                  int n = r.readUnsignedByte();
                  frameIds[a][s] = new int[n];
                  offsetX[a][s]  = new int[n];
                  offsetY[a][s]  = new int[n];
                  for (int f = 0; f < n; f++) {
                    frameIds[a][s][f] = r.readUnsignedByte();
                    int ox = r.readUnsignedByte();
                    int oy = r.readUnsignedByte();
                    // offsets are stored as signed bytes
                    offsetX[a][s][f] = ox < 128 ? ox : ox - 256;
                    offsetY[a][s][f] = oy < 128 ? oy : oy - 256;
                  }
                }
              }
              r.closeStream();
            } catch (Exception ex) {
              throw new Exception("~Error loading~animation library");
            }
          }
        };
      }
      // A new bullet starts inactive, so update and render do nothing until launch.
      active = false;
      this.arena = arena;
    } catch (Exception ex) {
      throw ex;
    }
  }

  public final void launch(int kind, int startX, int startY) {
    active       = true;
    this.kind    = kind;
    x            = startX;
    y            = startY;
    state        = 0;
    animIndex    = 0;
    frameIndex   = 0;
    // Bat-kind shots face the player: facing is 1, which moves toward smaller x, when the player
    // is left of the launch point.
    if (this.kind != Arena.BAT) {
      facing = arena.player.facing;
    } else {
      facing = arena.player.x < x ? 1 : 0;
    }
    // Kinds 0 to 4 all travel 10 pixels along x per update; any other kind keeps its current step
    // values, which are zero on a new bullet.
    switch (kind) {
      case 0:
        stepX = 10;
        stepY = 0;
        return;
      case 1:
        stepX = 10;
        stepY = 0;
        return;
      case 2:
        stepX = 10;
        stepY = 0;
        return;
      case 3:
        stepX = 10;
        stepY = 0;
        return;
      case 4:
        stepX = 10;
        stepY = 0;
        return;
      default:
        return;
    }
  }

  public final void expire() {
    state     = 1;
    animIndex = 1;
  }

  public final void update() {
    if (active) {
      if (state == 0) {
        // Probes the next position before moving; tileAt returns 1 for solid cells and for points
        // outside the map, so a bullet at x 40 facing 1 checks x 30 and stops short of it.
        if (arena.tileMap.tileAt(x + (facing == 1 ? -stepX : stepX), y + stepY) != 1) {
          x = x + (facing == 1 ? -stepX : stepX);
          y += stepY;
        } else {
          expire();
        }
        return;
      }
      // The ending state set by expire lasts one update: the bullet is drawn in that state once
      // and then goes inactive.
      active = false;
    }
  }

  public final void render(Graphics g) {
    if (active) {
      // Frame lookup goes by kind, then animIndex (0 in flight, 1 after expire), then frameIndex.
      int index = animData.frameIds[kind][animIndex][frameIndex];
      // Subtracting half the frame size centres the frame on x and y; facing 1 reads from the
      // right half of the sheet image, offset by half its width.
      drawSprite(g,
        bulletData.image,
        x - bulletData.frameWidth[index]  / 2,
        y - bulletData.frameHeight[index] / 2,
        bulletData.srcX[index] + (facing == 1 ? bulletData.width / 2 : 0),
        bulletData.srcY[index],
        bulletData.frameWidth[index],
        bulletData.frameHeight[index]);
    }
  }
}
