/*
 * Static builders that turn a onebox request and one tag candidate into place-search, geocoding or
 * admin-center requests, each wrapped in a RequestWrapper tied to the original request. Private
 * helpers hold the shared steps: copying intent and match type, and deriving a language context
 * from the origin point, locale and query. Overloads layer options on the basic builders: fuzzy
 * and admin-query flags for places, and a search context with a fixed result count for geocoding.
 * isPoiConjPoi classifies a candidate by its tag pattern.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.onebox.OneboxQueryContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import com.fenvovel.onboard.commons.tag.Tag;

public class RequestHelper
{
    /**
     * Comma separates both category and brand id lists.
     */
    private static final String CATEGORY_SEPERATOR = ",";

    public static RequestWrapper<PlaceSearchRequest> createPlaceRequesetWrapper(
        RequestWrapper<OneboxRequest> request, TagCandidate c, GeoCode anchorPoint, 
        		boolean disableFuzzy,boolean queryAdmin)
    {
        // The plain request is built first; the two flags only adjust it.
        RequestWrapper<PlaceSearchRequest> pr = createPlaceRequesetWrapper(
            request, c, anchorPoint);
        if (disableFuzzy)
            pr.getRequest().setDisableFuzzy(true);
        String brand = c.getBrand(" ");
        
        // Marks the query as admin only when the candidate's brand text equals the whole user
        // query ignoring case, e.g. brand "Springfield" for query "springfield".
        if(queryAdmin && StringUtils.isNotEmpty(brand) && brand.equalsIgnoreCase(request.getRequest().getQuery())){
        	OneboxQueryContext queryContext = new OneboxQueryContext();
        	queryContext.setQueryisAdmin(true);
        	pr.getRequest().setQueryContext(queryContext);
        }
        return pr;
    }

    public static RequestWrapper<PlaceSearchRequest> createPlaceRequesetWrapper(
        RequestWrapper<OneboxRequest> request, TagCandidate c, GeoCode anchorPoint)
    {
        PlaceSearchRequest pr = createPlaceSearchRequest(request.getRequest(), c, anchorPoint);
        return new RequestWrapper<PlaceSearchRequest>(request, pr);
    }

    public static PlaceSearchRequest createPlaceSearchRequest(OneboxRequest request,
        TagCandidate c, GeoCode anchorPoint)
    {
        String tempQuery = c.getBrand(" ");
    
        // Category and brand ids arrive as text and are parsed into integer lists by the setters
        // below.
        String cats = c.getCategoryID(" ");
        String brandIDs = c.getBrandID(" ");
    
        double originLat = request.getLat();
        double originLon = request.getLon();
    
        PlaceSearchRequest pr = new PlaceSearchRequest(request);
        setCategories(pr, cats);
        setBrandIds(pr, brandIDs);
        pr.setStartIndex(0);
        // Asks for every result from index 0 to the end of the requested page: startIndex 20 and
        // number 10 request 30 results from 0.
        pr.setNumber(request.getStartIndex() + request.getNumber());
        pr.setQuery(tempQuery);
        pr.setUserOrigQuery(request.getQuery());
        pr.setUserLat(originLat);
        pr.setUserLon(originLon);
        // The search point is the given anchor, while the user lat/lon stay at the request origin.
        pr.setSearchLat(anchorPoint.getLatitude());
        pr.setSearchLon(anchorPoint.getLongitude());
        pr.setLocale(request.getLocale());
        pr.setTagCandidate(c);
        pr.setLocationContext(request.getLocationContext());
        pr.setLanguageContext(getLanguageContext(request, c));
        
        pr.setCountryFilter(request.getCountryFilter());
        return pr;
    }

    private static void setCategories(PlaceSearchRequest pr, String cats)
    {
        if (StringUtils.isEmpty(cats))
            return;
        // StringUtils.split drops empty tokens, so "12,,7" yields two ids.
        String[] catids = StringUtils.split(cats, CATEGORY_SEPERATOR);
        if (catids == null || catids.length == 0)
            return;
    
        List<Integer> categories = new ArrayList<Integer>();
        for (String id : catids)
        {
            // Non-numeric entries are skipped: "12,abc,7" gives [12, 7]; when none remain, catIds
            // is left untouched.
            if (NumberUtils.isNumber(id))
                categories.add(NumberUtils.toInt(id));
        }
        if (!categories.isEmpty())
            pr.setCatIds(categories);
    }

    private static void setBrandIds(PlaceSearchRequest pr, String ids)
    {
        if (StringUtils.isEmpty(ids))
            return;
        String[] brandids = StringUtils.split(ids, CATEGORY_SEPERATOR);
        if (brandids == null || brandids.length == 0)
            return;
    
        List<Integer> brands = new ArrayList<Integer>();
        for (String brandid : brandids)
        {
            // Same parsing as setCategories, but the ids become chain ids.
            if (NumberUtils.isNumber(brandid))
                brands.add(NumberUtils.toInt(brandid));
        }
        if (!brands.isEmpty())
            pr.setChainIds(brands);
    }

    public static RequestWrapper<GeoCodingRequest> createGeocoderRequestWrapper(
        RequestWrapper<OneboxRequest> request, TagCandidate c, GeoCode anchorPoint,
        boolean preferExact, boolean preferStreetMatch)
    {
        GeoCodingRequest gr = createGeoCodingRequest(request.getRequest(), c, anchorPoint,
            preferExact,preferStreetMatch);
        return new RequestWrapper<GeoCodingRequest>(request, gr);
    }

    public static GeoCodingRequest createGeoCodingRequest(OneboxRequest request,
        TagCandidate tempRepresentation, GeoCode anchorPoint, boolean preferExact , boolean preferStreetMatch)
    {
        String door = tempRepresentation.getDoor(" ");
        String street = tempRepresentation.getStreet(" ");
        String xstreet = tempRepresentation.getXStreet(" ");
        String city = tempRepresentation.getCity(" ");
        String state = tempRepresentation.getState(" ");
        String zip = tempRepresentation.getZip(" ");
        String subCity = tempRepresentation.getSubCity(" ");
        String county = tempRepresentation.getCounty(" ");
        String country = tempRepresentation.getCountry();
        String locality = tempRepresentation.getLocalityOrCity(" ");
    
        Address address = new Address();
        address.setDoor(door);
        address.setStreet(street);
        address.setXstreet(xstreet);
        address.setCity(city);
        address.setPostalcode(zip);
        // State is upper-cased, matching the admin-center builder.
        address.setState(StringUtils.upperCase(state));
        address.setCountry(country);
        address.setLocality(subCity);
        address.setCounty(county);
        
        // Outside CN and NA, a candidate with a street gets one locality-or-city value: the
        // explicit locality first, else the city when no sub-city exists, else the sub-city when
        // no city exists. With city and sub-city both set and no locality, the value stays unset.
        if(Region.getCurrentRegion() != Region.CN && Region.getCurrentRegion() != Region.NA){
            if(StringUtils.isNotBlank(street)){
        		if(StringUtils.isNotBlank(locality)){
    	        	address.setLocalityOrCity(locality);
    	        } else if(StringUtils.isNotEmpty(city) && StringUtils.isEmpty(subCity) ){
            		address.setLocalityOrCity(city);
            	} else if(StringUtils.isEmpty(city) && StringUtils.isNotEmpty(subCity) ){
            		address.setLocalityOrCity(subCity);
            	}
            }
        }
    
        GeoCodingRequest gr = new GeoCodingRequest(request, address);
        
        
        gr.setAnchorpoint(anchorPoint);
        gr.setStartIndex(0);
        // Same page arithmetic as the place request: results from 0 up to startIndex + number.
        gr.setNumber(request.getStartIndex() + request.getNumber());
    
        gr.setLocale(request.getLocale());
        gr.setAddressDataSources(request.getAddressDataSources());
        gr.setQuery(request.getQuery());
        gr.setLocationContext(request.getLocationContext());
        gr.setLanguageContext(getLanguageContext(request, tempRepresentation));
        gr.setCountriesFromKnowledge(tempRepresentation.getCountriesFromKnowledge());
        
        //pass the intent and match type to geocoder request
        setIntent(gr,request.getIntent(),request.getMatchType());
        // exact matching for address intent (or no intent), or for street-only candidates
        if (preferExact && (request.getIntent() ==null || Intent.ADDRESS.equals(request.getIntent()))){

            // This runs after setIntent, so the forced Exact match type replaces the copied one.
            // The street-only branch is tried only when the preferExact condition fails.
            gr.setMatchType(OneboxRequest.MatchType.Exact);
            gr.setPrecision(Precision.MediumExact);
        }else if(preferStreetMatch && (tempRepresentation.isStreetOnly() || tempRepresentation.isStreetWithCountry())){
            gr.setMatchType(OneboxRequest.MatchType.Exact);
            gr.setPrecision(Precision.MediumExact);
        }
        gr.setCountryFilter(request.getCountryFilter());
        return gr;
    }

    public static RequestWrapper<GeoCodingRequest> createAdminCenterRequestWrapper(
        RequestWrapper<OneboxRequest> request, TagCandidate c)
    {
        GeoCodingRequest gr = createAdminCenterRequest(request.getRequest(), c);
        if (gr == null)
            return null;
        return new RequestWrapper<GeoCodingRequest>(request, gr);
    }

    public static GeoCodingRequest createAdminCenterRequest(OneboxRequest request,
        TagCandidate tempRepresentation)
    {
        // Empty separator here, unlike the " " used by the other builders.
        String subCity = tempRepresentation.getSubCity("");
        String city = tempRepresentation.getCity("");
        String state = tempRepresentation.getState("");
        String country = tempRepresentation.getCountry();
    
        // Country alone is not enough: with no sub-city, city or state this returns null, the
        // wrapper builder then returns null too, and callers must check for it.
        if (StringUtils.isEmpty(subCity) && StringUtils.isEmpty(city)
            && StringUtils.isEmpty(state))
            return null;
    
        double originLat = request.getLat();
        double originLon = request.getLon();
    
        Address address = new Address();
        address.setLocality(subCity);
        address.setCity(city);
        address.setState(StringUtils.upperCase(state));
        address.setCountry(country);
    
        GeoCodingRequest gr = new GeoCodingRequest(request, address);
        gr.setAnchorpoint(new GeoCode(originLat, originLon));
        gr.setStartIndex(0);
        // One result anchored at the user's origin; unlike the geocoding builder, no data sources,
        // query, language context or country filter are copied.
        gr.setNumber(1);
        
        //pass the intent and match type to geocoder request
        setIntent(gr,request.getIntent(),request.getMatchType());
    
        gr.setLocale(request.getLocale());
    
        return gr;
    }

    /**
     * Match type is copied only together with a non-null intent and only when the request holds an
     * address.
     */
    private static void setIntent(GeoCodingRequest request, Intent i,OneboxRequest.MatchType matchType){
        if(i != null && request.getAddress() != null){
                request.setIntent(i);
                request.setMatchType(matchType);
        }
        
   }
    
    private static LanguageContext getLanguageContext(OneboxRequest request, TagCandidate tc) {
        GeoCode originPoint = new GeoCode(request.getLat(), request.getLon());
        String query = request.getQuery();
        // An empty text query falls back to the tag query's text form, so structured requests
        // still get a language context.
        if(StringUtils.isEmpty(query) && request.getTagQuery() != null){
        	query = request.getTagQuery().toQuery();
        }
        
        return LanguageContextHelper.generateLanguageContext(originPoint,
            request.getLocale(), query, tc);
    }
    public static RequestWrapper<GeoCodingRequest> createGeocoderRequestWrapper(
	        RequestWrapper<OneboxRequest> request, TagCandidate c, GeoCode anchorPoint,
	        boolean preferExact, boolean preferStreetMatch,SearchContext context)
	    {
	        RequestWrapper<GeoCodingRequest> rw = RequestHelper.createGeocoderRequestWrapper(request, c, anchorPoint,
	           preferExact, preferStreetMatch);
	        if(rw != null){
	        	GeoCodingRequest gcr = rw.getRequest();
	        	// The search context is attached even when it is null.
	        	gcr.setSearchContext(context);
	        	// A non-empty tag context replaces the startIndex + number count set by
	        	// createGeoCodingRequest.
	        	if(context != null && CollectionUtils.isNotEmpty(context.getTagContext())){
	        		gcr.setNumber(10);// with a tag context, always request 10 candidates
	        	}
	        }
	        
	        return rw;
	    }

    /**
     * True only for exactly three name parts tagged BRAND, CONJ, BRAND, e.g. names [A, and, B].
     * The tag list must have at least three entries whenever the name list does.
     */
    public static boolean isPoiConjPoi(TagCandidate tc)
    {
        List<String> value = tc.getName();
        List<String> tag = tc.getTag();
        if(value == null || value.size() != 3)
        {
            return false;
        }
        if(Tag.BRAND.name().equals(tag.get(0))
            && Tag.CONJ.name().equals(tag.get(1))
            && Tag.BRAND.name().equals(tag.get(2)))
        {
            return true;
        }
        return false;
    }
}
