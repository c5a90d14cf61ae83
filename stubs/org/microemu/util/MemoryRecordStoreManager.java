// Stands in for MicroEmulator 2.0.4's own MemoryRecordStoreManager (ahead of it on the class path,
// used by `--rms memory`): that one hands every opener the one store object and lets the first
// closeRecordStore close it for all of them. MIDP counts: a store opened n times is closed by the
// n-th closeRecordStore, and only a closed store can be deleted.
package org.microemu.util;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class MemoryRecordStoreManager implements RecordStoreManager {
  private final Hashtable<String, CountedStore> recordStores = new Hashtable<String, CountedStore>();
  private ExtendedRecordListener recordListener;

  /** A store that stays open until it has been closed as often as it was opened. */
  private class CountedStore extends RecordStoreImpl {
    int opens;

    CountedStore(String name) {
      super(MemoryRecordStoreManager.this, name);
    }

    public void closeRecordStore() throws RecordStoreException {
      if (opens > 1) {
        opens--;
        return;
      }
      super.closeRecordStore();
      opens = 0;
    }
  }

  /** Each start of a MIDlet: the last run has ended, and its ending closed every store. */
  public void init(MicroEmulator emulator) {
    for (CountedStore store : recordStores.values()) {
      store.opens = 0;
      store.setOpen(false);
    }
  }

  public String getName() {
    return "Memory record store";
  }

  public void deleteRecordStore(String name) throws RecordStoreException {
    CountedStore store = recordStores.get(name);
    if (store == null) throw new RecordStoreNotFoundException(name);
    if (store.isOpen()) throw new RecordStoreException();
    recordStores.remove(name);
    fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_DELETE, name);
  }

  public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
    CountedStore store = recordStores.get(name);
    if (store == null) {
      if (!create) throw new RecordStoreNotFoundException(name);
      store = new CountedStore(name);
      recordStores.put(name, store);
    }
    store.opens++;
    store.setOpen(true);
    if (recordListener != null) store.addRecordListener(recordListener);
    fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_OPEN, name);
    return store;
  }

  public String[] listRecordStores() {
    return recordStores.isEmpty() ? null : recordStores.keySet().toArray(new String[0]);
  }

  public void saveChanges(RecordStoreImpl store) {
  }

  public int getSizeAvailable(RecordStoreImpl store) {
    return (int) Runtime.getRuntime().freeMemory();
  }

  public void deleteStores() {
    recordStores.clear();
  }

  public void setRecordListener(ExtendedRecordListener listener) {
    recordListener = listener;
  }

  public void fireRecordStoreListener(int type, String name) {
    if (recordListener != null) recordListener.recordStoreEvent(type, System.currentTimeMillis(), name);
  }
}
