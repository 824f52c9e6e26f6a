/*
 * Wraps one MIDP record store and maps zero-based slot indexes to record IDs through the cached
 * recordIds array. openStore must run first, because it opens the store and fills the cache, and
 * the other methods read recordStore and recordIds. addRecord grows the cache by one, closeStore
 * clears both fields, and getRecord and setRecord ignore indexes past the cache.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final public class SaveStore {

  private static RecordStore recordStore = null;
  private static int[] recordIds = null;

  public static final int openStore() throws Exception {
    int nbRecords;

    try {

      recordStore = RecordStore.openRecordStore("data2", true);

      if ((nbRecords = recordStore.getNumRecords()) > 0) {
        recordIds = new int[nbRecords];
        RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

        // Fills the array from its end, so the first ID the enumeration yields lands in the last
        // slot.
        for (int record = nbRecords - 1; record >= 0; --record)
          recordIds[record] = recordEnum.nextRecordId();
        recordEnum.destroy();
      }

    } catch (RecordStoreException e) {
      throw e;
    }

    return nbRecords;
  }

  public static final void closeStore() {
    try {
      recordStore.closeRecordStore();
      recordStore = null;
      recordIds = null;
    } catch (Exception e) {
    }
  }

  public static final int recordCount() {
    return recordIds == null ? 0 : recordIds.length;
  }

  public static final void addRecord(byte[] data) throws Exception {
    try {
      if (recordIds == null) {
        recordIds = new int[1];
        recordIds[0] = recordStore.addRecord(data, 0, data.length);
      } else {
        // Copies into an array one longer, so the new record's ID takes the last index, which
        // equals the old length.
        int[] _recordIds = new int[recordIds.length + 1];

        for (int record = 0; record < recordIds.length; ++record)
          _recordIds[record] = recordIds[record];

        _recordIds[recordIds.length] = recordStore.addRecord(data, 0, data.length);
        recordIds = _recordIds;
      }
    } catch (Exception e) {
      throw e;
    }

  }

  public static final void setRecord(int index, byte[] data) throws Exception {
    // An index past the cache is a silent no-op here, and getRecord returns null for the same case
    // instead of throwing.
    if (recordIds == null || index >= recordIds.length)
      return;

    try {
      recordStore.setRecord(recordIds[index], data, 0, data.length);
    } catch (Exception e) {
      throw e;
    }
  }

  public static final byte[] getRecord(int index) throws Exception {
    byte[] data;

    try {

      if (recordIds == null || index >= recordIds.length)
        return null;

      data = recordStore.getRecord(recordIds[index]);

    } catch (Exception e) {
      throw e;
    }

    return data;
  }
}
