/*
 * Answers the diagnostic query "#version#", in any case, with one suggestion per version fact. The
 * first is the engine release version read from the classpath, and the rest come from each entry
 * of the index meta info service. Known meta keys are shortened to fixed abbreviations and listed
 * in a fixed order, followed by any other keys. The list is stored under the SPECIAL_COMMAND task
 * type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SpecialCommand extends AbstractSuggestionSearchCommand {

    private static final String ENTITY_VERSION_PROPERTIES = "entity-version.properties";
    private static final String RELEASE_VERSION = "Release-Version";
    /**
     * Loaded once by the static block below; only the release version entry is read from it.
     */
    private static Properties prop = new Properties();
    /**
     * Stays "N/A" when the properties resource is absent or fails to load; if the resource loads
     * but lacks the key, getProperty gives null and the label becomes "EngVer:null".
     */
    private static String engineVersion = "N/A";

    static {
        InputStream in = SearchResourceLoader.getResourceAsStream(ENTITY_VERSION_PROPERTIES);
        prop = new Properties();
        if (in != null) {
            try {
                prop.load(in);
                engineVersion = prop.getProperty(RELEASE_VERSION);
            } catch (IOException e) {
                // A load failure is only printed to stdout, and the class still initializes with
                // the default version.
                System.out.println("Please ensure that the " + ENTITY_VERSION_PROPERTIES + " is in the classpath");
            } finally {
                // The stream is closed on both the success path and the failure path.
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Insertion order of this LinkedHashMap is the display order of the known keys, and each value
     * is the label prefix for that key; e.g. a meta entry BUILD_TIME becomes a label starting
     * "DT:".
     */
    private static final Map<String, String> orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys =
            new LinkedHashMap<String, String>();

    static {
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("PHASE", "PHS");
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("PROGRAM", "PRG");
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("QUARTER", "QTR");
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("REGION", "RGN");
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("VERSION", "VER");
        orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.put("BUILD_TIME", "DT");
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.SPECIAL_COMMAND;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionContext ctx = contextWrapper.getContext();
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        // The engine version is always the first suggestion in the list.
        suggestions.add(createSuggestion("EngVer", engineVersion));

        // Collects every meta entry under its abbreviated key, or under its own key when it has no
        // abbreviation; a plain HashMap, so order does not matter at this stage.
        Map<String, String> allIndexMetaInfo = new HashMap<String, String>();
        for (Map.Entry<String, String> metaInfo : ServiceFactory.getIndexMetaInfoService().getAll().entrySet()) {
            allIndexMetaInfo.put(
                    orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.containsKey(metaInfo.getKey())
                            ? orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys.get(metaInfo.getKey())
                            : metaInfo.getKey(),
                    metaInfo.getValue());
        }

        // Emits the known keys in map order and removes each one emitted, so the next loop sees
        // only unmapped keys and nothing is listed twice; meta {VERSION=7, PHASE=2, FOO=x} yields
        // EngVer, PHS:2, VER:7, FOO:x.
        for (Map.Entry<String, String> orderedMappingFromIndexMetaInfoKeysToAbbreviatedKey : orderedMappingFromIndexMetaInfoKeysToAbbreviatedKeys
                .entrySet()) {
            if (allIndexMetaInfo.containsKey(orderedMappingFromIndexMetaInfoKeysToAbbreviatedKey.getValue())) {
                suggestions.add(
                        createSuggestion(orderedMappingFromIndexMetaInfoKeysToAbbreviatedKey.getValue(),
                                allIndexMetaInfo.get(orderedMappingFromIndexMetaInfoKeysToAbbreviatedKey.getValue())));
                allIndexMetaInfo.remove(orderedMappingFromIndexMetaInfoKeysToAbbreviatedKey.getValue());
            }
        }

        // Leftover keys come out in HashMap iteration order, which is not fixed.
        for (Map.Entry<String, String> restMeta : allIndexMetaInfo.entrySet()) {
            suggestions.add(createSuggestion(restMeta.getKey(), restMeta.getValue()));
        }

        ctx.putSuggestionsForTaskType(getTaskType(), suggestions);
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The command runs only when the whole query equals "#version#" ignoring case; "#Version#"
        // runs it, while "#version# x" skips it.
        return !StringUtils.equalsIgnoreCase("#version#", requestWrapper.getRequest().getQuery());
    }

    /**
     * Each suggestion has distance 0, the label "key:value", and a tag query whose brand is the
     * key wrapped in '#', e.g. "#VER#".
     */
    private Suggestion createSuggestion(String key, String value) {
        Suggestion s = new Suggestion();
        s.setLabel(key + ":" + value);
        s.setDistance(0);
        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand("#" + key + "#");
        s.setTagQuery(tagQuery.toString());
        s.setTaskType(getTaskType());
        return s;
    }
}
