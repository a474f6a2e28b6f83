/*
 * Filters and reshapes the FieldTaggedQuery lists held by a FieldTaggedPredictResult, all through
 * static methods with no state. The selectors pick queries by the tag type of their first
 * FieldTag: getFieldTaggedPredictQuery ignores how many tags a query has, while the getSimple
 * variants keep only single-tag queries. The candidate methods gather each query's NameCandidate
 * and pass the list to NameCandidateUtils.mergeGeohash, and the grouping methods fold several
 * queries' predicted words into one query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.querypredict;

import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.querypredictor.WordPredictResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FieldTaggedPredictHelper {

    /**
     * Keeps every query whose first field tag has the given type, in input order; a null result or
     * null query list yields an immutable empty list.
     */
    public static List<FieldTaggedQuery> getFieldTaggedPredictQuery(FieldTaggedPredictResult predictResult, Tag.TagType type) {
        if (predictResult == null || predictResult.getPredictTagQuery() == null) {
            return Collections.emptyList();
        }
        List<FieldTaggedQuery> result = new ArrayList<>();
        for (FieldTaggedQuery q : predictResult.getPredictTagQuery()) {
            if (q.getFieldTagList().get(0) != null
                    && q.getFieldTagList().get(0).getTag().getType().equals(type)) {
                result.add(q);
            }
        }
        return result;
    }

    /**
     * Queries without a NameCandidate are skipped, so the output can be shorter than the input.
     */
    public static List<NameCandidate> getNameCandidates(List<FieldTaggedQuery> predictResult) {
        List<NameCandidate> result = new ArrayList<>();
        for (FieldTaggedQuery q : predictResult) {
            if (q.getNameCandidate() != null) {
                result.add(q.getNameCandidate());
            }
        }
        return result;
    }

    public static List<NameCandidate> mergeCandidate(List<FieldTaggedQuery> predictResult) {
        return NameCandidateUtils.mergeGeohash(getNameCandidates(predictResult));
    }

    /**
     * Merges candidates from every predicted query, whatever its tag type.
     */
    public static List<NameCandidate> getNameCandidates(FieldTaggedPredictResult predictResult) {
        return mergeCandidate(predictResult.getPredictTagQuery());
    }

    /**
     * The tag-type filtering is left to the result's own getTaggedQuery.
     */
    public static List<NameCandidate> getNameCandidates(FieldTaggedPredictResult predictResult, Tag.TagType type) {
        return mergeCandidate(predictResult.getTaggedQuery(type));
    }

    private static boolean isInvalidPredictResult(FieldTaggedPredictResult predictResult) {
        return null == predictResult || CollectionUtils.isEmpty(predictResult.getPredictTagQuery());
    }

    private static boolean isInvalidTagType(TagType type) {
        return null == type || TagType.UNKNOWN.equals(type);
    }

    /**
     * Unlike the list-of-types overload, this returns a new mutable list even when nothing
     * matches, and also rejects a null or UNKNOWN type and an empty query list up front.
     */
    public static List<FieldTaggedQuery> getSimpleFieldTaggedPredictQuery(FieldTaggedPredictResult predictResult, TagType type) {
    	List<FieldTaggedQuery> fieldTaggedQueries = new ArrayList<>();
        if (isInvalidPredictResult(predictResult) || isInvalidTagType(type)) {
            return fieldTaggedQueries;
        }
        for (FieldTaggedQuery query : predictResult.getPredictTagQuery()) {
            if (isTagTypeMatchedSimpleFieldTaggedQuery(query, type)) {
                fieldTaggedQueries.add(query);
            }
        }
        return fieldTaggedQueries;
    }

    /**
     * A query matches only with exactly one field tag that is non-null and of the requested type;
     * a query with two tags, even both of that type, is refused.
     */
    private static boolean isTagTypeMatchedSimpleFieldTaggedQuery(FieldTaggedQuery query,
            TagType type) {
        if (query.getFieldTagList().size() != 1) {
            return false;
        }
        FieldTag fTag = query.getFieldTagList().get(0);
        if (null == fTag) {
            return false;
        }
        if (type.equals(fTag.getTag().getType())) {
            return true;
        }
        return false;
    }

    /**
     * Same single-tag rule, but any type in the list matches and UNKNOWN is not rejected; a null
     * result or query list gives an immutable empty list, so callers must not add to it.
     */
    public static List<FieldTaggedQuery> getSimpleFieldTaggedPredictQuery(FieldTaggedPredictResult predictResult, List<TagType> types) {
        if (predictResult == null || predictResult.getPredictTagQuery() == null) {
            return Collections.emptyList();
        }
        List<FieldTaggedQuery> result = new ArrayList<>();
        for (FieldTaggedQuery q : predictResult.getPredictTagQuery()) {
            if (q.getFieldTagList().size() != 1) {
                continue;
            }

            if (q.getFieldTagList().get(0) != null
                    && types.contains(q.getFieldTagList().get(0).getTag().getType())) {
                result.add(q);
            }
        }
        return result;
    }

    /**
     * Builds one query from many: the query made from the first input gets, on its first tag, a
     * fresh WordPredictResult fed with every query's predicted words in order, so queries
     * predicting [a, b] and [c] feed a, b, c. An empty or null list gives an immutable empty list.
     */
    public static List<FieldTaggedQuery> getGroupedSimpleFieldTaggedPredictQuery(List<FieldTaggedQuery> queries) {
        if (CollectionUtils.isNotEmpty(queries)) {
            FieldTaggedQuery query = TaggedQueryHelper.copyTaggedQuery(queries.get(0));
            WordPredictResult wordPredictResult = new WordPredictResult();
            for (FieldTaggedQuery q : queries) {
                List<String> words = getPredictQuery(q);
                for (String word : words) {
                    wordPredictResult.addResult(word);
                }
            }
            query.getFieldTagList().get(0).getTag().setPredictResult(wordPredictResult);
            return Arrays.asList(query);
        } else {
            return Collections.emptyList();
        }
    }

    public static List<FieldTaggedQuery> getGroupedSimpleFieldTaggedPredictQuery(List<FieldTaggedQuery> queries,
                                                                                 int size) {
        if (CollectionUtils.isNotEmpty(queries)) {
            FieldTaggedQuery query = TaggedQueryHelper.copyTaggedQuery(queries.get(0));
            WordPredictResult wordPredictResult = new WordPredictResult();
            for (FieldTaggedQuery q : queries) {
                List<String> words = getPredictQuery(q);
                for (String word : words) {
                    wordPredictResult.addResult(word);
                }
                // The limit is checked once per query, after all its words are added, so a query's
                // words are never split; with size 3 and a first query predicting two words, the
                // second query is still read in full.
                if (wordPredictResult.getPredictedQuery().size() >= size) {
                    break;
                }
            }
            query.getFieldTagList().get(0).getTag().setPredictResult(wordPredictResult);
            return Arrays.asList(query);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads only the first field tag's predicted words; a null query, empty tag list or missing
     * predict result gives an empty list.
     */
    private static List<String> getPredictQuery(FieldTaggedQuery q) {
        if (q != null && !CollectionUtils.isEmpty(q.getFieldTagList())
                && q.getFieldTagList().get(0).getTag().getPredictResult() != null) {
            return q.getFieldTagList().get(0).getTag().getPredictResult().getPredictedQuery();
        } else {
            return Collections.emptyList();
        }

    }

}
