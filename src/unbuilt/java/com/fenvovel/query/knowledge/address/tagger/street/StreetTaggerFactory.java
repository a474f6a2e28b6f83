/*
 * Builds a street tagger for a country and shares one knowledge repository and one route-number
 * standardizer per country across calls. The first request for a country creates a
 * TaggerInitilization, which loads the repository by the country's ISO3 name and initializes a
 * standardizer from that repository and a pattern path. That pair is cached in a static map. China
 * gets a CNStreetTagger with a CNRouteNumberStandardizer, and every other country gets a
 * USStreetTagger with a plain RouteNumberStandardizer.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.CN.CNRouteNumberStandardizer;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.address.common.standardization.RouteNumberStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.HashMap;
import java.util.Map;

public class StreetTaggerFactory {

    // ----------------------------------- PRIVATE VARIABLES -----------------------------------

    private static Map<ACCountry, TaggerInitilization> initMap = new HashMap<ACCountry, TaggerInitilization>();

    // ----------------------------------- PUBLIC METHODS -----------------------------------

    public static StreetTagger getStreetTagger(String query, boolean doCleanUp, ACCountry country) {

        // The cache lookup comes before the country check, so China and other countries both reuse
        // their cached resources.
        TaggerInitilization init = initMap.get(country);
        if (init == null) {
            init = new TaggerInitilization(country);
            initMap.put(country, init);
        }

        // Only the repository and standardizer come from the cache; the query and clean-up flag go
        // into a new tagger on every call.
        if (ACCountry.CHINA == country) return new CNStreetTagger(init.knowledgeRepository, init.routeNumberStandardizer,
                query, doCleanUp);

        return new USStreetTagger(init.knowledgeRepository, init.routeNumberStandardizer, query, doCleanUp);

    }

    // ----------------------------------- INNER CLASSES -----------------------------------

    private static class TaggerInitilization {

        public KnowledgeRepository knowledgeRepository;
        public ComponentStandardizer routeNumberStandardizer;

        // ----------------------------------- CONSTRUCTORS -----------------------------------

        public TaggerInitilization(ACCountry country) {
            // The repository is fetched by the ISO3 name, while the pattern path below uses the
            // lowercase ISO2 name.
            knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());

            if (country == ACCountry.CHINA) {
                CNRouteNumberStandardizer standardizer = new CNRouteNumberStandardizer();
                // For China the path becomes "misc/patterns/cn/routenumber"; initialize must run
                // before the standardizer is handed to a tagger.
                standardizer.initialize(knowledgeRepository, "misc/patterns/" + country.getIso2Name().toLowerCase()
                        + "/routenumber");
                routeNumberStandardizer = standardizer;
            } else {
                // Every country other than China uses the generic standardizer, loaded from its
                // own ISO2-named pattern folder.
                RouteNumberStandardizer standardizer = new RouteNumberStandardizer();
                standardizer.initialize(knowledgeRepository, "misc/patterns/" + country.getIso2Name().toLowerCase()
                        + "/routenumber");
                routeNumberStandardizer = standardizer;
            }
        }

    }

}
