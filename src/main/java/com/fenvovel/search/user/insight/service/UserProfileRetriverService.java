/*
 * Abstraction for loading a user's personalization profile by user ID.
 */
package com.fenvovel.search.user.insight.service;

import com.fenvovel.search.personalization.data.PersonalizationInfo;

public interface UserProfileRetriverService {
    PersonalizationInfo retriveUserProfile(String userId);
}
