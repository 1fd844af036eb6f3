/*
 * Holds, in static tables, the frame list read from "/gd/compose.dat". The file gives a frame
 * count, then per-frame layer counts and x and y offsets as byte arrays. Each frame then has its
 * id, its duration and one layer id and offset pair per layer. load must run before the getters,
 * which index the arrays directly, and unload drops them and sets the count to 0.
 */
package app.data;

import app.font.ResourceReader;

import java.io.IOException;

public class ComposeData {

	private static short frameTotal;

	private static short[] frameIds;

	private static short[] frameDurations;

	private static short[][] layerIds;

	private static short[][] layerOffsets;

	private static byte[] layerCounts;

	private static byte[] xOffsets;

	private static byte[] yOffsets;

	public static void load() throws IOException {
		ResourceReader dis = new ResourceReader();
		dis.open("/gd/compose.dat");
		frameTotal = dis.readPackedShort();
		layerCounts = dis.readBytes(frameTotal);
		xOffsets = dis.readBytes(frameTotal);
		yOffsets = dis.readBytes(frameTotal);
		frameIds = new short[frameTotal];
		frameDurations = new short[frameTotal];
		layerIds = new short[frameTotal][];
		layerOffsets = new short[frameTotal][];
		for (int i = 0; i < frameTotal; i++) {
			frameIds[i] = dis.readPackedShort();
			frameDurations[i] = dis.readPackedShort();
			// A frame with no layers keeps null layer arrays, so getLayerId and getLayerOffset
			// cannot be used for it.
			if (layerCounts[i] > 0) {
				layerIds[i] = new short[layerCounts[i]];
				layerOffsets[i] = new short[layerCounts[i]];
				for (int j = 0; j < layerCounts[i]; j++) {
					layerIds[i][j] = dis.readPackedShort();
					layerOffsets[i][j] = dis.readPackedShort();
				}
			}
		}
		dis.close();
	}

	public static void unload() {
		layerOffsets = null;
		layerIds = null;
		frameDurations = null;
		frameIds = null;
		yOffsets = null;
		xOffsets = null;
		layerCounts = null;
		frameTotal = 0;
	}

	public static int getFrameTotal() {
		return frameTotal;
	}

	public static int getFrameId(int i) {
		return frameIds[i];
	}

	public static int getLayerCount(int i) {
		return layerCounts[i];
	}

	public static int getLayerId(int i, int j) {
		return layerIds[i][j];
	}

	public static int getLayerOffset(int i, int j) {
		return layerOffsets[i][j];
	}

	public static int getFrameDuration(int i) {
		return frameDurations[i];
	}

	public static int getXOffset(int i) {
		return xOffsets[i];
	}

	public static int getYOffset(int i) {
		return yOffsets[i];
	}

}
