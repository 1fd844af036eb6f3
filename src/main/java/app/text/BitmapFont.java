/*
 * Loads a one-bit 12x12 glyph table from the /gd/Word.dat resource into static arrays and draws
 * glyphs, strings and right-aligned numbers through CanvasPainter. Codes below 128 take half a
 * cell and others take a full cell. load must run before any drawing, because drawGlyph indexes
 * glyphBits and the advances come from glyphWidth; release drops the table again. A separate
 * static pending buffer collects code arrays from appendPending, appendText and drawInt until
 * clearPending empties it. loadTable reads a jagged table of values from another resource.
 */
package app.text;

import app.font.CanvasPainter;
import app.font.ResourceReader;

import java.io.IOException;

public class BitmapFont {
  /**
   * Horizontal cell size in pixels; narrow codes advance by half of it. load sets it, using 13
   * when given 0.
   */
  private static int glyphWidth = 0;
  private static int glyphHeight = 0;
  /**
   * One packed bitmap per glyph, indexed as drawGlyph maps codes; null until load runs and after
   * release.
   */
  private static byte[][] glyphBits;
  /**
   * Glyph index at which codes 128 and above begin in glyphBits.
   */
  private static byte glyphBase = 0;
  /**
   * Accumulated codes. The first appended array is held as is, and each later append builds a new
   * combined array.
   */
  private static short[] pending;

  public BitmapFont() {
  }

  public static void load(int width, int height) {
    String path = "/gd/Word.dat";
    ResourceReader reader = new ResourceReader();

    try {
      reader.open(path);
      // Header: glyph count, bytes per glyph, then the base index for wide codes, followed by
      // count times size glyph bytes.
      short glyphCount = reader.readUnsignedShort();
      byte glyphSize = reader.readByte();
      glyphBase = reader.readByte();
      glyphBits = new byte[glyphCount][glyphSize];

      for(int glyph = 0; glyph < glyphBits.length; ++glyph) {
        for(int part = 0; part < glyphBits[glyph].length; ++part) {
          glyphBits[glyph][part] = reader.readByte();
        }
      }

      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        reader.close();
      } catch (Exception ignored) {
      }
    }

    if (width == 0) {
      glyphWidth = 13;
    } else {
      glyphWidth = width;
    }

    if (height == 0) {
      glyphHeight = 13;
    } else {
      glyphHeight = height;
    }

  }

  public static void release() {
    if (glyphBits != null) {
      for(int glyph = 0; glyph < glyphBits.length; ++glyph) {
        if (glyphBits[glyph] != null) {
          glyphBits[glyph] = null;
        }
      }

      glyphBits = null;
    }

    glyphBase = 0;
  }

  /**
   * Draws the lowest digits of value right-aligned in a field of digits half-width cells, filling
   * from the rightmost cell leftward. For value 42 and digits 4, position 0 draws '2' at x plus 3
   * half cells and position 1 draws '4' at x plus 2. Positions 2 and 3 have a divisor above 42, so
   * they stay blank unless padZeros shows '0' there. A zero value still shows one '0'.
   */
  public static void drawNumber(CanvasPainter painter, int value, int x, int y, int digits, boolean padZeros) {
    int divisor = 1;
    byte digit = 0;

    for(int position = 0; position < digits; ++position) {
      if (value >= divisor) {
        digit = (byte)(value / divisor % 10);
      }

      if (padZeros || divisor <= value || value == 0 && position == 0) {
        drawGlyph(painter, digit + 48, x + (digits - 1 - position) * (glyphWidth / 2), y);
      }

      divisor *= 10;
      // Reset so that a position past the value's highest digit draws '0' when padded.
      digit = 0;
    }

  }

  /**
   * Aligns the whole string box by anchor, using measureString's width and glyphHeight, then steps
   * each glyph by the same half or full width.
   */
  public static void drawString(CanvasPainter painter, short[] text, int x, int y, int anchor) {
    int offset = 0;
    int width = measureString(text);
    int height = glyphHeight;
    x = CanvasPainter.alignOffset(x, width, anchor, CanvasPainter.alignHCenter, CanvasPainter.alignRight);
    y = CanvasPainter.alignOffset(y, height, anchor, CanvasPainter.alignVCenter, CanvasPainter.alignBottom);

    for(int index = 0; index < text.length; ++index) {
      drawGlyph(painter, text[index], x + offset, y);
      if (text[index] < 128) {
        offset += glyphWidth / 2;
      } else {
        offset += glyphWidth;
      }
    }

  }

  public static void drawGlyph(CanvasPainter painter, int code, int x, int y) {
    int byteIndex = 0;
    int column = 0;
    int row = 0;
    // One ARGB value per pixel of the 12x12 cell.
    int[] pixels = new int[144];
    // Codes below 128 start at glyph 0 for '!', so a space or control code has no glyph and leaves
    // its cell blank; higher codes map from 128 onto glyphBase.
    if (code < 33) {
      return;
    } else if (code < 128) {
      code -= 33;
    } else {
      code = code - 128 + glyphBase;
    }

    byte[] bits = glyphBits[code];

    // 12x12 one-bit glyph, every 3 bytes hold 24 pixels
    for(int pass = 0; pass < 12; pass += 2) {
      // Little-endian 24-bit word: the low bit is the leftmost pixel, so each pass fills two full
      // rows.
      int packed = bits[byteIndex++] & 255 | (bits[byteIndex++] & 255) << 8 | (bits[byteIndex++] & 255) << 16;

      for(int bit = 0; bit < 24; ++bit) {
        int pixel = row * 12 + column;
        if ((packed & 1) == 1) {
          // Set bits become opaque in the painter's current color; clear bits stay fully
          // transparent.
          pixels[pixel] = -16777216 | painter.getColor();
        } else {
          pixels[pixel] = 0;
        }

        packed >>= 1;
        ++column;
        if (column >= 12) {
          column = 0;
          ++row;
        }
      }
    }

    painter.drawRgb(pixels, 0, 12, x, y, 12, 12, true);
  }

  /**
   * Returns null at the first code of 128 or above, and an empty string for an empty array.
   */
  public static String toText(short[] codes) {
    String text = "";

    for(int index = 0; index < codes.length; ++index) {
      if (codes[index] >= 128) {
        return null;
      }

      text = (new StringBuffer(String.valueOf(text))).append((char)codes[index]).toString();
    }

    return text;
  }

  /**
   * Same widths that drawString advances by. With width 13, one narrow code plus one wide code
   * gives 6 + 13 = 19.
   */
  public static int measureString(short[] codes) {
    int width = 0;

    for(int index = 0; index < codes.length; ++index) {
      if (codes[index] < 128) {
        width += glyphWidth / 2;
      } else {
        width += glyphWidth;
      }
    }

    return width;
  }

  public static void clearPending() {
    if (pending != null) {
      pending = null;
    }

  }

  public static void appendPending(short[] codes) {
    if (pending != null) {
      short[] previous = pending;
      pending = null;
      short[] combined = new short[previous.length + codes.length];
      System.arraycopy(previous, 0, combined, 0, previous.length);
      System.arraycopy(codes, 0, combined, previous.length, codes.length);
      pending = combined;
    } else {
      pending = codes;
    }

  }

  /**
   * Appends the decimal digits of value to the pending buffer as codes; nothing is drawn here.
   */
  public static void drawInt(int value) {
    appendText((new StringBuffer(String.valueOf(value))).toString());
  }

  public static void appendText(String text) {
    char[] chars;
    short[] codes = new short[(chars = text.toCharArray()).length];

    for(int index = 0; index < codes.length; ++index) {
      codes[index] = (short)chars[index];
    }

    appendPending(codes);
  }

  public static short[] getPending() {
    return pending;
  }

  /**
   * Linear search that returns the first matching position, or -1.
   */
  public static int indexOf(short[] codes, short code) {
    for(int index = 0; index < codes.length; ++index) {
      if (codes[index] == code) {
        return index;
      }
    }

    return -1;
  }

  /**
   * System.arraycopy throws if start plus length runs past codes.
   */
  public static short[] copyRange(short[] codes, int start, int length) {
    short[] copy = new short[length];
    System.arraycopy(codes, start, copy, 0, length);
    return copy;
  }

  /**
   * Reads a row count, then for each row a length and that many values. Returns null after
   * printing the error if any read fails.
   */
  public static short[][] loadTable(String path) {
    ResourceReader reader = new ResourceReader();

    try {
      reader.open(path);
      short[][] table = new short[reader.readUnsignedShort()][];

      for(int row = 0; row < table.length; ++row) {
        table[row] = new short[reader.readUnsignedShort()];

        for(int column = 0; column < table[row].length; ++column) {
          table[row][column] = reader.readUnsignedShort();
        }
      }

      reader.close();
      return table;
    } catch (Exception e) {
      e.printStackTrace();
      try {
        reader.close();
      } catch (Exception ignored) {
      }
      return null;
    }
  }
}
