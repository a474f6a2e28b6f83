/*
 * Shared constant names and limits for recording user actions: parameter keys, entity type values,
 * separators, caps on action age and count, and the timestamp pattern.
 */
package com.fenvovel.search.user.insight;

public class ActionParams {
    
    public static final String PARAM_ACTION_NAME = "action_name"; //$NON-NLS-1$
    
    public static final String PARAM_ACTION_TIME = "action_time"; //$NON-NLS-1$
    
    public static final String PARAM_ENTITY_ID = "entity_id"; //$NON-NLS-1$
    
    public static final String ENTITY_TYPE_ADDRESS = "address"; //$NON-NLS-1$
    
    public static final String ENTITY_TYPE_PLACE = "place"; //$NON-NLS-1$
    
    public static final String SEPARATOR = ","; //$NON-NLS-1$
    
    public static final int MAX_ACTION_DAYS = 10;
    
    public static final int MAX_ACTION_RECORDS = 500;
    
    /**
     * SimpleDateFormat-style pattern with a 24-hour clock.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    public static final String CATEGORY_SEPARATOR = ",";

}
