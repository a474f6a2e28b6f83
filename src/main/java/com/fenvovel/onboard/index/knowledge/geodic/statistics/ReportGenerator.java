/*
 * Builds the statistics reports for an index directory. It resolves a "report" folder under the
 * directory helper's log directory and wipes and recreates it. It then hands the arguments and
 * that folder path to each task from Task.getTasks and runs the tasks in turn.
 */
package com.fenvovel.onboard.index.knowledge.geodic.statistics;

import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.statistics.task.Task;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ReportGenerator
{
    private static final String REPORT_DIR = "report";
    private BuilderArguments arguments;
    private DicDirectoryHelper dicDirHelper;
    
    public ReportGenerator(BuilderArguments builderArguments)
    {
	this.arguments = builderArguments;
	this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
    }

    private String getReportHomePath()
    {
	return DicDirectoryHelper.join(dicDirHelper.getLogDir(),REPORT_DIR);
    }
    
    /**
     * Any file or folder already at the report path is removed first, so each run starts from an
     * empty directory. A failed delete is only logged, and mkdirs is still attempted.
     */
    private void ensureReportDirectory()
    {
	File f = new File(getReportHomePath());
	if (f.exists())
	{
	    if (f.isFile())
	    {
		f.delete();
	    } else if (f.isDirectory())
	    {
		try
		{
		    FileUtils.deleteDirectory(f);
		} catch (IOException e)
		{
		   LogUtils.instance().log("Can't delete dir"+e.getMessage());
		}
	    }
	}
	f.mkdirs();
    }

    public void run()
    {
	// When the arguments say cleanup is skipped, the report directory is left alone and no task
	// runs.
	if(arguments.skipCleanup())
	{
	    return;
	}
	
	ensureReportDirectory();
	for (Task task : Task.getTasks())
	{
	    // Both setters must be called before run, since a task builds its directory helper and
	    // output paths from them.
	    task.setBuilderArguments(arguments);
	    task.setReportHomePath(getReportHomePath());
	    task.run();
	}
    }
    
    public static void main(String[] args)
    {
	BuilderArguments arguments = new BuilderArguments();
	arguments.setIndexDir("/Users/someuser/search/index/denali/anz/17q1sp70");
	ReportGenerator generator = new ReportGenerator(arguments);
	generator.run();
    }
}
