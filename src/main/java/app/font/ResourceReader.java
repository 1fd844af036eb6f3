/*
 * Reads binary and text data from class-path resources through one DataInputStream at a time,
 * turning checked I/O failures into unchecked throws through rethrow. Primitive reads build on
 * readByte, packed integers and length-prefixed strings build on those, and readStrings and
 * readLine read whole-file text formats. In index mode, load reads a table of entry offsets,
 * optional names and optional extras and remembers the path. selectEntry or selectIndex then
 * reopens that file at an entry, and clearSelection or dispose closes it.
 */
package app.font;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.collections.Bytes;

public class ResourceReader {
   private DataInputStream stream;
   private static byte format = 2;
   private static boolean debugMode = false;
   private int[] offsets;
   private int[] extras;
   private String[] names;
   private short count;
   private String path;
   private short index;
   public static final byte FLAG_NAMES = 1;
   public static final byte FLAG_EXTRAS = 2;
   
   public static String[] readStrings(String[] strings, String path, boolean textFormat) throws IOException {
      int length = 0;
      ResourceReader reader = new ResourceReader();
      reader.open(path);
      // Text form: a decimal count on the first line, then one string per line. Binary form: a
      // packed short count, then length-prefixed strings. A count of zero or less returns the
      // passed-in array unchanged.
      if(textFormat) {
         length = Integer.parseInt(reader.readLine());
         Log.log(new StringBuffer("strlen:").append(length).toString());
         if(length > 0) {
            strings = new String[length];

            for(int i = 0; i < length; ++i) {
               strings[i] = reader.readLine();
               Log.log(strings[i]);
            }
         }
      } else {
         length = reader.readPackedShort();
         Log.log(new StringBuffer("strlen:").append(length).toString());
         if(length > 0) {
            strings = new String[length];

            for(int i = 0; i < length; ++i) {
               strings[i] = reader.readLengthString();
               Log.log(strings[i]);
            }
         }
      }

      reader.close();
      return strings;
   }

   public void open(String path) {
      try {
         // A reader keeps one stream at a time, so any previous one is closed first.
         if(this.stream != null) {
            System.out.println("警告:已经有打开的文件,强制关闭后打开新文件");
            this.stream.close();
            this.stream = null;
         }

         InputStream resource = this.getClass().getResourceAsStream(path);
         if(resource == null) {
            System.out.println(new StringBuffer("无法打开:").append(path).toString());
         }

         this.stream = new DataInputStream(resource);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void close() {
      try {
         if(this.stream != null) {
            this.stream.close();
            this.stream = null;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void skipBytes(int length) {
      try {
         // Skips by reading into a throwaway array. readFully throws EOFException if fewer bytes
         // remain, and a negative length throws NegativeArraySizeException.
         byte[] skipped = new byte[length];
         this.stream.readFully(skipped);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public byte[] readFully(byte[] bytes, int offset, int length) throws IOException {
      this.stream.readFully(bytes, offset, length);
      return bytes;
   }

   public short[] readShortArray(int length) {
      short[] values = null;
      // Returns null rather than an empty array when the length is zero or less.
      if(length > 0) {
         values = new short[length];

         for(int i = 0; i < length; ++i) {
            values[i] = this.readPackedShort();
         }
      }

      return values;
   }

   public byte[] readBytes(int length) throws IOException {
      byte[] bytes = null;
      // Same null rule as readShortArray for a length of zero or less.
      if(length > 0) {
         bytes = new byte[length];
         this.stream.readFully(bytes, 0, length);
      }

      return bytes;
   }

   public byte readByte() {
      try {
         byte[] single = new byte[1];
         // At end of stream readFully throws EOFException, which rethrow passes on unchecked.
         this.stream.readFully(single);
         return single[0];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public short readUnsignedByte() {
      return (short)Bytes.unsignedByte(this.readByte());
   }

   public short readUnsignedShort() {
      return Bytes.packShort(this.readByte(), this.readByte(), false);
   }

   public int readInt() {
      return Bytes.packInt(this.readByte(), this.readByte(), this.readByte(), this.readByte(), false);
   }

   // One byte below 128, otherwise seven low bits followed by a second byte holding the high bits.
   public int readPackedInt() {
      // Example: bytes 0x85 0x03 give low 133 and high 3, so 5 | 3 << 7 = 389. Bytes 0xC8 0x00 hit
      // the high 0 or 1 case and return 200 unmasked. A lone 0x40 returns 64.
      short low = this.readUnsignedByte();
      if(low > 127) {
         short high = this.readUnsignedByte();
         if(high == 0 || high == 1) {
            return low;
         }

         low &= 127;
         low = (short)(low | high << 7);
      }

      return low;
   }

   // Two 7-bit halves; the sign bit of the second byte marks a negative value.
   public short readPackedShort() {
      // Example: 0x85 0x83 gives 5 | 3 << 7 = 389, negated to -389 because 0x83 is negative as a
      // byte. A single 0x40 returns 64. The two-byte form spans -16383 to 16383.
      byte low = this.readByte();
      if(low < 0) {
         byte high = this.readByte();
         short value = (short)(low & 127 | (high & 127) << 7);
         return high < 0?((short)(-value)):value;
      } else {
         return low;
      }
   }

   // Spaces are dropped from the decoded text.
   public String readString(int length) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         for(int i = 0; i < length; ++i) {
            byte value = this.readByte();
            // length counts raw bytes, spaces included. UTF-8 continuation bytes are never 32, so
            // only ASCII spaces are removed.
            if(value != 32) {
               buffer.write(value);
            }
         }

         byte[] bytes = buffer.toByteArray();
         buffer.reset();
         buffer.close();
         return new String(bytes, "UTF-8");
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public String readLengthString() {
      // The byte count comes first, as a packed int.
      return this.readString(this.readPackedInt());
   }

   // Reads the next non-blank line; a 0xFF byte ends the input.
   public String readLine() throws IOException {
      // value of -1 means no byte has been kept for the current line yet, so a 0xFF there returns
      // null; once text has started, 0xFF just ends the line. Input without a 0xFF marker makes
      // readByte throw EOFException at the end.
      byte value = -1;
      boolean blank = true;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      while(true) {
         if(value == -1) {
            value = this.readByte();
            if(value == -1) {
               return null;
            }
         } else {
            value = this.readByte();
         }

         if(value == -1) {
            break;
         }

         // CR or LF ends a line only after a non-space byte and is otherwise skipped, so in a CR
         // LF pair the CR ends the line and the LF is skipped at the start of the next call.
         if(value == 10 || value == 13) {
            if(!blank) {
               break;
            }

            value = -1;
            continue;
         }

         if(value != 32) {
            blank = false;
         }

         buffer.write(value);
      }

      byte[] bytes = buffer.toByteArray();
      buffer.reset();
      buffer.close();
      return new String(bytes, "UTF-8");
   }

   public int currentExtra() {
      // Needs a load with FLAG_EXTRAS and a selected entry; index is -1 after clearSelection.
      return this.extras[this.index];
   }

   public boolean selectEntry(String name) {
      // Linear search over names, which load fills only when FLAG_NAMES is set; with duplicate
      // names the first match wins.
      for(short i = 0; i < this.count; ++i) {
         if(name.equals(this.names[i])) {
            this.selectIndex(i);
            return true;
         }
      }

      return false;
   }

   public void selectIndex(int entry) {
      this.index = (short)entry;
      // Reopening from the start makes each offset absolute: an offset of 120 skips the first 120
      // bytes of the file.
      this.open(this.path);
      this.skipBytes(this.offsets[this.index]);
   }

   public void clearSelection() {
      this.index = -1;
      this.close();
   }

   public void load(String path, byte flags) {
      this.path = path;
      this.open(path);
      // Each entry holds an optional length-prefixed name, a four-byte offset, then an optional
      // four-byte extra, in that order. A count of zero or less leaves arrays from any earlier
      // load in place.
      this.count = this.readPackedShort();
      if(this.count > 0) {
         this.offsets = new int[this.count];
         if((flags & FLAG_EXTRAS) == FLAG_EXTRAS) {
            this.extras = new int[this.count];
         }

         if((flags & FLAG_NAMES) == FLAG_NAMES) {
            this.names = new String[this.count];
         }

         for(short i = 0; i < this.count; ++i) {
            if((flags & FLAG_NAMES) == FLAG_NAMES) {
               this.names[i] = this.readLengthString();
            }

            this.offsets[i] = this.readInt();
            if((flags & FLAG_EXTRAS) == FLAG_EXTRAS) {
               this.extras[i] = this.readInt();
            }
         }
      }

      // The table stays in memory and the stream is closed, so reads need selectEntry or
      // selectIndex first.
      this.close();
   }

   public void dispose() {
      // clearSelection runs first so the stream is closed before the table is dropped.
      this.clearSelection();
      this.offsets = null;
      this.extras = null;
      if(this.names != null) {
         for(short i = 0; i < this.names.length; ++i) {
            this.names[i] = null;
         }

         this.names = null;
      }

      this.count = 0;
      this.path = null;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates unchanged. The
      // RuntimeException return type only lets callers write throw rethrow(...), so the compiler
      // sees the method end there.
      throw (T)thrown;
   }
}
