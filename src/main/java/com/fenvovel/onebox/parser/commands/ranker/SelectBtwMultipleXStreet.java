/*
 * For zh-locale requests whose path list holds more than one path with a cross street, this step
 * keeps one cross-street reading and drops the other cross-street paths. isSkipped gates the step
 * on a config switch, the locale language and hasMultipleXStreetPath. doExecute then asks
 * getHighConfidenceXStreetPathIndex for the first of the top four paths that meets three tests:
 * its street and cross street appear in the query separated by a mark, it is not from an admin
 * module, and its street is not a suffixed high-confidence admin name. If such a path exists,
 * every other path carrying a cross street is removed in place. The list is then written to the
 * context log map.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SelectBtwMultipleXStreet extends RankerSubCommand {

    /**
     * These are the separator characters looked for between the street and the cross street in the
     * query. A token that itself contains one of them disqualifies the path.
     */
    private static String CHINESE_XMARKS = "&@/_- ";
    /**
     * The value is -ln(0.4), about 0.916. Admin paths with a score at or below it count as high
     * confidence.
     */
    private static double HIGH_CONFIDENCE_ADMIN_SCORE = -(1d * Math.log(0.4)) ;

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        String query = requestWrapper.getRequest().getQuery();
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        // This is the index of the cross-street path to keep, or -1 when none of the first four
        // paths qualifies, in which case nothing is removed.
        int firstPathWithXMarkInQuery = getHighConfidenceXStreetPathIndex(query, paths);
        if (firstPathWithXMarkInQuery >= 0) {
            // remove xstreet in pathList
            for (int i = paths.size() - 1; i >= 0; i--) {
                if (i != firstPathWithXMarkInQuery) {
                    // Paths without a cross street are always kept.
                    if (StringUtils.isNotEmpty(paths.get(i).getToken(Tag.XSTREET))) {
                        paths.remove(i);
                    }
                }
            }
        }
        // The list is logged whether or not anything was removed, provided it is non-empty.
        log(contextWrapper.getContext(), paths);
    }

    /**
     * Only the first four paths are candidates, but the admin set is built from the whole list
     * before the scan.
     */
    private int getHighConfidenceXStreetPathIndex(String query, List<ParsedPath> paths) {
        Set<String> highConfidenceAdmins = collectHighConfidenceAdmin(paths);
        for (int i = 0; i < paths.size() && i < 4; i++) {
            if (containsXMarkInQuery(paths.get(i), query) && !paths.get(i).getModule().contains("admin") && !streetOverlapWithHighConfidenceAdmin(paths.get(i).getToken(Tag.STREET), highConfidenceAdmins)) {
                return i;
            }
        }
        return -1;
    }

    private void log(ParserContext parserContext, List<ParsedPath> paths) {
        if(paths == null || paths.isEmpty()) {
            return;
        }
        parserContext.getLogMap().put(getClass().getName(), paths.toString());
    }

    /**
     * Returns true only when both tokens are present, neither contains a mark, and the text
     * between the end of the street's first occurrence and the start of the cross street's last
     * occurrence contains a mark. For example, query A&B gives streetEnd 1, xstreetStart 2 and gap
     * "&", so the result is true; query AB gives xstreetStart 1, not past streetEnd, so the result
     * is false.
     */
    private boolean containsXMarkInQuery(ParsedPath path, String query) {
        String street = path.getToken(Tag.STREET), xstreet = path.getToken(Tag.XSTREET);
        if (StringUtils.isEmpty(street) || StringUtils.isEmpty(xstreet)) {
            return false;
        } else if (StringUtils.containsAny(street, CHINESE_XMARKS) || StringUtils.containsAny(xstreet, CHINESE_XMARKS)) {
            return false;
        } else {
            // If the street is not in the query, indexOf returns -1, so streetEnd becomes
            // street.length() - 1.
            int streetEnd = query.indexOf(street) + street.length();
            int xstreetStart = query.lastIndexOf(xstreet);
            // Overlapping or adjacent tokens are rejected here, so the substring below always gets
            // a non-empty range.
            if (xstreetStart <= streetEnd) {
                return false;
            } else {
                // check only Chinese xmark
                String xmark = query.substring(streetEnd, xstreetStart);
                return StringUtils.containsAny(xmark, CHINESE_XMARKS);
            }
        }
    }

    /**
     * A street counts as overlapping only if it equals a high-confidence admin name and its last
     * character is a city or locality suffix. The country is TAIWAN in region TW, CHINA in CN, and
     * otherwise null, which is passed on as is.
     */
    private boolean streetOverlapWithHighConfidenceAdmin(String street, Set<String> highConfidenceAdmins) {
        if (StringUtils.isNotEmpty(street) && highConfidenceAdmins.contains(street)) {
            ACCountry country = Region.is(Region.TW) ? ACCountry.TAIWAN : null;
            country = Region.is(Region.CN) ? ACCountry.CHINA : country;
            String lastChar = street.substring(street.length()-1);
            return KnowledgeConfigHelper.isCitySuffix(country, lastChar) || KnowledgeConfigHelper.isLocalitySuffix(country, lastChar);
        }
        return false;
    }

    /**
     * Collects the state, city and locality tokens of admin-module paths scoring at or below
     * HIGH_CONFIDENCE_ADMIN_SCORE. Empty tokens are skipped and duplicates collapse in the set.
     */
    private Set<String> collectHighConfidenceAdmin(List<ParsedPath> paths) {
        Set<String> highConfidenceAdmin = new HashSet<>();
        for (ParsedPath path : paths) {
            if (path.getModule().contains("admin") && path.getAdminScore() <= HIGH_CONFIDENCE_ADMIN_SCORE) {
                String admin = path.getToken(Tag.STATE);
                if (StringUtils.isNotEmpty(admin)) {
                    highConfidenceAdmin.add(admin);
                }
                admin = path.getToken(Tag.CITY);
                if (StringUtils.isNotEmpty(admin)) {
                    highConfidenceAdmin.add(admin);
                }
                admin = path.getToken(Tag.LOCALITY);
                if (StringUtils.isNotEmpty(admin)) {
                    highConfidenceAdmin.add(admin);
                }
            }
        }
        return highConfidenceAdmin;
    }

    /**
     * The step is skipped when the switch is off, when the locale or its language is null, or when
     * the language is not zh, ignoring case. Otherwise it runs only when at least two paths carry
     * a cross street.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                ContextWrapper<ParserContext> contextWrapper,
                                ResponseWrapper<ParserResponse> responseWrapper) {
        if (!OneboxConfig.needSelectBtwMultipleXStreet() || requestWrapper.getRequest().getLocale() == null
                || requestWrapper.getRequest().getLocale().getLanguage() == null
                || !requestWrapper.getRequest().getLocale().getLanguage().equalsIgnoreCase("zh")) {
            return true;
        }
        return !hasMultipleXStreetPath(contextWrapper.getContext().getPathList());
    }

    private boolean hasMultipleXStreetPath(List<ParsedPath> paths) {
        int count = 0;
        for (ParsedPath path : paths) {
            if (StringUtils.isNotEmpty(path.getToken(Tag.XSTREET))) {
                count++;
            }
        }
        return count > 1;
    }
}
