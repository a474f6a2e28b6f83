/*
 * Placeholder task that only prints its name to standard output when run.
 */
package com.fenvovel.onboard.index.knowledge.geodic.statistics.task;

class DummyTask extends Task
{
    public void run()
    {
	System.out.println("DummyTask");
    }
}
