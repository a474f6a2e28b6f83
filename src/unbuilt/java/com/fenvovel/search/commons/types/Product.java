/*
 * Declares seven product constants with no fields, constructors or methods.
 */
package com.fenvovel.search.commons.types;

public enum Product {
	DENALI,
	FORD_GEN3,
    NEWBERRY, 
	SCOUT,
	FENVOVEL,
	YANGZI,
    RHINE
}
