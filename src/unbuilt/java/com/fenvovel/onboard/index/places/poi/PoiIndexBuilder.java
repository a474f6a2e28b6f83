/*
 * Turns POI records from an input file into search documents and writes them to a single-segment
 * index for the current region. buildPoiIndex drives the flow. initialize opens the chain and
 * category searchers and empties the output directory. Each record is then filtered by
 * validOnboard or validCloud for the target, updateImportance adjusts its importance tags, and
 * createDoc maps it to name, address, geohash, category and brand fields. The two searchers are
 * shared state: they must be initialized before createDoc runs, and they are released only after a
 * build that ends without an exception.
 */
package com.fenvovel.onboard.index.places.poi;

import com.spatial4j.core.io.GeohashUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.copy.IndexBuilder;
import com.fenvovel.onboard.index.knowledge.airportalias.AirportNameAliasUtil;
import com.fenvovel.onboard.index.knowledge.brandalias.BrandNameAliasUtil;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.codecs.fenvovel.FenvovelSearchCodec;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Build poi index
 * */

public class PoiIndexBuilder {
    /**
     * Looks up brand codes by chain id and by name tag in getBrandCodes. It is built in the
     * constructor but can be queried only between initialize and the release at the end of
     * buildPoiIndex.
     */
    private ChainSearcher chainSearcher = null;

    /**
     * Resolves each category id to its categories, so createDoc can index their parent ids as
     * well. It has the same lifecycle as the chain searcher.
     */
    private CategorySearcher categorySearcher = null;

    private static final String UNDERSCORE = "_";

    /**
     * Holds the category ids, as decimal strings, that make a POI a popular-category POI in
     * updateImportance. It stays empty for any product and space pair the constructor does not
     * list, and then no POI is marked by category.
     */
    private Set<String> extendRadiusCategorySet = Collections.emptySet();

    /**
     * Cache shared by all instances, keyed "country@field". It records whether an admin field such
     * as county is indexed for that country, so the configuration is queried once per key.
     */
    private static Map<String, Boolean> adminFieldIndexableByCountry = new HashMap<String, Boolean>();

    /**
     * @param chainDir      chain index directory
     */
    public PoiIndexBuilder(
                           File chainDir,
                           File cateIdexDir,
                           GlobalNaming.ProductKey product,
                           GlobalNaming.SpaceKey space) {
        // Only constructed here. initialize must run before any lookup, which buildPoiIndex does
        // at its start.
        chainSearcher = new ChainSearcher(chainDir);
        categorySearcher = new CategorySearcher(cateIdexDir);
        // For the first product key the star set depends on both product and space. For the second
        // it depends on the product alone. Any other product leaves the set empty.
        if(product == GlobalNaming.ProductKey.FORD_GEN3){
            if(space == GlobalNaming.SpaceKey.NA){
                // Ids are stored as strings because isPopularCategoryPoi converts each int
                // category id with String.valueOf before the lookup.
                extendRadiusCategorySet = new HashSet<String>(Arrays.asList("471","431","477","421","475","483","499","951","961","964","311","631","501","441","901","481","151")); //NA star node   
            }else if(space == GlobalNaming.SpaceKey.EU){
                extendRadiusCategorySet = new HashSet<String>(Arrays.asList("165","425","166","441","465","135","443","901","961","974","311","605","501","432","901","421","151")); //EU star node
            }else if(space ==GlobalNaming.SpaceKey.SA){
                extendRadiusCategorySet = new HashSet<String>(Arrays.asList("415","421","461","475","441","492","901","905","921","971","331","631","501","451","961","431","151"));//SA star node
            }else if(space == GlobalNaming.SpaceKey.ANZ){
                extendRadiusCategorySet = new HashSet<String>(Arrays.asList("262","521","511","556","541","211","591","218","933","941","996","411","645","601","562","901","524","232"));//ANZ star node 
            }else if(space == GlobalNaming.SpaceKey.CN){
                extendRadiusCategorySet = new HashSet<String>(Arrays.asList("26","27","28","29","34","41","51","93","77"));//CN star node 
            }
        }else if(product == GlobalNaming.ProductKey.DENALI){
            extendRadiusCategorySet = new HashSet<String>(Arrays.asList("182","195","287","641","785","776","151","588","783","786","787","568","103","549","797","544","593","605","784"));
        }
    }

    /**
     * Takes names instead of keys. IndexPublishHelper maps them to product and space keys, which
     * are then matched exactly as in the first constructor.
     */
    public PoiIndexBuilder(
                           File chainDir,
                           File cateIdexDir,
                           String   productName,
                           String   spaceKey) {
        this(chainDir, cateIdexDir,
             IndexPublishHelper.getProductKey(productName),
             IndexPublishHelper.getSpaceKey(spaceKey));
    }

    /**
     * Filter for onboard targets. A POI passes unless it has no names and no official names, its
     * vendor code is DOEF, or its vendor code is not NOCO and it lacks both category ids and
     * importances. The vendor code must be non-null because it is compared directly.
     */
    protected boolean validOnboard(SourcePoi poi) {
        if((poi.getNames().isEmpty() && poi.getOfficialNames().isEmpty())){
            return false;
        }

        if(poi.getVendorCode().equalsIgnoreCase("DOEF")){
            return false;
        }

        // Only null counts as missing here, and both must be null to reject. Example: vendor "ABC"
        // with null category ids and an empty importance list passes.
        if(!poi.getVendorCode().equalsIgnoreCase("NOCO") && poi.getCategoryIds() == null && poi.getImportances() == null ){
            return false;
        }
        return true;
    }

    /**
     * Cloud targets drop only the DOEF vendor, so POIs without names or categories are still
     * indexed there.
     */
    protected boolean validCloud(SourcePoi poi) {
        if(poi.getVendorCode().equalsIgnoreCase("DOEF")){
            return false;
        }
        return true;
    }

    /**
     * Find out vendor id for sirius case, which,  need take vendor id in "SI" format into account for search
     */
    private static boolean isSiriusVendor(SourcePoi poi){
        // Splits the vendor id on ";" and keeps the first entry starting with "SI", overwriting
        // the POI's vendor id with it. Example: "AB1;SI22;SI33" becomes "SI22" and the method
        // returns true. Without such an entry the id is left unchanged.
        if(poi.getVendorPoiId()!= null && StringUtils.isNotEmpty(poi.getVendorPoiId())){
            for(String vendorId : poi.getVendorPoiId().split(";")){
                if(vendorId.startsWith("SI")){
                    poi.setVendorPoiId(vendorId);
                    return true;
                }
            }      
        }
        return false;
    }

    /**
     * Maps one POI to a document. It needs initialized searchers, and it needs updateImportance to
     * have run first, since isImportantPoi reads the tags that call may add. Field names with a
     * language suffix, such as NAME_ plus a key, come from the keys of the POI's maps.
     */
    protected UnifiedInputDocument createDoc(SourcePoi poi) throws Exception {
        final UnifiedInputDocument doc = new UnifiedInputDocument();

        doc.addField("ID", poi.getId());
        // isSiriusVendor has already rewritten the POI's vendor id to the single matching entry,
        // so only that entry is indexed.
        if(isSiriusVendor(poi)){
           doc.addField("VENDOR_ID", poi.getVendorPoiId()); 
        }
        Collection<String> searchLanguages;
        // With a state map, the search languages come from the country plus the first state value
        // in the map's iteration order. Otherwise they come from the country alone. These
        // languages decide which names get per-language fields and, in the CN region, which
        // languages are indexed at all.
        if (poi.getState() != null && poi.getState().size() > 0) {
            searchLanguages = PoiMultilangHelper.getSearchLanguageByCountryState(poi.getCountry(), poi.getState().entrySet().iterator().next().getValue());              
        } else {
            searchLanguages = PoiMultilangHelper.getSearchLanguageByCountry(poi.getCountry());
        }
        // A chain id of 0 counts as present here and in getBrandCodes; only a negative id means no
        // chain.
        if (poi.getChainId() >= 0) {
            doc.addField("CHAIN_ID",  String.valueOf(poi.getChainId()));            
        }        
        // getBrandCodes appends codes without removing duplicates, so the same BRANDTAG value can
        // be added more than once.
        for (String brandCode : getBrandCodes(poi)) {
            doc.addField("BRANDTAG", brandCode);
        }

        // Gathers every official name, name and synonym, including those skipped below in the CN
        // region, so brand aliases are looked up for all of them.
        Set<String> allNames = new HashSet<String>();
        boolean important = isImportantPoi(poi);

        {
            for (Map.Entry<String, List<String>> entry : poi.getOfficialNames().entrySet()) {
                allNames.addAll(entry.getValue());
                // In the CN region, a name in a language outside the search languages is left out
                // of every field. It has already been added to allNames above.
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                for (String name : entry.getValue()){
                    doc.addField("OFFICIAL_NAME_" + entry.getKey(), name);
                    addPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                    if(important){
                        // For important POIs, official names also go to the popular-name fields,
                        // including the field reserved for official names.
                        addImportantPoiOfficialNameIndexFields(doc, name);
                    }
                }
            }
        }

        {
            for (Map.Entry<String, List<String>> entry : poi.getNames().entrySet()) {
                allNames.addAll(entry.getValue());
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                for (String name : entry.getValue()){
                    doc.addField("NAME_" + entry.getKey(), name);
                    addPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                    if(important){
                        addImportantPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                    }
                }
            }
        }

        // Synonyms get only the shared name fields, with no NAME_ or OFFICIAL_NAME_ field of their
        // own.
        for (Map.Entry<String, List<String>> entry : poi.getSynonyms().entrySet()) {
            allNames.addAll(entry.getValue());
            if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                continue;
            }
            for (String name : entry.getValue()){
                addPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                if(important){
                    addImportantPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                }
            }
        }

        // Airport alias names are indexed for any POI with an airport code. The code itself
        // becomes a popular official name only for important POIs.
        if(StringUtils.isNotEmpty(poi.getAirportCode())){
            Map<String, List<String>> airportAliases = AirportNameAliasUtil.getAirportAliasNames(poi.getAirportCode());
            if(airportAliases != null){
                for(Map.Entry<String, List<String>> entry : airportAliases.entrySet()){
                    for(String name : entry.getValue()){
                        addPoiNameIndexFields(doc, entry.getKey(), name, searchLanguages);
                    }
                }
            }
            if(important){
                addImportantPoiOfficialNameIndexFields(doc, poi.getAirportCode());
            }
        }

        // Each distinct non-empty name is checked against the brand alias table for the POI's
        // country. Every alias found is indexed as a name under the alias's language key.
        if(CollectionUtils.isNotEmpty(allNames)){
            for(String name : allNames){
                if(StringUtils.isEmpty(name)){
                    continue;
                }
                Map<String, List<String>> brandAliases = BrandNameAliasUtil.getBrandAliasNames(ACCountry.parse(poi.getCountry()), name);
                if(brandAliases != null){
                    for(Map.Entry<String, List<String>> entry : brandAliases.entrySet()){
                        for(String tagName : entry.getValue()){
                            addPoiNameIndexFields(doc, entry.getKey(), tagName, searchLanguages);
                        }
                    }
                }
            }
        }

        // Acronyms are searchable both as ACRONYM and as exact names. The SZM values below do the
        // same for the wordgram fields.
        for (String acronym : poi.getAcronyms()) {
            doc.addField("ACRONYM", acronym);
            doc.addField("NAME_EXACT", acronym);
        }

        for (String szm : poi.getSZMs()){
            doc.addField("ACRONYM_WORDGRAM", szm);
            doc.addField("NAME_WORDGRAM_EXACT", szm);
        }

        // OFFICIAL_LANG is written only when none of the POI's official languages is official for
        // its country, and then holds the first one in iteration order.
        if (poi.getOfficialLanguage() != null && poi.getOfficialLanguage().size() > 0) {
            boolean found = false;
            for (String officialLang : poi.getOfficialLanguage()) {
                if (PoiMultilangHelper.isOfficialLanguage(officialLang, poi.getCountry())) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                doc.addField("OFFICIAL_LANG", poi.getOfficialLanguage().iterator().next());
            }
        }

        // Encodes at the maximum POI level. That level must be at least the largest length in
        // POI_GEOHASH_LEN_LIST, because substring throws for a prefix longer than the hash.
        final String geohash = GeohashUtils.encodeLatLon(poi.getLat(), poi.getLon(), GeohashUtil.getPoiGeohashMaxLevel());
        if(important){
            // Important POIs get every prefix from length 1 up to one less than the last listed
            // length. Example: for a list ending in 7, this loop adds prefixes of length 1 to 6
            // and the next loop adds each listed length, so lengths found in both appear twice.
            for (int i = 1; i < GeohashUtil.POI_GEOHASH_LEN_LIST[GeohashUtil.POI_GEOHASH_LEN_LIST.length - 1]; i++) {
                doc.addField("GEOHASH", geohash.substring(0, i));                
            }
        }
        for (int i : GeohashUtil.POI_GEOHASH_LEN_LIST) {
            doc.addField("GEOHASH", geohash.substring(0, i));            
        }

        if (!StringUtils.isEmpty(poi.getParentId())) {
            doc.addField("PARENT_ID", poi.getParentId());            
        }

        if (!StringUtils.isEmpty(poi.getChildrenIds())) {
            doc.addField("CHILD_ID_GATHER", poi.getChildrenIds());            
        } 

        // Category ids are expanded into a set with every parent id from the category index.
        // Example: child ids 12 and 13 that share parent 1 index 12, 13 and 1, each once.
        if ( poi.getCategoryIds()!=null && poi.getCategoryIds().length > 0 ) {
            Set<Integer> categoryIdSet = new HashSet<Integer>();
            for (int id : poi.getCategoryIds()) {
                categoryIdSet.add(id);
                List<Category> result = categorySearcher.getCategoryByCategoryID(id);
                for (Category category : result) {
                    for(Integer idt:category.getParentIds()){
                        categoryIdSet.add(idt);
                    }
                }
            }
            for (Integer id : categoryIdSet) {
                doc.addField("CATEGORY_ID",id);
            }  
            /*
             * Add the poi's own category ids, joined by "|"
             * */
            StringBuffer cateIds = new StringBuffer();
            for(int id : poi.getCategoryIds()){
                cateIds.append(id).append("|");
            }
            // Each id was appended with a trailing "|", and the last one is cut, so ids 12 and 40
            // give "12|40".
            if(cateIds.length() > 0){
                cateIds.setLength(cateIds.length()-1);
                doc.addField("CATEGORY_ID_GATHER", cateIds.toString());
            }
        }

        // Coordinates are stored in their integer form, while the geohash above uses the
        // floating-point values.
        doc.addField("LATITUDE", poi.getIntLat());
        doc.addField("LONGITUDE", poi.getIntLon());
        if (poi.getDoorNum() != null) {
            doc.addField("DOOR", poi.getDoorNum());
        }

        if (poi.getNavDoorNum() != null) {
            doc.addField("NAV_DOOR", poi.getNavDoorNum());            
        }

        // Street, nav street, build-up, city, state and county values each go to a
        // language-specific field and to a shared field. Nav streets share the STREET field with
        // plain streets.
        if (poi.getStreet() != null && poi.getStreet().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getStreet().entrySet()) {
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                doc.addField("STREET_" + entry.getKey(), entry.getValue());
                doc.addField("STREET", entry.getValue());
            }
        }

        if (poi.getNavStreet() != null && poi.getNavStreet().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getNavStreet().entrySet()) {                
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                doc.addField("NAV_STREET_" + entry.getKey(), entry.getValue());                
                doc.addField("STREET", entry.getValue());
            }
        }

        if (poi.getBuildUp() != null && poi.getBuildUp().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getBuildUp().entrySet()) {
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                doc.addField("BUILD_UP_" + entry.getKey(), entry.getValue());
                doc.addField("BUILD_UP", entry.getValue());
            }
        }

        if (poi.getCity() != null && poi.getCity().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getCity().entrySet()) {
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                doc.addField("CITY_" + entry.getKey(), entry.getValue());
                doc.addField("CITY", entry.getValue());
            }
        }

        {
            if (poi.getState() != null && poi.getState().size() > 0) {
                for (Map.Entry<String, String> entry : poi.getState().entrySet()) {
                    if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                        continue;
                    }
                    doc.addField("STATE_" + entry.getKey(), entry.getValue());
                    doc.addField("STATE", entry.getValue());
                }
            }
        }

        // Counties are indexed only when the admin configuration enables the county field for the
        // country, as cached by isAdminFieldIndexable. A null country counts as enabled.
        if (isAdminFieldIndexable(poi.getCountry(), "county") && poi.getCounty() != null && poi.getCounty().size() > 0) {
            for (Map.Entry<String, String> entry : poi.getCounty().entrySet()) {
                if (Region.is(Region.CN) && !searchLanguages.contains(entry.getKey())) {
                    continue;
                }
                doc.addField("COUNTY_" + entry.getKey(), entry.getValue());
                doc.addField("COUNTY", entry.getValue());
            }
        }

        if(poi.getCountry() != null && poi.getCountry().length() > 0){
            doc.addField("COUNTRY", poi.getCountry());
        }        

        if (poi.getPostalcode() != null && !poi.getPostalcode().isEmpty()) {
            doc.addField("POSTALCODE", poi.getPostalcode()); }
        if (poi.getPhone() != null && !poi.getPhone().isEmpty()) { 
            doc.addField("PHONE_NUMBER", poi.getPhone());
        }
        if (poi.getWebsite() != null && !poi.getWebsite().isEmpty()) {
            doc.addField("WEBSITE", poi.getWebsite());            
        }
        if (poi.getEmail() != null && !poi.getEmail().isEmpty()) { 
            doc.addField("EMAIL", poi.getEmail());
        }
        if (poi.getEncodedPhone() != null && !poi.getEncodedPhone().isEmpty()) {
            doc.addField("ENCODED_PHONE", poi.getEncodedPhone());            
        }
        if (poi.getBrandIcon() != null && !poi.getBrandIcon().isEmpty()) {
            doc.addField("BRAND_ICON", poi.getBrandIcon());
        }        
        // Runs after updateImportance, so NATIONAL remains only on POIs without a parent id. Each
        // NATIONAL entry adds the city, state and county token string once more.
        if (poi.getImportances() != null) {
            for (PoiImportance imp : poi.getImportances()){
                if ( imp == PoiImportance.NATIONAL ) {
                    addCityStateTokens(doc, poi);
                }
                doc.addField("IMPORTANCE", imp.toString());
            }
        }
        // An airport code adds the token string again, and this string ends in "airport" because
        // addCityStateTokens checks the code itself. A NATIONAL airport therefore gets it twice.
        if (poi.getAirportCode() != null && !poi.getAirportCode().isEmpty()) { 
            addCityStateTokens(doc, poi);
            doc.addField("AIRPORT_CODE", poi.getAirportCode());
        }
        // Each attribute string is converted to JSON and stored only when the conversion yields a
        // non-empty string.
        if (StringUtils.isNotEmpty(poi.getMichelinAttributes())) { 
            String michelinJsonStr = MichelinAttributeConverter.convertTxd2JsonStr(poi.getMichelinAttributes());
            if (StringUtils.isNotEmpty(michelinJsonStr)) {
                 doc.addField("MICHELIN_ATTRIBUTES", michelinJsonStr);
            }  
        }
        if (StringUtils.isNotEmpty(poi.getWcityAttributes())) { 
            String wcityJsonStr = WCityAttributeConverter.convertTxd2JsonStr(poi.getWcityAttributes());
            if (StringUtils.isNotEmpty(wcityJsonStr)) {
                doc.addField("WCITY_ATTRIBUTES", wcityJsonStr);
            }  
        }        
        return doc;
    }

    /**
     * Returns true for a null country without touching the cache. Otherwise the first call for a
     * key such as "USA@county" asks AdminConfigurationHelper, and later calls reuse the stored
     * answer; nothing shown ever clears it.
     */
    private static boolean isAdminFieldIndexable(String country, String field) {
        if (country == null) return true;
        String key = country + "@" + field;
        if (adminFieldIndexableByCountry.containsKey(key)) {
            return adminFieldIndexableByCountry.get(key);
        }
        boolean result = AdminConfigurationHelper.isEnable(ACCountry.parse(country), field);
        adminFieldIndexableByCountry.put(key, result);
        return result;
    }

    /**
     * Every name goes to the exact and wordgram-exact fields, and names under the key "eng" (any
     * case) also go to METAPHONE. A name in a search language gets NAME_WORDGRAM_ plus its key,
     * while others share NAME_WORDGRAM_MULTILANG. Trigrams are skipped in the CN region.
     */
    private void addPoiNameIndexFields(UnifiedInputDocument doc, String field, String name, Collection<String> searchLanguages){
        doc.addField("NAME_EXACT", name);
        doc.addField("NAME_WORDGRAM_EXACT", name);
        if (field.equalsIgnoreCase("eng")) {
            doc.addField("METAPHONE", name);
        }
        if (searchLanguages.contains(field)) {
            doc.addField("NAME_WORDGRAM_" + field, name);
        } else {
            doc.addField("NAME_WORDGRAM_MULTILANG", name);
        }
        if (!Region.is(Region.CN)) {
            doc.addField("NAME_TRIGRAM", name);
        }
    }

    /**
     * Non-official names of important POIs go to the popular exact and wordgram fields but not to
     * the official-only popular field.
     */
    private void addImportantPoiNameIndexFields(UnifiedInputDocument doc, String field, String name, Collection<String> searchLanguages){
        doc.addField("POPULAR_NAME_EXACT", name);
        doc.addField("POPULAR_NAME_WORDGRAM_EXACT", name);
    }

    private void addImportantPoiOfficialNameIndexFields(UnifiedInputDocument doc, String name){
        doc.addField("POPULAR_NAME_EXACT_OFFICIAL", name);
        doc.addField("POPULAR_NAME_EXACT", name);
        doc.addField("POPULAR_NAME_WORDGRAM_EXACT", name);
    }

    /**
     * Joins all city, state and county values, each followed by a space, appends " airport" when
     * there is an airport code, then trims. Example: city "Rome" with an airport code and no state
     * or county gives "Rome  airport". The three maps are iterated unchecked, so they must be
     * non-null.
     */
    private void addCityStateTokens(UnifiedInputDocument doc, SourcePoi poi) {
        StringBuffer buf = new StringBuffer();
        for (Map.Entry<String, String> entry : poi.getCity().entrySet()) {
            buf.append(entry.getValue()).append(" ");
        }
        for (Map.Entry<String, String> entry : poi.getState().entrySet()) {
            buf.append(entry.getValue()).append(" ");
        }
        for (Map.Entry<String, String> entry : poi.getCounty().entrySet()) {
            buf.append(entry.getValue()).append(" ");
        }
        if (poi.getAirportCode() != null && !poi.getAirportCode().isEmpty()) {
            buf.append(" airport");
        }
        if (buf.length() > 0) {
            doc.addField("NAME_WORDGRAM_EXACT", buf.toString().trim());            
        }
    }

    /* 1. get brand by chain id (if exist)
     * 2. get brand via match tag
     * */
    private List<String> getBrandCodes(SourcePoi poi) throws Exception {
        // Codes from the chain id come first, then codes from matching each plain name as a tag
        // term; official names and synonyms are not matched. A null result from the chain lookup
        // is replaced by an empty list, so tag matches can still be appended.
        List<String> brandCodes = null;
        if (poi.getChainId() >= 0) {
            brandCodes = chainSearcher.getBrandCodeByChainID(poi.getChainId());
        }

        if(brandCodes == null){
            brandCodes = new ArrayList<String>();
        }

        for (Map.Entry<String, List<String>> entry : poi.getNames().entrySet()) {
            for (String name : entry.getValue()) {
                List<String> bc = chainSearcher.getBrandCodeByTagTerm(name);
                if ( bc != null && !bc.isEmpty()) {
                    brandCodes.addAll(bc);
                }
            }
        }

        return brandCodes;
    }

    /**
     * Build the index for poi data in poiInput
     *
     * @param poiInput : input file as the source of the index data
     * @param poiIndexOutputDir : output directory for the index
     * */
    public void buildPoiIndex(
                              /* the source data for POI index */
                              File poiInput, 
                              /* the output directory for POI index */
                              File poiIndexOutputDir) throws Exception {
        // Uses the onboard target and a fixed product key, which PoiCsvInterator receives along
        // with the input file.
        buildPoiIndex(poiInput, poiIndexOutputDir, IndexBuilder.TargetIndex.onboard, GlobalNaming.ProductKey.DENALI);
    }

    /**
     * Opens both searchers, then deletes and recreates the output directory, so every build starts
     * from an empty index and anything already there is lost.
     */
    protected void initialize(File indexOutputDir) throws Exception {
        // wake up all indexes required by poi index building in advance
        chainSearcher.initialize();
        categorySearcher.initialize();
        FileUtils.deleteDirectory(indexOutputDir);
        indexOutputDir.mkdirs();
    }

    /**
     * Records that fail the target's filter are skipped and not counted. A target other than
     * onboard, cloud or null is not filtered at all.
     */
    protected void buildPoiIndex(File poiInput, File poiIndexOutputDir, IndexBuilder.TargetIndex target, GlobalNaming.ProductKey product) throws Exception {
        initialize(poiIndexOutputDir);
        UnifiedIndexWriter poiIndexWriter = initIndexWriter(FSDirectory.open(poiIndexOutputDir), "poi."
                + Region.getCurrentRegion().name().toLowerCase());
        PoiCsvInterator iterator = new PoiCsvInterator(poiInput, product);
        int count = 0;
        try {
            while (iterator.hasNext()) {
                SourcePoi onePoi = iterator.next();

                // no target is treated as onboard
                if((target == null || target == IndexBuilder.TargetIndex.onboard) && !validOnboard(onePoi)){
                    continue;
                }

                if(target == IndexBuilder.TargetIndex.cloud && !validCloud(onePoi)){
                    continue;
                }

                // Must run before createDoc, which reads the tags this call adds.
                updateImportance(onePoi);

                UnifiedInputDocument doc = createDoc(onePoi);
                if(doc != null){
                    poiIndexWriter.addDocument(doc);
                }
                // Counts only documents written, for the progress line printed every 100,000
                // records.
                count ++;

                if (count % 100000 == 0)
                    System.out.println(count + ", " + new Date() + ", index build from " + poiInput.getAbsolutePath() + " to " + poiIndexOutputDir.getAbsolutePath());
            }
        } catch (Exception e) {
            // The exception is printed and rethrown. The finally block still commits and closes
            // the writer, but the searchers below are then not released.
            e.printStackTrace();
            throw e;
        } finally {
            // The writer is committed and merged down to one segment before closing. Errors in
            // this block are printed and swallowed, so they neither replace an exception from the
            // loop nor fail an otherwise finished build.
            try {
                iterator.close();
                poiIndexWriter.commit();
                poiIndexWriter.forceMerge(1);
                poiIndexWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //release searcher
        categorySearcher.release();
        chainSearcher.release();
    }

    /**
     * Opens the writer with the custom search codec. It is protected so a subclass can supply a
     * different writer.
     */
    protected UnifiedIndexWriter initIndexWriter(Directory poiIndexFsDir, String indexName) throws IOException {
        return new UnifiedIndexWriter(poiIndexFsDir, indexName, new FenvovelSearchCodec());
    }

    /**
     * Order matters. The knowledge indexes are built first because the POI build reads the chain
     * and category directories under the output directory. Product meta must exist, and its
     * current schema fills in a missing or empty schema.
     */
    public static void main(String[] args) throws Exception{
        IndexBuilder builder = IndexBuilder.parse(args);
        ProductMeta productMeta = IndexPublishHelper.getProductMeta(builder.getProduct(), builder.getRegion().toString(), "POI",builder.getQuarter());
        if(productMeta == null){
            throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
        }
        if(builder.getSchema()==null || builder.getSchema().isEmpty()){
            if(productMeta.getCurSchema() != null){
                builder.setSchema(productMeta.getCurSchema());
            }
        }
        KnowledgeIndexBuilder.buildIndex(builder);
        String outputDir = builder.getIndexDir();
        File chainDir = new File(outputDir + "/knowledge/chain");
        File categoryDir = new File(outputDir + "/knowledge/category");

        // At least one country must be given, although the POI build reads only the combined input
        // file.
        if(builder.getCountries().length < 1){
            throw new RuntimeException("There is no country specified.");
        }

        String poiIndexOutputDir = outputDir + "/poi";
        new PoiIndexBuilder(chainDir, categoryDir,productMeta.getProduct(),productMeta.getRegion()).buildPoiIndex(builder.getHilbertCombinedCsv(), new File(poiIndexOutputDir), builder.getTarget(),productMeta.getProduct());

        PublishMeta publishMeta = null;
        // Outside DEV a rollup publish meta object is created. In DEV, null is passed to
        // createPublishMetaFile.
        if(!builder.getEnvironment().equalsIgnoreCase("DEV")){
            publishMeta = IndexPublishHelper.createPublishMetaObject(productMeta, IndexType.rollup);
        }
        IndexPublishHelper.createPublishMetaFile(productMeta, publishMeta, poiIndexOutputDir);

        //prepare for partition,move segment info and publish meta info files from poi-b to poi.
        String partitionDir = outputDir + "/poi-partitioned";
        FileUtils.forceMkdir(new File(partitionDir));
        // Copies the whole index into poi-b, so the move below takes files from the copy and
        // leaves the built index under poi unchanged.
        FileUtils.copyDirectory(new File(poiIndexOutputDir), new File(partitionDir + "/poi-b"));
        String from = partitionDir + "/poi-b";
        String to = partitionDir + "/poi";
        moveSegmentInfoFiles(from, to);
    }

    /**
     * Picks files whose extension is si or gen, or whose names start with "segment" or
     * "publishMetaInfo". Example: "segments_1" and "_0.si" match, "_0.cfs" does not. Matching
     * files already in the target are deleted first, because commons-io refuses to move onto an
     * existing file. The source listing is taken before that deletion.
     */
    private static void moveSegmentInfoFiles(String from, String to) throws IOException{
        File fromDir = new File(from);
        File toDir = new File(to);
        if(!toDir.exists()){
            toDir.mkdirs();
        }
        File[] files = fromDir.listFiles();
        for(File sfile : toDir.listFiles()){
            if(FilenameUtils.isExtension(sfile.getName(), "si") || FilenameUtils.isExtension(sfile.getName(), "gen") 
                    || FilenameUtils.getName(sfile.getName()).startsWith("segment") || FilenameUtils.getName(sfile.getName()).startsWith("publishMetaInfo")){
                FileUtils.deleteQuietly(sfile);
            }
        }

        for(File file : files){
            if(FilenameUtils.isExtension(file.getName(), "si") || FilenameUtils.isExtension(file.getName(), "gen") 
                    || FilenameUtils.getName(file.getName()).startsWith("segment") || FilenameUtils.getName(file.getName()).startsWith("publishMetaInfo")){
                FileUtils.moveFileToDirectory(file, toDir, true);
            }
        }
    }

    /**
     * Regular poi, category id in star set
     */
    private boolean isPopularCategoryPoi(SourcePoi poi){
        // Compares only the POI's own category ids, not the parent ids that createDoc adds.
        int[] categoryIds = poi.getCategoryIds();
        if(categoryIds != null){
            for(int i : categoryIds){
                if(extendRadiusCategorySet.contains(String.valueOf(i))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Important poi has any importance
     */
     private static boolean isImportantPoi(SourcePoi poi){
        return CollectionUtils.isNotEmpty(poi.getImportances());       
    }

    /**
     * Only for regular popular brand poi
     */
    private static boolean isPopularBrandPoi(SourcePoi poi){
        // A chain id of 0 is not a brand here, although createDoc and getBrandCodes treat it as a
        // chain.
        return poi.getChainId() > 0;
    }

    /**
     * A NATIONAL tag on a POI with a non-blank parent id is replaced by POPULARCATEGORY. Then a
     * star-category POI gains POPULARCATEGORY if it is missing, and a POI with chain id above 0
     * gains TOPBRAND. Example: chain id 5 with no importances yields a new list holding TOPBRAND,
     * so createDoc treats the POI as important.
     */
    private void updateImportance(SourcePoi poi){
        if(CollectionUtils.isNotEmpty(poi.getImportances()) && StringUtils.isNotBlank(poi.getParentId())){
            if(poi.getImportances().contains(PoiImportance.NATIONAL)){
                // remove on a collection drops one matching entry.
                poi.getImportances().remove(PoiImportance.NATIONAL);
                poi.getImportances().add(PoiImportance.POPULARCATEGORY);
            }
        }

        // validOnboard lets a POI with category ids but no importance collection through, so a POI
        // in a star category, or with chain id above 0, gets an empty collection to add to.
        if(poi.getImportances() == null && (isPopularCategoryPoi(poi) || isPopularBrandPoi(poi))){
            poi.setImportances(new ArrayList<PoiImportance>());
        }
        if(isPopularCategoryPoi(poi) && !poi.getImportances().contains(PoiImportance.POPULARCATEGORY)){
            poi.getImportances().add(PoiImportance.POPULARCATEGORY);
        }

        // TOPBRAND is added without a presence check, unlike POPULARCATEGORY above.
        if(isPopularBrandPoi(poi)){
            poi.getImportances().add(PoiImportance.TOPBRAND);
        }
    }
}
