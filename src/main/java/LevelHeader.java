/*
 * Describes one level block read from a resource. readFrom reads a fixed run of bytes and shorts,
 * then partCount LevelEntry records, each read by LevelEntry.readEntry from the same reader, so
 * the stream must sit at the header's first byte. releaseEntries drops the records again.
 */
import java.io.IOException;

import app.font.ResourceReader;

class LevelHeader {
    public static final byte KIND_NONE = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;
    public static final byte KIND_FOUR = 4;
    byte assignMode;
    byte idlePart;
    byte walkPart;
    byte strikePart;
    byte recoverPart;
    byte stageGroup;
    public short offsetX;
    public short offsetY;
    public short rectWidth;
    public short rectHeight;
    byte spawnRate;
    byte spawnCount;
    short cooldown;
    short cooldownMin;
    short cooldownMax;
    byte partCount;
    LevelEntry[] slots;
    byte bossFlag;
    byte weatherType;
    byte lifeCount;
    byte loopCount;
    public static final byte MAX_ENTRY_COUNT = 16;

    protected void releaseEntries() {
        // Does nothing when slots is null, as it is after a header with no records.
        if (this.slots != null) {
            for(int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i] != null) {
                    this.slots[i].releaseData();
                    this.slots[i] = null;
                }
            }

            this.slots = null;
        }

    }

    protected void readFrom(ResourceReader reader) throws IOException {
        this.assignMode = reader.readByte();
        this.idlePart = reader.readByte();
        this.walkPart = reader.readByte();
        this.strikePart = reader.readByte();
        this.recoverPart = reader.readByte();
        this.stageGroup = reader.readByte();
        // The four shorts after the six leading bytes are logged together as one rectangle right
        // after they are read.
        this.offsetX = reader.readUnsignedShort();
        this.offsetY = reader.readUnsignedShort();
        this.rectWidth = reader.readUnsignedShort();
        this.rectHeight = reader.readUnsignedShort();
        System.out.println((new StringBuffer()).append("警戒范围: ").append(this.offsetX).append(",").append(this.offsetY).append(",").append(this.rectWidth).append(",").append(this.rectHeight).toString());
        this.spawnRate = reader.readByte();
        this.spawnCount = reader.readByte();
        this.cooldown = reader.readUnsignedShort();
        this.cooldownMin = reader.readUnsignedShort();
        this.cooldownMax = reader.readUnsignedShort();
        // The file stores these four bytes in this order, which differs from the field
        // declarations. partCount must come last because it sizes the record loop.
        this.weatherType = reader.readByte();
        this.lifeCount = reader.readByte();
        this.loopCount = reader.readByte();
        this.bossFlag = reader.readByte();
        this.partCount = reader.readByte();
        // A partCount of zero or below reads no records and leaves slots unchanged; being a signed
        // byte, it allows at most 127 records.
        if (this.partCount > 0) {
            this.slots = new LevelEntry[this.partCount];

            for(int i = 0; i < this.partCount; ++i) {
                this.slots[i] = new LevelEntry();
                this.slots[i].readEntry(reader);
            }
        }

    }
}
