package app.game;

/**Class implementing an integer FIFO buffer*/
public class IntQueue {
  /**Queue array*/
  private int[] data;
  /**Element count*/
  private int count;
  /**Current write index*/
  private int writeIndex;
  /**Current read index*/
  private int readIndex;

  /**Construct a new FIFO buffer
  @param size Buffer size*/
  public IntQueue(int size) {
    // A size of 0 or less falls back to 16.
    if (size <= 0) size = 16;
    data = new int[size];
    reset();
  }

  /**Reset the FIFO*/
  public void reset() {
    count = 0;
    writeIndex = 0;
    readIndex = 0;
  }

  /**Returns first available element. If the FIFO is empty, a 0 is returned.
  @return The pushed element*/
  public int pop() {
    // push and pop lock the same array so one thread can push while another pops.
    synchronized (data) {
      // 0 means empty, so a stored 0 cannot be told apart from an empty queue.
      if (count <= 0) return 0;
      int v = data[readIndex++];
      // Move read index
      if (readIndex >= data.length) readIndex = 0;
      count--;
      return v;
    }
  }
  
  /**Push an element in the buffer. If the FIFO is full, the push fails.
  @param element Element to push*/
  public boolean push(int element) {
    synchronized (data) {
      // When full, the element is dropped; nothing is overwritten.
      if (count >= data.length) return false;
      data[writeIndex++] = element;
      // Move write index
      if (writeIndex >= data.length) writeIndex = 0;
      count++;
      return true;
    }
  }
}
