/*
 * Scores autocomplete candidates by prefix matching the typed address fields against the
 * candidate. Filtering is handed to a wrapped basic policy. The output score is built here, field
 * by field, from prefix, door and postal code scorers, and the wrapped policy is used only as a
 * null guard. The wrapped policy is set once in the constructor and never reassigned, so a wrapper
 * only reads it.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.RichFieldScorer;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.address.score.ScorerFactory;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/*

Calculate score for autocomplete results. (eg. prefix match)
Make sure calcScore is thread safe, as it will be invoked in multi-thread and shared by all requests

*/

public class PrefixScorePolicy implements IScorePolicy {

	/**
	 * Supplies filter scores. Built through ScorePolicyFactory it is always one of the factory's
	 * shared non-null policies.
	 */
	private IScorePolicy basicPolicy;
	public PrefixScorePolicy(IScorePolicy basicScorePolicy) {
		this.basicPolicy = basicScorePolicy;
	}
	
	@Override
	public Score calcFilterScore(GeoCodingRequest request,GeoCodedAddress address) {
		// A null wrapped policy yields a null Score rather than an exception, in the output method
		// too.
		if(null == basicPolicy ) return null;
		return basicPolicy.calcFilterScore(request, address);
	}
	

	@Override
	public Score calcOutputScore(GeoCodingRequest request, GeoCodedAddress address) {
		if( null == basicPolicy ) return null;
		// Item scores accumulate in this fresh Score, and calculateScore at the end folds them
		// into the result.
		Score score = new Score();
		
		StdAddress requestAddress=request.getStdAddress();
    	StdAddress candidateAddress=address.getAddress();
    	Locale locale=request.getLocale();
    	
		ACCountry country=requestAddress.getCountry();
		// The request locale's language wins; without a locale the first language listed for the
		// request country is used.
		ACLanguage language= (locale!=null)?ACLanguage.parse(locale.getLanguage()):country.getLanguages().get(0);
		
    	// A field is scored only when both request and candidate have it. If either is missing the
    	// field adds no item at all, rather than a zero.
    	if(requestAddress.getStreet() != null && candidateAddress.getStreet() != null) {
    		// The candidate's rich street is the side being prefix-matched, so a partly typed
    		// request street can still score against the full candidate name.
    		Score itemScore = RichFieldScorer.scorePrefix(address.getRichAddress().getStreet(), requestAddress.getStreet(), country, language);
    		score.addItemScore(AddressAttribute.STREET, itemScore);
    	}
    	
    	if(requestAddress.getXstreet() != null && candidateAddress.getXstreet() != null) {
    		Score itemScore = RichFieldScorer.scorePrefix(address.getRichAddress().getXstreet(),requestAddress.getXstreet(), country, language);
    		score.addItemScore(AddressAttribute.CROSS_STREET, itemScore);
    	}
    	
    	if(requestAddress.getLocality() != null && candidateAddress.getLocality() != null) {
    		Score itemScore = RichFieldScorer.scorePrefix(address.getRichAddress().getLocality(),requestAddress.getLocality(), country, language);
    		score.addItemScore(AddressAttribute.LOCALITY, itemScore);
    	}	
    	
    	if(requestAddress.getCity() != null && candidateAddress.getCity() != null) {
    		Score itemScore = RichFieldScorer.scorePrefix(address.getRichAddress().getCity(), requestAddress.getCity(), country, language);
    		score.addItemScore(AddressAttribute.CITY, itemScore);
    	}
    	
    	if(requestAddress.getCounty() != null && candidateAddress.getCounty() != null) {
    		Score itemScore = RichFieldScorer.scorePrefix(address.getRichAddress().getCounty(), requestAddress.getCounty(), country, language);
    		score.addItemScore(AddressAttribute.COUNTY, itemScore);  
    	}
    	
    	if(requestAddress.getState() != null && candidateAddress.getState() != null) {
    		// State also goes through the prefix scorer here, where StringScorePolicy uses a
    		// dedicated state scorer.
    		Score itemScore = 	ScorerFactory.getPrefixScorer().calcScore(country, language, requestAddress.getState(), candidateAddress.getState());	    
    		score.addItemScore(AddressAttribute.STATE, itemScore);   
    	}
    	
    	// The door is scored whenever the request has one, even if the candidate door is null; the
    	// door scorer receives that null.
    	if(requestAddress.getDoor() != null) {
    		Score itemScore = ScorerFactory.getDoorScorer().calcScore(country, language, requestAddress.getDoor(), candidateAddress.getDoor());
    		score.addItemScore(AddressAttribute.DOOR, itemScore);
    	}
    	
    	//TODO handle empty postal code
    	if(requestAddress.getPostalcode()!=null && candidateAddress.getPostalcode() != null) {
    		Score itemScore = ScorerFactory.getPostalCodeScorer().calcScore(country, language, requestAddress.getPostalcode(), candidateAddress.getPostalcode());
    		// For GB, Netherlands and Canada a postal score of 0.9 or more is raised to at least
    		// 0.99. For example, 0.92 becomes 0.99, while 0.995 stays unchanged.
    		if((country == ACCountry.GB || country == ACCountry.NETHERLANDS || country == ACCountry.CANADA) && itemScore.getFloatScore() >= 0.9f) {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(Math.max(itemScore.getFloatScore(), 0.99f)));
    		} else {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, itemScore);
    		}
    	} else {
    		// The raw request address is checked here, not the standardized one. If it has postal
    		// text but either standardized postal code is missing, a zero postal item is recorded.
    		if(StringUtils.isNotEmpty(request.getAddress().getPostalcode())) {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(0.0f));
    			// FIXME how to handle this bed category situation
    		}
    	}
    
    	
		// No distance item is ever added on this path, whatever the wrapped policy would
		// contribute.
		return score.calculateScore();
	}

}
