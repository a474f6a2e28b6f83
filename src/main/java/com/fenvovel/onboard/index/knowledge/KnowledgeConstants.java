/*
 * Holds the name of the popular-street resource file.
 */
package com.fenvovel.onboard.index.knowledge;

public class KnowledgeConstants {
	
	/**
	 * static resource file
	 */
	public static String POPULAR_STREET = "/" + "popular_street.txt";
	
}
