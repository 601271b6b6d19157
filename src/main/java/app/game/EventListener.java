package app.game;

/**Event callback interface*/
public interface EventListener {
  /**Event callback<br/>
  Return an integer event to be forwarded to the next handler.
  @param type Event type
  @param arg1 First parameter
  @param arg2 Second parameter
  @param source Event source
  @return Event to forward (0 if nothing)*/
  public int handleEvent(int type, int arg1, int arg2, Object source);
}
