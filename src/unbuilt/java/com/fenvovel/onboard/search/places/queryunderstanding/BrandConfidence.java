/*
 * Holds a chain id, its best matching label and a confidence score. There are no setters, so the
 * values stay fixed after construction. The constructor takes the chain id first.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

public class BrandConfidence {
    private double confidence;
    private String bestMatchLabel;
    private String chainId;

    public BrandConfidence(String chainId, String bestMatchLabel, double confidence){
        this.chainId = chainId;
        this.bestMatchLabel = bestMatchLabel;
        this.confidence = confidence;
    }

    public double getConfidence(){
        return this.confidence;
    }


    public String getBestMatchLabel(){
        return this.bestMatchLabel;
    }

    public String getChainId() {
        return chainId;
    }
}
