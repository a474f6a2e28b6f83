/*
 * Splits a US street name into a Street with prefix direction, prefix street type, main name,
 * suffix direction and suffix street type. The overridden standardize first runs the inherited
 * route-number standardizer and keeps its Street, except when the prefix type is a confusing
 * highway prefix or the body is itself a known direction. In those cases it may switch to
 * standardizeLocalStreetName, which assigns the tagged tokens of a KnowledgeTagResult by its
 * signature string, looking up direction and strong street roots in the repository. When the
 * route-number standardizer yields nothing, the local path alone decides.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class USStreetTagger extends AbstractStreetTagger {
    /**
     * Street suffix containers flagged as attached, built once in the constructor and only read
     * afterwards; an empty list switches off the suffix-stripping branch of
     * standardizeLocalStreetName.
     */
    private List<RootAliasContainer> attachedAliasContainers;

    protected Locale locale = null;

    USStreetTagger(KnowledgeRepository knowledgeRepository, AbstractStandardizer routeNumberStandardizer, String catalog, boolean systemState) {
        super(knowledgeRepository, routeNumberStandardizer, catalog, systemState);
        // The list is built in a local and assigned only at the end, so the field never holds a
        // half-filled list; a null or empty suffix list from the repository leaves it empty, not
        // null.
        List<RootAliasContainer> listTmp = new LinkedList<RootAliasContainer>();
        List<RootAliasContainer> streetSuffixList = knowledgeRepository.getStreetSuffixList();
        if (CollectionUtils.isNotEmpty(streetSuffixList)) {
            for (RootAliasContainer tmp : streetSuffixList) {
                if (tmp.isAttached()) {
                    listTmp.add(tmp);
                }
            }
        }
        attachedAliasContainers = listTmp;
    }

    /**
     * The confusing highway.
     */
    private String[] confusingHighwayPrefix = {
            "nebraska",
    };

    /**
     * The method is used for addressing street name to tag street prefix
     * direction,prefix street type, main name,suffix direction, suffix street type etc.
     *
     * @param wholeStreetName street name.
     * @param knowledgeTag    tagger result;
     */
    private Street standardizeLocalStreetName(String wholeStreetName, KnowledgeTagResult knowledgeTag) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale; a null
        // name would fail here, but standardize has already rejected null and blank input.
        String lowerWholeStreet = wholeStreetName.toLowerCase(Locale.ROOT);
        if (StringUtils.isEmpty(lowerWholeStreet) || StringUtils.isBlank(lowerWholeStreet)) {
            return null;
        }

        String mainName = "";
        String prefixD = "";
        String prefixT = "";
        String suffixD = "";
        String suffixT = "";

        // The token split runs when attached suffixes exist or the name has a space or hyphen;
        // otherwise the name is one word with nothing to split off.
        if (!(CollectionUtils.isEmpty(attachedAliasContainers)) || StringUtils.containsAny(lowerWholeStreet, " -")) {
            // Used only by the attached-suffix branch and the final fallback, which work on the
            // raw text rather than on tokens.
            String without_punc = StringHelper.removeConditionPunctuation(lowerWholeStreet);
            // Each signature letter stands for one token in this list, in order, so a signature of
            // length n reads indexes 0 to n-1; a shorter list throws IndexOutOfBoundsException,
            // which is caught below and returns null.
            List<KnowledgeTag> resultArray = knowledgeTag.getResult();
            try {
                //the signature is DPND,handle the case "n thompson rd n"
                if ("DPND".equals(knowledgeTag.getSignature())) {
                    prefixD = resultArray.get(0).getToken();
                    prefixT = resultArray.get(1).getToken();
                    mainName = resultArray.get(2).getToken();
                    suffixD = resultArray.get(3).getToken();
                }
                //the signature is DNSD,handle the case "n state college blvd w"
                else if ("DNSD".equals(knowledgeTag.getSignature())) {
                    prefixD = resultArray.get(0).getToken();
                    mainName = resultArray.get(1).getToken();
                    suffixT = resultArray.get(2).getToken();
                    suffixD = resultArray.get(3).getToken();
                }
                //handle the case "north west main st"
                else if ("DNDS".equals(knowledgeTag.getSignature())) {
                    // The combined root check only runs when both middle tokens are known
                    // directions; if either is unknown, the else branch below reads the third
                    // token as a suffix direction.
                    RootAliasContainer nrt = knowledgeRepository.getDirectionRoot(resultArray.get(1).getToken());
                    RootAliasContainer nrt2 = knowledgeRepository.getDirectionRoot(resultArray.get(2).getToken());
                    if (null != nrt && null != nrt2) {
                        // Concatenates the two roots with no space; for instance roots north and
                        // west give northwest, and only if the repository knows that as a
                        // direction root are the two tokens merged.
                        String checkingL = nrt.getRoot() + nrt2.getRoot();
                        RootAliasContainer nrtC = knowledgeRepository.getDirectionRoot(checkingL);
                        if (null != nrtC) {
                            prefixD = resultArray.get(0).getToken();
                            // The merged root replaces both middle tokens, so the third token is
                            // dropped and no suffix direction is set.
                            mainName = checkingL;
                            suffixT = resultArray.get(3).getToken();
                        }

                        // the two directions do not combine, so the third token is a suffix direction
                        else {
                            prefixD = resultArray.get(0).getToken();
                            mainName = resultArray.get(1).getToken();
                            suffixT = resultArray.get(3).getToken();
                            suffixD = resultArray.get(2).getToken();
                        }
                    } else {
                        prefixD = resultArray.get(0).getToken();
                        mainName = resultArray.get(1).getToken();
                        suffixT = resultArray.get(3).getToken();
                        suffixD = resultArray.get(2).getToken();
                    }
                } else if ("DPN".equals(knowledgeTag.getSignature())) {
                    prefixD = resultArray.get(0).getToken();
                    prefixT = resultArray.get(1).getToken();
                    mainName = resultArray.get(2).getToken();
                } else if ("PND".equals(knowledgeTag.getSignature())) {
                    prefixT = resultArray.get(0).getToken();
                    mainName = resultArray.get(1).getToken();
                    suffixD = resultArray.get(2).getToken();
                } else if ("NSD".equals(knowledgeTag.getSignature())) {
                    mainName = resultArray.get(0).getToken();
                    suffixT = resultArray.get(1).getToken();
                    suffixD = resultArray.get(2).getToken();
                } else if ("DNS".equals(knowledgeTag.getSignature())) {
                    //if the first two tokens combine into a direction, take the combined root as main name
                    if (null != knowledgeRepository.getDirectionRoot(resultArray.get(1).getToken()) &&
                            null != knowledgeRepository.getDirectionRoot(resultArray.get(0).getToken() + resultArray.get(1).getToken())) {
                        // The two tokens are joined without a space before the lookup, and the
                        // combined root becomes the main name with no prefix direction left over.
                        mainName = knowledgeRepository.getDirectionRoot(resultArray.get(0).getToken() + resultArray.get(1).getToken()).getRoot();
                        suffixT = resultArray.get(2).getToken();
                    } else {
                        prefixD = resultArray.get(0).getToken();
                        mainName = resultArray.get(1).getToken();
                        suffixT = resultArray.get(2).getToken();
                    }
                } else if ("PNS".equals(knowledgeTag.getSignature())) {

                    //the first token is a strong street root word, so it is the prefix street type
                    if (null != knowledgeRepository.getStreetStrongRoot(resultArray.get(0).getToken())) {
                        prefixT = resultArray.get(0).getToken();
                        // Both remaining tokens form a two-word main name joined by one space.
                        mainName = resultArray.get(1).getToken() + ' ' + resultArray.get(2).getToken();
                    }
                    //handle North Grand Ave as main name North Grand, suffix type Ave
                    else {
                        mainName = resultArray.get(0).getToken() + ' ' + resultArray.get(1).getToken();
                        suffixT = resultArray.get(2).getToken();
                    }


                } else if ("DND".equals(knowledgeTag.getSignature())) {

                    prefixD = resultArray.get(0).getToken();
                    mainName = resultArray.get(1).getToken();
                    suffixD = resultArray.get(2).getToken();
                } else if ("NDS".equals(knowledgeTag.getSignature())) {
                    mainName = resultArray.get(0).getToken();
                    suffixD = resultArray.get(1).getToken();
                    suffixT = resultArray.get(2).getToken();
                } else if ("PN".equals(knowledgeTag.getSignature())) {
                    //the second token is a direction
                    if (null != knowledgeRepository.getDirectionRoot(resultArray.get(1).getToken())) {

                        //the first token is no strong street root word, so the direction is a suffix
                        if (null == knowledgeRepository.getStreetStrongRoot(resultArray.get(0).getToken())) {
                            // The direction follows a word that is not a strong street root, so
                            // that word is the name and the direction is its suffix, as in "main
                            // n".
                            mainName = resultArray.get(0).getToken();
                            suffixD = resultArray.get(1).getToken();
                        } else {
                            prefixT = resultArray.get(0).getToken();
                            mainName = resultArray.get(1).getToken();
                        }
                    } else {
                        // When the second token is not a direction, whichever token is a strong
                        // street root becomes the type: if the second is not one, the first is the
                        // prefix type.
                        if (null == knowledgeRepository.getStreetStrongRoot(resultArray.get(1).getToken())) {
                            prefixT = resultArray.get(0).getToken();
                            mainName = resultArray.get(1).getToken();
                        } else {
                            // The second token is a strong street root, so it is read as the
                            // suffix street type.
                            mainName = resultArray.get(0).getToken();
                            suffixT = resultArray.get(1).getToken();
                        }
                    }


                } else if ("NS".equals(knowledgeTag.getSignature())) {
                    mainName = resultArray.get(0).getToken();
                    suffixT = resultArray.get(1).getToken();
                } else {

                    String[] resAccessSuffix = null;
                    // This check comes before the ND and DN cases, so a matching attached suffix
                    // wins over those signatures; the assignment inside the condition keeps the
                    // matched pair for the next two lines.
                    if (CollectionUtils.isNotEmpty(attachedAliasContainers) && (resAccessSuffix = getAttachedSuffix(without_punc)) != null) {
                        suffixT = resAccessSuffix[1];
                        // Cuts the matched suffix off the end of the text by length; for example a
                        // 2-character suffix ending a 9-character name leaves the first 7
                        // characters as main name.
                        mainName = without_punc.substring(0, without_punc.length() - resAccessSuffix[1].length());
                    } else if ("ND".equals(knowledgeTag.getSignature())) {
                        //the first token is a direction, decide by the root words which token is the main name
                        if (null != knowledgeRepository.getDirectionRoot(resultArray.get(0).getToken())) {
                            // Each token is compared with its own direction root to decide which
                            // one is the standalone direction word.
                            String rootStrM = knowledgeRepository.getDirectionRoot(resultArray.get(0).getToken()).getRoot();

                            // The second token is looked up without a null check; if it is no
                            // known direction, the NullPointerException ends in the generic catch
                            // below and the method returns null.
                            String rootN = knowledgeRepository.getDirectionRoot(resultArray.get(1).getToken()).getRoot();

                            // If the first token is already in root form, it is read as the main
                            // name and the second token as its suffix direction.
                            if (rootStrM.equals(resultArray.get(0).getToken())) {
                                mainName = resultArray.get(0).getToken();
                                suffixD = resultArray.get(1).getToken();
                            } else if (rootN.equals(resultArray.get(1).getToken())) {
                                // Only the second token is in root form, so the first becomes the
                                // prefix direction.
                                prefixD = resultArray.get(0).getToken();
                                mainName = resultArray.get(1).getToken();
                            } else {
                                mainName = resultArray.get(0).getToken();
                                suffixD = resultArray.get(1).getToken();
                            }

                            //3 N
                        } else if (null == knowledgeRepository.getStreetStrongRoot(resultArray.get(0).getToken())) {

                            // The first token is neither a direction nor a strong street root, as
                            // in "3 n", so it is the name and the second token is its suffix
                            // direction.
                            mainName = resultArray.get(0).getToken();
                            suffixD = resultArray.get(1).getToken();
                        } else {
                            // may be up st, need more research
                            prefixT = resultArray.get(0).getToken();
                            mainName = resultArray.get(1).getToken();
                        }
                    }
                    //e 4th main, 3 e main, or n 3th
                    else if ("DN".equals(knowledgeTag.getSignature())) {


                        //e 4th main

                        if (null == knowledgeRepository.getStreetStrongRoot(resultArray.get(0).getToken())) {
                            // A first token that is no strong street root is read as a prefix
                            // direction, as in "e 4th".
                            prefixD = resultArray.get(0).getToken();
                            mainName = resultArray.get(1).getToken();
                        } else {
                            // the first token is a strong street root word, so the second is the suffix type
                            mainName = resultArray.get(0).getToken();
                            suffixT = resultArray.get(1).getToken();
                        }
                    } else {
                        // No signature case applies, so the whole punctuation-stripped text
                        // becomes the main name with every other part empty.
                        mainName = without_punc;
                    }
                }
                // Every branch ends here, so article-word folding in constructStreet applies to
                // all signatures.
                return constructStreet(wholeStreetName, mainName, prefixD, prefixT, suffixD, suffixT);
            } catch (IllegalStateException e) {
                // Index and state errors from token access are printed without a stack trace, and
                // the method answers null so standardize can fall back to its other result.
                System.out.print(e);
                return null;
            } catch (IndexOutOfBoundsException e) {
                System.out.print(e);
                return null;
            } catch (Exception ex) {
                // Any other failure, such as a direction root lookup returning null, also yields
                // null, with its stack trace printed.
                ex.printStackTrace();
                return null;
            }
        }
        // no attached suffixes and a single word: the whole name is the main name
        return constructStreet(wholeStreetName, replaceMainName(lowerWholeStreet), prefixD, prefixT, suffixD, suffixT);
    }

    /**
     * Returns the longest alias of any attached container that ends the input, paired with that
     * container's root, or null when none matches.
     */
    private String[] getAttachedSuffix(String inputStreet) {
        // Starts with an empty alias so that the first match of length above zero is taken; an
        // empty alias can never win.
        String[] retAccessSuffix = {"", ""};

        for (RootAliasContainer rac : attachedAliasContainers) {
            for (Alias alias : rac.getAliasList()) {
                String streetTypeAttached = alias.getAliasName();
                // The strict greater-than keeps the first alias found among those of equal length,
                // so list order breaks ties.
                if (inputStreet.endsWith(streetTypeAttached.toLowerCase(Locale.ROOT)) && streetTypeAttached.length() > retAccessSuffix[1].length()) {
                    retAccessSuffix = new String[]{rac.getRoot(), streetTypeAttached.toLowerCase(Locale.ROOT)};
                }
            }
        }

        // An empty second element means no alias matched.
        if (retAccessSuffix[1].length() > 0) {
            return retAccessSuffix;
        }

        return null;
    }

    /**
     * Keeps the route-number standardizer's Street unless one of two checks points to a better
     * local split.
     */
    @Override
    protected Street standardize(String wholeStreetName, boolean ifCleanUp, KnowledgeTagResult knowledgeTag) {
        // Empty and blank names are rejected before any cleanup or lookup.
        if (StringUtils.isEmpty(wholeStreetName) || StringUtils.isBlank(wholeStreetName)) {
            return null;
        }
        String streetNameCleanedUp = wholeStreetName;
        // Without cleanup the name goes through as given; cleanUp itself falls back to the raw
        // name if cleaning empties it.
        if (ifCleanUp) {
            streetNameCleanedUp = cleanUp(wholeStreetName);
        }
        //form street from algo
        StandardizeObject standardizeObject = StandardizeObject.createInstance(null, streetNameCleanedUp, null, ifCleanUp);
        // The standardizer fills the object in place, and its normalized name is read back as a
        // Street on the next line.
        this.routeNumberStandardizer.standardize(standardizeObject);
        Street resultStreet = (Street) standardizeObject.getNormalizeName();
        //check whether the prefix street type is a confusing highway prefix
        if (resultStreet != null) {
            // Only a prefix street type matching a listed highway prefix triggers the checks
            // below; others fall through to the direction-body check.
            for (String confusedPrefix : confusingHighwayPrefix) {
                if (resultStreet.getPrefixStreetType().equalsIgnoreCase(confusedPrefix)) {
                    //if street like N Nebraska Ave or north nebraska ave
                    if (!resultStreet.getPrefixDirection().isEmpty() || !resultStreet.getSuffixDirection().isEmpty()) {
                        // A direction on either side shows the highway word really is the prefix
                        // type, as in "n nebraska ave".
                        return resultStreet;
                    } else {
                        //if a word is the prefix itself or a number, keep the standardized street
                        String[] streetNameSingleWords = streetNameCleanedUp.split(" ");
                        // If any word is the prefix word itself or is numeric, the standardizer's
                        // reading is kept without trying the local split.
                        for (String single_word : streetNameSingleWords) {
                            if (single_word.equalsIgnoreCase(confusedPrefix)) {
                                return resultStreet;
                            }

                            if (StringUtils.isNumeric(single_word)) {
                                return resultStreet;
                            }
                        }

                        // The local split is taken only if it yields a prefix type or prefix
                        // direction; otherwise the loop goes on and the standardizer's result can
                        // still be returned.
                        Street localRestultStreet = standardizeLocalStreetName(streetNameCleanedUp, knowledgeTag);
                        if (localRestultStreet != null && (!localRestultStreet.getPrefixStreetType().isEmpty() || !localRestultStreet.getPrefixDirection().isEmpty())) {
                            return localRestultStreet;

                        }
                    }
                }
            }

            // A body that is itself a direction may mean the standardizer took a direction word as
            // the name, so the local split gets a chance.
            if (knowledgeRepository.getDirectionRoot(resultStreet.getBody()) != null) {
                Street localRestultStreet = standardizeLocalStreetName(streetNameCleanedUp, knowledgeTag);
                // The local result wins only if it has no direction at all and its prefix or
                // suffix type is a strong street root; otherwise the standardizer's Street stands.
                if (localRestultStreet != null && localRestultStreet.getPrefixDirection().isEmpty() && localRestultStreet.getSuffixDirection().isEmpty() &&
                        (knowledgeRepository.getStreetStrongRoot(localRestultStreet.getSuffixStreetType()) != null || knowledgeRepository.getStreetStrongRoot(localRestultStreet.getPrefixStreetType()) != null)) {

                    return localRestultStreet;

                }
            }

            return resultStreet;
        }
        // When the route-number standardizer gives no Street, the local split is the only answer,
        // and it may be null.
        return standardizeLocalStreetName(streetNameCleanedUp, knowledgeTag);
    }

    /**
     * When the main name is an article word, one suffix part is moved into the main name so it
     * does not stand alone.
     */
    public Street constructStreet(String wholeStreetName, String mainName, String prefixDirection,
                                  String prefixType, String suffixDirection, String suffixType) {
        // Only article-word main names are changed; other names pass straight to the Street
        // constructor.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), mainName)) {
            if (!StringUtils.isEmpty(suffixType) && StringUtils.isEmpty(suffixDirection)) {
                mainName = mainName + " " + suffixType;
                suffixType = "";
            } else if (!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixType)) {
                mainName = mainName + " " + suffixDirection;
                suffixDirection = "";
            } else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixType)) {
                // With both suffixes present, the one appearing earlier in the whole name joins
                // the main name; for main "the", suffix type "st" and suffix direction "n" in "the
                // st n", "st" sits at 4 and "n" at 7, so the main name becomes "the st" and "n"
                // stays the suffix direction.
                if (wholeStreetName.lastIndexOf(suffixType) < wholeStreetName.lastIndexOf(suffixDirection)) {
                    mainName = mainName + " " + suffixType;
                    suffixType = "";
                } else {
                    mainName = mainName + " " + suffixDirection;
                    suffixDirection = "";
                }
            }
        }

        return new Street(wholeStreetName, mainName, prefixDirection, prefixType, suffixDirection, suffixType, "", false);
    }

    /**
     * Cleans up the street name, keeping the input when the result is empty.
     *
     * @param str input street name
     * @return clean street name
     */
    private String cleanUp(String str) {
        // An empty cleaned result falls back to the original text, so cleanup never turns a
        // non-blank name into an empty one.
        String cleanedUp = StringHelper.cleanUp(str);
        if (cleanedUp.isEmpty()) {
            return str;
        }
        return cleanedUp;
    }
}
