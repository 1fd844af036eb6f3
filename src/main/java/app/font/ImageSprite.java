/*
 * Loads frame images for a sprite from resources under /da/ and reports their sizes, with a static
 * palette table that loadPixels fills and freePixels clears. Static factories build a sprite
 * blank, from a plain image path, or from a .dat resource. loadImage reloads an existing instance
 * instead. loadDataImageDepth reads a two-byte header itself and hands the open reader on to the
 * inherited loaders. The frame accessors index the inherited images array, so they need a sprite
 * that holds images.
 */
package app.font;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageSprite extends ImageSet {
   public static void loadPixels(String fileName) {
      ResourceReader reader = new ResourceReader();
      reader.open(new StringBuffer("/da/").append(fileName).toString());
      // The file starts with a one-byte palette count; a count of zero leaves palettes as it was
      // and only closes the reader.
      short paletteCount = reader.readUnsignedByte();
      if(paletteCount > 0) {
         palettes = new int[paletteCount][];

         for(int i = 0; i < paletteCount; ++i) {
            short colorCount = reader.readUnsignedByte();
            // A stored count of 0 stands for 256, because one unsigned byte can hold at most 255.
            if(colorCount == 0) {
               colorCount = 256;
            }

            palettes[i] = new int[colorCount];

            for(int j = 0; j < colorCount; ++j) {
               short red = reader.readUnsignedByte();
               short green = reader.readUnsignedByte();
               short blue = reader.readUnsignedByte();
               int alpha = 255;
               // Magenta marks a transparent color.
               if((red & 248) == 248 && green == 0 && (blue & 248) == 248) {
                  alpha = 0;
               }

               // Packs ARGB into one int: 10,20,30 becomes 0xFF0A141E. 255,0,255 passes the mask
               // test (255 & 248 = 248) and becomes 0x00FF00FF.
               palettes[i][j] = alpha << 24 | red << 16 | green << 8 | blue;
            }
         }
      }

      reader.close();
   }

   public static void freePixels() {
      if(palettes != null) {
         for(int i = 0; i < palettes.length; ++i) {
            palettes[i] = null;
         }

         palettes = null;
      }

   }

   public final int getHeight2() {
      // Reports frame 0 only, so the sprite must hold at least one image.
      return this.images[0].getHeight();
   }

   public final int getWidth2() {
      return this.images[0].getWidth();
   }

   public final int getFrameHeight(int frame) {
      return this.images[frame].getHeight();
   }

   public final int getFrameWidth(int frame) {
      return this.images[frame].getWidth();
   }

   public final int getFrameCount() {
      return this.images.length;
   }

   public boolean tryLoad(String fileName) {
      // Loads nothing; it only returns what hasName says about the file name.
      return this.hasName(fileName);
   }

   public void release2() {
      Log.log(new StringBuffer("开始释放图片:").append(this.name).toString());
      this.name = null;
      this.release();
      Log.log("成功释放图片");
   }

   public void loadImage(String fileName, boolean[] options) {
      if(!this.hasName(fileName)) {
         this.name = null;
         this.name = fileName;
         // Names without .dat only record the name, and images stays as it was.
         if(fileName.indexOf(".dat") != -1) {
            this.load(new StringBuffer("/da/").append(fileName).toString(), options);
         }
      }

   }

   public static ImageSprite createBlankImage(int width, int height) {
      ImageSprite sprite = new ImageSprite();
      sprite.images = new Image[1];
      // Image.createImage(width, height) gives a mutable image that can be drawn on; the sprite
      // gets no name.
      sprite.images[0] = Image.createImage(width, height);
      return sprite;
   }

   public static ImageSprite loadDataImage(String fileName) {
      Log.log(new StringBuffer("se_loadImage:").append(fileName).toString());
      ImageSprite sprite = new ImageSprite();
      sprite.name = fileName;
      String path = new StringBuffer("/da/").append(fileName).toString();
      if(path.indexOf(".dat") != -1) {
         sprite.load(path, (boolean[])null);
      }

      return sprite;
   }

   public static ImageSprite loadDataImageDepth(String fileName, int palette) {
      Log.log(new StringBuffer("se_loadImage:").append(fileName).toString());
      ImageSprite sprite = new ImageSprite();
      sprite.name = fileName;
      String path = new StringBuffer("/da/").append(fileName).toString();
      if(path.indexOf(".dat") != -1) {
         ResourceReader reader = new ResourceReader();
         reader.open(path);
         // Header: format version, then bits per pixel.
         byte version = reader.readByte();
         byte depth = reader.readByte();
         // Only version 1 with depth 8 or 24 loads frames, and palette goes to loadPalettedImages
         // unchanged. Any other header returns a sprite with no images loaded here, and the reader
         // is still closed.
         if(version == 1) {
            if(depth == 8) {
               sprite.loadPalettedImages(reader, (boolean[])null, palette);
            } else if(depth == 24) {
               sprite.loadImages(reader, (boolean[])null);
            }
         }

         reader.close();
      }

      return sprite;
   }

   public static ImageSprite createImageFromFile(String fileName) throws IOException {
      ImageSprite sprite = new ImageSprite();
      sprite.name = fileName;
      sprite.images = new Image[1];
      // Unlike the other loaders, the path is used as given, without the /da/ prefix, and an
      // IOException from Image.createImage reaches the caller.
      sprite.images[0] = Image.createImage(fileName);
      return sprite;
   }
}
