/*
 * Keeps loaded animation objects in a fixed array of slots and tracks, through indexMap, which
 * slot holds each object type id, with -1 meaning not loaded. initialize must run first to size
 * both arrays. loadResident and loadSceneObjects fill slots by reading each listed id from
 * /gd/object.dat into a new FrameAnimation. restoreSaved releases slots from the count recorded
 * after the resident load. renameEntry and getObjectIndex go from a type id through indexMap to
 * the slot's nameId, then to a model in engine.stringTable.
 */
package app.anim.res;

import app.collections.MathUtil;
import app.font.Log;
import app.font.ResourceReader;
import java.io.IOException;

public class ObjectManager
{
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_LOADED = 2;
    public static final byte STATE_PAUSED = 3;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_STATIC = 1;
    public static final byte KIND_DYNAMIC = 2;
    public static final byte KIND_SCENE = 3;
    public static final byte KIND_EFFECT = 4;
    /**
     * Indexed by object type id; holds the slot of that type in objects, or -1 when it is not
     * loaded.
     */
    short[] indexMap;
    /**
     * Value of count right after loadResident; restoreSaved releases from this slot upward.
     */
    private short savedCount;
    private short capacity;
    private short count;
    protected FrameAnimation[] objects;
    /**
     * Type ids loaded by loadResident; when null, nothing is loaded and savedCount becomes 0.
     */
    protected byte[] residentData;
    private GameScene engine;

    public ObjectManager(final GameScene engine) {
        this.engine = engine;
    }

    /**
     * With b set, reloads the bank named s in place from s2 and reports whether that threw.
     * Otherwise it finds bank s2, acquiring it with the flags of bank s if absent, remaps the
     * model of loaded type n from s to s2 and replaces the first matching resource id. It returns
     * false when either bank index is -1, the model has no resource ids, or no id matched.
     */
    public boolean renameEntry(final short n, final String s, final String s2, final boolean b) {
        final short indexOf = this.engine.spriteBanks.indexOf(s);
        if (b) {
            try {
                this.engine.spriteBanks.reload(indexOf, s2);
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        final ModelData entry;
        if ((entry = this.engine.stringTable.getModel(this.objects[this.indexMap[n]].nameId)).resourceIds == null) {
            return false;
        }
        short value;
        if ((value = this.engine.spriteBanks.indexOf(s2)) == -1) {
            try {
                value = this.engine.spriteBanks.acquire(s2, this.engine.spriteBanks.getFlags(indexOf));
            }
            catch (Exception ex2) {
                // A failed acquire leaves value at -1, which the next check turns into a false
                // result.
                ex2.printStackTrace();
            }
        }
        if (indexOf == -1 || value == -1) {
            return false;
        }
        entry.remapIndex(value, indexOf);
        for (int i = 0; i < entry.resourceIds.length; ++i) {
            if (entry.resourceIds[i] == indexOf) {
                entry.resourceIds[i] = value;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the n2-th resource id of the model for loaded type n, or -1 when that model has no
     * resource ids.
     */
    public short getObjectIndex(final short n, final short n2) {
        final ModelData entry;
        if ((entry = this.engine.stringTable.getModel(this.objects[this.indexMap[n]].nameId)).resourceIds == null) {
            return -1;
        }
        return entry.resourceIds[n2];
    }

    public void initialize(final short capacity, final int n) {
        this.capacity = capacity;
        this.objects = new FrameAnimation[this.capacity];
        // One entry per object type id, n in all, independent of the slot capacity.
        this.indexMap = new short[n];
        MathUtil.fillShorts(this.indexMap, n, (short)(-1));
        this.count = 0;
        Log.log(new StringBuffer("物体管理器初始化:").append(this.capacity).append(" 物体总数:").append(n).toString());
    }

    public void restoreSaved() {
        this.releaseFrom(this.savedCount);
    }

    public void clearAll() {
        this.releaseFrom((short)0);
    }

    /**
     * n2 starts at n and grows by one per released object, so the scan ends once n plus the
     * released count reaches count, which matches when every slot below n is occupied; count is
     * then set to n.
     */
    private void releaseFrom(short n) {
        int n2 = n;
        for (int i = n; i < this.capacity; ++i) {
            if (this.objects[i] != null) {
                this.indexMap[this.objects[i].typeCode] = -1;
                this.objects[i].clearFrames();
                this.objects[i] = null;
                if (++n2 == this.count) {
                    break;
                }
            }
            this.engine.flushLoad(1);
        }
        this.count = n;
    }

    public void dispose() {
        this.clearAll();
        this.objects = null;
        this.capacity = 0;
        this.count = 0;
    }

    // Returns the slot already holding the object, else the first free slot; 9999 when every slot is taken.
    private short findFreeIndex(final int n) {
        short n2 = 0;
        short n3 = -1;
        if (this.indexMap[n] >= 0) {
            return this.indexMap[n];
        }
        if (this.count == this.capacity) {
            return 9999;
        }
        // Looks for a slot already holding type n and keeps the first empty slot in n3. Once all
        // count occupied slots are seen with no gap before them, the slot after the last one is
        // used: with capacity 4 and slots 0 and 1 filled, n2 reaches 2 at i = 1 and 2 is returned.
        for (int i = 0; i < this.capacity; ++i) {
            if (this.objects[i] != null) {
                if (this.objects[i].typeCode == n) {
                    return (short)i;
                }
                if (++n2 == this.count) {
                    if (n3 == -1) {
                        n3 = n2;
                    }
                    return n3;
                }
            }
            else if (n3 == -1) {
                n3 = (short)i;
            }
        }
        return n3;
    }

    /**
     * Resident ids load with flag 1. savedCount is taken afterwards, so restoreSaved keeps these
     * objects when they sit in the lowest slots.
     */
    public void loadResident() throws IOException {
        if (this.residentData == null) {
            this.savedCount = 0;
            return;
        }
        Log.log(new StringBuffer("加载常驻物体:").append(this.residentData.length).toString());
        this.loadObjects((byte)1, this.residentData);
        this.savedCount = this.count;
    }

    private void dumpIndexMap(final String s) {
        System.out.println(new StringBuffer(String.valueOf(s)).append(":dev01 BT").toString());
        for (int i = 0; i < this.indexMap.length; ++i) {
            if (this.indexMap[i] != -1) {
                System.out.print(new StringBuffer(String.valueOf(i)).append("=").append(this.indexMap[i]).append(" ").toString());
            }
        }
        System.out.println();
    }

    /**
     * Scene objects load with flag 0, against flag 1 for resident ones.
     */
    protected void loadSceneObjects(final byte[] array) throws IOException {
        Log.log(new StringBuffer("加载场景物体:").append(array.length).toString());
        this.dumpIndexMap("se_LoadSceneObject before");
        this.loadObjects((byte)0, array);
        this.dumpIndexMap("se_LoadSceneObject end");
    }

    /**
     * Opens the object data once for the whole list. Entries of -1 and ids that already have a
     * slot are skipped, so an id listed twice loads once. engine.flushLoad(1) runs for every entry
     * and once more at the end.
     */
    private void loadObjects(final byte b, final byte[] array) throws IOException {
        final ResourceReader resourceReader;
        (resourceReader = new ResourceReader()).load("/gd/object.dat", (byte)0);
        for (int i = 0; i < array.length; ++i) {
            this.engine.flushLoad(1);
            if (array[i] != -1 && this.indexMap[array[i]] == -1) {
                final short freeIndex = this.findFreeIndex(array[i]);
                System.out.println(new StringBuffer("objid:").append(array[i]).append(" index:").append(freeIndex).toString());
                this.indexMap[array[i]] = freeIndex;
                resourceReader.selectIndex(array[i]);
                Log.log(new StringBuffer("    加载物体ID:").append(array[i]).toString());
                this.objects[freeIndex] = new FrameAnimation(this.engine);
                this.objects[freeIndex].loadFrames(resourceReader, array[i], b);
                resourceReader.clearSelection();
                ++this.count;
            }
        }
        resourceReader.dispose();
        this.engine.flushLoad(1);
    }

    /**
     * Takes a slot index, not a type id as addObject does; an empty slot leaves count unchanged.
     */
    protected void removeObject(final int n) {
        if (this.objects[n] != null) {
            this.indexMap[this.objects[n].typeCode] = -1;
            this.objects[n].clearFrames();
            this.objects[n] = null;
            --this.count;
        }
    }

    /**
     * When type n is already mapped, findFreeIndex returns its occupied slot, so nothing loads and
     * the reader is only opened and disposed.
     */
    protected void addObject(final short n, final byte b) throws IOException {
        final ResourceReader resourceReader;
        (resourceReader = new ResourceReader()).load("/gd/object.dat", (byte)0);
        final short freeIndex;
        if (this.objects[freeIndex = this.findFreeIndex(n)] == null) {
            this.indexMap[n] = freeIndex;
            resourceReader.selectIndex(n);
            (this.objects[freeIndex] = new FrameAnimation(this.engine)).loadFrames(resourceReader, n, b);
            ++this.count;
        }
        resourceReader.dispose();
    }
}
