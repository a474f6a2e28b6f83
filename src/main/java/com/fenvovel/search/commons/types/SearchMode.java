/*
 * Declares two constants, Cloud and Onboard, and no other members.
 */
package com.fenvovel.search.commons.types;

public enum SearchMode {
	Cloud,
	Onboard
}
