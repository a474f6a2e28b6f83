package com.fenvovel.onboard.index.address.task;

/**
 * This signal is for help control the address index task flow, when an exception is caught, don't need do work in next stage
 */
public class ExceptionSignal implements TerminateSignal {
}
