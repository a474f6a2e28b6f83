/*
 * Builds two in-memory indexes of honorifics from the "honorifics.txt" resource during class
 * initialization. Each tab-separated line holds a root name, a locale language code and one or
 * more alias names, and becomes a RootAliasContainer. That container is appended to a per-language
 * list and registered under a lower-cased alias-plus-language key for every alias, including the
 * root itself. Lines that are too short, or whose language cannot be parsed, are skipped with a
 * printed message. Line exceptions are printed and loading continues. The singleton accessors
 * return these static maps directly.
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
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class HonorificTags
{
    
    private static final String LINE_SPLITE_CHARACTOR = "\t";
    

    private static HonorificTags HONORIFIC_TAGS = new HonorificTags();

    /**
     * These initializers must stay above the static block. Static initializers run in textual
     * order, so the maps have to exist before the block fills them.
     */
    private static Map<ACLanguage,List<RootAliasContainer>> HONORIFIC_LIST_MAPPER = new HashMap<ACLanguage,List<RootAliasContainer>>();
    private static Map<String,RootAliasContainer>HONORIFIC_ROOT_MAPPER =new HashMap<String, RootAliasContainer>();
    
    static 
    {          
        InputStreamReader isr = null;
        try
        {
            InputStream inStream = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "honorifics.txt");
            if (null == inStream)
            {
                System.out.println("Please check if current region has the honorific config file....");
            }
            else
            {
                isr = new InputStreamReader(inStream, "utf-8");
                LineIterator itr = new LineIterator(isr);
                while (itr.hasNext())
                {
                    try
                    {
                        String line = itr.nextLine();
                        // StringUtils.split merges adjacent tabs, so an empty column disappears
                        // and later columns shift left.
                        String[] lineSplits = StringUtils.split(line, LINE_SPLITE_CHARACTOR);
                        
                        // A line needs at least a root, a language and one alias.
                        if (lineSplits.length < 3)
                        {
                            continue;
                        }
                        String lang = lineSplits[1];
                        // The locale code is converted to an ISO 639-2/B code before parsing. A
                        // null result skips the line.
                        ACLanguage honorificLanguage = ACLanguage.parse(LanguageCode.getISO6392BLanguageCodeFromLocale(lang));
                        if(honorificLanguage == null)
                        {
                            System.out.println("Locale language can not parsed!!! "
                                    + "locale language = " + lang);
                            continue;
                        }
                        
                        List<Alias> aliases = new ArrayList<Alias>();
                        // Aliases are column 0 (the root itself) plus columns 2 onward; only the
                        // language column is left out. "Mister\ten\tMr" yields aliases "Mister"
                        // and "Mr".
                        for (int index = 0 ;index<lineSplits.length;index++)
                        {
                            if(index!=1)                                       //index = 1 is language
                            {
                                aliases.add(new Alias(lineSplits[index],0.0,false));
                                
                            }
                        }
                        RootAliasContainer rootAlias = new RootAliasContainer(
                                lineSplits[0], aliases, KnowledgeType.HONORIFICS, false,false,false);

                        List<RootAliasContainer> rootAliasList = null;
                        // Creates a language's list on first use, so the list keeps the lines in
                        // file order.
                        if(HONORIFIC_LIST_MAPPER.get(honorificLanguage)!=null)
                        {
                            rootAliasList = HONORIFIC_LIST_MAPPER.get(honorificLanguage);
                        }
                        else
                        {
                            rootAliasList =  new ArrayList<RootAliasContainer>();
                            HONORIFIC_LIST_MAPPER.put(honorificLanguage, rootAliasList);
                        }
                        rootAliasList.add(rootAlias);
                        
                        for(Alias alias : aliases)
                        {
                            // When the same alias and language appear on a later line, that line's
                            // container replaces the earlier one in this map, while both remain in
                            // the list map.
                            HONORIFIC_ROOT_MAPPER.put(getKey(alias.getAliasName(),honorificLanguage), rootAlias);
                        }
                    }
                    catch (Exception e)
                    {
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
            if (null != isr)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private HonorificTags(){
    }
    
    public static HonorificTags getInstance() {
        return HONORIFIC_TAGS;
    }
    
    public static String getKey(String aliasName,ACLanguage lang)
    {
        // Trims and lowercases the combined string. If getLanguage returns "eng", alias "Mr" gives
        // "mr-eng". Only the ends are trimmed, so spaces next to "-" remain.
        return (aliasName + "-" + lang.getLanguage()).trim().toLowerCase(Locale.ROOT);
    }
    
    /**
     * Returns the live static map, so any change a caller makes is seen by every later lookup.
     */
    public Map<ACLanguage,List<RootAliasContainer>> getHonorificListMapper()
    {
        return HONORIFIC_LIST_MAPPER;
    }
    
    public Map<String,RootAliasContainer>getHonorificRootMapper()
    {
        return HONORIFIC_ROOT_MAPPER;
    }
    
    /**
     * Returns null for a language with no loaded lines.
     */
    public List<RootAliasContainer> getRootAliasContainerList(ACLanguage lang)
    {
        return HONORIFIC_LIST_MAPPER.get(lang);
    }
    
    /**
     * Uses the same key builder as the loader, so the case of aliasName does not affect the
     * lookup.
     */
    public RootAliasContainer getRootAliasContainer(String aliasName,ACLanguage lang)
    {
        return HONORIFIC_ROOT_MAPPER.get(getKey(aliasName,lang));
    }
    
    
}
