package com.fenvovel.onboard.index.address.task;

/**
 * Marker for signals that stop the address index task flow
 */
public interface TerminateSignal {

}
