/*
 * Gives walking creatures tile-based movement tests against the arena tile map and two-part sprite
 * drawing. Tile value 1 counts as solid: a point is free when its tile is not 1, and a creature
 * stands on ground when the tile `size` pixels below is 1. drawFrame sets `animated`, which a
 * subclass can use to advance a frame only after it has been shown.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Creature extends Sprite {
  public int size;
  public boolean ready;
  protected boolean animated;
  protected int timer;
  protected int speed;
  protected int velocity;
  public int health;
  public boolean beforeLastFrame;

  public Creature() {
  }

  public boolean isFree(int px, int py) {
    if(arena.tileMap.tileAt(px, py) != 1)
      return true;
    return false;
  }

  protected final boolean onGround(int px, int py) {
    if(arena.tileMap.tileAt(px, py + size) == 1)
      return true;
    return false;
  }

  protected final boolean isObstructed(int px, int py) {
    return false;
  }

  /**
   * Both sheets are indexed by the same animIndex and frameIndex, and only row 0 is used. The
   * bottom part hangs down from y and the top part sits above it, both centred on x. Facing 1
   * reads the mirrored half of each image and negates the x offsets.
   */
  public final void drawFrame(Graphics g, SpriteSheet top, SpriteSheet bottom, AnimationSheet topAnim, AnimationSheet bottomAnim) {
    int topFrame = topAnim.frameIds[0][animIndex][frameIndex];
    int topDx = topAnim.offsetX[0][animIndex][frameIndex];
    int topDy = topAnim.offsetY[0][animIndex][frameIndex];
    int topSrcX = top.srcX[topFrame];
    int topSrcY = top.srcY[topFrame];
    int topW = top.frameWidth[topFrame];
    int topH = top.frameHeight[topFrame];
    int bottomFrame = bottomAnim.frameIds[0][animIndex][frameIndex];
    int bottomDx = bottomAnim.offsetX[0][animIndex][frameIndex];
    int bottomDy = bottomAnim.offsetY[0][animIndex][frameIndex];
    int bottomSrcX = bottom.srcX[bottomFrame];
    int bottomSrcY = bottom.srcY[bottomFrame];
    int bottomW = bottom.frameWidth[bottomFrame];
    int bottomH = bottom.frameHeight[bottomFrame];
    if(facing == 1) {
      // mirrored frames are stored in the lower half of the image
      topSrcY += top.height / 2;
      bottomSrcY += bottom.height / 2;
      topDx = -topDx;
      bottomDx = -bottomDx;
    }
    drawSprite(g, bottom.image, x - bottomW / 2 + bottomDx, y + bottomDy, bottomSrcX, bottomSrcY, bottomW, bottomH);
    drawSprite(g, top.image, x - topW / 2 + topDx, y - topH + topDy, topSrcX, topSrcY, topW, topH);
    animated = true;
  }
}
