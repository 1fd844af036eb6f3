/*
 * Loads a model file from /md/<name>.dat into jagged arrays indexed by section and then by item.
 * It first acquires each listed animation through the scene's sprite banks and stores the returned
 * bank ids. It then reads each section's items, whose 6 header bytes give the link, extra and
 * frame counts. render and getTexture later resolve the stored links back through the same banks.
 * remapIndex rewrites bank ids in place, and reset clears the loaded data.
 */
package app.anim.res;

import java.io.IOException;
import app.font.CanvasPainter;
import app.font.ResourceReader;

public class ModelData {
	protected String name;
	private short sectionCount;
	byte flags;
	protected static final byte typeOne = 1, typeTwo = 2, typeThree = 3,
			typeFour = 4, typeFive = 5;
	protected byte[][][] boneHeaders;
	protected short[][][] vertexLinks;
	protected short[][][] extras;
	protected short[] lookupTable;
	protected short[][][] sectionParams;
	protected short[][][] frameData;
	protected short[] sectionItemCounts;
	private GameScene context;
	protected short[] resourceIds;

	public ModelData(GameScene context) {
		this.context = context;
	}

	/**
	 * Header byte 0 is the link count, and vertexLinks stores each link as a (bank id, frame)
	 * pair. For example, i = 2 reads the bank id at 4 and the frame at 5, and every link is drawn
	 * at the same anchor.
	 */
	protected void render(CanvasPainter g, int sectionIndex, int frameIndex,
			int anchorX, int anchorY, int options) {
		for (int i = 0; i < this.boneHeaders[sectionIndex][frameIndex][0]; i++) {
			this.context.spriteBanks.getEntry(
					this.vertexLinks[sectionIndex][frameIndex][i << 1]).drawFrame(
					g, this.vertexLinks[sectionIndex][frameIndex][(i << 1) + 1],
					anchorX, anchorY, options);
		}
	}

	protected AnimEntry getTexture(int sectionIndex, int frameIndex,
			int spriteIndex) {
		return this.context.spriteBanks.getEntry(
				this.vertexLinks[sectionIndex][frameIndex][spriteIndex << 1]);
	}

	protected int getWidth(int sectionIndex, int frameIndex) {
		return this.sectionParams[sectionIndex][frameIndex][2];
	}

	protected int getHeight(int sectionIndex, int frameIndex) {
		return this.sectionParams[sectionIndex][frameIndex][3];
	}

	/**
	 * Setting sectionCount to 0 makes a later remapIndex a no-op; resourceIds and flags keep their
	 * values.
	 */
	protected void reset() {
		this.name = null;
		this.boneHeaders = null;
		this.vertexLinks = null;
		this.extras = null;
		this.sectionParams = null;
		this.lookupTable = null;
		this.sectionItemCounts = null;
		this.sectionCount = 0;
		this.frameData = null;
	}

	protected short[] readFrames(ResourceReader reader, int frameCount,
			byte options) throws IOException {
		short[] frames = null;
		if (frameCount > 0) {
			// each frame record has 7 fixed values plus one per stage
			int stride = 7 + GameScene.currentStage;
			frames = new short[stride * frameCount];
			int offset = 0;
			for (int i = 0; i < frameCount; ++i) {
				for (int j = 0; j < stride; ++j) {
					frames[offset + j] = reader.readPackedShort();
				}
				// The first value of each record is registered with the actor set under the same
				// options.
				this.context.actorSet.addObject(frames[offset], options);
				offset += stride;
			}
		}
		// Returns null when frameCount is 0 or negative, which includes header byte values read as
		// negative.
		return frames;
	}

	protected void load(String modelName, short imageCount, byte options)
			throws IOException {
		this.resourceIds = null;
		this.name = modelName;
		ResourceReader reader = new ResourceReader();
		reader.open(new StringBuffer("/md/").append(this.name).append(".dat")
				.toString());
		try {
		// Each file resource index is mapped to the bank id that acquire returns, and the links
		// below store these bank ids.
		short resourceCount = reader.readPackedShort();
		if (resourceCount > 0) {
			this.resourceIds = new short[resourceCount];
			for (int i = 0; i < resourceCount; ++i) {
				String animPath = reader.readLengthString();
				this.resourceIds[i] = this.context.spriteBanks.acquire(
						animPath, options);
			}
		}
		this.context.flushLoad(1);
		this.sectionCount = reader.readPackedShort();
		// Four values after the section count are read only to keep the stream position.
		reader.readPackedShort();
		reader.readPackedShort();
		reader.readPackedShort();
		reader.readPackedShort();
		this.context.flushLoad(1);
		if (this.sectionCount > 0) {
			this.boneHeaders = new byte[this.sectionCount][][];
			this.vertexLinks = new short[this.sectionCount][][];
			this.extras = new short[this.sectionCount][][];
			this.sectionParams = new short[this.sectionCount][][];
			this.sectionItemCounts = new short[this.sectionCount];
			this.frameData = new short[this.sectionCount][][];
			this.context.flushLoad(1);
			for (int i = 0; i < this.sectionCount; ++i) {
				this.sectionItemCounts[i] = reader.readPackedShort();
				if (this.sectionItemCounts[i] > 0) {
					this.boneHeaders[i] = new byte[this.sectionItemCounts[i]][6];
					this.vertexLinks[i] = new short[this.sectionItemCounts[i]][];
					this.extras[i] = new short[this.sectionItemCounts[i]][];
					this.frameData[i] = new short[this.sectionItemCounts[i]][];
					// Params 2 and 3 of each item are what getWidth and getHeight return.
					this.sectionParams[i] = new short[this.sectionItemCounts[i]][4];
					for (int j = 0; j < this.sectionItemCounts[i]; ++j) {
						this.boneHeaders[i][j] = reader.readFully(
								this.boneHeaders[i][j], 0, 6);
						for (int k = 0; k < 4; ++k) {
							this.sectionParams[i][j][k] = reader
									.readPackedShort();
						}
						// Java bytes are signed, so a count byte above 127 reads as negative and
						// the item gets no links, extras or frames.
						if (this.boneHeaders[i][j][0] > 0) {
							// pairs of (resource id, frame index)
							int linkCount = (this.boneHeaders[i][j][0] << 1);
							this.vertexLinks[i][j] = new short[linkCount];
							for (int k = 0; k < linkCount; k += 2) {
								// The link's first value is looked up in resourceIds, so it must
								// be below the resource count read at the start.
								this.vertexLinks[i][j][k] = this.resourceIds[reader
										.readPackedShort()];
								this.vertexLinks[i][j][k + 1] = reader
										.readPackedShort();
							}
							if (this.boneHeaders[i][j][4] > 0) {
								this.extras[i][j] = new short[this.boneHeaders[i][j][4]];
								for (int k = 0; k < this.boneHeaders[i][j][4]; ++k) {
									this.extras[i][j][k] = reader
											.readPackedShort();
								}
							}
							this.frameData[i][j] = readFrames(reader,
									this.boneHeaders[i][j][5], options);
						}
					}
				}
			}
			this.context.flushLoad(1);
			// The stored count is multiplied by 4, so a count of 3 fills 12 entries.
			int lookupCount = 4 * reader.readPackedShort();
			this.lookupTable = new short[lookupCount];
			for (int i = 0; i < lookupCount; ++i) {
				this.lookupTable[i] = reader.readPackedShort();
			}
			this.context.flushLoad(1);
		}
		// flags is set only after the whole file has parsed, so a read error leaves it unchanged,
		// and the finally block still closes the reader.
		this.flags = options;
		} finally {
			reader.close();
		}
	}

	/**
	 * Changes only the even positions of each link pair, which hold bank ids, and leaves the frame
	 * indices as they are.
	 */
	public void remapIndex(short newIndex, short oldIndex) {
		for (int i = 0; i < this.sectionCount; ++i) {
			if (this.sectionItemCounts[i] > 0) {
				for (int j = 0; j < this.sectionItemCounts[i]; ++j) {
					if (this.boneHeaders[i][j][0] > 0) {
						int linkCount = (this.boneHeaders[i][j][0] << 1);
						for (int k = 0; k < linkCount; k += 2) {
							if (this.vertexLinks[i][j][k] == oldIndex) {
								this.vertexLinks[i][j][k] = newIndex;
							}
						}
					}
				}
			}
		}
	}
}
