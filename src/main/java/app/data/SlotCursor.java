/*
 * Keeps a fixed pool of slots in two index lists: used holds every stored slot, and active holds
 * those that pass the current filter, with selected mapping each active entry to its used slot.
 * The cursor current walks active, while indexA and indexB track its column and row inside a maxA
 * by maxB window whose first drawn entry is head. Moving past the window's last cell scrolls head
 * by one instead of moving the cell. init must run before any other call, and after reset no array
 * is left until init runs again.
 */
package app.data;

import app.collections.PooledIndexList;
import app.font.CanvasPainter;

// Cursor over a filtered list of slots laid out in a grid of columns and rows.
public class SlotCursor{
  /**
   * Passed to every listener call so one listener can serve several tables.
   */
  protected byte kind;
  protected byte indexA,indexB;
  /**
   * Starts at 0 until filterBy sets it; -1 accepts all slots.
   */
  protected byte filter;
  protected byte maxA,maxB;
  
  /**
   * Caps the used count in append2 and may be set below size.
   */
  protected short limit;
  protected short size;
  
  /**
   * Active-list position; selected[current] gives the used slot.
   */
  protected short current;
  protected short head;
  
  public final short getCurrent(){ return current; }public final short getSize(){ return size; }public final short getLimit(){ return limit; }
  
  /**
   * extra exists only when init gets a positive subtract, giving one row of that many shorts per
   * slot.
   */
  protected short[] selected;protected short[][] extra;
  
  protected PooledIndexList active, used;
  protected SlotListener listener;
  
  public final short currentSelected(){ return selected[current]; }
  
  public final byte getIndexA(){ return indexA; }public final byte getIndexB(){ return indexB; }
  public final byte getMaxA(){ return maxA; }public final byte getMaxB(){ return maxB; }
  public final short releaseAll(){ return used.getCount(); }public final short releaseUnused(){ return active.getCount(); }
  
  public void setLimit(short size){
    this.limit = size;
  }
  
  /**
   * Resets the cell to column 0, row 0 but leaves current and head where they are.
   */
  public void setBounds(byte xmax, byte ymax){
    maxA = xmax;
    maxB = ymax;
    indexA = indexB = 0;
  }
  
  protected void init(SlotListener listener, short size, byte subtract){
    this.listener = listener;
    this.size = size;
    limit = this.size;
    selected = new short[this.size];
    active = new PooledIndexList(this.size);
    used = new PooledIndexList(this.size);
    if (subtract>0) extra = new short[this.size][subtract];
    values = new short[this.size];
  }

  protected short[] values;
  public int getModel(int index){ return values[index]; }
  /**
   * Two lookups: active position to used slot, then used slot to stored value.
   */
  public int currentValue(){ return values[currentSelected()]; }
  
  protected void reset(){
    selected = null;
    active.clear(); active = null;
    used.clear(); used = null;
    
    limit = size = 0;
    extra = null;
    values = null;
  }
  
  /**
   * With maxA 3 and maxB 2, stepping from cell (1,0) moves to (2,0), and from (2,0) moves to
   * (0,1). At (2,1) nextIndex returns 0 and the cell stays, so head moves on and the window
   * scrolls one entry.
   */
  public boolean advanceCurrent(){
    if (active.getNext(current) != active.getTail()){
      current = active.getNext(current);
      byte next = nextIndex(indexA, indexB, true);
      if (next == 0) head = active.getNext(head);
      return true;
    }
    return false;
  }
  
  /**
   * Moves at most maxA entries, one window row.
   */
  public void advanceAll(){
    byte j=0;
    while (j<maxA && advanceCurrent()) ++j;
  }
  
  /**
   * Mirrors advanceCurrent: at cell (0,0) no earlier cell exists, so the type stays 0 and head
   * steps back.
   */
  public boolean retreatCurrent(){
    if (current != active.getHead()){
      current = active.getPrev(current);
      byte i = indexA, j = indexB;
      byte type = SlotCursor.TYPE_ZERO;
      if (i - 1 >= 0){ type = SlotCursor.TYPE_THREE; i  --;}
      else
      if (j - 1 >= 0){ type = SlotCursor.TYPE_FOUR; i = (byte)(maxA - 1); j --;}
      indexA = i; indexB = j;
      if (type == 0) head = active.getPrev(head);
      return true;
    }
    return false;
  }
  
  public void retreatAll(){
    byte j=0;
    while (j<maxA && retreatCurrent()) ++j;
  }
  
  public static final byte TYPE_ZERO = 0;
  public static final byte TYPE_ONE = 1;
  public static final byte TYPE_TWO = 2;
  public static final byte TYPE_THREE = 3;
  public static final byte TYPE_FOUR = 4;
  public static final byte TYPE_NONE = -1;
  
  /**
   * With who false the cursor cell is left alone, so visit can compute positions without moving
   * the cursor.
   */
  private byte nextIndex(byte i, byte j, boolean who){
    byte type = SlotCursor.TYPE_ZERO;
    if (i + 1 < maxA) { type = SlotCursor.TYPE_ONE; ++i; }
    else
    if (j + 1 < maxB) { type = SlotCursor.TYPE_TWO; ++j; i=0; }
    if (who){ indexA = i; indexB = j; }
    return type;
  }
  
  public void visit(CanvasPainter g, short cx, short cy, byte byteA, byte byteB, short shortA, short shortB){
    iterator: {
      byte i=0, j=0;

      // Drawing starts at head, not at the list start, so scrolled-past entries are skipped.
      for (short it = head; it != active.getTail(); it = active.getNext(it)){
        byte rInfo = nextIndex(i,j,false);
        listener.onVisit(
          g,
          kind,
          cx,
          cy,
          i,
          j,
          selected[it],
          // Marks the cell under the cursor
          i == indexA && j == indexB,
          byteA,
          byteB,
          shortA,
          shortB
        );
        // Type 0 means the last window cell was drawn, so a 3 by 2 window shows at most 6 entries.
        if (rInfo == 0) break iterator;
        else
        {
          if (rInfo == 1) ++i;
          else if (rInfo == 2){ i=0; ++j; }
        }
        
      }
    
    }
  }
  
  public void rewind(){
    current = head = active.getHead();
    indexA=indexB=0;
  }
  
  /**
   * Rebuilds active from used in used order, overwriting selected from its start.
   */
  public void filterBy(byte mask){
    filter = mask;
    active.reset();
    for (short iterator = used.getHead(); iterator != used.getTail(); iterator = used.getNext(iterator)){
      // A filter of -1 accepts every slot
      if (filter == -1 || listener.accepts(kind, filter, iterator))
        selected[active.takeFromEnd((byte)1)] = iterator;
    }
    // Old active positions no longer hold, so the cursor returns to the first entry and cell
    // (0,0).
    rewind();
  }
  
  protected short append2(short model, boolean write){
    // A full table returns the tail sentinel and stores nothing.
    if (used.getCount()>=limit) return used.getTail();
    short slot = used.takeFromEnd((byte)1);
    values[slot] = model;
    if (write) listener.onSet(kind, slot, model);
    // Only slots accepted by the current filter join the active list.
    if (filter == -1 || listener.accepts(kind, filter, slot))
      selected[active.takeFromEnd((byte)1)] = slot;
    return slot;
  }
  
  /**
   * Searches forward from slot and returns the tail sentinel when the value is not found; the loop
   * also ends if it wraps back to the head.
   */
  protected short find(short model, short slot){
    short it = slot;
    do{
      if (it==used.getTail()) return used.getTail();
      if (values[it] == model) return it;
    }while ((it = used.getNext(it)) != used.getHead());

    return used.getTail();
  }
  
  // Releases every used slot holding the given model.
  protected void initialize(short model){
    short seek = find(model, used.getHead());
    // Each search resumes from the slot that release returns, and the head is released only after
    // its successor has been read.
    iterator: while (seek != used.getTail()){
      if (used.getHead() == seek){
        seek = used.getNext(seek);
        used.release(used.getHead());
      }
      else
        seek = used.release(seek);
      // Stop once every slot has been released
      if (used.getCount()==0) break iterator;
      seek = find(model, seek);
    }
  }
  
  /**
   * The slot leaves used first, then its active entry is released. The cursor moves to the next
   * entry, or steps back when the removed entry was the last.
   */
  protected void removeCurrent(){
    used.release(currentSelected());
    
    if (active.getCount()!=0){
    if(current == active.getHead()) {
      active.release(current); head = active.getHead(); current = head;
    }
    else
    {
      short slot = active.release(current);
      if (active.getNext(slot) != active.getTail()){
        current = active.getNext(slot);
      }
      else{
        retreatCurrent();
      }
    }
    }
  }
  

  // GameState calls these by its own names.
  public final int getSelected(){ return currentValue(); }
  public final int getItem(short slot){ return getModel(slot); }
  public final short getSelectedIndex(){ return currentSelected(); }
  public final short getSelection(){ return currentSelected(); }
}
