/*
 * Shared constants for action reporting: request parameter names checked by ActionStoring, entity
 * type names matched case-insensitively by ActionStoreHelper, and the pattern used for stored
 * timestamps.
 */
package com.fenvovel.entity.bindings.android.embedded.action;

/**
 * Action parameter constants
 *
 */
public class ActionParams
{
	public static final String PARAM_ACTION_NAME = "action_name";
	public static final String PARAM_ENTITY_ID = "entity_id";
	public static final String PARAM_ACTION_TIME = "action_time";

	public static final String ENTITY_TYPE_ADDRESS = "address";
	public static final String ENTITY_TYPE_PLACE = "place";
	public static final String SEPARATOR = ",";

	public static final int MAX_ACTION_DAYS = 10;
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
