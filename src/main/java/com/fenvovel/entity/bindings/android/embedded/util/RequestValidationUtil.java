package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.service.model.common.Polygon;

import java.util.Collection;

/**
 * Generic class for keeping all common utility methods
 * 
 *
 */
public class RequestValidationUtil
{
    /**
     * %1$s is the parameter name. The second message takes two names.
     */
    private static final String MSG_MISSING_MANDATORY_PARAMETER = "Missing Mandatory parameter: Please provide value for '%1$s' parameter.".intern();
    private static final String MSG_MISSING_ONE_OF_THE_MANDATORY_PARAMETERS = "Missing Mandatory parameter: Please provide value for at least of the following parameters: '%1$s' or '%2$s' .".intern();
    
    /**
     * Validates the presence of the name + value. 'value' should be not null.  
     * 
     * @param name
     * @param value
     * @throws EntityInvalidRequestException
     */
    public static void validateMandatoryParameter(String name, Object value) throws EntityInvalidRequestException
    {
        if ( value == null )
        {
            throw new EntityInvalidRequestException(String.format(MSG_MISSING_MANDATORY_PARAMETER, name));
        }
    }
    
    /**
     * Validates the presence of the name + collection. 'collection' should be not null and not empty.  
     * 
     * @param name
     * @param collection
     * @throws EntityInvalidRequestException
     */
    public static void validateMandatoryParameter(String name, Collection<?> collection) throws EntityInvalidRequestException
    {
        // Picked at compile time only for arguments declared as a Collection. A collection
        // declared as Object goes to the null-only overload, where an empty collection passes.
        if ( collection == null || collection.isEmpty())
        {
            throw new EntityInvalidRequestException(String.format(MSG_MISSING_MANDATORY_PARAMETER, name));
        }
    }
    
    /**
     * Validates the presence of the name + value. 'value' should be not null, otherwise the given error message is used.  
     * 
     * @param name
     * @param value
     * @param error
     * @throws EntityInvalidRequestException
     */
    public static void validateMandatoryParameter(String name, Object value, String error) throws EntityInvalidRequestException
    {
        // The name is not used; the caller's message is thrown as given.
        if ( value == null )
        {
            throw new EntityInvalidRequestException(error);
        }
    }
    
    /**
     * Passes when either value is non-null. Emptiness is not checked.
     */
    public static void validateAtLeastOneMandatoryParameter(String name1, Object value1, String name2, Object value2) throws EntityInvalidRequestException
    {
        if ( value1 == null && value2 == null )
        {
            throw new EntityInvalidRequestException(String.format(MSG_MISSING_ONE_OF_THE_MANDATORY_PARAMETERS,
                    name1, name2));
        }
    }
    
    /**
     * polygon itself must be non-null. A null points list or fewer than three points is rejected,
     * but null or repeated points are not checked.
     */
    public static void validatePolygon(Polygon polygon) throws EntityInvalidRequestException{
        if(polygon.getPoints() == null || polygon.getPoints().size() < 3){
            throw new EntityInvalidRequestException("Invalid polygon parameter, at least three geo points are needed.");
        }
    }
}
