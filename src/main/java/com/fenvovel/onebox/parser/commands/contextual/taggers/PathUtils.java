package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class PathUtils.
 */
public class PathUtils {

    /**
     * Gets the admin key.
     *
     * @param tokens the tokens
     * @return the admin key
     */
    public static String getAdminKey(List<ParsedToken> tokens) {
        if (CollectionUtils.isEmpty(tokens)) {
            return "";
        }

        // Exact admin tokens are joined in order with no separator, then lowercased. The same
        // admins in a different order give a different key. An empty or admin-free list gives "".
        String adminKey = "";
        for (ParsedToken t : tokens) {
            if (OneboxTagHelper.isExactAdminTag(t.getTag())) {
                adminKey += t.toString();
            }
        }
        return StringUtils.lowerCase(adminKey);
    }

    /**
     * Gets the vague tag idx.
     *
     * @param tokens the tokens
     * @return the vague tag idx
     */
    public static int getVagueTagIdx(List<ParsedToken> tokens) {
        if (CollectionUtils.isEmpty(tokens)) {
            return -1;
        }
        for (int i = 0; i < tokens.size(); ++i) {
            // Returns the first token whose tag is not exact, or -1 when every tag is exact.
            if (!OneboxTagHelper.isExactTag(tokens.get(i).getTag())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates the unknow path.
     *
     * @param pathLists         the path lists
     * @param needIgnoreAllAdmin the need ignore all admin
     * @return the parsed path
     */
    public static ParsedPath createUnknowPath(List<ParsedPath> pathLists, boolean needIgnoreAllAdmin) {
        if (CollectionUtils.isEmpty(pathLists)) {
            return null;
        }

        // Only the first path is used. An empty token list counts as all-admin.
        ParsedPath path = pathLists.get(0);
        boolean allAdmin = true;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (!OneboxTagHelper.isExactAdminTag(token.getTag())) {
                allAdmin = false;
                break;
            }
        }
        if (allAdmin && needIgnoreAllAdmin) {
            return null;
        }

        ParsedPath unknowPath = new ParsedPath(
                path.getModule(),
                path.getCountryFromKnowledge() == null ? null : new ArrayList<>(path.getCountryFromKnowledge()));
        unknowPath.addModule("whole");
        unknowPath.setAdminScore(path.getAdminScore());
        unknowPath.setAdminCenters(path.getAdminCenters() == null ? null : new ArrayList<>(path.getAdminCenters()));
        unknowPath.setParsers(path.getParsers() == null ? null : new ArrayList<>(path.getParsers()));
        unknowPath.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        unknowPath.setModelName(path.getModelName() == null ? null : path.getModelName());

        //try best to construct the whole token list
        List<ParsedToken> oldTokenList = path.getParsedTokenList();
        List<ParsedToken> unknowTokenList = new ArrayList<ParsedToken>();

        // Exact admin and conjunction tokens are kept. Each run of other tokens is merged into one
        // UNKNOWN token, and a conjunction ends a run. Example: [STREET "1st st", BRAND "x", admin
        // "gilroy"] becomes [UNKNOWN "1st st x", admin "gilroy"].
        for (ParsedToken token : oldTokenList) {
            if (OneboxTagHelper.isExactAdminTag(token.getTag()) || Tag.CONJ == token.getTag()) {
                //copy the admin or conjunction token
                unknowTokenList.add(new ParsedToken(token.getTag(), token.getToken()));
                continue;
            }

            // Every token in the new list is created here, so setToken on the last one never
            // touches the source path's tokens.
            if (unknowTokenList.isEmpty()) {
                unknowTokenList.add(new ParsedToken(Tag.UNKNOWN, token.getToken()));
                continue;
            }

            // Merge multi non-admin tag to unknown tag
            ParsedToken lastToken = unknowTokenList.get(unknowTokenList.size() - 1);
            if (lastToken.getTag() == Tag.UNKNOWN) {
                //merge to last
                lastToken.setToken(lastToken.getToken() + " " + token.getToken());
                continue;
            }
            // To unknown tag
            unknowTokenList.add(new ParsedToken(Tag.UNKNOWN, token.getToken()));
        }

        unknowPath.setParsedTokenList(unknowTokenList);
        unknowPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        return unknowPath;
    }

    /**
     * Checks if is from init path.
     *
     * @param path the path
     * @return true, if is from init path
     */
    public static boolean isFromInitPath(ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }
        // Both branches return true only when no token has an exact admin tag. An empty or missing
        // list gives false.
        if (tokens.size() == 1) {
            if (!OneboxTagHelper.isExactAdminTag(tokens.get(0).getTag())) {
                return true;
            }
            return false;
        }

        for (ParsedToken t : tokens) {
            if (OneboxTagHelper.isExactAdminTag(t.getTag())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks for door street.
     *
     * @param paths the paths
     * @return true, if successful
     */
    public static boolean hasDoorStreet(List<ParsedPath> paths) {
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        for (ParsedPath path : paths) {
            if (hasDoorStreet(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for street door.
     *
     * @param paths the paths
     * @return true, if successful
     */
    public static boolean hasStreetDoor(List<ParsedPath> paths) {
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        for (ParsedPath path : paths) {
            if (hasStreetDoor(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks for door street.
     *
     * @param path the path
     * @return true, if successful
     */
    public static boolean hasDoorStreet(ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }
        boolean hasDoor = false;
        boolean hasStreet = false;
        for (ParsedToken token : tokens) {

            // Every STREET must come after some DOOR, and both must be present. [DOOR, STREET] is
            // true and [STREET, DOOR] is false.
            if (token.getTag() == Tag.DOOR) {
                hasDoor = true;
            } else if (token.getTag() == Tag.STREET) {
                if (!hasDoor) {
                    return false;
                }
                hasStreet = true;
            }
        }

        if (hasDoor && hasStreet) {
            return true;
        }
        return false;
    }

    /**
     * Checks for street door.
     *
     * @param path the path
     * @return true, if successful
     */
    public static boolean hasStreetDoor(ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }

        boolean hasDoor = false;
        boolean hasStreet = false;
        for (ParsedToken token : tokens) {

            // This is the reverse order of hasDoorStreet. Any BRAND token returns false as soon as
            // it is reached.
            if (token.getTag() == Tag.STREET) {
                hasStreet = true;
            } else if (token.getTag() == Tag.DOOR) {
                if (!hasStreet) {
                    return false;
                }
                hasDoor = true;
                // Not accept any POI.
            } else if (token.getTag() == Tag.BRAND) {
                return false;
            }
        }

        if (hasDoor && hasStreet) {
            return true;
        }

        return false;
    }

    /**
     * Contains init path.
     *
     * @param all the all
     * @return true, if successful
     */
    public static boolean containsInitPath(List<List<ParsedPath>> all) {
        // The argument must not be null; there is no empty check here.
        for (List<ParsedPath> pl : all) {
            for (ParsedPath p : pl) {
                if (isFromInitPath(p)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * List contains init path.
     *
     * @param pl the pl
     * @return true, if successful
     */
    public static boolean listContainsInitPath(List<ParsedPath> pl) {
        for (ParsedPath p : pl) {
            if (isFromInitPath(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy init path.
     *
     * @param path the path
     * @return the parsed path
     */
    public static ParsedPath copyInitPath(ParsedPath path) {
        // Tokens and the country, partition and parser lists are copied. Admin score, admin
        // centers and model name are not carried over.
        ParsedPath r = new ParsedPath(path.getModule());
        List<ParsedToken> tokens = path.getParsedTokenList();
        List<ParsedToken> dest = new ArrayList<ParsedToken>();
        for (ParsedToken token : tokens) {
            dest.add(new ParsedToken(token.getTag(), token.getToken()));
        }
        r.setParsedTokenList(dest);
        r.setCountryFromKnowledge(path.getCountryFromKnowledge() == null ? null : new ArrayList<>(path.getCountryFromKnowledge()));
        r.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        r.setParsers(path.getParsers() == null ? null : new ArrayList<>(path.getParsers()));
        return r;
    }

    /**
     * Checks for x street.
     *
     * @param list the list
     * @return true, if successful
     */
    public static boolean hasXStreet(List<ParsedPath> list) {
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        for (ParsedPath p : list) {
            if (hasXStreet(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks for x street.
     *
     * @param path the path
     * @return true, if successful
     */
    private static boolean hasXStreet(ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }

        boolean hasStreet = false;
        boolean hasXStreet = false;
        for (ParsedToken token : tokens) {

            // Order does not matter here; only the presence of both STREET and XSTREET is needed.
            if (token.getTag() == Tag.STREET) {
                hasStreet = true;
            } else if (token.getTag() == Tag.XSTREET) {
                hasXStreet = true;
            }
        }

        if (hasStreet && hasXStreet) {
            return true;
        }

        return false;
    }

    /**
     * List contains single admin path.
     *
     * @param query              the query
     * @param alternativePathLists the alternative path lists
     * @return true, if successful
     */
    public static boolean listContainsSingleAdminPath(String query, List<List<ParsedPath>> alternativePathLists) {
        if (CollectionUtils.isEmpty(alternativePathLists)) {
            return false;
        }
        for (List<ParsedPath> list : alternativePathLists) {
            if (containsSingleAdminPath(query, list)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contains single admin path.
     *
     * @param query the query
     * @param list  the list
     * @return true, if successful
     */
    public static boolean containsSingleAdminPath(String query, List<ParsedPath> list) {
        for (ParsedPath p : list) {
            if (isSingleAdminPath(query, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of single admin path.
     *
     * @param query the query
     * @param list  the list
     * @return the int
     */
    public static int indexOfSingleAdminPath(String query, List<ParsedPath> list) {
        if (CollectionUtils.isEmpty(list)) {
            return -1;
        }
        for (int i = 0; i < list.size(); ++i) {
            ParsedPath p = list.get(i);
            if (isSingleAdminPath(query, p)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks if is single admin path.
     *
     * @param query the query
     * @param path  the path
     * @return true, if is single admin path
     */
    public static boolean isSingleAdminPath(String query, ParsedPath path) {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }

        // A path counts as single-admin when it is one exact admin token and the query has no
        // "admin=" or "address=" marker. It also counts when any exact admin token equals the
        // whole query, ignoring case.
        if (tokens.size() == 1
                && OneboxTagHelper.isExactAdminTag(tokens.get(0).getTag())
                && !containsVagueTag(query)) {
            return true;
        }
        for (ParsedToken t : tokens) {
            if (OneboxTagHelper.isExactAdminTag(t.getTag()) && t.getToken().equalsIgnoreCase(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contains vague tag.
     *
     * @param query the query
     * @return true, if successful
     */
    private static boolean containsVagueTag(String query) {
        // This is reached only for a single exact admin token, and the query must not be null
        // there.
        query = StringUtils.lowerCase(query);
        if (query.contains(Tag.ADMIN.name().toLowerCase() + "=") ||
                query.contains(Tag.ADDRESS.name().toLowerCase() + "=")) {
            return true;
        }
        return false;
    }

    /**
     * Filter poi street path lists.
     *
     * @param allPaths the all paths
     * @return the list
     */
    public static List<List<ParsedPath>> filterPOIStreetPathLists(List<List<ParsedPath>> allPaths) {
        // Null or empty input is returned as the same reference. Lists left empty after filtering
        // are dropped.
        if (CollectionUtils.isEmpty(allPaths)) {
            return allPaths;
        }

        List<List<ParsedPath>> result = new ArrayList<List<ParsedPath>>();
        for (List<ParsedPath> l : allPaths) {
            List<ParsedPath> tmp = filterPOIStreetPathList(l);
            if (CollectionUtils.isEmpty(tmp)) {
                continue;
            }
            result.add(tmp);
        }
        return result;
    }

    /**
     * Filter poi street path list.
     *
     * @param list the list
     * @return the list
     */
    public static List<ParsedPath> filterPOIStreetPathList(List<ParsedPath> list) {
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        List<ParsedPath> result = new ArrayList<ParsedPath>();
        for (ParsedPath p : list) {
            if (isPOIStreetPath(p)) {
                continue;
            }
            result.add(p);
        }
        return result;
    }

    /**
     * Checks if is poi street path.
     *
     * @param p the p
     * @return true, if is poi street path
     */
    public static boolean isPOIStreetPath(ParsedPath p) {
        // A path with both a BRAND and a STREET token is treated as a POI-street path, wherever
        // the two appear.
        if (p == null || CollectionUtils.isEmpty(p.getParsedTokenList())) {
            return false;
        }
        boolean containsBrand = false;
        boolean containsStreet = false;
        for (ParsedToken t : p.getParsedTokenList()) {
            if (t.getTag() == Tag.BRAND) {
                containsBrand = true;
            } else if (t.getTag() == Tag.STREET) {
                containsStreet = true;
            }
        }
        return containsBrand && containsStreet;
    }

    //Is the path is like "1st St. Gilroy" , POI is in the middle of Street & admin
    /**
     * Checks if is poi between street admin.
     *
     * @param p the p
     * @return true, if is poi between street admin
     */
    public static boolean isPOIBetweenStreetAdmin(ParsedPath p) {
        boolean containStreet = false;
        boolean containAdmin = false;
        int brandIdx = -1;
        // The token list must not be null. The last BRAND index is kept, and it must be strictly
        // inside the list. [STREET, BRAND, admin] is true, while [BRAND, STREET, admin] is false.
        // Where the street and admin sit relative to the brand is not checked.
        for (int i = 0; i < p.getParsedTokenList().size(); i++) {
            ParsedToken t = p.getParsedTokenList().get(i);
            if (Tag.STREET == t.getTag()) {
                containStreet = true;
            } else if (OneboxTagHelper.isExactAdminTag(t.getTag())) {
                containAdmin = true;
            } else if (Tag.BRAND == t.getTag()) {
                brandIdx = i;
            }
        }

        return containStreet && containAdmin && brandIdx > 0 && brandIdx < p.getParsedTokenList().size() - 1;
    }
}
