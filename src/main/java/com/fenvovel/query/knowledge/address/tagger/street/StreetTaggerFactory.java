/*
 * Builds a street tagger for a country. The repository and route-number standardizer for each
 * country are built once, on the first request, and cached in a static map. Every call still
 * returns a new tagger. CHINA gets a CNStreetTagger with a CNRouteNumberStandardizer, and every
 * other country gets a USStreetTagger with the generic RouteNumberStandardizer.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.routenumber.CNRouteNumberStandardizer;
import com.fenvovel.address.common.standardization.command.routenumber.RouteNumberStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StreetTaggerFactory {

	/**
	 * Keyed by country; entries are added on first use and never removed.
	 */
	private static Map<ACCountry, TaggerInitilization> initMap = new HashMap<ACCountry, TaggerInitilization>();

	public static StreetTagger getStreetTagger(String input, boolean cleanUp, ACCountry country) {
		TaggerInitilization taggerInitilization = initMap.get(country);
		if (taggerInitilization == null) {
			taggerInitilization = new TaggerInitilization(country);
			initMap.put(country, taggerInitilization);
		}

		if (ACCountry.CHINA == country) {
            // The input string is passed in the tagger constructor's country parameter position.
            return new CNStreetTagger(taggerInitilization.knowledgeRepository, taggerInitilization.routeNumberStandardizer, input, cleanUp);
		} else {
            return new USStreetTagger(taggerInitilization.knowledgeRepository, taggerInitilization.routeNumberStandardizer, input, cleanUp);
        }
	}

	private static class TaggerInitilization {

	    public KnowledgeRepository knowledgeRepository;
		public AbstractStandardizer routeNumberStandardizer;

		public TaggerInitilization(ACCountry country) {
            // The repository is fetched by the country's ISO3 name.
            knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            if (country == ACCountry.CHINA) {
				CNRouteNumberStandardizer temp = new CNRouteNumberStandardizer();
				// The pattern resource path uses the lowercased ISO2 name, so each country reads
				// its own routenumber patterns.
				temp.initialize(knowledgeRepository, "misc/patterns/" + country.getIso2Name().toLowerCase(Locale.ROOT) + "/routenumber");
				routeNumberStandardizer = temp;
			} else {
				RouteNumberStandardizer temp = new RouteNumberStandardizer();
				temp.initialize(knowledgeRepository, "misc/patterns/" + country.getIso2Name().toLowerCase(Locale.ROOT) + "/routenumber");
				routeNumberStandardizer = temp;
			}
		}
	}
}
