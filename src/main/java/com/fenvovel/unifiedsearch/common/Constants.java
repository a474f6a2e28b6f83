/*
 * Shared values: the Lucene version used across indexing and parsing, and the schema properties
 * resource names and key prefix.
 */
package com.fenvovel.unifiedsearch.common;

import org.apache.lucene.util.Version;

public class Constants
{

    public final static Version LUCENE_VERSION = Version.LUCENE_45;

    public final static String SCHEMA_PREFIX = "schema";

    public final static String SCHEMA_PROPERTIES = "schema.properties";

    public final static String MODEL_SCHEMA_PROPERTIES = "model.properties";

}
