/*
 * Contract for a check that flags a door number string as a hit.
 */
package com.fenvovel.query.knowledge.address.doornumber.filter;

public interface IFilter {

    boolean hit(String doorNumber);
}
