/*
 * Turns command-line arguments into BuilderArguments with Commons CLI, using the one option set
 * from createOptions for both parsing and the usage text. Parsing either stops at the help flag or
 * requires all five mandatory options, checks the index directory, and then copies the optional
 * flags and comma-separated lists. Any parse or validation problem surfaces as
 * IllegalArgumentException from the constructor.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.DataProcessingStage;

import java.io.File;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ArgumentsParser
{
    private static final String DEBUG = "debug";
    private static final String HELP = "help";
    private static final String INDEXDIR = "indexdir";
    private static final String PERCENTAGE = "percentage";
    private static final String PROGRAM = "program";
    private static final String QUARTER = "quarter";
    private static final String REGION = "region";
    private static final String SKIP = "skip";
    private static final String GEOHASH = "geohash";
    private static final String COUNTRY = "country";
    private static final String MODE = "searchmode";

    private static final String PROGRAM_NAME = "DictionaryBuilder";

    private BuilderArguments builderArgs;

    /**
     * A null array throws at once. Otherwise parsing runs inside the constructor, so any parser
     * that is returned holds arguments that have already passed the checks.
     */
    public ArgumentsParser(String[] arguments) throws IllegalArgumentException
    {
	if (null == arguments)
	{
	    throw new IllegalArgumentException();
	}
	else{
	    builderArgs = new BuilderArguments();
	    parse(arguments);
	}

    }

    public BuilderArguments getArguments()
    {
	return builderArgs;
    }

    /**
     * Prints help for the same option set that parsing uses.
     */
    public static void usage()
    {
	Options options = createOptions();
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp(PROGRAM_NAME, options);
    }

    private void parse(String[] args) throws IllegalArgumentException
    {
	CommandLineParser parser = new BasicParser();
	Options options = createOptions();
	CommandLine cmdLine = null;
	try
	{
	    cmdLine = parser.parse(options, args);
	} catch (ParseException e)
	{
	    throw new IllegalArgumentException(e);
	}
	// When help is present nothing else is read or checked, so "-help" alone is accepted and only
	// sets showHelp.
	if (cmdLine.hasOption(HELP))
	{
	    builderArgs.setShowHelp(true);
	    return;
	}

	if (!hasAllMandatoryArguments(cmdLine))
	{
	    throw new IllegalArgumentException("Mandatory Arguments Required");
	} else
	{
	    verifyMandatoryArguments(cmdLine);
	    setOptionalArguments(cmdLine);
	}

    }

    /**
     * The mandatory options are program, region, quarter, indexdir and searchmode, and a missing
     * one fails before any value is stored.
     */
    private boolean hasAllMandatoryArguments(CommandLine cmdLine)
    {
	if (cmdLine.hasOption(PROGRAM) && cmdLine.hasOption(REGION)
		&& cmdLine.hasOption(QUARTER) && cmdLine.hasOption(INDEXDIR) && cmdLine.hasOption(MODE))
	{
	    return true;
	} else
	{
	    return false;
	}
    }

    private void verifyMandatoryArguments(CommandLine cmdLine)
	    throws IllegalArgumentException
    {
	builderArgs.setProgram(cmdLine.getOptionValue(PROGRAM));
	builderArgs.setRegion(cmdLine.getOptionValue(REGION));
	builderArgs.setQuarter(cmdLine.getOptionValue(QUARTER));
	String indexDir = cmdLine.getOptionValue(INDEXDIR);
	File f = new File(indexDir);
	// The path must name an existing directory, so a missing path and a plain file both throw.
	if (!f.exists() || !f.isDirectory())
	{
	    throw new IllegalArgumentException("Index directory doesn't exist");
	}
	builderArgs.setIndexDir(indexDir);
	builderArgs.setMode(cmdLine.getOptionValue(MODE));
    }

    private void setOptionalArguments(CommandLine cmdLine)
	    throws IllegalArgumentException
    {
	if (cmdLine.hasOption(DEBUG))
	{
	    builderArgs.setDebugMode(true);
	}
	if (cmdLine.hasOption(PERCENTAGE))
	{
	    // A non-numeric value throws NumberFormatException, which is itself an
	    // IllegalArgumentException. The values 0 and 100 are both accepted.
	    int p = Integer.valueOf(cmdLine.getOptionValue(PERCENTAGE));
	    if (p < 0 || p > 100)
	    {
		throw new IllegalArgumentException("percentage out of range");
	    } else
	    {
		builderArgs.setRecords2ProcessByPercentage(p);
	    }
	}

	if (cmdLine.hasOption(SKIP))
	{
	    // "-skip a,b" yields the two values a and b because of the comma separator set in
	    // createOptions, and each is passed to addSkipStage as given.
	    for (String arg : cmdLine.getOptionValues(SKIP))
	    {
		builderArgs.addSkipStage(arg);
	    }
	}

	if (cmdLine.hasOption(GEOHASH))
	{
	    for (String arg : cmdLine.getOptionValues(GEOHASH))
	    {
		builderArgs.addGeohash(arg);
	    }
	}

	if (cmdLine.hasOption(COUNTRY))
	{
	    for (String arg : cmdLine.getOptionValues(COUNTRY))
	    {
		builderArgs.addCountry(arg);
	    }
	}

    }

    /**
     * Each option is built with a short name only, so it is written with one dash on the command
     * line. Debug and help get no setArgs call and take no value.
     */
    private static Options createOptions()
    {
	Options options = new Options();
	options.addOption(new Option(DEBUG, "not really debug mode, this option is for dev"));
	options.addOption(new Option(HELP, "print usage"));
	Option percentage = new Option(PERCENTAGE,
		"records to process by percentage\nfrom 0 to 100");
	percentage.setArgName("percent");
	percentage.setArgs(1);
	options.addOption(percentage);
	Option program = new Option(PROGRAM, "program name:\ndenali, ford, rhine, yangzi ...");
	program.setArgName("name");
	program.setArgs(1);
	options.addOption(program);
	Option regionOpt = new Option(REGION, "region name:\nna, eu, sa, cn ...");
	regionOpt.setArgName("name");
	regionOpt.setArgs(1);
	options.addOption(regionOpt);
	Option quarterOpt = new Option(QUARTER,
		"data release quarter:\n14q1, 15q2, 16q1 ...");
	quarterOpt.setArgName("quarter");
	quarterOpt.setArgs(1);
	options.addOption(quarterOpt);
	Option mode = new Option(MODE,
		"mode:\nonboard,cloud");
	mode.setArgName("searchmode");
	mode.setArgs(1);
	options.addOption(mode);	
	Option indexDirOpt = new Option(INDEXDIR, "target index directory");
	indexDirOpt.setArgName("path");
	indexDirOpt.setArgs(1);
	options.addOption(indexDirOpt);
	Option skip = new Option(
		SKIP,
		"data processing stages to skip:\n[collection, merge, processing, indexing, report, cleanup] seperated by comma");
	skip.setArgName("stage");
	// Skip takes as many values as there are processing stages, and the geohash and country lists
	// below take up to 20 and 100 values.
	skip.setArgs(DataProcessingStage.values().length);
	skip.setValueSeparator(',');
	options.addOption(skip);

	Option geohash = new Option(
		GEOHASH,
		"geo hash fliter list\nif geo hash list is set, only entity names in these geo hashed will be processed");
	geohash.setArgName("geo hash list");
	geohash.setArgs(20);
	geohash.setValueSeparator(',');
	options.addOption(geohash);

	Option counry = new Option(
		COUNTRY,"country list to process for debug mode");
	counry.setArgName("country list");
	counry.setArgs(100);
	counry.setValueSeparator(',');
	options.addOption(counry);
	return options;
    }

}
