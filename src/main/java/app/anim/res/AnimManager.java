/*
 * Keeps a fixed-size table of loaded animation entries whose slots are handed out and chained by a
 * PooledIndexList, so a slot index doubles as the entry's handle. init must run first. acquire
 * loads an entry by name or merges flags into the one already loaded, while release, freeUnused
 * and freeAll free entries and give their slots back. The list's tail value marks both the end of
 * a walk and a failed lookup, which indexOf and acquire turn into -1.
 */
package app.anim.res;

import app.collections.PooledIndexList;
import app.font.Log;

public class AnimManager {
    private AnimEntry[] entries;
    private PooledIndexList slots;
    private GameScene context;

    public final AnimEntry getEntry(int entryIndex) {
        return entries[entryIndex];
    }

    public AnimManager(GameScene context) {
        this.context = context;
    }

    /**
     * Sizes the table and slot list; it must run before any other method, and again after destroy
     * before reuse.
     */
    public void init(short maxEntries) {
        entries = new AnimEntry[maxEntries];
        Log.log(new StringBuffer("Ani管理器初始化:").append(maxEntries).toString());

        slots = new PooledIndexList(maxEntries);
    }

    public void freeAll() {
        Log.log("开始释放所有ni");

        short current = slots.getHead();
        // Walks the chain from head to tail; freeSlot leaves the chain linked, and reset then
        // returns all slots at once.
        while (current != slots.getTail()) {
            freeSlot(current);
            current = slots.getNext(current);
        }

        slots.reset();
        Log.log("开始释放所有Ani");
    }

    /**
     * 释放非常驻内存的ANI
     */
    public void freeUnused() {
        Log.log("开始释放非常驻Ani");

        short current = slots.getHead();
        while (current != slots.getTail()) {
            // Only entries whose flags differ from 1 are freed, so flag 1 keeps an entry resident.
            if ((entries[current] != null) &&
                (entries[current].flags != 1)) {
                // release unlinks the slot, so the walk continues from the index it returns.
                current = release(current);
   
            }

            current = slots.getNext(current);
        }

        Log.log("成功释放非常驻Ani");
    }

    public void destroy() {
        Log.log("开始销毁Ani管理器");
        freeAll();
        entries = null;
        slots.clear();
        slots = null;

        Log.log("成功销毁Ani管理器");
    }

    public short indexOf(String animName) {
        short idx = findIndex(animName);
        // Turns the tail sentinel into -1 for callers.
        if (idx == slots.getTail()) {
            return -1;
        }
        return idx;
    }



    private short findIndex(String animName) {
        // 1) 查Ani在已经加载队列中的Handle
        short current = slots.getHead();
        // Linear search by name over the chained slots only.
        while (current != slots.getTail()) {
            if ((entries[current] != null) &&
                (animName.equals(entries[current].name))) {
                return current;
            }
            current = slots.getNext(current);
        }
        return slots.getTail();
    }

    /**
     * 加载一个Ani，已经加载时合并其标志
     * @param   animName 用户指定的字符串别名
     * @return  一个ANI引用Handle,Handle异常是-1
     */
    public short acquire(String animName, byte flags) {
        short idx = findIndex(animName);
        // flushLoad runs on every call, whether or not a load follows.
        context.flushLoad(1);
        // 2) 没有找到，需要现场创建
        if (idx == slots.getTail()) {
            // A free slot is taken from the list; getting the tail back means all maxEntries slots
            // are in use.
            idx = slots.takeFromEnd((byte) 1);
            if (idx == slots.getTail()) {
                // 资源池已经满了！
                Log.log(new StringBuffer("Ani资源容器满了:").
                append(animName).toString());
                return -1;
            }
            Log.log(new StringBuffer("        加载Ani资源:")
                             .append(animName).toString());
            entries[idx] = new AnimEntry(context);
            // The slot index is passed as defaultframe, so type 3 and 5 elements and type 2 layer
            // lookups in the entry use its own index.
            entries[idx].load(animName, idx, flags);
        }

        // 3) 已经存在Ani资源
        else {
            // A repeat acquire does not reload; it merges the flags with GameScene.combineFlags.
            entries[idx].flags = GameScene.combineFlags(entries[idx].flags, flags);
            Log.log(new StringBuffer("        已经存在Ani资源:").append(animName).toString());
        }
        return idx;
    }

    protected void reload(short idx, String animName) {
        // The old flags are handed to the new entry through load; the slot stays linked, so the
        // index stays valid.
        byte flags = entries[idx].flags;
        entries[idx].release();
        entries[idx] = null;
        entries[idx] = new AnimEntry(context);

        entries[idx].load(animName, idx, flags);
    }

    public byte getFlags(int idx) {
        return entries[idx].flags;
    }

    public short release(short idx) {
        freeSlot(idx);
        return slots.release(idx);
    }

    private void freeSlot(short idx) {
        context.flushLoad( 1);

        // Empty slots are skipped, so a second free of the same slot does nothing; flushLoad runs
        // either way.
        if (entries[idx] != null) {
            Log.log(new StringBuffer("开始释放Ani:").append(entries[idx].name).
                            toString());
            entries[idx].release();
            entries[idx] = null;
            Log.log("成功释放Ani");
        }

    }

    // GameState calls this by its own name.
    public final short loadIndex(String animName, byte flags) { return acquire(animName, flags); }
}
