/*
 * Helpers for address autosuggest that split a query into a street part and a remainder, and that
 * check street names against street indexes. splitStreet picks the query text, tries a split on a
 * street prefix pattern, and falls back to a split after a street suffix. For street-name tasks a
 * split is accepted only when the street part is found in an index area or, for suffix splits,
 * matches a cached successful street query. Prefix and suffix lists come from the knowledge
 * repository's alias names, and two list and string helpers follow at the end.
 */
package com.fenvovel.onboard.search.autosuggest.util;

import com.fenvovel.search.commons.types.Region;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

public class AutoSuggestionCommandUtils {
    /**
     * Looks for an indexed term equal to streetName in each area's street index and returns true
     * at the first area with a document frequency above zero. Areas without a searcher are
     * skipped, and an empty list gives false. The name has to match the indexed term exactly;
     * callers pass it lowercased.
     */
    public static boolean isVerifiedStreetName(String streetName, List<IndexArea> streetIndexAreaList, String language) throws Exception {
        long freq = 0;
        String field;
        // in the CN region, select ENG streets for ENG language
        if(SearchRuntime.getRegion().equals(Region.CN) && language != null && language.equalsIgnoreCase("eng")) {
        	field = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
        }else {
        	field = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
        }
        
        for (IndexArea indexArea : streetIndexAreaList) {
            IndexSearcher streetSearcher = AreaStreetSearcher.getSearcher(indexArea);
            if (streetSearcher == null) {
                continue;
            }
            freq += streetSearcher.getIndexReader().docFreq(new Term(field, streetName));
            if (freq > 0L) {
                return true;
            }
        }
        return freq > 0;
    }

    public static String[] splitStreet(SuggestionContext context, SuggestionRequest request,
                                        List<String> streetPrefix, List<String> streetSuffix, TaskType taskType) {
        String[] result = null;
        // Only the first language of the context is used.
        String language = context.getLanguages().iterator().next();
        String query = null;
        // The admin-stripped query is used only when an admin area was found and the request is
        // not multibox; otherwise the raw request query is used.
        if (null != context.getAdminArea() && !context.getAdminArea().isEmpty() && !context.isMultiboxRequest()) {
            query = context.getQueryAfterRemoveAdmin();
        } else {
            query = request.getQuery();
        }
        // No split is attempted for non-address searches, for blank queries, or when the context
        // already holds as many results as the request limit.
        if (!context.isAddressSearch() || query.trim().length() == 0
                || context.getSize() >= request.getLimit()) {
            return null;
        }

        result = splitQueryByDelimiter(context, request, streetPrefix, query, taskType, language);
        if (null == result) {
            // The suffix split is tried only when the prefix split returned null. The language is
            // passed as its last argument, which that method names country and forwards as the
            // verification language.
            result = splitQueryByStreetSuffix(context, request, streetSuffix, query, taskType, language);
        }

        return result;
    }

    public static boolean hasNumberToken(String[] queryList) {
        for (String query : queryList) {
            // NumberUtils.isNumber accepts forms such as "12" or "3.5", and one numeric part is
            // enough to return true.
            if (NumberUtils.isNumber(query)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getStreetSuffixNameList(String country, String language) {
        List<String> streetSuffixList = new ArrayList<>();
        // Alias names of every root container are flattened in container order; duplicates across
        // containers are kept.
        List<RootAliasContainer> rootAliasContainers = KnowledgeRepositoryFactory.getKnowledgeRepository(country, language).getStreetSuffixList();
        for (RootAliasContainer container : rootAliasContainers) {
            List<Alias> aliases = container.getAliasList();
            for (Alias alias : aliases) {
                String alName = alias.getAliasName();
                streetSuffixList.add(alName);
            }
        }
        
        return streetSuffixList;
    }

    public static List<String> getStreetPrefixNameList(String country, String language) {
        List<String> streetPrefixList = new ArrayList<String>();
        // Built the same way as the suffix list, from the repository's street prefix containers.
        List<RootAliasContainer> rootAliasContainers = KnowledgeRepositoryFactory.getKnowledgeRepository(country, language).getStreetPrefixList();
        for (RootAliasContainer container : rootAliasContainers) {
            List<Alias> aliases = container.getAliasList();
            for (Alias alias : aliases) {
                String alName = alias.getAliasName();
                streetPrefixList.add(alName);
            }
        }
        
        return streetPrefixList;
    }

    public static String[] splitQueryByDelimiter(SuggestionContext context, SuggestionRequest request,
                                                  List<String> streetPrefix, String query, TaskType taskType, String language) {
        String[] result = null;
        for (String prefix : streetPrefix) {
            // Each prefix is compiled as a case-insensitive regular expression, so regex
            // characters in an alias name take effect, unlike the quoted suffixes below.
            Pattern p = Pattern.compile(prefix, Pattern.CASE_INSENSITIVE);
            if (p.matcher(query).find()) {
                // Splits at the first match only, giving at most two parts: the text before the
                // prefix and the text after it.
                result = p.split(query, 2);
                // A numeric part ends the whole search with null instead of trying the next
                // prefix.
                if (hasNumberToken(result)) {
                    return null;
                }
                try {
                    // For street-name tasks the part before the prefix has to be a known street;
                    // otherwise result is cleared and the next prefix is tried. Other task types
                    // accept the first matching prefix, so the method returns null unless some
                    // prefix was accepted.
                    if (TaskType.LOCAL_STREET_POI.equals(taskType)
                            || TaskType.ADMIN_STREET_POI.equals(taskType)) {

                        List<IndexArea> streetIndexAreas = SuggestionQueryHelper
                                .getStreetIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon());

                        if (isVerifiedStreetName(result[0].toLowerCase(), streetIndexAreas, language)) {
                            break;
                        } else {
                            result = null;
                        }
                    } else{
                    break;
                }
                } catch (Exception e) {
                    // A lookup failure is logged and counts as a rejection of this prefix.
                    SearchLogger.error(e.getMessage());
                    result = null;
                }
            }
        }
        return result;
    }

    public static String[] splitQueryByStreetSuffix(SuggestionContext context, SuggestionRequest request,
                                                     List<String> streetSuffix, String query, TaskType taskType, String country) {
        String[] result = null;
        for (String suffix : streetSuffix) {
            // The suffix test is case-sensitive and matches anywhere in the query.
            if (query.contains(suffix)) {
                // Pattern.quote makes the suffix literal. With suffix "st", "main st coffee"
                // splits into "main " and " coffee", and appending the suffix makes the street
                // part "main st"; a split with a blank side is skipped.
                result = query.split(Pattern.quote(suffix), 2);
                if (StringUtils.isNotBlank(result[0]) && StringUtils.isNotBlank(result[1])) {
                    result[0] = result[0] + suffix;
                } else {
                    result = null;
                    continue;
                }
                try {
                    // A street part that was a recent successful query of the local street command
                    // is accepted without an index check, for any task type.
                    boolean isCachedStreetQuery =
                            AbstractSuggestionSearchCommand.isQueryInLatestSuccessCommandsCacheExist(
                                    "localstreetsuggestioncommand", result[0]);
                    
                    List<IndexArea> streetIndexAreas = SuggestionQueryHelper
                            .getStreetIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon());
                    if (isCachedStreetQuery) {
                        break;
                    } else if (TaskType.LOCAL_STREET_POI.equals(taskType)
                            || TaskType.ADMIN_STREET_POI.equals(taskType)) {

                        // Otherwise street-name tasks need the lowercased street part verified in
                        // the index areas; a failed check or an exception clears result and moves
                        // on to the next suffix.
                        if (isVerifiedStreetName(result[0].toLowerCase(), streetIndexAreas, country)) {
                            break;
                        } else {
                            result = null;
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    SearchLogger.error(e.getMessage());
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Removes the matched phrase once, from the start of the text when the text begins with it as
     * whole words, otherwise from the end, and trims the rest: "coffee main st" and "main st
     * coffee" with phrase "coffee" both give "main st".
     */
    public static String removeMatchedPhrase(String text, String phrase) {
        // Appending a space to both sides makes the start test match whole words only, so
        // "coffeehouse st" does not count as starting with "coffee". A phrase at neither end
        // leaves the text unchanged apart from trimming.
        return ((text + " ").startsWith(phrase + " ")
                ? StringUtils.removeStart(text, phrase)
                : StringUtils.removeEnd(text, phrase)).trim();
    }

    /**
     * Removes, in place, every element of toRemove from currentList and returns the same list.
     * Duplicates collapse and order is lost because the list is rebuilt from a HashSet. Null or
     * empty inputs return currentList unchanged.
     */
    public static List deDupCurrentList(List currentList, List toRemove) {
        if (null == currentList || currentList.size() == 0 || null == toRemove || toRemove.size() == 0) {
            return currentList;
        }
        HashSet s = new HashSet(currentList);
        Iterator iter = toRemove.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (s.contains(obj)) {
                s.remove(obj);
            }
        }
        currentList.clear();
        currentList.addAll(s);
        return currentList;
    }
}
