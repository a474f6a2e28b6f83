/*
 * Three constants, used as the type field of PlaceSource.
 */
package com.fenvovel.entity.service.model.v4;

public enum PlaceSourceType {
    SiriusFuel, SiriusChargeStation, SiriusTheater
}
