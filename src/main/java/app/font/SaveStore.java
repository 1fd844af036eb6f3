/*
 * Holds a whole save in one byte array that mirrors record 1 of a MIDP record store, with a cursor
 * that every read and write advances. openStore loads the record for reading, and createStore
 * allocates a zero-filled buffer for writing. closeStore writes the buffer back only after
 * createStore, then resets all state. Reads must follow the field order used when the data was
 * written, and going past the buffer throws ArrayIndexOutOfBoundsException.
 */
package app.font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.collections.Bytes;

public class SaveStore {
   private int position;
   private byte[] buffer;
   private String storeName;
   /**
    * 0 when closed, 1 after openStore, 2 after createStore.
    */
   private byte mode;

   public boolean refresh(String name) {
      try {
         // The record is read and discarded; true only means the store and its record could be
         // read.
         readRecord(name);
         System.gc();
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public boolean openStore(String name) {
      if(this.buffer != null) {
         Log.log("存档文件已经被打开,关闭存档,开新存档");
         this.buffer = null;
      }

      this.mode = 1;
      this.storeName = name;
      this.position = 0;

      try {
         // On RecordStoreException this returns false with buffer still null, though mode and name
         // are already set.
         this.buffer = readRecord(this.storeName);
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public void createStore(String name, int size) {
      if(this.buffer != null) {
         Log.log("存档文件已经被打开,关闭存档,建立新存档");
         this.buffer = null;
      }

      this.mode = 2;
      this.storeName = name;
      System.gc();
      // size fixes the save length, so any write past it throws.
      this.buffer = new byte[size];
      this.position = 0;
   }

   // Writes the buffer back only when the store was created for writing; false if that write failed.
   public boolean closeStore() {
      boolean written = true;
      if(this.mode == 2) {
         String name = this.storeName;
         byte[] data = this.buffer;
         int length = this.buffer.length;

         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
               // An empty store first gets the data as a new record, so record 1 exists for
               // setRecord; a store that already holds records just has record 1 overwritten.
               if(store.getNumRecords() == 0) {
                  store.addRecord(data, 0, length);
               }

               store.setRecord(1, data, 0, length);
            } finally {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            written = false;
         }
      }

      // State is cleared whether or not the write worked; when there was nothing to write, the
      // method returns true.
      this.buffer = null;
      this.storeName = null;
      this.position = 0;
      this.mode = 0;
      System.gc();
      return written;
   }

   public int readInt() {
      return Bytes.packInt(this.buffer[this.position++], this.buffer[this.position++], this.buffer[this.position++], this.buffer[this.position++], false);
   }

   public short readShort() {
      return Bytes.packShort(this.buffer[this.position++], this.buffer[this.position++], false);
   }

   public byte readByte() {
      return this.buffer[this.position++];
   }

   public int readUnsignedByte() {
      return Bytes.unsignedByte(this.readByte());
   }

   public String readString() throws IOException {
      short length = this.readShort();
      return this.readFixedString(length);
   }

   // Spaces are dropped from the decoded text.
   public String readFixedString(int length) throws IOException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      for(int i = 0; i < length; ++i) {
         byte value = this.readByte();
         if(value != 32) {
            stream.write(value);
         }
      }

      byte[] bytes = stream.toByteArray();
      stream.reset();
      stream.close();
      return new String(bytes, "UTF-8");
   }

   public void readBytes(byte[] target, int offset, int length) {
      // Copies from the cursor position; arraycopy throws if fewer than length bytes remain.
      System.arraycopy(this.buffer, this.position, target, offset, length);
      this.position += length;
   }

   public void writeInt(int value) {
      // Low byte first: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12.
      this.buffer[this.position++] = (byte)value;
      this.buffer[this.position++] = (byte)(value >> 8);
      this.buffer[this.position++] = (byte)(value >> 16);
      this.buffer[this.position++] = (byte)(value >>> 24);
   }

   public void writeShort(short value) {
      // Low byte first, so 0x0102 is stored as 0x02, 0x01.
      this.buffer[this.position++] = (byte)value;
      this.buffer[this.position++] = (byte)(value >> 8);
   }

   public void writeByte(byte value) {
      this.buffer[this.position++] = value;
   }

   public void writeBytes(byte[] source, int offset, int length) {
      System.arraycopy(source, offset, this.buffer, this.position, length);
      this.position += length;
   }

   public void writeString(String text) {
      int length = text.length();
      // The prefix is the char count, which equals the bytes written, because writeFixedString
      // emits one byte per char.
      this.writeShort((short)length);
      this.writeFixedString(text, length);
   }

   // Writes each char as one byte, padding with zeros up to the given length.
   public void writeFixedString(String text, int length) {
      char[] chars = text.toCharArray();

      for(int i = 0; i < length; ++i) {
         if(i < chars.length) {
            // The cast keeps only the low 8 bits of each char. Example: "ab" with length 4 writes
            // a, b, 0, 0, while "abcdef" with length 3 writes only abc.
            this.writeByte((byte)chars[i]);
         } else {
            this.writeByte((byte)0);
         }
      }

   }

   private static byte[] readRecord(String name) throws RecordStoreException {
      // Opened without creating, so a missing store throws RecordStoreNotFoundException, a
      // RecordStoreException; the finally block closes the store even when getRecord throws.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }
}
