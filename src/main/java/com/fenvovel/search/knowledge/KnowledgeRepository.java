package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.List;

/**
 * Repository that holds knowledge data loaded from knowledge resource files,
 * <code>KnowledgeRepository</code> instance is usually bound to one specific
 * language.
 * 
 * 
 * @see com.fenvovel.search.knowledge.KnowledgeRepositoryFactory
 */
public interface KnowledgeRepository {

    /**
     * Each list getter exposes the loaded containers of one knowledge type. The getter names do
     * not always match the KnowledgeType constants: getCommonAbbrList holds ABBR_COMMON, and the
     * highway and street getters drop the _TYPE suffix.
     */
    public List<RootAliasContainer> getDirectionList();

    public List<RootAliasContainer> getPrepositionList();

    public List<RootAliasContainer> getCommonAbbrList();

    public List<RootAliasContainer> getCityAliasList();

    public List<RootAliasContainer> getCityPrefixList();

    public List<RootAliasContainer> getCitySuffixList();

    public List<RootAliasContainer> getFullCommonList();

    public List<RootAliasContainer> getHighwayPrefixAsSuffixList();

    public List<RootAliasContainer> getHighwayPrefixList();

    public List<RootAliasContainer> getHighwaySuffixList();

    public List<RootAliasContainer> getNumericWordList();

    public List<RootAliasContainer> getStateAliasList();

    public List<RootAliasContainer> getStreetPrefixList();

    public List<RootAliasContainer> getStreetStrongList();

    public List<RootAliasContainer> getStreetSuffixList();

    public List<RootAliasContainer> getUncommonHighwayBodyList();

    public List<RootAliasContainer> getUnitPrefixList();

    public List<RootAliasContainer> getUnitSuffixList();

    public List<RootAliasContainer> getDoorPatternList();

    public List<RootAliasContainer> getArticleWordList();

    public List<RootAliasContainer> getIgnoreList();

    public List<RootAliasContainer> getXmarksList();

    public List<RootAliasContainer> getAdjectiveList();

    public List<RootAliasContainer> getConjunctionList();

    public List<RootAliasContainer> getPrepositionGenericList();

    public List<RootAliasContainer> getOrdinalList();

    public List<RootAliasContainer> getDiacriticsList();

    public List<RootAliasContainer> getCountyAliasList();

    public List<RootAliasContainer> getCountyPrefixList();

    public List<RootAliasContainer> getCountySuffixList();

    public List<RootAliasContainer> getLocalityPrefixList();

    public List<RootAliasContainer> getLocalitySuffixList();

    public List<RootAliasContainer> getStandardXmarksList();

    /**
     * The POI getter names differ from their KnowledgeType constants: PoiCommonAbbr is
     * POI_ABBR_COMMON, PoiCompanyType is POI_COMPANY_TYPE, PoiAddressForm is POI_FORM_OF_ADDRESS,
     * and PoiLegalType is POI_LEGAL_FORM, each with the same _PREFIX and _SUFFIX variants.
     */
    public List<RootAliasContainer> getPoiCommonAbbrList();

    public List<RootAliasContainer> getPoiCommonAbbrPrefixList();

    public List<RootAliasContainer> getPoiCommonAbbrSuffixList();

    public List<RootAliasContainer> getPoiCompanyTypeList();

    public List<RootAliasContainer> getPoiCompanyTypePrefixList();

    public List<RootAliasContainer> getPoiCompanyTypeSuffixList();

    public List<RootAliasContainer> getPoiAddressFormList();

    public List<RootAliasContainer> getPoiAddressFormPrefixList();

    public List<RootAliasContainer> getPoiAddressFormSuffixList();

    public List<RootAliasContainer> getPoiLegalTypeList();

    public List<RootAliasContainer> getPoiLegalTypePrefixList();

    public List<RootAliasContainer> getPoiLegalTypeSuffixList();

    /**
     * Get <code>RootAliasContainer</code> that covers the given word. Given
     * word could be alias of one specific root, i.e. "n" covers "north"; given
     * word could be root, i.e. "north" covers "north". If given word could be
     * covered by more than one <code>RootAliasContainer</code>, this method
     * would return any one of them as a result, please use
     * <code>getMultiRoots</code> if the return result is not desirable.
     * 
     * 
     * @param nameFragment particular text fragment
     * @return <code>RootAliasContainer</code> instance that covers the given
     * word, or null if no <code>RootAliasContainer</code> could be found
     * @see #getMultiRoots
     */
    public RootAliasContainer getDirectionRoot(String nameFragment);

    /**
     * Every get...Root lookup below keeps the contract of getDirectionRoot for its own type. It
     * returns one covering container, or any one of them if several cover the fragment, and null
     * if none does.
     */
    public RootAliasContainer getPrepositionRoot(String nameFragment);

    public RootAliasContainer getCommonAbbrRoot(String nameFragment);

    /**
     * Root lookups for alias types leave "Alias" out of the name. getCityRoot goes with
     * CITY_ALIAS, getStateRoot with STATE_ALIAS, getCountyRoot with COUNTY_ALIAS, and
     * getLocalityRoot with LOCALITY_ALIAS.
     */
    public RootAliasContainer getCityRoot(String nameFragment);

    public RootAliasContainer getCityPrefixRoot(String nameFragment);

    public RootAliasContainer getCitySuffixRoot(String nameFragment);

    public RootAliasContainer getFullCommonRoot(String nameFragment);

    public RootAliasContainer getHighwayPrefixAsSuffixRoot(String nameFragment);

    public RootAliasContainer getHighwayPrefixRoot(String nameFragment);

    public RootAliasContainer getHighwaySuffixRoot(String nameFragment);

    public RootAliasContainer getNumericWordRoot(String nameFragment);

    public RootAliasContainer getStateRoot(String nameFragment);

    public RootAliasContainer getStreetPrefixRoot(String nameFragment);

    public RootAliasContainer getStreetStrongRoot(String nameFragment);

    public RootAliasContainer getStreetSuffixRoot(String nameFragment);

    public RootAliasContainer getUncommonHighwayBodyRoot(String nameFragment);

    public RootAliasContainer getUnitPrefixRoot(String nameFragment);

    public RootAliasContainer getUnitSuffixRoot(String nameFragment);

    public RootAliasContainer getDoorPatternRoot(String nameFragment);

    public RootAliasContainer getArticleWordRoot(String nameFragment);

    public RootAliasContainer getIgnoreRoot(String nameFragment);

    public RootAliasContainer getXmarksRoot(String nameFragment);

    public RootAliasContainer getAdjectiveRoot(String nameFragment);

    public RootAliasContainer getConjunctionRoot(String nameFragment);

    public RootAliasContainer getPrepositionGenericRoot(String nameFragment);

    public RootAliasContainer getLocalityRoot(String nameFragment);

    public RootAliasContainer getOrdinalRoot(String nameFragment);

    public RootAliasContainer getDiacriticsRoot(String nameFragment);

    public RootAliasContainer getCountyRoot(String nameFragment);

    public RootAliasContainer getCountyPrefixRoot(String nameFragment);

    public RootAliasContainer getCountySuffixRoot(String nameFragment);

    /**
     * This is the only per-type lookup that returns a list instead of a single container. A
     * fragment covered by several diacritics entries can therefore yield all of them without going
     * through getMultiRoots.
     */
    public List<RootAliasContainer> getDiacritics(String nameFragment);

    public RootAliasContainer getLocalityPrefixRoot(String nameFragment);

    public RootAliasContainer getLocalitySuffixRoot(String nameFragment);

    public RootAliasContainer getStandardXmarksRoot(String nameFragment);

    public RootAliasContainer getPoiCommonAbbrRoot(String nameFragment);

    public RootAliasContainer getPoiCommonAbbrPrefixRoot(String nameFragment);

    public RootAliasContainer getPoiCommonAbbrSuffixRoot(String nameFragment);

    public RootAliasContainer getPoiCompanyTypeRoot(String nameFragment);

    public RootAliasContainer getPoiCompanyTypePrefixRoot(String nameFragment);

    public RootAliasContainer getPoiCompanyTypeSuffixRoot(String nameFragment);

    public RootAliasContainer getPoiAddressFormRoot(String nameFragment);

    public RootAliasContainer getPoiAddressFormPrefixRoot(String nameFragment);

    public RootAliasContainer getPoiAddressFormSuffixRoot(String nameFragment);

    public RootAliasContainer getPoiLegalTypeRoot(String nameFragment);

    public RootAliasContainer getPoiLegalTypePrefixRoot(String nameFragment);

    public RootAliasContainer getPoiLegalTypeSuffixRoot(String nameFragment);

    /**
     * Get all roots of a specific <code>KnowledgeType</code> that cover the
     * given word.
     * 
     * 
     * @param nameFragment particular text fragment
     * @param knowledgeType particular <code>KnowledgeType</code>
     * @return a list of <code>RootAliasContainer</code> that contain input
     * nameFragment or null if there is no related root
     */
    public List<RootAliasContainer> getMultiRoots(String nameFragment,
                    KnowledgeType knowledgeType);

    /**
     * Return whether current repository contains no data.
     * 
     * 
     * @return true if repository is empty, or false otherwise
     */
    public boolean isEmpty();

    /**
     * Release all resources in current repository
     */
    public void releaseResource();

}
