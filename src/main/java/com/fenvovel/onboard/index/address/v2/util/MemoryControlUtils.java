/*
 * Pauses the calling thread while a SharedQueues holds more than 10,000 entries, so other threads
 * can drain it and heap use can fall. Heap use is measured as total minus free memory, as a
 * percentage of max memory, in double arithmetic. waitForMemoryRelease pauses once and reports
 * whether the caller should wait again; waitForMemoryRelease2 loops until the queue is small
 * enough.
 */
package com.fenvovel.onboard.index.address.v2.util;

import org.apache.log4j.Logger;

public class MemoryControlUtils {
    static final int WARN_QUEUE_SIZE = 10000;
    
    private static final Logger logger = Logger.getLogger(MemoryControlUtils.class);
    
    /**
     * Returns true after a 1-second sleep while the queue is still above 10,000, so the caller can
     * call again. Returns false when the queue is at or below that, or when the sleep fails. E.g.
     * 700 MB used of 1000 MB max is 70%, above 60%, so an extra 500 ms pause comes first.
     */
    public static boolean waitForMemoryRelease(SharedQueues sharedQueue) {
        Runtime rt = Runtime.getRuntime();
        if (sharedQueue.size() > WARN_QUEUE_SIZE) {
            long usedMem = rt.totalMemory() - rt.freeMemory();
            if (usedMem * 100 / Double.valueOf(rt.maxMemory()) > 60) {
                try {
                    Thread.sleep(500);

                    // GC is requested only when the queue has dropped below 1,000 yet heap use is
                    // still above 80%.
                    if (sharedQueue.size() < 1000 && ((rt.totalMemory() - rt.freeMemory()) * 100 / Double.valueOf(rt.maxMemory())) > 80) {
                        System.gc();
                        logger.warn("memory usage is greater than 80%\n" + "free: " + rt.freeMemory() + ", max=" + rt.maxMemory());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        if (sharedQueue.size() > WARN_QUEUE_SIZE) {
            try {
                logger.warn("mem release - queue size is " + sharedQueue.size() + ", sleep to wait process");
                Thread.sleep(1000);
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }

        return false;
    }


    /**
     * Blocks until the queue is at or below 10,000. An interrupt ends the wait with InterruptedException.
     */
    public static void waitForMemoryRelease2(SharedQueues sharedQueue) throws InterruptedException {
        while (true) {
            Runtime rt = Runtime.getRuntime();
            // Same heap check as waitForMemoryRelease; each pass rereads the queue size and the
            // heap figures.
            if (sharedQueue.size() > WARN_QUEUE_SIZE && ((rt.totalMemory() - rt.freeMemory()) * 100 / Double.valueOf(rt.maxMemory())) > 60) {
                try {
                    Thread.sleep(500);

                    if (sharedQueue.size() < 1000 && ((rt.totalMemory() - rt.freeMemory()) * 100 / Double.valueOf(rt.maxMemory())) > 80) {
                        System.gc();
                        logger.warn("memory usage is greater than 80%\n" + "free: " + rt.freeMemory() + ", max=" + rt.maxMemory());
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (sharedQueue.size() > WARN_QUEUE_SIZE) {
                logger.warn("mem release2 - queue size is " + sharedQueue.size() + ", sleep to wait process");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                continue;
            }
            return;
        }
    }
}
