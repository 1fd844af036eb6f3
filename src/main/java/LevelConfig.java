/*
 * Reads one level record from a DataReader in a fixed field order. The order is six kind bytes, a
 * four-short warning rectangle that is logged to standard output, two flag bytes, a three-short
 * start position, four more bytes, then a zone count followed by that many ZoneEntry records. Each
 * ZoneEntry reads its own fields from the same reader. releaseZones lets each loaded zone release,
 * clears the slots and drops the array.
 */
import java.io.IOException;
import game.engine.io.DataReader;

class LevelConfig {
    public static final byte TYPE_A = 0;
    public static final byte TYPE_B = 1;
    public static final byte TYPE_C = 2;
    public static final byte TYPE_D = 3;
    public static final byte TYPE_E = 4;
    byte kindA;
    byte kindB;
    byte kindC;
    byte kindD;
    byte kindE;
    byte kindF;
    public short warnMinX;
    public short warnMinY;
    public short warnMaxX;
    public short warnMaxY;
    byte flagD;
    byte flagI;
    short startX;
    short startY;
    short startZ;
    byte flagA;
    byte kindG;
    byte kindH;
    byte kindI;
    byte zoneCount;
    ZoneEntry[] zones;
    public static final byte ZONE_LIMIT = 16;

    /**
     * Call this before reusing the object for another readFrom, because readFrom replaces zones
     * only when the new count is positive. Without it, a record with zero zones keeps the previous
     * array.
     */
    protected void releaseZones() {
        if (this.zones != null) {
            for (int i = 0; i < this.zones.length; i++) {
                if (this.zones[i] != null) {
                    this.zones[i].release();
                    this.zones[i] = null;
                }
            }
            this.zones = null;
        }
    }

    protected void readFrom(DataReader reader) throws IOException {
        this.kindA = reader.readByte();
        this.kindB = reader.readByte();
        this.kindC = reader.readByte();
        this.kindD = reader.readByte();
        this.kindE = reader.readByte();
        this.kindF = reader.readByte();
        this.warnMinX = reader.readShort();
        this.warnMinY = reader.readShort();
        this.warnMaxX = reader.readShort();
        this.warnMaxY = reader.readShort();
        System.out.println("\u8b66\u6212\u8303\u56f4: " + this.warnMinX + "," + this.warnMinY + "," + this.warnMaxX + "," + this.warnMaxY);
        this.flagD = reader.readByte();
        this.flagI = reader.readByte();
        this.startX = reader.readShort();
        this.startY = reader.readShort();
        this.startZ = reader.readShort();
        this.flagA = reader.readByte();
        this.kindG = reader.readByte();
        this.kindH = reader.readByte();
        this.kindI = reader.readByte();
        this.zoneCount = reader.readByte();
        // zoneCount is a signed byte, so a stored count of 128 or more reads as negative and, like
        // zero, loads no zones.
        if (this.zoneCount > 0) {
            this.zones = new ZoneEntry[this.zoneCount];
            for (int i = 0; i < this.zoneCount; i = (byte) (i + 1)) {
                this.zones[i] = new ZoneEntry();
                this.zones[i].readFrom(reader);
            }
        }
    }
}
