/*
 * Host callbacks keyed by command id, given a block or slot index.
 */
package app.script.engine;

/** 变量解析器 */
public interface ValueResolver {
	int resolveInt(byte key, byte source);
	boolean checkCondition(byte key, byte source);
	byte lookupFlags(byte key, byte source);
}
