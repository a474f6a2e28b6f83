/*
 * Enumerates the category hierarchies by string id; fromString matches ids ignoring case and
 * returns null for null or unknown input.
 */
package com.fenvovel.onboard.search.places.category;

public enum CategoryHierarchy {
	DEFAULT("1"),
	SGL2("2");
	
	private String hierarchyId;
	
	private CategoryHierarchy(String id) {
		this.hierarchyId = id;
	}

	public String getHierarchyId() {
		return hierarchyId;
	}
	
	public static CategoryHierarchy fromString(String str) {
		for (CategoryHierarchy h : CategoryHierarchy.values()) {
			if (h.hierarchyId.equalsIgnoreCase(str)) {
				return h;
			}
		}
		
		return null;
	}
}
