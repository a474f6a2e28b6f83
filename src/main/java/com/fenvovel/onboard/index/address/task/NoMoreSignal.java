package com.fenvovel.onboard.index.address.task;

/**
 * This signal is for help control the address index task flow, when no more data in input, no need execute next task
 */
public class NoMoreSignal implements TerminateSignal {
  /**
   * How many items processed currently
   */
  public int totalNums = 0;

  public NoMoreSignal() {

  }

  /**
   * Records how many items had been processed when the input ran out.
   */
  public NoMoreSignal(int totalNums) {
    this.totalNums = totalNums;
  }
}
