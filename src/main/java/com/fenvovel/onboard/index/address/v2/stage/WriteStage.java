/*
 * Writes the ordered queue of document batches into the UnifiedIndexWriter that IndexWriterFactory
 * returns for the context. transform submits one writer task and shuts the pool down. close waits
 * for that task, then force-merges, commits and closes the writer it gets from the factory, and
 * finally rethrows any recorded add failure. A failed add is logged and remembered, and the rest
 * of the batch is still written.
 */
package com.fenvovel.onboard.index.address.v2.stage;

import com.fenvovel.onboard.index.address.task.OrderedObject;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.util.OrderedQueue;
import com.fenvovel.onboard.index.address.v2.writer.IndexWriterFactory;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WriteStage implements Stage<OrderedQueue<List<UnifiedInputDocument>>, Object> {
    private Logger logger = Logger.getLogger(getClass());

    private int writerPoolSize;
    private ExecutorService writerPool;
    /**
     * Written by the writer thread and read by the thread calling close; only the latest failure
     * is kept.
     */
    private volatile IOException writeFailure;

    private IndexingContext context;

    public WriteStage(int writerPoolSize, IndexingContext context) {
        this.writerPoolSize = writerPoolSize;
        this.writerPool = Executors.newFixedThreadPool(writerPoolSize);
        this.context = context;
    }

    @Override
    public Object transform(OrderedQueue<List<UnifiedInputDocument>> source) {
        // Only one writer task is submitted, whatever writerPoolSize is.
        writerPool.execute(createWriterTask(source, context));
        writerPool.shutdown();
        // Returns null; this stage passes nothing on.
        return null;
    }

    private Runnable createWriterTask(OrderedQueue<List<UnifiedInputDocument>> source, IndexingContext context) {
        return new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(context.getArea().getLayer().name() + "-" + context.getArea().getIndexPath() + "-" + Thread.currentThread().getName() + "-WRITER");

                int processed = 0;
                logger.info("begin writing lucene docs ... ");
                long time = System.currentTimeMillis();
                UnifiedIndexWriter indexWriter = IndexWriterFactory.getInstance().getIndexWriter(context);

                OrderedObject<List<UnifiedInputDocument>> documents;
                while ((documents = source.poll()) != null) {
                    // A batch with no value means nothing is ready; the task sleeps 50 ms and
                    // polls again, and an interrupt is ignored and polling carries on.
                    if (documents.getValue() == null) {
                        try {
                            Thread.sleep(50);
                            continue;
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }

                    long localTime = System.currentTimeMillis();
                    for (UnifiedInputDocument doc : documents.getValue()) {
                        try {
                            // documents flagged as deleted are not written
                            if (doc.getValues("TNGEO_STATUS_DELETE") != null) {
                                continue;
                            }

                            indexWriter.addDocument(doc);
                            processed++;
                            // processed counts over the whole run, but the reported time is
                            // measured from the start of the current batch only.
                            if (processed % 20000 == 0) {
                                logger.info("added " + processed + " docs into index, it spends " + (System.currentTimeMillis() - localTime) + "ms");
                            }
                        } catch (IOException e) {
                            // Only this document is skipped; the loop goes on with the rest of the
                            // batch.
                            logger.error("failed to add doc into index", e);
                            writeFailure = e;
                        }
                    }
                }
                logger.info("Totally added " + processed + " docs into index, it spends " + (System.currentTimeMillis() - time) + "ms");
            }
        };
    }

    @Override
    public void awaitTermination() throws InterruptedException {
        if (writerPool != null) {
            writerPool.awaitTermination(24, TimeUnit.HOURS);
        }
    }

    @Override
    public void close() {
        // The writer task is awaited before the merge and commit so no add runs alongside them.
        writerPool.shutdown();
        try {
            writerPool.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without committing, leaving writerPool set.
            Thread.currentThread().interrupt();
            return;
        }
        writerPool = null;

        UnifiedIndexWriter writer = IndexWriterFactory.getInstance().getIndexWriter(context);
        commitWriters(writer);
        // Thrown only after the commit, so documents that were added successfully are already
        // committed.
        if (writeFailure != null) {
            throw new UncheckedIOException(writeFailure);
        }
    }

    private void commitWriters(UnifiedIndexWriter writer) {
        // A null writer from the factory means nothing is merged or committed.
        if (writer == null) {
            return;
        }

        try {
            // Merges to a single segment, then commits; the writer is closed whatever the outcome.
            try {
                writer.forceMerge(1);
                writer.commit();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Merge, commit or close failures are rethrown unchecked, because close cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isFinished() {
        // Reports false while the writer pool is still running, and true once it has terminated or
        // been closed.
        return writerPool == null || writerPool.isTerminated();
    }
}
