/*
 * Holds a named set of Images read from a packed resource file, with a static palette table shared
 * by all sets. load reads a format byte and a pixel-depth byte, then either decodes 8-bit palette
 * indices itself or hands 24-bit data to loadImages; loadPalettedImages reads the same 8-bit
 * layout but replaces palette alpha. Each loader keeps the image array when its length matches the
 * stored count, builds only slots that are empty and selected by flags, clears loaded slots whose
 * flag is false, and skips the bytes of any image it does not build so the reader stays in step.
 */
package app.font;

import javax.microedition.lcdui.Image;

class ImageSet {
    String name = null;
    Image[] images;
    /**
     * Shared by every set; must be filled before 8-bit data is loaded, and each image selects one
     * row.
     */
    static int[][] palettes;

    /**
     * A set with no name matches nothing, not even a null argument.
     */
    final boolean hasName(String name) {
        if (this.name == null) {
            return false;
        }
        return this.name.equals(name);
    }

    /**
     * Calling release on an already released set does nothing.
     */
    final void release() {
        if (this.images != null) {
            for (int index = 0; index < this.images.length; ++index) {
                this.images[index] = null;
            }
            this.images = null;
        }
    }

    private static Image createImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Layout: a packed count, then per image a packed width and height followed by width * height
     * ints.
     */
    final void loadImages(ResourceReader reader, boolean[] flags) {
        boolean shouldLoad = true;
        short imageCount = reader.readPackedShort();
        // An array of the same length is kept, so images already built survive a reload.
        if (this.images == null) {
            this.images = new Image[imageCount];
        } else if (this.images.length != imageCount) {
            this.release();
            this.images = new Image[imageCount];
        }
        for (int index = 0; index < imageCount; ++index) {
            short width = reader.readPackedShort();
            short height = reader.readPackedShort();
            int pixelCount = width * height;
            // Once flags is given it needs an entry for every stored image; with null flags every
            // image is wanted.
            if (flags != null) {
                shouldLoad = flags[index];
            }
            if (this.images[index] == null && shouldLoad) {
                int[] pixels = new int[pixelCount];
                for (int pixelIndex = 0; pixelIndex < pixelCount; ++pixelIndex) {
                    pixels[pixelIndex] = reader.readInt();
                }
                this.images[index] = ImageSet.createImage(pixels, width, height);
                continue;
            }
            // A loaded image whose flag is now false is dropped; one already loaded and still
            // wanted is logged as skipped and kept.
            if (!shouldLoad && this.images[index] != null) {
                this.images[index] = null;
                Log.log(new StringBuffer("delete Image:").append(index).toString());
            } else {
                Log.log(new StringBuffer("skip Image:").append(index).toString());
            }
            // Four bytes per pixel, so a 10x10 image skips 400 bytes.
            reader.skipBytes(pixelCount << 2);
        }
    }

    final void loadPalettedImages(ResourceReader reader, boolean[] flags, int alpha) {
        boolean shouldLoad = true;
        short imageCount = reader.readPackedShort();
        if (this.images == null) {
            this.images = new Image[imageCount];
        } else if (this.images.length != imageCount) {
            this.release();
            this.images = new Image[imageCount];
        }
        for (int index = 0; index < imageCount; ++index) {
            short width = reader.readPackedShort();
            short height = reader.readPackedShort();
            int pixelCount = width * height;
            if (flags != null) {
                shouldLoad = flags[index];
            }
            if (this.images[index] == null && shouldLoad) {
                int[] pixels = new int[pixelCount];
                byte paletteIndex = reader.readByte();
                // The stored byte is halved to pick the palette, so bytes 4 and 5 both pick
                // palette 2.
                int paletteSelector = paletteIndex >> 1;
                for (int pixelIndex = 0; pixelIndex < pixelCount; ++pixelIndex) {
                    short colorIndex = reader.readUnsignedByte();
                    // An index past the palette's end is logged and the pixel stays 0, fully
                    // transparent.
                    if (colorIndex >= ImageSet.palettes[paletteSelector].length) {
                        System.out.println(new StringBuffer("error color ").append(colorIndex).append("/").append(ImageSet.palettes[paletteSelector].length).toString());
                        continue;
                    }
                    // Entries whose top byte is 0 leave the pixel transparent; others keep their
                    // RGB and take the given alpha, so 0xFF336699 with alpha 128 becomes
                    // 0x80336699.
                    if (ImageSet.palettes[paletteSelector][colorIndex] >> 24 != 0) {
                        pixels[pixelIndex] = ImageSet.palettes[paletteSelector][colorIndex] & 0xFFFFFF | alpha << 24;
                    }
                }
                this.images[index] = ImageSet.createImage(pixels, width, height);
                continue;
            }
            if (!shouldLoad && this.images[index] != null) {
                this.images[index] = null;
                Log.log(new StringBuffer("delete Image:").append(index).toString());
            }
            // One palette byte plus one byte per pixel.
            reader.skipBytes(pixelCount + 1);
        }
    }

    final void load(String path, boolean[] flags) {
        ResourceReader reader = new ResourceReader();
        reader.open(path);
        byte format = reader.readByte();
        byte pixelDepth = reader.readByte();
        // Other formats and depths read only the two header bytes and leave the images as they
        // were.
        if (format == 1) {
            if (pixelDepth == 8) {
                boolean shouldLoad = true;
                short imageCount = reader.readPackedShort();
                if (this.images == null) {
                    this.images = new Image[imageCount];
                } else if (this.images.length != imageCount) {
                    this.release();
                    this.images = new Image[imageCount];
                }
                for (int index = 0; index < imageCount; ++index) {
                    short width = reader.readPackedShort();
                    short height = reader.readPackedShort();
                    int pixelCount = width * height;
                    if (flags != null) {
                        shouldLoad = flags[index];
                    }
                    if (this.images[index] == null && shouldLoad) {
                        int[] pixels = new int[pixelCount];
                        byte paletteIndex = reader.readByte();
                        int paletteSelector = paletteIndex >> 1;
                        for (int pixelIndex = 0; pixelIndex < pixelCount; ++pixelIndex) {
                            short colorIndex = reader.readUnsignedByte();
                            if (colorIndex >= ImageSet.palettes[paletteSelector].length) {
                                System.out.println(new StringBuffer("error color ").append(colorIndex).append("/").append(ImageSet.palettes[paletteSelector].length).toString());
                                continue;
                            }
                            // Unlike loadPalettedImages, the palette value is copied with its own
                            // alpha.
                            pixels[pixelIndex] = ImageSet.palettes[paletteSelector][colorIndex];
                        }
                        this.images[index] = ImageSet.createImage(pixels, width, height);
                        continue;
                    }
                    if (!shouldLoad && this.images[index] != null) {
                        this.images[index] = null;
                        Log.log(new StringBuffer("delete Image:").append(index).toString());
                    }
                    reader.skipBytes(pixelCount + 1);
                }
            } else if (pixelDepth == 24) {
                this.loadImages(reader, flags);
            }
        }
        reader.close();
    }
}
