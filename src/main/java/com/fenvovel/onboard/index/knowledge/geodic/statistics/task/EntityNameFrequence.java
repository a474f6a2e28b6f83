/*
 * Reads every tab-separated line of the merged data files for the brand and street tags. It groups
 * the lines by their first field, the geohash, and counts how often each value of the last field
 * occurs, capping values at MAX_COLUMNS. Each tag then gets one comma-separated report under the
 * report home's name/bygeohash folder, with a header row and one row per geohash. The tag's
 * toString names the input folder, while its encode names the output file.
 */
package com.fenvovel.onboard.index.knowledge.geodic.statistics.task;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.util.Counter;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class calculate frequence of entity names for each geohash
 */
public class EntityNameFrequence extends Task
{
    private static int MAX_COLUMNS = 50;

    /**
     * Pairs one geohash with a Counter keyed by the capped value as a decimal string.
     */
    private static class EntityNameCounter
    {
	private String geohash;
	private Counter counter;

	public EntityNameCounter()
	{
	    counter = new Counter();
	    geohash = "";
	}

	public void setGeohash(String geoHash)
	{
	    this.geohash = geoHash;

	}

	public Counter getCounter()
	{
	    return counter;
	}
    }

    /**
     * Only plain files in the merged data subdirectory named by the lower-cased tag are read;
     * subdirectories are ignored. A tag with no data has no such directory and gives no files.
     */
    private List<File> getFiles(Tag t)
    {
	String dir = DicDirectoryHelper.join(dicDirHelper.getMergedDataPath(),
		t.toString().toLowerCase());
	List<File> ret = new ArrayList<File>();
	for (File f : DicDirectoryHelper.listAllFiles(dir))
	{
	    if (f.isFile())
	    {
		ret.add(f);
	    }
	}
	return ret;
    }

    /**
     * With the cap at 50 the header reads "geohash, 1, 2, ..., 49, >=50".
     */
    private String generateHeader()
    {
	StringBuilder s = new StringBuilder();
	s.append("geohash");
	for (int i = 1; i < MAX_COLUMNS; ++i)
	{
	    s.append(", ").append(Integer.toString(i));
	}
	s.append(", ").append(">=" + MAX_COLUMNS);
	return s.toString();
    }

    /**
     * Cells follow the header order, and keys never seen print 0 because Counter.get defaults to
     * 0. The last cell reads key "50", which gathers every value of 50 or more.
     */
    private String generateContent(EntityNameCounter c)
    {
	StringBuilder s = new StringBuilder();
	s.append(c.geohash);
	for (int i = 1; i < MAX_COLUMNS; ++i)
	{
	    String key = Integer.toString(i);
	    Integer count = c.counter.get(key);
	    s.append(", ").append(Integer.toString(count));
	}
	s.append(", ").append(Integer.toString(c.counter.get(Integer.toString(MAX_COLUMNS))));
	return s.toString();
    }

    private void output(Map<String, EntityNameCounter> counters, Tag t)
    {
	String dir = DicDirectoryHelper.join(getDirPath(), t.encode()
		.toLowerCase());
	LineWriter w = new LineWriter(dir);
	w.write(generateHeader());
	// Rows come out in HashMap iteration order, not sorted by geohash.
	for (String geohash : counters.keySet())
	{
	    w.write(generateContent(counters.get(geohash)));
	}
	w.close();
    }

    private String getDirPath()
    {
	return DicDirectoryHelper.join(DicDirectoryHelper.join(homePath, "name"),
		"bygeohash");
    }

    /**
     * The output folder must exist before LineWriter writes files into it.
     */
    private void prepare()
    {
	DicDirectoryHelper.ensureDirExist(getDirPath());
    }

    private void generateReportForBrand(Tag t)
    {
	Map<String, EntityNameCounter> store = new HashMap<String, EntityNameCounter>();
	for (File f : getFiles(t))
	{
	    LineReader reader = new LineReader(f);
	    while (reader.hasNext())
	    {
		String line = reader.next();
		String[] fields = StringUtils.split(line, "\t");
		String geohash = fields[0];
		String name = fields[fields.length - 1];
		// Values above the cap collapse onto it: a last field of 73 is counted under "50", and one
		// of 7 under "7". A non-numeric last field throws NumberFormatException.
		int count = Integer.parseInt(name) > MAX_COLUMNS ? MAX_COLUMNS
			: Integer.parseInt(name);
		EntityNameCounter nameCount = store.get(geohash);
		if (null == nameCount)
		{
		    nameCount = new EntityNameCounter();
		    nameCount.setGeohash(geohash);
		    store.put(geohash, nameCount);
		}
		nameCount.getCounter().put(Integer.toString(count));
	    }
	}
	output(store, t);
    }

    public void run()
    {
	prepare();
	generateReportForBrand(Tag.BRAND);
	generateReportForBrand(Tag.STREET);
    }
}
