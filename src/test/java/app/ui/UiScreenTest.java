package app.ui;

import app.TestResources;

import static org.junit.Assert.*;


import org.junit.Test;

import app.anim.res.AnimManager;
import app.anim.res.GameScene;
import app.anim.res.ImageManager;
import app.font.CanvasPainter;

/** A panel drawn through a Listener and a painter that record their calls. */
public class UiScreenTest {

	static class Recorder extends CanvasPainter implements Listener {
		StringBuffer calls = new StringBuffer();

		public void setColor(int color) {
		}

		public void fillRect(int x, int y, int width, int height) {
			calls.append("fill " + x + "," + y + " " + width + "x" + height + "; ");
		}

		public void onSaladReady(CanvasPainter painter, int panelId, int elementId, int bank, int frame, int x,
				int y, int panelX, int panelY, int width, int height, int transform, int mode) {
			calls.append("sprite " + panelId + " " + elementId + " " + frame + " " + x + "," + y + " " + panelX + ","
					+ panelY + " " + width + "x" + height + " " + transform + " " + mode + "; ");
		}

		public void paintSaladRow(CanvasPainter painter, int elementId, int x, int y) {
			calls.append("image " + elementId + " " + x + "," + y + "; ");
		}

		public void onEvent(int elementId, int x, int y) {
			calls.append("text " + elementId + " " + x + "," + y + "; ");
		}

		public void drawPower(CanvasPainter painter) {
			calls.append("base; ");
		}
	}

	@Test
	public void panelCallsTheListenerPerElementInOrder() throws Exception {
		TestResources.write("da/t_tex.dat", new int[] { 0, 0 });  // a texture that loads no image
		TestResources.write("fm/t_ui.dat", new int[] {
				5, 't', '_', 't', 'e', 'x',            // texture name
				1,                                     // one frame: one element, bounds 0,0 12x10
				1, 0, 0, 12, 10,
				8, 0x1F, 0, 2, 3, 12, 10,             // a filled rect at 2,3, 12x10
				0, 0 });                              // no boxes, flags
		TestResources.write("gd/t_ui.dat", new int[] {
				1, 4, 't', '_', 'u', 'i',              // one bank
				2,                                     // two panels
				0,                                     // panel 0 is empty
				4,                                     // panel 1: four elements
				3, 0, 0, 0,                            // base
				0, 7, 5, 6, 0, 0, 0,                   // sprite 7 at 5,6: bank 0, frame 0, transform 0
				1, 8, 20, 0,                           // image 8 at 20,0
				2, 9, 0, 0x83, 0x80 });                // text 9 at 0,-3
		GameScene scene = new GameScene();
		scene.tileSets = new ImageManager();
		scene.tileSets.initialize((short) 2);
		scene.spriteBanks = new AnimManager(scene);
		scene.spriteBanks.init((short) 2);
		UiScreen ui = new UiScreen(scene);
		ui.load("t_ui.dat");
		Recorder recorder = new Recorder();
		ui.draw(recorder, recorder, 0, 100, 50, 0);
		ui.draw(recorder, recorder, 1, 100, 50, 4);
		assertEquals("base; fill 107,59 12x10; sprite 1 7 0 105,56 100,50 12x10 0 4; image 8 120,50; text 9 100,47; ",
				recorder.calls.toString());
	}
}
