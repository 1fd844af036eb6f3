/*
 * Loads per-object data and per-scene placements, and links sprites in a SpriteLayerManager to
 * slots in a pool of TileSprite objects. loadAi reads /ai/ai.dat into objects, with objectIndexes
 * mapping each id read from the file to its position in objects. loadScene then walks each
 * tile-map layer and gives every sprite matched by the scene file a slot from spriteManager, which
 * addSprite fills. The getSprite accessors find a sprite's object through its resource index and
 * objectIndexes. loadAi must run before loadScene, addSprite, clearLayers and unload, which use
 * spriteManager and layers.
 */
import java.io.IOException;

import app.anim.res.SpriteLayerManager;
import app.collections.PooledIndexList;
import app.font.ResourceReader;

public class SceneLoader {

    public short[] objectIndexes;
    public LevelHeader[] objects;
    public TileSprite[] layers;
    public PooledIndexList spriteManager;
    SpriteLayerManager tileMap;

    public SceneLoader(SpriteLayerManager tileMap) {
        this.tileMap = tileMap;
    }

    public void loadAi(short layerCount) throws IOException {
        ResourceReader reader = new ResourceReader();
        reader.open("/ai/ai.dat");
        short count = reader.readPackedShort();
        // The table is sized by the first count, so every id read below must be under it; ids that
        // no entry names keep 0 and resolve to objects[0].
        objectIndexes = new short[count];
        short objectTotal = reader.readPackedShort();
        objects = new LevelHeader[objectTotal];
        System.out.println(new StringBuffer().append("aiObject: ").append(objectTotal).append("/").append(count).toString());
        for (short b = 0; b < objectTotal; b++) {
            short index = reader.readUnsignedShort();
            objects[b] = new LevelHeader();
            objects[b].readFrom(reader);
            objectIndexes[index] = b;
            System.out.println(new StringBuffer().append("aiObjectIndex:").append(index).append(",").append(b).toString());
        }
        reader.close();
        // The pool and the layers array share the same size, so a slot taken from the pool indexes
        // layers directly.
        spriteManager = new PooledIndexList(layerCount);
        layers = new TileSprite[layerCount];
    }

    public void unload() {
        objectIndexes = null;
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].releaseEntries();
                    objects[i] = null;
                }
            }
            objects = null;
        }
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i] = null;
                }
            }
            layers = null;
        }
        // spriteManager is used here without a null check, so unload needs loadAi to have run
        // since the previous unload.
        spriteManager.reset();
        spriteManager = null;
    }

    public void loadScene(int sceneId, int subId) throws IOException {
        ResourceReader reader = new ResourceReader();
        // For sceneId 2 and subId 1 the path is /ai/scene_2_1.dat.
        reader.open(new StringBuffer().append("/ai/scene_").append(sceneId).append("_").append(subId).append(".dat").toString());
        for (byte b = 0; b < tileMap.getLayerCount(); b++) {
            short count = reader.readPackedShort();
            System.out.println(new StringBuffer().append("LayerAiCount:").append(b).append(",").append(count).toString());
            // A layer whose count is 0 is skipped, and its sprites keep their earlier target ids.
            if (count > 0) {
                short sprite = tileMap.getFirstSprite(b);
                short index = 0;
                for (; sprite != tileMap.getEndSprite(b); sprite = tileMap.getNextSprite(b, sprite)) {
                    // each sprite position is compared with the next index read from the file
                    if (index == reader.readUnsignedShort()) {
                        System.out.println(new StringBuffer().append("tLayerId:").append(b).append(" tIndex:").
                                append(sprite).append(" tj:").append(index).toString());
                        loadLayerSprite(b, sprite, (short) tileMap.getResourceIndex(b, sprite), reader);
                    } else {
                        // Sprites without a record get target id -1.
                        tileMap.setTargetId(b, sprite, (short) -1);
                    }
                    index++;
                }
            }
        }
        reader.close();
    }

    /**
     * Drops every TileSprite and empties the pool but keeps the object data, so loadScene can run
     * again without loadAi.
     */
    public void clearLayers() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i] = null;
                }
            }
        }
        spriteManager.reset();
        System.out.println(new StringBuffer().append("=================================================tIndex====").append(spriteManager.getCount()).toString());
    }

    private void loadLayerSprite(byte layer, short spriteIndex, short resourceIndex, ResourceReader reader) throws IOException {
        // Java evaluates arguments left to right, so the record is read in order: a byte, four
        // ints, then two bytes, after the position is taken from the tile map.
        addSprite(layer, spriteIndex, resourceIndex, tileMap.getX(layer, spriteIndex), tileMap.getY(layer, spriteIndex),
                reader.readByte(), reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte());
    }

    /**
     * The slot number taken from the pool becomes the sprite's target id, so removeSprite can find
     * it again.
     */
    public void addSprite(byte layer, int layerSprite, short objectId, int x, int y, byte mode, int areaX, int areaY, int areaWidth, int areaHeight, byte state, byte slot) {
        short spriteIndex = spriteManager.takeFromEnd((byte) 1);
        System.out.println(new StringBuffer().append("aisprite:").append(spriteIndex).append(" layer:").append(layer).append(" spriteindex:").append(spriteIndex).append(",objid:").append(objectId).toString());
        // link the layer sprite to the newly taken slot
        tileMap.setTargetId(layer, (short) layerSprite, spriteIndex);
        // A TileSprite left in a slot by an earlier removeSprite is set up again rather than
        // replaced.
        if (layers[spriteIndex] == null) {
            layers[spriteIndex] = new TileSprite(this);
        }
        layers[spriteIndex].setup(objectId, x, y, mode, areaX, areaY, areaWidth, areaHeight, state, slot);
    }

    public void removeSprite(byte layer, int spriteIndex) {
        // Returns the slot named by the sprite's target id to the pool; the TileSprite and the
        // target id stay in place.
        spriteManager.release(tileMap.getTargetId(layer, (short) spriteIndex));
    }

    public final int getSpriteX(byte layer, int spriteIndex) {
        // Tile x plus the object's offsetX: tile x 100 and offsetX 4 give 104.
        return tileMap.getX(layer, (short) spriteIndex) + objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].offsetX;
    }

    public final int getSpriteY(byte layer, int spriteIndex) {
        // Adds the object's rectWidth to getSpriteX: with the numbers above and rectWidth 20 this
        // gives 124.
        return getSpriteX(layer, spriteIndex) + objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].rectWidth;
    }

    public final int getSpriteWidth(byte layer, int spriteIndex) {
        // Tile y minus the object's offsetY.
        return tileMap.getY(layer, (short) spriteIndex) - objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].offsetY;
    }

    public final int getSpriteHeight(byte layer, int spriteIndex) {
        // Adds the object's rectHeight to getSpriteWidth.
        return getSpriteWidth(layer, spriteIndex) + objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].rectHeight;
    }

    public final int getSpriteFrameWidth(byte layer, int spriteIndex) {
        return objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].rectWidth;
    }

    public final int getSpriteFrameHeight(byte layer, int spriteIndex) {
        return objects[objectIndexes[tileMap.getResourceIndex(layer, (short) spriteIndex)]].rectHeight;
    }
}
