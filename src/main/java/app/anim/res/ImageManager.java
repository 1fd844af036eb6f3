/*
 * Caches image sprites in a fixed array. A PooledIndexList hands out the slots, and a parallel
 * byte array holds each slot's option flags. loadImage reuses a slot whose sprite accepts the same
 * path or else takes a new slot. releaseImage and releaseAll free sprites and give their slots
 * back. initialize must run first, because every other method reads the arrays or the pool it
 * creates.
 */
package app.anim.res;

import app.collections.PooledIndexList;
import app.font.ImageSprite;
import app.font.Log;

public class ImageManager {
	private ImageSprite[] images;
	private byte[] flags;
	private PooledIndexList indexPool;

	public final ImageSprite getImage(int index) {
		return this.images[index];
	}

	/**
	 * Gives both arrays and the pool the same capacity, so any slot index the pool yields is valid
	 * in both arrays.
	 */
	public void initialize(short capacity) {
		this.images = new ImageSprite[capacity];
		this.flags = new byte[capacity];
		Log.log(new StringBuffer().append("图片管理器初始化:").append(capacity)
				.toString());
		this.indexPool = new PooledIndexList(capacity);
	}

	public void releaseAll() {
		Log.log(new StringBuffer().append("开始释放所有图片").toString());
		for (short i = this.indexPool.getHead(); i != this.indexPool.getTail(); i = this.indexPool
				.getNext(i)) {
			freeImage(i);
		}
		// The pool is reset only after the walk, because the walk follows the pool's links to
		// reach each occupied slot.
		this.indexPool.reset();
		Log.log(new StringBuffer().append("成功释放所有图片").toString());
	}

	public void destroy() {
		Log.log(new StringBuffer().append("开始销毁图片管理器").toString());
		// Sprites are released first because releaseAll still reads the images array and the pool,
		// which are nulled below.
		releaseAll();
		this.images = null;
		this.flags = null;
		this.indexPool.clear();
		this.indexPool = null;
		Log.log(new StringBuffer().append("成功销毁图片管理器").toString());
	}

	public short loadImage(String path, byte options) {
		// look for a slot that already holds this image
		short slot = this.indexPool.getHead();
		while (true) {
			if (slot == this.indexPool.getTail()) {
				slot = this.indexPool.getTail();
				break;
			}
			if ((this.images[slot] != null)
					&& (this.images[slot].tryLoad(path))) {
				break;
			}
			slot = this.indexPool.getNext(slot);
		}
		// Reaching the tail means no sprite matched, and a tail value from takeFromEnd means no
		// free slot, which is reported as -1.
		if (slot == this.indexPool.getTail()) {
			slot = this.indexPool.takeFromEnd((byte) 1);
			if (slot == this.indexPool.getTail()) {
				Log.log(new StringBuffer().append("图片管理器满了:").append(path)
						.toString());
				return (short) -1;
			}
			Log.log(new StringBuffer().append("添加图片:").append(path).toString());
			this.images[slot] = ImageSprite.loadDataImage(path);
			this.flags[slot] = options;
		} else {
			// A repeat request keeps the existing sprite and merges the new options into the
			// slot's stored flags.
			this.flags[slot] = GameScene.combineFlags(this.flags[slot], options);
			Log.log(new StringBuffer().append("图片已存:").append(path).toString());
		}
		return slot;
	}

	public byte getFlags(short index) {
		return this.flags[index];
	}

	public void releaseImage(short index) {
		freeImage(index);
		this.indexPool.release(index);
	}

	private void freeImage(int index) {
		if (this.images[index] != null) {
			this.images[index].release2();
			this.images[index] = null;
		}
	}

	// GameState calls this by its own name.
	public final ImageSprite getTileSet(short index) { return getImage(index); }
}
