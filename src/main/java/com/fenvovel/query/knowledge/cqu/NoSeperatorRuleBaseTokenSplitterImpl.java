/*
 * Splits a query with no separators into candidate parts for street-door, cross-street and
 * street-brand forms by calling StreetSpliterUtil, then prunes the candidates with checks from the
 * role identifier. The constructor loads the cross-street marks and the street suffix and prefix
 * aliases once for its country and language, and the cross-street and street-brand splits pass
 * them to the splitter. Each split method removes rejected candidates from the list it got back
 * and returns that same list. An IOException during the checks drops the candidate being checked
 * and every candidate after it.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.util.StreetSpliterUtil;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class NoSeperatorRuleBaseTokenSplitterImpl  implements IRuleBaseTokenSplitter {
    private ACCountry acCountry;
    private ACLanguage acLanguage;
    
    /**
     * Filled once in the constructor and shared by splitXStreet and splitStreetBrand.
     */
    private List<String> xmarkList;
    private List<String> streetSuffixTypeList = new ArrayList<String>();
    private List<String> streetPrefixTypeList = new ArrayList<String>();
    
    /**
     * Applied to the input after lowercasing with Locale.ROOT, so upper-case letters count the
     * same as lower-case ones.
     */
    private static final Pattern NUMBER_CHAR_PATTERN = Pattern.compile("^[a-z|0-9]+$");
    
    public NoSeperatorRuleBaseTokenSplitterImpl(ACCountry acCountry, ACLanguage acLanguage) {
        this.acCountry = acCountry;
        this.acLanguage = acLanguage;
        // acCountry and acLanguage must be assigned before the two loaders below, because both
        // read them to pick the knowledge repository.
        xmarkList = DictBasedQueryDetectUtil.getXmarkList();
        streetSuffixTypeList = getStreetSuffixTypeList();
        streetPrefixTypeList = getStreetPrefixTypeList();
    }
    
    /**
     * Gathers the alias names of every suffix container in the repository for this country's ISO3
     * name and language. The LinkedHashSet drops repeated names while keeping first-seen order,
     * and empty names are skipped. An empty list is returned when the repository has no suffix
     * containers.
     */
    private List<String> getStreetSuffixTypeList() {
        List<String> typeList = new ArrayList<String>();
        Set<String> typeSet = new LinkedHashSet<String>();
        List<RootAliasContainer> suffixContainerList = KnowledgeRepositoryFactory.getKnowledgeRepository(this.acCountry.getIso3Name(), this.acLanguage.getLanguage()).getStreetSuffixList();
        
        if (CollectionUtils.isNotEmpty(suffixContainerList)) {
            for (RootAliasContainer container : suffixContainerList) {
                List<Alias> aliasList = container.getAliasList();
                for (Alias alias : aliasList) {
                    if (StringUtils.isNotEmpty(alias.getAliasName())) {
                        typeSet.add(alias.getAliasName());
                    }
                }
            }
            
            typeList = new ArrayList<String>(typeSet);
        }
        
        return typeList;
    }

    /**
     * Same collection as the suffix loader, run over the repository's street prefix containers.
     */
    private List<String> getStreetPrefixTypeList() {
        List<String> typeList = new ArrayList<String>();
        Set<String> typeSet = new LinkedHashSet<String>();
        List<RootAliasContainer> prefixContainerList = KnowledgeRepositoryFactory.getKnowledgeRepository(this.acCountry.getIso3Name(), this.acLanguage.getLanguage()).getStreetPrefixList();
        
        if (CollectionUtils.isNotEmpty(prefixContainerList)) {
            for (RootAliasContainer container : prefixContainerList) {
                List<Alias> aliasList = container.getAliasList();
                for (Alias alias : aliasList) {
                    if (StringUtils.isNotEmpty(alias.getAliasName())) {
                        typeSet.add(alias.getAliasName());
                    }
                }
            }
            
            typeList = new ArrayList<String>(typeSet);
        }
        
        return typeList;
    }
    
    @Override
    public List<String[]> splitStreetDoor(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context) {
        List<String[]> result = StreetSpliterUtil.splitStreetDoor(query, context.getLocale(), context.getCurrentCountry());
        // Keeps a candidate only when its first part is an exact street token for the context's
        // index areas.
        if (CollectionUtils.isNotEmpty(result)) {
            Iterator<String[]> it = result.iterator();
            try {
                while (it.hasNext()) {
                    String[] streetDoorPattern = it.next();
                    if (identifier.isStreetExactToken(streetDoorPattern[0].toString(), context.getIndexAreaList()) == false) {
                        it.remove();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a lookup failure, the current candidate and all unchecked ones are dropped,
                // while candidates already checked stay in the result.
                removeCurrentAndRest(it);
            }
        }
        
        return result;
    }

    @Override
    public List<String[]> splitXStreet(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context) {
        List<String[]> result = StreetSpliterUtil.splitXStreet(query, xmarkList, streetSuffixTypeList, streetPrefixTypeList);
        // Pairs in which exactly one part consists of letters and digits are dropped before the
        // identifier checks run.
        filterOutInvalidCandidates(result, context);
        if (CollectionUtils.isNotEmpty(result)) {
            Iterator<String[]> it = result.iterator();
            try {
                while (it.hasNext()) {
                    String[] streetPattern = it.next();
                    
                    // token split pattern: streetSuffix token + streetPrefixToken
                    if (identifier.isStreetPrefixToken(streetPattern[0], context.getIndexAreaList())
                            == false) {
                        // A pair is dropped only when its first part is not a street prefix token
                        // but its second part is. For parts A and B where only B is a prefix
                        // token, [A, B] is removed, while [B, A] stays, as does a pair in which
                        // both parts are prefix tokens.
                        if (identifier.isStreetPrefixToken(streetPattern[1], context.getIndexAreaList()) == true) {
                            it.remove();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                removeCurrentAndRest(it);
            }
        }
        
        return result;
    }

    @Override
    public List<String[]> splitStreetBrand(String query, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context) {
        List<String[]> result = StreetSpliterUtil.splitStreetBrand(query, xmarkList, streetSuffixTypeList, streetPrefixTypeList);
        filterOutInvalidCandidates(result, context);
        if (CollectionUtils.isNotEmpty(result)) {
            Iterator<String[]> it = result.iterator();
            try {
                while (it.hasNext()) {
                    String[] streetBrandPattern = it.next();
                    
                    // token split pattern: streetToken + category token
                    if (identifier.isStreetExactToken(streetBrandPattern[0], context.getIndexAreaList())
                            == false) {
                        // Dropped only when the first part is not an exact street token and the
                        // second part is a category or place prefix. A known street in the first
                        // part always keeps the pair.
                        if (isPrefixBrand(streetBrandPattern[1], identifier, context) == true) {
                            it.remove();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                removeCurrentAndRest(it);
            }
        }
        
        return result;
    }
    
    /**
     * Removes the element last returned by the iterator and every element after it.
     */
    private static void removeCurrentAndRest(Iterator<?> it) {
        // Needs next() to have been called without a removal since. This holds in the catch
        // blocks, because each exception comes from checking the element just returned.
        it.remove();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /**
     * Each candidate must hold at least two parts. XOR removes a pair when exactly one part passes
     * the letters-and-digits check: ["main", "st"] stays, and so does a pair in which both parts
     * fail, but ["main", "大街"] is removed.
     */
    private void filterOutInvalidCandidates(List<String[]> result, QueryIdentifierContext context) {
        if (CollectionUtils.isNotEmpty(result)) {
            Iterator<String[]> it = result.iterator();

            while (it.hasNext()) {
                String[] split = it.next();
                // only one token is made of letters and digits
                if (isCharOrNumber(split[0]) ^ isCharOrNumber(split[1])) {
                    it.remove();
                }
            }
        }
    }
    
    private boolean isCharOrNumber(String input) {
        // Null or empty input never matches, so an empty part counts as failing the check in the
        // XOR above.
        if (StringUtils.isEmpty(input)) {
            return false;
        }
        return NUMBER_CHAR_PATTERN.matcher(StringUtils.lowerCase(input, Locale.ROOT)).matches();
    }
    
    private boolean isPrefixBrand(String input, UnifiedSearchTermRoleIdentifier identifier, QueryIdentifierContext context) {
        try {
            // Builds a standalone term whose two text arguments both hold the input and whose four
            // numeric arguments are -1, used only for the prefix checks.
            UnifiedSearchTerm ust = new UnifiedSearchTerm(input, input, -1, -1, -1, -1);
            boolean isCategoryPrefix = identifier.isCategoryPrefixToken(ust, context.getSearchLangs());
            boolean isBrandPrefix = identifier.isPlacePrefixToken(ust, context);
            return isCategoryPrefix || isBrandPrefix;
        } catch (IOException e) {
            // An IOException from either lookup makes the method return false, so the pair is
            // kept.
            e.printStackTrace();
            return false;
        }
    }

}
