/*
 * Scores a geocoded candidate only by its distance. Scores fall in a straight line up to the
 * search radius and then drop very slowly beyond it. Both public methods go through calcScore,
 * which reads only address.getDistance(). The filter variant gives lower values than the output
 * variant. The only state is the limit fixed at construction, so shared instances read but never
 * change it.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.score.Score;

public class DistanceScorePolicy implements IScorePolicy{

	private int distanceLimit = 8;
	
	public DistanceScorePolicy(int searchRadius) {
		// The radius is multiplied by 1000 and compared directly with getDistance(); a radius of 5
		// gives a limit of 5000.
		this.distanceLimit = searchRadius * 1000;
	}
	
	@Override
	public Score calcFilterScore(GeoCodingRequest request,
			GeoCodedAddress address) {
		return calcScore(request, address, true);
	}

	@Override
	public Score calcOutputScore(GeoCodingRequest request,
			GeoCodedAddress address) {
		return calcScore(request, address, false);
	}
	
	private Score calcScore(GeoCodingRequest request, GeoCodedAddress address, boolean isFilter) {
		double distance = address.getDistance();
		// isFilter selects the scale: the filter curve runs from 0.96 down to 0.48, the output
		// curve from 1.0 down to 0.5.
		double score = (isFilter) ? calculateFilterScore(distance) : calculateOutputScore(distance); 
		return new Score((float)score);
	}

	private double calculateFilterScore(double distance) {
		double score = 0d;
		// Uses <=, unlike the output side's <. At exactly the limit the filter gives 0.48, while
		// the output takes its far branch and gives 0.5.
		if(distance <= distanceLimit) {
			// With a limit of 5000 and a distance of 2500: 0.96 - 0.48 * 0.5 = 0.72.
			score = 0.96 - 0.48 * distance / distanceLimit;
		} else {
			// Past the limit the score loses 0.0000001 per unit. With a limit of 5000 and a
			// distance of 15000: 0.2 - 10000 * 0.0000001 = 0.199.
			score = 0.2 - (distance - distanceLimit) * 0.0000001;
			// The score reaches zero only when the excess distance is 2,000,000 or more. From then
			// on a flat 0.1 is returned.
			if(score <= 0) {
				score = 0.1;
			}
		}
		return score;
	}
	
	private double calculateOutputScore(double distance) {
		double score = 0d;
		if(distance < distanceLimit) {
			score = 1.0 - 0.5 * distance / distanceLimit;
		} else {
			// The same tail as the filter, but starting from 0.5, so it reaches zero only at an
			// excess of 5,000,000.
			score = 0.5 - (distance - distanceLimit) * 0.0000001;
			if(score <= 0) {
				score = 0.1;
			}
		}
		return score;
	}

}
