/*
 * Retriever that answers every user id with no profile, so callers always receive null.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;

class DummyUserProfileRetriverService implements UserProfileRetriverService {

	@Override
	public PersonalizationInfo retriveUserProfile(String userId) {
		return null;
	}

}
