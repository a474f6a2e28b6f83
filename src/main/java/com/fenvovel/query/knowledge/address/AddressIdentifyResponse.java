/*
 * Plain holder for a list of address query results; the no-argument constructor leaves the list
 * null until setResults is called.
 */
package com.fenvovel.query.knowledge.address;

import java.util.List;

public class AddressIdentifyResponse {
	private List<AddressQueryResult> results;

	public AddressIdentifyResponse() {

	}

	public AddressIdentifyResponse(List<AddressQueryResult> results) {
		this.results = results;
	}

	public List<AddressQueryResult> getResults() {
		return results;
	}

	public void setResults(List<AddressQueryResult> results) {
		this.results = results;
	}

}
