/*
 * Loads a table of key rules from a resource file and applies them to parts of the scene's frame
 * set. dispatchKey does nothing until load has filled the tables, and nothing again after unload
 * clears them. dispatchKey picks a row by the part's index and a rule by key id. When the rule's
 * action matches, it changes that part's direction, type or lifetime.
 */
package app.input;

import app.anim.res.GameScene;
import app.font.Log;
import app.font.ResourceReader;

public class KeyMapper {
    /**
     * One row per part index. A row stays null unless its flag byte was 1; otherwise it holds 19
     * bytes, a one-based rule number per key id, where 0 or less means no rule.
     */
    public byte[][] keyIndex;
    private byte[][] keyEntries;
    public static byte actionSet = 1;
    public static byte actionClear = 2;
    private GameScene context;
    
    public KeyMapper(GameScene ctx) {
        this.context = ctx;
    }
    
    public void dispatchKey(int action, int id, byte param1, short param2) {
        if (this.keyIndex == null || id < 0 || id >= 19 || id == 125) {
            return;
        }
        
        byte keyState = this.context.frameSet.getPartIndex(param1, param2);
        if (keyState >= this.keyIndex.length || this.keyIndex[keyState] == null || this.keyIndex[keyState][id] <= 0) {
            return;
        }
        
        // Example: if byte 1 is 0x0D, bits 2-4 give 3, so direction 2 is set, and the low bits
        // give 1, so byte 2 becomes the part type.
        int ruleIndex = this.keyIndex[keyState][id] - 1;
        if (action != this.keyEntries[ruleIndex][0]) {
            return;
        }
        
        // byte 1 of an entry: bits 2-4 hold a state value, bits 0-1 the action type
        int chapterId = (this.keyEntries[ruleIndex][1] >> 2) & 7;
        if (chapterId > 0) {
            this.context.frameSet.setDirection(param1, param2, (byte) (chapterId - 1));
        }
        
        int actionType = this.keyEntries[ruleIndex][1] & 3;
        if (actionType == 1) {
            this.context.frameSet.setPartType(param1, param2, this.keyEntries[ruleIndex][2]);
        } else if (actionType == 2) {
            this.context.frameSet.setLifeTime(param1, param2, this.keyEntries[ruleIndex][2]);
        }
    }
    
    public void load() {
        try {
            ResourceReader reader = new ResourceReader();
            reader.open("/gd/kl.dat");
            Log.log("\u52a0\u8f7d\u6309\u952e\u903b\u8f91...");
            
            reader.readByte();
            // Counts are signed bytes, so a count above 127 reads as negative. The array creation
            // then throws, and the catch below prints it, leaving the tables unset or partly
            // filled.
            byte mapCount = reader.readByte();
            this.keyIndex = new byte[mapCount][];
            
            for (int i = 0; i < mapCount; i++) {
                byte flag = reader.readByte();
                if (flag == 1) {
                    this.keyIndex[i] = new byte[19];
                    this.keyIndex[i] = reader.readFully(this.keyIndex[i], 0, 19);
                }
            }
            
            byte entryCount = reader.readByte();
            System.out.println(new StringBuffer("+++++++++++++++++++++++++++++++++++++++++++++++++++++KeyLogicDatacount:").append(entryCount).toString());
            
            this.keyEntries = new byte[entryCount][5];
            for (int i = 0; i < entryCount; i++) {
                this.keyEntries[i] = reader.readFully(this.keyEntries[i], 0, 5);
            }
            
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void unload() {
        this.keyIndex = null;
        this.keyEntries = null;
    }
}
