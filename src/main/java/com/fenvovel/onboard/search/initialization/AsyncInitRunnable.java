/*
 * Runs every task from InitTask.getTaskList in list order on whichever thread calls run, timing
 * the whole pass with STimer and printing the trace as JSON at the end. Another thread may call
 * pause to hold the loop before the next task starts and resume to release it; a task already
 * running is not stopped. A failure ends the loop early, yet ServiceFactory is still marked
 * initialized.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.searchprocess.trace.TimeTrace;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

public class AsyncInitRunnable implements Runnable {
    private boolean paused = false;

    @Override
    public void run() {
        STimer.create("Async Init");

        try {
            doIntialize();
        } catch (Throwable e) {
            // Catching Throwable means a failing task skips all later tasks instead of
            // propagating.
            System.out.println(e);
        } finally {
            // In finally, so the initialized flag is set even when some tasks never ran.
            ServiceFactory.setInitialized();
            TimeTrace trace = STimer.pop().getTimeTrace();
            System.out.println(EntityJsonConverter.toJson(trace));
        }
    }

    public void doIntialize() throws Exception {
        STimer.push("Start initlizing tasks");
        try {
            List<InitTask> list = InitTask.getTaskList();
            for (InitTask task : list) {
                // The pause check holds this object's monitor, the same one pause and resume lock,
                // so wait can release it and resume's notify wakes it.
                synchronized (this) {
                    STimer.push("Pause initialization before run task " + task.getClass().getSimpleName());
                    while (isPaused()) {
                        try {
                            // The loop rechecks the flag after each wake, so a spurious wakeup
                            // keeps waiting.
                            wait();
                        } catch (InterruptedException e) {
                            throw new SearchFlowException(e, "");
                        }
                    }
                    STimer.pop();
                }
                task.run();
            }
        } finally {
            STimer.pop();
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notify();
    }

    private boolean isPaused() {
        return paused;
    }

}
