import java.io.IOException;

import app.font.ResourceReader;

class LevelHeader {
    public static final byte KIND_NONE = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;
    public static final byte KIND_FOUR = 4;
    byte levelType;
    byte difficulty;
    byte speedTier;
    byte colorTier;
    byte bonusType;
    byte stageGroup;
    public short rangeMinX;
    public short rangeMaxX;
    public short rangeMinY;
    public short rangeMaxY;
    byte spawnRate;
    byte spawnCount;
    short timeLimit;
    short pointsNeeded;
    short bonusScore;
    byte entryCount;
    LevelEntry[] entries;
    byte bossFlag;
    byte weatherType;
    byte lifeCount;
    byte loopCount;
    public static final byte MAX_ENTRY_COUNT = 16;

    protected void releaseEntries() {
        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                if (this.entries[i] != null) {
                    this.entries[i].releaseData();
                    this.entries[i] = null;
                }
            }

            this.entries = null;
        }

    }

    /**
     * Field order follows the binary record exactly, so reading anything out of order shifts every
     * field after it.
     */
    protected void readFrom(ResourceReader reader) throws IOException {
        this.levelType = reader.readByte();
        this.difficulty = reader.readByte();
        this.speedTier = reader.readByte();
        this.colorTier = reader.readByte();
        this.bonusType = reader.readByte();
        this.stageGroup = reader.readByte();
        // The results are stored in shorts, so values of 32768 and above read back as negative.
        this.rangeMinX = reader.readUnsignedShort();
        this.rangeMaxX = reader.readUnsignedShort();
        this.rangeMinY = reader.readUnsignedShort();
        this.rangeMaxY = reader.readUnsignedShort();
        // Logs the alert range read from the level data.
        System.out.println((new StringBuffer()).append("警戒范围: ").append(this.rangeMinX).append(",").append(this.rangeMaxX).append(",").append(this.rangeMinY).append(",").append(this.rangeMaxY).toString());
        this.spawnRate = reader.readByte();
        this.spawnCount = reader.readByte();
        this.timeLimit = reader.readUnsignedShort();
        this.pointsNeeded = reader.readUnsignedShort();
        this.bonusScore = reader.readUnsignedShort();
        this.weatherType = reader.readByte();
        this.lifeCount = reader.readByte();
        this.loopCount = reader.readByte();
        this.bossFlag = reader.readByte();
        this.entryCount = reader.readByte();
        // A count of 0 or less leaves entries null, so callers must check before indexing.
        // MAX_ENTRY_COUNT is not enforced here.
        if (this.entryCount > 0) {
            this.entries = new LevelEntry[this.entryCount];

            for(int i = 0; i < this.entryCount; ++i) {
                this.entries[i] = new LevelEntry();
                this.entries[i].readEntry(reader);
            }
        }

    }
}
