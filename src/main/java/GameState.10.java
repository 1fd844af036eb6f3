/*
 * Draws a numbered stat panel for one of thirteen ids and controls the visible area of a shared
 * scene. drawGlyph looks up an int array for WeaponController.playerId in the static TileMap
 * player, chooses a block of slots by id, and draws the values as digit glyphs and separator
 * frames from the shared fontImage through a CanvasPainter. setBounds and hide open and close the
 * view on the static game scene's viewport, recording the rectangle and an active flag in static
 * fields. digitCount is a separate helper that counts decimal digits. game, player and fontImage
 * are read here but never assigned, so they must be set before drawGlyph, setBounds or hide run.
 */
import app.anim.res.GameScene;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.data.SlotListener;
import app.tiles.TileMap;
import app.ui.Listener;

/**
 * Every field is static, so all instances share one view rectangle, one scene, one map and one
 * font image; a setBounds on any instance is seen by all of them.
 */
public class GameState implements Listener, SlotListener {
    /**
     * Set to true at the end of setBounds and to false by hide, so it tells whether the last view
     * call opened or closed the viewport.
     */
    static boolean active2;
    /**
     * posX, posY, sizeW and sizeH hold the last rectangle given to setBounds, narrowed from int to
     * short; a value above 32767 wraps, for example 40000 is stored as -25536, while the viewport
     * itself received the full int.
     */
    static short posX;
    static short posY;
    static short sizeW;
    static short sizeH;
    /**
     * Only its viewport field is used here, through setView in setBounds and clearView in hide.
     */
    static GameScene game;
    /**
     * Public and static, so other code can swap it; drawGlyph calls getBuffer on it again for
     * every value, so a change between frames shows up on the next draw.
     */
    public static TileMap player;
    /**
     * Passed to every drawNumber and drawFrame call, so it supplies both the digit glyphs and the
     * frames with indices 10 and 21.
     */
    static ImageSprite fontImage;

    // Draws the stat rows for the weapon with the given index; h is the row height.
    protected void drawGlyph(CanvasPainter p, int id, int x, int y, int h){
		// num_w and num_h are handed to every drawNumber call as the width and height arguments,
		// so changing them changes all rows at once.
		int num_w = 7;
		int num_h = 9;
		// countX and countY place the value column relative to (x, y); extra is 0 and adds
		// nothing, but the left number, frame and right number of each pair row are all placed
		// relative to it, so raising it shifts the whole pair together.
		int countX = 85;
		int countY = 15;
		int extra  = 0;
		
		// Each id reads its own block of eight buffer slots starting at 20 + 8 * id, e.g. id 0
		// uses 20 to 27, id 3 uses 44 to 51 and id 12 uses 116 to 123, with slot 124 shared by
		// all; an id outside 0 to 12 matches no branch and draws nothing.
		if( id == 0 ){
			// Row n of the panel is drawn at y + countY + h * n, so row 0 sits at y + 15 and with
			// h = 12 row 5 sits at y + 75.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[20], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			// Rows 1 and 5 show a pair: one number placed 4 pixels left of the column with
			// argument 24, frame 10 on the column one pixel lower, and a second number 4 pixels
			// right with argument 20; for x = 10 those columns are 91, 95 and 99.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[22], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			// The right value of row 1 is raised by itself shifted right by slot 124, e.g. 40 with
			// slot 124 = 2 shows 40 + 10 = 50; the zero test is needed because 40 >> 0 is 40,
			// which would double the value instead of leaving it unchanged.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[23] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[23] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[21], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			// Row 3 takes the slot at offset 5 of the block, here 25; offset 4 is not read for id
			// 0.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[25], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			// For id 0, row 4 shows frame 21 instead of a number, nudged 3 pixels right and 3 down
			// from the column.
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[26], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[27], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==1){
			// Id 1 follows the same layout with slots 28 to 35, and unlike id 0 fills row 4 with a
			// number from offset 4, here 32.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[28], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[30], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[31] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[31] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[29], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[33], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[32], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[34], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[35], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==2){
			// Ids 2 to 9 repeat the id 1 layout with their own eight slots; row 3 still takes
			// offset 5 and row 4 offset 4, even where the calls are written in the other order.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[36], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[38], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[39] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[39] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[37], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			// Written before the row 3 call, but its h * 4 places it on row 4, so the drawn order
			// of rows does not follow the order of these lines.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[40], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[41], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[42], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[43], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);

		} else if(id==3){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[44], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[46], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[47] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[47] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[45], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[48], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[49], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[50], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[51], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==4){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[52], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[54], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[55] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[55] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[53], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[56], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[57], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[58], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[59], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==5){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[60], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[62], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[63] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[63] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[61], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[64], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[65], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[66], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[67], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==6){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[68], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[70], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[71] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[71] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[69], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[72], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[73], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[74], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[75], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
			
		} else if(id==7){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[76], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[78], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[79] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[79] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[77], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[80], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[81], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[82], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[83], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==8){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[84], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[86], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[87] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[87] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[85], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[89], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[88], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[90], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[91], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==9){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[92], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[94], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[95] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[95] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[93], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[97], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[96], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[98], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[99], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==10){
			// Id 10 reads slot 104 for both numbers of row 1 and again for row 4, and leaves out
			// the slot 124 adjustment that ids 0 to 9 apply to the right value of row 1; slots 102
			// and 103 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[100], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[101], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[105], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[106], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[107], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==11){
			// Id 11 uses the same pattern as id 10, shifted by eight: slot 112 fills both sides of
			// row 1 and row 4, and slots 110 and 111 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[108], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[109], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[113], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[114], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[115], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==12){
			// Id 12 draws numbers only on rows 0, 2, 3 and 5; rows 1 and 4 each show frame 21
			// placed like the one in id 0, and slots 118 to 120 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[116], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[117], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[121], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[122], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[123], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		}
	}
    // Sets the visible area of the scene and remembers it.
    public void setBounds(int X,int Y, int W, int H){
    	// The viewport is set first from the full int values; the short copies below are only
    	// bookkeeping and do not feed back into the view.
    	game.viewport.setView(X, Y, W, H);
    	posX=(short)X;
    	posY=(short)Y;
    	sizeW=(short)W;
    	sizeH=(short)H;
    	
    	// Raised only after the view and rectangle are stored, so any reader that checks active2
    	// finds the new bounds already in place.
    	active2=true;
    }
    public void hide(){
    	// Only the view and the flag are reset; posX, posY, sizeW and sizeH keep the last
    	// rectangle, so they stay readable after hide but no longer match a visible area.
    	game.viewport.clearView();
    	active2=false;
    }
 
    /**
     * Counts decimal digits by comparing against thresholds from the top down and returning at the
     * first one exceeded, e.g. 1000 passes 999 and returns 4, while 999 returns 3.
     */
    public byte digitCount(int i){
        // Any value above 999999 returns 7, so 12345678 also gives 7; zero and every negative
        // value fall through all tests and return 1, and the result fits in a byte because it
        // never exceeds 7.
        if (i>999999) return 7;
        else if (i > 99999) return 6;
        else if (i > 9999) return 5;
        else if (i > 999) return 4;
        else if (i > 99) return 3;
        else if (i > 9) return 2;
        else return 1;
    }
}
