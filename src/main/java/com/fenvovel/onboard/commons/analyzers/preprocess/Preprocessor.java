package com.fenvovel.onboard.commons.analyzers.preprocess;

import java.util.Collection;

/**
 * Input String preprocessor before it is really used. 
 */
public interface Preprocessor {
    
   /**
    * Returns the forms of s to use; one input may give several.
    */
   Collection<String> preprocess(String s);
   
}
