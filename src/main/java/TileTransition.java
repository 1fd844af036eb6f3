/*
 * Paints a tile transition in the colour held by color, with one grid per screen quadrant whose
 * tile size is set by step. The constructor fits the grid to the half-width and half-height.
 * stepForward and stepBack move step between 0 and totalSteps and report when an end is reached.
 * draw shrinks tiles toward the outer corners and drawMirrored toward the centre, and both reset
 * the clip to the full screen.
 */
import app.font.CanvasPainter;

public class TileTransition {

  int width;
  int height;
  int columns;
  int halfHeight;
  int offsetX;
  int offsetY;
  int rows;
  int halfWidth;
  int totalSteps;
  int step;
  boolean done;
  byte tileSize;
  byte stepSize;
  int color = 0;

  public TileTransition(int width, int height) {
    this.width = width;
    this.height = height;
    this.halfWidth = width >> 1; /* divide by 2 to halve the width */
    this.halfHeight = height >> 1; /* divide by 2 to halve the height */

    // Larger half-widths take larger tiles, and only above 200 does stepSize become 2, doubling
    // each step's change. A 240-wide screen has halfWidth 120 and gets 16-pixel tiles.
    if (this.halfWidth > 200) {
      this.tileSize = 32;
      this.stepSize = 2;
    } else if (this.halfWidth > 100) {
      this.tileSize = 16;
      this.stepSize = 1;
    } else if (this.halfWidth > 80) {
      this.tileSize = 12;
      this.stepSize = 1;
    } else {
      this.tileSize = 8;
      this.stepSize = 1;
    }

    // Rounds columns up and stores the overhang: 120 % 16 is 8, so columns is 8 and offsetX is 8.
    // The left quadrant's grid then starts 8 pixels off-screen, so its last column ends exactly at
    // halfWidth.
    if (this.halfWidth % this.tileSize == 0) {
      this.columns = this.halfWidth / this.tileSize;
      this.offsetX = 0;
    } else {
      this.columns = this.halfWidth / this.tileSize + 1;
      this.offsetX = this.tileSize - this.halfWidth % this.tileSize;
    }

    // Rows work the same way; halfHeight 160 divides evenly, giving 10 rows and offsetY 0.
    if (this.halfHeight % this.tileSize == 0) {
      this.rows = this.halfHeight / this.tileSize;
      this.offsetY = 0;
    } else {
      this.rows = this.halfHeight / this.tileSize + 1;
      this.offsetY = this.tileSize - this.halfHeight % this.tileSize;
    }

    // Each tile's size is tileSize plus the cell's row and column distance, minus step, so at
    // totalSteps every size is below zero. With the figures above this is 16 + 8 + 10 = 34.
    this.totalSteps = this.tileSize + this.columns + this.rows;
    this.step = 0;
    this.done = false;
  }

  /*
   * Draws the square tiles for the current step of the transition.
   */
  public void draw(CanvasPainter canvas) {
    canvas.setColor(this.color);
    // Per-quadrant clips stop tiles, which overlap their neighbours while larger than tileSize,
    // from crossing the centre lines.
    canvas.setClip(0, 0, this.halfWidth, this.halfHeight);

    /* Top-left quadrant */
    for (int row = this.rows - 1; row >= 0; row--) {
      for (int col = this.columns - 1; col >= 0; col--) {
        // Position is fixed and size is largest far from the centre, so tiles shrink toward their
        // top-left corner. At step 0 the cell nearest the centre is tileSize + 1 wide.
        canvas.fillRect(
            col * this.tileSize - this.offsetX,
            row * this.tileSize - this.offsetY,
            this.tileSize - (row - this.rows) - (col - this.columns) - this.step - 1,
            this.tileSize - (row - this.rows) - (col - this.columns) - this.step - 1);
      }
    }

    canvas.setClip(this.halfWidth, 0, this.halfWidth, this.halfHeight);

    /* Top-right quadrant */
    for (int row = this.rows - 1; row >= 0; row--) {
      for (int col = 0; col <= this.columns - 1; col++) {
        // x rises as size falls, keeping each right edge at (col + 1) * tileSize + halfWidth.
        // Surplus columns fall past the clip, so no offsetX is used.
        canvas.fillRect(
            col * this.tileSize + this.halfWidth + (row - this.rows) - col + this.step,
            row * this.tileSize - this.offsetY,
            this.tileSize - (row - this.rows) + col - this.step,
            this.tileSize - (row - this.rows) + col - this.step);
      }
    }

    canvas.setClip(0, this.halfHeight, this.halfWidth, this.halfHeight);

    /* Bottom-left quadrant */
    for (int row = 0; row <= this.rows - 1; row++) {
      for (int col = this.columns - 1; col >= 0; col--) {
        // y and size move together, so each bottom edge stays fixed.
        canvas.fillRect(
            col * this.tileSize - this.offsetX,
            row * this.tileSize + this.halfHeight - row + (col - this.columns) + this.step,
            this.tileSize + row - (col - this.columns) - this.step,
            this.tileSize + row - (col - this.columns) - this.step);
      }
    }

    canvas.setClip(this.halfWidth, this.halfHeight, this.halfWidth, this.halfHeight);

    /* Bottom-right quadrant */
    for (int row = 0; row <= this.rows - 1; row++) {
      for (int col = 0; col <= this.columns - 1; col++) {
        canvas.fillRect(
            col * this.tileSize + this.halfWidth - row - col + this.step - 1,
            row * this.tileSize + this.halfHeight - row - col + this.step - 1,
            this.tileSize + row + col - this.step + 1,
            this.tileSize + row + col - this.step + 1);
      }
    }

    /* Restore full-screen clipping */
    canvas.setClip(0, 0, this.width, this.height);
  }

  /*
   * Advances the animation by one step (the tiles get smaller).
   * Returns true when the step has reached its maximum.
   */
  public boolean stepForward() {
    // With stepSize 2 and totalSteps 67, the 34th call reaches 68 and is clamped to 67, so later
    // calls change nothing.
    this.step += this.stepSize;
    if (this.step >= this.totalSteps) {
      this.step = this.totalSteps;
      return true;
    }
    return false;
  }

  /*
   * Moves the animation back by one step (the tiles get larger).
   * Returns true when the step has reached zero.
   */
  public boolean stepBack() {
    this.step -= this.stepSize;
    if (this.step <= 0) {
      this.step = 0;
      return true;
    }
    return false;
  }

  /*
   * Draws the tile pattern anchored at the screen center instead of the corners.
   */
  public void drawMirrored(CanvasPainter canvas) {
    canvas.setColor(this.color);
    canvas.setClip(this.halfWidth, this.halfHeight, this.halfWidth, this.halfHeight);

    /* Bottom-right quadrant */
    for (int row = this.rows - 1; row >= 0; row--) {
      for (int col = this.columns - 1; col >= 0; col--) {
        // Here size peaks at row 0, column 0, next to the centre, so with the position fixed each
        // tile shrinks toward halfWidth, halfHeight.
        canvas.fillRect(
            col * this.tileSize + this.halfWidth,
            row * this.tileSize + this.halfHeight,
            this.tileSize - (row - this.rows) - (col - this.columns) - this.step - 1,
            this.tileSize - (row - this.rows) - (col - this.columns) - this.step - 1);
      }
    }

    canvas.setClip(0, this.halfHeight, this.halfWidth, this.halfHeight);

    /* Bottom-left quadrant */
    for (int row = this.rows - 1; row >= 0; row--) {
      for (int col = 0; col <= this.columns - 1; col++) {
        canvas.fillRect(
            col * this.tileSize + (row - this.rows) - col + this.step - this.offsetX,
            row * this.tileSize + this.halfHeight,
            this.tileSize - (row - this.rows) + col - this.step,
            this.tileSize - (row - this.rows) + col - this.step);
      }
    }

    canvas.setClip(this.halfWidth, 0, this.halfWidth, this.halfHeight);

    /* Top-right quadrant */
    for (int row = 0; row <= this.rows - 1; row++) {
      for (int col = this.columns - 1; col >= 0; col--) {
        canvas.fillRect(
            col * this.tileSize + this.halfWidth,
            row * this.tileSize - row + (col - this.columns) + this.step - this.offsetY,
            this.tileSize + row - (col - this.columns) - this.step,
            this.tileSize + row - (col - this.columns) - this.step);
      }
    }

    canvas.setClip(0, 0, this.halfWidth, this.halfHeight);

    /* Top-left quadrant */
    for (int row = 0; row <= this.rows - 1; row++) {
      for (int col = 0; col <= this.columns - 1; col++) {
        // Right and bottom edges stay fixed, so these tiles also shrink toward the centre.
        canvas.fillRect(
            col * this.tileSize + 0 - row - col + this.step - this.offsetX - 1,
            row * this.tileSize + 0 - row - col + this.step - this.offsetY - 1,
            this.tileSize + row + col - this.step + 1,
            this.tileSize + row + col - this.step + 1);
      }
    }

    /* Restore full-screen clipping */
    canvas.setClip(0, 0, this.width, this.height);
  }
}
