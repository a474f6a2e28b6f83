/*
 * Looks up alternative names for a city through the admin tagger for its country and keeps the
 * confident ones. An empty list is returned when the current region is in DISABLE_REGIONS or the
 * tagger returns no result.
 */
package com.fenvovel.onboard.search.address.admintagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.knowledge.admin.tag.AdminCandidate;
import com.fenvovel.search.knowledge.admin.tag.AdminLikelihood;
import com.fenvovel.search.knowledge.admin.tag.AdminTagResult;
import com.fenvovel.search.knowledge.admin.tag.AdminTaggerFactory;

import java.util.ArrayList;
import java.util.List;

public class CityAdminTaggerUtil implements AdminTaggerConstant {
    public static List<String> getCityAliasNames(ACCountry acCountry, String cityName) {
        List<String> cityNames = new ArrayList<>();
        if (!DISABLE_REGIONS.contains(Region.getCurrentRegion())) {
            AdminTagResult result = AdminTaggerFactory.getAdminTagger(acCountry.getIso3Name()).tagAdminCity(cityName);
            if (result != null) {
                List<AdminCandidate> adminCandidates = result.getAdminCandidateList();
                for (AdminCandidate adminCandidate : adminCandidates) {
                    // A candidate is kept if its likelihood is HIGH or MODERATE, it differs from
                    // the input name ignoring case, and it was not already added (a case-sensitive
                    // check). For input "Springfield", a HIGH "springfield" is dropped, a MODERATE
                    // "Spfld" is added once and a LOW name is ignored.
                    if ((adminCandidate.getLikelihood() == AdminLikelihood.HIGH
                            || adminCandidate.getLikelihood() == AdminLikelihood.MODERATE)
                            && !(cityName.equalsIgnoreCase(adminCandidate.getAdminName())
                            || cityNames.contains(adminCandidate.getAdminName()))) {
                        cityNames.add(adminCandidate.getAdminName());
                    }
                }
            }
        }
        return cityNames;
    }

}
