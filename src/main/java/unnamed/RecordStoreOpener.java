/*
 * Keeps a record store name. countRecords opens the store, creating it if missing, keeps the
 * handle in the public field and returns its record count.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreOpener {
   public RecordStore store = null;
   public String name = "";

   public RecordStoreOpener(GameCanvas canvas, String name) {
      this.name = name;
   }

   public final int countRecords() {
      int count = 0;

      try {
         this.store = RecordStore.openRecordStore(this.name, true);
         count = this.store.getNumRecords();
      } catch (Exception e) {
         // an unavailable store counts as empty
      }

      return count;
   }
}
