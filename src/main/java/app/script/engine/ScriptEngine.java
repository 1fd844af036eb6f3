/*
 * Runs compiled script bytecode, with one ScriptBlock per running script reading bytes from its
 * ScriptEntry's data at its own pc. executeBlock loops until an opcode pauses the block or the end
 * marker -1 finishes it. Opcode 5 carries control flow, assignments and resolver calls. Opcode 4
 * copies a command into a pooled ScriptSlot, or with immediate it asks the resolver once and frees
 * the slot. runReadyBlocks repeats passes over the block pool while any block ran. releaseSlot and
 * activateBlock wake blocks through the shared pendingRun flag, and timerCount is shared with the
 * timer countdown.
 */
package app.script.engine;

import app.collections.Bytes;
import app.collections.PooledIndexList;
import app.font.Log;

/**
 * 脚本引擎
 * 
 */
class ScriptEngine {

	/** 动态槽 */
	PooledIndexList scriptAlloc;
	/**
	 * Indexed by scriptAlloc indices; each block's scriptIndex points into this array.
	 */
	ScriptEntry[] scripts;
	byte maxScripts;
	/** 引导器槽 */
	PooledIndexList blockAlloc;
	/**
	 * Indexed by blockAlloc indices; slots refer back to their block through blockIndex.
	 */
	ScriptBlock[] blocks;
	byte maxBlocks;
	/** 执行槽 */
	PooledIndexList slotAlloc;
	ScriptSlot[] slots;
	byte maxSlots;
	/** 是否为二进制模式 */
	static boolean useBinary = true;
	/** 是否初始化 */
	boolean initialized = false;
	/** 解析器 */
	ValueResolver resolver;
	/** 是否需要执行 */
	boolean pendingRun = false;
	/**
	 * Raised each time opcode 5/24 puts a block into timer state 6.
	 */
	int timerCount;

	/** 重置容器(索引号归位) */
	final void clearAllocators() {
		// Only the slot and block pools are reset; loaded script entries stay in place.
		slotAlloc.reset();
		blockAlloc.reset();
	}

	/** 读取操作数(1=数字参数表, 2=其他参数表, 6=立即数) */
	private int readOperand(int block) {
		// A type byte is read first. Type 1 or 2 reads an index byte into a block table, and 6
		// reads an inline 4-byte value. Any other type reads nothing more and yields 0, e.g. bytes
		// 1,3 give intValues[3].
		byte type = readByte(block);
		int value = 0;
		if (type == 1) {
			byte index = readByte(block);
			value = blocks[block].intValues[index];
		} else if (type == 2) {
			byte index = readByte(block);
			value = blocks[block].otherValues[index];
		} else if (type == 6) {
			value = readInt32(block);
		}
		return value;
	}

	/**
	 * Both operands are always consumed, so pc stays aligned even for an unknown op, which yields
	 * false; ops 12 to 17 compare left against right.
	 */
	private boolean evalCondition(int block) {
		byte op = readByte(block);
		int left = readOperand(block);
		int right = readOperand(block);
		switch (op) {
		default:
			break;
		case 16:
			return left == right;
		case 17:
			return left != right;
		case 15:
			return left <= right;
		case 14:
			return left >= right;
		case 13:
			return left < right;
		case 12:
			return left > right;
		}
		return false;
	}

	private int readInt32(int block) {
		ScriptEntry script = scripts[blocks[block].scriptIndex];
		int pc = blocks[block].pc;
		// Four bytes at pc are combined by Bytes.packInt, and pc always moves forward by 4.
		int value = Bytes.packInt(script.data[pc], script.data[pc + 1], script.data[pc + 2], script.data[pc + 3], false);
		blocks[block].pc += 4;
		return value;
	}

	private byte readByte(int block) {
		ScriptEntry script = scripts[blocks[block].scriptIndex];
		int pc = blocks[block].pc;
		byte value = script.data[pc];
		blocks[block].pc++;
		return value;
	}

	/** Reads past a command's name id and operands when no slot is free to run it. */
	private void skipCommand(int block) {
		readByte(block);
		// The 32-bit field is a byte length, so >>2 gives the number of 4-byte operands to skip,
		// e.g. 12 becomes 3.
		byte skipCount = (byte) (readInt32(block) >> 2);
		for (int i = 0; i < skipCount; i++) {
			readInt32(block);
		}
	}

	/** 解释执行引导器指令, 直到暂停或结束 */
	final void executeBlock(byte block, boolean immediate) {
		int subOp = 0;
		byte opcode;
		byte storeType;
		byte storeIndex;
		int value;
		byte opId;
		// An opcode byte of -1 ends the script; opcodes other than 4 and 5 are read and ignored.
		while ((opcode = readByte(block)) != -1) {
			if (opcode == 5) {
				// SubOp 25 reads no operands and simply moves on.
				if ((subOp = readByte(block)) == 25) {
					continue;
				}

				if (subOp == 24) {
					blocks[block].ready = false;
					blocks[block].state = 6;
					readByte(block);
					// One byte is skipped, then the 32-bit duration is cut to a short and counted
					// down elsewhere until activateBlock wakes the block.
					blocks[block].timer = (short) readInt32(block);
					++timerCount;
					return;
				}

				if (subOp == 22) {
					// SubOps 22, 20, 21 and 23 park the block in states 5, 2, 3 and 4; it runs
					// again only after activateBlock sets state 1.
					blocks[block].state = 5;
					blocks[block].ready = false;
					return;
				}

				if (subOp == 20) {
					blocks[block].state = 2;
					blocks[block].ready = false;
					return;
				}

				if (subOp == 21) {
					blocks[block].state = 3;
					blocks[block].ready = false;
					return;
				}

				if (subOp == 23) {
					blocks[block].state = 4;
					blocks[block].ready = false;
					return;
				}

				if (subOp == 19) {
					// Jump targets are absolute offsets into the script's data array.
					blocks[block].pc = readInt32(block);
					continue;
				}

				if (subOp == 11) {
					// Store type 1 writes intValues, 2 writes otherValues, and any other type
					// discards the value.
					storeType = readByte(block);
					storeIndex = readByte(block);
					value = readOperand(block);
					if (storeType == 1) {
						blocks[block].intValues[storeIndex] = value;
						continue;
					}
					if (storeType == 2) {
						blocks[block].otherValues[storeIndex] = value;
					}
				} else {
					if (subOp == 18) {
						storeType = readByte(block);
						storeIndex = readByte(block);
						// One byte is skipped between the store index and the resolver key.
						readByte(block);
						opId = readByte(block);
						// Arguments are staged in the block's args so the resolver can read them
						// by block index before the value is stored.
						blocks[block].argCount = (byte) (readInt32(block) >> 2);
						if (ScriptEngine.maxArgCount < blocks[block].argCount) {
							ScriptEngine.maxArgCount = blocks[block].argCount;
						}
						for (int i = 0; i < blocks[block].argCount; i++) {
							blocks[block].args[i] = readInt32(block);
						}
						if (storeType == 1) {
							blocks[block].intValues[storeIndex] = resolver.resolveInt(opId, block);
							continue;
						}
						if (storeType == 2) {
							blocks[block].otherValues[storeIndex] = resolver.resolveInt(opId, block);
						}
						continue;
					}

					if (subOp == 5) {
						// SubOps 5 and 7: when the condition is true the 4-byte target is skipped
						// and execution falls through, otherwise pc jumps to it.
						if (evalCondition(block)) {
							readInt32(block);
						} else {
							blocks[block].pc = readInt32(block);
						}
						continue;
					}
					if (subOp == 6) {
						blocks[block].pc = readInt32(block);
						continue;
					}
					if (subOp == 7) {
						if (evalCondition(block)) {
							readInt32(block);
						} else {
							blocks[block].pc = readInt32(block);
						}
						continue;
					}
					// SubOps 8 and 9 jump; any other subOp reads nothing further.
					if (subOp != 8 && subOp != 9) {
						continue;
					}
					blocks[block].pc = readInt32(block);
				}
				continue;

			}

			if (opcode == 4) {
				if (immediate) {
					// 立即执行: 占用一个执行槽, 查询后马上释放
					short slot = slotAlloc.takeFromEnd((byte) 1);
					// A result equal to getTail() means no free slot, and skipCommand then
					// consumes the command bytes so pc lands on the next opcode.
					if (slot != slotAlloc.getTail()) {
						if (slots[slot] == null) {
							slots[slot] = new ScriptSlot();
						}
						slots[slot].nameId = readByte(block);
						slots[slot].argCount = (byte) (readInt32(block) >> 2);
						if (ScriptEngine.maxArgCount < slots[slot].argCount) {
							ScriptEngine.maxArgCount = slots[slot].argCount;
						}
						for (int i = 0; i < slots[slot].argCount; i++) {
							slots[slot].args[i] = readInt32(block);
						}
						// The slot is released right after lookupFlags, so the block never waits
						// on this command.
						resolver.lookupFlags(slots[slot].nameId, (byte) slot);
						slotAlloc.release(slot);
					} else {
						skipCommand(block);
					}
					continue;
				}
				short slot = slotAlloc.takeFromEnd((byte) 1);
				if (slot != slotAlloc.getTail()) {
					if (slots[slot] == null) {
						slots[slot] = new ScriptSlot();
					}
					slots[slot].blockIndex = block;
					slots[slot].nameId = readByte(block);
					slots[slot].delay = 0;
					System.out.println();
					System.out.print("cmd:" + slots[slot].nameId);
					slots[slot].argCount = (byte) (readInt32(block) >> 2);
					if (ScriptEngine.maxArgCount < slots[slot].argCount) {
						ScriptEngine.maxArgCount = slots[slot].argCount;
					}
					for (int i = 0; i < slots[slot].argCount; i++) {
						slots[slot].args[i] = readInt32(block);
						int val = slots[slot].args[i];
						System.out.print(" " + val);
					}
					System.out.println();

					// Status 3 hands the slot to the tick loop, and ready with waitCount records
					// that the block has issued a command.
					slots[slot].status = 3;
					blocks[block].ready = true;
					++blocks[block].waitCount;
					if (ScriptEngine.maxPendingSlots < slotAlloc.getCount()) {
						ScriptEngine.maxPendingSlots = (byte) slotAlloc.getCount();
					}
					continue;
				}
				Log.log("运行容器满了");
				skipCommand(block);
			}
		}
		// State 0 lets runReadyBlocks release the block once its refCount is not above 0.
		blocks[block].state = 0;
	}

	/**
	 * Passes repeat while any block ran, so blocks woken during a pass run in the same call.
	 */
	final void runReadyBlocks() {
		try {
			while (initialized) {
				short i = blockAlloc.getHead();
				pendingRun = false;
				while (i != blockAlloc.getTail()) {
					if (blocks[i].state == 1) {
						executeBlock((byte) i, false);
						pendingRun = true;
					} else if (blocks[i].state == 0 && blocks[i].refCount <= 0) {
						// Release's return value replaces i before getNext advances, which keeps
						// the walk going after a removal.
						i = blockAlloc.release(i);
						System.out.println("remove explainer");
					}
					i = blockAlloc.getNext(i);
				}
				if (!pendingRun) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception ends all passes for this call.
			e.printStackTrace();
			System.out.println("error in script");
		}
	}

	/** 释放执行槽 */
	final void releaseSlot(byte slot) {
		// Flag bits 1 and 2 choose the wake rule. With value 2 the block wakes at once. With 4,
		// holdCount counts down and the block wakes at 0. With 6, it wakes once refCount reaches
		// 0. For example flags 5 gives 5&6=4.
		--blocks[slots[slot].blockIndex].refCount;
		if ((slots[slot].flags & 6) == 2)
			activateBlock(slots[slot].blockIndex);
		else if ((slots[slot].flags & 6) == 4) {
			--blocks[slots[slot].blockIndex].holdCount;
			if (blocks[slots[slot].blockIndex].holdCount <= 0) {
				blocks[slots[slot].blockIndex].holdCount = 0;
				activateBlock(slots[slot].blockIndex);
			}
		} else if ((slots[slot].flags & 6) == 6 && blocks[slots[slot].blockIndex].refCount <= 0) {
			blocks[slots[slot].blockIndex].refCount = 0;
			activateBlock(slots[slot].blockIndex);
		}

		slots[slot].status = 0;
	}

	/** 将引导器置为就绪状态 */
	final void activateBlock(byte block) {
		// A finished block stays finished; any other state becomes ready, and pendingRun makes the
		// next runReadyBlocks pass pick it up.
		if (blocks[block].state == 0) {
			return;
		}
		blocks[block].state = 1;
		blocks[block].ready = true;
		pendingRun = true;
	}

	/** 参数数量最大值 */
	private static byte maxArgCount = 0;
	/** 引导器数量最大值 */
	static byte maxActiveSlots = 0;
	/** 执行槽数量最大值 */
	private static byte maxPendingSlots = 0;
}
