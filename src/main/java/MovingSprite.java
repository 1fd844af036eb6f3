/*
 * Keeps a sprite's position, per-step offset and remaining steps; advance moves it, and draw
 * paints GameState.lzImages[imageIndex] only while steps remain.
 */
import app.font.CanvasPainter;

public class MovingSprite {

  int posX;
  int posY;
  int stepsLeft;
  int dx;
  int dy;
  int flagUnused;
  int speed;
  int spareA;
  int spareB;
  int spareC;
  int spareD;
  int imageIndex;

  public MovingSprite(int imageIndex, int speed) {
    this.imageIndex = imageIndex;
    this.speed = speed;
  }

  /* Moves the sprite by one step. Returns false once no steps are left. */
  public boolean advance() {
    // Decrementing first means stepsLeft 3 gives two moves; the third call returns false without
    // moving.
    stepsLeft--;
    if (stepsLeft <= 0) {
      return false;
    }
    posX += dx;
    posY += dy;
    return true;
  }

  public void setImageIndex(int imageIndex) {
    this.imageIndex = imageIndex;
  }

  public void draw(CanvasPainter canvas) {
    if (stepsLeft <= 0) {
      return;
    }
    canvas.drawFrameAt(GameState.lzImages[imageIndex], posX, posY, 3);
  }
}
