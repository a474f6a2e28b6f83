/*
 * Static predicates that classify one address token for a country by looking up its lowercased
 * form in that country's KnowledgeRepository: street prefix, suffix and strong roots, direction
 * roots and numeric-word roots. Each overload taking an index reads termContext.tokens, returns
 * false when the index is past the end, and otherwise delegates to the string form. isStreetType
 * alone applies the per-country exception sets. isPrefixStreetTypeContext also consults
 * CollisionIdentifer and the admin-confidence check. isStreetEnding tests the end of a whole name
 * rather than a single token.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.TaggingContextualHelper;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StreetTypeIdentifier
{
    /**
     * Words listed here are never street types for isStreetType, even when the repository has a
     * root for them; the prefix- and suffix-only checks do not read this map, so
     * isPrefixStreetType(US, "forest") can still be true.
     */
    private static Map<ACCountry, Set<String>> streetTypeExceptionByCountry = new HashMap<ACCountry, Set<String>>();
    
    /**
     * Endings compared literally against the end of a name, only for the country parsed from TWN
     * and before any repository suffix is tried.
     */
    private static List<String> TWN_SPECIAL_ENDING = Arrays.asList("线", "路", "巷", "弄", "段", "衖", "号");
    
    static
    {
        streetTypeExceptionByCountry.put(ACCountry.US, new HashSet<String>(Arrays.asList("forest")));
        streetTypeExceptionByCountry.put(ACCountry.FRANCE, new HashSet<String>(Arrays.asList("fr", "croix")));
        streetTypeExceptionByCountry.put(ACCountry.FINLAND, new HashSet<String>(Arrays.asList("vanda")));
        streetTypeExceptionByCountry.put(ACCountry.ISRAEL,new HashSet<String>(Arrays.asList("sderot")));
        
    }
    
    /**
     * Returns false for a null or US country and for an index past the tokens; otherwise the
     * result starts from the prefix-root lookup of the lowercased token and, for words in the
     * collision list, is replaced by the confidence test below.
     */
    public static boolean isPrefixStreetTypeContext(ACCountry country, int index, ExtendAdminCandidateGenerator.TermContext termContext, ExtendAdminCandidateGenerator.IdentifyContext identifyContext)
    {
        if (country == null||country==ACCountry.US)
        {
            return false;
        }
        
        boolean isPrefixStreetTypeContext = false;
        if(index <termContext.tokens.size())
        {
            String term = termContext.tokens.get(index).term;
            isPrefixStreetTypeContext = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name()).getStreetPrefixRoot(term.toLowerCase()) != null;
            // A street type that collides with an admin name only counts when the admin candidate is not confident
            if(isPrefixStreetTypeContext && CollisionIdentifer.isStreetTypeCollisonWithAdmin(country, term))
            {
                isPrefixStreetTypeContext = !TaggingContextualHelper.isSniffedAdminCandidateConfident(identifyContext);
            }
        }
        
        return isPrefixStreetTypeContext;
    }
    
    /**
     * True when the token is one of PrepositionIdentifier's Xmarks for the country but is not
     * itself a preposition; the country is passed through without a null check.
     */
    public static boolean isXStreet(ACCountry country, int index, ExtendAdminCandidateGenerator.TermContext termContext)
    {
        if(index <termContext.tokens.size())
        {
            return PrepositionIdentifier.isXmarks(country, termContext.tokens.get(index).term)&&!PrepositionIdentifier.isPreposition(country, termContext.tokens.get(index).term);
        }
        return false;
    }

    /**
     * This index form accepts only an all-digit token and never consults DoorNumberIdentifier,
     * unlike the string overload, so a token such as 12a is false here.
     */
    public static boolean isDoorNumber(ACCountry country,int index, ExtendAdminCandidateGenerator.TermContext termContext)
    {
        if(country==null)
            return false;
        if(index <termContext.tokens.size())
        {
            if(StringUtils.isNumeric(termContext.tokens.get(index).term))
                return true;
        }
        return false;
    }
    
    /**
     * The digit test runs before the country check, so 42 is a door number even with a null
     * country; any other term needs a country and goes to DoorNumberIdentifier.
     */
    public static boolean isDoorNumber(ACCountry country, String term)
    {
        if (StringUtils.isNumeric(term))
        {
            return true;
        }
        if (country != null)
        {
            return DoorNumberIdentifier.isDoorNumber(term, country);
        }
        return false;
    }
    
    public static boolean isStreetType(ACCountry country, int index, ExtendAdminCandidateGenerator.TermContext termContext)
    {
        if(index <termContext.tokens.size())
        {
            return isStreetType(country, termContext.tokens.get(index).term);
        }
        return false;
    }
    
    /**
     * The exception check runs first, so FRANCE with Croix lowercases to croix and returns false
     * before any lookup; otherwise prefix, suffix and strong roots are tried in that order, and
     * the first non-null root gives true.
     */
    public static boolean isStreetType(ACCountry country,String term)
    {
        if (country == null)
        {
            return false;
        }
        
        if (streetTypeExceptionByCountry.containsKey(country) && streetTypeExceptionByCountry.get(country).contains(term.toLowerCase()))
        {
            return false;
        }
        
        String normalizedTerm = term.toLowerCase();
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getStreetPrefixRoot(normalizedTerm) != null)
        {
            return true;
        }
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getStreetSuffixRoot(normalizedTerm) != null)
        {
            return true;
        }
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getStreetStrongRoot(normalizedTerm) != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Prefix-root lookup only, without the exception sets that isStreetType applies.
     */
    public static boolean isPrefixStreetType(ACCountry country,String term)
    {
        if (country == null)
        {
            return false;
        }
        String normalizedTerm = term.toLowerCase();
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getStreetPrefixRoot(normalizedTerm) != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Suffix-root lookup only; like the prefix check, it ignores the exception sets.
     */
    public static boolean isSuffixStreetType(ACCountry country,String term)
    {
        if (country == null)
        {
            return false;
        }
        String normalizedTerm = term.toLowerCase();
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getStreetSuffixRoot(normalizedTerm) != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when the lowercased term has a direction root in the country's repository.
     */
    public static boolean isDirection(ACCountry country,String term)
    {
        if (country == null)
        {
            return false;
        }
        String normalizedTerm = term.toLowerCase();
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getDirectionRoot(normalizedTerm) != null)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isDirection(ACCountry country, int index, ExtendAdminCandidateGenerator.TermContext termContext)
    {
        if(index <termContext.tokens.size())
        {
            return isDirection(country, termContext.tokens.get(index).term);
        }
        return false;
    }
    
    /**
     * True when the lowercased term has a numeric-word root in the country's repository.
     */
    public static boolean isOrdinal(ACCountry country,String term)
    {
        if (country == null)
        {
            return false;
        }
        String normalizedTerm = term.toLowerCase();
        if (KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name())
                .getNumericWordRoot(normalizedTerm) != null)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isOrdinal(ACCountry country, int index, ExtendAdminCandidateGenerator.TermContext termContext)
    {
        if(index <termContext.tokens.size())
        {
            return isOrdinal(country, termContext.tokens.get(index).term);
        }
        return false;
    }

    /**
     * For TWN, the name is first tested against the fixed endings, so 中山路 ends with 路 and returns
     * true. After that, every suffix alias in the repository is tried. The comparison uses the
     * name as given, not lowercased, so the case of an alias must match.
     */
    public static boolean isStreetEnding(ACCountry country, String streetName)
    {
        if(country == null || StringUtils.isEmpty(streetName))
            return false;
        if (country == ACCountry.parse("TWN"))
        {
            for (String ending : TWN_SPECIAL_ENDING)
            {
                if (streetName.endsWith(ending))
                {
                    return true;
                }
            }
        }
        KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        // A country without a repository falls through to false once the TWN endings have been
        // tried.
        if (repo != null)
        {
            List<RootAliasContainer> rootAliasContainers = repo.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(rootAliasContainers))
            {
                for (RootAliasContainer rootAliasContainer : rootAliasContainers)
                {
                    if (rootAliasContainer == null)
                    {
                        continue;
                    }
                    List<Alias> aliasList = rootAliasContainer.getAliasList();
                    if (CollectionUtils.isEmpty(aliasList))
                    {
                        continue;
                    }
                    for (Alias alias : aliasList)
                    {
                        String key = alias.getAliasName();
                        // Every string ends with the empty string, so an empty alias would match
                        // any name; such keys are skipped.
                        if (StringUtils.isNotEmpty(key))
                        {
                            if (streetName.endsWith(key))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
}
