/*
 * Runs only when admin-uncertainty handling or the admin weak check is enabled. It also needs two
 * paths in the list: an admin path with a usable brand or street, and a maxent path with a brand
 * or street. Each path is then tested with ParsedPath.isWeakPath for the request language and a
 * country, and weak paths get 2.0 added to the score and score log. Non-weak admin_cose paths that
 * pair a city or locality with a category or top-brand brand are flagged in their knowledge
 * context instead.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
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
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * When an admin path has well captured brand or street content and a maxent path exists, weak paths are penalized.
 * An admin_cose path with a city or locality and a category brand is marked as admin category with whole brand.
 */
public class CompareWithAdminAndWithoutAdmin extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();

        for (int i = parsedPaths.size() - 1; i >= 0; i--) {
            ParsedPath parsedPath = parsedPaths.get(i);
            // The language comes from the request locale. The country does too, unless the path
            // carries knowledge countries, in which case the first of them overrides the locale
            // country.
            ACLanguage language = ACLanguage.parse(requestWrapper.getRequest().getLocale().getLanguage());
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(requestWrapper.getRequest().getLocale().getISO3Country());
            if (CollectionUtils.isNotEmpty(parsedPath.getCountryFromKnowledge())) {
                country = parsedPath.getCountryFromKnowledge().get(0);
            }

            if (parsedPath.isWeakPath(language, country)) {
                parsedPath.setScore(parsedPath.getScore() + 2.0);
                parsedPath.getScoreLog().add(this.getClass().getSimpleName(), 2.0);
            } else if (parsedPath.getModule().equalsIgnoreCase("admin_cose") && isAdminCategory(parsedPath)){
                parsedPath.getKnowledgeContext().setAdminCategoryWithWholeBrand(true);
            }

        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();
        Locale locale = requestWrapper.getRequest().getLocale();
        // With both switches off the command never runs, whatever the paths hold.
        if (!OneboxConfig.needUncertainAdminHandling() && !OneboxConfig.enableAdminWeakCheck()) {
            return true;
        }
        if (!containsGoodAdminContent(parsedPaths, locale) || !containsMaxentContent(parsedPaths)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when at least one path counts as good admin content and none of those
     * paths has a brand that knowledge marks as a weak category. A path counts when its module
     * contains "admin", its admin score is at most SCORE_LESS_MEDIUM_CONFIDENCE_ADMIN (about
     * 1.204), and its brand or its street is longer than one character.
     */
    private boolean containsGoodAdminContent(List<ParsedPath> parsedPaths, Locale locale) {
        boolean goodAdminContent = false;
        boolean weakContent = false;
        for (ParsedPath parsedPath : parsedPaths) {
            // Because && binds tighter than ||, the length tests group as "brand longer than one"
            // or "street longer than one", and both sit under the module and score tests.
            if (StringUtils.contains(parsedPath.getModule(), "admin")
                                && parsedPath.getAdminScore() <= OneboxRankerConstant.SCORE_LESS_MEDIUM_CONFIDENCE_ADMIN
                                && (StringUtils.isNotEmpty(parsedPath.getToken(Tag.BRAND)) && parsedPath.getToken(Tag.BRAND).length() > 1
                                || (StringUtils.isNotEmpty(parsedPath.getToken(Tag.STREET)) && parsedPath.getToken(Tag.STREET).length() > 1))) {
                goodAdminContent = true;

                String brand = parsedPath.getToken(Tag.BRAND);
                ACLanguage language = ACLanguage.parse(locale.getLanguage());
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(locale.getISO3Country());
                if (CollectionUtils.isNotEmpty(parsedPath.getCountryFromKnowledge())) {
                    country = parsedPath.getCountryFromKnowledge().get(0);
                }
                // A path that qualifies by its street alone has an empty brand, so it can never
                // set the weak flag. A single weak brand on any qualifying path makes the whole
                // result false.
                if (StringUtils.isNotEmpty(brand)
                        && OneboxRankerConstant.isWeekCategoryFromKnowledge(brand, language, country)) {
                    weakContent = true;
                }
            }
        }

        return goodAdminContent && !weakContent;
    }

    /**
     * The module must equal "maxent" ignoring case, and any non-empty brand or street is enough,
     * even one character long.
     */
    private boolean containsMaxentContent(List<ParsedPath> parsedPaths){
        for (ParsedPath parsedPath : parsedPaths) {
            if (StringUtils.equalsIgnoreCase(parsedPath.getModule(), "maxent")
                    && (StringUtils.isNotEmpty(parsedPath.getToken(Tag.BRAND)) || StringUtils.isNotEmpty(parsedPath.getToken(Tag.STREET)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Token order does not matter here. The path needs at least one CITY or LOCALITY token and at
     * least one BRAND token with sub-tag CATEGORY or TOP_BRAND. For example, [BRAND(CATEGORY),
     * CITY] gives true, while [BRAND(CATEGORY)] alone gives false.
     */
    private boolean isAdminCategory(ParsedPath parsedPath){
        boolean hasLocality = false;
        boolean isAdminCategory = false;
        for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
            if(parsedToken.getTag() == Tag.CITY || parsedToken.getTag() == Tag.LOCALITY){
                hasLocality = true;
            } else if (parsedToken.getTag() == Tag.BRAND
                    && (parsedToken.getSubTagType() == TokenType.CATEGORY || parsedToken.getSubTagType() == TokenType.TOP_BRAND)) {
                isAdminCategory = true;
            }

        }
        return hasLocality && isAdminCategory;
    }
}
