package com.fenvovel.onboard.index.address.v2.util;

/**
 * Queues shared between the stages of the address index task flow, seen as one: size() is the
 * number of items waiting in all of them.
 */
public interface SharedQueues {

    int size();
}
