package app.ui;

import app.font.CanvasPainter;

/**
 * Callbacks of UiScreen.draw, one per kind of panel element, made in the order the elements are
 * stored. x and y are screen positions: the panel's origin plus the element's offset.
 */
public interface Listener {

    /**
     * A sprite element, called after its frame is drawn. bank is the scene's sprite-bank handle,
     * width and height are the frame's size, and panelX, panelY and mode are the arguments given
     * to draw.
     */
    public void onSaladReady(CanvasPainter painter, int panelId, int elementId, int bank, int frame, int x,
            int y, int panelX, int panelY, int width, int height, int transform, int mode);

    /**
     * An image element: the listener paints its own picture there.
     */
    public void paintSaladRow(CanvasPainter painter, int elementId, int x, int y);

    /**
     * A text element: the listener learns where its text goes. Nothing is painted here.
     */
    public void onEvent(int elementId, int x, int y);

    /**
     * A base element: the listener paints what lies under the panel.
     */
    public void drawPower(CanvasPainter painter);
}
