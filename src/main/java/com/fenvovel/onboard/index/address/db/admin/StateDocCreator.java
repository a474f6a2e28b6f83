/*
 * Builds one document per state with its id, state names, point, a space-separated set of geohash
 * prefixes, type "state" and country, plus a mask value under region CN. Geohashes come from
 * Lucene street indexes under streetIndex/<iso2 lowercase>/street/. For countries not configured
 * as sub-regions, the index named after the state's shortest name is opened and its street_geohash
 * terms are scanned. Otherwise a country-wide index is searched by state name and geohashes are
 * read from InformationCacher. Both that path and the CN mask read InformationCacher, so its
 * caches must be filled before getDoc is called.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class StateDocCreator extends AbstractDocCreator {
    
    /**
     * This is the root directory that holds the per-country street indexes.
     */
    private File streetIndex;

    public StateDocCreator(ACCountry country,File streetIndex) {
        super(country);
        this.streetIndex = streetIndex;
    }

    protected UnifiedInputDocument getDoc(TnGeoObject object) {
        UnifiedInputDocument doc = new UnifiedInputDocument();
        try {
            TnGeoAdminCenterRecord state = (TnGeoAdminCenterRecord) object;
            addId(state, doc);
            addState(state, doc);
            addPoint(state, doc);
            addGeoHash(state,doc);
            addType(doc, "state");
            addCountry(doc);
            
            // Under region CN, a state whose cached city list has exactly one entry is marked
            // MUNICIPALITY. A state with no cache entry or with more cities is marked NORMAL. The
            // enum ordinal is stored.
            if(Region.is(Region.CN)){
                List<String> cities = InformationCacher.getCitiesInState(getStateOfficalName(state));
                if(null != cities && 1 == cities.size()){
                    addMaskValue(state,doc,MaskValue.MUNICIPALITY.ordinal());
                }else{
                    addMaskValue(state,doc,MaskValue.NORMAL.ordinal());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }
    
    private void addMaskValue(TnGeoAdminCenterRecord doc,UnifiedInputDocument state,int maskValue){
        state.addField("mask_value", maskValue);
    }
    
    /**
     * An empty geohash only prints a warning, and the field is still added.
     */
    private void addGeoHash(TnGeoAdminCenterRecord doc,UnifiedInputDocument state){
        String geohash = getGeoHashByStateCountry(doc, country);
        if(StringUtils.isEmpty(geohash)){
            System.out.println(" please to check : the geohash is empty for state of " + getStateOfficalName(doc));
        }
        state.addField("admin_geohash", geohash);
    }
    
    /**
     * Starts from the first official name, or a long placeholder when there is none. It then takes
     * any strictly shorter state name in a searched language. For example, official "California"
     * with a searched name "CA" gives "CA". On equal length the earlier name is kept.
     */
    private String getStateShortestName(TnGeoAdminCenterRecord doc,ACCountry country){
        if(CollectionUtils.isEmpty(doc.getOfficialNames())){
            System.out.println(doc.getTngeoId() + "has no offical name!!!!");
        }
        
        String shortestName = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        
        if(CollectionUtils.isNotEmpty(doc.getOfficialNames())){
            shortestName = doc.getOfficialNames().get(0).getName();
        }
        
        List<String> languages = LanguageConfigHelper.getSearchedLanguage(country);
        for(TnGeoAdminRecord info:doc.getStateNames()){
            if(languages.contains(info.getName().getLanguage().getLanguage())){
                if(info.getName().getName().length() < shortestName.length()){
                    shortestName = info.getName().getName();
                }
            }
        }
        
        return shortestName;
    }
    
    private String getGeoHashByStateCountry(TnGeoAdminCenterRecord doc,ACCountry country){
        Set<String> nDupGeoHash = new HashSet<String>();
        
        if(!StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())){
            try{
                String shortestName = getStateShortestName(doc, country);
                // The path is streetIndex/<iso2>/street/<shortest name>, all lowercased; for
                // example, iso2 "US" and name "CA" give .../us/street/ca.
                File stateShortestIndex = new File(new File(new File(this.streetIndex,country.getIso2Name().toLowerCase()),"street"),shortestName.toLowerCase());
                if(!stateShortestIndex.exists()){
                    System.out.println(stateShortestIndex.getPath() + " doesn't existed, please to check! ");
                    return "";
                }
                // read the shortest name index
                IndexReader reader = IndexReader.open(FSDirectory.open(stateShortestIndex));
                Fields fields = MultiFields.getFields(reader);
                if (fields != null) {
                    Terms terms = fields.terms("street_geohash");
                    TermsEnum termsEnum = terms.iterator(null);
                    BytesRef byteRef = termsEnum.next();
                    while (byteRef != null) {
                        if (termsEnum.seekExact(byteRef)) {
                            String termText = byteRef.utf8ToString();
                            // Only 5-character terms are used. Each contributes its 5-, 4- and
                            // 3-character prefixes; for example, "9q9hv" adds "9q9hv", "9q9h" and
                            // "9q9". The set removes duplicates shared by nearby streets.
                            if(termText.length() == 5){
                                nDupGeoHash.add(termText.substring(0, 5));
                                nDupGeoHash.add(termText.substring(0, 4));
                                nDupGeoHash.add(termText.substring(0, 3));
                            }
                        }
                        byteRef = termsEnum.next();
                    }
                }
                reader.close();
            }catch(IOException e){
                e.printStackTrace();
            } 
        }else{
            try {
                File index = new File(new File(new File(this.streetIndex,country.getIso2Name().toLowerCase()),"street"),country.getIso2Name().toLowerCase());
                if (!index.exists()) {
                        System.out.println("[ERROR] No street index file existed (3): " + index.getPath());
                        return null;
                }
                
                DirectoryReader dirReader = IndexReader.open(FSDirectory.open(index));
                IndexSearcher searcher = new IndexSearcher(dirReader);
                
                DocIdsCollector collector = new DocIdsCollector();
                
                // Matches the state's official name, lowercased, against the exact state field of
                // the country-wide index.
                searcher.search(new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT,getStateOfficalName(doc).toLowerCase())),collector);
                for(Integer docID:collector.getIds()){
                    // Lucene doc IDs are used directly as cache keys, so the cache must have been
                    // filled from this same index with the same IDs.
                    List<String> geoHash = InformationCacher.getGeohash(docID);
                    if(CollectionUtils.isEmpty(geoHash)){
                        continue;
                    }
                    
                    for(String hash:geoHash){
                        if(hash.length() == 5){
                            nDupGeoHash.add(hash.substring(0, 5));
                            nDupGeoHash.add(hash.substring(0, 4));
                            nDupGeoHash.add(hash.substring(0, 3));
                            
                        }
                    }
                }
                dirReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
       
        // The order follows HashSet iteration, not sorting. An empty set gives an empty string.
        return StringUtils.join(nDupGeoHash," ");
    }
}
