/*
 * Contract for a queue of OrderedObject items: producers add, consumers poll, close takes a
 * TerminateSignal, and isExhausted and isClosed report its end state.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.onboard.index.address.task.OrderedObject;
import com.fenvovel.onboard.index.address.task.TerminateSignal;

public interface Queue<T>
{
    public void add(OrderedObject<T> object);

    public OrderedObject<T> poll();

    public void close(TerminateSignal signal);

    public boolean isExhausted();

    public boolean isClosed();

    public int getSize();
}
