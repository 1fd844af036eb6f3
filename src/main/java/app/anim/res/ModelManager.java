/*
 * Caches ModelData objects by name in pooled slots, mirroring the image cache's slot scheme.
 * loadModel reuses a slot with the same name, merging option flags, or else loads the file into a
 * new slot. releaseUnused frees only models whose flags are not 1, while releaseAll frees every
 * model. Each loop calls the engine's flushLoad(1) once per visited slot.
 */
package app.anim.res;

import java.io.IOException;
import app.collections.PooledIndexList;
import app.font.Log;

public class ModelManager {
	ModelData[] models;
	private PooledIndexList indexPool;
	private GameScene engine;

	public ModelManager(GameScene engine) {
		this.engine = engine;
	}

	protected final ModelData getModel(int index) {
		return this.models[index];
	}

	public void initialize(short capacity) {
		this.models = new ModelData[capacity];
		Log.log(new StringBuffer().append("模型管理器初始化:").append(capacity)
				.toString());
		this.indexPool = new PooledIndexList(capacity);
	}

	public void releaseUnused() {
		Log.log(new StringBuffer().append("开始释放非常驻模型").toString());
		for (short i = this.indexPool.getHead(); i != this.indexPool.getTail(); i = this.indexPool
				.getNext(i)) {
			this.engine.flushLoad(1);
			// A model whose flags are exactly 1 stays loaded.
			if ((this.models[i] != null) && (this.models[i].flags != 1)) {
				// The walk continues from the index that releaseModel returns and then advances
				// with getNext.
				i = releaseModel(i);
			}
		}
		Log.log(new StringBuffer().append("成功释放非常驻模型").toString());
	}

	public void releaseAll() {
		Log.log(new StringBuffer().append("开始释放所有模型").toString());
		for (short i = this.indexPool.getHead(); i != this.indexPool.getTail(); i = this.indexPool
				.getNext(i)) {
			this.engine.flushLoad(1);
			freeModel(i);
		}
		this.indexPool.reset();
		Log.log(new StringBuffer().append("成功释放所有模型").toString());
	}

	public void destroy() {
		Log.log(new StringBuffer().append("开始销毁模型管理器").toString());
		releaseAll();
		this.models = null;
		this.indexPool.clear();
		this.indexPool = null;
		Log.log(new StringBuffer().append("成功销毁模型管理器").toString());
	}

	public short loadModel(String path, byte options) throws IOException {
		// look for a slot that already holds this model
		short slot = this.indexPool.getHead();
		while (true) {
			if (slot == this.indexPool.getTail()) {
				slot = this.indexPool.getTail();
				break;
			}
			if ((this.models[slot] != null)
					&& (path.equals(this.models[slot].name))) {
				break;
			}
			slot = this.indexPool.getNext(slot);
		}
		if (slot == this.indexPool.getTail()) {
			slot = this.indexPool.takeFromEnd((byte) 1);
			if (slot == this.indexPool.getTail()) {
				Log.log(new StringBuffer().append("模型管理器满了:").append(path)
						.toString());
				return (short) -1;
			}
			Log.log(new StringBuffer().append("        加载模型:").append(path)
					.toString());
			this.models[slot] = new ModelData(this.engine);
			this.engine.flushLoad(1);
			try {
				// The slot index is passed to load as its count argument.
				this.models[slot].load(path, slot, options);
			} catch (IOException e) {
				// On a failed load, the partly filled model is reset and its slot returned to the
				// pool before the error propagates.
				releaseModel(slot);
				throw e;
			}
		} else {
			ModelData model = this.models[slot];
			model.flags = GameScene.combineFlags(model.flags, options);
			Log.log(new StringBuffer().append("        已经存在Ani资源:").append(path)
					.toString());
		}
		return slot;
	}

	public byte getFlags(short index) {
		// The index must name an occupied slot, because the flags are read from the model object
		// itself.
		return this.models[index].flags;
	}

	public short releaseModel(short index) {
		freeModel(index);
		return this.indexPool.release(index);
	}

	private void freeModel(int index) {
		if (this.models[index] != null) {
			Log.log(new StringBuffer().append("开始释放模型:")
					.append(this.models[index].name).toString());
			this.models[index].reset();
			this.models[index] = null;
			Log.log(new StringBuffer().append("成功释放模型").toString());
		}
	}
}
