/*
 * Reads bytes and little-endian shorts from an application resource for the loaders; the path's
 * first character is dropped because openResource puts a slash back in front.
 */
import java.io.DataInputStream;

public final class SpriteReader {
  private DataInputStream stream;

  public SpriteReader(String name) throws Exception {
    stream = SoundManager.openResource(name.substring(1));
  }

  public final int readUnsignedByte() throws Exception {
    return stream.read();
  }

  public final int readShortLe() throws Exception {
    int lo = stream.read();
    // Little-endian: the bytes 0x34 and then 0x12 give 0x1234.
    return lo | stream.read() << 8;
  }

  public final int readInto(byte[] b) throws Exception {
    return stream.read(b);
  }

  public final void skipBytes(int n) throws Exception {
    stream.skip(n);
  }

  public final void closeStream() {
    try {
      stream.close();
    } catch (Exception e) {}
  }
}
