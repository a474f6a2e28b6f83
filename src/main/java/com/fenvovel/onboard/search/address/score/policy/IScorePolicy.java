package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.score.Score;

/*
	Make sure calcScore is thread safe
	It will be invoked in multi-thread and shared by all requests
*/

public interface IScorePolicy {
	/**
	 * Implementations are held as shared instances across requests, so no per-call state may live
	 * in fields.
	 */
	public Score calcFilterScore(GeoCodingRequest request, GeoCodedAddress address);
	
	public Score calcOutputScore(GeoCodingRequest request, GeoCodedAddress address);

}
