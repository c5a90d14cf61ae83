// Stands in for MicroEmulator 2.0.4's own RecordEnumerationImpl (ahead of it on the class path):
// that one's previousRecord returns the record at the cursor and then steps back, so Previous
// after Next shows the wrong picture, past the end it throws, and a delete hits the wrong record.
// This one keeps the MIDP rule: the enumeration is a list with a current element; after reset
// the first nextRecord gives the first record and the first previousRecord the last.
package org.microemu.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordEnumerationImpl implements RecordEnumeration {
  private final RecordStoreImpl store;
  private final RecordFilter filter;
  private final RecordComparator comparator;
  private boolean keepUpdated;
  private final Vector<Integer> ids = new Vector<Integer>();
  private int current = -1; // index of the current element, -1 before the first
  private final RecordListener listener = new RecordListener() {
    public void recordAdded(RecordStore s, int id) { rebuild(); }
    public void recordChanged(RecordStore s, int id) { rebuild(); }
    public void recordDeleted(RecordStore s, int id) { rebuild(); }
  };

  public RecordEnumerationImpl(RecordStoreImpl store, RecordFilter filter, RecordComparator comparator,
      boolean keepUpdated) {
    this.store = store;
    this.filter = filter;
    this.comparator = comparator;
    rebuild();
    keepUpdated(keepUpdated);
  }

  public int numRecords() { return ids.size(); }

  public byte[] nextRecord() throws RecordStoreException { return read(nextRecordId()); }

  public byte[] previousRecord() throws RecordStoreException { return read(previousRecordId()); }

  private byte[] read(int id) throws RecordStoreException {
    if (!store.isOpen()) throw new RecordStoreNotOpenException();
    return store.getRecord(id);
  }

  public int nextRecordId() throws InvalidRecordIDException {
    if (!hasNextElement()) throw new InvalidRecordIDException();
    return ids.elementAt(++current);
  }

  public int previousRecordId() throws InvalidRecordIDException {
    if (!hasPreviousElement()) throw new InvalidRecordIDException();
    current = current < 0 ? ids.size() - 1 : current - 1;
    return ids.elementAt(current);
  }

  public boolean hasNextElement() { return current + 1 < ids.size(); }

  public boolean hasPreviousElement() { return current < 0 ? ids.size() > 0 : current > 0; }

  public void reset() { current = -1; }

  /** Reads the store again; the current element follows its record, or keeps its place if deleted. */
  public synchronized void rebuild() {
    Integer at = current >= 0 && current < ids.size() ? ids.elementAt(current) : null;
    ids.removeAllElements();
    for (Enumeration e = store.records == null ? null : store.records.keys(); e != null && e.hasMoreElements();) {
      Integer id = (Integer) e.nextElement();
      if (filter == null || filter.matches((byte[]) store.records.get(id))) ids.addElement(id);
    }
    if (comparator != null) {
      Collections.sort(ids, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          int c = comparator.compare((byte[]) store.records.get(a), (byte[]) store.records.get(b));
          return c == RecordComparator.PRECEDES ? -1 : c == RecordComparator.FOLLOWS ? 1 : 0;
        }
      });
    }
    current = ids.indexOf(at) >= 0 ? ids.indexOf(at) : Math.min(current, ids.size() - 1);
  }

  public void keepUpdated(boolean keep) {
    if (keep && !keepUpdated) {
      rebuild();
      store.addRecordListener(listener);
    } else if (!keep) {
      store.removeRecordListener(listener);
    }
    keepUpdated = keep;
  }

  public boolean isKeptUpdated() { return keepUpdated; }

  public void destroy() {
    keepUpdated(false);
  }
}
