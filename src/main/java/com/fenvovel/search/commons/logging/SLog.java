/*
 * Shares one SLF4J logger, named "UnifiedSearch", for callers across the code.
 */
package com.fenvovel.search.commons.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLog {
  public static final Logger logger = LoggerFactory.getLogger("UnifiedSearch");
}
