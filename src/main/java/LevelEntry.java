/*
 * Holds one part record of a level header, filled by readEntry from a ResourceReader in fixed
 * order: three bytes, then four shorts.
 */
import java.io.IOException;

import app.font.ResourceReader;

class LevelEntry {
    byte partType;
    byte reloadTime;
    byte weight;
    short offsetFar;
    short offsetNear;
    short spacingA;
    short spacingB;

    protected void releaseData() {
    }

    /**
     * Field order must match the resource layout; reordering shifts every later value.
     */
    protected void readEntry(ResourceReader reader) throws IOException {
        this.partType = reader.readByte();
        this.reloadTime = reader.readByte();
        this.weight = reader.readByte();
        this.offsetFar = reader.readUnsignedShort();
        this.offsetNear = reader.readUnsignedShort();
        this.spacingA = reader.readUnsignedShort();
        this.spacingB = reader.readUnsignedShort();
    }
}
