/*
 * Reads the records for an IndexingContext into an ordered queue. transform starts a launcher
 * thread that hands one reader task to the pool, then returns the queue at once. The reader
 * numbers records from 1, flags the final one as last and closes the queue with a NoMoreSignal
 * carrying the last ordinal. awaitTermination, close and isFinished track the launcher thread, not
 * the reader task.
 */
package com.fenvovel.onboard.index.address.v2.stage;

import com.fenvovel.onboard.index.address.task.ExceptionSignal;
import com.fenvovel.onboard.index.address.task.NoMoreSignal;
import com.fenvovel.onboard.index.address.task.OrderedObject;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory;
import com.fenvovel.onboard.index.address.v2.dataprovider.DataProvideFactory.ProvideType;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.DataIterator;
import com.fenvovel.onboard.index.address.v2.util.OrderedQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ReadStage<D> implements Stage<IndexingContext, OrderedQueue<D>> {
    protected Logger logger = Logger.getLogger(getClass());
    private ExecutorService threadPool;
    /**
     * The launcher only submits the reader task and ends straight after, so it can end while
     * reading is still going on.
     */
    private Thread main;
    private ProvideType provideType;
    private int poolSize;

    public ReadStage(int poolSize, ProvideType provideType) {
        // transform submits a single reader task, so the pool runs at most one task per call.
        this.threadPool = Executors.newFixedThreadPool(poolSize);
        this.provideType = provideType;
        this.poolSize = poolSize;
    }

    @Override
    public OrderedQueue<D> transform(IndexingContext source) {
        // The queue is constructed with the same poolSize as the reader pool.
        OrderedQueue<D> target = new OrderedQueue(poolSize);
        main = new Thread() {
            @Override
            public void run() {
                threadPool.execute(createReaderTask(source, target));
            }
        };
        main.start();
        return target;
    }

    private Runnable createReaderTask(IndexingContext source, OrderedQueue<D> target) {
        return new Runnable() {
            @Override
            public void run() {
                String header = source.getArea().getLayer().toString() + "-" + source.getArea().getIndexPath();
                Thread.currentThread().setName(header + "-" + Thread.currentThread().getName() + "-READER");
                DataIterator<D> iter = DataProvideFactory.getInstance().getDataProvider(provideType).provide(source);
                // Ends as the last ordinal assigned, e.g. three records get 1, 2 and 3, record 3
                // is flagged last, and NoMoreSignal(3) is sent; an empty source leaves 0.
                int ordinal = 0;
                int dealObjectCount = 0;
                try {
                    long time = System.currentTimeMillis();
                    // read one ahead so the last element can be flagged
                    D object = iter.next();
                    // The iterator ends with null, which is why the one-ahead read can spot the
                    // final record.
                    while (object != null) {
                        D next = iter.next();
                        OrderedObject<D> orderedObject = new OrderedObject(object, ++ordinal);
                        if (next == null) {
                            orderedObject.setLast(true);
                        }
                        target.add(orderedObject);
                        dealObjectCount++;
                        if (dealObjectCount % 20000 == 0) {
                            logger.info("read " + dealObjectCount + " records, it spends " + (System.currentTimeMillis() - time) + "ms");
                        }

                        object = next;
                    }
                    logger.info("totally read " + dealObjectCount + " records");
                } catch (Throwable e) {
                    // The finally block then also closes with NoMoreSignal, so a failed read sends
                    // both signals.
                    target.close(new ExceptionSignal());
                    logger.error(e.getMessage(), e);
                } finally {
                    target.close(new NoMoreSignal(ordinal));
                    logger.info("NoMoreSignal added successfully");
                    // The iterator is closed only after the queue has been closed.
                    iter.close();
                }

            }
        };
    }

    @Override
    public void awaitTermination() throws InterruptedException {
        if (main != null) {
            // Waits for the launcher thread only.
            main.join();
        }
    }

    @Override
    public void close() {
        // Does nothing while the launcher is alive; otherwise it calls shutdown rather than
        // shutdownNow, so an active reader task is not interrupted.
        if (main == null || !main.isAlive()) {
            if (threadPool != null) {
                threadPool.shutdown();
            }
            main = null;
            threadPool = null;
        }
    }

    @Override
    public boolean isFinished() {
        return main == null || !(main.isAlive());
    }
}
