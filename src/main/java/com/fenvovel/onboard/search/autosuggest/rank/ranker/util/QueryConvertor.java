/*
 * Turns a place or address suggestion's tagged query terms into StructuredQuery objects for
 * ranking. Each term carries candidate field tags, and a depth-first search builds every
 * one-tag-per-term combination, pruning prefixes that the shared pattern validator rejects. Only
 * the first fully valid pattern is kept and stored on the suggestion. That pattern is then read
 * term by term: a place tag sets the place name, address tags fill an Address, and the address's
 * empty country and language are copied from the suggestion. The suggestion object is both read
 * and updated along the way.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker.util;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TagWithMatchedTerm;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.unifiedautosuggest.util.PatternValidatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The class is used to structure a Query for ranking
 */
public class QueryConvertor {


    private static final String SEPARATOR_CHARS = "@&/ -";

    /**
     * Structure request query for ranking
     */
    public static List<StructuredQuery> structuriseQueryForRanking(NameDataProvider dataProvider){

        // Only PLACE and ADDRESS suggestions are structured; any other type returns null rather
        // than an empty list, so a caller sees null, not an empty result.
        SuggestionType requestType = dataProvider.getSuggestion().getType();
        if (requestType != SuggestionType.PLACE && requestType != SuggestionType.ADDRESS) {
            return null;
        }

        // For supported types the result is not null: it is empty when no valid pattern was found.
        List<StructuredQuery> queries = new ArrayList<>();
        List<StructuredQuery> structuredQueries = structuriseQuery(dataProvider.getSuggestion());

        if(CollectionUtils.isNotEmpty(structuredQueries)){
            queries.addAll(structuredQueries);
        }

        return queries;
    }

    /**
     * Generate structured queries from the first valid tag pattern of the suggestion's matched terms
     */
    private static List<StructuredQuery> structuriseQuery(Suggestion suggestion) {
        List<TagWithMatchedTerm> unifiedFiledTaggedTerms = suggestion.getUnifiedFieldTaggedTermList();
        if(CollectionUtils.isEmpty(unifiedFiledTaggedTerms)){

        }
        // Index i of this list lines up with term i, which generateStructuredQuery relies on when
        // pairing each pattern tag with its term's original text.
        List<List<Tag>> filteredTagListForEachTerm = new ArrayList<>();
        for(TagWithMatchedTerm taggedTerm : unifiedFiledTaggedTerms){
            //use filteredTags to generate pattern
            filteredTagListForEachTerm.add(taggedTerm.getFilteredTags());
        }

        //generate patterns based on filter tags from TagWithMatchedTerm
        List<List<Tag>> patterns = generatePatterns(filteredTagListForEachTerm);
        //validate generated patterns
        List<List<Tag>> validPatterns =  validatePatterns(patterns);
        // Stores the kept pattern list (zero or one pattern) on the suggestion before the queries
        // are built from it.
        suggestion.setActualMatchedPatterns(validPatterns);
        //set matched terms in validate patterns
        return generateStructuredQuery(validPatterns, unifiedFiledTaggedTerms, suggestion);

    }

    /**
     * Generate valid unifiedFiledTaggedTerms based on valid tags
     */
    private static List<TagWithMatchedTerm> generateValidTaggedTerms(List<List<Tag>> tagTaggedTerms,
                                                                     List<TagWithMatchedTerm> unifiedFiledTaggedTerms) {
        // Leaves the terms unchanged unless a first pattern exists with exactly one tag per term;
        // in that case each term's filtered tags are narrowed in place to the single tag at its
        // position.
        if (CollectionUtils.isEmpty(tagTaggedTerms) || CollectionUtils.isEmpty(unifiedFiledTaggedTerms)
                || tagTaggedTerms.get(0).size() != unifiedFiledTaggedTerms.size()) {
            return unifiedFiledTaggedTerms;
        }

        List<Tag> tags = tagTaggedTerms.get(0);
        for (int i = 0; i < unifiedFiledTaggedTerms.size(); i++) {
            // Arrays.asList gives a fixed-size one-element list, so the term's filtered tags can
            // no longer be added to afterwards.
            unifiedFiledTaggedTerms.get(i).setFilteredTags(Arrays.asList(tags.get(i)));
        }

        return unifiedFiledTaggedTerms;
    }

    /**
     * generate pattern based on possible field tags of each term in query use DFS for iterate
     */
    private static List<List<Tag>> generatePatterns(List<List<Tag>> taggedTerms) {
        List<List<Tag>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(taggedTerms)) {
            return result;
        }
        // An empty tag list yields no patterns; otherwise the search starts from an empty stack,
        // which is itself passed to the validator first.
        dfsIterate(new Stack<Tag>(), taggedTerms, result);
        return result;
    }

    /**
     * Extends the shared stack one term at a time, using the stack size as the index of the next
     * term to tag. Each candidate tag is pushed, explored and popped, so the stack is restored for
     * the next candidate. With candidate tags {x, y} for term 0 and {z} for term 1, the leaves are
     * [x, z] and then [y, z].
     */
    private static void dfsIterate(Stack<Tag> oneCombination, List<List<Tag>> taggedTerms, List<List<Tag>> result) {

        // prune
        if (!validatePartialPattern(oneCombination)) {
            return;
        }

        int pos = oneCombination.size();
        if (pos < taggedTerms.size()) {
            // A term with no candidate tags makes this loop empty, so no complete pattern is
            // produced at all.
            for (int i = 0; i < taggedTerms.get(pos).size(); i++) {
                oneCombination.push(taggedTerms.get(pos).get(i));
                dfsIterate(oneCombination, taggedTerms, result);
                oneCombination.pop();
            }
        }
        else {
            // The stack is reused across the whole search, so its elements are copied into a new
            // list before being recorded.
            List<Tag> tags = new ArrayList<>();
            Enumeration<Tag> enumeration = oneCombination.elements();
            while (enumeration.hasMoreElements()) {
                tags.add(enumeration.nextElement());
            }
            result.add(tags);
        }
    }

    private static boolean validatePartialPattern(Stack<Tag> partialPattern) {
        // Copies the stack so the validator receives a plain list in bottom-to-top order, which is
        // the same order as the terms.
        List<Tag> arrayTags = new ArrayList<>(partialPattern);
        return PatternValidatorFactory.getPatternValidator().isValid(arrayTags);
    }

    private static List<List<Tag>> validatePatterns(List<List<Tag>> patterns) {
        List<List<Tag>> validPattern = new ArrayList<>();
        for (List<Tag> tags : patterns) {
            if (PatternValidatorFactory.getPatternValidator().isValid(tags)) {
                validPattern.add(tags);
                // The break keeps only the first valid pattern in DFS order, so the returned list
                // has zero or one element.
                break;
            }
        }
        return validPattern;
    }

    /**
     * Generate structured query form pattern and input terms
     */
    private static List<StructuredQuery> generateStructuredQuery(List<List<Tag>> patterns, List<TagWithMatchedTerm> taggedTerms, Suggestion suggestion) {
        List<StructuredQuery> structuredQueries = new ArrayList<>();
        for (List<Tag> labels : patterns) {
            if (labels.size() != taggedTerms.size()){
            }
            // placeName stays empty when the pattern has no place tag; if several terms carry a
            // place tag, the last one wins.
            String placeName = "";
            Address address = null;
            for (int i = 0; i < labels.size(); i++) {
                Tag label = labels.get(i);
                // Pattern tags are paired with terms by position; patterns from generatePatterns
                // have exactly one tag per term, so the indexes line up.
                String term = taggedTerms.get(i).getOriginalTerm();
                if (Tag.isPlace(label)) {
                    placeName = term;
                }
                else if (Tag.isAddress(label)) {
                    // The Address is created lazily, so a pattern without address tags yields a
                    // StructuredQuery with a null address.
                    if (address == null) {
                        address = new Address();
                    }
                    setAddressFiled(address, label, term);
                }
            }
            //sync necessary required field of address
            if(address != null) {
                setNecessaryFields(address, suggestion);
            }

            structuredQueries.add(new StructuredQuery(placeName, address));
        }

        return structuredQueries;
    }

    /**
     * Writes the comma-trimmed term into the Address field that matches the tag, and ignores tags
     * outside this switch. A repeated tag overwrites the earlier value, so with two STREET terms
     * the later one is kept.
     */
    private static void setAddressFiled(Address address, Tag field, String value) {
        String addressVal = removeEndingPunctuations(value);

        switch (field) {
            case DOOR:
                address.setDoor(addressVal);
                break;
            case STREET:
                address.setStreet(addressVal);
                break;
            case XSTREET:
                address.setXstreet(addressVal);
                break;
            case CITY:
                address.setCity(addressVal);
                break;
            case LOCALITY:
                address.setLocality(addressVal);
                break;
            case COUNTY:
                address.setCounty(addressVal);
                break;
            case STATE:
                address.setState(addressVal);
                break;
            case ZIP:
                address.setPostalcode(addressVal);
                break;
            case COUNTRY:
                address.setCountry(addressVal);
                break;
            default:
                break;
        }
    }

    /**
     * Drops commas only at the end, repeatedly: "Boston,," becomes "Boston", while "a,b" is
     * unchanged. Null and empty strings are returned as they are.
     */
    private static String removeEndingPunctuations(String str) {
        String[] punctuations = {","};
        String cleaned = str;
        while (StringUtils.isNotEmpty(cleaned)
                && StringUtils.lastIndexOfAny(cleaned, punctuations) == cleaned.length() - 1) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        return cleaned;
    }

    private enum DataSource{
        RICH_ADDRESS,  STD_ADDRESS
    }

    /**
     * Fills only the country and language that the query terms left empty, taking them from the
     * suggestion. For ADDRESS it reads the standard address if present, else the rich address
     * (country only); for PLACE it reads the place's country and selected language. Values already
     * set from terms are kept.
     */
    private static void setNecessaryFields(Address address, Suggestion suggestion){
        if(address == null) {
            return;
        }
        if(suggestion.getType() == SuggestionType.ADDRESS){
            if(StringUtils.isEmpty(address.getCountry())){
                if(suggestion.getAddress().getAddress() != null){
                    // The country is copied as its ISO3 name.
                    address.setCountry(suggestion.getAddress().getAddress().getCountry().getIso3Name());
                } else if(suggestion.getAddress().getRichAddress() != null){
                    address.setCountry(suggestion.getAddress().getRichAddress().getCountry().getIso3Name());
                }
            }

            if(StringUtils.isEmpty(address.getLanguage())){
                if(suggestion.getAddress().getAddress() != null && suggestion.getAddress().getAddress().getLanguage() != null){
                    address.setLanguage(suggestion.getAddress().getAddress().getLanguage().getLanguage());
                }
            }
        } else if(suggestion.getType() == SuggestionType.PLACE){
            if(StringUtils.isEmpty(address.getCountry())){
                address.setCountry(suggestion.getPlace().getCountry());
            }

            if(StringUtils.isEmpty(address.getLanguage())){
                address.setLanguage(suggestion.getPlace().getSelectedLang());
            }
        }
    }

}
