/** Per-animation frame ids and signed draw offsets for each frame. */
public class AnimationSheet {
    /**
     * Indexed as [group][animation][frame]. Each value is an unsigned byte (0 to 255) that callers
     * use as an index into a SpriteSheet's per-frame arrays.
     */
    public int[][][] frameIds;
    /**
     * Same shape as frameIds, holding each frame's signed horizontal offset (-128 to 127). offsetY
     * holds the vertical offset.
     */
    public int[][][] offsetX;
    public int[][][] offsetY;

    public AnimationSheet() {
    }

    /**
     * Skips two header bytes and reads the two counts, then a frame count per pair followed by
     * three bytes per frame. Any failure is rethrown with a fixed message.
     */
    public AnimationSheet(String name) throws Exception {
        try {
            SpriteReader reader = new SpriteReader("/" + name + ".spt");
            reader.skipBytes(2);
            int groups = reader.readUnsignedByte();
            int animations = reader.readUnsignedByte();
            frameIds = new int[groups][animations][];
            offsetX = new int[groups][animations][];
            offsetY = new int[groups][animations][];
            for (int g = 0; g < groups; g++) {
                for (int a = 0; a < animations; a++) {
                    int count = reader.readUnsignedByte();
                    frameIds[g][a] = new int[count];
                    offsetX[g][a] = new int[count];
                    offsetY[g][a] = new int[count];
                    for (int f = 0; f < count; f++) {
                        frameIds[g][a][f] = reader.readUnsignedByte();
                        int dx = reader.readUnsignedByte();
                        int dy = reader.readUnsignedByte();
                        // Reads the byte as signed: 250 becomes 250 - 256 = -6, while 100 stays
                        // 100.
                        offsetX[g][a][f] = dx < 128 ? dx : dx - 256;
                        offsetY[g][a][f] = dy < 128 ? dy : dy - 256;
                    }
                }
            }
            reader.closeStream();
        } catch (Exception e) {
            throw new Exception("~Error loading~animation library");
        }
    }
}
