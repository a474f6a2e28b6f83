/*
 * Follows the same flow as the city alias lookup, but for localities. Candidates from the
 * country's admin tagger with HIGH or MODERATE likelihood become aliases, skipping the input name
 * ignoring case and any repeats, and an empty list comes back when tagging is off or nothing is
 * found.
 */
package com.fenvovel.onboard.search.address.admintagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.knowledge.admin.tag.AdminCandidate;
import com.fenvovel.search.knowledge.admin.tag.AdminLikelihood;
import com.fenvovel.search.knowledge.admin.tag.AdminTagResult;
import com.fenvovel.search.knowledge.admin.tag.AdminTaggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalityAdminTaggerUtil implements AdminTaggerConstant {
    /**
     * Built from every Region constant, so the tagger is reached only when
     * Region.getCurrentRegion() returns a value outside this list; otherwise the method returns an
     * empty list straight away.
     */
    public static final List<Region> LOCALITY_DISABLE_REGIONS = Arrays.asList(Region.values());

    public static List<String> getLocalityAliasNames(ACCountry acCountry, String LocalityName) {
        List<String> localityNames = new ArrayList<>();
        if (!LOCALITY_DISABLE_REGIONS.contains(Region.getCurrentRegion())) {
            AdminTagResult result = AdminTaggerFactory.getAdminTagger(acCountry.getIso3Name())
                    .tagAdminLocality(LocalityName);
            if (result != null) {
                List<AdminCandidate> adminCandidates = result.getAdminCandidateList();
                for (AdminCandidate adminCandidate : adminCandidates) {
                    // The repeat check uses List.contains and so is case-sensitive: "Soho" and
                    // "SOHO" from two candidates are both kept.
                    if ((adminCandidate.getLikelihood() == AdminLikelihood.HIGH
                            || adminCandidate.getLikelihood() == AdminLikelihood.MODERATE)
                            && !(LocalityName.equalsIgnoreCase(adminCandidate.getAdminName())
                            || localityNames.contains(adminCandidate.getAdminName()))) {
                        localityNames.add(adminCandidate.getAdminName());
                    }
                }
            }
        }
        return localityNames;
    }

}
