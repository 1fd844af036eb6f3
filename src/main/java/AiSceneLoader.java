/*
 * Loads AI object definitions once from /ai/ai.dat, then for each scene file binds sprite slots to
 * objects on the tile map layers. loadAiData must run first: it builds the type tables and creates
 * the slot pool and sprite array that loadScene, addSprite, setSpriteState, clearSprites and
 * unload use. loadScene walks each layer's objects in order and, for each object it picks, reads a
 * fixed record that addSprite turns into an initialized AiSprite. The getLayer methods look up an
 * object's type through aiObjectIndexMap into aiObjects and combine that definition's offsets and
 * sizes with the object's position.
 */
import java.io.IOException;

import lib.core.pool.IndexPool;
import lib.core.scene.ViewState;
import lib.core.util.DataReader;

public class AiSceneLoader
{
   ViewState tileMap;
   public IndexPool spriteBank;
   public AiSprite[] aiSprites;
   public LevelConfig[] aiObjects;
   /**
    * Indexed by the object type stored on the tile map, each entry holds a position in aiObjects;
    * entries that ai.dat never writes stay 0, so those types resolve to aiObjects[0].
    */
   public short[] aiObjectIndexMap;

   public AiSceneLoader(ViewState spriteLayers)
   {
      this.tileMap = spriteLayers;
   }

   public void loadAiData(short maxSpritesLayer) throws IOException
   {
      DataReader loader = new DataReader();
      loader.open("/ai/ai.dat");
      // The first short sizes the type map and the second counts the definition records that
      // follow. Each record is an index into that map, then a LevelConfig body, read in that
      // order. An index at or past aiTotal throws ArrayIndexOutOfBoundsException.
      short aiTotal = loader.readShort();
      this.aiObjectIndexMap = new short[aiTotal];
      short aiTypes = loader.readShort();
      this.aiObjects = new LevelConfig[aiTypes];
      System.out.println(new StringBuffer().append("aiObject: ").append(aiTypes).append("/").append(aiTotal).toString());

      for (short loop = 0; loop < aiTypes; ++loop)
      {
         short spriteIndex = loader.readIndex();
         this.aiObjects[loop] = new LevelConfig();
         this.aiObjects[loop].load(loader);
         this.aiObjectIndexMap[spriteIndex] = loop;
         System.out.println(new StringBuffer().append("aiObjectIndex:").append(spriteIndex).append(",").append(loop).toString());
      }

      loader.close();
      loader = null;
      // Pool and sprite array share one capacity, so a slot number from the pool can index
      // aiSprites directly.
      this.spriteBank = new IndexPool(maxSpritesLayer);
      this.aiSprites = new AiSprite[maxSpritesLayer];
   }

   public void unload()
   {
      this.aiObjectIndexMap = null;
      int loop;
      if (this.aiObjects != null)
      {
         for (loop = 0; loop < this.aiObjects.length; ++loop)
         {
            if (this.aiObjects[loop] != null)
            {
               this.aiObjects[loop].release();
               this.aiObjects[loop] = null;
            }
         }

         this.aiObjects = null;
      }

      if (this.aiSprites != null)
      {
         for (loop = 0; loop < this.aiSprites.length; ++loop)
         {
            if (this.aiSprites[loop] != null)
            {
               this.aiSprites[loop] = null;
            }
         }

         this.aiSprites = null;
      }

      // spriteBank is created only by loadAiData, so unload and clearSprites need that call to
      // have run first.
      this.spriteBank.reset();
      this.spriteBank = null;
   }

   public void loadScene(int layerAiCount, int loadaiType) throws IOException
   {
      DataReader thisciIOHelper = new DataReader();
      // For example, loadScene(2, 5) opens /ai/scene_2_5.dat.
      String ai_scene = "/ai/scene_" + layerAiCount + "_" + loadaiType + ".dat";
      thisciIOHelper.open(ai_scene);

      for (byte layerId = 0; layerId < this.tileMap.getLayerCount(); ++layerId)
      {
         // This count is only tested for being above zero. A layer with zero or less reads nothing
         // more and leaves its objects' sprite indexes as they were.
         short loop = thisciIOHelper.readShort();
         System.out.println(new StringBuffer().append("LayerAiCount:").append(layerId).append(",").append(loop).toString());
         if (loop > 0)
         {
            short aiIndex = this.tileMap.getFirstObject(layerId);
            short j = 0;

            // walk the layer's objects; those whose position matches the next index read get an AI sprite
            while (aiIndex != this.tileMap.getEndObject(layerId))
            {
               // One index is read for every object, whether or not it matches. So for a layer
               // with a positive count, the file holds an index per object, and a full record
               // follows each one that matches.
               if (j == thisciIOHelper.readIndex())
               {
                  System.out.println(new StringBuffer().append("tLayerId:").append(layerId).append(" tIndex:").append(aiIndex).append(" tj:").append(j).toString());
                  this.loadLayerObject(layerId, aiIndex, (short) this.tileMap.getObjectType(layerId, aiIndex), thisciIOHelper);
               }
               else
               {
                  this.tileMap.setSpriteIndex(layerId, aiIndex, (short) -1);
               }

               aiIndex = this.tileMap.getNextObject(layerId, aiIndex);
               ++j;
            }
         }
      }

      thisciIOHelper.close();
      thisciIOHelper = null;
   }

   /**
    * Drops the sprite instances and frees every slot but keeps the definitions, so another
    * loadScene can follow without reloading ai.dat.
    */
   public void clearSprites()
   {
      if (this.aiSprites != null)
      {
         for (int loop = 0; loop < this.aiSprites.length; ++loop)
         {
            if (this.aiSprites[loop] != null)
            {
               this.aiSprites[loop] = null;
            }
         }
      }

      this.spriteBank.reset();
      System.out.println(new StringBuffer().append("=================================================tIndex====").append(this.spriteBank.getCount()).toString());
   }

   private void loadLayerObject(byte layerId, short aiIndex, short aiObjectID, DataReader thisciIOHelper) throws IOException
   {
      // Java evaluates arguments left to right, so the stream is read as a byte, four ints, a byte
      // and a byte; reordering these arguments changes the file format.
      this.addSprite(layerId, aiIndex, aiObjectID, this.tileMap.getObjectX(layerId, aiIndex), this.tileMap.getObjectY(layerId, aiIndex), thisciIOHelper.readByte(), thisciIOHelper.readInt(), thisciIOHelper.readInt(), thisciIOHelper.readInt(), thisciIOHelper.readInt(), thisciIOHelper.readByte(), thisciIOHelper.readByte());
   }

   public void addSprite(byte layerId, int aiIndex, short aiObjectID, int x, int y, byte dir, int nAiSpriteState, int anim, int gary, int halt, byte anim2, byte hp)
   {
      short aiSpriteIndex = this.spriteBank.allocate((byte) 1);
      System.out.println(new StringBuffer().append("aisprite:").append(aiSpriteIndex).append(" layer:").append(layerId).append(" spriteindex:").append(aiSpriteIndex).append(",objid:").append(aiObjectID).toString());
      // Storing the slot on the tile object is what lets setSpriteState find and release it later.
      this.tileMap.setSpriteIndex(layerId, (short) aiIndex, aiSpriteIndex);
      if (this.aiSprites[aiSpriteIndex] == null)
      {
         this.aiSprites[aiSpriteIndex] = new AiSprite(this);
      }

      this.aiSprites[aiSpriteIndex].init(aiObjectID, x, y, dir, nAiSpriteState, anim, gary, halt, anim2, hp);
   }

   public void setSpriteState(byte layerId, int aiIndex)
   {
      this.spriteBank.release(this.tileMap.getSpriteIndex(layerId, (short) aiIndex));
   }

   public final int getLayerX(byte layerId, int aiIndex)
   {
      // The result is object X plus the type's offsetX. getLayerY adds the width to that,
      // getLayerWidth is object Y minus offsetY, and getLayerHeight adds the height to that. For
      // an object at (100, 50) with offsetX 4, width 20, offsetY 30 and height 40, the four
      // methods return 104, 124, 20 and 60.
      return this.tileMap.getObjectX(layerId, (short) aiIndex) + this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].offsetX;
   }

   public final int getLayerY(byte layerId, int aiIndex)
   {
      return this.getLayerX(layerId, aiIndex) + this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].width;
   }

   public final int getLayerWidth(byte layerId, int aiIndex)
   {
      return this.tileMap.getObjectY(layerId, (short) aiIndex) - this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].offsetY;
   }

   public final int getLayerHeight(byte layerId, int aiIndex)
   {
      return this.getLayerWidth(layerId, aiIndex) + this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].height;
   }

   public final int getLayerOriginY(byte layerId, int aiIndex)
   {
      return this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].width;
   }

   public final int getLayerOriginX(byte layerId, int aiIndex)
   {
      return this.aiObjects[this.aiObjectIndexMap[this.tileMap.getObjectType(layerId, (short) aiIndex)]].height;
   }
}
