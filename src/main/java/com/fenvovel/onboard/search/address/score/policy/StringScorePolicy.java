/*
 * Scores an ordinary geocoding query by comparing the request's standardized address with the
 * candidate field by field. The item scores and a reduce factor collect in one Score. Subclasses
 * get the same Score through addMoreItemScore, called just before calculateScore combines
 * everything. Street scores may be rechecked against a city-prefixed street name. A missing
 * candidate door can still earn partial credit when every other field given matches. The class
 * keeps no per-request state, and the shared pattern produces a new Matcher on each call.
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
import com.fenvovel.onboard.search.address.score.Weight;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/*

Calculate score for search normal query.
Make sure calcScore is thread safe, as it will be invoked in multi-thread and shared by all requests

*/
public  class   StringScorePolicy  implements IScorePolicy{

	/**
	 * Matches a name made entirely of uppercase letters or digits followed only by CJK characters.
	 * Group 2 is the CJK part; for a name like "G15" followed by Chinese text, group 2 is the
	 * Chinese text.
	 */
	public static final Pattern HIGHWAY_START_WITH_FLAG_PATTERN = Pattern.compile("^([A-Z0-9]+)([\u4e00-\u9fa5]+)$");
	/**
	 * Defaults to Weight's full item set; subclasses may replace it in their constructors.
	 */
	protected Set<AddressAttribute> scoredTokens = Weight.getAllScoredItems();

    @Override
	public Score calcFilterScore(GeoCodingRequest request,GeoCodedAddress address) {
        return calcScore(request,address,true);
	}

    @Override
    public Score calcOutputScore(GeoCodingRequest request, GeoCodedAddress address) {
        return calcScore(request,address,false);
    }

    protected Score calcScore(GeoCodingRequest request, GeoCodedAddress address, boolean calcFilterScore) {
    	Score score = new Score(); 
    	
    	StdAddress requestAddress = request.getStdAddress();
    	StdAddress candidateAddress = address.getAddress();

    	Locale locale = request.getLocale();
		ACCountry country = requestAddress.getCountry();
		// The locale's language is used if present, otherwise the first language listed for the
		// country.
		ACLanguage language = (locale != null) ? ACLanguage.parse(locale.getLanguage()) : country.getLanguages().get(0);

    	if( requestAddress.getStreet() != null && candidateAddress.getStreet() != null ) {
    		Score itemScore = RichFieldScorer.scoreStreet( address.getRichAddress().getStreet(), requestAddress.getStreet(), country, language );
    		// When the candidate street, with any route code removed, begins with the candidate
    		// city's body, the street is also scored from the standardized candidate street along
    		// with that city. The higher result is kept.
    		if ( meetRecheckCondition( candidateAddress ) ) {
    			Score backupItemScore = RichFieldScorer.scoreStreet(candidateAddress.getStreet(), requestAddress.getStreet(), country, language, address.getAddress().getCity() );
    			// The backup replaces the rich-street score only when both exist and the backup is
    			// strictly higher. On a tie the first score stays.
    			if (itemScore!=null && backupItemScore!=null && (itemScore.getFloatScore()<backupItemScore.getFloatScore())){
    				score.addItemScore(AddressAttribute.STREET,backupItemScore);
    			} else {
    				score.addItemScore(AddressAttribute.STREET, itemScore);
    			}
    		} else {
				score.addItemScore(AddressAttribute.STREET, itemScore);
			}
    	}
    	
    	if( requestAddress.getXstreet() != null && candidateAddress.getXstreet() != null ) {
    		Score itemScore = RichFieldScorer.scoreStreet( address.getRichAddress().getXstreet(), requestAddress.getXstreet(), country, language );
    		score.addItemScore(AddressAttribute.CROSS_STREET, itemScore);
    	}

		// Set when the request names a locality or city that the candidate lacks. It leads to a
		// 0.9 NULL_MATCH reduce factor near the end.
		boolean cityCtxMismatch = false;
    	// When the raw request has locality or city text, only one of the two items is recorded.
    	if( StringUtils.isNotBlank(request.getAddress().getLocalityOrCity()) ) {
    		Score cityScore = null, localityScore = null;
    		
    		if( requestAddress.getLocality() != null && candidateAddress.getLocality() != null ) {
    			localityScore = RichFieldScorer.scoreLocality(address.getRichAddress().getLocality(), requestAddress.getLocality(), country, language);
    		} else if ( requestAddress.getLocality() != null && candidateAddress.getLocality() == null ) {
				cityCtxMismatch = true;
    		}
    		
    		if(requestAddress.getCity() != null && candidateAddress.getCity() != null ) {
    			cityScore = RichFieldScorer.scoreCity(address.getRichAddress().getCity(), requestAddress.getCity(), country, language);
    		} else if ( requestAddress.getCity() != null && candidateAddress.getCity() == null ) {
				cityCtxMismatch = true;
    		}

    		// An exact 1.0 on either locality or city clears the mismatch raised by the other
    		// field being absent.
    		if( (localityScore != null && localityScore.getFloatScore() == 1.0) || (cityScore != null && cityScore.getFloatScore() == 1.0) ) {
				cityCtxMismatch = false;
			}

    		// Only the better of the two is recorded. Locality wins only if strictly higher:
    		// locality 0.9 against city 0.7 records LOCALITY, while 0.8 against 0.8 records CITY.
    		if( localityScore == null && cityScore != null ) {
    			score.addItemScore(AddressAttribute.CITY, cityScore);
    		} else if( localityScore != null && cityScore == null ) {
    			score.addItemScore(AddressAttribute.LOCALITY, localityScore);
    		} else if( localityScore != null && cityScore != null  && Float.compare(localityScore.getFloatScore(), cityScore.getFloatScore()) > 0 ) {
    			score.addItemScore(AddressAttribute.LOCALITY, localityScore);
    		} else if( cityScore != null ) {
    			score.addItemScore(AddressAttribute.CITY, cityScore);
    		}
    	} else {
    		// Without raw locality or city text, both are scored independently and the locality
    		// uses the overload that also receives the candidate. A mismatch raised here is never
    		// cleared.
    		if( requestAddress.getLocality() != null && candidateAddress.getLocality() != null ) {
    			score.addItemScore(AddressAttribute.LOCALITY, RichFieldScorer.scoreLocality(address, address.getRichAddress().getLocality(), requestAddress.getLocality(), country, language) );
			} else if ( requestAddress.getLocality() != null && candidateAddress.getLocality() == null ) {
				cityCtxMismatch = true;
			}
    		
    		if( requestAddress.getCity() != null && candidateAddress.getCity() != null ) {
    			score.addItemScore(AddressAttribute.CITY, RichFieldScorer.scoreCity(address.getRichAddress().getCity(), requestAddress.getCity(), country, language));
			} else if ( requestAddress.getCity() != null && candidateAddress.getCity() == null ) {
				cityCtxMismatch = true;
			}
		}

    	if(requestAddress.getCounty() != null && candidateAddress.getCounty() != null) {
    		Score itemScore = RichFieldScorer.scoreCounty(address.getRichAddress().getCounty(), requestAddress.getCounty(), country, language);
    		score.addItemScore(AddressAttribute.COUNTY, itemScore);
    	}
    	
    	if(requestAddress.getState() != null && candidateAddress.getState() != null) {
    		// State uses the dedicated state scorer, where the prefix policy uses the prefix
    		// scorer.
    		Score itemScore = ScorerFactory.getStateScorer().calcScore(country, language, requestAddress.getState(), candidateAddress.getState());	    
    		score.addItemScore(AddressAttribute.STATE, itemScore);
    	}
    	
    	if(requestAddress.getDoor() != null) {
    		Score itemScore = ScorerFactory.getDoorScorer().calcScore(country, language, requestAddress.getDoor(), candidateAddress.getDoor());
    		score.addItemScore(AddressAttribute.DOOR, itemScore);
			// If the candidate door is missing or not equal, yet every other field the request
			// supplies matches, the door score is pulled halfway toward 1.
			if(   !(candidateAddress.getDoor() != null && requestAddress.getDoor().equals(candidateAddress.getDoor()))
				&& sameAddressWithoutDoorNumber(requestAddress, candidateAddress)) {
				// The current DOOR item is averaged with 1, so 0.4 becomes 0.7 and 0 becomes 0.5.
				float newScore = (1f + score.getItemScore(AddressAttribute.DOOR).getFloatScore()) / 2;
				score.addItemScore(AddressAttribute.DOOR, new Score(newScore));
			}
		}
    	
    	//TODO handle empty door string
    	if(requestAddress.getPostalcode()!=null && candidateAddress.getPostalcode() != null) {
    		Score itemScore = ScorerFactory.getPostalCodeScorer().calcScore(country, language, requestAddress.getPostalcode(), candidateAddress.getPostalcode());
    		// For GB, Netherlands and Canada a postal score of 0.9 or more is lifted to at least
    		// 0.99.
    		if((country == ACCountry.GB || country == ACCountry.NETHERLANDS || country == ACCountry.CANADA) && itemScore.getFloatScore() >= 0.9f) {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(Math.max(itemScore.getFloatScore(), 0.99f)));
    		} else {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, itemScore);
    		}
    	} else {
    		// If the raw request holds postal text but either standardized code is missing, postal
    		// code is scored as zero.
    		if(StringUtils.isNotEmpty(request.getAddress().getPostalcode())) {
    			score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(0.0f));// FIXME how to handle this bed category situation
    		}
    	}
    	
    	if(cityCtxMismatch) {
			score.addReduceFactor(Score.FactorAttribute.NULL_MATCH, 0.9f);
		}
    	
    	// Runs after every base item and the reduce factor, so subclasses see and extend the
    	// complete Score before it is combined.
    	addMoreItemScore( request , address , calcFilterScore , score);//call the overrided score .
    	
		return score.calculateScore();
	}

	/**
	 * Called only when the candidate street is non-null. It compares the street's original name,
	 * with any route code removed, against the start of the candidate city's body.
	 */
	private boolean meetRecheckCondition(StdAddress candidateAddress){
		String streetBodyStr = candidateAddress.getStreet().getOriginalName();

		//special logic for highway road names prefixed with a route code
		String cityBodyStr = null;
		Matcher matcher;
		// The whole name must match the pattern; otherwise the street name is tested as it is.
		if( (matcher = HIGHWAY_START_WITH_FLAG_PATTERN.matcher( streetBodyStr )).matches() ) {
			streetBodyStr = matcher.group(2);
		}

		if (candidateAddress.getCity()!=null &&
				streetBodyStr.startsWith(candidateAddress.getCity().getBody())) {
			return true;
		}
		return false;
	}
	
	/**
	 * For each field the request supplies, the candidate must have it and it must be equal. Street
	 * is compared through toCompareString, ignoring case. It returns true only if at least one
	 * compared field set result, so a request with no such fields yields false.
	 */
	private boolean sameAddressWithoutDoorNumber( StdAddress inFields, StdAddress canFields ) {
		
		boolean result=false;
		if(inFields.getCountry()!=null){
			if(canFields.getCountry()==null) return false;
			result=inFields.getCountry().equals(canFields.getCountry());
			if(!result) return result;
		}
		
		if(inFields.getStreet()!=null){
			if(canFields.getStreet()==null) return false;
			result=inFields.getStreet().toCompareString().equalsIgnoreCase(
					canFields.getStreet().toCompareString());
			if(!result) return result;
		}
		
		// When the request's city equals its locality, a candidate passes this step if whichever
		// of its city or locality is present matches. If both are present, nothing is checked.
		// This branch never sets result.
		if(inFields.getCity()!=null&&
		   inFields.getLocality()!=null&&
			inFields.getCity().equals(inFields.getLocality())){
			if(canFields.getLocality()==null&&
					!inFields.getCity().equals(canFields.getCity())) return false;
			if(canFields.getCity()==null&&
					!inFields.getLocality().equals(canFields.getLocality())) return false;
		}else{
			if(inFields.getCity()!=null){
				if(canFields.getCity()==null) return false;
				result=inFields.getCity().equals(canFields.getCity());
				if(!result) return result;
			}
			
			if(inFields.getLocality()!=null){
				if(canFields.getLocality()==null) return false;
				result=inFields.getLocality().equals(canFields.getLocality());
				if(!result) return result;
			}
		}
		
		if(inFields.getCounty()!=null){
			if(canFields.getCounty()==null) return false;
			result=inFields.getCounty().equals(canFields.getCounty());
			if(!result) return result;
		}
		
		if(inFields.getState()!=null){
			if(canFields.getState()==null) return false;
			result=inFields.getState().equals(canFields.getState());
			if(!result) return result;
		}
		
		if(inFields.getPostalcode()!=null){
			if(canFields.getPostalcode()==null) return false;
			result=inFields.getPostalcode().equals(canFields.getPostalcode());
			if(!result) return result;
		}
		
		// The result is false if nothing was compared. It can be true only after at least one
		// check has matched.
		return result;
	}


	protected Score addMoreItemScore(GeoCodingRequest request, GeoCodedAddress address, boolean isFilter, Score score) {
		return score;
	}

}
