import javax.microedition.lcdui.Image;

/**
 * Holds a single sprite-sheet image together with parallel
 * arrays describing every frame in the sheet: source position
 * ({@code srcX}, {@code srcY}) and frame dimensions
 * ({@code dstX}, {@code dstY}).
 */
public class SpriteSheet {

    /** The full sprite-sheet bitmap. */
    public Image image;

    /** Dimensions of the entire sheet. */
    public int width, height;

    /** Source-rectangle coordinates for each frame on the sheet. */
    public int[] srcX, srcY;

    /** Destination dimensions (frame width x height) for each entry. */
    public int[] dstX, dstY;

}
