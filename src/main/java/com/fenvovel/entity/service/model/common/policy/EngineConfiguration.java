/*
 * Another empty policy class; it declares no fields or methods, so its instances carry no state.
 */
package com.fenvovel.entity.service.model.common.policy;

public class EngineConfiguration {
}
