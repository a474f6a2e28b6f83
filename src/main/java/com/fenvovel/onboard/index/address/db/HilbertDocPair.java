/*
 * A serializable holder with public fields pairing a long hilbertCode with a UnifiedInputDocument;
 * serializing it also serializes doc, so that object must be serializable too.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.Serializable;

public class HilbertDocPair implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public long hilbertCode;
    
    public UnifiedInputDocument doc;
    
    public  HilbertDocPair() {
        
    }
    
    public static void main(String[] args){
    }
}
