/*
 * Turns a US street string into a Street with body, prefix and suffix direction, and prefix and
 * suffix type. standardize first asks the route-number standardizer. Its result is used unless a
 * confusing highway prefix or a body that is itself a direction points to an ordinary local
 * street, in which case standardizeLocalStreetName is tried instead. That method gives roles to
 * the tags from the tag result's signature and uses the repository's direction roots and strong
 * street roots to settle ambiguous cases. constructStreet then folds one suffix back into the body
 * when the body is an article word.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * US Street Tagger
 */
public class USStreetTagger extends AbstractStreetTagger {

    // ----------------------------------- PRIVATE VARIABLES -----------------------------------
    private String[] confusingHighwayPrefix = new String[] { "nebraska" };
    /**
     * Street suffix containers flagged as attached, meaning they can end a word with no space; the
     * list is empty when the repository has none.
     */
    private List<RootAliasContainer> attachedAliasContainers;
    protected Locale locale = null;

    // ----------------------------------- CONSTRUCTORS -----------------------------------

    USStreetTagger(KnowledgeRepository knowledgeRepository, ComponentStandardizer routeNumberStandardizer, String query,
            boolean doCleanUp) {
        super(knowledgeRepository, routeNumberStandardizer, query, doCleanUp);

        List<RootAliasContainer> tmpAttachedAliasContainers = new LinkedList<RootAliasContainer>();
        // Only containers flagged as attached are kept; getAttachedSuffix matches their aliases at
        // the end of the string.
        List<RootAliasContainer> rootAliasContainers = knowledgeRepository.getStreetSuffixList();
        if (CollectionUtils.isNotEmpty(rootAliasContainers)) {
            for (RootAliasContainer container : rootAliasContainers) {
                if (container.isAttached()) {
                    tmpAttachedAliasContainers.add(container);
                }
            }
        }

        attachedAliasContainers = tmpAttachedAliasContainers;
    }

    // ----------------------------------- PRIVATE METHODS -----------------------------------

    /**
     * Splits the street into body, directions and types according to the signature of the tag result.
     */
    private Street standardizeLocalStreetName(String original, KnowledgeTagResult tagResult) {

        String lowerCase = original.toLowerCase();
        // Empty or blank input yields null.
        if (StringUtils.isEmpty(lowerCase) || StringUtils.isBlank(lowerCase)) return null;

        String body = "";
        String preDir = "";
        String sufDir = "";
        String preType = "";
        String sufType = "";

        // With no attached suffixes and a single word containing no space or hyphen, the signature
        // is ignored and the whole lowercase string goes through replaceMainName as the body.
        if (CollectionUtils.isEmpty(attachedAliasContainers) && !StringUtils.containsAny(lowerCase, " -")) {
            body = replaceMainName(lowerCase);
            return constructStreet(original, body, preDir, preType, sufDir, sufType);
        }

        // Punctuation is removed before the attached-suffix and fallback branches below use
        // lowerCase.
        lowerCase = StringHelper.removeConditionPunctuation(lowerCase);
        List<KnowledgeTag> tagList = tagResult.getResult();
        String[] rootAlias = null;
        try
        {
            // In these branches D is a direction, P a prefix type, N the body and S a suffix type,
            // so DPND maps tags 0 to 3 to prefix direction, prefix type, body and suffix
            // direction.
            if ("DPND".equals(tagResult.getSignature()))
            {
                preDir = tagList.get(0).getToken();
                preType = tagList.get(1).getToken();
                body = tagList.get(2).getToken();
                sufDir = tagList.get(3).getToken();
            } else if ("DNSD".equals(tagResult.getSignature()))
            {
                preDir = tagList.get(0).getToken();
                body = tagList.get(1).getToken();
                sufType = tagList.get(2).getToken();
                sufDir = tagList.get(3).getToken();
            } else if ("DNDS".equals(tagResult.getSignature()))
            {
                // In DNDS both middle tokens may be directions; if their roots join into another
                // direction root (e.g. roots "n" and "w", where "nw" is itself a root), the joined
                // root becomes the body and there is no suffix direction.
                RootAliasContainer stdBody = knowledgeRepository.getDirectionRoot(tagList.get(1).getToken());
                RootAliasContainer stdSufDir = knowledgeRepository.getDirectionRoot(tagList.get(2).getToken());
                if (stdBody != null && stdSufDir != null)
                {
                    String combinedDirection = stdBody.getRoot() + stdSufDir.getRoot();
                    // The joined form is not a known direction, so the third token stays a suffix
                    // direction.
                    if (knowledgeRepository.getDirectionRoot(combinedDirection) == null)
                    {
                        preDir = tagList.get(0).getToken();
                        body = tagList.get(1).getToken();
                        sufType = tagList.get(3).getToken();
                        sufDir = tagList.get(2).getToken();
                    } else
                    {
                        preDir = tagList.get(0).getToken();
                        body = combinedDirection;
                        sufType = tagList.get(3).getToken();
                    }
                } else
                {
                    // If either middle token has no direction root, the tags keep their positional
                    // roles.
                    preDir = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                    sufType = tagList.get(3).getToken();
                    sufDir = tagList.get(2).getToken();
                }
            } else if ("DPN".equals(tagResult.getSignature()))
            {
                preDir = tagList.get(0).getToken();
                preType = tagList.get(1).getToken();
                body = tagList.get(2).getToken();
            } else if ("PND".equals(tagResult.getSignature()))
            {
                preType = tagList.get(0).getToken();
                body = tagList.get(1).getToken();
                sufDir = tagList.get(2).getToken();
            } else if ("NSD".equals(tagResult.getSignature()))
            {
                body = tagList.get(0).getToken();
                sufType = tagList.get(1).getToken();
                sufDir = tagList.get(2).getToken();
            } else if ("DNS".equals(tagResult.getSignature()))
            {
                // If the second token is a direction and the two tokens joined with no space form
                // a direction root, that root becomes the body and there is no prefix direction;
                // otherwise the first token is a prefix direction.
                if (knowledgeRepository.getDirectionRoot(tagList.get(1).getToken()) != null
                        && knowledgeRepository.getDirectionRoot(tagList.get(0).getToken() + tagList.get(1).getToken()) != null)
                {
                    body = knowledgeRepository.getDirectionRoot(tagList.get(0).getToken() + tagList.get(1).getToken())
                            .getRoot();
                    sufType = tagList.get(2).getToken();
                } else
                {
                    preDir = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                    sufType = tagList.get(2).getToken();
                }
            } else if ("PNS".equals(tagResult.getSignature()))
            {
                // A strong street root in front makes it the prefix type, with the last two tokens
                // as the body; otherwise the first two tokens form the body and the last is the
                // suffix type.
                if (knowledgeRepository.getStreetStrongRoot(tagList.get(0).getToken()) != null)
                {
                    preType = tagList.get(0).getToken();
                    body = tagList.get(1).getToken() + " " + tagList.get(2).getToken();
                } else
                {
                    body = tagList.get(0).getToken() + " " + tagList.get(1).getToken();
                    sufType = tagList.get(2).getToken();
                }
            } else if ("DND".equals(tagResult.getSignature()))
            {
                preDir = tagList.get(0).getToken();
                body = tagList.get(1).getToken();
                sufDir = tagList.get(2).getToken();
            } else if ("NDS".equals(tagResult.getSignature()))
            {
                body = tagList.get(0).getToken();
                sufDir = tagList.get(1).getToken();
                sufType = tagList.get(2).getToken();
            } else if ("PN".equals(tagResult.getSignature()))
            {
                // For PN the roles are settled by lookups. If the second token is a direction, the
                // first is the body unless it is a strong street root, in which case it is the
                // prefix type. If instead the second token is a strong street root, it is the
                // suffix type. Otherwise the tokens are prefix type and body.
                if (knowledgeRepository.getDirectionRoot(tagList.get(1).getToken()) != null)
                {
                    if (knowledgeRepository.getStreetStrongRoot(tagList.get(0).getToken()) == null)
                    {
                        body = tagList.get(0).getToken();
                        sufDir = tagList.get(1).getToken();
                    } else
                    {
                        preType = tagList.get(0).getToken();
                        body = tagList.get(1).getToken();
                    }
                } else if (knowledgeRepository.getStreetStrongRoot(tagList.get(1).getToken()) != null)
                {
                    body = tagList.get(0).getToken();
                    sufType = tagList.get(1).getToken();
                } else
                {
                    preType = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                }
            } else if ("NS".equals(tagResult.getSignature()))
            {
                body = tagList.get(0).getToken();
                sufType = tagList.get(1).getToken();
            } else if (CollectionUtils.isNotEmpty(attachedAliasContainers)
                    && (rootAlias = getAttachedSuffix(lowerCase)) != null)
            {
                // Reached for any signature not matched above, including ND and DN, when the whole
                // string ends with an attached alias; for example, with alias "weg", "birkenweg"
                // gives body "birken". The suffix type is set to the alias text, not its root.
                sufType = rootAlias[1];
                body = lowerCase.substring(0, lowerCase.length() - rootAlias[1].length());
            } else if ("ND".equals(tagResult.getSignature()))
            {
                // When the first token is a direction, a token spelled as its own root is treated
                // as the body; if neither is, the first token is the body and the second is the
                // suffix direction.
                if (knowledgeRepository.getDirectionRoot(tagList.get(0).getToken()) != null)
                {
                    String std1 = knowledgeRepository.getDirectionRoot(tagList.get(0).getToken()).getRoot();
                    String std2 = knowledgeRepository.getDirectionRoot(tagList.get(1).getToken()).getRoot();
                    if (std1.equals(tagList.get(0).getToken()))
                    {
                        body = tagList.get(0).getToken();
                        sufDir = tagList.get(1).getToken();
                    } else if (std2.equals(tagList.get(1).getToken()))
                    {
                        preDir = tagList.get(0).getToken();
                        body = tagList.get(1).getToken();
                    } else
                    {
                        body = tagList.get(0).getToken();
                        sufDir = tagList.get(1).getToken();
                    }
                } else
                {
                    // When the first token is not a direction, a strong street root there makes it
                    // the prefix type; otherwise it is the body followed by a suffix direction.
                    if (knowledgeRepository.getStreetStrongRoot(tagList.get(0).getToken()) == null)
                    {
                        body = tagList.get(0).getToken();
                        sufDir = tagList.get(1).getToken();
                    } else
                    {
                        preType = tagList.get(0).getToken();
                        body = tagList.get(1).getToken();
                    }
                }

            } else if ("DN".equals(tagResult.getSignature()))
            {
                // A first token that is not a strong street root is read as a prefix direction;
                // otherwise it is the body and the second token is the suffix type.
                if (knowledgeRepository.getStreetStrongRoot(tagList.get(0).getToken()) == null)
                {
                    preDir = tagList.get(0).getToken();
                    body = tagList.get(1).getToken();
                } else
                {
                    body = tagList.get(0).getToken();
                    sufType = tagList.get(1).getToken();
                }
            } else
            {
                // Any other signature keeps the whole cleaned lowercase string as the body.
                body = lowerCase;
            }

            return constructStreet(original, body, preDir, preType, sufDir, sufType);

        } catch (IllegalStateException e)
        {
            // Any exception while reading tags or building the street is printed, and the method
            // returns null.
            System.out.print(e);
        } catch (IndexOutOfBoundsException e)
        {
            System.out.print(e);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {root, lowercase alias} for the longest alias of any attached container that ends
     * the string, or null if none does; on equal lengths the first one found is kept, e.g. "xnave"
     * with aliases "ave" and "nave" picks "nave".
     */
    private String[] getAttachedSuffix(String lowerCase) {
        String[] returnArr = { "", "" };
        Iterator<RootAliasContainer> itr = attachedAliasContainers.iterator();
        while (itr.hasNext()) {
            RootAliasContainer rac = itr.next();
            List<Alias> aliasList = rac.getAliasList();
            Iterator<Alias> aliasItr = aliasList.iterator();
            while (aliasItr.hasNext()) {
                Alias alias = aliasItr.next();
                String aliasName = alias.getAliasName();
                if (lowerCase.endsWith(aliasName.toLowerCase()))
                {
                    if (aliasName.length() > returnArr[1].length()) returnArr = new String[] { rac.getRoot(),
                            aliasName.toLowerCase() };
                }
            }
        }
        if (returnArr[1].length() > 0) return returnArr;
        return null;
    }

    @Override
    protected Street standardize(String strStreet, boolean doCleanup, KnowledgeTagResult tagResult) {
        // Empty or blank input yields null before any standardizer runs.
        if (StringUtils.isEmpty(strStreet) || StringUtils.isBlank(strStreet)) return null;

        String originalStreet = strStreet;
        if (doCleanup)
        {
            // cleanUp falls back to the raw string when cleaning leaves it empty.
            originalStreet = cleanUp(strStreet);
        }

        // The route-number path is tried first; a null result sends the string straight to the
        // local parse at the end.
        Street routeNumberStreet = (Street) routeNumberStandardizer.standardize(originalStreet, doCleanup);
        if (routeNumberStreet != null)
        {
            for (String confusion : confusingHighwayPrefix) {
                // For a confusing prefix, the route result is kept if it has either direction, or
                // if any space-separated token equals the confusing word or is numeric. Otherwise
                // the local parse is used only when it has a prefix type or prefix direction; if
                // not, the remaining checks still run.
                if (routeNumberStreet.getPrefixStreetType().equalsIgnoreCase(confusion))
                {
                    if (!routeNumberStreet.getPrefixDirection().isEmpty()
                            || !routeNumberStreet.getSuffixDirection().isEmpty()) return routeNumberStreet;
                    String[] tokens = originalStreet.split(" ");
                    for (String token : tokens) {
                        if (token.equalsIgnoreCase(confusion)) return routeNumberStreet;

                        if (StringUtils.isNumeric(token)) return routeNumberStreet;

                    }

                    Street local = standardizeLocalStreetName(originalStreet, tagResult);
                    if (local != null && (!local.getPrefixStreetType().isEmpty() || !local.getPrefixDirection().isEmpty())) return local;
                }
            }
            // A route result whose body is a direction word gives way to a local parse that has no
            // directions and whose prefix or suffix type is a strong street root.
            if (knowledgeRepository.getDirectionRoot(routeNumberStreet.getBody()) != null)
            {
                Street local = standardizeLocalStreetName(originalStreet, tagResult);
                if (local != null && local.getPrefixDirection().isEmpty()
                        && local.getSuffixDirection().isEmpty()
                        && (knowledgeRepository.getStreetStrongRoot(local.getSuffixStreetType()) != null || knowledgeRepository
                                .getStreetStrongRoot(local.getPrefixStreetType()) != null))

                    return local;
            }
            // In every other case the route-number result stands.
            return routeNumberStreet;
        }
        return standardizeLocalStreetName(originalStreet, tagResult);
    }

    public Street constructStreet(String origin, String body, String preDir, String preType, String sufDir,
            String sufType) {
        // When the body is an article word, one suffix is moved into the body so it is not left
        // alone; with only a type or only a direction, that one is moved.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), body))
        {
            if (!StringUtils.isEmpty(sufType) && StringUtils.isEmpty(sufDir))
            {
                body = body + " " + sufType;
                sufType = "";
            } else if (!StringUtils.isEmpty(sufDir) && StringUtils.isEmpty(sufType))
            {
                body = body + " " + sufDir;
                sufDir = "";
            } else if (!StringUtils.isEmpty(sufDir) && !StringUtils.isEmpty(sufType))
            {
                // With both suffixes present, the one whose last occurrence in origin comes first
                // is joined to the body, e.g. type at index 4 and direction at index 9 moves the
                // type.
                int indexOfType = origin.lastIndexOf(sufType);
                int indexOfDirect = origin.lastIndexOf(sufDir);
                if (indexOfType < indexOfDirect)
                {
                    body = body + " " + sufType;
                    sufType = "";
                } else
                {
                    body = body + " " + sufDir;
                    sufDir = "";
                }

            }
        }

        return new Street(origin, body, preDir, preType, sufDir, sufType, "", false);
    }

    /**
     * Uses the cleaned string unless cleaning empties it, in which case the input is returned
     * unchanged.
     */
    private String cleanUp(String str) {
        String strLine = StringHelper.cleanUp(str);
        if (strLine.isEmpty()) return str;

        return strLine;
    }
}
