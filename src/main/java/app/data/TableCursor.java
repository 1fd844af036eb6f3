package app.data;

import app.font.SaveStore;

// Slot table whose entries carry a fixed row of extra values, with save and load support.
public class TableCursor extends SlotCursor{
  public TableCursor(SlotListener listener, byte type, short size, byte subtract){
    init(listener, size, subtract);
  }
  
  public void reset(){ super.reset(); }
  
  public void appendSelected(short item){
    // Appends and notifies the listener
    append2(item, true);
  }
  
  public void removeFrom(short item){
    // Releases the first matching slot and every slot after it
    for (short slot = find(item, used.getHead()); slot != used.getTail(); slot = used.release(slot)){}
  }
  
  public void clearCurrent(){
    removeCurrent();
  }
  
  public void writeTo(String domain){
    // Three header bytes, then two bytes per value and two per extra entry of each slot.
    int bytes = 3 + (used.getCount()<<1); bytes += (used.getCount()*extra[0].length)<<1;

    SaveStore save = new SaveStore();
    save.createStore(domain, bytes);

    save.writeShort(used.getCount());
    save.writeByte((byte)extra[0].length);
  
    for (short slot = used.getHead(); used.getTail() != slot; slot = used.getNext(slot)){
      save.writeShort(values[slot]);
      for(byte i=0;i<extra[0].length;++i)
        save.writeShort(extra[slot][i]);
    }
    save.closeStore();
  }
  
  public void readFrom(String domain){
    SaveStore load = new SaveStore();
    load.openStore(domain);
    int count = load.readShort();
    // The extra-row width stored in the file drives the read, so it must not exceed the subtract
    // given to the constructor.
    int subtract = load.readByte();

    short model, data;
    for(int i=0;i<count;++i){
      model = load.readShort();
      // Appending writes the stored model back into a fresh slot without notifying the listener;
      // the extra row is then filled for that slot.
      data = append2(model, false);
      for(byte j=0;j<subtract;++j) extra[data][j] = load.readShort();
    }
    
    load.closeStore();
  }
  

}
