/*
 * Builds a map from each lowercased stored state name to the State objects that carry it, using
 * every state document in the admin Lucene index, on the first successful init call outside the EU
 * region. Each State pairs a country with the state's lowercased official-language name, so a name
 * in any stored language normalizes to that official form. With the English switch on, names from
 * the English field map instead to an English-named State. The two lookups read the map without
 * synchronization and return null before init has filled it or when nothing matches.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

public final class StateTypeIdentifier
{
    private static boolean initialized = false;
  
    /**
     * One key can hold States from several countries, and the same State twice if two of a
     * document's fields store the same name.
     */
    private static Map<String, List<State>> STATE_MAPPER = new HashMap<String, List<State>>();
    
    public static List<State> getNormalizeStates(String input)
    {
        // Input is lowercased but not trimmed, so surrounding spaces cause a miss.
        return STATE_MAPPER.get(StringUtils.lowerCase(input));
    }
    
    public static State getNormalizeState(ACCountry country, String input)
    {
        List<State> states = STATE_MAPPER.get(StringUtils.lowerCase(input));
        if(CollectionUtils.isEmpty(states))
        {
            return null;
        }
        for(State s : states)
        {
            // Compares by reference and returns the first match in index document order.
            if(s.getCountry() == country)
            {
                return s;
            }
        }
        return null;
    }
    
    public static synchronized void init()
    {
        // Returns without setting initialized, so in the EU region the map stays empty and every
        // lookup returns null.
        if(Region.is(Region.EU))
        {
            return;
        }

        // initialized is set only after a complete build, so a failed build can be retried by
        // calling init again.
        if(initialized)
        {
            return;
        }
        try
        {
            AddressAdminSearcher searcher = SearcherFactory.getAdminSearcher();
            // Selects documents whose type field holds the state type value.
            TermQuery q = new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_INDEXED_STATE.getField()));
            IndexSearcher indexSearcher = searcher.getIndexSearcher();
            DocIdsCollector collector = new DocIdsCollector();
            indexSearcher.search(q, collector);
            if (CollectionUtils.isNotEmpty(collector.getIds()))
            {
                for (int id : collector.getIds())
                {
                    Document doc = indexSearcher.doc(id);
                    String c = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                    if(StringUtils.isEmpty(c))
                    {
                        continue;
                    }
                    ACCountry country = KnowledgeUtil.getInstance().parseACCountry(c);
                    String officialLanguage = StringUtils.lowerCase(OfficialLanguageHelper.getOfficialLanguage(country).getLanguage());
                    String v = "";
                    // Only the first stored value of the official-language field names the State;
                    // with no value, the State gets an empty name.
                    String[] values = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, officialLanguage));
                    if(ArrayUtils.isNotEmpty(values))
                    {
                        RichName rn = RichName.parse(values[0]);
                        v = rn.getName();
                        v = StringUtils.lowerCase(v);
                    }
                    State state = new State(country, v);
                    State englishState = null;
                    // keep a separate English state when the switcher is enabled
                    if (KnowledgeConfig.enableStateNormalizeEnglishSeperateSwitcher())
                    {
                        String englishV = "";
                        String[] eValues = doc.getValues(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, ACLanguage.ENGLISH.getLanguage()));
                        if (ArrayUtils.isNotEmpty(eValues))
                        {
                            RichName rn = RichName.parse(eValues[0]);
                            englishV = rn.getName();
                            englishV = StringUtils.lowerCase(englishV);
                        }
                        englishState = new State(country, englishV);
                    }
                    for(IndexableField f : doc.getFields())
                    {
                        // Every stored state field, in any language, becomes a key pointing at
                        // this document's State.
                        if(f.name().startsWith("state_store_"))
                        {
                            String k = StringUtils.lowerCase(RichName.parse(f.stringValue()).getName());
                            List<State> ss = STATE_MAPPER.get(k);
                            if(CollectionUtils.isEmpty(ss))
                            {
                                ss = new LinkedList<State>();
                                STATE_MAPPER.put(k, ss);
                            }
                            // English-field names point to the separate English State only while
                            // the switch is on; otherwise they point to the official-language
                            // State like the other fields.
                            if (f.name().equals(AddressSchema.getFieldName_Store(AddressSchema.STR_INDEXED_STATE, ACLanguage.ENGLISH.getLanguage())) &&
                                KnowledgeConfig.enableStateNormalizeEnglishSeperateSwitcher())
                            {
                                ss.add(englishState);
                            }
                            else
                            {
                                ss.add(state);
                            }
                        }
                    }
                }
            }
            initialized = true;
        }
        catch (Exception e)
        {
            // Entries collected before the error are dropped so a later call starts clean.
            STATE_MAPPER.clear();
            // The exception is logged, not rethrown, so callers see a failed build only as lookups
            // that return null.
            SLog.logger.warn("init state identifier got some problem.", e);
        }
    }
}
