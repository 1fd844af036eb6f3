/*
 * Static item tables read from "/gd/item.dat", with names and icons loaded by separate calls. Each
 * item holds a byte count and that many attribute bytes, then four packed shorts (name index,
 * alternate index, category, price). Last come key and value stat pairs, whose number is attribute
 * byte 3. Getters index these arrays by item id directly, so load, loadNames and loadIcons must
 * come first; clear drops everything.
 */
package app.data;

import app.font.ResourceReader;
import app.text.BitmapFont;

import java.io.IOException;

/**
 * 物品数据.
 */

public class ItemData {

	/* types of items */
	public static final byte KIND_NONE = 0;
	public static final byte KIND_ITEM = 1;
	public static final byte KIND_TOOL = 2;

	/* slots of equipment */
	public static final byte SLOT_HEAD = 0;
	public static final byte SLOT_BODY = 1;
	public static final byte SLOT_HAND = 2;
	public static final byte SLOT_LEGS = 3;

	/* rarity of items */
	public static final byte RARITY_COMMON = (byte) 0;
	public static final byte RARITY_RARE = (byte) 1;

	/* groups of names */
	static short[][] itemRefs;
	public static final byte GROUP_ZERO = (byte) 0;
	public static final byte GROUP_ONE = (byte) 1;
	public static final byte GROUP_TWO = (byte) 2;
	public static final byte GROUP_THREE = (byte) 3;

	/* properties of items */
	private static byte[][] itemBytes;

	public static final byte FIELD_NAME = (byte) 0;
	public static final byte FIELD_ICON = (byte) 1;
	public static final byte FIELD_TYPE = (byte) 2;
	public static final byte FIELD_PRICE = (byte) 3;
	public static final byte FIELD_LEVEL = (byte) 4;
	public static final byte FIELD_WEIGHT = (byte) 5;
	public static final byte FIELD_COUNT = (byte) 6;
	public static final byte FIELD_FLAGS = (byte) 7;

	public static final short FIELD_LIMIT = (short) 8;

	/**
	 * FIELD_SPEED shares index 4 with FIELD_LEVEL, and FIELD_RANGE and FIELD_DURATION share 6, so
	 * each pair names the same attribute byte.
	 */
	public static final byte FIELD_SPEED = (byte) 4;
	public static final byte FIELD_POWER = (byte) 5;
	public static final byte FIELD_RANGE = (byte) 6;
	public static final byte FIELD_DURATION = (byte) 6;

	private static short itemCount;

	private static String[] itemNames;

	private static short[][] itemIcons;

	private static short[][] itemStats;

	public static void clear() {
		if (itemStats != null) {
			for (int i = 0; i < itemStats.length; i++) {
				itemStats[i] = null;
			}
			itemStats = null;
		}
		if (itemBytes != null) {
			for (int i = 0; i < itemBytes.length; i++) {
				itemBytes[i] = null;
			}
			itemBytes = null;
		}
		if (itemRefs != null) {
			for (int i = 0; i < itemRefs.length; i++) {
				itemRefs[i] = null;
			}
			itemRefs = null;
		}
		itemCount = 0;

		if (itemNames != null) {
			for (int i = 0; i < itemNames.length; i++) {
				itemNames[i] = null;
			}
			itemNames = null;
		}
		if (itemIcons != null) {
			for (int i = 0; i < itemIcons.length; i++) {
				itemIcons[i] = null;
			}
			itemIcons = null;
		}
	}

	/* load item data */
	public static void load() throws IOException {
		ResourceReader rs = new ResourceReader();
		rs.open("/gd/item.dat");

		itemCount = rs.readPackedShort();
		if (itemCount > 0) {
			itemStats = new short[itemCount][];
			itemBytes = new byte[itemCount][];
			// Four refs per item, in the order the getters read them: 0 for name and icon, 1 for
			// alternate name and icon, 2 category, 3 price.
			itemRefs = new short[itemCount][4];
			for (int index = 0; index < itemCount; index++) {
				byte count = rs.readByte();
				if (count > 0) {
					itemBytes[index] = new byte[count];
					// The array readFully returns replaces the one just allocated.
					itemBytes[index] = rs.readFully(itemBytes[index], 0, count);
				}
	            /* name, alt name, category, price */
				for (int refIdx = 0; refIdx < 4; refIdx++) {
					itemRefs[index][refIdx] = rs.readPackedShort();
				}
				// Reading byte 3 needs at least four attribute bytes per item; a value of 2 reads
				// four shorts as key, value, key, value.
				if (itemBytes[index][3] > 0) {// number of stat pairs
					itemStats[index] = new short[itemBytes[index][3] << 1];
					for (int i = 0; i < (itemBytes[index][3] << 1); i++) {
						itemStats[index][i] = rs.readPackedShort();
					}
				}
			}
		}
		rs.close();
	}

	/* load item icons */
	public static void loadIcons(String itemLib) {
		itemIcons = BitmapFont.loadTable(itemLib);
	}

	/* load item names */
	public static void loadNames(String itemList) throws IOException {
		// The current array goes into readStrings and what it returns is stored.
		itemNames = ResourceReader.readStrings(itemNames, itemList, true);
	}

	/* stat pair of item */
	public static final int getStatKey(int itemId, int index) {
		// Pair n sits at 2n and 2n + 1, so getStatKey(id, 1) reads index 2 and getStatValue(id, 1)
		// reads index 3.
		return itemStats[itemId][index << 1];
	}

	public static final int getStatValue(int itemId, int index) {
		return itemStats[itemId][(index << 1) + 1];
	}

	/* name of item */
	public static final String getName(int itemId) {
		// Name and icon use the same ref as their index, so the name list and icon table share one
		// numbering.
		return itemNames[itemRefs[itemId][0]];
	}

	/* icon of item */
	public static final short[] getIcon(int itemId) {
		return itemIcons[itemRefs[itemId][0]];
	}

	/* short name of item */
	public static final String getAltName(int itemId) {
		return itemNames[itemRefs[itemId][1]];
	}

	/* short icon of item */
	public static final short[] getAltIcon(int itemId) {
		return itemIcons[itemRefs[itemId][1]];
	}

	/* type of item */
	public static final int getCategory(int itemId) {
		return itemRefs[itemId][2];
	}

	/* price of item */
	public static final int getPrice(int itemId) {
		return itemRefs[itemId][3];
	}

	/* attributes of item */
	public static int getByteValue(int itemId, int index) {
		return itemBytes[itemId][index];
	}

}
