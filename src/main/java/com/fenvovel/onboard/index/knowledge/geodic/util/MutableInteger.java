/*
 * A counter that starts at 1, not 0, and grows by one per increment call.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

public class MutableInteger {

    private int value = 1;

    public void increment() {
        value++;
    }

    public int get() {
        return value;
    }
}
