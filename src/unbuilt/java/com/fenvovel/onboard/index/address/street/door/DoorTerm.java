/*
 * Turns door ranges into index terms. Each range is expanded into its integer door numbers, all
 * numbers are pooled into one sorted set with no duplicates, and runs of same-parity numbers are
 * packed into range terms. Both getDoorTerms methods feed generateDoorTerms, which returns the
 * terms as sorted strings, or an empty set when no numbers were found.
 */
package com.fenvovel.onboard.index.address.street.door;

import com.fenvovel.address.common.datatype.address.Parity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * generate the door terms for faster retrieving of door numbers
 */
public class DoorTerm 
{
	
	private static final Logger logger = Logger.getLogger(DoorTerm.class);
	
	/**
	 * generate the door terms for the door numbers of all blocks of a zip range
	 * @param zipRange zip range whose blocks are read
	 * @return sorted door terms
	 */
	public static Set<String> getDoorTerms(ZipRange zipRange)
	{		
		Set<Integer> doorTerms = new TreeSet<Integer>();
		
		// Segment id 0 is passed only for the log message about an oversized range.
		List<ZipBlock> list = zipRange.getBlocks();
		
		for (ZipBlock block : list)
		{	
			try
			{			
				List<Integer> terms = parseRange(0, block.getDoorRange().getStart(), block.getDoorRange().getEnd(), block.getDoorRange().getParity());
				doorTerms.addAll(terms);
			}catch(NumberFormatException e)
			{
			}
		}
		
		int[] tmpNumers = null;
		
		if (doorTerms.size() > 0)
		{
			tmpNumers = new int[doorTerms.size()];
			int i=0;
			for (int number : doorTerms)
			{
				tmpNumers[i++] = number;
			}
		}
		return generateDoorTerms(tmpNumers);
	}
	
	public static Set<String> getDoorTerms(int segmentId, List<DoorRange> doorRanges)
	{
		Set<Integer> doorTerms = new TreeSet<Integer>();
		
		for (DoorRange block : doorRanges)
		{			
			try
			{
				List<Integer> terms = parseRange(segmentId, block.getStart(), block.getEnd(), block.getParity());
				doorTerms.addAll(terms);
			}catch(NumberFormatException e){}
		}
		
		int[] tmpNumers = null;
		
		if (doorTerms.size() > 0)
		{
			tmpNumers = new int[doorTerms.size()];
			int i=0;
			for (int number : doorTerms)
			{
				tmpNumers[i++] = number;
			}
		}
		
		return generateDoorTerms(tmpNumers);
	}
	
	/**
	 * Start and end go through NumberUtils.toInt, so non-numeric text becomes 0. Equal ends give
	 * one number, or none when both are 0. The step is 2 for parity E or O, counted from the
	 * start, so 1 to 9 gives 1, 3, 5, 7, 9. An end below the start gives no numbers, and a span
	 * over 1,000,000 is logged and skipped.
	 */
	private static List<Integer> parseRange(int segmentId, String start, String end, Parity parity)
	{
		List<Integer> list = new ArrayList<Integer>();
		int istart = NumberUtils.toInt(start);
		int iend = NumberUtils.toInt(end);
		if (istart == iend)
		{
			if (istart == 0)
				return list;
			list.add(istart);
			return list;
		}
		int step = (parity == Parity.E || parity == Parity.O) ? 2 : 1 ;
		if (iend - istart > 1000000)
		{
			logger.warn("Get too large range, will ignore the range");
			logger.warn("Doc id : " + segmentId + ", door range is : " + istart + "--" + iend);
			return list;
		}
		for(int i=istart;i<=iend;i+=step)
		{
			list.add(i);
		}
		return list;
	}
	
	/**
	 * transform the sorted int array of door numbers into door terms (single numbers or ranges of numbers), 
	 * like 0-98, 100-198, 10-18, 44, 56
	 * @param numbersFromZipRange sorted door numbers, may be null
	 * @return door terms
	 */
	private static TreeSet<String> generateDoorTerms(int[] numbersFromZipRange)
	{
		TreeSet<String> termSet = new TreeSet<String>();
		
		// Numbers arrive ascending, so each list stays sorted and free of duplicates, which lets
		// one check of the element a fixed distance ahead prove that a full run is present.
		List<Integer> evenVector = new ArrayList<Integer>();
		List<Integer> oddVector = new ArrayList<Integer>();		
		int i = 0, iterator = 0;
				
		if (numbersFromZipRange == null)
		{
			return termSet;
		}
		for (int num : numbersFromZipRange)
		{
			if (num % 2 == 0)
				evenVector.add(Integer.valueOf(num));
			else
				oddVector.add(Integer.valueOf(num));
		}
		
		iterator = 0;
		
		int iteratorLimit = evenVector.size();
		
		while (iterator < evenVector.size())
		{
			i = evenVector.get(iterator);
			// A value of 2 with 98 forty-eight places later means every even number from 2 to 98
			// is present, and they become "0-98"; the hundreds case below also gives "0-98" for 0
			// to 98. The shorter case packs 2, 4, 6, 8 as "0-8".
			if ((i == 2) && ((iterator + 48) < iteratorLimit) 
				&& ((i + 96) == evenVector.get(iterator + 48)))
			{
				termSet.add(String.valueOf(0) + "-" + String.valueOf(i + 96));
				iterator += 49;
			}
			else if ((i == 2) && ((iterator + 3) < iteratorLimit) 
				&& ((i + 6) == evenVector.get(iterator + 3)))
			{
				termSet.add(String.valueOf(0) + "-" + String.valueOf(i + 6));
				iterator += 4;
			}
			else if ((i % 100 == 0) && ((iterator + 49) < iteratorLimit) 
				&& ((i + 98) == evenVector.get(iterator + 49)))
			{
				termSet.add(String.valueOf(i) + "-" + String.valueOf(i + 98));
				iterator += 50;
			}
			else if ((i % 10 == 0) && ((iterator + 4) < iteratorLimit) 
				&& ((i + 8) == evenVector.get(iterator + 4)))
			{
				// A multiple of ten followed by its next four evens gives a term such as "10-18",
				// so 10 to 20 yields "10-18" and "20".
				termSet.add(String.valueOf(i) + "-" + String.valueOf(i + 8));
				iterator += 5;
			}
			else
			{
				termSet.add(String.valueOf(i));
				iterator++;
			}
		}
		// odd door numbers
		
		iterator = 0;
		iteratorLimit = oddVector.size();
		
		while(iterator < oddVector.size())
		{
			i = oddVector.get(iterator);
			
			// Odd runs start at a value ending in 1: fifty numbers such as 101 to 199, or five
			// such as 1 to 9.
			if ((i % 100 == 1) && ((iterator + 49) < iteratorLimit) 
				    && ((i + 98) == oddVector.get(iterator + 49)))
			{
				termSet.add(String.valueOf(i) + "-"
						+ String.valueOf(i + 98));
				iterator += 50;
			} 
			else if ((i % 10 == 1) && ((iterator + 4) < iteratorLimit)
					&& ((i + 8) == oddVector.get(iterator + 4)))
			{
				termSet.add(String.valueOf(i) + "-"
						+ String.valueOf(i + 8));
				iterator += 5;
			} 			
			else
			{
				termSet.add(String.valueOf(i));
				iterator++;
			}
			
		}
		
		// A TreeSet of strings, so terms sort as text: "10-18" comes before "44".
		return termSet;
	}
	
	
}
