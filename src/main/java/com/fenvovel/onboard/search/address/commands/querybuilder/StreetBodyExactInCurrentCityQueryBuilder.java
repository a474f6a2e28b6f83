/*
 * Builds a Lucene boolean query that finds a street by its body and confines it to the admin areas
 * of the caller's current location, not the areas written in the address. The street clause is
 * required, and so is a cross-street clause when one can be built. Each admin area from the
 * location context becomes another required clause only when it is present and its indexed field
 * is enabled for the address's country. Street and cross-street sub-queries join language and szm
 * prefix variants as optional alternatives. The result is null when there is no street query or no
 * location context; otherwise it is the clause list after deduplication.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.NeighbourhoodQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class StreetBodyExactInCurrentCityQueryBuilder extends AbstractStreetQueryBuilder {

    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        String schemaName = AddressSchema.getStreetSchemaName();
        // Country comes from the request's address, not from the location context, and it decides
        // which admin fields below are enabled.
        ACCountry country = address.getCountry();
        
        List<ACLanguage> languages = context.getSearchedACLanguage();
        BooleanQuery boolQuery = new BooleanQuery();
        // build street
        Query streetQuery = buildStreetQuery(address, schemaName, languages);
        // Without a street clause there is nothing to confine, so no query is produced at all.
        if(streetQuery == null) return null;
        
        boolQuery.add(streetQuery, Occur.MUST);
        
        // build xstreet
        if (null != address.getXstreet()) {
            Query xstreetQuery = buildXstreetQuery(address, schemaName, languages);
            // A cross-street query that comes back null is left out rather than failing the whole
            // build.
            if(null != xstreetQuery){
                boolQuery.add(xstreetQuery, Occur.MUST);
            }
        }
        
        // admin restrictions come from the current location context
        LocationContext locationContext = request.getLocationContext();
        // Checked only after the street parts are built; with no location context the whole query
        // is dropped, since every admin restriction below comes from it.
        if (null == locationContext) {
            return null;
        }
        // The admin query builders read from a StdAddress, so the context's areas are copied into
        // a fresh one; the request's own admin fields are never used here.
        StdAddress contextAddress = new StdAddress();
        contextAddress.setPostalcode(locationContext.getPostalcode());
        contextAddress.setLocality(locationContext.getLocality());
        contextAddress.setCity(locationContext.getCity());
        contextAddress.setCounty(locationContext.getCounty());
        contextAddress.setState(locationContext.getState());
        contextAddress.setCountry(locationContext.getAcCountry());
        contextAddress.setNeighbourhood(locationContext.getNeighbourhood());

        Admin locality = contextAddress.getLocality();
        Admin city = contextAddress.getCity();
        
        // neighbourhood
        if (null != contextAddress.getNeighbourhood() && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())) {
            // Every admin clause is MUST, so a hit has to lie in each area that is present and
            // enabled; e.g. a context with only city and postal code gives street AND city AND
            // postal code.
            boolQuery.add(NeighbourhoodQueryBuilder.buildTermQuery(contextAddress, languages, schemaName), Occur.MUST);
        }
        // build locality
        if(locality != null && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())){
            boolQuery.add(LocalityQueryBuilder.buildTermQuery(contextAddress, languages, schemaName), Occur.MUST);
        }
        // build city
        if(city != null && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())){
            boolQuery.add(CityQueryBuilder.buildTermQuery(contextAddress, languages, schemaName), Occur.MUST);
        }
        // build postalcode
        if(locationContext.getPostalcode() != null && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_POSTALCODE.getField())){
            // Postal code is matched by a prefix query on its original value, not a term query,
            // and is built directly here rather than through buildPostalCodeQuery.
            boolQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalQuery(contextAddress, schemaName), Occur.MUST);
        }
        // build county
        if (null != locationContext.getCounty() 
                && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            boolQuery.add(CountyQueryBuilder.buildTermQuery(contextAddress, languages, schemaName), Occur.MUST);
        }
        // build state
        NormalizeName state = locationContext.getState();
        // State needs a non-blank body and the enabled field; it then also has to pass the
        // sub-region check on the country's ISO2 name, so a blank state or a country failing that
        // check adds no state clause.
        if (null != state 
            && StringUtils.isNotBlank(state.getBody()) 
            && AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField())) {
            if(StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())){
                boolQuery.add(StateQueryBuilder.buildExactQuery(contextAddress, schemaName), Occur.MUST);
            }
        }
        // Deduplication runs last so that it sees every clause added above.
        return deduplicateClauses(boolQuery);
    }

    /**
     * All alternatives are SHOULD, so a street matches through its language form or, when Chinese
     * or Korean is searched, its szm prefix term; this version adds no rewrite or numeric-alias
     * variants.
     */
    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        BooleanQuery boolQuery = new BooleanQuery();
        // language(hanzi and pinyin)
        Query languageQuery = StreetQueryBuilder.buildLanguageQuery(address, languages, schemaName);
        boolQuery.add(languageQuery, Occur.SHOULD);
      
        
        // build cn zhuyin query <szm z shang g shan>   
        if(languages.contains(ACLanguage.CHINESE)){
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        // build kr
        if (languages.contains(ACLanguage.parse("KOR"))) {
            Query szmQuery = StreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }

        
        return boolQuery;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        // Mirrors the street version for the cross street, with the same language and szm
        // alternatives joined as SHOULD.
        BooleanQuery boolQuery = new BooleanQuery();
        Query languageQuery = XStreetQueryBuilder.buildLanguageQuery(address, languages, schemaName);
        boolQuery.add(languageQuery, Occur.SHOULD);
        
        if(languages.contains(ACLanguage.CHINESE)){
            Query szmQuery = XStreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }
        // build kr jaso query
        if (languages.contains(ACLanguage.parse("KOR"))) {
            Query szmQuery = XStreetQueryBuilder.buildSzmPrefixTermQuery(address, schemaName);
            boolQuery.add(szmQuery, Occur.SHOULD);
        }
        
        return boolQuery;
    }

    /**
     * A postal code with a prefix string gets a full prefix query; one without gets a prefix query
     * on its original body only. The method reads the postal code directly, so it expects one on
     * the address.
     */
    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String schemaName) throws QueryBuildFaildException {
        PostalCode postalcode = address.getPostalcode();
        Query postalCodeQuery = null;
        // build postalcode query
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            postalCodeQuery = PostalCodeQueryBuilder.buildPrefixQuery(address, schemaName);
        } else {
            // only postal code body
            postalCodeQuery = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, schemaName);
        }
        return postalCodeQuery;
    }

}
