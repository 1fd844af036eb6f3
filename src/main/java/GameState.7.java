/*
 * Draws a centered in-game menu window whose content depends on menuPage: a stat sheet, a view of
 * two equipment slots, an inventory grid with slot popups, a seven-row progress list, and text,
 * bank and shop panels. Numbers come from the current player's stat buffer, fetched from the
 * shared TileMap by WeaponController.playerId, and equipped item types come from the shared
 * WeaponController. Within each page, subState3 picks a sub-view such as a scrolling description,
 * a cursor row or a popup, while mode, index4 and p2 place rows, cursors and scrolled text. Each
 * call advances animFrame, which makes cursors blink, so drawMenu runs once per frame.
 */
import app.anim.res.GameScene;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.render.sweep.SweepPainter;
import app.input.KeyMapper;
import app.data.ChainGrid;
import app.data.ItemData;
import app.data.ResourceCursor;
import app.data.SlotListener;
import app.tiles.TileMap;
import app.ui.Listener;
import app.ui.UiScreen;
import app.text.BitmapFont;

/**
 * Renders through static scene, screen, stats and player objects shared by every instance, and
 * passes itself to animator2.draw for each background or popup frame.
 */
public class GameState implements Listener, SlotListener {
  /**
   * Overlay painted across the equipment page whenever stat buffer entry 151 is not 4.
   */
  SweepPainter bubbleBar;
  static GameScene game;
  static UiScreen animator2;
  public static KeyMapper fontRenderer;
  public static TileMap playerStats;
  /**
   * Shared player whose equipped array holds item type numbers per slot, with -1 meaning the slot
   * is empty.
   */
  public static WeaponController player;
  /**
   * Panel drawn on the equipment page; its selected index also picks the highlighted entry and
   * frame style of that page's popup list.
   */
  ResourceCursor cursorMenu;
  ResourceCursor shopPanel;
  ResourceCursor bankPanel;
  /**
   * Inventory grid shared by all instances; supplies slot contents, slot counts and the stamp
   * number shown on the inventory page.
   */
  static ChainGrid inventory;
  short iconFrame;
  short avatarSlot;
  static short floraFrame;
  ImageSprite iconImage;
  static ImageSprite fontImage;
  short[][] attributeText;
  short[][] dungeonText;
  short[][] frames;
  short[][] bitmaps;
  /**
   * Blink counter: it cycles 0..51, and bit 2 of it swaps cursor sprite frames every two calls.
   */
  byte animFrame;
  /**
   * Page selector, 0 to 6; it also offsets the animator2 background frame, drawn as 2+menuPage.
   */
  byte menuPage;
  /**
   * Sub-view within the current page; its meaning differs per page, for example a cursor row on
   * the stat page or a popup kind on the inventory page.
   */
  byte subState3;
  /**
   * On the equipment page, 0 or 1 shows slots 1 and 2 and puts the cursor on that row; any other
   * value shows slots 2 and 3.
   */
  byte mode;
  /**
   * Cursor position inside the inventory popups, counted in item cells or in text rows.
   */
  byte index4;
  /**
   * Horizontal offset subtracted from the x of the clipped description line, so raising it slides
   * the text left.
   */
  int p2;
  byte[] interval1;
  static short terrainFrame;
  static short playerFrame;
  static short effectFrame;

  protected void drawMenu(CanvasPainter g) {
    int width = 170, height = 200;
    // Centers the 170x200 window; for example, a screen width of 240 gives i = (240-170)>>1 = 35.
    short i = (short) ((GameScene.SCREEN_WIDTH - width) >> 1), j = (short) ((GameScene.SCREEN_HEIGHT - height) >> 1);
    int w3=133;
    int h3=156;
    // Same centering for the smaller 133x156 popup used by the equipment page's list.
    short x4 = (short) ((GameScene.SCREEN_WIDTH - w3) >> 1), y4 = (short) ((GameScene.SCREEN_HEIGHT - h3) >> 1);
    animator2.draw(g, this, 2+menuPage, i, j, 0);
    // The old value is compared before the increment is kept, so 50 becomes 51 and 51 resets to 0,
    // giving values 0..51.
    animFrame = (animFrame++) > 50 ? 0 : animFrame;
    if (menuPage ==0) {
      int dw=7;
      int dh=9;
      int mw=17;
      int p=76;
      int q=80;
      int r=84;
      int s=157;
      int t=43;
      // Stat rows start at j+43 and are mw=17 px apart; pairs [8]/[9] and [11]/[12] sit on either
      // side of separator frame 10 at i+80.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[8],fontImage,0,dw,dh,i+p,j+t,24);
      g.drawFrame(fontImage, 10, i+q, j+t+mw*0+1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[9],fontImage,0,dw,dh,i+r,j+t,20);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[10],fontImage,0,dw,dh,i+q,j+t+mw*1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[11],fontImage,0,dw,dh,i+p,j+t+mw*2,24);
      g.drawFrame(fontImage, 10, i+q, j+t+mw*2+1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[12],fontImage,0,dw,dh,i+r,j+t+mw*2,20);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[16],fontImage,0,dw,dh,i+q,j+t+mw*3,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[13],fontImage,0,dw,dh,i+q,j+t+mw*4,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[14],fontImage,0,dw,dh,i+q,j+t+mw*5,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[15],fontImage,0,dw,dh,i+q,j+t+mw*6,17);

      // Right column at i+157 lists buffer entries 1 to 7, one per row, with the same 17 px
      // spacing.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[1],fontImage,0,dw,dh,i+s,j+t,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[2],fontImage,0,dw,dh,i+s,j+t+mw*1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[3],fontImage,0,dw,dh,i+s,j+t+mw*2,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[4],fontImage,0,dw,dh,i+s,j+t+mw*3,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[5],fontImage,0,dw,dh,i+s,j+t+mw*4,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[6],fontImage,0,dw,dh,i+s,j+t+mw*5,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[7],fontImage,0,dw,dh,i+s,j+t+mw*6,17);
      g.setColor(0xb0dca8);
      BitmapFont.drawString(g,attributeText[15],i+40,j+184,0);
      // Bottom line uses the small 4x5 glyph set at frame 11; entry 19 goes left of the separator
      // and a derived value goes right of it.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[19],fontImage,11,4,5,i+100-4,j+189,24);
      g.drawFrame(fontImage, 10, i+100,j+189-2,17);
      // The right value is 5n*n+5n+10 for n = buffer entry 0; for example n = 2 gives 20+10+10 =
      // 40.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[0]*5*playerStats.getBuffer(WeaponController.playerId)[0]+5*playerStats.getBuffer(WeaponController.playerId)[0]+10,fontImage,11,4,5,i+100+4,j+189,20);

      // With no row selected the page's own description scrolls; otherwise row subState3 shows
      // attributeText[6+subState3] and a cursor.
      if(subState3 == 0) {
        // Clipping to a 144x20 strip hides the parts of the shifted text that fall outside the
        // description area.
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-p2, j + 165, 0);
        // The clip is restored before anything else is drawn, or later sprites and the frame would
        // be cut to the strip.
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        updateScroll(30, 150, attributeText[menuPage]);
      }else {
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[6+subState3], i + 10-p2, j + 165, 0);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // The cursor sits on row subState3-1, 17 px per row; for example subState3 3 puts it at
        // j+43+3+34.
        game.spriteBanks.getFrameWidth(iconFrame).draw(g,6+(animFrame & 2), i+3,j+t+3+(subState3-1)*mw, 0);
        updateScroll(30, 144, attributeText[6+subState3]);
      }
      // Frame is drawn last so its border overlaps everything painted inside the window.
      FrameWindow.drawFrame(g, (byte) -1, (byte) 1, i, j, width, height);
    } else if (menuPage ==1) {
      int p=3;
      int q=6;
      int bar3w = 166;
      int iy=40;
      int iy2=70;
      int ix=5;
      int ix2=51;
      int ix3=62;
      int ix4=110;
      int ix5=60;
      int ix6=159;
      // Equipment panel background comes first; the slot rows below are painted over it.
      cursorMenu.drawPanel(g, i, j, (byte) 0, (byte) 0, (short) 0, (short) 0);

      // stat rows of two equipment slots; type 12 shows placeholders, types 10 and 11 repeat one stat
      if(mode == 0 || mode == 1) {
        // Each slot owns eight buffer entries starting at 20+type*8; for example type 3 reads
        // entries 44 to 51.
        if (player.equipped[1] != -1) {
          game.spriteBanks.getFrameWidth(avatarSlot).draw(g, player.equipped[1], i + ix,
              j+iy, 0);
          // Type 12 has no numbers, so frame 21 is drawn in the three spots that other types fill
          // with values.
          if(player.equipped[1]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy+20,17);
          } else if(player.equipped[1]==10||player.equipped[1]==11) {
            // Types 10 and 11 show their entry at offset 4 in all three spots.
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix4,j+iy+20,17);
          }else{
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 2],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            // Offset 3 gets a bonus of value>>shift, with the shift taken from entry 124; a shift
            // of 0 means no bonus rather than doubling. Example: value 40 and shift 2 draw 40+10 =
            // 50.
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 0],fontImage,11,4,5,i + ix4,j+iy+4,17);
          // Offsets 1 and 5 get the same kind of bonus, with shifts from entries 126 and 125.
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy+20,17);
        }
        // Second row repeats the layout 30 px lower, at iy2=70.
        if (player.equipped[2] != -1) {
          game.spriteBanks.getFrameWidth(avatarSlot).draw(g, player.equipped[2], i + ix,
              j+iy2, 0);
          if(player.equipped[2]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy2,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy2+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy2+20,17);
          }else if(player.equipped[2]==10||player.equipped[2]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 2],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 0],fontImage,11,4,5,i + ix4,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy2+20,17);
        }
      }else{
        // Other modes shift the view down one slot: slot 2 moves to the top row and slot 3 fills
        // the bottom row.
        if (player.equipped[2] != -1) {
          game.spriteBanks.getFrameWidth(avatarSlot).draw(g, player.equipped[2], i + ix,
              j+iy, 0);
          if(player.equipped[2]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy+20,17);
          }else if(player.equipped[2]==10||player.equipped[2]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix4,j+iy+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 2],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 0],fontImage,11,4,5,i + ix4,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy+20,17);
        }
        if (player.equipped[3] != -1) {
          game.spriteBanks.getFrameWidth(avatarSlot).draw(g, player.equipped[3], i + ix,
              j+iy2, 0);
          if(player.equipped[3]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy2,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy2+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy2+20,17);
          }else if(player.equipped[3]==10||player.equipped[3]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 2],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 0],fontImage,11,4,5,i + ix4,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy2+20,17);
        }
      }
      if(playerStats.getBuffer(WeaponController.playerId)[151]!=4)
        bubbleBar.drawPixels(g,i+2,j+69,bar3w,31);
      // Below the slots, subState3 0 scrolls the page text, 1 shows fixed text 14, 2 opens a list
      // popup and 3 shows a row cursor.
      if(subState3 == 0) {
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-p2, j + 165, 0);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        updateScroll(30, 144, attributeText[menuPage]);
      }else if(subState3 == 1) {
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[14], i + 10, j + 165, 0);
      }else if(subState3 == 2) {
        // The popup is centered with x4,y4 and lists bitmaps[13] to [18] at 20 px per row.
        animator2.draw(g, this, 19, x4, y4, 0);
        g.setColor(0xffffff);
        int dh=20;
        for (int k = 0; k < 6; k++) {
          BitmapFont.drawString(g, bitmaps[k+13], x4+8, y4+13+k*dh, 0);
        }
        // The highlight follows cursorMenu's selected index, so the panel and popup share one
        // selection.
        drawGlyph(g,cursorMenu.getSelectedIndex(),x4,y4,dh);
        // The alternate frame style 9 is used only for an unlocked entry other than index 0; every
        // other case gets style -1.
        if(player.unlocked[cursorMenu.getSelectedIndex()]) {
          if (cursorMenu.getSelectedIndex() == 0)
            FrameWindow.drawFrame(g, (byte) -1, (byte) 1, x4, y4, w3, h3);
          else
            FrameWindow.drawFrame(g, (byte) 9, (byte) 1, x4, y4, w3, h3);
        }else
          FrameWindow.drawFrame(g, (byte) -1, (byte) 1, x4, y4, w3, h3);
      }else if(subState3 == 3) {
        // For modes 0 and 1 the cursor lands on row mode at 31 px per row; other modes always
        // point at the second row, j+79.
        if(mode == 0 || mode == 1)
          game.spriteBanks.getFrameWidth(iconFrame).draw(g, 6+(animFrame & 2), i+1,j+48+mode*31, 0);
        else
          game.spriteBanks.getFrameWidth(iconFrame).draw(g, 6+(animFrame & 2), i+1,j+48+31, 0);
      }
      if(subState3 >= 1);
      // The outer frame is drawn for every sub-view and last, so it covers the slot rows and
      // popups.
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==2){
      // The inventory grid fills the window; the stamp figure is then drawn 35 px right of its
      // label, using as many digits as digitCount returns.
      inventory.drawGrid(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      g.setColor(0xb0dca8);
      BitmapFont.drawString(g,attributeText[16],i+40,j+184,0);
      BitmapFont.drawNumber(g,inventory.stamp,i+40+35,j+184,digitCount(inventory.stamp),false);
      // For this page, 0 shows paged text, 1 adds nothing, 2 and 4 open slot popups, and 3 opens a
      // three-line choice box.
      if (subState3 == 0) {
        g.setColor(0xffffff);
        TextPanel.instance.drawPaged(g, i+ 10, j+128, - 1, 30, true);

      } else if(subState3 == 1){

      } else if(subState3 == 2){
        animator2.draw(g, this, 13, i+26, j+75, 0);
        // The cursor steps 28 px per index4 while the item cells are 29 px apart, starting at i+40
        // for slot 2.
        game.spriteBanks.getFrameWidth(iconFrame).draw(g, 9+(animFrame & 2), i+26+15+index4*28, j+75+3, 0);
        // Slots 2 to 5 are drawn left to right, and an empty slot (-1) leaves its cell blank.
        if(inventory.getSlot((byte) 2) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 2)),i+26+43-29, j+75+8+9, 3);
        if(inventory.getSlot((byte) 3) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 3)),i+26+43, j+75+8+9, 3);
        if(inventory.getSlot((byte) 4) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 4)),i+26+43+29, j+75+8+9, 3);
        if(inventory.getSlot((byte) 5) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 5)),i+26+43+58, j+75+8+9, 3);
        FrameWindow.drawFrame(g, (byte) 9, (byte) 1, i+26, j+75,117,53);
      }else if(subState3 == 3){
        // Small box centered on the screen with three labels 15 px apart; index4 moves the cursor
        // from row to row.
        g.setColor(0x0f151b);
        g.fillRect(GameScene.HALF_SCREEN_WIDTH-15, GameScene.HALF_SCREEN_HEIGHT-25,31,51);
        g.setColor(0x617158);
        g.drawRect(GameScene.HALF_SCREEN_WIDTH-14, GameScene.HALF_SCREEN_HEIGHT-24,28,48);
        g.setColor(0xffffff);
        BitmapFont.drawString(g,FrameWindow.labels[10],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20,17);
        BitmapFont.drawString(g,FrameWindow.labels[11],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20+15,17);
        BitmapFont.drawString(g,FrameWindow.labels[8],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20+15+15,17);
        game.spriteBanks.getFrameWidth(iconFrame).draw(g, 6+(animFrame & 2), GameScene.HALF_SCREEN_WIDTH-18, GameScene.HALF_SCREEN_HEIGHT-15+index4*15, 0);
      }else if(subState3 == 4){
        // Second popup shows slots 0 and 1 side by side, each with its item count drawn under the
        // icon.
        animator2.draw(g, this, 20, i+26, j+75, 0);
        game.spriteBanks.getFrameWidth(iconFrame).draw(g, 9+(animFrame & 2), i+26+43+index4*29, j+75+3, 0);
        if(inventory.getSlot((byte) 0) != -1) {
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 0)),i+26+43, j+75+8+9, 3);
          g.drawNumber(inventory.getSlotCount((byte) 0),fontImage,11,4,5,i+26+43+10,j+75+8+18,40);
        }
        if(inventory.getSlot((byte) 1) != -1) {
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 1)), i + 26 + 43 + 29, j + 75 + 8 + 9, 3);
          g.drawNumber(inventory.getSlotCount((byte) 1),fontImage,11,4,5,i+26+43+39,j+75+8+18,40);
        }
        FrameWindow.drawFrame(g, (byte) 11, (byte) 1, i+26,j+75,117,53);}
      // Outer frame drawn last over the grid and any popup.
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if (menuPage ==3) {
      g.setColor(0xffffff);
      // The clip is set for the description line and reset in both branches below, so the row list
      // is drawn unclipped.
      g.setClip(i + 10, j + 165, 144, 20);
      int dh=16;
      int ix=6;
      int iy=42;
      int ix2=125;
      int tab1=26;
      int tab2=50;
      if (subState3 == 0) {
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-p2, j + 165, 0);
        updateScroll(30, 150, attributeText[menuPage]);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
      }else{
        // Description for sub-view s is frames[8+s], and the cursor points at row s-1, 16 px per
        // row.
        BitmapFont.drawString(g, frames[8+subState3], i + 10-p2, j + 165, 0);
        updateScroll(30, 144, frames[8+subState3]);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // Sub-view 8 selects an entry below the seven visible rows, so the list shifts down by one
        // and the cursor stays on the last row.
        if(subState3!=8)
          game.spriteBanks.getFrameWidth(iconFrame).draw(g, 6+(animFrame & 2), i, j+iy+ix+(subState3-1)*dh, 0);
        else
          game.spriteBanks.getFrameWidth(iconFrame).draw(g, 6+(animFrame & 2), i, j+iy+ix+6*dh, 0);
      }
      if(subState3 != 8) {
        for (int k = 0; k < 7; k++) {
          // Entry 133 counts the rows marked done: row k gets marker frames[17] when k < that
          // count, otherwise frames[18]. For example, a count of 3 marks rows 0, 1 and 2.
          if (playerStats.getBuffer(WeaponController.playerId)[133] - 1 >= k) {
            g.setColor(0x2ac644);
            BitmapFont.drawString(g, frames[17], i + ix2, j + iy + k * dh, 0);
          } else {
            g.setColor(0x777977);
            BitmapFont.drawString(g, frames[18], i + ix2, j + iy + k * dh, 0);
          }
          BitmapFont.drawString(g, frames[0], i + ix, j + iy + k * dh, 0);
          BitmapFont.drawNumber(g, k+1, i + ix+tab1, j + iy + k * dh, 1, false);
          BitmapFont.drawString(g, frames[k+1], i + tab2, j + iy + k * dh, 0);
        }
      }else {
        // Shifted list: rows show entries 2 to 8 with names frames[2] to frames[8] but are laid
        // out from the top row.
        for (int k = 1; k < 8; k++) {
            if (playerStats.getBuffer(WeaponController.playerId)[133] - 1 >= k) {
                g.setColor(0x2ac644);
                BitmapFont.drawString(g, frames[17], i + ix2, j + iy + (k-1)*dh, 0);
            } else {
                g.setColor(0x777977);
                BitmapFont.drawString(g, frames[18], i + ix2, j + iy + (k-1)*dh, 0);
            }
            BitmapFont.drawString(g, frames[0], i + ix, j + iy + (k-1)*dh, 0);
            BitmapFont.drawNumber(g, k+1, i + ix+tab1, j + iy + (k-1)*dh, 1, false);
            BitmapFont.drawString(g, frames[k+1], i + tab2, j + iy + (k-1)*dh, 0);
        }
      }
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==4){
      g.setColor(0xffffff);
      // This page is only a text panel inside the standard frame.
      TextPanel.instance.draw(g, i+ 10, j+45);
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    }else if(menuPage ==5){
      g.setColor(0xffffff);
      // Paged text is shown only while subState3 is 0; the bank panel draws on top in every state.
      if(subState3 ==0) 
        TextPanel.instance.drawPaged(g, i+ 10, j+150, - 1, 30, true);
      bankPanel.drawPanel(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==6){
      g.setColor(0xffffff);
      if(subState3 ==0)
        TextPanel.instance.drawPaged(g, i+ 10, j+150, - 1, 30, true);
      // Shop page follows the same pattern as the bank page but uses shopPanel.
      shopPanel.drawPanel(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      FrameWindow.drawFrame(g, (byte) 0, (byte) 1, i, j, width, height);
    }
  }
}
