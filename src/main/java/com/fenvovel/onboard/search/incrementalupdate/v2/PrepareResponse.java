package com.fenvovel.onboard.search.incrementalupdate.v2;

/**
 * Both constructors only forward to the incremental PrepareResponse; no state is added.
 */
@Deprecated
public class PrepareResponse extends com.fenvovel.onboard.incremental.PrepareResponse {
    /** An empty constructor. */
    @Deprecated
    public PrepareResponse() {
    }

    /**
     * Instantiates a new prepare response.
     *
     * @param status
     * @param dataPath
     */
    @Deprecated
    public PrepareResponse(com.fenvovel.onboard.incremental.Status status, String dataPath) {
        super(status, dataPath);
    }
}
