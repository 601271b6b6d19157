package app.game;

import javax.microedition.lcdui.Graphics;

/**Animation player class*/
public class AnimationPlayer extends SpriteNode {
  /**Current frame width*/
  public int frameWidth;
  /**Current frame height*/
  public int frameHeight;
  /**Animation sequences<br/>
  Element 0 of a sequence packs the frame width (low 16 bits) and height (high 16 bits).
  It is followed by pairs of values: a frame value (bits 0-11: duration, bits 12-19:
  content index, 0xff for none, bits 20-29: cell index) and an offset value (bits 0-11: x,
  bits 12-23: y, both signed).*/
  protected int[][] frames;
  /**Current animation sequence index*/
  protected int sequence;
  /**Animation frames for current sequence*/
  protected int[] current;
  /**Loop animation*/
  protected boolean loop;
  /**Current frame index*/
  protected int frameIndex;
  /**Current frame delay*/
  protected int frameTick;
  /**Animation speed. A negative speed starts the sequence at its last frame.*/
  protected int speed;
  /**Animation finished*/
  protected boolean finished;
  /**Animation paused*/
  protected boolean paused;

  /**Set a single play sequence
  @param f Animation frames*/
  public void setSequence(int[] f) {
    frames = new int[1][];
    frames[0] = f;
    play(0, false);
  }

  /**Set animation sequences (see {@link #frames} for the format)
  @param f Sequence frames*/
  public void setSequences(int[][] f) {
    frames = f;
    play(0, false);
  }

  /**Start playing<br/>
  Animation speed is set to 1.
  @param num Sequence number
  @param loop Loop sequence*/
  public void play(int num, boolean loop) {
    if (frames == null) return;
    speed = 1;
    sequence = num;
    this.loop = loop;
    current = frames[num];
    // Signed 16-bit halves of element 0. For example, 0x00200010 gives a width of 16 and a height
    // of 32.
    frameWidth = (short)(current[0] & 0xffff);
    frameHeight = (short)((current[0] >> 16) & 0xffff);
    reset();
  }

  /**Get frame width*/
  public int getFrameWidth() {
    // Reads the packed size of the current sequence on each call, sign-extending the low 16 bits.
    return (current[0]<<16)>>16;
  }

  /**Get frame height*/
  public int getFrameHeight() {
    return current[0]>>16;
  }

  /**Is current animation finished*/
  public boolean isFinished() {
    return finished;
  }

  /**End of animation event*/
  protected void notifyEvent(int animation) {
    if (listener != null)
      listener.handleEvent(9, animation, 0, this);
  }

  /**Set animation speed
  @param s New speed*/
  public void setSpeed(int s) {
    speed = s;
  }

  public void update(long time) {
    // A paused player also stops updating its children.
    if (paused) return;
    // Children are updated before the finished check, so they keep running after the sequence
    // ends.
    super.update(time);
    if (finished || current == null) return;

    if (!advance(speed)) {
      if (loop) reset();
      else {
        finished = true;
        notifyEvent(sequence);
        return;
      }
    }

    // Moves the node by the frame size on every tick that does not end the sequence.
    translate(frameWidth, frameHeight);
  }

  /**Advance frame
  @param frames Number of ticks to advance (negative values play backward)
  @return false if the end of the sequence is reached*/
  public boolean advance(int frames) {
    // Frame values sit at odd indices and each is followed by its offset, so one frame step is 2.
    frameTick += frames;
    int duration = (current[frameIndex] & 0xfff); // frame duration
    
    // Loops so that a step larger than the frame duration can skip several frames. A zero-duration
    // frame is always skipped. For example, with durations 3 and 2, tick 2 plus step 2 moves to
    // the second frame with tick 1.
    while (frameTick < 0 || frameTick >= duration) {
      if (frames >= 0) {
        if (frameIndex >= current.length-2) return false;
        frameIndex += 2;
        frameTick -= duration;
        duration = (current[frameIndex] & 0xfff); // frame duration
      } else {
        // Index 1 is the first frame, so going back from it ends the sequence.
        if (frameIndex <= 1) return false;
        frameIndex -= 2;
        duration = (current[frameIndex] & 0xfff); // frame duration
        // Going backward, the tick is carried into the end of the previous frame.
        frameTick += duration;
      }
    }

    return true;
  }

  /**Reset animation at start sequence*/
  public void reset() {
    frameTick = 0;
    finished = false;
    // This depends on speed being set first. play() sets speed to 1 before calling reset(), so
    // play() always starts at the first frame.
    if (speed >= 0) frameIndex = 1;
    else frameIndex = current.length-2;
  }

  /**Pause animation*/
  public void pause() {
    paused = true;
  }

  /**Resume animation*/
  public void resume() {
    paused = false;
  }

  protected void paintSelf(Graphics g) throws NullPointerException {
    if (content == null) return;
    int frame = 0;
    if (current != null) {
      frame = current[frameIndex];
      // Get offset
      int offset = current[frameIndex+1];
      // Sign-extends the 12-bit x and y. For example, 0xfff gives -1. SceneNode.paint undoes this
      // translation after painting.
      g.translate((offset<<20)>>20, (offset<<8)>>20);
    }
    int subImage = (frame >> 12) & 0xff;
    // A content index of 0xff draws nothing. The cell index becomes the TileSheet frame.
    if (subImage != 0xff) paintContent(g, content[subImage], (frame >> 20) & 0x3ff);
  }
}
