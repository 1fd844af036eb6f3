import java.io.IOException;

import app.font.ResourceReader;

/**
 * One fixed-size record in level data: three bytes, then four 16-bit values.
 */
class LevelEntry {
    byte entryKind;
    byte entryLane;
    byte entryGroup;
    short entryX;
    short entryY;
    short entryWidth;
    short entryHeight;

    protected void releaseData() {
    }

    /**
     * Must be read in this same order as the stored record.
     */
    protected void readEntry(ResourceReader reader) throws IOException {
        this.entryKind = reader.readByte();
        this.entryLane = reader.readByte();
        this.entryGroup = reader.readByte();
        this.entryX = reader.readUnsignedShort();
        this.entryY = reader.readUnsignedShort();
        this.entryWidth = reader.readUnsignedShort();
        this.entryHeight = reader.readUnsignedShort();
    }
}
