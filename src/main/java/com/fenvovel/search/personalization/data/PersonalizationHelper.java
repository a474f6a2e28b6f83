/*
 * Decides whether a geographic point lies near any of a user's home or work locations. It turns
 * each HomeWorkRecord's latitude and longitude into a GeoCode and measures its distance to the
 * point with GeoUtil.
 */
package com.fenvovel.search.personalization.data;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.GeoUtil;

import java.util.Iterator;
import java.util.List;

public class PersonalizationHelper {
    private static double NEAR_HOMEWORK_RADIUS = 1609.344;// 1 mile

    /**
     * Tells whether the point lies within the radius of any home or work record.
     */
    public static boolean isNearHomeWork(PersonalizationInfo personalizationInfo, GeoCode point) {
        boolean rc = false;
        List<HomeWorkRecord> homeworkList = personalizationInfo.getPersonalRecord().getHomeworkRecords();
        // A null or empty record list, or a null point, yields false; the first record within
        // range ends the loop.
        if (null != homeworkList && homeworkList.size() > 0) {
            if (point == null) {
                return rc;
            }
            for(HomeWorkRecord homework : homeworkList) {
                GeoCode homeworkPoint = new GeoCode(homework.getLat(), homework.getLon());
                if (isNearHomeWork(homeworkPoint, point)) {
                    rc = true;
                    break;
                }
            }

        }
        return rc;
    }


    private static boolean isNearHomeWork(GeoCode homework, GeoCode point) {

        double distance = GeoUtil.getDistance(homework.getLatitude(), homework.getLongitude(), point.getLatitude(), point.getLongitude());
        // The bound is inclusive, so a point exactly one radius away counts as near.
        if (distance <= NEAR_HOMEWORK_RADIUS) {
            return true;
        }

        return false;
    }

}
