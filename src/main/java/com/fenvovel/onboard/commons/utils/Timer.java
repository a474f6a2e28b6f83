/*
 * Measures wall-clock milliseconds from the last start call; stop can be called repeatedly and
 * never resets the start time.
 */
package com.fenvovel.onboard.commons.utils;

public class Timer {
  private long begin;

  public void start() {
    begin = System.currentTimeMillis();
  }

  /**
   * 
   * @return milliseconds
   */
  public long stop() {
    return System.currentTimeMillis() - begin;
  }
}
