package com.fenvovel.onboard.search.incrementalupdate.v2;

@Deprecated
public class Status  extends com.fenvovel.onboard.incremental.Status {

    /**
     * Extend the Status Object for providing Additional Message information.
     * 
     * @param ec - Error Code
     * @param msg - Message based on Error Code.
     */
    @Deprecated
    public Status(com.fenvovel.onboard.incremental.ErrorCode ec, String msg) {
        // Takes the incremental ErrorCode, not the v2 ErrorCode enum in this package.
        super(ec, msg);
    }
}
