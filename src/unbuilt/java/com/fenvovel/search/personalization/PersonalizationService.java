/*
 * Fetches a user's PersonalizationInfo through an injected retriever and returns null when no
 * retriever is set. The dummy factory wires a retriever that always answers null.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;

public class PersonalizationService {
	private UserProfileRetriverService retriver = null;

	public PersonalizationService(UserProfileRetriverService retriver) {
		this.retriver = retriver;
	}

	public PersonalizationInfo getPersonalizationInfo(String userId) {
		PersonalizationInfo info = null;
		// A null retriever yields null info, the same result the dummy retriever gives.
		if (retriver != null) {
			info = retriver.retriveUserProfile(userId);
		}
		return info;
	}

	public static PersonalizationService getDummyPersonalizationService() {
		return new PersonalizationService(new DummyUserProfileRetriverService());
	}
}
