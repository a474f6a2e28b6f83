/*
 * Gives a POI a Sirius vendor id from the SiriusIDInstance lookup, keyed by its numeric id. This
 * happens only for the Ford query setup in region NA on index quarter 16q1, and only when the POI
 * has a category of some Sirius type. A vendor id that is already set is never overwritten.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.config.SiriusIDInstance;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

public class SiriusIDHelper {
    /**
     * Filled once in the static block from every Sirius constant's category; constants that share
     * a category add it only once.
     */
    public final static Set<Integer> DYNAMIC_CATEGORIES = new HashSet<>();

    static {
        for (SiriusSearcher.Sirius sirius : SiriusSearcher.Sirius.values()) {
            DYNAMIC_CATEGORIES.add(sirius.getCategory());
        }
    }

    public static void assignSiriusId(POI poi){
        if(QueryIdentifierHelper.isFord() && Region.is(Region.NA) && ServiceFactory.getIndexMetaInfoService().getQuarter().equalsIgnoreCase("16q1") && containSiriusCategory(poi)){
            if(poi.getVendorId() ==null || poi.getVendorId().size()==0){
                // NumberUtils.toInt yields 0 for a non-numeric id. Only a returned id starting
                // with "SI" is stored, as the POI's single vendor id.
                String siriusId = SiriusIDInstance.Sirius.getSiriusId(NumberUtils.toInt(poi.getId()));
                if(siriusId!=null && siriusId.startsWith("SI")){
                    poi.setVendorId(new HashSet<String>(Arrays.asList(siriusId)));
                }
            }
        }
    }

    /**
     * Returns true on the first category id found in DYNAMIC_CATEGORIES; a null or empty category
     * array gives false.
     */
    private static boolean containSiriusCategory(POI poi){
        if(poi.getCategoryIds()!=null && poi.getCategoryIds().length>0){
            for(int categoryId: poi.getCategoryIds()){
                if(DYNAMIC_CATEGORIES.contains(categoryId)){
                    return true;
                }
            }
        }
        return false;
    }


}
