package app.game;

import javax.microedition.lcdui.Graphics;

/**Display object class*/
public abstract class DisplayObject {
  /**Node width*/
  protected int width;
  /**Node height*/
  protected int height;
  /**Node x position*/
  protected int x;
  /**Node y position*/
  protected int y;
  /**Node visible*/
  protected boolean visible;

  /**Get node height*/
  public final int getHeight() {
    return height;
  }

  /**Get node width*/
  public final int getWidth() {
    return width;
  }

  /**Get node x position*/
  public final int getX() {
    return x;
  }

  /**Get node y position*/
  public final int getY() {
    return y;
  }

  /**Is node visible*/
  public final boolean isVisible() {
    return visible;
  }

  /**Translate node position
  @param dx Relative x offset
  @param dy Relative y offset*/
  public void translate(int dx, int dy) {
    // Relative move; AnimationPlayer.update calls this every tick.
    x += dx;
    y += dy;
  }

  /**Paint scene
  @param g Graphics context*/
  public abstract void paint(Graphics g) throws NullPointerException;

  /**Set node position
  @param x X position
  @param y Y position*/
  public void setPosition(int x, int y) {
    // Absolute position, used as the origin that paint translates to.
    this.x = x;
    this.y = y;
  }

  /**Set node visibility*/
  public void setVisible(boolean v) {
    visible = v;
  }
}
