import javax.microedition.lcdui.Image;

/**
 * Holds a single sprite-sheet image together with parallel
 * arrays describing every frame in the sheet: source position
 * ({@code srcX}, {@code srcY}) and frame dimensions
 * ({@code frameWidth}, {@code frameHeight}).
 */
public class SpriteSheet {

    /** The full sprite-sheet bitmap. */
    public Image image;

    /** Dimensions of the entire sheet. */
    public int width, height;

    /** Source-rectangle coordinates for each frame on the sheet. */
    public int[] srcX, srcY;

    /** Width and height of each frame. */
    public int[] frameWidth, frameHeight;

    public SpriteSheet() {
    }

    public SpriteSheet(String name) throws Exception {
        try {
            SpriteReader reader = new SpriteReader("/" + name + ".spt");
            // The first byte gives N, and N + 1 following bytes are skipped before the frame
            // count.
            reader.skipBytes(reader.readUnsignedByte() + 1);
            int count = reader.readUnsignedByte();
            srcX = new int[count];
            srcY = new int[count];
            frameWidth = new int[count];
            frameHeight = new int[count];
            // Each frame uses four unsigned bytes, so coordinates and sizes are limited to 0..255.
            for (int i = 0; i < count; i++) {
                srcX[i] = reader.readUnsignedByte();
                srcY[i] = reader.readUnsignedByte();
                frameWidth[i] = reader.readUnsignedByte();
                frameHeight[i] = reader.readUnsignedByte();
            }
            byte[] data = new byte[4096];
            // The rest of the file is the image, read into a 4096-byte buffer. Only the byte count
            // that readInto returns is decoded.
            image = Image.createImage(data, 0, reader.readInto(data));
            width = image.getWidth();
            height = image.getHeight();
            reader.closeStream();
        } catch (Exception e) {
            throw new Exception("~error loading~graphics library");
        }
    }

}
