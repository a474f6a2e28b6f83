/*
 * Adds no fields to EntityRequest, so the filter request carries only the base fields.
 */
package com.fenvovel.entity.service.model.v4;

public class EntityDtsFilterRequest extends EntityRequest {
}
