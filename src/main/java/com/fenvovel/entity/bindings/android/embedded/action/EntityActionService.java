/*
 * Clears stored action history, either for all users or for one user, through a single static
 * UserInsightService that is initialized with the given database path before every cleanup call.
 */
package com.fenvovel.entity.bindings.android.embedded.action;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.search.user.insight.UserInsightService;

public class EntityActionService
{
	private static UserInsightService userInsightService = new UserInsightService();

	public static void cleanUpActions(String actionDBPath) throws EntityException
	{
		if (initializeUserInsightService(actionDBPath))
				userInsightService.deleteRecentSearchHistory();
	}

	public static void cleanUpActionsByUserId(String actionDBPath, String userId) throws EntityException
	{
		if (initializeUserInsightService(actionDBPath))
				userInsightService.deleteRecentSearchHistory(userId);
	}

	private static boolean initializeUserInsightService(String actionDBPath) throws EntityException
	{
		// Returns true or throws: any Throwable from initialize, errors included, is wrapped in an
		// EntityException with code 12500, so cleanup runs only after a successful initialize.
		boolean serviceInitializationCompelted = false;
		try
		{
			userInsightService.initialize(actionDBPath);
			serviceInitializationCompelted = true;
		} catch (Throwable t)
		{
			throw new EntityException("12500",
									  "userInsightService initialize failed",
									  t);
		}

		return serviceInitializationCompelted;
	}
}
