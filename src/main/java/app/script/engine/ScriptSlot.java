package app.script.engine;

/**
 * 解释槽
 * 
 */
final class ScriptSlot {

	/** 索引 */
	byte blockIndex;
	/** 状态 */
	byte status;
	/** 指令名称id */
	byte nameId;
	/** 标志位 */
	byte flags;
	/** 延时 */
	short delay;
	/** 参数列表 */
	int[] args = new int[20];
	/** 参数数量 */
	byte argCount = 0;

	public ScriptSlot() {
	}
}
