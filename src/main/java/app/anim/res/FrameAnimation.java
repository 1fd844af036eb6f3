/*
 * Parses one frame-animation record from a ResourceReader and keeps its arrays. After a skipped
 * byte and a frame count come four raw bytes per frame, one packed short per frame, four packed
 * offsets, one extra packed short and a name string, which the owning scene's stringTable turns
 * into nameId. clearFrames drops the three arrays.
 */
package app.anim.res;

import java.io.IOException;

import app.font.ResourceReader;

final class FrameAnimation
{

    private GameScene owner;
    byte[] frameData;
    short[] frameOffsets;
    short[] frameIndices;
    short typeCode;
    short nameId;
    short extraValue;
    private byte frameCount;

    public FrameAnimation(final GameScene owner) {
        this.owner = owner;
    }

    /**
     * The reads must follow the record order exactly; a negative count byte makes the array
     * allocation throw NegativeArraySizeException.
     */
    final void loadFrames(final ResourceReader resourceReader, final short typeCode, final byte loadFlag) throws IOException {
        this.typeCode = typeCode;
        resourceReader.readByte();
        final byte frameCount = this.frameCount = resourceReader.readByte();
        this.frameData = new byte[frameCount * 4];
        this.frameOffsets = new short[4];
        this.frameIndices = new short[frameCount];
        resourceReader.readFully(this.frameData, 0, this.frameData.length);
        for (int i = 0; i < this.frameCount; ++i) {
            this.frameIndices[i] = resourceReader.readPackedShort();
        }
        this.frameOffsets[0] = resourceReader.readPackedShort();
        this.frameOffsets[1] = resourceReader.readPackedShort();
        this.frameOffsets[2] = resourceReader.readPackedShort();
        this.frameOffsets[3] = resourceReader.readPackedShort();
        this.extraValue = resourceReader.readPackedShort();
        final String modelName = resourceReader.readLengthString();
        this.nameId = this.owner.stringTable.loadModel(modelName, loadFlag);
    }

    final void clearFrames() {
        this.frameData = null;
        this.frameOffsets = null;
        this.frameIndices = null;
    }
}
