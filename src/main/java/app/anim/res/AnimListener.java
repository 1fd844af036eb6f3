/*
 * Callback contract for scene changes: canLeave and canEnter answer whether onExit and onEnter may
 * proceed, and onPaintStart and onPaintEnd bracket painting.
 */
package app.anim.res;

import app.font.CanvasPainter;

/**
 * 当动画上下文状态改变时通知外观
 *
 */
public interface AnimListener {

    //onExit and onEnter 方法的预处理
    boolean canLeave(byte outType, short outId);
    boolean canEnter(byte inType, short inId);

    
    //以下动画帧开始、完成
    void onPaintStart(CanvasPainter g, byte inType, short inId);
    void onPaintEnd(CanvasPainter g,  byte currentType, short currentId);

    void onTransition(byte fromType, short fromId, byte toType, short toId);
    void onEnter(byte currentType, short currentId);
    void onExit(byte outType,short outId);
}
