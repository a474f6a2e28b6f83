/*
 * Deprecated v2-package alias that adds nothing to its incremental-package parent class.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

@Deprecated
public class ChangeSetInfo extends com.fenvovel.onboard.incremental.ChangeSetInfo {
}
