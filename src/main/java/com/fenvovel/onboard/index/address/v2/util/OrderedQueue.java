/*
 * Hands out elements strictly in ordinal order even when they are added out of order. doAdd
 * appends an element to the concurrent queue only when its ordinal is one past the last one
 * admitted, counting from 1; other elements wait in a list. flush runs at the start of each add
 * and on an empty poll, and moves the next consecutive run across. E.g. ordinals added as 2, 1, 3:
 * 2 waits, 1 is queued, then adding 3 first flushes 2 and then queues 3.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.onboard.index.address.task.OrderedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Thread safe ordered queue
 */
public class OrderedQueue<T> extends AbstractQueue<T> {

    /**
     * Early arrivals, guarded by synchronizing on the list itself.
     */
    private List<OrderedObject<T>> unordered = new ArrayList<>();

    /**
     * Ordinal of the last element admitted to queue; it starts at 0, so ordinal 1 goes first.
     */
    private final AtomicInteger addOrdinal = new AtomicInteger(0);

    private ConcurrentLinkedQueue<OrderedObject<T>> queue;

    public OrderedQueue() {
        queue = new ConcurrentLinkedQueue<>();
    }

    public OrderedQueue(int nThreads) {
        this.queue = new ConcurrentLinkedQueue<>();
        this.nThreads = nThreads;
    }

    @Override
    protected boolean doAdd(OrderedObject<T> element) {
        flush();
        if (element.getOrdinal() != addOrdinal.get() + 1) {
            synchronized (unordered) {
                return unordered.add(element);
            }
        }
        if (queue.add(element)) {
            addOrdinal.incrementAndGet();
            return true;
        }
        return false;
    }

    @Override
    protected OrderedObject<T> doPoll() {
        OrderedObject<T> t = queue.poll();
        if (t == null) {
            flush();
            // An empty queue yields a placeholder with a null value and the current pollOrdinal
            // instead of null.
            return new OrderedObject<T>(null, pollOrdinal.get());
        }
        return t;
    }

    private void flush() {
        synchronized (unordered) {
            if (CollectionUtils.isEmpty(unordered)) {
                return;
            }

            // Sorting lets one pass move a consecutive run and stop at the first gap.
            Collections.sort(unordered, new Comparator<OrderedObject<T>>() {
                @Override
                public int compare(OrderedObject<T> o1, OrderedObject<T> o2) {
                    return o1.getOrdinal() - o2.getOrdinal();
                }
            });

            Iterator<OrderedObject<T>> it = unordered.iterator();
            while (it.hasNext()) {
                OrderedObject<T> element = it.next();
                if (element.getOrdinal() == addOrdinal.get() + 1) {
                    queue.add(element);
                    addOrdinal.incrementAndGet();
                    it.remove();
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public int getSize() {
        synchronized (unordered) {
            // Counts the waiting out-of-order elements too, under the same lock that flush takes.
            return queue.size() + unordered.size();
        }
    }
}
