/*
 * Keeps loaded task definitions in the slots of the tasks array, plus one state byte per task id.
 * A task's state becomes READY when it is loaded, ACCEPTED when it is reached, and DONE when
 * advance passes its last step; a looping task goes back to READY instead. Accepted slots are
 * passed to the inherited append2, and the match methods walk the inherited used list, whose nodes
 * map to slots through values, comparing each task's current step row with the given arguments.
 * Their results go to matchedSlots, which findMatches narrows into lookupSlots, while matchReady
 * collects READY tasks into readySlots. save and load share one byte layout of states, progress
 * and counters.
 */
package app.scene.task;

import app.font.ResourceReader;
import app.font.Log;
import app.font.SaveStore;
import app.data.ChainGrid;
import app.data.SlotCursor;
import app.data.SlotListener;
import app.collections.MathUtil;

import java.io.IOException;

/**
 * Step rows are read as steps[currentIndex], with column 0 as the kind. Kinds 1, 2 and 4 carry
 * per-task counters: their counts are in columns 1, 3 and 4, and they are read through the goods,
 * kill and give accessors of TaskData.
 */
public class SceneTaskTable extends SlotCursor
{
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_READY = 1;
    public static final byte STATE_ACCEPTED = 2;
    public static final byte STATE_DONE = 3;
    public static final byte STATE_FAILED = 4;
    /**
     * Indexed by task id, not by slot, and holds the STATE_ values; its length is the stateCount
     * given to the constructor.
     */
    private byte[] states;
    public final byte kindNone = 0;
    public final byte kindSingle = 1;
    public final byte kindDouble = 2;
    public final byte kindTriple = 3;
    /**
     * Indexed by slot; a null entry is a free slot that loadTask may fill.
     */
    private TaskData[] tasks;
    /**
     * Cast from the constructor's short, so it only matches tasks.length while taskCapacity fits
     * in a byte.
     */
    private byte capacity;
    /**
     * Filled by matchReady and read by index through the getMatched* methods; entries past
     * readyCount are left from earlier calls.
     */
    private byte[] readySlots;
    /**
     * Written by every match* method, which all reset matchCount first, and read by findMatches
     * and getMatchedSlot.
     */
    private byte[] matchedSlots;
    /**
     * Holds the subset of matchedSlots chosen by the last findMatches call.
     */
    private byte[] lookupSlots;
    private byte matchCount;
    private byte readyCount;
    private byte lookupCount;

    public void save(final String name) {
        // Sizing pass: walks the same list and uses the same kind checks as the write pass below,
        // so the store size agrees with what gets written.
        byte taskCount = 0;
        int dataSize = 0;
        // Per active task: id and progress, followed by the counters of its current step kind
        for (short node = this.used.getHead(); this.used.getTail() != node; node = this.used.getNext(node)) {
            dataSize += 4;
            if (this.getKind(this.values[node]) == 1) {
                for (byte j = 0; j < this.getArgG(this.values[node]); ++j) {
                    dataSize += 2;
                }
            }
            else if (this.getKind(this.values[node]) == 2) {
                for (byte j = 0; j < this.getArgM(this.values[node]); ++j) {
                    dataSize += 2;
                }
            }
            else if (this.getKind(this.values[node]) == 4) {
                for (byte j = 0; j < this.getArgJ(this.values[node]); ++j) {
                    dataSize += 2;
                }
            }
            ++taskCount;
        }
        // One byte per state, plus the counted shorts, plus taskCount and one more byte; for
        // example, 10 states and two kind 1 tasks with 3 counters each give dataSize 2*(4+6)=20
        // and a total of 10+20+2+1=33.
        final int totalSize = this.states.length + dataSize + taskCount + 1;
        final SaveStore saveStore = new SaveStore();
        saveStore.createStore(name, totalSize);
        for (byte j = 0; j < this.states.length; ++j) {
            saveStore.writeByte(this.states[j]);
        }
        // The layout is all state bytes, then this count, then for each task its id, its progress
        // and its counters, each as a short.
        saveStore.writeByte(taskCount);
        for (short node = this.used.getHead(); this.used.getTail() != node; node = this.used.getNext(node)) {
            saveStore.writeShort((short)this.getTaskId(this.values[node]));
            saveStore.writeShort((short)this.getProgress(this.values[node]));
            if (this.getKind(this.values[node]) == 1) {
                for (byte j = 0; j < this.getArgG(this.values[node]); ++j) {
                    // Kind 1 counters come from getTryAt; their count is getArgG, column 1 of the
                    // current step.
                    saveStore.writeShort((short)this.getTryAt(this.values[node], j));
                }
            }
            else if (this.getKind(this.values[node]) == 2) {
                for (byte j = 0; j < this.getArgM(this.values[node]); ++j) {
                    saveStore.writeShort((short)this.readInt(this.values[node], j));
                }
            }
            else if (this.getKind(this.values[node]) == 4) {
                for (byte j = 0; j < this.getArgJ(this.values[node]); ++j) {
                    saveStore.writeShort((short)this.readByte(this.values[node], j));
                }
            }
        }
        saveStore.closeStore();
    }

    /**
     * Must be read in the order save wrote it: the state bytes first, then the saved task count,
     * then the per-task records.
     */
    public void load(final String name) throws IOException {
        final SaveStore saveStore = new SaveStore();
        saveStore.openStore(name);
        for (byte j = 0; j < this.states.length; ++j) {
            this.states[j] = saveStore.readByte();
            // The state array index doubles as the task id here. loadTask overwrites the state
            // with READY, so a task that was ACCEPTED stays READY until its saved record below
            // restores it.
            if (this.states[j] == STATE_READY || this.states[j] == STATE_ACCEPTED) {
                this.loadTask(j);
            }
        }
        final byte savedCount = saveStore.readByte();
        byte slot;
        for (byte entry = 0; entry < savedCount; ++entry) {
            final short taskId = saveStore.readShort();
            final short progress = saveStore.readShort();
            // Searches every slot for the task id read from the store; each slot holding it is
            // re-accepted and receives the counters.
            for (slot = 0; slot < this.tasks.length; ++slot) {
                if (this.tasks[slot] != null && this.tasks[slot].taskId == taskId) {
                    this.append2(slot, false);
                    this.states[taskId] = STATE_ACCEPTED;
                    // Progress is set before getKind is called, because the kind, and with it how
                    // many counters follow, comes from the step at that progress.
                    this.setProgress(slot, progress);
                    if (this.getKind(slot) == 1) {
                        for (byte j = 0; j < this.getArgG(slot); ++j) {
                            this.writeSlot(slot, j, saveStore.readShort());
                        }
                    }
                    else if (this.getKind(slot) == 2) {
                        for (byte j = 0; j < this.getArgM(slot); ++j) {
                            this.writeFlags(slot, j, saveStore.readShort());
                        }
                    }
                    else if (this.getKind(slot) == 4) {
                        for (byte j = 0; j < this.getArgJ(slot); ++j) {
                            this.writeFor(slot, j, saveStore.readShort());
                        }
                    }
                }
            }
        }
        saveStore.closeStore();
    }

    /**
     * Every array sized by slotCount starts filled with -1, and all three result counts start at
     * zero.
     */
    public SceneTaskTable(final SlotListener owner, final byte kind, final short stateCount, final short taskCapacity, final short slotCount) {
        this.init(owner, slotCount, (byte)0);
        this.kind = kind;
        this.states = new byte[stateCount];
        this.capacity = (byte)taskCapacity;
        this.tasks = new TaskData[taskCapacity];
        this.readySlots = new byte[slotCount];
        for (byte j = 0; j < this.readySlots.length; ++j) {
            this.readySlots[j] = -1;
        }
        this.lookupSlots = new byte[slotCount];
        for (byte j = 0; j < this.lookupSlots.length; ++j) {
            this.lookupSlots[j] = -1;
        }
        this.matchedSlots = new byte[slotCount];
        for (byte j = 0; j < this.matchedSlots.length; ++j) {
            this.matchedSlots[j] = -1;
        }
        this.matchCount = 0;
        this.readyCount = 0;
        this.lookupCount = 0;
    }

    @Override
    public void reset() {
        // Calls the superclass reset first, then resets each loaded TaskData before dropping the
        // references; after this the table needs a new constructor call before use.
        super.reset();
        this.states = null;
        if (this.tasks != null) {
            for (int i = 0; i < this.tasks.length; ++i) {
                if (this.tasks[i] != null) {
                    this.tasks[i].reset();
                    this.tasks[i] = null;
                }
            }
            this.tasks = null;
        }
        this.matchedSlots = null;
        this.readySlots = null;
        this.lookupSlots = null;
        this.capacity = 0;
    }

    /**
     * The resource holds a packed-short scene count; each scene entry holds its scene id, a task
     * count and that many task ids.
     */
    public void loadScene(final int sceneId) throws IOException {
        final ResourceReader resourceReader = new ResourceReader();
        resourceReader.open("/gd/scenetask.dat");
        for (short sceneCount = resourceReader.readPackedShort(), s = 0; s < sceneCount; ++s) {
            final short entrySceneId = resourceReader.readPackedShort();
            for (short taskCount = resourceReader.readPackedShort(), t = 0; t < taskCount; ++t) {
                final short taskId = resourceReader.readPackedShort();
                // Task ids of other scenes are still read so that the stream stays positioned at
                // the next entry; a scene id listed more than once loads the tasks of every
                // matching entry.
                if (entrySceneId == sceneId) {
                    this.loadTask(taskId);
                }
            }
        }
        resourceReader.close();
    }

    /**
     * Frees the slots of tasks that are still READY, leaving their state bytes at READY.
     */
    public void removeReady() {
        for (byte j = 0; j < this.tasks.length; ++j) {
            if (this.tasks[j] != null && this.states[this.tasks[j].taskId] == STATE_READY) {
                this.tasks[j].reset();
                this.tasks[j] = null;
            }
        }
    }

    /**
     * Loads one task definition into the lowest free slot unless some slot already holds that id.
     */
    public void loadTask(final int taskId) throws IOException {
        // A negative result means the task is already loaded or no slot is free, otherwise it is the first free slot
        int freeSlot = this.capacity;
        int result;
        int i = 0;
        while (true) {
            // When no slot is free, freeSlot is still equal to capacity, so it is made
            // negative and the write below is skipped.
            if (i >= this.capacity) {
                if (freeSlot == this.capacity) {
                    System.out.println("error: -------------任务容器满了---------");
                    freeSlot = -1;
                }
                result = freeSlot;
                break;
            }
            if (this.tasks[i] != null && this.tasks[i].taskId == taskId) {
                // Encodes the found slot as a negative number, so that it differs from every valid
                // free slot; an id already in slot 2 gives -3, and the load is skipped.
                result = -(i + 1);
                break;
            }
            // Because freeSlot starts at capacity and only decreases, it ends at the first null
            // slot; with capacity 4 and slots [A, null, B, null] it ends at 1.
            if (this.tasks[i] == null && i < freeSlot) {
                freeSlot = i;
            }
            ++i;
        }
        final byte slot = (byte)result;
        if (slot >= 0) {
            this.tasks[slot] = new TaskData();
            this.tasks[slot].load("/gd/task", taskId);
            this.states[taskId] = STATE_READY;
            System.out.println(new StringBuffer("读取任务:").append(taskId).append("成功").toString());
            return;
        }
        System.out.println(new StringBuffer("读取任务:").append(taskId).append("失败").toString());
    }

    /**
     * Has no effect unless the task is READY; every slot holding that id is passed to append2 and
     * the task becomes ACCEPTED.
     */
    public void onTaskReached(final short taskId) {
        if (this.states[taskId] != STATE_READY) {
            return;
        }
        for (byte j = 0; j < this.tasks.length; ++j) {
            if (this.tasks[j] != null && this.tasks[j].taskId == taskId) {
                this.append2(j, false);
                this.states[taskId] = STATE_ACCEPTED;
                System.out.println(new StringBuffer("接到任务：").append(taskId).append(" 索引：").append(j).toString());
            }
        }
    }

    /**
     * The list's tail value is rejected as a slot. The task's state goes back to IDLE, its data is
     * freed, and the slot is passed to the inherited initialize.
     */
    public void cancelTask(final short slot) {
        if (slot != this.used.getTail() && this.tasks[slot] != null) {
            this.states[this.tasks[slot].taskId] = STATE_IDLE;
            this.tasks[slot].reset();
            this.tasks[slot] = null;
            this.initialize(slot);
        }
    }

    public byte getState(final short taskId) {
        return this.states[taskId];
    }

    /**
     * Searches only the inherited used list, so tasks that are loaded but not accepted return -1.
     */
    public int findSlot(final int taskId) {
        for (short node = this.used.getHead(); this.used.getTail() != node; node = this.used.getNext(node)) {
            if (this.tasks[this.values[node]].taskId == taskId) {
                return this.values[node];
            }
        }
        return -1;
    }

    public int getTaskId(final int slot) {
        return this.tasks[slot].taskId;
    }

    public void setProgress(final int slot, final int progress) {
        this.tasks[slot].currentIndex = (short)progress;
    }

    public int getProgress(final int slot) {
        return this.tasks[slot].currentIndex;
    }

    public boolean isSingle(final int slot) {
        return this.tasks[slot].loopCount == 1;
    }

    public int getCount(final int slot) {
        return this.tasks[slot].sceneId;
    }

    public int getRetries(final int slot) {
        return this.tasks[slot].subId;
    }

    public int getLimit(final int slot) {
        return this.tasks[slot].npcUid;
    }

    public int getTarget(final int slot) {
        return this.tasks[slot].stepCount;
    }

    public String getLabel(final int slot) {
        return this.tasks[slot].getName((byte)(-1));
    }

    public String getDescription(final int slot) {
        return this.tasks[slot].getName((byte)(-3));
    }

    public String getHint(final int slot) {
        return this.tasks[slot].getName((byte)(-2));
    }

    public String getText(final int slot) {
        return this.tasks[slot].getName((byte)0);
    }

    public String getSummary(final int slot) {
        return this.tasks[slot].getName((byte)1);
    }

    public String getDetail(final int slot) {
        return this.tasks[slot].getName((byte)2);
    }

    /**
     * Column 0 of the current step row decides which counters save and load handle and which match
     * method can select the task.
     */
    public int getKind(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][0];
    }

    public int getArgA(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][1];
    }

    public int isSingleArgB(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][2];
    }

    public int getArgC(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][3];
    }

    public int getArgA2(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][1];
    }

    public int getArgB2(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][2];
    }

    public int getArgC2(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][3];
    }

    public int getArgD(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][4];
    }

    public int getArgE(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][5];
    }

    public int getArgF(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][6];
    }

    /**
     * For a kind 1 step, column 1 is the number of goods counters that save writes and load
     * restores.
     */
    public int getArgG(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][1];
    }

    public int readSlot(final int slot, final int index) {
        return this.tasks[slot].getGoodsId(index);
    }

    public int readAt(final int slot, final int index) {
        return this.tasks[slot].getGoodsCount(index);
    }

    public void writeSlot(final int slot, final int index, final int value) {
        this.tasks[slot].setGoodsProgress(index, value);
    }

    public int getTryAt(final int slot, final int index) {
        return this.tasks[slot].getGoodsProgress(index);
    }

    public int getArgK(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][1];
    }

    public int getArgL(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][2];
    }

    /**
     * For a kind 2 step, column 3 is the number of kill counters that save and load handle.
     */
    public int getArgM(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][3];
    }

    public int readValue(final int slot, final int index) {
        return this.tasks[slot].getKillId(index);
    }

    public int readCase(final int slot, final int index) {
        return this.tasks[slot].getKillCount(index);
    }

    public void writeFlags(final int slot, final int index, final int value) {
        this.tasks[slot].setKillProgress(index, value);
    }

    public int readInt(final int slot, final int index) {
        return this.tasks[slot].getKillProgress(index);
    }

    public int getArgG2(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][1];
    }

    public int getArgH(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][2];
    }

    public int getArgI(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][3];
    }

    /**
     * For a kind 4 step, column 4 is the number of give counters that save and load handle.
     */
    public int getArgJ(final int slot) {
        return this.tasks[slot].steps[this.getProgress(slot)][4];
    }

    public int readNew(final int slot, final int index) {
        return this.tasks[slot].getGiveId(index);
    }

    public int readIndex(final int slot, final int index) {
        return this.tasks[slot].getGiveCount(index);
    }

    public void writeFor(final int slot, final int index, final int value) {
        this.tasks[slot].setGiveProgress(index, value);
    }

    public int readByte(final int slot, final int index) {
        return this.tasks[slot].getGiveProgress(index);
    }

    public int getIndexA2() {
        return this.getIndexA();
    }

    public int getIndexB2() {
        return this.getIndexB();
    }

    public int getCountR() {
        return this.readyCount;
    }

    public int getCountS() {
        return this.matchCount;
    }

    public int getMatchedSlot(final int index) {
        return this.matchedSlots[index];
    }

    /**
     * Scans every slot, not just the used list, for READY tasks whose sceneId, subId and npcUid
     * all equal the arguments; read the results through getMatched* with indices below getCountR.
     */
    public void matchReady(final int sceneId, final int subId, final int npcUid) {
        int found = 0;
        this.readyCount = 0;
        for (int i = 0; i < this.capacity; ++i) {
            if (this.tasks[i] != null && this.states[this.tasks[i].taskId] == STATE_READY && this.tasks[i].sceneId == sceneId && this.tasks[i].subId == subId && this.tasks[i].npcUid == npcUid) {
                this.readySlots[found] = (byte)i;
                ++this.readyCount;
                ++found;
            }
        }
    }

    /**
     * A task matches when its current step is kind 0 with columns 1 to 3 equal to the three
     * arguments, or when its step is kind 4 and checkGiveTask accepts the arguments and grid.
     */
    public int matchWithCallback(final int arg1, final int arg2, final int arg3, final ChainGrid grid) {
        int found = 0;
        short node = this.used.getHead();
        this.matchCount = 0;
        for (; this.used.getTail() != node; node = this.used.getNext(node)) {
            if (this.states[this.tasks[this.values[node]].taskId] == STATE_ACCEPTED) {
                matched: {
                    if (this.getKind(this.values[node]) == 0) {
                        final TaskData taskData = this.tasks[this.values[node]];
                        // When this check passes, the labeled break skips the kind 4 test and the
                        // continue, so control reaches the code that records the match.
                        if (taskData.steps[taskData.currentIndex][0] == 0 && taskData.steps[taskData.currentIndex][1] == arg1 && taskData.steps[taskData.currentIndex][2] == arg2 && taskData.steps[taskData.currentIndex][3] == arg3) {
                            break matched;
                        }
                    }
                    if (this.getKind(this.values[node]) != 4 || !this.tasks[this.values[node]].checkGiveTask(arg1, arg2, arg3, grid)) {
                        continue;
                    }
                }
                this.matchedSlots[found] = (byte)this.values[node];
                ++this.matchCount;
                ++found;
            }
        }
        return this.matchCount;
    }

    public int matchGeometry(final int arg1, final int arg2, final int x, final int y) {
        int found = 0;
        short node = this.used.getHead();
        this.matchCount = 0;
        for (; this.used.getTail() != node; node = this.used.getNext(node)) {
            if (this.states[this.tasks[this.values[node]].taskId] == STATE_ACCEPTED) {
                final TaskData taskData = this.tasks[this.values[node]];
                final short[] step = taskData.steps[taskData.currentIndex];
                // Matches kind 3 steps whose columns 1 and 2 equal the arguments, when
                // MathUtil.inRect accepts the point together with columns 3 to 6.
                if (step[0] == 3 && step[1] == arg1 && step[2] == arg2 && MathUtil.inRect(x, y, step[3], step[4], step[5], step[6])) {
                    this.matchedSlots[found] = (byte)this.values[node];
                    ++this.matchCount;
                    ++found;
                }
            }
        }
        return this.matchCount;
    }

    public int matchRange(final int arg1, final int arg2, final int arg3, final int arg4) {
        int found = 0;
        short node = this.used.getHead();
        this.matchCount = 0;
        for (; this.used.getTail() != node; node = this.used.getNext(node)) {
            // Whether a task matches depends entirely on the result of advanceKillTask, which is
            // called for each accepted task in the list.
            if (this.states[this.tasks[this.values[node]].taskId] == STATE_ACCEPTED && this.tasks[this.values[node]].advanceKillTask(arg1, arg2, arg3, arg4)) {
                this.matchedSlots[found] = (byte)this.values[node];
                ++this.matchCount;
                ++found;
            }
        }
        return this.matchCount;
    }

    public int matchPoint(final int arg1, final int arg2) {
        int found = 0;
        short node = this.used.getHead();
        this.matchCount = 0;
        for (; this.used.getTail() != node; node = this.used.getNext(node)) {
            // advanceCollectTask is evaluated before the kind check, so it runs for every accepted
            // task. A task only counts if, after that call, its current step is kind 1.
            if (this.states[this.tasks[this.values[node]].taskId] == STATE_ACCEPTED && this.tasks[this.values[node]].advanceCollectTask(arg1, arg2) && this.tasks[this.values[node]].steps[this.getProgress(this.values[node])][0] == 1) {
                this.matchedSlots[found] = (byte)this.values[node];
                ++this.matchCount;
                ++found;
            }
        }
        return this.matchCount;
    }

    /**
     * Calls advanceGiveTask on every task in the used list, whatever its state.
     */
    public void visitAll(final ChainGrid grid) {
        for (short node = this.used.getHead(); this.used.getTail() != node; node = this.used.getNext(node)) {
            this.tasks[this.values[node]].advanceGiveTask(grid);
        }
    }

    /**
     * When the index reaches stepCount, for example 2 advancing to 3 when stepCount is 3, the task
     * finishes. A task with loopCount 1 goes back to READY at step 0, and any other becomes DONE;
     * in both cases the slot is passed to initialize.
     */
    public void advance(final short slot) {
        ++this.tasks[slot].currentIndex;
        if (this.tasks[slot].currentIndex >= this.tasks[slot].stepCount) {
            Log.log(new StringBuffer("任务表完成:").append(this.tasks[slot].taskId).toString());
            if (this.tasks[slot].loopCount == 1) {
                this.states[this.tasks[slot].taskId] = STATE_READY;
                this.tasks[slot].currentIndex = 0;
            }
            else {
                this.states[this.tasks[slot].taskId] = STATE_DONE;
            }
            this.initialize(slot);
        }
    }

    /**
     * The index refers to the readySlots list built by the last matchReady call.
     */
    public int getMatchedTask(final int index) {
        return this.tasks[this.readySlots[index]].taskId;
    }

    public String getMatchedName(final int index) {
        return this.tasks[this.readySlots[index]].getName((byte)(-1));
    }

    public String getMatchedDesc(final int index) {
        return this.tasks[this.readySlots[index]].getName((byte)(-2));
    }

    public String getMatchedHint(final int index) {
        return this.tasks[this.readySlots[index]].getName((byte)0);
    }

    public String getMatchedText(final int index) {
        return this.tasks[this.readySlots[index]].getName((byte)1);
    }

    /**
     * Narrows the slots from the most recent match* call to those whose current step has columns
     * 1, 2 and 3 equal to the arguments. Calling it before any match call finds nothing, because
     * matchCount is still zero.
     */
    public byte findMatches(final short arg1, final byte arg2, final short arg3) {
        int found = 0;
        this.lookupCount = 0;
        for (int i = 0; i < this.matchCount; ++i) {
            if (this.getArgA(this.matchedSlots[i]) == arg1 && this.isSingleArgB(this.matchedSlots[i]) == arg2 && this.getArgC(this.matchedSlots[i]) == arg3) {
                this.lookupSlots[found] = this.matchedSlots[i];
                ++this.lookupCount;
                ++found;
            }
        }
        return this.lookupCount;
    }

    /**
     * Valid only for indices below getMatchCount, the result of the last findMatches call.
     */
    public byte getMatch(final int index) {
        return this.lookupSlots[index];
    }

    public byte getMatchCount() {
        return this.lookupCount;
    }
}
