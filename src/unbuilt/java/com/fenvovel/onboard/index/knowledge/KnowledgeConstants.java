/*
 * Holds the popular street file name appended after a region directory.
 */
package com.fenvovel.onboard.index.knowledge;

public class KnowledgeConstants
{
    public static final String POPULAR_STREET = "/popular_street.txt";
}
