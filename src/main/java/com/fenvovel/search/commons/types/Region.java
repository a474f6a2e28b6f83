/*
 * Declares eleven region constants with no fields, constructors or methods.
 */
package com.fenvovel.search.commons.types;

public enum Region {
	NA,
	EU,
	SA,
	ANZ,
	MEA,
    AF,
	CN,
    TR,
    IL,
    TW,
    KR
}
