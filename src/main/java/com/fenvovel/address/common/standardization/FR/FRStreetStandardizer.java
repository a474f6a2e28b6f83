/*
 * Standardizes French street text by turning apostrophes into spaces and delegating to a wrapped
 * US street standardizer. It then restores the original text and re-parses a multi-word body to
 * recover a street type on the side that lacked one. The initialize method must succeed on the
 * wrapped standardizer before standardize is used, and pattern generation is forwarded to it as
 * well.
 */
package com.fenvovel.address.common.standardization.FR;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import org.apache.commons.lang.StringUtils;

public class FRStreetStandardizer extends ComponentStreetStandardizer {
    private USStreetStandardizer usStandardizer;

    public FRStreetStandardizer() {
        usStandardizer = new USStreetStandardizer();
    }

    @Override
    public void generateStreetPatterns(String str) {
        usStandardizer.generateStreetPatterns(str);
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository repository, String repositoryDir) {
        if (init)
            return true;
        System.out.println("[CAStreetStandardizer] Start initialize");
        long t1 = System.currentTimeMillis();
		
        // If the wrapped initialization fails, init stays false, so a later call tries again.
        if (!usStandardizer.initialize(repository, repositoryDir)) {
            return false;
        }
        
        long t2 = System.currentTimeMillis();
        System.out.println("[CAStreetStandardizer] End initialize: " + (t2 - t1));
        // The flag is set only after the wrapped standardizer is ready.
        init = true;

        return true;
    }
    
    @Override
    public Street standardize(String street, boolean cleanUpFirst) {
		String streetInProcess = street;
		/* handles French "'" as part of street name. e.g. "St GLAUCIAN D'OC" */
		if (StringUtils.isNotEmpty(street)) {
		    streetInProcess = street.replaceAll("'", " ");
		}
        Street streetObj = usStandardizer.standardize(streetInProcess, cleanUpFirst);
        if (streetObj == null) {
            return null;
        }
        /* replace street name */
        streetObj.setOriginalName(street);
        // Route numbers and single-word bodies are returned as parsed.
        if (!streetObj.isRouteNumber() && streetObj.getBody()
                .indexOf(" ") >= 0) {
			/* a multi-word body may still hold the street type missing on the other side */
            Street subStreet = null;
            // When only a prefix type was found, the body is parsed again without cleanup; if that
            // yields a suffix type, the street is rebuilt with both types and the shorter inner
            // body.
            if (!streetObj.getPrefixStreetType().isEmpty()) {
                subStreet = usStandardizer.standardize(streetObj.getBody(), false);
                if (!subStreet.getSuffixStreetType().isEmpty()) {
                    streetObj = usStandardizer.constructStreet(streetObj.getOriginalName(), subStreet.getBody(),
                        streetObj.getPrefixDirection(), streetObj.getPrefixStreetType(),
                        streetObj.getSuffixDirection(), subStreet.getSuffixStreetType());
                }
            } else if (!streetObj.getSuffixStreetType().isEmpty()) {
                // This mirrors the case above: a suffix type alone prompts a search of the body
                // for a prefix type.
                subStreet = usStandardizer.standardize(streetObj.getBody(), false);
                if (!subStreet.getPrefixStreetType().isEmpty()) {
                    streetObj = usStandardizer.constructStreet(streetObj.getOriginalName(), subStreet.getBody(),
                        streetObj.getPrefixDirection(), subStreet.getPrefixStreetType(),
                        streetObj.getSuffixDirection(), streetObj.getSuffixStreetType());
                }
            }
        }

        return streetObj;
    }
}
