import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for all game entities that render to the screen.
 * Stores the world position, lifecycle state, and a reference to
 * the {@link Arena} the sprite belongs to. Subclasses use
 * {@link #drawSprite} to blit an image segment at the
 * correct (camera-relative) screen position.
 */
public abstract class Sprite {

    /** Whether the sprite is currently alive / visible. */
    public boolean active;

    /** Current AI or behavior state. */
    public int state;

    /** Facing direction: 0 = right, 1 = left. */
    public int facing;

    /** World X position. */
    public int x;

    /** World Y position. */
    public int y;

    /** Back-reference to the arena for camera and bounds queries. */
    protected Arena arena;

    /** Current animation and the frame within it. */
    protected int animIndex, frameIndex;

    /** A bullet's kind of shot, the player's character. */
    protected int kind;

    /**
     * Draws a single sprite frame region to the graphics context.
     * Computes the camera-offset position, clips against the viewport, and
     * renders only the visible pixel area of the source bitmap.
     * @param graphics target graphics context
     * @param image    sprite sheet image to draw from
     * @param posX     world X position of the sprite origin
     * @param posY     world Y position of the sprite origin
     * @param srcX     source rectangle X on the sheet
     * @param srcY     source rectangle Y on the sheet
     * @param width    width of the rectangle to draw
     * @param height   height of the rectangle to draw
     */
    protected final void drawSprite(Graphics graphics, Image image, int posX, int posY, int srcX, int srcY, int width, int height) {
        int maxX = arena.viewWidth;
        int maxY = arena.viewHeight;
        // Converts world coordinates to viewport coordinates by subtracting the camera position.
        int screenX = posX - arena.cameraX;
        int screenY = posY - arena.cameraY;
        if (screenX - width <= 0 && screenX >= maxX && screenY - height <= 0 && screenY >= maxY)
            return;
        int clipX = screenX, clipY = screenY;
        int clipWidth = width, clipHeight = height;
        // Trims the clip to the viewport. With screenX = -5 and width 20, the clip becomes x 0,
        // width 15.
        if (clipX < 0) {
            clipWidth = clipWidth + clipX;
            clipX = 0;
        }
        if (clipX + clipWidth > maxX) {
            clipWidth = clipWidth - (clipX + clipWidth - maxX);
        }
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }
        if (clipY + clipHeight > maxY) {
            clipHeight -= clipY + clipHeight - maxY;
        }
        // Regions one pixel or less across are skipped.
        if (clipWidth <= 1 || clipHeight <= 1)
            return;
        // The clip stays set on graphics after return. Callers drawing outside sprites must set
        // their own clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The whole sheet is drawn shifted by the source origin, and the clip exposes only the
        // chosen rectangle.
        graphics.drawImage(image, screenX - srcX, screenY - srcY, Graphics.TOP | Graphics.LEFT);
    }

}
