/*
 * Base for report tasks: a caller sets the builder arguments and the report home path, then calls
 * run. Subclasses implement run using the protected fields that those setters fill.
 */
package com.fenvovel.onboard.index.knowledge.geodic.statistics.task;

import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task
{
    protected BuilderArguments builderArguments;
    protected DicDirectoryHelper dicDirHelper;
    protected String homePath;

    public void setBuilderArguments(BuilderArguments builderArguments)
    {
	this.builderArguments = builderArguments;
	this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
    }

    public void setReportHomePath(String homePath)
    {
	this.homePath = homePath;
    }

    public abstract void run();

    /**
     * Returns new instances on every call, with the dummy task first and the entity name frequence
     * task second.
     */
    public static List<Task> getTasks()
    {
	List<Task> tasks = new ArrayList<Task>();
	tasks.add(new DummyTask());
	tasks.add(new EntityNameFrequence());
	return tasks;
    }

}
