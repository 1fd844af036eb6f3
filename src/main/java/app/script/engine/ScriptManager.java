package app.script.engine;

import app.collections.PooledIndexList;
import app.font.Log;

public class ScriptManager extends ScriptEngine {

	public static final byte STATE_IDLE = 0;
	/** 引导器的状态 */
	public static final byte STATE_READY = 1;
	/** 引导器的状态 */
	public static final byte STATE_WAIT = 2;
	/** 引导器的状态 */
	public static final byte STATE_SLEEP = 4;
	/** 引导器的状态 */
	public static final byte STATE_TIMER = 6;

	/**
	 * 读取整型参数
	 * 
	 * @param slot 槽索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public int getIntArg(byte slot, byte arg) {
		return slots[slot].args[arg];
	}

	/**
	 * 读取字符串参数
	 * 
	 * @param slot 槽索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public String getStringArg(byte slot, byte arg) {
		// The slot's argument is an index into the owning script's text table, so it requires
		// binary mode.
		return scripts[blocks[slots[slot].blockIndex].scriptIndex].texts[slots[slot].args[arg]];
	}

	/**
	 * 读取短整型数组参数
	 * 
	 * @param slot 槽索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public short[] getShortArray(byte slot, byte arg) {
		// The slot's argument is an index into the owning script's ops table, so it requires
		// non-binary mode.
		return scripts[blocks[slots[slot].blockIndex].scriptIndex].ops[slots[slot].args[arg]];
	}

	/**
	 * 读取原始整型参数
	 * 
	 * @param block 引导器索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public int getRawArg(byte block, byte arg) {
		return blocks[block].args[arg];
	}

	/**
	 * 读取原始字符串参数
	 * 
	 * @param block 引导器索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public String getRawString(byte block, byte arg) {
		return scripts[blocks[block].scriptIndex].texts[blocks[block].args[arg]];
	}

	/**
	 * 读取原始短整型数组
	 * 
	 * @param block 引导器索引
	 * @param arg 参数索引
	 * @return 参数值
	 */
	public short[] getRawShortArray(byte block, byte arg) {
		return scripts[blocks[block].scriptIndex].ops[blocks[block].args[arg]];
	}

	/** 判断有无脚本 */
	public boolean hasActiveScripts() {
		return slotAlloc.getCount() > 0;
	}

	public boolean hasPendingWork() {
		// Blocks may still be waiting on timers or states even after all slots have finished.
		return blockAlloc.getCount() > 0 || slotAlloc.getCount() > 0;
	}

	public short getWaitCount(byte slot) {
		return slots[slot].delay;
	}

	/**
	 * 初始化脚本引擎
	 * 
	 * @param resolver 解析器
	 * @param maxScripts 最大脚本文件数
	 * @param maxBlocks 最大引导器数
	 * @param maxSlots 最大引导槽数
	 * @param binary 是否使用二进制格式
	 * @param sync 未使用
	 */
	public void init(ValueResolver resolver, byte maxScripts, byte maxBlocks, byte maxSlots, boolean binary, boolean sync) {
		this.resolver = resolver;
		ScriptEngine.useBinary = binary;

		/* 动态槽初始化 */
		this.maxScripts = maxScripts;
		this.scripts = new ScriptEntry[this.maxScripts];
		this.scriptAlloc = new PooledIndexList(this.maxScripts);

		/* 引导器初始化 */
		this.maxBlocks = maxBlocks;
		this.blocks = new ScriptBlock[this.maxBlocks];
		this.blockAlloc = new PooledIndexList(this.maxBlocks);

		/* 解释槽初始化 */
		this.maxSlots = maxSlots;
		this.slots = new ScriptSlot[this.maxSlots];
		this.slotAlloc = new PooledIndexList(this.maxSlots);
		this.initialized = true;
	}

	/** 通知脚本指定索引的解释槽所属的脚本为“脏”脚本 */
	public void markDirty(short slot) {
		// markDirty indexes scripts by the block's scriptIndex; the null checks only
		// stop the call when one of the looked-up entries is missing.
		if (slots[slot] == null || blocks[slots[slot].blockIndex] == null || scripts[blocks[slots[slot].blockIndex].scriptIndex] == null) {
			return;
		}
		scripts[blocks[slots[slot].blockIndex].scriptIndex].dirty = true;
	}

	/** 清理全部脚本资源 */
	public void freeDeadScripts() {
		clearAllocators();
		// The loop walks every allocated script entry from head to tail.
		for (short i = scriptAlloc.getHead(); i != scriptAlloc.getTail(); i = scriptAlloc.getNext(i)) {
			if (scripts[i] != null) {
				scripts[i].clear();
				scripts[i] = null;
			}
		}
		scriptAlloc.reset();
	}

	/** 释放脏脚本 */
	public void releaseDirtyScripts() {
		// The loop walks every allocated entry; only dirty ones are cleared and released.
		for (short i = scriptAlloc.getHead(); i != scriptAlloc.getTail(); i = scriptAlloc.getNext(i)) {
			if (scripts[i] == null || !scripts[i].dirty) {
				continue;
			}
			scripts[i].clear();
			scripts[i] = null;
			i = scriptAlloc.release(i);
		}
	}

	/**
	 * 添加脚本
	 * 
	 * @param name 脚本名称
	 */
	public boolean addScript(String name) {
		// takeFromEnd returns getTail when the pool is exhausted, which is the failure signal.
		short i = scriptAlloc.takeFromEnd((byte) 1);
		boolean success = i != scriptAlloc.getTail();
		if (success) {
			if (scripts[i] == null) {
				scripts[i] = new ScriptEntry();
			}
			// A failed load hands the index back to the pool but keeps the entry object for reuse.
			success = scripts[i].load(name);
			if (!success) {
				scriptAlloc.release(i);
			}
		}
		if (!success) {
			Log.log("脚本文件容器满了");
		}
		return success;
	}

	/**
	 * 移除指定脚本
	 * 
	 * @param name 脚本名称
	 */
	public void removeScript(String name) {
		for (short i = scriptAlloc.getHead(); i != scriptAlloc.getTail(); i = scriptAlloc.getNext(i)) {
			// Assumes every allocated index holds an entry with a non-null name.
			if (scripts[i].name.equals(name)) {
				scripts[i].clear();
				scriptAlloc.release(i);
				break;
			}
		}
	}

	/**
	 * 解析脚本名称并创建引导器
	 * 
	 * @param name 脚本名称
	 * @param immediate 是否立即执行
	 * @return 结果: 0=无误, -2=耗尽, -1=未找到
	 */
	public byte resolveName(String name, boolean immediate) {
		byte scriptIdx = -1;
		byte nameIdx = -1;
		for (short i = scriptAlloc.getHead(); i != scriptAlloc.getTail(); i = scriptAlloc.getNext(i)) {
			ScriptEntry script = scripts[i];
			nameIdx = -1;
			// The first script that declares the name wins; names repeated in later scripts are
			// never reached.
			for (byte k = 0; k < script.count; k++) {
				if (name.equals(script.names[k])) {
					nameIdx = k;
					break;
				}
			}
			if (nameIdx >= 0) {
				scriptIdx = (byte) i;
				break;
			}
		}
		if (nameIdx == -1) {
			return -1;
		}
		short i = blockAlloc.takeFromEnd((byte) 1);
		boolean created = false;
		if (i != blockAlloc.getTail()) {
			if (blocks[i] == null) {
				blocks[i] = new ScriptBlock();
			}
			blocks[i].scriptIndex = scriptIdx;
			blocks[i].nameIndex = nameIdx;
			blocks[i].refCount = blocks[i].holdCount = blocks[i].waitCount = 0;
			// Execution starts at the offset recorded for this name in the script's code table.
			blocks[i].pc = scripts[scriptIdx].codes[nameIdx];
			blocks[i].state = STATE_READY;
			if (immediate) {
				executeBlock((byte) i, immediate);
			} else {
				pendingRun = true;
			}
			// Tracks the peak number of blocks in use, for sizing.
			if (maxActiveSlots < blockAlloc.getCount()) {
				maxActiveSlots = (byte) blockAlloc.getCount();
			}
			created = true;
		} else {
			Log.log("解释器容器满了");
		}
		return (byte) (created ? 0 : -2);
	}

	/** 执行脚本引导器帧处理 */
	public void tick() {
		if (pendingRun) {
			runReadyBlocks();
		}
		if (timerCount > 0) {
			for (short i = blockAlloc.getHead(); i != blockAlloc.getTail(); i = blockAlloc.getNext(i)) {
				// Only timer-state blocks with time left count down, one tick per call.
				if (blocks[i].state != STATE_TIMER || blocks[i].timer <= 0) {
					continue;
				}
				--blocks[i].timer;
				if (blocks[i].timer == 0) {

					activateBlock((byte) i);
					// Stops scanning once no timers remain, which saves walking the rest of the
					// list.
					--timerCount;
					System.out.println("结束计时器:" + i + " 当前计时器个数:" + timerCount);
					if (timerCount <= 0) {
						break;
					}
				}
			}
		}

		// 解释槽状态: 3=执行, 4=等待, 0=结束
		for (short j = slotAlloc.getHead(); j != slotAlloc.getTail(); j = slotAlloc.getNext(j)) {
			if (slots[j].status == 3) {
				// A block still marked ready has not yet been through the wait step, so its slot
				// is skipped this tick.
				if (blocks[slots[j].blockIndex].ready) {
					continue;
				}
				--blocks[slots[j].blockIndex].waitCount;
				if (blocks[slots[j].blockIndex].waitCount <= 0) {
					blocks[slots[j].blockIndex].waitCount = 0;
					// Blocks parked in a wait-type state only get the ready mark; every other
					// state is reactivated straight away.
					if (blocks[slots[j].blockIndex].state == STATE_TIMER || blocks[slots[j].blockIndex].state == STATE_WAIT || blocks[slots[j].blockIndex].state == 3
							|| blocks[slots[j].blockIndex].state == STATE_SLEEP) {
						blocks[slots[j].blockIndex].ready = true;
					} else {
						activateBlock(slots[j].blockIndex);
					}
				}
				// Flag bit 1 keeps the slot polling in status 4; bit 4 adds a hold on the block.
				slots[j].flags = resolver.lookupFlags(slots[j].nameId, (byte) j);
				++blocks[slots[j].blockIndex].refCount;
				if ((slots[j].flags & 4) == 4) {
					++blocks[slots[j].blockIndex].holdCount;
				}
				if ((slots[j].flags & 1) == 1) {
					slots[j].status = 4;
					++slots[j].delay;
					continue;
				}
				--blocks[slots[j].blockIndex].refCount;
				releaseSlot((byte) j);
				// release returns the index to continue from, which keeps the walk valid after
				// removal.
				j = slotAlloc.release(j);
				continue;
			}
			if (slots[j].status == 4) {
				if (!resolver.checkCondition(slots[j].nameId, (byte) j)) {
					++slots[j].delay;
				} else {
					releaseSlot((byte) j);
					j = slotAlloc.release(j);
				}
			} else {
				if (slots[j].status != 0) {
					continue;
				}
				j = slotAlloc.release(j);
			}
		}
	}

	/** 停止执行 */
	public void stopAll() {
		clearAllocators();
	}

	/** 重置脚本引擎 */
	public void reset() {
		int i;
		// After this the manager must go through init again before any other call.
		slotAlloc.clear();
		slotAlloc = null;
		for (i = 0; i < maxSlots; i++) {
			if (slots[i] != null) {
				slots[i].args = null;
				slots[i] = null;
			}
		}
		maxSlots = 0;
		slots = null;
		blockAlloc.clear();
		blockAlloc = null;
		for (i = 0; i < maxBlocks; i++) {
			if (blocks[i] != null) {
				blocks[i].intValues = null;
				blocks[i].otherValues = null;
				blocks[i].args = null;
				blocks[i] = null;
			}
		}
		maxBlocks = 0;
		blocks = null;
		scriptAlloc.clear();
		scriptAlloc = null;
		for (i = 0; i < maxScripts; i++) {
			if (scripts[i] != null) {
				scripts[i].clear();
				scripts[i] = null;
			}
		}
		maxScripts = 0;
		scripts = null;
	}
}
