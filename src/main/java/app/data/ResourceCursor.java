/*
 * Fills its slots from one row of the commerce data file and trades grid stamp for items.
 * canSpend, spend and refund compute the same price: multiplier times the entry's fourth itemRefs
 * column times redirectPut, divided by 100.
 */
package app.data;

import app.font.ResourceReader;

// Item-slot helper that applies stamp spending, stock lookups, and commerce row parsing.
public class ResourceCursor extends SlotCursor{
  public ResourceCursor(SlotListener listener, byte type, int size){
    init(listener, (short)size, (byte)0);
    kind = type;
  }
  
  public void reset(){ super.reset(); }
  
  public void loadFromFile(int file){
    ResourceReader reader = new ResourceReader();
    reader.load("/gd/commerce.dat", (byte)0);
    reader.selectIndex(file);

    // The row starts with a packed count, followed by that many packed item indices.
    int count = reader.readPackedShort();
    // The counter walks every entry in the commerce row.
    for(int i=0;i<count;++i){
      int index = reader.readPackedShort();
      append2((short)index, true);
    }

    reader.dispose();
  }
  
  public void clearAll(){
    // Only the lists are reset; the values array keeps its old contents.
    used.reset();
    active.reset();
  }
  
  public boolean canSpend(ChainGrid g, int multiplier, int redirectPut){
    // Multiplier 2, itemRefs value 150 and redirectPut 80 give 2*150*80/100 = 240.
    int needs = multiplier*ItemData.itemRefs[currentValue()][3]*redirectPut/100;
    return g.stamp >= needs;
  }
  
  public boolean canPlace(ChainGrid g, int multiplier){
    return g.probeAdd((short)currentValue(), (short)multiplier) != 0;
  }
  
  public void spend(ChainGrid g, int multiplier, int redirectPut){
    int needs = multiplier*ItemData.itemRefs[currentValue()][3]*redirectPut/100;
    // Nothing here checks the stamp balance; canSpend is the check.
    g.stamp -= needs;
    g.addItems((short)currentValue(), (short)multiplier);
  }
  
  public void refund(ChainGrid g, int multiplier, int redirectPut){
    int needs = multiplier*ItemData.itemRefs[currentValue()][3]*redirectPut/100;
    
    // releaseAll only returns the used count, so the refund happens only while at least one slot
    // is stored.
    if (g.releaseAll()>0){
      g.stamp += needs;
      g.consumeUnits((short)multiplier);
    }
  }
}
