/*
 * Interface with one method that tests a street name and returns a boolean.
 */
package com.fenvovel.query.knowledge.address;

public interface ChineseStreetSZMIdentifier {
	
	boolean isExecatStreetSZM(String streetName);
}
