import java.io.DataInputStream;

public final class SpriteReader {
  private DataInputStream stream;

  public SpriteReader(String name) throws Exception {
    stream = SoundManager.openResource(name.substring(1));
  }

  public final int readUnsignedByte() throws Exception {
    int v = stream.read();
    return v;
  }

  public final int readShortLe() throws Exception {
    int lo = stream.read();
    int valueLe = lo | stream.read() << 8;
    return valueLe;
  }

  public final int readInto(byte[] b) throws Exception {
    int count = stream.read(b);
    return count;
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
