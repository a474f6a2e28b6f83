/*
 * Loads brand alias data once, when the class initializes, from a region-specific tab-separated
 * resource into a static map, and exposes that map through a singleton. Each accepted line becomes
 * one entry keyed by the country's ISO2 name, "@", and the trimmed, lower-cased brand name. Its
 * value groups alias names by their type. BrandNameAliasUtil builds the same key to read entries
 * back.
 */
package com.fenvovel.onboard.index.knowledge.brandalias;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BrandNameAlias {
	private static Logger LOGGER = Logger.getLogger(BrandNameAlias.class);
	private static BrandNameAlias brandAlias;
	private static Map<String, Map<String, List<String>>> BRANDNAME_MAPPER;
	static{
		brandAlias = new BrandNameAlias();
		BRANDNAME_MAPPER = new HashMap<String, Map<String, List<String>>>();
		
		InputStreamReader rin = null;
		try{
			// A missing resource leaves the map empty; an exception mid-file stops loading but
			// keeps the entries already stored.
			InputStream in = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/POI/poi_brand_tag.txt");
			if(in != null){
			
			rin = new InputStreamReader(in, "utf-8");
			LineIterator it = new LineIterator(rin);
			while(it.hasNext()){
				String line = it.nextLine();
				if(StringUtils.startsWith(line, "#")||StringUtils.isEmpty(line))continue;
				// line format: countryCode<TAB>brandName<TAB>alias:type!alias:type...
				String[] p = StringUtils.split(line,BrandNameAliasUtil.ALIAS_NAME_SPLITER_TAB);
				if(p.length < 3){
					LOGGER.warn(line + " formart is wrong.");
					continue;
				}
				
				String country_code = p[0];
				String brand_name = p[1];
				String[] alias_names = StringUtils.split(p[2],BrandNameAliasUtil.ALIAS_NAME_SPLITER_EXCLAMATIONMARK);
				if(ArrayUtils.isEmpty(alias_names)){
					LOGGER.warn(line + " No airport alias name found.");
					continue;
				}
				Map<String,List<String>> aliasMap = new HashMap<String, List<String>>();
				for(String s : alias_names){
					// Only entries with exactly one alias and one type are kept: "sbux:abbr" adds
					// "sbux" under "abbr", while "sbux" or "a:b:c" are dropped. Repeated aliases
					// of one type are appended in file order.
					String[] word_types = StringUtils.split(s,":");
					if(word_types.length == 2){
						String word_type = StringUtils.trim(word_types[1]);
						String alias_name = StringUtils.trim(word_types[0]);
						List<String> names = aliasMap.get(word_type);
						if(CollectionUtils.isEmpty(names)){
							names = new ArrayList<String>();
							aliasMap.put(word_type, names);
						}
						names.add(alias_name);
					}
				}
				
				// This check must come before getUniqueKey, which dereferences the parsed country.
				if(KnowledgeUtil.getInstance().parseACCountry(country_code) == null){
					LOGGER.warn(line + " country code is wrong.");
					continue;
				}
				String mapperKey = getUniqueKey(country_code,brand_name);
				// A later line with the same country and brand replaces the earlier alias map
				// rather than merging with it. A line whose entries are all malformed stores an
				// empty map.
				BRANDNAME_MAPPER.put(mapperKey, aliasMap);
				
			}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if(rin != null)rin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	private BrandNameAlias() {
		
	}
	
	public static BrandNameAlias getInstance() {
		return brandAlias;
	}
	
	/**
	 * Precondition: countryCode must resolve through parseACCountry.
	 */
	private static String getUniqueKey(String countryCode, String brandName){
		return KnowledgeUtil.getInstance().parseACCountry(countryCode).getIso2Name()+BrandNameAliasUtil.ALIAS_NAME_SPLITER_AT+StringUtils.lowerCase(StringUtils.trim(brandName));
	}
	
	public Map<String, Map<String, List<String>>> getBrandAliasNamesMapper() {
		return BRANDNAME_MAPPER;
	}
	
}
