/*
 * Loads a pipe-separated dictionary of proper names into two static lookup maps and answers
 * name-variant queries from them. Each non-blank line "x|y,z" is lower-cased and trimmed;
 * backwardMap then maps x to {y, z}, and forwardMap maps y and z each back to {x}, with repeated
 * keys merged. All instances share the maps, and only a constructor call that finds both maps
 * empty fills them, so later calls skip loading whatever their region. getNames joins the backward
 * lookup, which adds a dotted form of each name, with the forward lookup, which ignores one
 * trailing dot.
 */
package com.fenvovel.query.knowledge.rewrite;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ProperNameNormalizer {
	
	private static final String ATTRIBUTE_SEPARATOR = "\\|";
	
	private static Map<String, Set<String>> backwardMap = new HashMap<>();
	private static Map<String, Set<String>> forwardMap = new HashMap<>();
	
	/**
	 * While the maps are still empty, only Region.EU is accepted; any other region throws
	 * IllegalArgumentException, which passes through because only IOException is caught.
	 */
	public ProperNameNormalizer(Region region) throws IllegalArgumentException {
		
		if (backwardMap.size() == 0 && forwardMap.size() == 0) {
			try {
				
				BufferedReader br = null;
				if (region == Region.EU)
					br = new BufferedReader(new InputStreamReader(SearchResourceLoader.getResourceAsStream("search/" + region.name().toUpperCase(Locale.ROOT) + "/knowledge/street_proper_nouns.txt")));
				else
					throw new IllegalArgumentException(region + " region not supported");
				
				String line = "";
				try {
				while ((line = br.readLine()) != null) {
					if(StringUtils.trimToNull(line) == null){
                        continue;
                    }
                    
                    String [] entry = StringUtils.splitPreserveAllTokens(line.toLowerCase(Locale.ROOT).trim(), ATTRIBUTE_SEPARATOR);
					
                    // Every non-blank line must contain the separator, since entry[1] is read
                    // without a check; StringUtils.split treats adjacent commas as one, so
                    // "x|a,,b" yields {a, b}.
                    Set<String> forwardNames = new HashSet<String>(Arrays.asList(StringUtils.split(entry[1], ',')));

                    addToBackwardMap(entry[0], forwardNames);
                    addToForwardMap(entry[0], forwardNames);
				}
				} finally {
					br.close();
				}

			} catch (IOException e) {
				// A read failure is only printed, and whatever was loaded before it stays in the
				// maps.
				System.out.println("Error reading recource: " + "search/" + region.name().toUpperCase(Locale.ROOT) + "/knowledge/street_proper_nouns.txt");
				e.printStackTrace();
			}

		}
		
	}
	

	private static void addToBackwardMap(String name, Set<String> forwardNames) {
		if (backwardMap.containsKey(name)) {
			Set<String> names = backwardMap.get(name);
			names.addAll(forwardNames);
		} else {
			backwardMap.put(name, forwardNames);
		}
	}

	private static void addToForwardMap(String name, Set<String> forwardNames) {
		for (String forwardName: forwardNames){
			if (forwardMap.containsKey(forwardName)) {
				Set<String> names = forwardMap.get(forwardName);
				names.add(name);
			} else {
				Set<String> names = new HashSet<>();
				names.add(name);
				forwardMap.put(forwardName, names);
			}
		}
	}
	
	public Set<String> getBackwardNames(String name){
		Set<String> result = new HashSet<>();
		if(name == null || StringUtils.isBlank(name)){
			return result;
		}
		
		name = name.toLowerCase(Locale.ROOT).trim();
		
		Set<String> backwardNames = backwardMap.get(name);
		
		if(null == backwardNames){
			return result;
		}
		
		for(String n: backwardNames){
			result.add(n);
			// Each name is returned both bare and with a trailing dot, e.g. backward names {y}
			// give {y, y.}.
			result.add(n + ".");
		}
		
		return result;
	}
	
	public Set<String> getForwardNames(String name){
		
		Set<String> result = new HashSet<>();
		
		if(name == null || StringUtils.isBlank(name)){
			return result;
		}
		
		name = name.toLowerCase(Locale.ROOT).trim();

		if (name.endsWith("."))
			name = name.substring(0, name.length() - 1);
		
		Set<String> forwardNames = forwardMap.get(name);
		
		// When a match is found, this is the set stored in forwardMap itself, not a copy, so
		// changing the result changes the shared dictionary.
		if(forwardNames == null)
			return result;
		else
			return forwardNames;
	}
	
	
	public Set<String> getNames(String name){
		Set<String> names = getBackwardNames(name);
		names.addAll(getForwardNames(name));		
		return names;
	}

}
