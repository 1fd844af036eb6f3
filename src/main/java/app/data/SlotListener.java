package app.data;

import app.font.CanvasPainter;

// Callback surface that a slot table uses for rendering, filtering and change notification.
public interface SlotListener{
  /**
   * The type argument takes the TYPE constants of SlotCursor.
   */
  public short pickNext(byte type, short now, short from);
  public void onSet(byte kind, short slot, short model);
  public boolean accepts(byte type, byte filter, short slot);
  /**
   * SlotCursor passes its column, row, selected slot and the cursor-cell flag in the byteA through
   * section positions.
   */
  public void onVisit(
    CanvasPainter g,
    byte kind,
    short cx,
    short cy,
    byte byteA,
    byte byteB,
    short shortA,
    boolean shortB,
    byte section,
    byte selectedIndex,
    short listX,
    short listY
  );
}
