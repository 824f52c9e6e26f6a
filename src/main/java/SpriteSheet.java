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

    public SpriteSheet() {
    }

    public SpriteSheet(String name) throws Exception {
        try {
            SpriteReader reader = new SpriteReader("/" + name + ".spt");
            reader.skipBytes(reader.readUnsignedByte() + 1);
            int count = reader.readUnsignedByte();
            srcX = new int[count];
            srcY = new int[count];
            dstX = new int[count];
            dstY = new int[count];
            for (int i = 0; i < count; i++) {
                srcX[i] = reader.readUnsignedByte();
                srcY[i] = reader.readUnsignedByte();
                dstX[i] = reader.readUnsignedByte();
                dstY[i] = reader.readUnsignedByte();
            }
            byte[] data = new byte[4096];
            image = Image.createImage(data, 0, reader.readInto(data));
            width = image.getWidth();
            height = image.getHeight();
            reader.closeStream();
        } catch (Exception e) {
            throw new Exception("~error loading~graphics library");
        }
    }

}
