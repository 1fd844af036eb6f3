/*
 * Renders and persists the player-facing game state: list-cell callbacks for the beast, inventory,
 * bag, shop and bank panels, a framed backdrop with dark fill outside it, a particle burst, and
 * the start screen with its key handling. A grid widget drives onVisit once per visible cell, and
 * the lazily filled MenuScreen.textPanel carries the selected item's description between frames.
 * saveGame and loadGame write and read one record in a fixed field order, then two inventory
 * records. loadSms and saveSms handle a separate five-flag record whose flags adjust stats and
 * items once they are read. Much of the state is static, so every instance shares it.
 */
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.anim.res.GameScene;
import app.ui.Listener;
import app.data.ChainGrid;
import app.data.ItemData;
import app.data.ResourceCursor;
import app.data.SlotListener;
import app.tiles.TileMap;
import app.text.BitmapFont;
import app.core.ui.widgets.BubbleBar;

public class GameState implements Listener, SlotListener {

    BubbleBar bubbleBar;
    static GameScene game;
    public static TileMap tileMap;
    public static WeaponController player;

    /**
     * Panel mode read by the shop cell renderer: when it is 1, the shop shows the selection marker
     * and description even while subState3 is 0.
     */
    public static byte mode2 = 0;
    static boolean paused = false;

    /**
     * tickTimers and initLayout advance only while busy, busy2 and paused are all false.
     */
    static boolean busy = false;

    ResourceCursor cursorMenu;
    ResourceCursor bagSlots;
    ResourceCursor shopPanel;
    ResourceCursor bankPanel;

    static ChainGrid inventory;

    static short iconSetId;
    short avatarSlot;
    short iconFrame;
    ImageSprite iconImage;
    static ImageSprite fontImage;

    short[][] attributeText;

    short[][] bitmaps;

    byte animFrame;

    byte subState3;

    static byte currentWeapon;

    byte[] actionFlags;
    static boolean[] locked;
    static boolean[] animating;
    static boolean[] done;
    static byte comboCount = 0;
    static byte missCount = 0;
    static byte minutesPart = 0;
    static byte reserved = 0;
    /**
     * Holds 51 ints, each saved and loaded as 4 bytes, so this length feeds straight into
     * computeSaveSize.
     */
    static int[] bestScores = new int[51];

    short blinkTimer;
    static boolean busy2;
    byte blinkTick;

    static short sprite1Id;
    static short cursorX;
    static short sprite3Id;

    static short[][] itemNames;

    short[][] goodNameText;

    static boolean cheatUsed;
    static byte wordIndex;
    public ImageSprite[] yuanImages;

    public static boolean ready = false;

    public boolean layoutDone;
    public int initTicks;

    public int[][] frameMap;

    int offsetTop;
    int offsetBottom;
    int marginTop;
    int marginBottom;
    int offsetLeft;
    int offsetRight;
    int marginLeft;
    int marginRight;

    static SpriteSwarm[] particles;
    static ImageSprite[] lzImages;
    boolean particlesLoaded;
    byte bossPhase;

    /**
     * Base record name; the main save, the "_Fast" and "_ItemBag" inventory records and the "_SMS"
     * flags record all derive their names from it.
     */
    static String saveName = "HXWJT";

    static boolean assetsReady;
    static byte musicState;
    byte subState;
    boolean waiting;
    static int nextMode;
    static boolean hasKey;
    static boolean smsSecond;
    static boolean smsThird;
    static boolean smsFourth;
    static boolean forceAllowed;

    // play-time counter: 15 ticks per step, then 60 per step twice
    protected void tickTimers() {
        // While a cutscene runs, no counter moves at all, so cutscene time is never counted.
        if (CommandExecutor.cutsceneActive) {
            return;
        }
        // Carries roll over in cascade: 15 calls raise missCount by one, 900 calls raise
        // minutesPart, and 54000 calls raise reserved.
        if (!busy2 && (!busy && (!paused))) {
            comboCount = (byte) (comboCount + 1);
            if (comboCount >= 15) {
                missCount = (byte) (missCount + 1);
                comboCount = 0;
            }
            if (missCount >= 60) {
                minutesPart = (byte) (minutesPart + 1);
                missCount = 0;
            }
            if (minutesPart >= 60) {
                reserved = (byte) (reserved + 1);
                minutesPart = 0;
            }
        }
    }


    protected void loadIcons() {
        // All three sprites are added at the origin and all use the same type and id; the third
        // differs from the first two only in its third argument (0 instead of 1).
        sprite1Id = game.world.addSprite((byte) 3, (short) 20, (byte) 1, (byte) 0, (short) 0, (short) 0, (short) 0);
        cursorX = game.world.addSprite((byte) 3, (short) 20, (byte) 1, (byte) 0, (short) 0, (short) 0, (short) 0);
        sprite3Id = game.world.addSprite((byte) 3, (short) 20, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
    }



    public void onSet(byte b1,short s1,short s2) {
    }

    /**
     * For kind 1 the value comes from the ItemData byte table at (s1, s2); every other kind yields
     * 1.
     */
    public short pickNext(byte b1,short s1,short s2) {
         if(b1 == 1){
              return (short) ItemData.getByteValue(s1,s2);

        }
        return 1;

    }
    /**
     * Accepts every request; kind 1 also clears the inventory selection by passing -1 first.
     */
    public boolean accepts(byte b1,byte b2,short s){

        if(b1==1){
           inventory.select((byte) -1);

        }
        return true;
    }
  /**
   * Per-cell draw callback: type picks the panel (0 beasts, 1 inventory grid, 2 bag, 3 shop, 4
   * bank), i and j are the cell's column and row, value is the entry index and flag marks the
   * focused cell. Cells sit 20 px apart horizontally and 20 or 21 px apart vertically, depending
   * on the panel.
   */
  public void onVisit(CanvasPainter g, byte type, short x, short y, byte i, byte j, short value, boolean flag, byte state, byte item, short data, short data_lv) {

    if (type == 0) {

            if (flag && subState3 == 1) {
                // animFrame & 2 is either 0 or 2, so the marker alternates between frames 6 and 8,
                // changing every two steps of animFrame.
                game.spriteSets.get(avatarSlot).drawFrame(g, 6 + (animFrame & 2), x + 1 + i * 20, y + 111 + j * 20, 0);
            }

            g.setColor(0x00FFFFFF);
            // This draws the scroll marker, and its y offset is 52 * index / 12 in integer math;
            // at index 6 it is 312 / 12 = 26 px below y + 104.
            g.fillRect(x + 162, y + 104 + 52 * cursorMenu.getIndex() / 12, 2, 2);

            // A beast that is not owned is drawn in grey and gets a bubble overlay further down.
            if (!player.beastOwned[value]) {
                g.setColor(0x777977);
            } else {
                g.setColor(0x00FFFFFF);
            }

            BitmapFont.drawString(g,bitmaps[value], x + 56 + i * 20, y + 105 + j * 20, 0);

            BitmapFont.drawString(g,bitmaps[13], x + 120 + i * 20, y + 105 + j * 20, 0);

            // Each beast owns eight stat slots starting at index 20, and this shows the first of
            // them; beast 2, for example, reads buffer[36].
            BitmapFont.drawNumber(g,tileMap.getBuffer(WeaponController.playerId)[20 + value * 8 + 0], x + 150 + i * 20, y + 105 + j * 20, 1, false);


            game.spriteSets.get(iconFrame).drawFrame(g, value, x + 8 + i * 20, y + 102 + j * 20, 0);

            if (!player.beastOwned[value]) {
                bubbleBar.draw(g, x + 4 + i * 20, y + 102 + j * 20, 50, 18);
            }

        } else if (type == 1) {

            if (flag) {

                if (subState3 != 0) {
                    g.setColor(0x00FFFF00);
                    // Pre-increments wordIndex and wraps it to 0 once it passes the last index, so
                    // the border colour steps through colorTable once per draw; with four colours,
                    // index 3 goes to 4, which exceeds 3 and becomes 0.
                    g.setColor(MenuScreen.colorTable[wordIndex = ++wordIndex > MenuScreen.colorTable.length - 1 ? (byte) 0 : wordIndex]);

                    g.drawRect(11 + x + i * 21, y + 39 + j * 20, 20, 19);

                    g.setColor(0x00FFFFFF);
                    // The description is loaded and sized in one frame and displayed from the
                    // next, so it appears one frame after the panel is emptied.
                    if (MenuScreen.textPanel.isEmpty()) {
                        // Description rows are indexed by item id minus 13, so this assumes the
                        // selected item's id is at least 13.
                        MenuScreen.textPanel.read(itemNames[inventory.getSelectedItem() - 13]);
                        MenuScreen.textPanel.adjustSizeWH(140, 42);
                        MenuScreen.textPanel.refresh();
                    } else {
                        MenuScreen.textPanel.display(g, x + 8, y + 128, -1, 30, true);
                    }
                }
            }

            // The icon is centred on the cell (anchor 3) by adding half of the 20 px cell to each
            // coordinate.
            g.drawFrame(iconImage, ItemData.getCategory(inventory.getItem(value)), 11 + x + 10 + i * 21, y + 39 + 10 + j * 20, 3);

            // Ids 34 to 40 show a stack count drawn with fontImage glyphs. An id that matches one
            // of the inventory's slots 2 to 5 gets marker frame 21 instead.
            if (inventory.getItem(value) > 32 && inventory.getItem(value) < 41) {
                g.drawNumber(inventory.countItems((short) inventory.getItem(value)), fontImage, 11, 4, 5, 11 + x + 20 + i * 21, y + 39 + 19 + j * 20, 40);
            } else if (isPotionItem(inventory.getItem(value))) {
                g.drawFrame(fontImage, 21, 11 + x + 20 + i * 21, y + 39 + 19 + j * 20, 40);
            }

        } else if (type == 2) {

            if(flag){

                // Here the blink source is blinkTick, whereas the shop and bank panels use
                // blinkTimer.
                game.spriteSets.get(avatarSlot).drawFrame(g, 6 + (blinkTick & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                g.setColor(0xFFFFFF);
                 // The description is only shown for ids 13 and above, the range that itemNames
                 // covers once 13 is subtracted.
                 if(bagSlots.getItem(value) >= 13){
                if (MenuScreen.textPanel.isEmpty()) {
                    MenuScreen.textPanel.read(itemNames[bagSlots.getSelectedItem() - 13]);
                    MenuScreen.textPanel.adjustSizeWH(140, 30);
                    MenuScreen.textPanel.refresh();
                }else{
                         MenuScreen.textPanel.display(g, x + 8, y + 145, -1, 30, true);
            }
            }
          }

          // Ids below 13 are drawn from the iconFrame sprite set with their name only. Higher ids
          // get a category icon, their name and a green price, which is right-aligned to its digit
          // count.
          if(bagSlots.getItem(value) < 13){
                 game.spriteSets.get(iconFrame).drawFrame(g,bagSlots.getItem(value), x + 8 + i * 20, y + 40 + j * 21, 0);

                g.setColor(0x00FFFFFF);
                BitmapFont.drawString(g,goodNameText[bagSlots.getItem(value)], x + 56 + i * 20, y + 40 + j * 21, 0);

            }else{
                 g.drawFrame(iconImage,ItemData.getCategory(bagSlots.getItem(value)) , 8+x + 10 + i * 20, y + 40  + 8 + j * 21, 3);

                  g.setColor(0x00FFFFFF);
                BitmapFont.drawString(g,goodNameText[bagSlots.getItem(value)], x + 56 + i * 20, y + 40 + j * 21, 0);
                g.setColor(0x0000FF00);
                BitmapFont.drawNumber(g,ItemData.getPrice(bagSlots.getItem(value)), x + 125 , y + 40 + j * 21,digitCount( ItemData.getPrice(bagSlots.getItem(value))), false);
            }


        } else if (type == 3) {

            if (flag) {
                 // The selection marker and description also appear while subState3 is 0, as long
                 // as mode2 is 1.
                 if (mode2 == 1 || subState3 != 0){

                         game.spriteSets.get(avatarSlot).drawFrame(g, 6 + (blinkTimer & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                     g.setColor(0x00FFFFFF);
                    if (MenuScreen.textPanel.isEmpty()) {
                        MenuScreen.textPanel.read(itemNames[shopPanel.getSelectedItem() - 13]);
                        MenuScreen.textPanel.adjustSizeWH(140, 30);
                        MenuScreen.textPanel.refresh();
                    }else{
                         MenuScreen.textPanel.display(g, x + 8, y + 145, -1, 30, true);
            }
                }


            }

            // Shop cells draw only a category icon and a name; unlike the bag and bank cells, they
            // show no price.
            g.drawFrame(iconImage,ItemData.getCategory(shopPanel.getItem(value)) , 8+x + 8 + i * 20, y + 40 + 8 + j * 21, 3);
                 g.setColor(0x00FFFFFF);
                 BitmapFont.drawString(g,goodNameText[shopPanel.getItem(value)], 8+x + 57 + i * 20, y + 40  + j * 21, 0);

        } else if (type == 4) {

            if (flag) {

                if (subState3 != 0) {

                    game.spriteSets.get(avatarSlot).drawFrame(g, 6 + (blinkTimer & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                    g.setColor(0x00FFFFFF);
                    if (MenuScreen.textPanel.isEmpty()) {
                        MenuScreen.textPanel.read(itemNames[bankPanel.getSelectedItem() - 13]);
                        MenuScreen.textPanel.adjustSizeWH(140, 30);
                        MenuScreen.textPanel.refresh();
                    }else{
                    MenuScreen.textPanel.display(g, x + 8, y + 145, -1, 30, true);
                    }
                }
            }

                // Every bank cell starts from frame 29 of the iconSetId set. Entries whose
                // spoilFlags entry is false get a bubble overlay and grey text.
                game.spriteSets.get(iconSetId).drawFrame(g, 29, x + 6 + i * 20, y + 41 + j * 21, 0);
            if (player.spoilFlags[value]) {
                g.setColor(0x00FFFFFF);
            } else {
                bubbleBar.draw(g, x + 6 + i * 20, y + 41 + j * 21, 18, 12);
                g.setColor(0x777977);
            }


            BitmapFont.drawString(g,goodNameText[bankPanel.getItem(value)], x + 35 + i * 20, y + 40 + j * 21, 0);
            // Between the name and the price, row 17 of attributeText is drawn as a fixed label.
            BitmapFont.drawString(g,attributeText[17], x + 98 + i * 20, y + 40 + j * 21, 0);


            BitmapFont.drawNumber(g,ItemData.getPrice(bankPanel.getItem(value)), x + 125, y + 40 + j * 21, digitCount(ItemData.getPrice(bankPanel.getItem(value))), false);



        }
    }

    /**
     * Reports whether the id equals the item held in any of the inventory's slots 2 to 5; the loop
     * bound is exclusive, so it checks four slots.
     */
    public boolean isPotionItem(int id) {
        for(int j=2;j<6;j++){
            if(inventory.getSlot((byte)j)==id){
                return true;
            }
        }
        return false;

    }
    /**
     * Dropping the array makes the six backdrop images collectable, and System.gc only asks the VM
     * to reclaim them. drawBackground copes with the null array afterwards.
     */
    public void releaseImages() {
        yuanImages = null;
        System.gc();
    }

    /**
     * Loads yuan0.dat through yuan5.dat, so every value in frameMap must fall between 0 and 5.
     */
    public void loadYuanImages() {
        yuanImages = new ImageSprite[6];
        for (int i = 0; i < yuanImages.length; i++) {
            yuanImages[i] = ImageSprite.loadDataImage("yuan" + i + ".dat");
        }
    }

    /**
     * Does nothing until ready is set. Despite their names, dy is the anchor's screen x and dy2 is
     * its screen y minus 15.
     */
    public void drawBackground(CanvasPainter g,int yuan){
        if (!ready) {
            return;
        }

        int dy = game.currentState.toScreenX(game.world.getX(game.currentLayer, game.currentMap));

        int dy2 = game.currentState.toScreenY(game.world.getY(game.currentLayer, game.currentMap))-15;

        int width = 0;
        int height= 0;
        int index;
        // Odd and even blinkTimer values pick column 1 or 0 of frameMap[yuan], which switches
        // between two images as the timer moves.
        if(blinkTimer%2==0){
            index=0;
        }else{
            index=1;
        }
        // Without images, width and height stay 0, so the dark fills below frame only the offset
        // margins around the anchor.
        if(yuanImages != null){

            // The image at frameMap[yuan][index] is drawn four times, once near each corner of the
            // anchor, each with its own anchor and mode argument.
            width = yuanImages[frameMap[yuan][index]].getWidth2();
            height = yuanImages[frameMap[yuan][index]].getHeight2();
            g.drawFrameAt(yuanImages[frameMap[yuan][index]], dy-offsetLeft, dy2-offsetTop, 40);

            g.drawFrameMode(yuanImages[frameMap[yuan][index]], dy+offsetRight, dy2-offsetTop, 36, 5);
            g.drawFrameMode(yuanImages[frameMap[yuan][index]], dy-offsetLeft, dy2+offsetBottom, 24, 6);
            g.drawFrameMode(yuanImages[frameMap[yuan][index]], dy+offsetRight, dy2+offsetBottom, 20, 3);
        }
            // Everything above, below, left and right of the framed area is then filled with dark
            // grey (20, 20, 20).
            g.setColorRgb(20, 20, 20);

            g.fillRect(0, 0, GameScene.SCREEN_WIDTH, dy2 - height-offsetTop);
            g.fillRect(0, dy2 + height + offsetBottom, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT-(dy2+height));

            g.fillRect(0, 0, dy-width-offsetLeft, GameScene.SCREEN_HEIGHT);
            g.fillRect(dy+width+offsetRight, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);

    }

     /**
      * Runs only once: it counts calls while neither busy nor paused, and on exactly the tenth it
      * measures margins from frameMap[3][1] and sets layoutDone. It therefore needs yuanImages
      * loaded and frameMap filled by that tenth call.
      */
     public void initLayout() {
        if (layoutDone) {
            return;
        }
        if (!busy && !paused) {
        	initTicks++;
        }
        if (initTicks == 10) {

            final int dy = game.currentState.toScreenX(game.world.getX(game.currentLayer, game.currentMap));

            int dy2 = game.currentState.toScreenY(game.world.getY(game.currentLayer, game.currentMap));

            int width = 0;
            int height= 0;

            width = yuanImages[frameMap[3][1]].getWidth2();
            height = yuanImages[frameMap[3][1]].getHeight2();
            marginTop=dy2-height;         //圖片與邊框之間的距離

            marginBottom=GameScene.SCREEN_HEIGHT-(dy2+height);
            marginLeft=dy-width;              //圖片與邊框之間的寬度
            marginRight=GameScene.SCREEN_WIDTH;
            layoutDone = true;
        }
    }

    public void drawImage(ImageSprite e1,CanvasPainter g,int  x,int y,int y1,int index){

         g.drawFrameMode(e1, x, y, y1, index);

    }
    /**
     * Clears particles, lz images and every EffectCache array and flag, so that initParticles and
     * the effect cache can load again from scratch.
     */
    public void reset(){

        particlesLoaded = false;

        particles = null;

        lzImages = null;

        EffectCache.frames = null;
        EffectCache.images = null;
        EffectCache.positions = null;
        EffectCache.states = null;
        EffectCache.loaded = false;

    }

 public void initParticles(byte select) {

        particlesLoaded = true;

        bossPhase = select;

        // Builds 20 swarms, each constructed with 10, 10, 0 and the selected phase, and then loads
        // the images lz0.dat to lz3.dat.
        particles = new SpriteSwarm[5 * 4];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new SpriteSwarm(10, 10, 0, bossPhase);

        }
        lzImages = new ImageSprite[4];
        for (int i = 0; i < lzImages.length; i++) {
            lzImages[i] = ImageSprite.loadDataImage("lz" + i + ".dat");
        }
    }

   /**
    * Needs initParticles to have run first. Each swarm's origin index is i * 12, so the 20 swarms
    * use 0, 12, ... 228, and all of them start with a life of 500.
    */
   public static  void spawnParticles(int dir, int minX, int minY) {
        for (int i = 0; i < particles.length; i++) {

            particles[i].setOrigin(i * 12, minX, minY);

            particles[i].setLife(500);

        }
    }

    private void drawParticle(CanvasPainter g, int i) {
        // A swarm keeps updating and rendering until its life falls to -maxLife or below; after
        // that it is skipped, and no memory is freed.
        if (particles[i].life > -particles[i].maxLife) {
             particles[i].update();
            particles[i].render(g);
        }
    }

    public void drawParticles(CanvasPainter g) {
        for (int i = 0; i < particles.length; i++) {
            drawParticle(g, i);
        }
    }

   // booleans are stored as 0 for true, 1 for false
   public static void saveGame() {

        // The record is sized up front by computeSaveSize, so every field written below must match
        // that sum; the main record ends with 13 bytes of single values.
        final int size = computeSaveSize();


        MenuScreen.store.beginWrite(saveName, size);


        // Stat indices 0 to 151 make 152 values, each written as a 4-byte int.
        for (int ii = 0; ii <= 151; ii++) {

            MenuScreen.store.writeInt(tileMap.getBuffer(WeaponController.playerId)[ii]);
        }
        for (int ii = 0; ii < locked.length; ii++) {

            MenuScreen.store.writeByte((byte) (locked[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < animating.length; ii++) {

            MenuScreen.store.writeByte((byte) (animating[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < done.length; ii++) {

            MenuScreen.store.writeByte((byte) (done[ii] ? 0 : 1));
        }

        // The rank values are stored as raw bytes rather than with the inverted boolean encoding.
        for (int ii = 0; ii < player.rank.length; ii++) {

            MenuScreen.store.writeByte(player.rank[ii]);
        }
        for (int ii = 0; ii < player.beastOwned.length; ii++) {

            MenuScreen.store.writeByte((byte) (player.beastOwned[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < player.spoilFlags.length; ii++) {

            MenuScreen.store.writeByte((byte) (player.spoilFlags[ii] ? 0 : 1));
        }

        for (int ii = 0; ii < bestScores.length; ii++) {

            MenuScreen.store.writeInt(bestScores[ii]);
        }


        MenuScreen.store.writeByte(currentWeapon);

        MenuScreen.store.writeInt(inventory.stamp);

        MenuScreen.store.writeByte((byte) (player.multiPuzzleState ? 0 : 1));
        MenuScreen.store.writeByte((byte) (player.multiChallengeMode ? 0 : 1));
        MenuScreen.store.writeByte((byte) (player.lightFlag ? 0 : 1));

        MenuScreen.store.writeByte((byte) (assetsReady ? 0 : 1));

        MenuScreen.store.writeInt(TokenCodes.counter);


        // The main record is closed before the two inventory records are written under their own
        // names.
        MenuScreen.store.close();


        inventory.saveSlots(saveName +"_Fast");
        inventory.save(saveName +"_ItemBag");
    }

    /**
     * Reads fields in the exact order saveGame wrote them. The arrays must already exist with the
     * same lengths as at save time, or every later field is read from the wrong offset.
     */
    public static void loadGame() {


        MenuScreen.store.beginRead(saveName );

        for (int ii = 0; ii <= 151; ii++) {
            // Stats are stored as ints but cast back to short, so values outside the short range
            // do not survive the round trip.
            tileMap.getBuffer(WeaponController.playerId)[ii] = (short) MenuScreen.store.readInt();
        }
        for (int ii = 0; ii < locked.length; ii++) {
            locked[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < animating.length; ii++) {
            animating[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < done.length; ii++) {
            done[ii] = MenuScreen.store.readByte() == 0;
        }

        for (int ii = 0; ii < player.rank.length; ii++) {
            player.rank[ii] = MenuScreen.store.readByte();
        }
        for (int ii = 0; ii < player.beastOwned.length; ii++) {
            player.beastOwned[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < player.spoilFlags.length; ii++) {
            player.spoilFlags[ii] = MenuScreen.store.readByte() == 0;
        }

        for (int ii = 0; ii < bestScores.length; ii++) {
            bestScores[ii] = MenuScreen.store.readInt();
        }

        currentWeapon = MenuScreen.store.readByte();

        inventory.stamp=MenuScreen.store.readInt();

        player.multiPuzzleState =MenuScreen.store.readByte()==0;
        player.multiChallengeMode = MenuScreen.store.readByte() == 0;
        player.lightFlag = MenuScreen.store.readByte() == 0;
        assetsReady=MenuScreen.store.readByte()==0;
        TokenCodes.counter=MenuScreen.store.readInt();



        MenuScreen.store.close();


        // The inventory is restored from its own two records only after the main record has been
        // closed.
        inventory.loadSlots(saveName +"_Fast");
        inventory.load(saveName +"_ItemBag");



    }

      /**
       * The size is 608 bytes for the stats, plus one byte per boolean and rank entry, 4 per best
       * score, then 1 + 4 + 4 + 4 = 13 for the single values that follow.
       */
      public static int computeSaveSize() {

        int count = 0;
        // 608: the 152 stat values at 4 bytes each
        final int size = 608
                + locked.length
                + animating.length
                + done.length
                + player.rank.length
                + player.beastOwned.length
                + player.spoilFlags.length
                + bestScores.length * 4
                + 1
                + 4
                + 4
                + 4;

        System.out.println("aLength:=============" + size);
        return size;
    }
      /**
       * Frame 30 of the iconSetId set is the backdrop. musicState then decides what goes on top: a
       * two-line blocking message with an overlay (-1), the HUD menu (0) or the loading view (1).
       */
      public static void drawStartScreen(CanvasPainter g) {

          game.spriteSets.get(iconSetId).drawFrame(g,30, 0, 0, 0);

        switch (musicState) {
            case -1:

                g.drawString("正版激活前", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
                g.drawString("无法开启", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT + 30, 33);

                GameScreen.drawOverlay(g, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                break;
            case 0:

                AppLoader.drawHud(g, nextMode, true);
                break;
            case 1:
                drawLoading(g);
                break;
            default:
                break;
        }
    }


    /**
     * Key handling for the start screen, keyed on musicState. Key 13 leaves through resetGame and
     * setupBonusStage, while key 12 in state 0 with a menu selection starts the engine on nextMode
     * and moves to state 1.
     */
    public static void handleKey6(int keyCode) {
        switch (musicState) {
            case -1:
                if (keyCode == 13) {
                    resetGame();
                    setupBonusStage();
                }
                    break;
            case 0:
                if (keyCode == 12) {

                    if (AppLoader.menu.hasSelection()) {
                        musicState = 1;
                        AppLoader.engine.start(nextMode, 0);
                    }
                } else {
                     if (keyCode == 13) {

                        if (nextMode == 0) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 1) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 2) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 8) {
                            // In mode 8 the order is reversed: the bonus stage is set up before
                            // resetGame. The cutscene flag is then cleared, input is reset if the
                            // player is uninitialised, and state 4 is forced.
                            setupBonusStage();
                            resetGame();
                            CommandExecutor.cutsceneActive = false;

                            if (!player.initialized) {
                                player.resetInput((byte)3);
                            }
                            cheatUsed=true;
                            reset2();
                            setState((byte) 4);
                             // Script 5 is started only when no scripts are pending or running, so
                             // a script that is already queued is not duplicated.
                             if(game.currentState.getPendingCount()==0&& game.currentState.getRunningCount()==0){
                                  game.currentState.startScript(game.currentState.actor,(byte)0,(byte)5, (short)5);
                             }

                        } else {
                            resetGame();
                            setupBonusStage();
                        }
                    }
                }
                break;
            case 1:
                // When handleKey5 reports true during loading, musicState goes back to 0 and the
                // menu returns.
                if (handleKey5(keyCode)) {
                    resetState();
                }
                break;
            default:
                break;
        }
    }

    public static void resetState() {
        musicState = 0;
    }

     /**
      * Clears the screen to black and sets the colour to white. Every subState falls to the
      * default branch, which draws the full-screen overlay.
      */
     public void drawIntro(CanvasPainter g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameScene.SCREEN_WIDTH,GameScene.SCREEN_HEIGHT);

        g.setColor(0x00ffffff);

        switch (subState) {



            default:

                GameScreen.drawOverlay(g, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);

                break;

        }

    }

    /**
     * Releasing key 13 clears waiting.
     */
    public void onKeyReleased(int keyCode)
    {
        if(keyCode==13){
            waiting=false;
        }
    }

    /**
     * Reads five flags in the order saveSms writes them, with 0 meaning true. Each flag then
     * alters stats or items as it is applied.
     */
    public static void loadSms(){

        MenuScreen.store.beginRead(saveName+"_SMS");

        hasKey=MenuScreen.store.readByte()==0;
        smsSecond=MenuScreen.store.readByte()==0;
        smsThird=MenuScreen.store.readByte()==0;
        smsFourth=MenuScreen.store.readByte()==0;
        forceAllowed=MenuScreen.store.readByte()==0;
        MenuScreen.store.close();
        // Items 31 and 32 are added every time this runs with hasKey set and sound off, so
        // repeated loads add them again.
        if(hasKey && !MenuScreen.soundOn){
            inventory.addItems((short)31, (short)1);
            inventory.addItems((short)32, (short)1);
        }
        if(smsSecond){
            tileMap.getBuffer(WeaponController.playerId)[150]=4;
        }
        // Beast 12 is granted only if it is not owned yet, so stat 141 is raised at most once
        // however often the flags are reloaded.
        if(smsThird){
            if(!player.beastOwned[12]){
                   player.beastOwned[12]=true;
                   tileMap.getBuffer(WeaponController.playerId)[141]++;
            }

        }
        if(smsFourth){
            tileMap.getBuffer(WeaponController.playerId)[151]=4;
        }
        if(forceAllowed){

        }
    }

    /**
     * Writes a fixed five-byte record, one byte per flag in loadSms order, with 0 for true and 1
     * for false.
     */
    public static void saveSms(){
         int size = 5;

         MenuScreen.store.beginWrite(saveName+"_SMS",size);
         MenuScreen.store.writeByte((byte) (hasKey  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsSecond  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsThird  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsFourth  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (forceAllowed  ? 0 : 1));
         MenuScreen.store.close();

    }
     public static void drawLoading(CanvasPainter painter)
    {
        AppLoader.engine.draw(painter);

        // The engine is switched to its idle state before applyStageBonus runs, so the bonus is
        // applied once per completed load and not on every frame afterwards.
        if(AppLoader.engine.state==AppLoader.engine.doneState)
        {
            AppLoader.engine.state=AppLoader.engine.idleState;
            applyStageBonus();
        }


    }
}
