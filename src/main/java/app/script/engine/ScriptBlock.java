package app.script.engine;

/**
 * 脚本执行块
 * 
 */
final class ScriptBlock {

	/** 索引 */
	byte scriptIndex;
	/** 索引 */
	byte nameIndex;
	/** 程序计数器 */
	int pc;
	/** 引导器的状态 */
	byte state;
	/** 引用计数 */
	byte refCount;
	/** 候补人数 */
	byte holdCount;
	/** 等待计数 */
	byte waitCount;
	/** 标志位 */
	boolean ready;
	/** 计时器 */
	short timer;
	/** 数字参数表 */
	int[] intValues = new int[20];
	/** 其他参数表 */
	int[] otherValues = new int[20];
	/** 参数数量 */
	byte argCount;
	/** 原始参数列表 */
	int[] args = new int[20];

	public ScriptBlock() {
	}
}
