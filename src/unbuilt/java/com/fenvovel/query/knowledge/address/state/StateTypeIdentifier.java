/*
 * Builds a map from the admin search index, from every stored state name and transliteration,
 * lower-cased, to the states it may denote, and serves lookups from it. The static block calls
 * init at class load. Init is synchronized and does nothing after a successful run, while a
 * failure empties the map so a later call can rebuild it. Each State records its country and the
 * state's official-language name, so different spellings resolve to the same normalized name.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

/**
 * <p>
 * Type identifier for state.
 * </p>
 *
 */
public final class StateTypeIdentifier {
    private static Logger LOGGER = Logger.getLogger(StateTypeIdentifier.class);

    /**
     * Set only after a complete build, so a failed build can be retried by calling init again.
     */
    private static boolean initialized = false;

    /**
     * One key may list states from several countries, and may list the same state twice when two
     * of its names lower-case alike.
     */
    private static Map<String, List<State>> STATE_MAPPER = new HashMap<String, List<State>>();

    static {
        init();
    }

    /**
     * Returns null, not an empty list, for a name that is not in the map.
     */
    public static List<State> getNormalizeStates(String stateStr) {
        return STATE_MAPPER.get(StringUtils.lowerCase(stateStr));
    }

    public static State getNormalizeState(ACCountry country, String stateName) {
        List<State> values = getNormalizeStates(StringUtils.lowerCase(stateName));
        if (CollectionUtils.isNotEmpty(values)) {
            for (State state : values) {
                // Countries are compared with ==. The first match in list order wins, and the
                // result is null when the country has no match.
                if (state.getCountry() == country) {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Initialize state information by real index data.
     */
    public synchronized static void init() {
        if (initialized) {
            return;
        }

        try {
            AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();
            // Selects every admin document whose indexed type field holds the state type value.
            TermQuery query = new TermQuery( new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                    AddressSchema.STR_INDEXED_STATE.getField()));
            IndexSearcher indexSearcher = adminSearcher.getIndexSearcher();
            DocIdsCollector docIdsCollector = new DocIdsCollector();
            indexSearcher.search(query, docIdsCollector);
            // An empty result leaves the map empty but still marks init as done.
            if(CollectionUtils.isNotEmpty(docIdsCollector.getIds())) {
                for (Integer docId : docIdsCollector.getIds()) {
                    Document doc = indexSearcher.doc(docId);
                    String countryName = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                    if (StringUtils.isEmpty(countryName)) {
                        continue;
                    }

                    ACCountry c = ACCountry.parse(countryName);
                    // The official language picks the field that supplies the normalized name; for
                    // example, a language "FR" reads "state_store_fr".
                    String officialLangCode = StringUtils.lowerCase(OfficialLanguageHelper.getOfficialLanguage(c)
                            .getLanguage());
                    String name = "state_store_" + officialLangCode;
                    String officialStateName = "";
                    String[] names = doc.getValues(name);
                    if (ArrayUtils.isNotEmpty(names)) {
                        // When that field holds several values, only the first is used.
                        officialStateName = StringUtils.lowerCase(RichName.parse(names[0]).getName());
                    }

                    // Every "state_store_" field, whatever its language, adds its name as a key
                    // pointing at the same official name.
                    for (IndexableField f : doc.getFields()) {
                        if (f.name().startsWith("state_store_")) {
                            RichName richName = RichName.parse(f.stringValue());
                            String key = StringUtils.lowerCase(richName.getName());
                            List<State> states = STATE_MAPPER.get(key);
                            if (CollectionUtils.isEmpty(states)) {
                                states = new LinkedList<State>();
                                STATE_MAPPER.put(key, states);
                            }
                            states.add(new State(c, officialStateName));
                            if (CollectionUtils.isNotEmpty(richName.getTransNames())) {
                                for (TransName tname : richName.getTransNames()) {
                                    String tempName = tname.getName();
                                    // Transliterations with code PYN go through PYNHelper.getSZM
                                    // before becoming keys, and the others are keyed by their name
                                    // as it is.
                                    if (tname.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                                        tempName = PYNHelper.getSZM(tempName);
                                    }
                                    key = StringUtils.lowerCase(tempName);
                                    states = STATE_MAPPER.get(key);
                                    if (CollectionUtils.isEmpty(states)) {
                                        states = new LinkedList<State>();
                                        STATE_MAPPER.put(key, states);
                                    }
                                    states.add(new State(c, officialStateName));
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when the whole build succeeds, so later calls return at once.
            initialized = true;
        } catch (Exception e) {
            // Entries collected before the error are dropped so a later call starts clean.
            STATE_MAPPER.clear();
            LOGGER.warn("init state identifier got some problem.", e);
        }
    }
}
