/**
 * Holds the four saved settings and moves them to and from slot 1 of SaveStore as a four-byte
 * record in the order level, character, health, sound flag. When the store holds fewer than two
 * records it adds a default record first, and every failure is silently ignored.
 */
final public class SaveData {

  public int level;

  public int character;

  public int health;

  public boolean soundEnabled;

  public final void resetDefaults() {
    level = 0;
    character = 0;
    health = 8;
    soundEnabled = true;
  }

  public final void load() {
    try {
      byte[] record;

      if (SaveStore.recordCount() < 2)
        createDefaultRecord();

      record = SaveStore.getRecord(1);

      level = record[0];
      character = record[1];
      health = record[2];
      soundEnabled = record[3] == 0 ? false : true;
    } catch (Exception e) {
    }
  }

  public final void save() {
    try {
      if (SaveStore.recordCount() < 2)
        createDefaultRecord();

      byte[] dataArray = new byte[4];
      // Each value is narrowed to a signed byte, so only values from -128 to 127 come back
      // unchanged on load.
      dataArray[0] = (byte) level;
      dataArray[1] = (byte) character;
      dataArray[2] = (byte) health;
      dataArray[3] = soundEnabled ? (byte)1 : 0;

      SaveStore.setRecord(1, dataArray);
    } catch (Exception e) {
    }
  }

  private void createDefaultRecord() {
    try {
      byte[] dataArray = new byte[4];
      dataArray[0] = 0;
      dataArray[1] = 0;
      dataArray[2] = 8;
      dataArray[3] = 0;

      SaveStore.addRecord(dataArray);
    } catch (Exception e) {
    }
  }

}
