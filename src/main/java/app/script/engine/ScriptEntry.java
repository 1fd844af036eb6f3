/*
 * Loads one compiled script from a .std resource with named entry points, their code offsets and a
 * shared bytecode array. A companion .str resource is read either as strings or, when useBinary is
 * off, as a table of short arrays. clear drops every reference so the entry can be reloaded.
 */
package app.script.engine;

import app.font.ResourceReader;

/**
 * 脚本数据条目
 * 
 */
final class ScriptEntry {

	/** 脚本数量 */
	byte count;
	/** 脚本名称 */
	String name;
	/** 脚本名称列表 */
	String[] names;
	/** 是否为脏脚本(可释放) */
	boolean dirty = false;
	/** 脚本内容数据 */
	byte[] data;
	/** 脚本偏移地址列表 */
	int[] codes;


	/**
	 * Entries are looked up by command argument values; only one of these two arrays is filled,
	 * depending on useBinary.
	 */
	String[] texts;
	short[][] ops;

	private static short[][] readShortTable(String path) {
		ResourceReader reader = new ResourceReader();
		reader.open(path);
		// The format is an unsigned-short row count, then for each row an unsigned-short length
		// followed by that many values.
		short[][] data = new short[reader.readUnsignedShort()][];
		for (int i = 0; i < data.length; i++) {
			data[i] = new short[reader.readUnsignedShort()];
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = reader.readUnsignedShort();
			}
		}
		reader.close();
		return data;
	}

	/**
	 * 加载文件
	 * 
	 * @param name
	 */
	final boolean load(String name) {
		boolean success = false;
		dirty = false;
		try {
			this.name = name;
			success = readScript("/st/" + name + ".std");
			if (ScriptEngine.useBinary) {
				texts = ResourceReader.readStrings(texts, "/st/" + name + ".str", true);
			} else {
				ops = readShortTable("/st/" + name + ".str");
			}
			// Once both reads finish without an exception, load returns true whatever readScript
			// returned.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/** 清理 */
	final void clear() {
		int i;
		if (codes != null) {
			codes = null;
		}
		if (names != null) {
			for (i = 0; i < names.length; i++) {
				if (names[i] != null) {
					names[i] = null;
				}
			}
			names = null;
		}
		if (name != null) {
			name = null;
		}
		if (data != null) {
			data = null;
		}
		if (texts != null) {
			for (i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					texts[i] = null;
				}
			}
			texts = null;
		}
	}

	/** 读取文件 */
	private boolean readScript(String path) {
		boolean success = false;
		try {
			ResourceReader reader = new ResourceReader();
			reader.open(path);
			// After the skipped byte come the count byte, count names, count int offsets and an
			// int length before the data; a count of 0 or less loads nothing.
			reader.readByte();	// 跳过首字节
			count = reader.readByte();
			if (count > 0) {
				names = new String[count];
				for (int i = 0; i < count; i++) {
					names[i] = reader.readLengthString();
				}
				codes = new int[count];
				for (int i = 0; i < count; i++) {
					codes[i] = reader.readInt();
				}
				int len = reader.readInt();
				data = new byte[len];
				data = reader.readFully(data, 0, len);
				success = true;
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
}
