/*
 * Three admin kinds that gson reads and writes by their exact spellings.
 */
package com.fenvovel.entity.service.model.v4;

public enum AdminType {
    normal, capitial, municipality
}
