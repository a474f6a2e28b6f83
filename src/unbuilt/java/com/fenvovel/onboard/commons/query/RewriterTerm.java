/*
 * Loads groups of interchangeable terms once, in the static initializer, from a tab-separated
 * resource, and serves lookups by term and language through one shared instance. On each line,
 * every column except the second forms a group, and the second column is a locale turned into an
 * ACLanguage. Each term of a group is mapped under a lowercased "term-language" key to the same
 * group list, so looking up any member returns the whole group, itself included. Lines that are
 * short, unparsable or throw are skipped, so loading never fails.
 */
package com.fenvovel.onboard.commons.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Query Rewrite Function.
 * Resources Configuration:
 *	Honorific_Tags.txt
 */
public class RewriterTerm
{
	
	private static final String CONFIG_FILE_NAME = "search/Honorific_Tags.txt";
	private static final String LINE_SPLITE_CHARACTOR = "\t";
	
	private static RewriterTerm rewriterTerm = new RewriterTerm();
	/**
	 * Filled only by the static block; one list object is stored under the key of each of its
	 * terms.
	 */
	private static Map<String, List<String>> REWRITTER_MAPPER = new HashMap<String, List<String>>();
	static
	{
		InputStreamReader streamReader = null;
		try
		{
			InputStream is = SearchResourceLoader.getResourceAsStream(CONFIG_FILE_NAME);
			if (is == null)
			{
				// A missing resource leaves the map empty, and every lookup then returns null.
				System.out.println("Please check if current region has the top city config file....");
			}
			else
			{
				streamReader = new InputStreamReader(is, "utf-8");
				
				LineIterator iterator = new LineIterator(streamReader);
				while (iterator.hasNext())
				{
					try
					{
						String line = iterator.nextLine();
						// StringUtils.split treats adjacent tabs as one separator, so an empty
						// column shifts the columns after it.
						String[] words = StringUtils.split(line, LINE_SPLITE_CHARACTOR);
						// A line needs a locale and at least two terms, e.g. "a<TAB>L<TAB>b" gives
						// the group [a, b] under locale L.
						if(words.length < 3)
						{
							continue;
						}
						// every column except the locale (column 1) is a term of the group
						List<String> rewrittenTermList = new ArrayList<String>();
						for(int i = 0; i < words.length; i++)
						{
							if(i == 1)
							{
								continue;
							}
							rewrittenTermList.add(words[i]);
						}
						ACLanguage language = ACLanguage.parse(LanguageCode.getISO6392BLanguageCodeFromLocale(words[1]));
						if(language == null){
							System.out.println("Locale language can not parsed!!! locale language = " + words[1]);
							continue;
						}
						for(String term: rewrittenTermList)
						{
							String key = getKey(term, language);
							// A later line overwrites an earlier one on the same key, so a term
							// listed in two groups of one language maps to the group read last.
							REWRITTER_MAPPER.put(key, rewrittenTermList);
						}
					}
					catch (Exception e)
					{
						// Caught per line so one bad line does not stop the rest from loading.
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(streamReader!= null){
				try
				{
					streamReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private RewriterTerm()
	{

	}

	public static RewriterTerm getInstance()
	{
		return rewriterTerm;
	}

	/**
	 * The key is lowercased, so term case does not matter; an unknown term returns null, and the
	 * language must not be null because getKey calls it.
	 */
	public List<String> getRewriteTermList(String key, ACLanguage language)
	{
		return REWRITTER_MAPPER.get(getKey(key, language));
	}
	
	private static String getKey(String term, ACLanguage language)
	{
		return (term + "-" + language.getLanguage()).toLowerCase();
	}

	/**
	 * Returns the live map, so a change made by a caller affects every later lookup.
	 */
	public Map<String, List<String>> getRewriteMapper()
	{
		return REWRITTER_MAPPER;
	}

}
