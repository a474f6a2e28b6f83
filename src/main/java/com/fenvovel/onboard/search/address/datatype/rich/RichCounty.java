/*
 * Behaves exactly as RichState, with its abbreviation and synonym lists, and adds nothing.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

public class RichCounty extends RichState {

}
