/*
 * Builds the entry under the cursor into a ChainGrid and saves or loads the used entries through a
 * SaveStore. tryBuild runs three checks in a fixed order (stamp capacity, layer materials, grid
 * room), and the first one that fails decides the returned code. Only after all three pass does it
 * deduct each layer's cost and add the frame item. saveTo and loadFrom share one format: a short
 * count, then one short value per used slot, in used-list order.
 */
package app.data;

import app.font.SaveStore;

// Slot table of entries that can be built into a ChainGrid, with save and load support.
public class PlacementCursor extends SlotCursor{
  public PlacementCursor(SlotListener listener, byte type, short size){
    init(listener, size, (byte)0);
    kind = type;
  }
  
  public void reset(){ super.reset(); }

  public boolean checkCapacity(ChainGrid g, int card, int multiplier, int maxCharges){
    int capacity = ComposeData.getFrameDuration(card);
    
    // The product is taken before dividing, so rounding happens once: capacity 50, multiplier 3,
    // maxCharges 200 gives 50*3*200/100 = 300, which must not exceed g.stamp.
    return capacity * multiplier * maxCharges / 100 <= g.stamp;
  }
  
  public boolean hasRoom(ChainGrid g, int card, int multiplier){
    int frame = ComposeData.getFrameId(currentValue());
    
    // Any nonzero result from probeAdd counts as room.
    return g.probeAdd((short)frame, (short)multiplier) != 0;
  }
  
  public byte tryBuild(ChainGrid g, int multiplier, int maxCharges){
    // Result codes: 0 built, 1 over capacity, 2 missing materials, 3 no room
    int card = currentValue();
    if (!checkCapacity(g, card, multiplier, maxCharges)) return 1;
    if (!canAfford(g, card, multiplier)) return 2;
    if (!hasRoom(g, card, multiplier)) return 3;
    
    // Nothing in the grid changes before this point, so a build that returns 1, 2 or 3 leaves the
    // grid as it was.
    payCosts(g, card, multiplier);
    g.addItems((short)ComposeData.getFrameId(currentValue()), (short)multiplier);
    return 0;
  }
  
  public boolean canAfford(ChainGrid g, int card, int multiplier){
    // Each layer needs its offset times multiplier: an offset of 2 at multiplier 3 needs at least
    // 6 of that layer's item.
    for(int i=0;i<ComposeData.getLayerCount(card);++i)
      if (ComposeData.getLayerOffset(card, i)*multiplier > g.countItems((short)ComposeData.getLayerId(card, i))) return false;
    return true;
  }
  
  public void payCosts(ChainGrid g, int card, int multiplier){
    for(int i=0;i<ComposeData.getLayerCount(card);++i)
      g.removeItems(g.values[ComposeData.getLayerId(card, i)], (short)(ComposeData.getLayerOffset(card, i)*multiplier));
  }
  
  public void saveTo(String domain){
    // Two bytes for the count plus two per entry, so 4 entries take 10 bytes.
    int bytes = 2 + (used.getCount()<<1);

    SaveStore save = new SaveStore();
    save.createStore(domain, bytes);
  
    save.writeShort(used.getCount());
    for (short slot = used.getHead(); used.getTail() != slot; slot = used.getNext(slot)){
      save.writeShort(values[slot]);
    }
    save.closeStore();
  }
  
  public void loadFrom(String domain){
    SaveStore load = new SaveStore();
    load.openStore(domain);
    // Loaded entries are appended without notifying the listener, and append2 stops storing once
    // the limit is reached.
    int count = load.readShort();
    // The int counter covers every stored entry.
    for(int i=0;i<count;++i) append2(load.readShort(), false);
    load.closeStore();
  }
  
  public void addSlot(short index){
    // Appends without notifying the listener
    append2(index, false);
  }
  
  public void removeSlot(short index){
    // The argument is matched against stored values, not slot positions.
    initialize(index);
  }
  
  public void clearCurrent(){
    removeCurrent();
  }
  

}
