/*
 * Finds a candidate whose only tag besides UNKNOWN and IMPLICIT_COUNTRY is a city or top city, and
 * one whose only such tag is a state, keeping the last of each kind. When both exist and the names
 * are equal, the state candidate is removed from the list in place.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.List;

/**
 * When a single-city candidate and a single-state candidate share the same name, drop the state candidate.
 */
public class MergeCityStatePolicy extends AbstractTunePolicy {

    public MergeCityStatePolicy() {
    }

    @Override
    public boolean tune(List<TaggingCandidate> candidates, QueryIdentifierContext context) {
        // A single candidate leaves nothing to merge.
        if (candidates.size() > 1) {
            int cityindex = -1, stateindex = -1;
            String cityname = null, statename = null;
            for (int i = 0; i < candidates.size(); i++) {
                List<Tag> tagList = candidates.get(i).getTagList();
                boolean c = false, s = false;
                String cn = null, sn = null;
                int no = 0;
                for (Tag t : tagList) {
                    // COUNTRY is counted here, so a city candidate that also has an explicit
                    // country tag does not qualify.
                    if(t.getType()!=Tag.TagType.UNKNOWN && t.getType() != Tag.TagType.IMPLICIT_COUNTRY){
                        no++;
                    }
                    if (t.getType() == Tag.TagType.CITY || t.getType() == Tag.TagType.TOPCITY) {
                        c = true;
                        cn = t.getName();
                    }
                    if (t.getType() == Tag.TagType.STATE) {
                        s = true;
                        sn = t.getName();
                    }
                }
                // Tags CITY and UNKNOWN give no = 1, so the candidate qualifies; CITY plus
                // LOCALITY gives 2 and it does not.
                if (no == 1 && c == true) {
                    cityindex = i;
                    cityname = cn;
                }
                if (no == 1 && s == true) {
                    stateindex = i;
                    statename = sn;
                }
            }
            if (cityindex >= 0 && stateindex >= 0) {
                // The names are taken from the city tag and the state tag of the candidates and
                // compared without case.
                if(cityname.equalsIgnoreCase(statename)) {
                    // Only the state candidate is dropped; the city candidate stays at its
                    // position.
                    candidates.remove(stateindex);
                }
            }

        }
        // Returns false whether or not a candidate was removed.
        return false;
    }
}
