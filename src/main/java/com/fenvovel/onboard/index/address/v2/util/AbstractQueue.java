/*
 * Wraps a subclass's storage with completion tracking for ordered objects. add hands each object
 * to doAdd, counts the ones accepted, and records a NoMoreSignal once that count reaches the
 * ordinal of the object flagged last. close appends signals to a list that every method locks on.
 * Once nThreads signals are present, the queue counts as closed and add drops its input. poll
 * hands off to doPoll, counts results that carry a value, and returns null once isExhausted holds.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.onboard.index.address.task.NoMoreSignal;
import com.fenvovel.onboard.index.address.task.OrderedObject;
import com.fenvovel.onboard.index.address.task.TerminateSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractQueue<T> implements Queue<T>
{

	private volatile List<TerminateSignal> terminationSignals = new ArrayList<>();

	/**
	 * Stays 0 until the last-flagged object arrives. Example: if the object with ordinal 5 comes
	 * third, the close happens on the fifth accepted add.
	 */
	private volatile int lastOrdinal = 0;

	private final AtomicInteger addCount = new AtomicInteger(0);

	protected final AtomicInteger pollOrdinal = new AtomicInteger(0);

	/**
	 * Set by subclasses. With 0, isClosed is true from the start, so add ignores everything.
	 */
	protected int nThreads;

	@Override
	public void add(OrderedObject<T> value)
	{
		if (isClosed())
		{
			return;
		}

		if (value.isLast())
		{
			this.lastOrdinal = value.getOrdinal();
		}
		if (doAdd(value))
		{
			if (addCount.incrementAndGet() == lastOrdinal)
			{
				close(new NoMoreSignal(lastOrdinal));
			}
		}
	}

	protected abstract boolean doAdd(OrderedObject<T> value);

	@Override
	public OrderedObject<T> poll()
	{
		if (isExhausted())
		{
			return null;
		}

		OrderedObject<T> obj = doPoll();

		// A null result, or an object with a null value, does not advance the poll count used by
		// isExhausted.
		if (obj != null && obj.getValue() != null)
		{
			pollOrdinal.incrementAndGet();
		}

		return obj;

	}

	protected abstract OrderedObject<T> doPoll();

	@Override
	public boolean isExhausted()
	{
		synchronized (this.terminationSignals)
		{
			if (terminationSignals.isEmpty())
			{
				return false;
			} else
			{
				if (terminationSignals.size() < nThreads)
				{
					return false;
				} else
				{
					boolean exhausted = false;
					// Any signal other than NoMoreSignal means exhausted at once. A NoMoreSignal
					// means exhausted only once polls have reached lastOrdinal.
					for (TerminateSignal signal : this.terminationSignals)
					{
						if (signal instanceof NoMoreSignal)
						{
							exhausted = (pollOrdinal.get() >= lastOrdinal);
						} else
						{
							return true;
						}
					}

					return exhausted;
				}
			}
		}
	}

	@Override
	public void close(TerminateSignal signal)
	{
		synchronized (this.terminationSignals)
		{
			this.terminationSignals.add(signal);
		}
	}

	@Override
	public boolean isClosed()
	{
		boolean rst;
		synchronized (this.terminationSignals)
		{
			rst = terminationSignals.size() >= nThreads;
		}

		return rst;
	}
}
