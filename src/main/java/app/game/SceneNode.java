package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**Scene node class*/
public class SceneNode extends DisplayObject implements EventListener {
  /**Node display layer*/
  protected int layer;
  /**Event listener*/
  protected EventListener listener;
  /**Children nodes*/
  protected Vector children;

  public SceneNode() {
    // Nodes start visible.
    visible = true;
  }

  /**Get layer number*/
  public final int getLayer() {
    return layer;
  }

  public void setLayer(int layer) {
    this.layer = layer;
  }

  /**Set node size*/
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**Get event listener*/
  public final EventListener getListener() {
    return listener;
  }

  /**Set event listener*/
  public void setListener(EventListener l) {
    listener = l;
  }

  /**Dispatch event to event listener
  @param type Event type
  @param arg1 First parameter
  @param arg2 Second parameter*/
  public int dispatchEvent(int type, int arg1, int arg2, Object source) {
    // A null source is replaced by this node.
    if (listener != null) return listener.handleEvent(type, arg1, arg2, source==null?this:source);
    return 0;
  }

  /**Event callback<br/>
  The node should only handle the event itself and not forward it.
  @param type Event type
  @param arg1 First parameter
  @param arg2 Second parameter
  @return Event to forward*/
  public int handleEvent(int type, int arg1, int arg2, Object source) {
    return 0;
  }

  /**Get number of children nodes*/
  public int getChildCount() {
    return children==null?0:children.size();
  }

  /**Get a child
  @param index Child index*/
  public SceneNode getChild(int index) {
    return children==null?null:(SceneNode)children.elementAt(index);
  }

  /**Add a child node to the scene
  @param o Node to add
  @return Node index*/
  public int addChild(SceneNode o) {
    if (children == null) children = new Vector();
    int i;
    int layer = o.getLayer();
    // Children are kept in descending layer order. A new node goes after the last child whose
    // layer is greater or equal, so equal layers keep insertion order. For example, with layers
    // [5,3,1], adding 3 returns 2 and gives [5,3,3,1].
    for (i = children.size()-1;i>=0;i--)
      if (layer <= ((SceneNode)children.elementAt(i)).getLayer()) break;

    children.insertElementAt(o, i+1);
    return i+1;
  }

  /**Remove a child node from the scene
  @param o Child node*/
  public void removeChild(Object o) {
    if (children == null) return;
    children.removeElement(o);
  }

  /**Remove a child from index
  @param index Node index*/
  public void removeChildAt(int index) {
    if (children == null) return;
    children.removeElementAt(index);
  }

  /**Update the children nodes
  @param time Current time (ms)*/
  public void update(long time) {
    // Invisible nodes also stop updating their children.
    if (!visible) return;
    if (children != null) {
      int s = children.size();
      for (int i = 0;i<s;i++)
        ((SceneNode)children.elementAt(i)).update(time);
    }
  }

  /**Paint node content
  @param g Graphics context*/
  protected void paintSelf(Graphics g) {}

  public void paint(Graphics g) throws NullPointerException {
    if (!visible) return;
    // A null graphics context is rejected before anything is drawn.
    if (g == null) throw new NullPointerException();
    int originalX = g.getTranslateX();
    int originalY = g.getTranslateY();
    // Children and the node's own content are drawn relative to this node's position.
    g.translate(x, y);
    int s = 0;
    int i = 0;
    if (children != null) {
      s = children.size();

      // Below scene layer
      for (;i<s;i++) {
        SceneNode n = ((SceneNode)children.elementAt(i));
        if (n.layer <= layer) break;
        n.paint(g);
      }
    }

    paintSelf(g);

    // Above scene layer
    for (;i<s;i++)
      ((SceneNode)children.elementAt(i)).paint(g);
      
    // Graphics only offers relative translate, so the original origin is restored by the
    // difference.
    g.translate(originalX-g.getTranslateX(), originalY-g.getTranslateY());
  }
}
