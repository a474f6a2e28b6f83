/*
 * Builds a Chinese fuzzy place search from the pinyin readings of the query. A pinyin converter is
 * created once when the class loads, and only if the "chinese.fuzzy" setting is true. isSkipped
 * skips the command when there is no converter or the query is not Chinese. buildQuery turns the
 * converter's items into a multi-phrase query on the PINYIN field and combines it under MUST with
 * a one-edit fuzzy match of the whole query on NAME_EXACT. It then wraps that combined query in a
 * location filter.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.language.transfer.PinyinConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;

public class FuzzySearchPinyinCommand extends PlaceSearchCommand {

    /**
     * Shared by all instances. It stays null when the "chinese.fuzzy" flag is off at class load,
     * and the flag is not read again afterwards.
     */
    private static PinyinConverter CONVERTER;
    static {
        if(SearchConfig.getConf().getBoolean("chinese.fuzzy")){
            CONVERTER = new PinyinConverter();
        }
    }

    public FuzzySearchPinyinCommand() {
        super(MatchType.FUZZY, true);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Skipped when the base command skips, when no converter was built, or when the query
        // languages are not Chinese.
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper)
                || CONVERTER == null
                || !QueryIdentifierHelper.isCHISearch(contextWrapper.getContext().getQueryLangs());
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        MultiPhraseQuery star = new MultiPhraseQuery();
        int currentPos = -1;
        List<Term> currentTermList = new ArrayList<Term>();
        // The user's original query is preferred; getQuery is used only when the original is null.
        String query = request.getUserOrigQuery();
        if(query == null){
            query = request.getQuery();
        }
        Iterable<PinyinConverter.Item> items = CONVERTER.convert(query);
        // Items that share a position are collected as alternatives for one phrase slot, and the
        // group is flushed when the position changes. For example, items (0,"zhong"), (0,"chong"),
        // (1,"guo") add {zhong, chong} at the first slot and guo at the next. Only consecutive
        // items merge, because currentPos tracks just the previous item.
        for (PinyinConverter.Item item : items) {
            if (currentPos != item.getPosition()) {
                if (currentTermList.size() > 1) {
                    star.add(currentTermList.toArray(new Term[currentTermList.size()]));
                    currentTermList.clear();
                }
                else if (!currentTermList.isEmpty()) {
                    star.add(currentTermList.remove(0));
                }
            }

            currentPos = item.getPosition();
            currentTermList.add(new Term("PINYIN", item.getValue()));
        }

        // Flushes the last group, which the loop never flushes because no further position change
        // follows it.
        if (currentTermList.size() > 1) {
            star.add(currentTermList.toArray(new Term[currentTermList.size()]));
            currentTermList.clear();
        }
        else if (!currentTermList.isEmpty()) {
            star.add(currentTermList.remove(0));
        }

        // The arguments allow at most one edit and require no common prefix. Expansions are capped
        // at the Boolean clause limit, and a transposition does not count as a single edit.
        Query fullNameSearch = new FuzzyQuery(new Term("NAME_EXACT", query),
                1,0, BooleanQuery.getMaxClauseCount(), false);
        Query nameSearch = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, star, fullNameSearch);
        Query locationFiltered;
        // The loose geo query takes precedence when present; otherwise the smart geo query is
        // used.
        if(context.getLooseGeoQuery() != null){
            locationFiltered =
                    getSchemaPlaceQueryBuilder().getLocationFilteredQuery(nameSearch, request.getAdmin(),
                            context.getLooseGeoQuery());
        }
        else {
            locationFiltered = getSchemaPlaceQueryBuilder()
                    .getLocationFilteredQuery(nameSearch, request.getAdmin(),
                            context.getSmartGeoQuery());
        }
        return Arrays.asList(new SearchQuery(locationFiltered, context.getSmartRecallNumber()));
    }

}
