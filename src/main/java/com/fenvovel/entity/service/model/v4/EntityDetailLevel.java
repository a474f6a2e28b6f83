/*
 * Two detail levels, basic and full, which gson matches by their exact names.
 */
package com.fenvovel.entity.service.model.v4;

public enum EntityDetailLevel {
    basic, full
}
