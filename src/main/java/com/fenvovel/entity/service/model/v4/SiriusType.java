/*
 * Two constants, HIGH_BAND and LOW_BAND, read and written by name.
 */
package com.fenvovel.entity.service.model.v4;

public enum SiriusType {
    HIGH_BAND, LOW_BAND
}
