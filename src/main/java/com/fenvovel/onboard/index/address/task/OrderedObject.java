package com.fenvovel.onboard.index.address.task;

/**
 * An item of the address index task flow with its ordinal (1, 2, 3, ... in reading order), so
 * queues can hand items on in order. The last item of the input is flagged.
 */
public class OrderedObject<T> {

  private final T value;

  private final int ordinal;

  private boolean last;

  public OrderedObject(T value, int ordinal) {
    this.value = value;
    this.ordinal = ordinal;
  }

  public T getValue() {
    return value;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public boolean isLast() {
    return last;
  }

  public void setLast(boolean last) {
    this.last = last;
  }
}
