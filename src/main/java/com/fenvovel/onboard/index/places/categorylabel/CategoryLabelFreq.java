/*
 * Loads a per-region CSV of category-label frequencies once, on first use, and answers frequency
 * lookups from it. The file is found on the classpath at search/<current
 * region>/categoryLabelsFreq.csv. Its header line is skipped. Each later row is a quoted label and
 * a quoted count. Rows whose labels differ only by case fold into one entry, and their counts are
 * summed.
 */
package com.fenvovel.onboard.index.places.categorylabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CategoryLabelFreq
{
	/**
	 * Filled lazily by getInstance using double-checked locking. The volatile modifier makes the
	 * fully built map visible to other threads once the field is assigned.
	 */
	private static volatile Map<String, Integer> freqs = null;

	private static Map<String, Integer> getInstance()
	{
		if (freqs == null)
		{
			synchronized (CategoryLabelFreq.class)
			{
				if (freqs == null)
					freqs = readSourceFile("search/" + Region.getCurrentRegion() + "/" + "categoryLabelsFreq.csv");
			}
		}

		return freqs;
	}

	public static int getFreq(String category)
	{
		Integer freq = getInstance().get(category);
		// Labels absent from the file count as zero, so callers can sum frequencies without null
		// checks.
		return (freq == null ? 0 : freq.intValue());
	}

	private static Map<String, Integer> readSourceFile(String resourceFile)
	{
		InputStream input = PropertiesLoader.getInputStreamFrom(CategoryLabelFreq.class.getClassLoader(), resourceFile);
		// Case-insensitive keys mean "Cafe" and "cafe" share one entry both when loading and when
		// getFreq looks a label up.
		Map<String, Integer> result = new CaseInsensitiveMap<String, Integer>();

		try
		{
			LineIterator iterator = IOUtils.lineIterator(input, "UTF-8");

			// Skip the header line
			iterator.nextLine();

			while (iterator.hasNext())
			{
				parseLine(result, iterator.nextLine());
			}
		}
		catch (IOException ioe)
		{
			// A read failure is printed and not rethrown, so any rows read before the failure are
			// still returned.
			System.out.println(ioe);
		}
		finally
		{
			IOUtils.closeQuietly(input);
		}

		return result;
	}

	private static void parseLine(Map<String, Integer> result, String line)
	{
		// "categoryLabel","Frequency"
		String[] tokens = StringUtils.split(line, ",");

		String category = StringUtils.substringBetween(tokens[0], "\"", "\"");
		// Example: the row "Cafe","12" gives category Cafe and freq 12. A later row "cafe","3"
		// then raises the stored count to 15.
		int freq = Integer.valueOf(StringUtils.substringBetween(tokens[1], "\"", "\""));

		// If there are duplicates for one category label, we just have to accumulate the frequencies.
		if (result.get(category) != null)
		{
			result.put(category, result.get(category).intValue() + freq);
		}
		else
		{
			result.put(category, freq);
		}
	}
}
