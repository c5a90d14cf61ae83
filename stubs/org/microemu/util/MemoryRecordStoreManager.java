// Stands in for MicroEmulator 2.0.4's own MemoryRecordStoreManager (ahead of it on the class path,
// used by `--rms memory`): that one hands every opener one shared store object, so that one opener's
// closeRecordStore closes the store under all the others. This one keeps the stores in memory the way
// the emulator's window run (`--rms file`, its default) keeps them in files: each open reads the saved
// store into a store object of its own, each change saves it, and a store can be deleted once the
// store object last opened for it is closed.
package org.microemu.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class MemoryRecordStoreManager implements RecordStoreManager {
  private final Hashtable<String, byte[]> saved = new Hashtable<String, byte[]>();
  private final Hashtable<String, RecordStoreImpl> lastOpened = new Hashtable<String, RecordStoreImpl>();
  private ExtendedRecordListener recordListener;

  public void init(MicroEmulator emulator) {
  }

  public String getName() {
    return "Memory record store";
  }

  public void deleteRecordStore(String name) throws RecordStoreException {
    if (!saved.containsKey(name)) throw new RecordStoreNotFoundException(name);
    RecordStoreImpl store = lastOpened.get(name);
    if (store != null && store.isOpen()) throw new RecordStoreException();
    saved.remove(name);
    lastOpened.remove(name);
    fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_DELETE, name);
  }

  public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
    RecordStoreImpl store;
    byte[] bytes = saved.get(name);
    if (bytes != null) {
      try {
        store = new RecordStoreImpl(this, new DataInputStream(new ByteArrayInputStream(bytes)));
      } catch (IOException e) {
        throw new RecordStoreException(e.toString());
      }
    } else {
      if (!create) throw new RecordStoreNotFoundException(name);
      store = new RecordStoreImpl(this, name);
    }
    store.setOpen(true);
    if (bytes == null) saveChanges(store);
    if (recordListener != null) store.addRecordListener(recordListener);
    lastOpened.put(name, store);
    fireRecordStoreListener(ExtendedRecordListener.RECORDSTORE_OPEN, name);
    return store;
  }

  public String[] listRecordStores() {
    return saved.isEmpty() ? null : saved.keySet().toArray(new String[0]);
  }

  public void saveChanges(RecordStoreImpl store) throws RecordStoreException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      store.write(new DataOutputStream(out));
    } catch (IOException e) {
      throw new RecordStoreException(e.toString());
    }
    saved.put(store.getName(), out.toByteArray());
  }

  public int getSizeAvailable(RecordStoreImpl store) {
    return (int) Runtime.getRuntime().freeMemory();
  }

  public void deleteStores() {
    saved.clear();
    lastOpened.clear();
  }

  public void setRecordListener(ExtendedRecordListener listener) {
    recordListener = listener;
  }

  public void fireRecordStoreListener(int type, String name) {
    if (recordListener != null) recordListener.recordStoreEvent(type, System.currentTimeMillis(), name);
  }
}
