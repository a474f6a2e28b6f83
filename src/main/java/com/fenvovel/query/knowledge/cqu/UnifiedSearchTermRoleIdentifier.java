/*
 * Assigns candidate address and place roles to each query token by counting or matching the
 * token's text in Lucene indexes: an admin index (postal codes, states, counties, cities,
 * localities, neighbourhoods), per-area street indexes, a place searcher and a category index.
 * identifyRoleByLookup is the entry point for one token position. It builds a one-token term and a
 * two-token term, then tries the roles in a fixed order, attaching TagConfidence entries as it
 * goes. It can return early with the two-token term, or with a longer category term, instead of
 * the one-token term. A role is tried only when the context's candidate tag list is empty or names
 * it, and the remaining public methods are the index lookups and prefix or exact-match tests that
 * the role steps rely on.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.doornumber.extend.DoorMatchedStatus;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorRangeIdentifier;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 * An instance holds the admin, place and category searchers passed to the constructor, plus its
 * own CategoryLabelUnderstander. The static field maps are filled once in the static block and are
 * only read after that.
 */
public class UnifiedSearchTermRoleIdentifier {
    /**
     * Used by identifyStreetType. A street-type frequency above 100 gives confidence 1.0, and
     * anything from 1 to 100 gives 0.1. For example, 150 gives 1.0 and 100 gives 0.1.
     */
    private static final int STREET_TYPE_THRESHOLD = 100;
    /**
     * Maps an admin level to its gram field, used by calAdminTokenConfidence and
     * isAdminGramPrefixToken. Tag types missing from this map, such as COUNTRY, look up a null
     * field.
     */
    private static Map<Tag.TagType, String> tagTypeToAdminGramFieldMap = new HashMap<>();
    /**
     * Maps an admin level to its exact field, used by the TagType overloads isAdminPrefixToken and
     * isAdminExactToken.
     */
    private static Map<Tag.TagType, String> tagTypeToAdminExactFieldMap = new HashMap<>();
    /**
     * Words that only mark a token as ignorable. The check lowercases with Locale.ROOT, so "The"
     * and "OF" also match.
     */
    private static Set<String> COMMON_ARTICLE = new HashSet<>(Arrays.asList("the", "of"));

    static {
        tagTypeToAdminGramFieldMap.put(Tag.TagType.CITY, "city_gram_exact");
        tagTypeToAdminGramFieldMap.put(Tag.TagType.LOCALITY, "locality_gram_exact");
        tagTypeToAdminGramFieldMap.put(Tag.TagType.COUNTY, "county_gram_exact");
        tagTypeToAdminGramFieldMap.put(Tag.TagType.STATE, "state_gram_exact");
        tagTypeToAdminGramFieldMap.put(Tag.TagType.NEIGHBOURHOOD, "neighbourhood_gram_exact");

        tagTypeToAdminExactFieldMap.put(Tag.TagType.CITY, "city_exact");
        tagTypeToAdminExactFieldMap.put(Tag.TagType.LOCALITY, "locality_exact");
        tagTypeToAdminExactFieldMap.put(Tag.TagType.COUNTY, "county_exact");
        tagTypeToAdminExactFieldMap.put(Tag.TagType.STATE, "state_exact");
        tagTypeToAdminExactFieldMap.put(Tag.TagType.NEIGHBOURHOOD, "neighbourhood_exact");
    }

    POISearcher placeSearcher;
    IndexSearcher adminSearcher;
    IndexSearcher categorySearcher;
    CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();

    public UnifiedSearchTermRoleIdentifier(IndexSearcher adminSearcher,
                                           POISearcher placeSearcher,
                                           IndexSearcher categorySearcher) {
        this.placeSearcher = placeSearcher;
        this.adminSearcher = adminSearcher;
        this.categorySearcher = categorySearcher;
    }

    /**
     * Terms shorter than three characters always give false, so short terms skip both the postal
     * index count and the GB pattern test. For longer terms, any admin document with that postal
     * code is enough.
     */
    public boolean isZipCode(ExtendSearchTerm extendSearchTerm) throws IOException {
        IndexReader indexReader = adminSearcher.getIndexReader();
        if (extendSearchTerm.getTerm().length() >= 3) {
            Term t = SearchTermRoleIdentifier.getAdminTerm("postalcode", extendSearchTerm.getTerm());
            STimer.push("adminSearcher.getIndexReader().docFreq(" + t.text() + ")");
            int freq = indexReader.docFreq(t);
            STimer.pop();
            if (freq > 0) {
                return true;
            }
            if (ZipCodeIdentifier.isGBZipCode(extendSearchTerm.getTerm())) {//todo test: UK
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one of three terms: the one-token term at position i, the two-token term starting at
     * i (on a postal or door match), or a longer category term from identifyCategoryToken. Each
     * early return skips every later role step and also skips the normalization at the end.
     */
    public UnifiedSearchTerm identifyRoleByLookup(String origQuery,
                                                  int i,
                                                  ExtendAdminCandidateGenerator.TermContext termContext,
                                                  QueryIdentifierContext context,
                                                  ACCountry country,
                                                  QueryIdentifierPolicy roleIdentifierPolicy) throws IOException {
        List<Token> tokenList = termContext.tokens;
        Token token = tokenList.get(i);
        // The one-token term has gram 1 and the token's own character span within the query.
        UnifiedSearchTerm extended = new UnifiedSearchTerm(context.getQuery(), token.term, i, 1, token.start, token.end);
        UnifiedSearchTerm nextExtended = null;
        if (i + 1 < tokenList.size()) {
            Token next = tokenList.get(i + 1);
            // The two-token text is cut from the original query between the first token's start
            // and the next token's end, so whatever separates the two tokens (a space, a hyphen or
            // a slash) is kept as written.
            nextExtended = new UnifiedSearchTerm(context.getQuery(), StringUtils.substring(origQuery, token.start, next.end), i, 2, token.start, next.end);
        }
        // Postal codes are checked first. When the two-token term is a postal code, it wins
        // outright, even if the single token also matched.
        if (toIdentifyRole(Tag.TagType.POSTALCODE, context)) {
            STimer.push("RI-Zip");
            calZipTokenConfidence(extended, nextExtended, country);
            STimer.pop();
            if (nextExtended != null && TagConfidenceHelper.containsTagType(nextExtended.getTagConfidenceList(), Tag.TagType.POSTALCODE)) {
                return nextExtended;
            }
        }

        if (toIdentifyRole(Tag.TagType.DOOR, context)) {
            STimer.push("RI-Door");
            // The two-token term becomes a door with confidence 1.0 when the single token is a
            // loose door number and the pair is either a door number itself, a sub-door such as
            // "12-3", or a door range. Otherwise the single token gets the graded confidence from
            // getDoorConf.
            if (isLooseDoorNumber(country, extended.getTerm())) {
                if (nextExtended != null && (isLooseDoorNumber(country, nextExtended.getTerm()) ||
                        isSubDoor(extended, nextExtended) ||//start with
                        isLooseDoorRange(country, nextExtended.getTerm())
                )) {
                    nextExtended.addTagConfidence(new TagConfidence(Tag.TagType.DOOR, 1.0));
                    // The timer must be popped on this early return as well, or the RI-Door span
                    // would stay open.
                    STimer.pop();
                    return nextExtended;

                } else {
                    extended.addTagConfidence(new TagConfidence(Tag.TagType.DOOR, getDoorConf(country, extended.getTerm())));
                }
            }
            STimer.pop();
        }

        //preposition role
        STimer.push("RI-Preposition");
        // Common prepositions and the xmarks forms end processing straight away with a PREPOSITION
        // tag. A within-preposition only adds its tag and carries on, and that tag later caps
        // admin confidence at 0.1 in getAdminTokenConfidence.
        if (PrepositionIdentifier.isCommonPreposition(extended.getTerm())) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.PREPOSITION));
            STimer.pop();
            return extended;
        }
        if (PrepositionIdentifier.isXmarks(null, extended.getTerm())) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.PREPOSITION));
            STimer.pop();
            return extended;
        }
        if (WithinEntityPrepositionIdentifier.isWithinPreposition(extended.getTerm(), country)) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.WITHINPREPOSITION, 1.0));
        }
        STimer.pop();

        //ignorable token role
        if (COMMON_ARTICLE.contains(extended.getTerm().toLowerCase(Locale.ROOT))) {
            extended.setIgnorable(true);
        }

        // Direction and street type run before the plain street lookup. Both of them already add a
        // STREET tag, so the lookup below is skipped when either one matched, which avoids a
        // second STREET entry.
        if (toIdentifyRole(Tag.TagType.STREET, context)) {
            STimer.push("RI-Direction");
            identifyDirection(extended, country, context);
            STimer.pop();
        }


        if (toIdentifyRole(Tag.TagType.STREET, context)) {
            STimer.push("RI-StreetType");
            identifyStreetType(extended, country, context);
            STimer.pop();
        }

        if (toIdentifyRole(Tag.TagType.STREET, context) && !UnifiedSearchTermHelper.containsType(extended, Tag.TagType.STREETTYPE) && !UnifiedSearchTermHelper.containsType(extended, Tag.TagType.DIRECTION)) {
            STimer.push("RI-Street");
            identifyStreetToken(extended, country, context);
            STimer.pop();
        }

        if (toIdentifyRole(Tag.TagType.BRAND, context)) {
            STimer.push("RI-Brand");
            identifyBrand(extended, context);
            STimer.pop();
        }

        // The extra STATE 0.2 entries are added only when the state lookup matched and the token
        // is not a within-preposition. The first is added when the two-token term is a prefix in
        // state_exact, and the second when checkExactState finds an exact or alias match.
        if (toIdentifyRole(Tag.TagType.STATE, context)) {
            //state role
            STimer.push("RI-State");
            calAdminTokenConfidence(extended, Tag.TagType.STATE, context);
            STimer.pop();
            if (UnifiedSearchTermHelper.containsType(extended, Tag.TagType.STATE) &&
                    !UnifiedSearchTermHelper.containsType(extended, Tag.TagType.WITHINPREPOSITION)) {
                if (nextExtended != null) {
                    STimer.push("RI-PrefixState");
                    if (isAdminPrefixToken(nextExtended, Tag.TagType.STATE)) {
                        extended.addTagConfidence(new TagConfidence(Tag.TagType.STATE, 0.2));
                    }
                    STimer.pop();
                }
                STimer.push("RI-ExactState");
                checkExactState(extended);
                STimer.pop();
            }
        }

        if (toIdentifyRole(Tag.TagType.COUNTY, context)) {
            //county role
            calAdminTokenConfidence(extended, Tag.TagType.COUNTY, context);
        }


        if (toIdentifyRole(Tag.TagType.CITY, context)) {
            //city role
            calAdminTokenConfidence(extended, Tag.TagType.CITY, context);
        }

        if (toIdentifyRole(Tag.TagType.LOCALITY, context)) {
            //locality role
            calAdminTokenConfidence(extended, Tag.TagType.LOCALITY, context);
        }

        if (toIdentifyRole(Tag.TagType.NEIGHBOURHOOD, context)) {
            //neighbourhood role
            calAdminTokenConfidence(extended, Tag.TagType.NEIGHBOURHOOD, context);
        }

        // A country is accepted only as the first or last token, and only when AdminConstrain
        // supports a COUNTRY role for the country being searched.
        if (toIdentifyRole(Tag.TagType.COUNTRY, context)
                && (i == 0 || i == tokenList.size() - 1)
                && AdminConstrain.isRoleSupported(Tag.TagType.COUNTRY, country)
                && SearchTermRoleIdentifier.parseCountry(extended.getTerm()) != null) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.COUNTRY));
        }

        // The category step runs under the BRAND role check. When it picks a longer term, that
        // term is newly built, so none of the tags gathered above carry over to it. A one-token
        // pick keeps them.
        if (toIdentifyRole(Tag.TagType.BRAND, context)) {
            //category role
            STimer.push("RI-Category");
            extended = identifyCategoryToken(extended, origQuery, i, termContext, context);
            STimer.pop();
        }

        // Only the fall-through path gets here, so terms returned early keep their raw
        // confidences.
        TagConfidenceNormalizer.normalizeTagConfidence(extended);

        return extended;
    }

    /**
     * Repeats the role check so that it can also be called directly, and looks up the gram field
     * for the given level. Only a result other than the shared UNKNOWN instance is attached, since
     * the test compares by reference.
     */
    public void calAdminTokenConfidence(UnifiedSearchTerm extended, Tag.TagType tagType, QueryIdentifierContext context) throws IOException {
        if (!toIdentifyRole(tagType, context)) {
            return;
        }
        STimer.push("RI-" + tagType.name());
        TagConfidence confidence = this.getAdminTokenConfidence(extended, tagTypeToAdminGramFieldMap.get(tagType), tagType, context);
        if (confidence != TagConfidence.UNKNOWN) {
            extended.addTagConfidence(confidence);
        }
        STimer.pop();
    }

    /**
     * A null or empty candidate list enables every role, while a non-empty list restricts lookups
     * to the types it contains.
     */
    public boolean toIdentifyRole(Tag.TagType tagType, QueryIdentifierContext context) {
        return CollectionUtils.isEmpty(context.getTokenTagTypeCandidateList()) || context.getTokenTagTypeCandidateList().contains(tagType);
    }

    /**
     * The single token becomes a postal code when it has at least three characters and appears in
     * the admin postalcode field. Failing that, it matches on the GB or ARG pattern, which has no
     * length limit. The two-token term has no length limit either: it matches on an index count,
     * on the country's zip pattern, or on being possibly a zip that is also a postal-code prefix.
     */
    public void calZipTokenConfidence(UnifiedSearchTerm extended, UnifiedSearchTerm nextExtended, ACCountry country) throws IOException {
        if (extended.getTerm().length() >= 3) {
            Term t = SearchTermRoleIdentifier.getAdminTerm("postalcode", extended.getTerm());
            STimer.push("adminSearcher.getIndexReader().docFreq(" + t.text() + ")");
            int freq = adminSearcher.getIndexReader().docFreq(t);
            if (freq > 0) {
                extended.addTagConfidence(new TagConfidence(Tag.TagType.POSTALCODE, 1.0));
            }
            STimer.pop();
        }
        if (!UnifiedSearchTermHelper.containsType(extended, Tag.TagType.POSTALCODE) &&
                (ZipCodeIdentifier.isGBZipCode(extended.getTerm()) ||
                ZipCodeIdentifier.isARGZipCode(extended.getTerm()))) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.POSTALCODE, 1.0));
        }
        if (nextExtended != null) {
            Term t = SearchTermRoleIdentifier.getAdminTerm("postalcode", nextExtended.getTerm());
            STimer.push("adminSearcher.getIndexReader().docFreq(" + t.text() + ")");
            int freq = adminSearcher.getIndexReader().docFreq(t);
            // isZipPrefixToken is reached only when the term contains some character that is not a
            // letter or space. For example, "ab 12" qualifies but "main st" does not.
            if (freq > 0 || ZipCodeIdentifier.isZipCode(nextExtended.getTerm(), country) || (isPossibleZip(nextExtended.getTerm()) && isZipPrefixToken(nextExtended))) {
                nextExtended.addTagConfidence(new TagConfidence(Tag.TagType.POSTALCODE, 1.0));
            }
            STimer.pop();
        }
    }

    /**
     * Grows a term from token i one token at a time while the text is still a category-alias
     * prefix, and keeps the last, and therefore longest, prefix that also has a category label.
     * For example, with tokens "coffee", "shop" and "near", where "coffee shop" is labelled and
     * "coffee shop near" is not a prefix, the result is the two-token term. If no prefix has a
     * label, the input term is returned unchanged.
     */
    public UnifiedSearchTerm identifyCategoryToken(UnifiedSearchTerm extended, String origQuery, int i, ExtendAdminCandidateGenerator.TermContext termContext, QueryIdentifierContext context) throws IOException {
        UnifiedSearchTerm result = extended;
        if (isCategoryPrefixToken(extended, context.getSearchLangs())) {
            //update bigram position
            int position = i;
            //assume the extended token gram is 1
            int gram_update = 1;
            UnifiedSearchTerm tmpExtended = null;
            List<CategoryConfidence> categoryList = getCategoryLabel(extended, context.getSearchLangs());
            if (CollectionUtils.isNotEmpty(categoryList)) {
                tmpExtended = extended;
                tmpExtended.setCategoryConfList(categoryList);
            }
            String preToken = null;
            List<Token> tokenList = termContext.tokens;
            Token token = tokenList.get(i);
            // grow the term token by token while it is still a category prefix, keeping the longest labelled one
            while (position + 1 < tokenList.size()) {
                gram_update += 1;
                position += 1;
                Token next = tokenList.get(position);
                UnifiedSearchTerm tmpNext = new UnifiedSearchTerm(context.getQuery(), StringUtils.substring(origQuery, token.start, next.end), i, gram_update, token.start, next.end);
                if (isCategoryPrefixToken(tmpNext, context.getSearchLangs())) {
                    List<CategoryConfidence> categoryList1 = getCategoryLabel(tmpNext, context.getSearchLangs());
                    if (CollectionUtils.isNotEmpty(categoryList1)) {
                        tmpExtended = tmpNext;
                        tmpExtended.setCategoryConfList(categoryList1);
                    }
                } else {
                    break;
                }
            }

            if (tmpExtended != null) {
                result = tmpExtended;
                // A newly built multi-token term never carries BRAND, so it gets BRAND 1.0. A
                // single-token pick gets BRAND 0.5, or a CATEGORY tag instead if identifyBrand had
                // already tagged it BRAND.
                if (!UnifiedSearchTermHelper.containsType(result, Tag.TagType.BRAND)) {
                    TagConfidence confidence = new TagConfidence(Tag.TagType.BRAND);
                    if (result.getGram() > 1) {
                        confidence.setTagConf(1.0);
                    } else {
                        confidence.setTagConf(0.5);
                    }
                    result.addTagConfidence(confidence);
                } else {
                    result.addTagConfidence(new TagConfidence(Tag.TagType.CATEGORY));
                }
            }
        }
        return result;
    }

    /**
     * Passes the raw street frequency to TagConfidence, so a more common street word gets a larger
     * value.
     */
    public void identifyStreetToken(UnifiedSearchTerm extended, ACCountry country, QueryIdentifierContext context) throws IOException {
        int freq = getStreetTokenFreq(extended.getTerm(), country, context);
        if (freq > 0) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREET, freq));
        }
    }

    public void identifyDirection(UnifiedSearchTerm extended, ACCountry country, QueryIdentifierContext context) throws IOException {
        if (StreetTypeIdentifier.isDirection(country, extended.getTerm())) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.DIRECTION, 1.0));
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREET, 1.0));//a direction also counts as a street token
        }
    }

    /**
     * At position 0 the token is matched as a street-type prefix and only the root form is
     * counted. At later positions the token itself is counted first, with the root as a fallback.
     * A frequency of zero or less, including -1 when no root was found, adds no tags.
     */
    public void identifyStreetType(UnifiedSearchTerm extended, ACCountry country, QueryIdentifierContext context) throws IOException {
        String token = extended.getTerm();
        int freq = -1;

        if (extended.getPosition() == 0) {
            RootAliasContainer rootAliasContainer = StreetTypeIdentifier.getStreetTypeRootByPrefix(country, token);
            if (null != rootAliasContainer) {
                freq = getStreetTypeDocFreqByPrefix(token, rootAliasContainer, country, context);
            }
        } else {
            RootAliasContainer rootAliasContainer = StreetTypeIdentifier.getStreetTypeRoot(country, token);
            if (null != rootAliasContainer) {
                freq = getStreetTypeDocFreq(token, rootAliasContainer, country, context);
            }
        }

        if (freq <= 0) {
            return;
        }
        if (freq > STREET_TYPE_THRESHOLD) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREETTYPE, freq, 1.0));
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREET, freq, 1.0));//a street type also counts as a street token
        } else {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREETTYPE, freq, 0.1));
            extended.addTagConfidence(new TagConfidence(Tag.TagType.STREET, freq, 0.1));//a street type also counts as a street token

        }
    }


    /**
     * An IOException leaves the result at -1, which identifyStreetType treats as no match. The
     * token parameter is not used here, because only the root is counted.
     */
    private int getStreetTypeDocFreqByPrefix(String token, RootAliasContainer rootAliasContainer, ACCountry country, QueryIdentifierContext context) {
        int freq = -1;
        try {
            String result = rootAliasContainer.getRoot();
            if (StringUtils.isNotEmpty(result)) {
                freq = getStreetTokenFreq(result, country, context);
            }
        } catch (IOException iox) {
        }
        return freq;
    }


    /**
     * The root is counted only when the token itself has no hits. For example, a token absent from
     * the street indexes still scores through its root alias.
     */
    private int getStreetTypeDocFreq(String token, RootAliasContainer rootAliasContainer, ACCountry country, QueryIdentifierContext context) {
        int freq = -1;
        try {
            freq = getStreetTokenFreq(token, country, context);
            if (freq <= 0) {
                String result = rootAliasContainer.getRoot();
                if (StringUtils.isNotEmpty(result)) {
                    freq = getStreetTokenFreq(result, country, context);
                }
            }
        } catch (IOException iox) {
        }
        return freq;
    }

    /**
     * Brand frequency is the hit count in the place index's name wordgram field, and any positive
     * count is attached as a BRAND tag.
     */
    public void identifyBrand(UnifiedSearchTerm extended, QueryIdentifierContext context) throws IOException {
        int freq = getBrandTokenFreq(extended.getTerm(), context);
        if (freq > 0) {
            extended.addTagConfidence(new TagConfidence(Tag.TagType.BRAND, freq));
        }
    }

    /**
     * The pair is a sub-door when the character right after the first term is '-' or '/' and the
     * pair is at most three characters longer. For example, "12" and "12-3B" give true because the
     * difference is 3, while "12" and "12/1234" give false because the difference is 5.
     */
    public static boolean isSubDoor(UnifiedSearchTerm extended, UnifiedSearchTerm nextExtended) {
        char c = nextExtended.getTerm().charAt(extended.getTerm().length());
        if (!(c == '-' || c == '/') || (nextExtended.getTerm().length() - extended.getTerm().length()) > 3) {
            return false;
        }
        return true;
    }


    /**
     * A purely numeric term of up to three digits is always a loose door number. Longer or mixed
     * terms go to the country's door-number patterns, which are skipped when the country is null,
     * CHINA or TAIWAN.
     */
    public static boolean isLooseDoorNumber(ACCountry country, String query) {
        if (StringUtils.isNumeric(query)) {
            if (query.length() <= 3) {
                return true;
            }
        }
        if (country != null && country != ACCountry.CHINA && country != ACCountry.TAIWAN) {
            DoorMatchedStatus doorNumberStat = ExtendDoorNumberIdentifier.isDoorNumber(country, query);
            if (doorNumberStat.isMatched()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same tests as isLooseDoorNumber but returns a weight instead: 1.0 for up to
     * three digits, the pattern's weight on a pattern match, and 0.1 otherwise.
     */
    public static double getDoorConf(ACCountry country, String query) {
        if (StringUtils.isNumeric(query)) {
            if (query.length() <= 3) {
                return 1.0;
            }
        }
        if (country != null && country != ACCountry.CHINA && country != ACCountry.TAIWAN) {
            DoorMatchedStatus doorNumberStat = ExtendDoorNumberIdentifier.isDoorNumber(country, query);
            if (doorNumberStat.isMatched()) {
                return doorNumberStat.getWeight();
            }
        }
        return 0.1;
    }


    /**
     * True only for a locale whose language is "zh" or "ko", compared case-insensitively. A null
     * locale gives false.
     */
    public static boolean isNoSeperatorInput(QueryIdentifierContext context) {
        Locale queryLocale = context.getLocale();
        if (queryLocale == null) {
            return false;
        }
        List<String> noSeperatorInputLanguageCodes = Arrays.asList("zh", "ko");
        for (String s : noSeperatorInputLanguageCodes) {
            if (s.equalsIgnoreCase(context.getLocale().getLanguage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Door ranges are only tested for a non-null country other than CHINA or TAIWAN.
     */
    public static boolean isLooseDoorRange(ACCountry country, String query) {
        if (country != null && country != ACCountry.CHINA && country != ACCountry.TAIWAN) {
            DoorMatchedStatus doorRangeStat = ExtendDoorRangeIdentifier.isDoorRange(country, query);
            if (doorRangeStat.isMatched()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers are admin tokens only when they appear in the street indexes, and even then they get
     * -1.0. A within-preposition found in the admin index gets 0.1. A text token seen in the
     * street indexes scores the street count plus the admin count. For example, admin 5 plus
     * street 3 gives 8, while a text token with admin hits only scores its admin count.
     */
    public TagConfidence getAdminTokenConfidence(UnifiedSearchTerm term, String adminField, Tag.TagType adminType, QueryIdentifierContext context) throws IOException {
        boolean isNum = StringUtils.isNumeric(term.getTerm());
        if (isNum && term.getPosition() == 0) { // 1948 grand canyon blvd
            return TagConfidence.UNKNOWN;
        }

        int docFreq = getTokenFreqInAdminIndex(term, adminField);
        if (isNum && docFreq <= 0) {
            // a number that is not in the admin index is no admin token
            return TagConfidence.UNKNOWN;
        }

        double preposition_confidence = 0.1;

        if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.WITHINPREPOSITION) && docFreq > 0) {
            // low admin confidence for a within-preposition token
            return new TagConfidence(adminType, preposition_confidence);
        }

        // The admin field name itself is looked up in each area's street index, not a street
        // field.
        int docFreqInStreetIndex = getAdminTokenFreqInStreet(term, adminField, context.getIndexAreaList());
        if (docFreqInStreetIndex > 0) {
            if (isNum) {
                return new TagConfidence(adminType, -1.0);
            } else {
                return new TagConfidence(adminType, docFreqInStreetIndex + docFreq);
            }
        }


        if (isNum) {
            return TagConfidence.UNKNOWN;
        }

        if (docFreq > 0) {
            return new TagConfidence(adminType, docFreq);
        } else {
            return TagConfidence.UNKNOWN;
        }
    }

    /**
     * Sums docFreq over every normalized variant, so a document that matches two variants is
     * counted twice.
     */
    public int getTokenFreqInAdminIndex(UnifiedSearchTerm term, String field) throws IOException {
        // for 'S' => normalized 'SOUTH'
        int docFreq = 0;
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        for (String normalizedTerm : normalizedTermList) {
            Term t = SearchTermRoleIdentifier.getAdminTerm(field, normalizedTerm);
            STimer.push("adminSearcher.getIndexReader().docFreq(" + t.text() + ")");
            int freq = adminSearcher.getIndexReader().docFreq(t);
            docFreq += freq;
            STimer.pop();
        }

        return docFreq;
    }

    /**
     * Each normalized variant is analyzed with the admin-center schema, and its tokens are joined
     * with no separator, so "new" and "york" become "newyork". Duplicates are dropped, and true
     * means the dictionary reports the list as a prefix in the field.
     */
    private boolean isAdminPrefixToken(UnifiedSearchTerm term, String field) throws IOException {
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        List<String> terms = new ArrayList<>();
        for (String normalizedTerm : normalizedTermList) {
            // analyze the normalized term and join its tokens back into one term
            List<String> segmentTokens = UnifiedAnalyzerHelper.extractQueryTokens(AddressSchema.getAdminCenterSchemaName(), field, normalizedTerm);
            String firstPrincipleToken = StringUtils.join(segmentTokens, "");

            if (!terms.contains(firstPrincipleToken)) {
                terms.add(firstPrincipleToken);
            }
        }

        return DictBasedQueryIdentifier.getInstance().checkIsPrefix(adminSearcher, field, terms);
    }

    /**
     * Only the first analyzed token of each variant is tested, and the first exact hit returns
     * true.
     */
    private boolean isAdminExactToken(UnifiedSearchTerm term, String field) throws IOException {
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        for (String normalizedTerm : normalizedTermList) {
            List<String> segmentTokens = UnifiedAnalyzerHelper.extractQueryTokens(AddressSchema.getAdminCenterSchemaName(), field, normalizedTerm);
            if (CollectionUtils.isNotEmpty(segmentTokens)
                    && DictBasedQueryIdentifier.getInstance().checkIsExact(adminSearcher, new Term(field, segmentTokens.get(0)))
            ) {

                return true;
            }
        }

        return false;
    }

    /**
     * Uses the exact field, which the state step relies on. isAdminGramPrefixToken below is the
     * variant that uses the gram field.
     */
    public boolean isAdminPrefixToken(UnifiedSearchTerm term, Tag.TagType type) throws IOException {
        return isAdminPrefixToken(term, tagTypeToAdminExactFieldMap.get(type));
    }

    public boolean isAdminExactToken(UnifiedSearchTerm term, Tag.TagType type) throws IOException {
        return isAdminExactToken(term, tagTypeToAdminExactFieldMap.get(type));
    }

    public boolean isAdminGramPrefixToken(UnifiedSearchTerm term, Tag.TagType type) throws IOException {
        return isAdminPrefixToken(term, tagTypeToAdminGramFieldMap.get(type));
    }

    /**
     * The normalized variants go to the prefix check as they are, with no analyzer step.
     */
    public boolean isZipPrefixToken(UnifiedSearchTerm term) throws IOException {
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        return DictBasedQueryIdentifier.getInstance().checkIsPrefix(adminSearcher, "postalcode", normalizedTermList);
    }

    /**
     * True on the first area whose street searcher exists and reports the analyzed tokens as a
     * prefix. A null or empty area list gives false.
     */
    public boolean isStreetPrefixToken(String token, List<IndexArea> indexAreaList) throws IOException {
        if (CollectionUtils.isNotEmpty(indexAreaList)) {
            for (IndexArea indexArea : indexAreaList) {
                IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                if (null == indexSearcher) {
                    continue;
                }
                String field = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
                List<String> termList = TokenUtility.getTokens(field, token, UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
                if (CollectionUtils.isNotEmpty(termList)) {
                    if (DictBasedQueryIdentifier.getInstance().checkIsPrefix(indexSearcher, field, termList)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests each area on its own, and a count above zero in any one area gives true.
     */
    public boolean isStreetExactToken(String token, List<IndexArea> indexAreaList) throws IOException {
        if (CollectionUtils.isNotEmpty(indexAreaList)) {
            for (IndexArea indexArea : indexAreaList) {
                IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                if (null == indexSearcher) {
                    continue;
                }
                List<String> termList = Arrays.asList(token);
                if (getTokenFreqInStreet(termList, AddressSchema.STR_INDEXED_STREET_EXACT.getField(), Arrays.asList(indexArea)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only numeric terms can be invalid: one is invalid when it does not start any name wordgram
     * entry in the place index.
     */
    public boolean isInvalidPlacePrefixToken(UnifiedSearchTerm term) throws IOException {
        if (StringUtils.isNumeric(term.getTerm())) {
            return !placeSearcher.isPrefix(AddressSchema.STR_INDEXED_NAME_WORDGRAM_EXACT.getField().toUpperCase(Locale.ROOT), Arrays.asList(term.getTerm()));
        }
        return false;
    }

    /**
     * For Chinese or Korean, the term is analyzed with the POI schema and a prefix match in either
     * NAME_EXACT or ACRONYM is enough. For other languages, the raw term is tested against the
     * upper-cased name wordgram field.
     */
    public boolean isPlacePrefixToken(UnifiedSearchTerm term, QueryIdentifierContext context) throws IOException {

        if (isNoSeperatorInput(context)) {
            //Chinese and Korean input typically has no word separator
            List<String> terms;

            String field = "NAME_EXACT";
            terms = TokenUtility.getTokens(field, term.getTerm(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema())
            );

            boolean nameFlag = placeSearcher.isPrefix(field, terms);

            String field2 = "ACRONYM";
            terms = TokenUtility.getTokens(field2, term.getTerm(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema())
            );

            boolean acronymFlag = placeSearcher.isPrefix(field2, terms);

            return nameFlag || acronymFlag;

        } else {
            return placeSearcher.isPrefix(AddressSchema.STR_INDEXED_NAME_WORDGRAM_EXACT.getField().toUpperCase(Locale.ROOT), Arrays.asList(term.getTerm()));
        }
    }


    /**
     * Applies the same language split as isPlacePrefixToken, but requires exact matches instead of
     * prefixes.
     */
    public boolean isPlaceExactToken(UnifiedSearchTerm term, QueryIdentifierContext context) throws IOException {
        if (isNoSeperatorInput(context)) {
            //Chinese and Korean input typically has no word separator
            List<String> terms;

            String field = "NAME_EXACT";
            terms = TokenUtility.getTokens(field, term.getTerm(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema())
            );

            boolean nameFlag = placeSearcher.isExact(field, terms);

            String field2 = "ACRONYM";
            terms = TokenUtility.getTokens(field2, term.getTerm(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema())
            );

            boolean acronymFlag = placeSearcher.isExact(field2, terms);

            return nameFlag || acronymFlag;

        } else {
            return placeSearcher.isExact(AddressSchema.STR_INDEXED_NAME_WORDGRAM_EXACT.getField().toUpperCase(Locale.ROOT), Arrays.asList(term.getTerm()));
        }
    }


    /**
     * Tries each normalized variant against each language's "ALIAS_" field and returns on the
     * first prefix hit. An empty language list always gives false.
     */
    public boolean isCategoryPrefixToken(UnifiedSearchTerm term, Collection<String> languageList) throws IOException {
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        for (String normalizedTerm : normalizedTermList) {
            String query2 = CategorySearcher.normalizeCategoryQuery(normalizedTerm);
            for (String langCode : languageList) {
                if (DictBasedQueryIdentifier.getInstance().checkIsPrefix(categorySearcher, "ALIAS_" + langCode, Arrays.asList(query2))) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<CategoryConfidence> getCategoryLabel(UnifiedSearchTerm term, Collection<String> languageList) throws IOException {
        return categoryLabelUnderstander.matchPreferredCategoryLabel(term.getTerm(), languageList);
    }

    /**
     * Looks up the raw term in city_exact, without the normalized variants that
     * getTokenFreqInAdminIndex uses.
     */
    public boolean isExactCityToken(ExtendSearchTerm extendSearchTerm) throws IOException {
        int freq = 0;
        Term t = SearchTermRoleIdentifier.getAdminTerm("city_exact", extendSearchTerm.getTerm());
        STimer.push("adminSearcher.getIndexReader().docFreq(" + t.text() + ")");
        freq = adminSearcher.getIndexReader().docFreq(t);
        STimer.pop();
        return freq > 0;
    }

    /**
     * Under strict admin the field becomes language-specific, and the locale's language is
     * preferred over the request language when choosing it.
     */
    public int getBrandTokenFreq(String term, QueryIdentifierContext context) throws IOException {
        String field = "NAME_WORDGRAM_EXACT";

        if (FeatureManager.isStrictAdmin()) {
            String requestLang = (context.getLocale() != null) ? context.getLocale().getLanguage() : context.getRequestLanguage();
            String requestedLanguageCode = LanguageCode.getISO6392BLanguageCode(requestLang);
            field = "NAME_WORDGRAM_" + requestedLanguageCode;
        }

        Term t = SearchTermRoleIdentifier.getPlaceTerm(field, term);
        STimer.push("Brand-" + term);
        int freq = placeSearcher.hitNum(t);
        STimer.pop();
        return freq;
    }

    /**
     * Counts hits in the place index's STREET field. The area-based overload falls back to this.
     */
    public int getStreetTokenFreq(String term) throws IOException {
        Term t = SearchTermRoleIdentifier.getPlaceTerm("STREET", term);
        return placeSearcher.hitNum(t);
    }

    /**
     * Sums street-gram counts over every area that has a searcher. Under strict admin, a
     * language-specific field is used only for English. When there are no areas or the total is
     * zero, the place index's STREET count is returned instead.
     */
    public int getStreetTokenFreq(String term, ACCountry country, QueryIdentifierContext context) throws IOException {
        if (CollectionUtils.isNotEmpty(context.getIndexAreaList())) {
            int freq = 0;
            for (IndexArea indexArea : context.getIndexAreaList()) {
                IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                if (null == indexSearcher) {
                    continue;
                }
                List<String> terms = SearchQueryNormalizer.getNormalizedStreetTerm(term, null);

                String streetField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
                if (FeatureManager.isStrictAdmin()) {

                    String requestLang = (context.getLocale() != null) ? context.getLocale().getLanguage() : context.getRequestLanguage();
                    if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(requestLang)) {
                        String requestedLanguageCode = LanguageCode.getISO6392BLanguageCode(requestLang);
                        streetField = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT, requestedLanguageCode);
                    }
                }

                freq += getTokenFreqInStreet(terms, streetField, Arrays.asList(indexArea));
            }
            if (freq > 0) {//found in the area street indexes, else fall back to the place index
                return freq;
            }
        }
        return getStreetTokenFreq(term);
    }

    /**
     * Looks up the normalized variants under the admin field name in each area's street index.
     */
    public int getAdminTokenFreqInStreet(UnifiedSearchTerm term, String adminField, List<IndexArea> indexAreaList) throws IOException {
        List<String> normalizedTermList = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        return getTokenFreqInStreet(normalizedTermList, adminField, indexAreaList);
    }

    /**
     * Adds up docFreq over each area with a searcher and each token, so the total grows with both
     * the number of areas and the number of tokens.
     */
    public static int getTokenFreqInStreet(List<String> tokenList, String field, List<IndexArea> indexAreaList) throws IOException {
        int docFreq = 0;
        for (IndexArea indexArea : indexAreaList) {
            IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
            if (null == indexSearcher) {
                continue;
            }

            for (String token : tokenList) {
                Term t = getTermInStreetIndex(field, token);
                STimer.push("AreaStreetSearcher.getSearcher().getIndexReader().docFreq(" + t.text() + ")");
                int freq = indexSearcher.getIndexReader().docFreq(t);
                docFreq += freq;
                STimer.pop();
            }

        }

        return docFreq;
    }

    public static Term getTermInStreetIndex(String field, String token) throws IOException {
        // use the first analyzed token, or the raw token if the analyzer yields none
        List<String> tokens = TokenUtility.getTokens(field, token, UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getStreetSchemaName()));
        // The loop returns on its first element, so only the first analyzed token is used.
        if (tokens != null && !tokens.isEmpty()) {
            for (String token_ : tokens) {
                return new Term(field, token_);
            }
        }
        return new Term(field, token);
    }

    /**
     * Uses the factory's category searcher and the plain "ALIAS" field, not this instance's
     * categorySearcher or the per-language fields.
     */
    public static boolean isCategoryLabel(String term) throws IOException {
        Term token = new Term("ALIAS", term);
        return SearcherFactory.getCategorySearcher().getSearcher().getIndexReader().docFreq(token) > 0;
    }

    /**
     * True when the term contains any character other than letters and spaces. For example, "ab12"
     * gives true and "high st" gives false.
     */
    public static boolean isPossibleZip(String term) {
        return !StringUtils.isAlphaSpace(term);
    }

    /**
     * Adds STATE 0.2 when the term is found in state_exact under any normalized variant, or when
     * the state knowledge repository has aliases for it. It returns without a tag only when both
     * checks come up empty.
     */
    public void checkExactState(UnifiedSearchTerm term) throws IOException {
        if (getTokenFreqInAdminIndex(term, "state_exact") == 0 &&
                CollectionUtils.isEmpty(StateKnowledgeRepositoryFactory.getStateKnowledgeRepository().getStateAliasContainer(term.getTerm()))) {
            return;
        }
        term.addTagConfidence(new TagConfidence(Tag.TagType.STATE, 0.2));
    }


}
