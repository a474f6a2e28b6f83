/*
 * Holds six string settings in three pairs, a context and a transaction tag for each of address,
 * POI and knowledge data, bound to snake_case JSON keys by Gson and nested in EntityServiceConfig
 * under incremental_config. Every field is null until set or read from JSON, and nothing here
 * checks that a context and its tag are set together.
 */
package com.fenvovel.entity.bindings.android;

import com.google.gson.annotations.SerializedName;

public class IncrementalConfig {
    /**
     * The getters return exactly what was stored, null included, with no trimming or defaulting.
     */
    @SerializedName("address_context")
    private String addressContext;

    @SerializedName("address_transaction_tag")
    private String addressTransactionTag;

    /**
     * Same shape as the address pair; the values are opaque strings to this class.
     */
    @SerializedName("poi_context")
    private String poiContext;

    @SerializedName("poi_transaction_tag")
    private String poiTransactionTag;

    @SerializedName("knowledge_context")
    private String knowledgeContext;

    @SerializedName("knowledge_transaction_tag")
    private String knowledgeTransactionTag;

    public String getAddressContext() {
        return addressContext;
    }

    public void setAddressContext(String addressContext) {
        this.addressContext = addressContext;
    }

    public String getAddressTransactionTag() {
        return addressTransactionTag;
    }

    public void setAddressTransactionTag(String addressTransactionTag) {
        this.addressTransactionTag = addressTransactionTag;
    }

    public String getPoiContext() {
        return poiContext;
    }

    public void setPoiContext(String poiContext) {
        this.poiContext = poiContext;
    }

    public String getPoiTransactionTag() {
        return poiTransactionTag;
    }

    public void setPoiTransactionTag(String poiTransactionTag) {
        this.poiTransactionTag = poiTransactionTag;
    }

    public String getKnowledgeContext() {
        return knowledgeContext;
    }

    public void setKnowledgeContext(String knowledgeContext) {
        this.knowledgeContext = knowledgeContext;
    }

    public String getKnowledgeTransactionTag() {
        return knowledgeTransactionTag;
    }

    public void setKnowledgeTransactionTag(String knowledgeTransactionTag) {
        this.knowledgeTransactionTag = knowledgeTransactionTag;
    }
}
