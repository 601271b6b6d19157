package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Sprite sheet class*/
public class TileSheet {
  /**Sprite sheet image*/
  protected Image image;
  /**Sprite definitions. 4 values per frame: x,y,width,height*/
  protected short[] cells;

  /**Build a sprite sheet by splitting image into cells
  @param image Sprite sheet image
  @param cellWidth Width of a cell
  @param cellHeight Height of a cell*/
  public TileSheet(Image image, int cellWidth, int cellHeight) {
    this.image = image;
    // Split image into cells
    int n = (image.getHeight()/cellHeight)*(image.getWidth()/cellWidth);
    // Four shorts per cell.
    cells = new short[n<<2];
    int x = 0;
    int y = 0;
    int i = 0;
    int w = image.getWidth();

    while (n-- > 0) {
      cells[i++] = (short)x; // X
      cells[i++] = (short)y; // Y
      cells[i++] = (short)cellWidth;
      cells[i++] = (short)cellHeight;
      x += cellWidth;
      // Wraps to the next row when the next cell would pass the image width.
      if (x+cellWidth > w) {
        x = 0;
        y += cellHeight;
      }
    }
  }

  /**Build a sprite sheet from an array
  @param image Sprite sheet image
  @param data Array of sprite definitions. 4 values per frame: x,y,width,height
  @param start Start index
  @param num Number of cells (use -1 to use all)*/
  public TileSheet(Image image, short[] data, int start, int num) {
    this.image = image;
    // start is a cell index, turned here into an array offset. A num of -1 copies all remaining
    // cells.
    start = start<<2;
    int len;
    if (num < 0) len = data.length-start;
    else len = num<<2;
    cells = new short[len];
    System.arraycopy(data, start, cells, 0, len);
  }

  /**Get number of frames*/
  public int getFrameCount() {
    return cells.length >> 2;
  }

  /**Get frame cell
  @param i Frame index*/
  public long getCell(int i) {
    i = i << 2;
    // Packs x in bits 48-63, y in 32-47, width in 16-31 and height in 0-15, for non-negative
    // values.
    return (long)cells[i] << 48 | (((long)cells[i+1]<<32) & 0x0000ffff00000000L) |
      (((long)cells[i+2] << 16) & ~0xffffL) |
      ((long)cells[i+3] & 0x000000000000ffffL);
  }

  /**Draw a frame
  @param g Graphics object
  @param i Frame index
  @param x Draw x position
  @param y Draw y position*/
  public void drawFrame(Graphics g, int i, int x, int y) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    i = i << 2;
    // clipRect intersects with the existing clip, so the cell is also cut to the caller's clip.
    g.clipRect(x, y, cells[i+2], cells[i+3]);
    // Shifting the image by the cell position places that cell at x,y.
    g.drawImage(image, x-cells[i], y-cells[i+1], g.TOP|g.LEFT);
    // The caller's clip is restored.
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**Draw a frame, setting the clip to the frame rectangle<br/>
  Note that the previous clipping region is replaced and not restored.
  @param g Graphics object
  @param i Frame index
  @param x Draw x position
  @param y Draw y position*/
  public void drawClipped(Graphics g, int i, int x, int y) {
    i = i << 2;
    g.setClip(x, y, cells[i+2], cells[i+3]);
    g.drawImage(image, x-cells[i], y-cells[i+1], g.TOP|g.LEFT);
  }
}
