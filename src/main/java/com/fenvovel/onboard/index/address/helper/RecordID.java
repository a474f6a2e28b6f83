package com.fenvovel.onboard.index.address.helper;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Record Id
 */
public class RecordID implements Comparable<RecordID> {
    /* txdID represents the txd street id. */
    private long txdID = 0L;

    /* poolIndex represents the pool index */
    private int poolIndex = 0;

    /**
     * Unpacks a record id: the low 60 bits are the txd id and the top 4 bits the pool index, so
     * the pool index is always 0 to 15. Example: (3L << 60) + 42 gives pool index 3 and txd id 42.
     */
    public static RecordID valueof(long recordId) {
        long txdID = recordId & 0xFFFFFFFFFFFFFFFL;
        int pooIndex = (int) (recordId >>> 60);
        return new RecordID(txdID, pooIndex);
    }

    /**
     * According to the txd id and the pool index to get the long type record id.
     */
    public static long toLong(long txdID_, int pooIndex_) {
        // Reverses valueof only while txdID fits in 60 bits and the pool index is 0 to 15; larger
        // values spill into the other field.
        return ((long) pooIndex_ << 60) + txdID_;
    }

    /**
     * Initializing the record id.
     */
    public RecordID(long txdId_, int poiIndex_) {
        txdID = txdId_;
        poolIndex = poiIndex_;
    }

    /**
     * Get the txdId.
     */
    public long getTxdID() {
        return txdID;
    }

    /**
     * Get the pool index.
     */
    public int getPoolIndex() {
        return poolIndex;
    }

    /**
     * "Provide the default equal support."
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RecordID recordID = (RecordID) obj;

        if (poolIndex != recordID.poolIndex) {
            return false;
        }
        if (txdID != recordID.txdID) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (txdID ^ (txdID >>> 32));
        result = 31 * result + poolIndex;
        return result;
    }

    @Override
    public String toString() {
        return poolIndex + "|" + txdID;
    }

    /**
     * According to the txd id and the pool index to get the long type record id.
     */
    public Long toLong() {
        return toLong(txdID, poolIndex);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(RecordID o) {
        // Sorts by txd id first and then by pool index, which is not the order of the packed long,
        // where the pool index sits in the high bits.
        return new CompareToBuilder().append(this.txdID,
                o.txdID).append(this.poolIndex,
                o.poolIndex).toComparison();
    }
}
