/*
 * Prunes a geocoding result list when the request names a door number. Results whose door
 * sub-score exceeds 0.99 are door hits and the rest are misses, each keyed by its position in the
 * incoming list. worseStreet keeps a door hit out when its street scores below a door hit already
 * kept in the same area. sameStreet and a street-score test then drop misses that the door hits
 * make redundant, and isFiltered drops door hits whose street body disagrees with the input. The
 * survivors replace the response's address list.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class FilterByDoorMatch extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    private static StringDistance sd = new LevensteinDistance();
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Skips when the request door is blank or there are fewer than two results to choose
        // between; the null checks come first so the size test is reached only on a non-null list.
        return StringUtils.isBlank(requestWrapper.getRequest().getAddress().getDoor()) ||
                responseWrapper.getResponse()==null||responseWrapper.getResponse().getAddresses()==null || responseWrapper.getResponse().getAddresses().size()<2;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
    {
        StdAddress stdInput = requestWrapper.getRequest().getStdAddress();
        // Region cache for the input's country and language, used only by isFiltered to resolve
        // real street bodies.
        RegionStdCache stdCache = StdCacheManager.getRegionCache(stdInput.getCountry(), stdInput.getLanguage());
        boolean isFiltered;  
        GeoCodingResponse response = responseWrapper.getResponse();
        // Both maps key each result by its index in the incoming list, so the TreeMap below can
        // restore that order when the groups are merged.
        Map<Integer, GeoCodedAddress> doorIndexMap = new HashMap<Integer, GeoCodedAddress>();
        Map<Integer, GeoCodedAddress> missDoorIndexMap = new HashMap<Integer, GeoCodedAddress>();
        Map<Integer, GeoCodedAddress> resultIndexMap = new TreeMap<Integer, GeoCodedAddress>();

        
        List<GeoCodedAddress> resultList = response.getAddresses();
        for (int i=0;i<resultList.size();i++)
        {
            GeoCodedAddress addr = resultList.get(i);
            // Only a door sub-score strictly above 0.99 counts as a door hit; 0.99 itself is a
            // miss.
            if (addr.getScore().getItemScore(AddressAttribute.DOOR).getFloatScore()>0.99f)
            {
                // A hit is kept unless worseStreet finds it weaker than a hit already kept. A
                // stronger hit arriving later never evicts an earlier one. Ties and hits on the
                // very same street are both kept, because worseStreet returns false for them.
                boolean hasBetter = true;
                for (Integer idx: doorIndexMap.keySet())
                {
                    if (worseStreet(addr, doorIndexMap.get(idx)))
                    {
                        hasBetter = false;
                        break;
                    }
                }
                if (hasBetter)
                {
                    doorIndexMap.put(i, addr);
                }
            }
            else
            {
                missDoorIndexMap.put(i, addr);
            }
        }
        
        // With no door hit every result is a miss, so there is nothing to prune against.
        if (doorIndexMap.size()>0)
        {
            Iterator<Map.Entry<Integer, GeoCodedAddress>> missIter = missDoorIndexMap.entrySet().iterator();
            while (missIter.hasNext())
            {
                GeoCodedAddress missDoorRes = missIter.next().getValue();

                for (Integer idx: doorIndexMap.keySet())
                {
                    GeoCodedAddress matchDoorRes = doorIndexMap.get(idx);
                    if (sameStreet(missDoorRes, matchDoorRes))
                    {
                        // The break after each remove is required: calling remove twice for one
                        // element throws IllegalStateException.
                        missIter.remove();                      
                        break;
                    }
                    // This test does not depend on the door hit being visited, so an ADDRESS_EXACT
                    // miss with a STREET score below 0.95 goes on the first pass; a miss with no
                    // STREET score is left alone.
                    if ( "ADDRESS_EXACT".equalsIgnoreCase(missDoorRes.getPolicy()) )
                   {
                        Score score = missDoorRes.getScore().getScoreMap().get(AddressAttribute.STREET);
                        if( score != null && score.getFloatScore()<0.95f )
                        {
                            missIter.remove();  
                            break;
                        }
                   }
                       
                }
            }           
        }
        // isFiltered runs only when both groups survive; if every miss was removed, the door hits
        // are returned without that check, and if it removes every hit only the misses remain.
        if (doorIndexMap.size()>0 && missDoorIndexMap.size()>0)
        {
            Iterator<GeoCodedAddress> doorIter = doorIndexMap.values().iterator();
            while (doorIter.hasNext())
            {
                GeoCodedAddress geoDoor = doorIter.next();
                 isFiltered=isFiltered(requestWrapper.getRequest(), geoDoor, stdCache);
                if (isFiltered)
                {
                    doorIter.remove();
                }
            }           
            // Merging through the TreeMap gives ascending original index order; keys cannot
            // collide because each result went into exactly one map.
            resultIndexMap.putAll(doorIndexMap);
            resultIndexMap.putAll(missDoorIndexMap);
            response.setAddresses(new ArrayList<GeoCodedAddress>(resultIndexMap.values()));
        }
        else if (doorIndexMap.size()>0)
        {
            response.setAddresses(new ArrayList<GeoCodedAddress>(doorIndexMap.values()));
        }
        else if (missDoorIndexMap.size()>0)
        {
            // No door hit was found, so the misses hold every original result.
            response.setAddresses(new ArrayList<GeoCodedAddress>(missDoorIndexMap.values()));
        }
    }

    /**
     * Returns true to drop a door hit, which happens only under the ADDRESS_BODY_EXACT policy. The
     * hit is kept when its street body equals the input's ignoring case. Failing that, it is kept
     * when the region cache resolves both streets to the same non-empty real body. Example: the
     * bodies differ and one real-body lookup is empty, so the hit is dropped.
     */
    private boolean isFiltered(GeoCodingRequest request, GeoCodedAddress output, RegionStdCache stdCache)
    {
        if ( "ADDRESS_BODY_EXACT".equalsIgnoreCase(output.getPolicy()) )
        {
            StdAddress stdAddress = request.getStdAddress();
            if (stdAddress.getStreet().getBody().equalsIgnoreCase(output.getAddress().getStreet().getBody()))
                return false;
            String inRealBody = stdCache.getRealStreetBody(stdAddress.getStreet());
            String outRealBody = stdCache.getRealStreetBody(output.getAddress().getStreet());
            if (StringUtils.isNotEmpty(inRealBody) && StringUtils.isNotEmpty(outRealBody))
            {
                if (inRealBody.equalsIgnoreCase(outRealBody))
                    return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only when address1 lies in the same area as address2 but on a different street
     * with a lower street sub-score. City, county, locality and postal code are compared only when
     * both have them. State and country are compared whenever address1 has them, so a null on
     * address2 alone ends in false. A null street on address1 and route-number streets never count
     * as worse.
     */
    private boolean worseStreet(GeoCodedAddress address1, GeoCodedAddress address2 )
    {
        if( address1.getAddress().getCity()!=null && address2.getAddress().getCity()!=null) {
            if( !address1.getAddress().getCity().equal(address2.getAddress().getCity()) )
                return false;
        }
            
        if( address1.getAddress().getCounty()!=null && address2.getAddress().getCounty()!=null) {
            if( !address1.getAddress().getCounty().equal(address2.getAddress().getCounty()) )
                return false;
        }
        
        if( address1.getAddress().getLocality()!=null && address2.getAddress().getLocality()!=null) {
            if( !address1.getAddress().getLocality().equal(address2.getAddress().getLocality()) )
                return false;
        }
        
        if( null != address1.getAddress().getPostalcode() && null != address2.getAddress().getPostalcode() )
        {        
            if( !address1.getAddress().getPostalcode().equals(address2.getAddress().getPostalcode()))
                return false;
       }
       
       if( address1.getAddress().getState()!=null ) {
            if( !address1.getAddress().getState().equals(address2.getAddress().getState()) )
                return false;
        }
        
        if( address1.getAddress().getCountry()!=null ) {
            if( !address1.getAddress().getCountry().equals(address2.getAddress().getCountry()) )
                return false;
        }
        
        if( address1.getAddress().getStreet()!=null) {
            if( !address1.getAddress().getStreet().equals(address2.getAddress().getStreet()) )
            {
                if( address1.getAddress().getStreet().isRouteNumber() )
                    return false;
                else
                {
                    Score street1 = address1.getScore().getItemScore(AddressAttribute.STREET);
                    Score street2 = address2.getScore().getItemScore(AddressAttribute.STREET);
                    // Sub-scores decide in order body, street type, direction, each only when the
                    // earlier ones tie. Example: body 0.8 against 0.9 compares negative, so
                    // address1 is worse. With equal bodies and types, direction decides only if
                    // address2's direction scores above 0.95.
                    int body = Float.compare(street1.getItemScore(AddressAttribute.BODY).getFloatScore(),
                                             street2.getItemScore(AddressAttribute.BODY).getFloatScore());
                    if (body==0)
                    {   
                        int type = Float.compare(street1.getItemScore(AddressAttribute.STREET_TYPE).getFloatScore(),
                                                street2.getItemScore(AddressAttribute.STREET_TYPE).getFloatScore());
                        if ( type==0 )
                        {
                            if( street2.getItemScore(AddressAttribute.STREET_DIR).getFloatScore()>0.95f )
                            {
                                int dir = Float.compare(street1.getItemScore(AddressAttribute.STREET_DIR).getFloatScore(), 
                                                        street2.getItemScore(AddressAttribute.STREET_DIR).getFloatScore());
                                return dir<0;
                            }
                            else
                                return false;
                        }
                        else
                            return type<0;    
                    }
                    else
                        return body<0;                      
                }
            }        
        }
        return false;
    }


    /**
     * Uses the same area checks as worseStreet minus postal code, and also requires an equal
     * street and cross street. A null street or cross street on address1 skips that check instead
     * of failing it.
     */
    private boolean sameStreet(GeoCodedAddress address1, GeoCodedAddress address2 )
    {

        if( address1.getAddress().getCity()!=null && address2.getAddress().getCity()!=null) {
            if( !address1.getAddress().getCity().equal(address2.getAddress().getCity()) )
                return false;
        }
            
        if( address1.getAddress().getCounty()!=null && address2.getAddress().getCounty()!=null) {
            if( !address1.getAddress().getCounty().equal(address2.getAddress().getCounty()) )
                return false;
        }
        
        if( address1.getAddress().getLocality()!=null && address2.getAddress().getLocality()!=null) {
            if( !address1.getAddress().getLocality().equal(address2.getAddress().getLocality()) )
                return false;
        }
        
        if( address1.getAddress().getState()!=null ) {
            if( !address1.getAddress().getState().equals(address2.getAddress().getState()) )
                return false;
        }
        
        if( address1.getAddress().getCountry()!=null ) {
            if( !address1.getAddress().getCountry().equals(address2.getAddress().getCountry()) )
                return false;
        }
        
        if( address1.getAddress().getStreet()!=null) {
            if( !address1.getAddress().getStreet().equals(address2.getAddress().getStreet()) )
                return false;
        }

        if( address1.getAddress().getXstreet()!=null) {
            if( !address1.getAddress().getXstreet().equals(address2.getAddress().getXstreet()) )
                return false;
        }

        return true;
    }
}
