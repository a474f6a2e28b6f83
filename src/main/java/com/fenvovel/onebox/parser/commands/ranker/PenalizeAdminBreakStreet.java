/*
 * Adds 2.0 to the score of every path whose module contains "admin" when three conditions hold:
 * admin-uncertainty handling is on, some maxent path has a street, and some admin_maxent path has
 * a two-character street token whose last character is a known street type. Street types come from
 * the knowledge repository's street suffix roots and aliases, loaded once for the CN or TW region
 * through a lazily initialised holder class. In other regions the set stays null, the short-street
 * test is always false, and the command is always skipped.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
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
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Admin captured short street name but maxent not.
 * Admin paths get a penalty in that case.
 * Only active in CN and TW regions, where street types are loaded.
 */
public class PenalizeAdminBreakStreet extends RankerSubCommand {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();

        // Each path is changed on its own by a fixed amount, so walking backwards gives the same
        // result as walking forwards.
        for (int i = parsedPaths.size() - 1; i >= 0; i--) {
            ParsedPath parsedPath = parsedPaths.get(i);
            //punish admin paths
            if (StringUtils.contains(parsedPath.getModule(), "admin")) {
                parsedPath.setScore(parsedPath.getScore() + 2.0);
                parsedPath.getScoreLog().add(this.getClass().getSimpleName(), 2.0);
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                ContextWrapper<ParserContext> contextWrapper,
                                ResponseWrapper<ParserResponse> responseWrapper) {
        if(!OneboxConfig.needUncertainAdminHandling()){
            return true;
        }
        List<ParsedPath> parsedPaths = contextWrapper.getContext().getPathList();
        // Both checks must pass, and failing either one skips the command.
        if(!containsMaxentStreet(parsedPaths) || !isAdminBreakStreet(parsedPaths)){
            return true;
        }

        return false;
    }

    private boolean containsMaxentStreet(List<ParsedPath> parsedPaths) {
        for (ParsedPath parsedPath : parsedPaths) {
            if (StringUtils.equalsIgnoreCase(parsedPath.getModule(), "maxent")
                                && StringUtils.isNotEmpty(parsedPath.getToken(Tag.STREET))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The getToken street check only gates the scan. isShortStreet then looks at every STREET
     * token of the path.
     */
    private boolean isAdminBreakStreet(List<ParsedPath> parsedPaths) {
        for (ParsedPath parsedPath : parsedPaths) {
            if (StringUtils.equalsIgnoreCase(parsedPath.getModule(), "admin_maxent")
                                && StringUtils.isNotEmpty(parsedPath.getToken(Tag.STREET))
                                && isShortStreet(parsedPath)) {
                return true;
            }
        }
        return false;
    }

    private boolean isShortStreet(ParsedPath parsedPath) {
        // Reading streetTypes here is what first runs the holder's static initialiser.
        if (StreetTypeHolder.streetTypes == null) {
            return false; // street types are only loaded for cn/tw
        }
        for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
            //street of 2 characters whose last character is a street type
            if (parsedToken.getTag() == Tag.STREET && parsedToken.getToken().length() == 2
                && StreetTypeHolder.streetTypes.contains(parsedToken.getToken().substring(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The JVM runs the static block once, under its class-initialisation lock, when the class is
     * first used, so concurrent first calls all see one fully built set. The region is read only
     * at that moment.
     */
    private static class StreetTypeHolder {

        public static Set<String> streetTypes;
        static {
            String countryIso = null;
            String language = null;
            if (Region.is(Region.CN)) {
                countryIso = ACCountry.CHINA.getIso3Name();
                language = ACLanguage.CHINESE.getLanguage();
            } else if (Region.is(Region.TW)) {
                countryIso = ACCountry.TAIWAN.getIso3Name();
                language = ACLanguage.CHOLON.getLanguage();
            }
            if (countryIso != null) {
                streetTypes = new HashSet<>();
                List<RootAliasContainer> rootAliasContainers = KnowledgeRepositoryFactory.getKnowledgeRepository(countryIso,
                        language).getStreetSuffixList();

                // Both the root and every alias of each suffix are added, so a street token ending
                // in any listed spelling matches.
                for (RootAliasContainer aliasContainer : rootAliasContainers) {
                    streetTypes.add(aliasContainer.getRoot());
                    for(Alias alias: aliasContainer.getAliasList()){
                        streetTypes.add(alias.getAliasName());
                    }
                }
            }
        }
    }
}
