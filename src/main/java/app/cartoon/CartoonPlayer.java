/*
 * Plays a keyframed animation read from a "/gd/" resource. load requests the image, sprite-bank
 * and string-table resources the animation names and keeps their ids. It then reads a total time
 * and each layer's keys, and swaps element resource indices for those ids as it goes. Each frame,
 * drawFrame draws every layer's current key at a position interpolated over the key's time span,
 * and advanceTime moves the clock one step up to totalTime. unload drops the keys and releases the
 * resources; resetKeys fills keyIndices, so it needs a prior load with at least one layer.
 */
package app.cartoon;

import app.anim.res.GameScene;
import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.font.Log;
import app.font.ResourceReader;

import java.io.IOException;

/**
 * Keyframed cartoon player.
 */

public class CartoonPlayer {

	private short layerCount;

	/**
	 * Each key is laid out as [0] element count, [1] start time, [2] end time, [3] and [4] start x
	 * and y, [5] and [6] end x and y, then eight shorts per element from index 7, with the element
	 * kind in its field 0.
	 */
	private short[][][] layers;

	private short[] keyCounts;

	private short totalTime;

	private short elapsedTime = 0;

	/**
	 * Per layer, the key drawFrame is on; it only moves forward until resetKeys sets it back to 0.
	 */
	private short[] keyIndices;

	private short[] imageIds;

	private short[] auxIds;

	private short[] extraIds;

	private GameScene painter;

	/* constructor */
	public CartoonPlayer(GameScene painter) {
		this.painter = painter;
	}

	/* restart playing */
	public void resetKeys() {
		elapsedTime = 0;
		MathUtil.fillShorts(keyIndices, keyIndices.length, (short) 0);
	}

	public void drawFrame(CanvasPainter canvas, int xOffset, int yOffset) {
		for (int index = 0; index < layerCount; index++) {
			try {
				// A key is skipped until the clock reaches its start time. Once the clock passes
				// its end time, the layer moves on by at most one key per call, and it draws
				// nothing this frame if that next key has not started.
				if (keyIndices[index] < keyCounts[index]
						&& elapsedTime >= layers[index][keyIndices[index]][1]) {
					if (elapsedTime > layers[index][keyIndices[index]][2]) {
						keyIndices[index]++;
						if (keyIndices[index] >= keyCounts[index]
								|| elapsedTime < layers[index][keyIndices[index]][1]) {
							continue;
						}
					}
					int x = 0;
					int y = 0;
					// A zero span draws the start position and keeps the interpolation below from
					// dividing by zero.
					int span = layers[index][keyIndices[index]][2] - layers[index][keyIndices[index]][1];
					if (span == 0) {
						x = layers[index][keyIndices[index]][3];
						y = layers[index][keyIndices[index]][4];
					} else {
						// interpolate between start and end position of the key
						int elapsed = elapsedTime - layers[index][keyIndices[index]][1];
						// Truncating integer interpolation; a key from time 10 to 20 with x going
						// from 0 to 100 gives, at time 15, 0 + 5 * 100 / 10 = 50.
						x = layers[index][keyIndices[index]][3] + elapsed * (layers[index][keyIndices[index]][5] - layers[index][keyIndices[index]][3]) / span;
						y = layers[index][keyIndices[index]][4] + elapsed * (layers[index][keyIndices[index]][6] - layers[index][keyIndices[index]][4]) / span;
					}
					int pos = 7;
					for (int element = 0; element < layers[index][keyIndices[index]][0]; element++) {
						// Kind 10 elements also shift by their own fields 3 and 4; every other
						// kind draws at the key position.
						if (layers[index][keyIndices[index]][pos + 0] == 10) {
							short dx = layers[index][keyIndices[index]][pos + 3];
							short dy = layers[index][keyIndices[index]][pos + 4];
							painter.drawElement(canvas, layers[index][keyIndices[index]], pos, xOffset + x + dx, yOffset + y + dy, 0);
						} else {
							painter.drawElement(canvas, layers[index][keyIndices[index]], pos, xOffset + x, yOffset + y, 0);
						}
						pos += 8;
					}
				}
			} catch (Exception exception) {
				// The catch sits inside the layer loop, so a failure in one layer is logged and
				// the other layers still draw.
				Log.log("se_showKeyFrame error cartoon");
				exception.printStackTrace();
			}
		}
	}

	public boolean advanceTime() {
		// Returns true once the clock has reached totalTime and leaves it there.
		if (elapsedTime >= totalTime) {
			return true;
		}
		elapsedTime++;
		return false;
	}

	private void releaseArrays() {
		layers = null;
		totalTime = 0;
		layerCount = 0;
		elapsedTime = 0;
		keyIndices = null;
		keyCounts = null;
	}

	public void unload() {
		releaseArrays();
		if (imageIds != null) {
			for (int i = 0; i < imageIds.length; i++) {
				// Only ids whose flag reads 2 are released, the same flag load passes when
				// requesting them.
				if (painter.tileSets.getFlags(imageIds[i]) == 2) {
					painter.tileSets.releaseImage(imageIds[i]);
				}
			}
			imageIds = null;
		}
		if (auxIds != null) {
			for (int i = 0; i < auxIds.length; i++) {
				if (painter.spriteBanks.getFlags(auxIds[i]) == 2) {
					painter.spriteBanks.release(auxIds[i]);
				}
			}
			auxIds = null;
		}
		if (extraIds != null) {
			for (int i = 0; i < extraIds.length; i++) {
				if (painter.stringTable.getFlags(extraIds[i]) == 2) {
					painter.stringTable.releaseModel(extraIds[i]);
				}
			}
			extraIds = null;
		}
	}

	public void load(String gdName) throws IOException {
		releaseArrays();

		ResourceReader streamer = new ResourceReader();
		streamer.open(new StringBuffer("/gd/").append(gdName).toString());

		/* 1.load images */
		short length = streamer.readPackedShort();
		if (length > 0) {
			imageIds = new short[length];
			for (int index = 0; index < length; index++) {
				imageIds[index] = painter.tileSets.loadImage(
						new StringBuffer(String.valueOf(streamer.readLengthString())).append(
								".dat").toString(), (byte) 2);
			}
		}
		/* 2.load spritelib */
		length = streamer.readPackedShort();
		if (length > 0) {
			auxIds = new short[length];
			for (int index = 0; index < length; index++) {
				auxIds[index] = painter.spriteBanks.acquire(streamer.readLengthString(),
						(byte) 2);
			}
		}
		/* 3.loadstringTable */
		length = streamer.readPackedShort();
		if (length > 0) {
			extraIds = new short[length];
			for (int index = 0; index < length; index++) {
				extraIds[index] = painter.stringTable.loadModel(streamer.readLengthString(),
						(byte) 2);
			}
		}
		totalTime = streamer.readPackedShort();
		layerCount = streamer.readPackedShort();
		if (layerCount > 0) {
			layers = new short[layerCount][][];
			keyIndices = new short[layerCount];
			keyCounts = new short[layerCount];
			for (int index = 0; index < layerCount; index++) {
				keyCounts[index] = streamer.readPackedShort();
				if (keyCounts[index] > 0) {
					layers[index] = new short[keyCounts[index]][];
					for (int iIndex = 0; iIndex < keyCounts[index]; iIndex++) {
						short length2 = streamer.readPackedShort();
						if (length2 > 0) {
							// Seven header shorts plus eight per element; three elements need 7 +
							// 24 = 31.
							int length3 = 7 + (length2 << 3);
							layers[index][iIndex] = new short[length3];
							layers[index][iIndex][0] = length2;
							for (int pos = 1; pos < 7; pos++) {
								layers[index][iIndex][pos] = streamer.readPackedShort();
							}
							for (int pos = 7; pos < length3; pos++) {
								int field;
								// each element has 8 fields, the last two are not stored
								if ((field = pos - 7 & 7) != 6 && field != 7) {
									layers[index][iIndex][pos] = streamer.readPackedShort();
									// Field 1 is an index into this resource's own lists,
									// rewritten by the kind in field 0: kind 1 maps into imageIds,
									// kind 10 into extraIds, kind 2 to the handle of the
									// sprite-bank entry, and any other kind into auxIds.
									if (field == 1) {
										if (layers[index][iIndex][pos - 1] == 1) {
											layers[index][iIndex][pos] = imageIds[layers[index][iIndex][pos]];
										} else if (layers[index][iIndex][pos - 1] == 10) {
											layers[index][iIndex][pos] = extraIds[layers[index][iIndex][pos]];
										} else if (layers[index][iIndex][pos - 1] == 2) {
											layers[index][iIndex][pos] = painter.spriteBanks.getEntry(auxIds[layers[index][iIndex][pos]]).getHandle();
										} else {
											layers[index][iIndex][pos] = auxIds[layers[index][iIndex][pos]];
										}
									}
								}
							}
						}
					}
				}
			}
		}
		streamer.close();
	}

}
