/*
 * Draws a node's content, which may be a tile sheet frame, an image, another display object or a
 * nested array, by runtime type at the origin.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Sprite node*/
public class SpriteNode extends SceneNode {
  /**Sprite display content. TileSheet, Image, DisplayObject or array*/
  protected Object[] content;

  public void setContent(Object o) {
    content = new Object[1];
    content[0] = o;
  }

  public void setContents(Object[] c) {
    content = c;
  }

  /**
   * Null and other types draw nothing; frame only affects TileSheet entries and passes unchanged
   * into nested arrays.
   */
  protected void paintContent(Graphics g, Object c, int frame) {
    if (c instanceof TileSheet)
      ((TileSheet)c).drawFrame(g, frame, 0, 0);
    else if (c instanceof Image)
      g.drawImage((Image)c, 0, 0, g.TOP|g.LEFT);
    else if (c instanceof DisplayObject)
      ((DisplayObject)c).paint(g);
    else if (c instanceof Object[]) {
      Object[] array = (Object[])c;
      for (int i = 0;i<array.length;i++)
        paintContent(g, array[i], frame);
    }
  }

  /**
   * Only the first entry is drawn, with frame 0.
   */
  protected void paintSelf(Graphics g) throws NullPointerException {
    if (content == null) return;
    paintContent(g, content[0], 0);
  }
}
