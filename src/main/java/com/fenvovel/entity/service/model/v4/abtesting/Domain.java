/*
 * Empty class, declaring no fields, constructors or methods of its own.
 */
package com.fenvovel.entity.service.model.v4.abtesting;

public class Domain {
}
