/*
 * Builds the Lucene query for intersection suggestions, running only for INTERSECTION intent.
 * Street text becomes a set of variants: the lowercased input plus one standardized form per
 * token. These form optional clauses inside an inner query that every hit must match. Depending on
 * the multibox type, exact-field street clauses and optional cross-street clauses are added, plus
 * a required admin clause unless the type carries no admin. The analyzer is built once per
 * instance from a region-specific schema name. The three-argument getQuery returns null; the
 * five-argument one does the work.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest.MultiboxTypeEnum;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.PunctuationUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class MultiboxIntersectionSuggestionCommand extends AbstractMultiboxIntersectionSuggestionCommand {

    /**
     * Created once in the constructor and shared by every getQuery call on this instance.
     */
    private Analyzer queryAnalyzer;
    /**
     * Fixed when the instance is built from the current region's enum name, for example region ABC
     * gives "address.abc".
     */
    private String schemaName = "address." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);

    public static final int RADIUS_IN_METER = 80;
    public static final int GEOHASH_LEN_5 = 5;
    /**
     * Used by getRadius for one-character input with no cross street; RADIUS_IN_METER covers every
     * other case.
     */
    public static final int RADIUS_IN_METER_SHORT_INPUT = 16;

    public static final int SHORT_INPUT_LENGTH = 1;

    public MultiboxIntersectionSuggestionCommand(Collection<MultiboxTypeEnum> multiboxTypes) {
        super(multiboxTypes);

        // Field initializers run before this body, so schemaName is already set when the analyzer
        // is looked up.
        queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response) {
        Intent intent = request.getRequest().getIntent();
        // Only the INTERSECTION intent runs this command; a null intent skips it.
        if (null != intent && Intent.INTERSECTION.equals(intent)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Query getQuery(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response,
        List<String> tokens, String tenant)
            throws Exception {
        // generate query and run against index
        MultiboxSuggestionRequest req = request.getRequest();
        MultiboxSuggestionContext ctx = context.getContext();

        // process street and the intersection together
        MultiboxSuggestionRequest.MultiboxTypeEnum enumType = request.getRequest().getMultiboxEnumType();
        BooleanQuery query = new BooleanQuery();

        String fielName = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();

        // prefix is the negation of shouldStreetBePrefixSearch: it is true for the five types
        // listed there and false otherwise. For example, NOADMIN_PREFIXXSTREET makes that method
        // return false, so prefix is true.
        boolean prefix = !shouldStreetBePrefixSearch(enumType);

        // Build inner approximate query first
        BooleanQuery innerApprxQuery = new BooleanQuery();
        // Linked sets drop duplicate variants but keep order, with the raw lowercased input first.
        LinkedHashSet<String> streets = new LinkedHashSet<>();
        LinkedHashSet<String> xstreets = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(req.getStreet())) {
            streets.add(req.getStreet().toLowerCase(Locale.ROOT));
        }

        if (StringUtils.isNotEmpty(req.getXStreet())) {
            xstreets.add(req.getXStreet().toLowerCase(Locale.ROOT));
        }

        // generate alternative query strings
        for(String s: tokens){
            if (StringUtils.isNotEmpty(req.getStreet())){
                streets.add(QueryUtil.getStdStreetQuery(req.getStreet(), s, tenant));
            }

            if (StringUtils.isNotEmpty(req.getXStreet())){
                xstreets.add(QueryUtil.getStdStreetQuery(req.getXStreet(), s, tenant));
            }
        }

        // street query for each street variant
        for(String streetString: streets){
            // One optional clause per street variant; the same recall size and prefix flag apply
            // to each.
            innerApprxQuery.add(AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefixQuery(streetString,
                null, null,
                    tokens,
                    getRecallSize(req), prefix), BooleanClause.Occur.SHOULD);
        }

        // check multiword street
        boolean hasSpaceInStreet = isMultiWordPresent(req.getStreet());
        // Exact-field clauses on the gram-exact street field are added when prefix is set or the
        // street holds a space or punctuation.
        if (prefix || hasSpaceInStreet) {
            for(String streetString: streets){
                innerApprxQuery.add(LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(streetString, null, new String[]{fielName},                                                                                                                             new String[]{fielName}, queryAnalyzer, prefix), BooleanClause.Occur.SHOULD);
            }

            // Cross-street clauses sit in the outer query as SHOULD next to a MUST clause. They
            // raise the scores of matches but are not required, and they are only ever added
            // inside this branch.
            if (shouldXStreetBePrefixSearch(enumType)) {
                for(String xstreetString : xstreets){
                    query.add(GeocoderSuggestionQueryHelper.buildXStreetQuery(xstreetString, tokens,
                        AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
                }
            }
        }

        // Every hit must match at least one street clause of the inner query.
        query.add(innerApprxQuery, BooleanClause.Occur.MUST);

        if (noAdminSpecified(enumType)) {
            // no admin specified, so no admin query is needed
            return query;
        }

        String admin = req.getAdmin();
        // When the admin text contains a country, the context's modified admin string is used
        // instead of the raw input.
        if (ctx.doesAdminContainCountry()) {
            admin = ctx.getMultiboxModifiedAdminString();
        }

        GeoAdminArea adminArea = new GeoAdminArea(admin, request.getRequest().getLocale());

        boolean isAdminCodeInput = Tag.ADMIN == req.getFtag();
        boolean isNumeric = StringUtils.isNumeric(admin);
        boolean isAlpha = StringUtils.isAlpha(admin);

        // Admin text that is neither all digits nor all letters is treated as a code regardless of
        // the tag. For example, "A1" or null gives true, while for "12345" the tag alone decides.
        if (!isNumeric && !isAlpha) {
            isAdminCodeInput = true;
        }

        // The admin clause is required, so results must match both the street and the admin.
        query.add(AreaAddressSearcherFactory.getStreetSearcher().getAdminAllFieldsSuggestionQuery(adminArea,
            getSupportedAdminFields(adminArea.getAdminOneline(), Suggestion.SuggestionType.ADDRESS), isAdminCodeInput), BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * Returns true if any character is punctuation or a space: "main st" gives true, "broadway"
     * gives false, and null or empty gives false.
     */
    private boolean isMultiWordPresent(String streetString) {
        if (!StringUtils.isEmpty(streetString)) {
            char orginalString[] = streetString.toCharArray();
            for (Character charToCheck : orginalString) {
                if (PunctuationUtil.isPunctuationChar(charToCheck) || charToCheck == ' ') {
                    return true;
                }
            }
        }
        return false;
    }

    public int getRadius(String address, String xstreet) {
        // A null address never takes the short radius. For example, "m" with no cross street gives
        // 16, but "m" with cross street "oak" gives 80.
        if (address != null && address.length() <= SHORT_INPUT_LENGTH && StringUtils.isEmpty(xstreet)) {
            return RADIUS_IN_METER_SHORT_INPUT;
        }
        return RADIUS_IN_METER;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_INTERSECTION;
    }

    @Override
    protected Query getQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper, ContextWrapper<MultiboxSuggestionContext> contextWrapper, ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception {
        // Returns null; this command builds its query only through the five-argument overload.
        return null;
    }

    /**
     * Returns false for the five listed types and true otherwise; getQuery inverts the result into
     * its prefix flag.
     */
    private boolean shouldStreetBePrefixSearch(MultiboxTypeEnum enumType) {
        boolean toReturn = true;
        if (enumType == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET ||
            enumType == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET ||
            enumType == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET ||
            enumType == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET ||
            enumType == MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET) {
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * True only for the four listed types, which gate whether cross-street clauses are added.
     */
    private boolean shouldXStreetBePrefixSearch(MultiboxTypeEnum enumType) {
        boolean toReturn = false;
        if (enumType == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET ||
            enumType == MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET ||
            enumType == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET ||
            enumType == MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET) {
            toReturn = true;
        }
        return toReturn;
    }
}
