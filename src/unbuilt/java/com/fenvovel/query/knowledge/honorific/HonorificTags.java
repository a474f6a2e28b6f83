/*
 * Loads a tab-separated honorifics resource once, in a static initialiser, and exposes it through
 * a singleton. Each usable line becomes one container whose aliases are the first column plus
 * every column after the second. Each container is filed in a list for its language and under a
 * lowercase alias-language key. Lookups by language, or by token and language, read these maps;
 * nothing in this code updates them after loading, and the getters return the maps themselves.
 */
package com.fenvovel.query.knowledge.honorific;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class HonorificTags {
	private static final String LINE_SPLITE_CHARACTOR = "\t";
	
	private static HonorificTags honorificTags = new HonorificTags();
	
	private HonorificTags(){}
	
	//Honorific containers grouped by language, and by alias key.
	private static Map<ACLanguage, List<RootAliasContainer>> HONORIFIC_LIST_MAPPER;
	/**
	 * Later lines overwrite earlier ones when two share an alias key in the same language.
	 */
	private static Map<String, RootAliasContainer> HONORIFIC_ROOT_MAPPER;
	
	static{
		HONORIFIC_LIST_MAPPER = new HashMap<>();
		HONORIFIC_ROOT_MAPPER = new HashMap<>();
		InputStreamReader inputStreamReader = null;
		try {
			// Create a input stream for the honorifics file.
			InputStream ins = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "honorifics.txt");
			// Without the resource both maps stay empty, so every lookup returns null.
			if(ins == null){
				System.out.println("Please check if current region has the honorific config file....");
			}else{
				inputStreamReader = new InputStreamReader(ins, "utf-8");
				
				LineIterator lineIterator = new LineIterator(inputStreamReader); 
				while(lineIterator.hasNext()){					
					// A failure on one line is printed and the loop moves on, so one bad line does
					// not stop the rest from loading.
					try {
						String line = lineIterator.nextLine(); //Line is the honorifics line
						// StringUtils.split merges adjacent tabs and drops empty fields, so an
						// empty column shifts the ones after it; column 0 is the root, column 1 a
						// locale, the rest further aliases.
						String[] tmpHonorific = StringUtils.split(line, LINE_SPLITE_CHARACTOR);
						if(tmpHonorific.length < 3) {
							continue;
						}
						// The locale column is converted to a language; lines whose locale gives
						// no language are skipped with a message.
						ACLanguage acLanguage = ACLanguage.parse(LanguageCode.getISO6392BLanguageCodeFromLocale(tmpHonorific[1]));
						if(acLanguage == null) {
							System.out.println("Locale language can not parsed!!! locale language = " + tmpHonorific[1]);
							continue;
						}
						
						List<Alias> tmpList = new ArrayList<>();
						// Skipping only index 1 keeps the root word itself among the aliases, so
						// it can be looked up like any other alias.
						for(int i=0; i<tmpHonorific.length; i++){
							if(i != 1){
								Alias tmp = new Alias(tmpHonorific[i], 0.0, false);
								tmpList.add(tmp);
							}
						}
						
						RootAliasContainer honorificRootAliasContainer = new RootAliasContainer(tmpHonorific[0], tmpList, KnowledgeType.HONORIFICS, false, false, false);
						List<RootAliasContainer> tmpHonorificList = null;
						// The list for a language is created the first time that language appears.
						if(HONORIFIC_LIST_MAPPER.get(acLanguage) == null){
							tmpHonorificList = new ArrayList<>();
							HONORIFIC_LIST_MAPPER.put(acLanguage, tmpHonorificList);
						}
						HONORIFIC_LIST_MAPPER.get(acLanguage).add(honorificRootAliasContainer);
						
						for(Alias alias : tmpList){
							HONORIFIC_ROOT_MAPPER.put(HonorificTags.getKey(alias.getAliasName(), acLanguage), honorificRootAliasContainer);
						}	
						
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}	
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static HonorificTags getInstance(){
		return honorificTags;
	}
	
	public static String getKey(String token, ACLanguage lang){
		// Key is token, hyphen and language code, lowercased, so lookups ignore case; trim only
		// strips the ends of the whole string, so trailing spaces in the token remain before the
		// hyphen.
		return (token + "-" + lang.getLanguage()).trim().toLowerCase();
	}
	
	public Map<ACLanguage, List<RootAliasContainer>> getHonorificListMapper() {
		return HONORIFIC_LIST_MAPPER;
	}

	public Map<String, RootAliasContainer> getHonorificRootMapper() {
		return HONORIFIC_ROOT_MAPPER;
	}
	
	public List<RootAliasContainer> getRootAliasContainerList(ACLanguage lang){
		// Returns null for a language with no entries.
		return HONORIFIC_LIST_MAPPER.get(lang);
	}
	
	public RootAliasContainer getRootAliasContainer(String token, ACLanguage lang){
		return HONORIFIC_ROOT_MAPPER.get(getKey(token, lang));
	}
}
