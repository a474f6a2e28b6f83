/*
 * Decides whether a list of search terms hangs together by picking a validator from the list's
 * entity type. Brand lists go to the place validator, street lists to the street validator, and
 * every other type to the admin validator. hasMatch runs the full checks after dropping unknown
 * terms, while hasAdminTokenMatch uses the admin-only checks for brand and street lists. Lists
 * with fewer than two terms always pass.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.List;

public class DictMatchHelper {

    public static boolean hasMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context){
        // A single term or an empty list has nothing to match against, so it passes without
        // consulting any validator.
        if (searchTermList.size() < 2) {
            return true;
        }
        // Reassigns the parameter, so the type lookup and the validators below see only the known
        // terms.
        searchTermList  = UnifiedCandidateHelper.getTermListWithoutUnknown(searchTermList);
        // Dropping unknown terms can leave fewer than two terms, for example three terms of which
        // two are unknown, and that case passes as above.
        if (searchTermList.size() < 2) {
            return true;
        }
        Tag.TagType tagType = UnifiedCandidateHelper.getEntityType(searchTermList);
        if (tagType == Tag.TagType.BRAND) {
            return hasBrandMatch(searchTermList, context);
        } else if (tagType == Tag.TagType.STREET) {
            return hasStreetMatch(searchTermList, context);
        } else {
            // admin types
            return hasAdminMatch(searchTermList, context);
        }
    }

    public static boolean hasAdminTokenMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context){
        // Unlike hasMatch, unknown terms are not removed first, so they take part in both the type
        // lookup and the checks.
        if (searchTermList.size() < 2) {
            return true;
        }
        
        Tag.TagType tagType = UnifiedCandidateHelper.getEntityType(searchTermList);
        if (tagType == Tag.TagType.BRAND) {
            return hasBrandAdminTokenMatch(searchTermList, context);
        } else if (tagType == Tag.TagType.STREET) {
            return hasStreetAdminTokenMatch(searchTermList, context);
        } else {
            // admin types
            return hasAdminMatch(searchTermList, context);
        }
    }

    private static boolean hasAdminMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context) {
        return AdminTaggingValidator.hasMatch(searchTermList, context);
    }

    private static boolean hasBrandMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context) {
        return PlaceTaggingValidator.hasMatch(searchTermList, context);
    }

    private static boolean hasStreetMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context) {
        return StreetTaggingValidator.hasMatch(searchTermList, context);
    }
    
    private static boolean hasBrandAdminTokenMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context) {
        return PlaceTaggingValidator.checkAdminMatch(searchTermList, context);
    }
    
    private static boolean hasStreetAdminTokenMatch(List<UnifiedSearchTerm> searchTermList, QueryIdentifierContext context) {
        return StreetTaggingValidator.checkAdminMatch(searchTermList, context);
    }

}
