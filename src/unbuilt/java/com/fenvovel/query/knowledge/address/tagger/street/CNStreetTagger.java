/*
 * Turns one street string into a Street, first through the route-number standardizer and otherwise
 * by reading the tag signature of a KnowledgeTagResult. The constructor compiles
 * PATTERN_NUMERIC_WORD from the repository's numeric word list, and replaceNumbers uses it to
 * rewrite numeric words to their roots. standardize picks between the route-number result and
 * standardizeLocalStreetName. standardizeLocalStreetName splits the tags into body, directions,
 * types and an ordinal for each known signature, and hands them to constructStreet, which maps
 * each part to its repository root.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CNStreetTagger extends AbstractStreetTagger {
    public Pattern PATTERN_NUMERIC_WORD;

    /**
     * The numeric-word alternation is built once per instance, so it reflects the repository's
     * numeric word list at construction time.
     */
    CNStreetTagger(KnowledgeRepository knowledgeRepository, ComponentStandardizer routeNumberStandardizer, String query, boolean doCleanUp){
        super(knowledgeRepository, routeNumberStandardizer, query, doCleanUp);
        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));
    }

    /**
     * create a pattern matching any root or alias of the given containers
     *
     * @param aliasContainers alias dictionary, e.g. numeric words
     * @return a regex pattern string
     */
    protected String createPatternFromAliasContainers(List<RootAliasContainer> aliasContainers) {
        // The set removes duplicates; each root and each alias goes in twice, raw and with
        // condition punctuation removed, so the pattern matches either spelling.
        Set<String> aliases = new HashSet<String>();
        for (RootAliasContainer container : aliasContainers) {
            aliases.add(container.getRoot());
            aliases.add(StringHelper.removeConditionPunctuation(container.getRoot()));
            for (Alias alias : container.getAliasList()) {
                aliases.add(alias.getAliasName());
                aliases.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));

            }
        }
        return createPattern(new ArrayList<>(aliases));
    }

    /**
     * create a regex pattern string with list of strings.
     *
     * @param aliases list of strings
     * @return a regex pattern string
     */
    protected String createPattern(List<String> aliases) {
        //Sort such as STREET is higher than ST
        Collections.sort(aliases, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o2.length() != o1.length())
                    return o2.length() - o1.length();
                return o2.compareTo(o1);
            }
        });
        // Escaping runs after the join, so the "|" separators that join inserts still act as
        // alternation.
        String result = StringUtils.join(aliases, "|").toLowerCase();
        String[] specialChars = {".", "*", "[", "]", "(", ")", "?", "{", "}"};
        for (String cha : specialChars)
            result = result.replace(cha, "\\" + cha);
        // The outer parentheses make group 1, which replaceNumbers reads with start(1), group(1)
        // and end(1).
        return "(" + result + ")";


    }

    /**
     * {@inheritDoc}
     */
    public Street standardizeLocalStreetName(String original, String lowerCase, KnowledgeTagResult tagResult) {
        // isBlank also covers the empty string, so any blank or empty input yields null.
        if (StringUtils.isEmpty(lowerCase) || StringUtils.isBlank(lowerCase)) return null;
        String body;
        String preDir = "";
        String sufDir = "";
        String preType = "";
        String sufType = "";
        String ordinalType = "";
        // This normalized lowerCase is read only by the final else branch; every signature branch
        // takes its parts from the tag tokens instead.
        lowerCase = removeParentheses(lowerCase);
        lowerCase = StringHelper.removeConditionPunctuation(lowerCase);
        lowerCase = replaceNumbers(lowerCase);
        List<KnowledgeTag> tagList = tagResult.getResult();
        try {
            // NDSS: the first two tokens form the body when isOneTerm allows it, otherwise the
            // second becomes the suffix direction. The two trailing tokens are joined and looked
            // up as one street suffix. If no root is found, only the last token is kept, and
            // constructStreet normalizes it later.
            if ("NDSS".equals(tagResult.getSignature())) {
                String word = tagList.get(0).getToken() + tagList.get(1).getToken();
                if (isOneTerm(tagList.get(0).getToken(), tagList.get(1).getToken(), word)) {
                    body = word;
                } else {
                    body = tagList.get(0).getToken();
                    sufDir = tagList.get(1).getToken();
                }

                String type = tagList.get(2).getToken() + tagList.get(3).getToken();
                RootAliasContainer root = knowledgeRepository.getStreetSuffixRoot(type);
                if (root != null) {
                    //Ambiguous case such as "Roadway"... it can be suffix but also root
                    sufType = root.getRoot();//root will be normalized also
                } else
                    sufType = tagList.get(3).getToken();
            } else if ("NSDS".equals(tagResult.getSignature())) {
                // A one-character first token is joined with the next token into the body, e.g.
                // "x" and "y" give "xy". A longer first token stands alone and the second token is
                // not used.
                if (tagList.get(0).getToken().length() < 2) {
                    body = tagList.get(0).getToken() + tagList.get(1).getToken();
                } else {
                    body = tagList.get(0).getToken();
                }
                sufDir = tagList.get(2).getToken();
                sufType = tagList.get(3).getToken();
            } else if ("NSS".equals(tagResult.getSignature())) {

                // NSS uses the same one-character rule. With a longer name, the two trailing
                // tokens are tried together as one suffix before falling back to the last token
                // alone.
                if (tagList.get(0).getToken().length() < 2) {
                    body = tagList.get(0).getToken() + tagList.get(1).getToken();
                    sufType = tagList.get(2).getToken();
                } else {
                    body = tagList.get(0).getToken();
                    String type = tagList.get(1).getToken() + tagList.get(2).getToken();
                    RootAliasContainer root = knowledgeRepository.getStreetSuffixRoot(type);
                    if (root != null) {
                        sufType = root.getRoot();//root will be normalized also
                    } else
                        sufType = tagList.get(2).getToken();
                }
            } else if ("NDS".equals(tagResult.getSignature()) || "NDNS".equals(tagResult.getSignature())) { //a direction directly after a name
                // NDS and NDNS share the name and direction split; they differ only in how many
                // tokens follow it.
                String word = tagList.get(0).getToken() + tagList.get(1).getToken();
                if (isOneTerm(tagList.get(0).getToken(), tagList.get(1).getToken(), word)) {
                    body = word;
                } else {
                    body = tagList.get(0).getToken();
                    sufDir = tagList.get(1).getToken();
                }
                if ("NDNS".equals(tagResult.getSignature())) {
                    // The third NDNS token becomes the suffix direction only if it is a known
                    // direction and no direction was taken from the second token. Otherwise, if it
                    // is non-empty, it becomes the ordinal.
                    if (knowledgeRepository.getDirectionRoot(tagList.get(2).getToken()) != null && StringUtils.isEmpty(sufDir))
                        sufDir = tagList.get(2).getToken();
                    else if (StringUtils.isNotEmpty(tagList.get(2).getToken()))
                        ordinalType = tagList.get(2).getToken();
                    sufType = tagList.get(3).getToken();
                } else {
                    sufType = tagList.get(2).getToken();
                }
            } else if ("NSD".equals(tagResult.getSignature())) {
                body = tagList.get(0).getToken();
                sufType = tagList.get(1).getToken();
                sufDir = tagList.get(2).getToken();
            } else if ("DNS".equals(tagResult.getSignature())) {
                Pattern endsWithNumber = Pattern.compile("(\\d+)$");
                KnowledgeTag nameTag = tagList.get(1);
                Matcher m = endsWithNumber.matcher(nameTag.getToken());
                // The trailing digits of the name tag are moved into a new UNKNOWN tag at index
                // 2, or an empty one is added. The list is changed in place and the indices below
                // count that tag. replaceAll strips every occurrence of the digit string, not only
                // the trailing one: "a12b12" becomes "ab".
                if (m.find()) {
                    String numbers = m.group(1);
                    tagResult.getResult().add(2, new KnowledgeTag(numbers, TokenType.UNKNOWN));
                    nameTag.setToken(nameTag.getToken().replaceAll(numbers, ""));
                } else {
                    tagResult.getResult().add(2, new KnowledgeTag("", TokenType.UNKNOWN));
                }

                // After the insertion the indices are 0 direction, 1 name, 2 digits (possibly
                // empty), 3 suffix. isOneTerm gets the name as its first argument, so a
                // one-character name keeps the direction inside the body.
                String word = tagList.get(0).getToken() + tagList.get(1).getToken();
                if (isOneTerm(tagList.get(1).getToken(), tagList.get(0).getToken(), word)) {
                    body = word;
                } else {
                    preDir = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                }
                if (StringUtils.isNotEmpty(tagList.get(2).getToken()))
                    ordinalType = tagList.get(2).getToken();
                sufType = tagList.get(3).getToken();
            } else if ("NS".equals(tagResult.getSignature())) {
                Pattern endsWithNumber = Pattern.compile("(\\d+)$");
                KnowledgeTag nameTag = tagList.get(0);
                Matcher m = endsWithNumber.matcher(nameTag.getToken());
                if (m.find()) {
                    String numbers = m.group(1);
                    // As in DNS, the list now reads name, digits (possibly empty), suffix, so the
                    // suffix sits at index 2.
                    tagResult.getResult().add(1, new KnowledgeTag(numbers, TokenType.UNKNOWN));
                    nameTag.setToken(nameTag.getToken().replaceAll(numbers, ""));
                } else {
                    tagResult.getResult().add(1, new KnowledgeTag("", TokenType.UNKNOWN));
                }


                if (tagList.get(0).getToken().length() < 2) {
                    // With no digits, the loop tries ever shorter tails of the suffix token,
                    // longest first. For "abc" it tries "bc" and then "c"; the first known street
                    // suffix becomes sufType and the leading part moves to the body. If none
                    // matches, or the token has one character, the code falls through with the
                    // token unchanged.
                    if (StringUtils.isEmpty(tagList.get(1).getToken())) {

                        body = tagList.get(0).getToken();
                        sufType = tagList.get(2).getToken();

                        for (int i = 1; i < sufType.length(); i++) {
                            String type = sufType.substring(i);
                            RootAliasContainer rac = knowledgeRepository.getStreetSuffixRoot(type);
                            if (rac != null) {
                                body = body + sufType.substring(0, i);
                                sufType = type;

                                return constructStreet(original, body, preDir, preType, sufDir, sufType, ordinalType);
                            }
                        }
                    } else {
                        // The digits token is non-empty here because it came from the \d+ match.
                        // Its first digit joins the one-character body and any remaining digits
                        // become the ordinal: name "x" and digits "123" give body "x1" and ordinal
                        // "23".
                        body = tagList.get(0).getToken();
                        sufType = tagList.get(2).getToken();
                        String number = tagList.get(1).getToken();
                        body = body + number.charAt(0);
                        if (number.length() > 1)
                            ordinalType = number.substring(1);
                    }
                } else {
                    // A name of two or more characters keeps its own text as the body, and any
                    // trailing digits become the ordinal.
                    body = tagList.get(0).getToken();
                    sufType = tagList.get(2).getToken();
                    if (StringUtils.isNotEmpty(tagList.get(1).getToken()))
                        ordinalType = tagList.get(1).getToken();
                }
            } else if ("ND".equals(tagResult.getSignature())) {
                String word = tagList.get(0).getToken() + tagList.get(1).getToken();
                if (isOneTerm(tagList.get(0).getToken(), tagList.get(1).getToken(), word)) {
                    body = word;
                } else {
                    body = tagList.get(0).getToken();
                    sufDir = tagList.get(1).getToken();
                }
            } else if ("DN".equals(tagResult.getSignature())) {
                String word = tagList.get(0).getToken() + tagList.get(1).getToken();
                // As in DNS, the name is the body argument, so a one-character name absorbs the
                // leading direction.
                if (isOneTerm(tagList.get(1).getToken(), tagList.get(0).getToken(), word)) {
                    body = word;
                } else {
                    preDir = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                }
            } else {
                //if didnt recognize anything at all, the whole string is the body
                body = lowerCase;
            }

            return constructStreet(original, body, preDir, preType, sufDir, sufType, ordinalType);
        } catch (IllegalStateException e) {
            System.out.print(e);
            return null;
        } catch (IndexOutOfBoundsException e) {
            System.out.print(e);
            return null;
        }

    }

    /**
     * Input over 100 characters is returned unchanged. Otherwise each match is replaced by its
     * repository root when one exists and kept as-is when not, and the text between matches is
     * copied. For example, if "x" is an alias of root "y", then "axb" becomes "ayb". The
     * empty-result fallback applies only to empty input.
     */
    private String replaceNumbers(String lowerCase) {
        if (lowerCase.length() > 100) return lowerCase;
        Matcher m = PATTERN_NUMERIC_WORD.matcher(lowerCase);
        String result = "";
        int lastStart = 0;
        while (m.find()) {
            int startIdx = m.start(1);
            String number = m.group(1);
            RootAliasContainer stdNumber = knowledgeRepository.getNumericWordRoot(number);
            result += lowerCase.substring(lastStart, startIdx);
            result += stdNumber == null ? number : stdNumber.getRoot();

            lastStart = m.end(1);
        }

        if(lastStart < lowerCase.length()){
        }
        result += lowerCase.substring(lastStart, lowerCase.length());
        if (StringUtils.isNotEmpty(result)) return result;
        else return lowerCase;
    }

    private String removeParentheses(String lowercase) {
        // The greedy ".*" removes everything from the first opening bracket (ASCII or full-width)
        // to the last closing one, so "a(b)c(d)e" becomes "ae".
        return lowercase.replaceAll("[(|\uff08].*[)|\uff09]", "");
    }

    /**
     * matches requires the whole joined word to equal one of these alternatives, not merely
     * contain one.
     */
    private static String excludeDirectionWord = "(中山|中国|南门港|东方红|北池子|东大门|西大门|北大门|南大门|东铁桥)";

    private boolean isOneTerm(String body, String direction, String original) {
        // A one-character body is always treated as one term with the direction. Longer bodies are
        // joined only when the whole word is in the exclusion list.
        if (body.length() == 1) return true;
        else
            return original.matches(excludeDirectionWord);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Street standardize(String strStreet, boolean doCleanup, KnowledgeTagResult tagResult) {
        if (StringUtils.isEmpty(strStreet) || StringUtils.isBlank(strStreet))
            return null;

        String originalStreet = strStreet;
        // Cleanup applies only when requested; the cleaned text goes to both standardizers, while
        // the raw strStreet is passed as lowerCase for the signature-less fallback.
        if (doCleanup)
            originalStreet = cleanUp(strStreet);

        Street routeNumberStreet = null;
        try{
            // A NullPointerException from the route-number standardizer leaves routeNumberStreet
            // null, which routes the call to local standardization.
            routeNumberStreet = (Street) routeNumberStandardizer.standardize(originalStreet, doCleanup);
        }catch(NullPointerException e){
            //fall back to local street name standardization
        }
        if (routeNumberStreet != null) {
            // A route-number street whose body is itself a known direction is replaced by the
            // local parse, but only if that parse has no prefix or suffix direction and has a
            // strong street root in either type. In every other case the route-number result
            // stands.
            if (knowledgeRepository.getDirectionRoot(routeNumberStreet.getBody()) != null) {
                Street local = standardizeLocalStreetName(originalStreet, strStreet, tagResult);
                if (local != null && local.getPrefixDirection().isEmpty() && local.getSuffixDirection().isEmpty()) {
                    if (knowledgeRepository.getStreetStrongRoot(local.getSuffixStreetType()) != null ||
                            knowledgeRepository.getStreetStrongRoot(local.getPrefixStreetType()) != null) {
                        return local;
                    }
                }
            }
            return routeNumberStreet;
        }
        return standardizeLocalStreetName(originalStreet, strStreet, tagResult);

    }

    /**
     * if the body is an article word, moves the suffix type or suffix direction into the body, then standardizes all
     * properties and creates a street
     *
     * @param origin      the street before cleanup
     * @param body        the main part of the street
     * @param preDir      the prefix that is a kind of direction
     * @param preType     the prefix that is a kind of street type
     * @param sufDir      the suffix that is a kind of direction
     * @param sufType     the suffix that is a kind of street type
     * @param ordinalType the numeric part of the street
     * @return the constructed street
     */
    public Street constructStreet(String origin, String body,
                                  String preDir, String preType,
                                  String sufDir, String sufType, String ordinalType) {
        // When the body is an article word, one suffix moves into it after a space: the type if
        // there is no direction, the direction if there is no type. When both exist, the one whose
        // last occurrence comes earlier in origin moves; lastIndexOf gives -1 if a part is absent,
        // so an absent part counts as earliest.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), body)) {
            if (!StringUtils.isEmpty(sufType) && StringUtils.isEmpty(sufDir)) {
                body += " " + sufType;
                sufType = "";
            } else if (!StringUtils.isEmpty(sufDir) && StringUtils.isEmpty(sufType)) {
                body += " " + sufDir;
                sufDir = "";
            } else if (!StringUtils.isEmpty(sufDir) && !StringUtils.isEmpty(sufType)) {
                int indexOfType, indexOfDirect;
                indexOfType = origin.lastIndexOf(sufType);
                indexOfDirect = origin.lastIndexOf(sufDir);
                if (indexOfType < indexOfDirect) {
                    body += " " + sufType;
                    sufType = "";
                } else {
                    body += " " + sufDir;
                    sufDir = "";
                }
            }
        }
        // Each part is replaced by its repository root when found; unmatched parts keep their raw
        // text. The prefix type alone gets a second lookup among highway prefixes.
        RootAliasContainer sPreDir = knowledgeRepository.getDirectionRoot(preDir);
        RootAliasContainer sSufDir = knowledgeRepository.getDirectionRoot(sufDir);
        RootAliasContainer sPreType = knowledgeRepository.getStreetPrefixRoot(preType);
        RootAliasContainer sSufType = knowledgeRepository.getStreetSuffixRoot(sufType);
        RootAliasContainer sOrdinalType = knowledgeRepository.getNumericWordRoot(ordinalType);

        if (sPreType == null)
            sPreType = knowledgeRepository.getHighwayPrefixRoot(preType);

        if (sPreDir != null)
            preDir = sPreDir.getRoot();
        if (sSufDir != null)
            sufDir = sSufDir.getRoot();
        if (sPreType != null)
            preType = sPreType.getRoot();
        if (sSufType != null)
            sufType = sSufType.getRoot();
        if (sOrdinalType != null)
            ordinalType = sOrdinalType.getRoot();
        return new Street(origin, body, preDir, preType, sufDir, sufType, ordinalType, false);
    }

    /**
     * Calls StringHelper.cleanUp
     *
     * @param origin original STR
     * @return clean up string, if StringHelper.cleanUp returns empty STR it returns origin STR.
     */
    protected String cleanUp(String origin) {
        // If StringHelper.cleanUp returns an empty string, the original text is kept so the caller
        // never standardizes an empty string.
        String strLine = StringHelper.cleanUp(origin);
        if (strLine.isEmpty())
            return origin;
        return strLine;
    }

}
