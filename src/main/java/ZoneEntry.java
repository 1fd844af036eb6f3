/*
 * Holds one zone: three type bytes and a min/max rectangle of four shorts, read by readFrom in
 * that order. release has an empty body.
 */
import java.io.IOException;
import game.engine.io.DataReader;

class ZoneEntry {
    byte typeA;
    byte typeB;
    byte typeC;
    short minX;
    short minY;
    short maxX;
    short maxY;

    protected void release() {
    }

    protected void readFrom(DataReader reader) throws IOException {
        this.typeA = reader.readByte();
        this.typeB = reader.readByte();
        this.typeC = reader.readByte();
        this.minX = reader.readShort();
        this.minY = reader.readShort();
        this.maxX = reader.readShort();
        this.maxY = reader.readShort();
    }
}
