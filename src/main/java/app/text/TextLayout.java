/*
 * Lays out text containing '#' markup commands (color, underline, alternate palette color, shadow
 * outline, reset, tab, line break) into word-wrapped lines within a box. It draws the result
 * either page by page or as a clipped vertical scroller. Metrics and the digit-indexed color table
 * are static and shared by all instances, while text, box size and paging mode belong to each
 * instance. Callers set text or codes and a size, then call layout. layout counts lines and, in a
 * second measuring pass, snapshots the start index and style of every page after the first into
 * records. draw, drawClipped and the page navigation methods then read those counts and snapshots.
 */
package app.text;

import app.font.CanvasPainter;

public class TextLayout {
  /**
   * Letters that measureWord treats as commands after '#', so a word ends before them.
   */
  private static char[] commandCodes = new char[]{'c', 'u', 'b', 's', 'n', 't', 'r'};
  /**
   * RGB colors cycled by the alternate style, one step per begin call.
   */
  private static int[] palette = new int[]{16711680, 65280, 255, 16711935, 16776960, 65535, 15790320, 16777215, 0};
  /**
   * Cast to byte in setMetrics, so widths and heights must fit in -128..127.
   */
  private static byte fullWidth;
  private static byte lineHeight;
  /**
   * Indexed by the digit after '#c' or '#s'; it must be set before text using those commands is
   * laid out.
   */
  private static int[] digitColors = null;
  /**
   * One row per page after the first: start index, color or -1, underline 1/-1, alternate 1/-1,
   * then shadow fill and outline colors or -1.
   */
  private int[][] records;
  private byte recordIndex = 0;
  private char[] chars = null;
  private short[] codes = null;
  /**
   * -1 means no text, 0 means chars from setText, 1 means codes from setCodes; it selects what
   * textLength, charAt and drawRun use.
   */
  private byte textMode = -1;
  private short maxWidth;
  private short maxHeight;
  /**
   * Pen x within the current line, relative to originX.
   */
  private short lineOffset = 0;
  private short originX;
  private short originY;
  /**
   * Box top-left without the offset, used for the vertical limits and the clip.
   */
  private short lastX;
  private short lastY;
  private boolean measuring = false;
  /**
   * 1-based number of the line reached in the current pass; advance increments it.
   */
  private short passCount = 0;
  /**
   * Character count of the word measureWord just read, cleared after each word.
   */
  private short wordChars = 0;
  private short charWidth = 0;
  private int colorIndex = 0;
  private boolean colorSet = false;
  private boolean underlined = false;
  private boolean alternate = false;
  private boolean shadowed = false;
  /**
   * When shadowed, shadowX holds the fill color and shadowY the outline color; both are -1
   * otherwise.
   */
  private int shadowX = 0;
  private int shadowY = 0;
  /**
   * Lines per page, maxHeight / lineHeight.
   */
  private short pageHeight = 0;
  /**
   * Line count of the whole text as set by layout, not pixels.
   */
  private short totalHeight = 0;
  private short pageIndex = 0;
  private short pageCount = 0;
  /**
   * First line of the current page, counted in lines; pageIndex is the same page counted from 1.
   */
  private short pageOffset = 0;
  private int defaultColor = 0;
  private byte paletteIndex = 0;
  private short offsetX;
  private short offsetY;
  private boolean restarted = false;
  private boolean paging = false;
  /**
   * Page whose reveal has begun; when it changes, draw resets endIndex to that page's start.
   */
  private byte markedPage = -1;
  /**
   * Exclusive end of the characters draw handles; in paging mode it grows by one per draw call.
   */
  private short endIndex = 0;
  private boolean wrapped = false;
  /**
   * Counts drawClipped calls, compared against scrollDelay.
   */
  private int lineNumber = 0;

  public TextLayout() {
  }

  /**
   * Shared by every TextLayout; setPalette likewise replaces the palette for all instances.
   */
  public static void setMetrics(int width, int height, int[] colors) {
    fullWidth = (byte)width;
    lineHeight = (byte)height;
    digitColors = colors;
  }

  public static void clearDigitColors() {
    if (digitColors != null) {
      digitColors = null;
    }

  }

  public static void setPalette(int[] colors) {
    if (palette != null) {
      palette = null;
    }

    palette = colors;
  }

  public void setText(String text) {
    this.chars = text.toCharArray();
    this.textMode = 0;
  }

  public void setCodes(short[] codes) {
    this.codes = codes;
    this.textMode = 1;
  }

  public void setSize(int width, int height) {
    this.maxWidth = (short)width;
    this.maxHeight = (short)height;
  }

  public void setPaging(boolean paging) {
    this.paging = paging;
  }

  public void setOffset(int x, int y) {
    this.offsetX = (short)x;
    this.offsetY = (short)y;
  }

  /**
   * The first pass only counts lines into passCount. pageHeight must be nonzero, so maxHeight
   * needs at least one lineHeight. pageCount rounds up: 7 lines at 3 per page give 2 + 1 = 3
   * pages. Styles are cleared before the second pass, in which measuring makes advance record each
   * page start.
   */
  public void layout() {
    this.passCount = 1;
    this.measurePass();
    this.totalHeight = this.passCount;
    this.pageHeight = (short)(this.maxHeight / lineHeight);
    this.totalHeight = this.passCount;
    this.pageCount = (short)(this.totalHeight / this.pageHeight);
    this.pageCount = (short)(this.pageCount + (this.totalHeight % this.pageHeight != 0 ? 1 : 0));
    this.pageIndex = 1;
    this.pageOffset = 0;
    this.records = new int[this.pageCount][6];
    this.passCount = 1;
    this.colorSet = false;
    this.underlined = false;
    this.alternate = false;
    this.shadowed = false;
    this.measuring = true;
    this.measurePass();
    this.measuring = false;
    this.recordIndex = 0;
  }

  private void measurePass() {
    // Mirrors draw's loop without painting. Commands change the style state, and each word is
    // measured; a word that would pass the right edge starts a new line before its width is added.
    for(int index = 0; index < this.textLength(); ++index) {
      if (this.charAt(index) == '#' && index + 1 < this.textLength()) {
        int commandEnd;
        if ((commandEnd = this.handleCommand(index + 1)) != -1) {
          index = commandEnd;
          continue;
        }
      }

      index = this.measureWord(index);
      // originX appears on both sides, so in effect this compares lineOffset + charWidth with
      // maxWidth.
      if (this.originX + this.lineOffset + this.charWidth > this.originX + this.maxWidth) {
        this.advance(index, false);
      }

      this.lineOffset = (short)(this.lineOffset + this.charWidth);
      this.wordChars = 0;
    }

    this.lineOffset = 0;
    this.charWidth = 0;
  }

  /**
   * Drops the text and page records and returns most per-instance state to its initial values, so
   * isEmpty turns true. The static metrics and palette stay as they are.
   */
  public void reset() {
    if (this.chars != null) {
      this.chars = null;
    }

    if (this.codes != null) {
      this.codes = null;
    }

    if (this.records != null) {
      for(int row = 0; row < this.records.length; ++row) {
        if (this.records[row] != null) {
          this.records[row] = null;
        }
      }

      this.records = null;
    }

    this.textMode = -1;
    this.maxWidth = 0;
    this.maxHeight = 0;
    this.lineOffset = 0;
    this.originX = 0;
    this.originY = 0;
    this.lastX = 0;
    this.lastY = 0;
    this.recordIndex = 0;
    this.passCount = 0;
    this.wordChars = 0;
    this.colorIndex = 0;
    this.colorSet = false;
    this.underlined = false;
    this.alternate = false;
    this.shadowed = false;
    this.shadowX = 0;
    this.shadowY = 0;
    this.charWidth = 0;
    this.pageHeight = 0;
    this.totalHeight = 0;
    this.pageIndex = 0;
    this.pageCount = 0;
    this.pageOffset = 0;
    this.defaultColor = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.paging = false;
    this.markedPage = -1;
    this.wrapped = false;
    this.lineNumber = 0;
  }

  public boolean isEmpty() {
    boolean empty = false;
    if (this.textMode == -1) {
      empty = true;
    }

    return empty;
  }

  /**
   * Steps the palette index cyclically; with 9 colors it runs 1..8, then 0. Also clears styles,
   * places the pen at the box origin plus offset and captures the painter's color as the default.
   */
  private void begin(CanvasPainter painter, int x, int y) {
    this.passCount = 1;
    ++this.paletteIndex;
    this.paletteIndex = (byte)(this.paletteIndex > palette.length - 1 ? 0 : this.paletteIndex);
    this.underlined = false;
    this.alternate = false;
    this.shadowed = false;
    this.lineOffset = 0;
    this.originX = (short)(x + this.offsetX);
    this.originY = (short)(y + this.offsetY);
    this.wordChars = 0;
    if (painter != null) {
      this.colorIndex = this.defaultColor = painter.getColor();
    }

    this.restarted = false;
    if (this.lastX != x || this.lastY != y) {
      this.lastX = (short)x;
      this.lastY = (short)y;
    }

  }

  /**
   * Draws the current page starting from the top of the box.
   */
  public void draw(CanvasPainter painter, int x, int y) {
    int start = 0;
    this.begin(painter, x, y);
    // Page N resumes from records row N-2, restoring the start index and style in force where that
    // page begins.
    if (this.pageIndex > 1) {
      int row = this.pageIndex - 2;
      this.colorIndex = this.records[row][1];
      this.underlined = this.records[row][2] == 1;
      this.alternate = this.records[row][3] == 1;
      this.shadowed = this.records[row][4] != -1;
      this.shadowX = this.records[row][4];
      this.shadowY = this.records[row][5];
      if (this.paging && this.markedPage != this.pageIndex) {
        this.markedPage = (byte)this.pageIndex;
        this.endIndex = (short)this.records[row][0];
      }

      start = this.records[row][0];
    }

    if (start == -1) {
      start = 0;
    }

    // Paging reveals one more character per call and restarts at the page start when the page
    // changes; otherwise the whole text is allowed.
    if (this.paging) {
      if (this.pageIndex == 1 && this.markedPage != this.pageIndex) {
        this.markedPage = (byte)this.pageIndex;
        this.endIndex = 0;
      }

      if (this.endIndex < this.textLength()) {
        ++this.endIndex;
      }
    } else {
      this.endIndex = (short)this.textLength();
    }

    for(int index = start; index < this.endIndex; ++index) {
      if (this.charAt(index) == '#' && index + 1 < this.textLength()) {
        int commandEnd;
        if ((commandEnd = this.handleCommand(index + 1)) != -1) {
          index = commandEnd;
          continue;
        }
      }

      index = this.measureWord(index);
      if (this.originX + this.lineOffset + this.charWidth > this.originX + this.maxWidth) {
        this.advance(index, false);
      }

      // Once the next line would pass the box bottom, the page is full. endIndex jumps to the text
      // end so that atEnd reports the page as fully shown.
      if (this.originY + lineHeight > this.lastY + this.maxHeight) {
        this.endIndex = (short)this.textLength();
        return;
      }

      // measureWord returned the word's last index, so this steps back to its first character. A
      // one-character word, such as a wide code, starts at index itself.
      if (this.wordChars > 1) {
        this.drawChar(painter, index - this.wordChars + 1, this.wordChars);
      } else {
        this.drawChar(painter, index, this.wordChars);
      }

      this.lineOffset = (short)(this.lineOffset + this.charWidth);
      this.wordChars = 0;
    }

  }

  /**
   * Draws every visible line clipped to the box. After scrollDelay calls it moves offsetY by
   * scrollStep on each call, so the text scrolls through the box. layout must run first, since the
   * wrap limit uses totalHeight.
   */
  public void drawClipped(CanvasPainter painter, int x, int y, int scrollStep, int scrollDelay, boolean continueAfterWrap) {
    this.begin(painter, x, y);
    painter.setClip(this.lastX, this.lastY, this.maxWidth, this.maxHeight);

    for(int index = 0; index < this.textLength(); ++index) {
      if (this.charAt(index) == '#' && index + 1 < this.textLength()) {
        int commandEnd;
        if ((commandEnd = this.handleCommand(index + 1)) != -1) {
          index = commandEnd;
          continue;
        }
      }

      index = this.measureWord(index);
      if (this.originX + this.lineOffset + this.charWidth > this.originX + this.maxWidth) {
        this.advance(index, false);
      }

      // Only lines reaching into the box are painted. Lines above it are still measured so later
      // positions stay right, and the first line below the box ends the loop.
      if (this.originY + lineHeight >= this.lastY) {
        if (this.originY > this.lastY + this.maxHeight) {
          break;
        }

        if (this.wordChars > 1) {
          this.drawChar(painter, index - this.wordChars + 1, this.wordChars);
        } else {
          this.drawChar(painter, index, this.wordChars);
        }
      }

      this.lineOffset = (short)(this.lineOffset + this.charWidth);
      this.wordChars = 0;
    }

    // Once wrapped, scrolling stops unless continueAfterWrap is set, and lineNumber is not
    // advanced.
    if (!continueAfterWrap && this.wrapped) {
      painter.resetClip();
      return;
    }

    if (scrollStep != 0 && this.lineNumber > scrollDelay) {
      this.offsetY += scrollStep;
      if (scrollStep < 0) {
        // Upward scroll: with 5 lines of 14 pixels the text is gone once offsetY reaches -70, and
        // it restarts maxHeight below the box top.
        if (this.offsetY < 0 && Math.abs(this.offsetY) >= this.totalHeight * lineHeight) {
          this.offsetY = this.maxHeight;
          this.wrapped = true;
        }
      } else if (scrollStep > 0 && this.offsetY > 0 && this.offsetY > this.maxHeight) {
        this.offsetY = (short)(-this.totalHeight * lineHeight);
        this.wrapped = true;
      }
    }

    ++this.lineNumber;
    painter.resetClip();
  }

  /**
   * Paints count characters from start one by one, clamped to the text end. Mode 0 uses the
   * painter's own font and mode 1 uses BitmapFont glyphs.
   */
  private void drawRun(CanvasPainter painter, int start, int count, int x, int y) {
    int offset = 0;
    int end = start + count;
    if (end >= this.textLength()) {
      end = this.textLength();
    }

    for(int index = start; index < end; ++index) {
      if (this.textMode == 0) {
        painter.drawString((new StringBuffer(String.valueOf(this.chars[index]))).toString(), x + offset, y, 0);
      } else if (this.textMode == 1) {
        BitmapFont.drawGlyph(painter, this.codes[index], x + offset, y);
      }

      // Codes below 128 take half width, others full width, matching measureWord.
      if (this.charAt(index) < 128) {
        offset += this.narrowWidth();
      } else {
        offset += fullWidth;
      }
    }

  }

  private void drawChar(CanvasPainter painter, int start, int count) {
    // -1 means the default color captured in begin; the alternate style overrides both with the
    // cycling palette entry.
    int color = this.colorIndex == -1 ? this.defaultColor : this.colorIndex;
    if (this.alternate) {
      color = palette[this.paletteIndex];
    }

    painter.setColor(color);
    // Paints the run four times in the outline color, shifted one pixel in each direction, then
    // the fill color on top, and finally restores the painter color.
    if (this.shadowed) {
      int x = this.originX + this.lineOffset;
      short y = this.originY;
      int mainColor = this.shadowX;
      int outlineColor = this.shadowY;
      // left, up, right, down
      int[][] offsets = new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
      int savedColor = painter.getColor();
      painter.setColor(outlineColor);

      for(int side = 0; side < offsets.length; ++side) {
        this.drawRun(painter, start, count, x + offsets[side][0], y + offsets[side][1]);
      }

      painter.setColor(mainColor);
      this.drawRun(painter, start, count, x, y);
      painter.setColor(savedColor);
    } else {
      this.drawRun(painter, start, count, this.originX + this.lineOffset, this.originY);
    }

    if (this.underlined) {
      // The underline runs along the line's bottom pixel row for the word's measured width.
      painter.drawLine(this.originX + this.lineOffset, this.originY + lineHeight - 1, this.originX + this.lineOffset + this.charWidth, this.originY + lineHeight - 1);
    }

  }

  /**
   * Returns -1 when no text is set, so loops over the text run zero times.
   */
  private int textLength() {
    if (this.textMode == 0) {
      return this.chars.length;
    } else {
      return this.textMode == 1 ? this.codes.length : -1;
    }
  }

  private char charAt(int index) {
    if (this.textMode == 0) {
      return this.chars[index];
    } else {
      return (char)(this.textMode == 1 ? this.codes[index] : 0);
    }
  }

  // Applies the command letter after '#'; returns the index of its last character, or -1 if it is no command.
  private int handleCommand(int index) {
    int end;
    switch(this.charAt(index)) {
      case 'b':
        this.alternate = !this.alternate;
        end = index;
        break;
      case 'c':
        // The next character is taken as a digit 0-9 into digitColors; colorSet makes recordRow
        // keep this color.
        this.colorIndex = digitColors[this.charAt(++index) - 48];
        this.colorSet = true;
        end = index;
        break;
      case 'n':
        this.colorSet = false;
        this.shadowed = false;
        this.alternate = false;
        this.underlined = false;
        this.shadowX = -1;
        this.shadowY = -1;
        this.colorIndex = this.defaultColor;
        end = index;
        break;
      case 'r':
        // Forces a line break; the returned index is the 'r' itself, so the loop resumes after it.
        end = this.advance(index, true);
        break;
      case 's':
        // Turning the shadow on reads two digits, fill color then outline color; turning it off
        // consumes one further character after 's'.
        if (!this.shadowed) {
          ++index;
          this.shadowed = true;
          this.shadowX = digitColors[this.charAt(index) - 48];
          ++index;
          this.shadowY = digitColors[this.charAt(index) - 48];
        } else {
          ++index;
          this.shadowed = false;
          this.shadowX = -1;
          this.shadowY = -1;
        }

        end = index;
        break;
      case 't':
        // Moves the pen a full width plus one pixel.
        this.lineOffset = (short)(this.lineOffset + (fullWidth + 1));
        end = index;
        break;
      case 'u':
        end = index;
        this.underlined = !this.underlined;
        break;
      default:
        end = -1;
        break;
    }

    return end;
  }

  /**
   * Starts a new line: counts it, records a page start during the measuring pass and returns index
   * unchanged. After a forced break the next page starts after the command letter; after a wrap it
   * starts at the wrapping word.
   */
  private int advance(int index, boolean lineBreak) {
    ++this.passCount;
    if (this.measuring) {
      if (lineBreak) {
        this.recordRow(index + 1);
      } else {
        this.recordRow(index);
      }
    }

    this.lineOffset = 0;
    this.originY += lineHeight;
    return index;
  }

  private void recordRow(int index) {
    int start = index;
    if (this.passCount % this.pageHeight == 1 || this.pageHeight == 1) {
      if (this.wordChars > 1) {
        if (index == this.textLength()) {
          start = index - this.wordChars;
        } else {
          start = index - (this.wordChars - 1);
        }
      }

      this.records[this.recordIndex][0] = start;
      this.records[this.recordIndex][1] = this.colorSet ? this.colorIndex : -1;
      this.records[this.recordIndex][2] = this.underlined ? 1 : -1;
      this.records[this.recordIndex][3] = this.alternate ? 1 : -1;
      this.records[this.recordIndex][4] = this.shadowed ? this.shadowX : -1;
      this.records[this.recordIndex][5] = this.shadowed ? this.shadowY : -1;
      ++this.recordIndex;
    }

  }

  /**
   * Reads one word from start, returns its last index and sets wordChars and charWidth. A narrow
   * word runs up to and including a space or a non-command '#', and stops before a wide code or a
   * '#' command; each wide code is a word of its own. With fullWidth 12, "ab c" read from 0 gives
   * wordChars 3, returns 2 and sets charWidth to 18.
   */
  private int measureWord(int start) {
    if (this.charAt(start) < 128) {
      int index;
      for(index = start; index < this.textLength(); ++index) {
        if (this.charAt(index) >= 128 || this.charAt(index) == ' ' || this.charAt(index) == '#') {
          if (this.charAt(index) >= 128) {
            --index;
          } else if (this.charAt(index) == '#') {
            if (index + 1 <= this.textLength() - 1) {
              boolean isCommand = false;

              for(int code = 0; code < commandCodes.length; ++code) {
                if (this.charAt(index + 1) == commandCodes[code]) {
                  --index;
                  isCommand = true;
                  break;
                }
              }

              if (isCommand) {
                break;
              }
            }

            ++this.wordChars;
          } else {
            ++this.wordChars;
          }

          break;
        }

        // A word that alone would overflow maxWidth is cut here, so no later step has to split it.
        if (this.wordChars * this.narrowWidth() + this.narrowWidth() > this.maxWidth) {
          --index;
          break;
        }

        ++this.wordChars;
      }

      // Reaching the end leaves index one past the last character, so it is pulled back.
      if (index > this.textLength() - 1) {
        --index;
      }

      start = index;
      this.charWidth = (short)(this.wordChars * this.narrowWidth());
    } else {
      ++this.wordChars;
      this.charWidth = (short)(this.wordChars * fullWidth);
    }

    return start;
  }

  /**
   * Half of fullWidth, rounded down; 0 when no text is set.
   */
  private int narrowWidth() {
    if (this.textMode == 0) {
      return fullWidth / 2;
    } else {
      return this.textMode == 1 ? fullWidth / 2 : 0;
    }
  }

  public int getTotalHeight() {
    return this.totalHeight;
  }

  public int getPageOffset() {
    return this.pageOffset;
  }

  public int getPageHeight() {
    return this.pageHeight;
  }

  public int getPageCount() {
    return this.pageCount;
  }

  public int getPageIndex() {
    return this.pageIndex;
  }

  /**
   * True while lines remain past the current page.
   */
  public boolean canScroll() {
    boolean scrollable = false;
    if (this.pageOffset + this.pageHeight < this.totalHeight) {
      scrollable = true;
    }

    return scrollable;
  }

  public boolean isScrolledDown() {
    boolean scrolled = false;
    if (this.pageOffset > 0) {
      scrolled = true;
    }

    return scrolled;
  }

  /**
   * On a partly revealed page this first shows all of it. Later calls move to the next page and
   * wrap to page 1 after the last.
   */
  public void scrollDown() {
    if (this.atEnd()) {
      if (this.pageOffset + this.pageHeight < this.totalHeight) {
        this.pageOffset = (short)(this.pageOffset + this.pageHeight);
        ++this.pageIndex;
      } else {
        this.pageOffset = 0;
        this.pageIndex = 1;
      }

      this.restarted = false;
    } else {
      this.jumpToEnd();
    }

  }

  /**
   * Works like scrollDown but without wrapping. Returns true once the last page is fully shown.
   */
  public boolean advancePage() {
    if (this.atEnd()) {
      if (this.pageOffset + this.pageHeight <= this.totalHeight) {
        if (this.pageIndex >= this.pageCount) {
          return true;
        }

        this.pageOffset = (short)(this.pageOffset + this.pageHeight);
        ++this.pageIndex;
      } else {
        return true;
      }
    } else {
      this.jumpToEnd();
    }

    return false;
  }

  /**
   * Goes back one page, or from the first page to the last: 7 lines at 3 per page give offset 6,
   * and 6 lines give 6 - 3 = 3.
   */
  public void scrollUp() {
    if (this.pageOffset > 0) {
      this.pageOffset = (short)(this.pageOffset - this.pageHeight);
      --this.pageIndex;
    } else if (this.pageOffset == 0) {
      this.pageOffset = (short)(this.totalHeight / this.pageHeight * this.pageHeight);
      this.pageIndex = this.pageCount;
      if (this.totalHeight % this.pageHeight == 0) {
        this.pageOffset = (short)(this.pageOffset - this.pageHeight);
      }
    }

  }

  /**
   * True once endIndex covers the whole text, meaning the reveal is complete.
   */
  private boolean atEnd() {
    boolean end = false;
    if (this.endIndex == this.textLength()) {
      end = true;
    }

    return end;
  }

  private void jumpToEnd() {
    this.endIndex = (short)this.textLength();
  }

  public int getFullWidth() {
    return fullWidth;
  }

  public int getLineHeight() {
    return lineHeight;
  }

  public boolean isWrapped() {
    return this.wrapped;
  }

  // GameState calls this by its own name.
  public void refresh() { reset(); }
}
