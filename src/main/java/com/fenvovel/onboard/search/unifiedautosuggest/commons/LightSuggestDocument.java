package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.address.common.datatype.ACCountry;

import org.apache.lucene.document.Document;

/**
 * A found document with only what selection needs: its country and its distance from the
 * reference point (NaN when there was none).
 */
public class LightSuggestDocument {

    private final Document document;

    private final ACCountry country;

    private final double distance;

    public LightSuggestDocument(Document document, ACCountry country, double distance) {
        this.document = document;
        this.country = country;
        this.distance = distance;
    }

    public Document getDocument() {
        return document;
    }

    public ACCountry getCountry() {
        return country;
    }

    public double getDistance() {
        return distance;
    }
}
