/*
 * Falls back to the backup candidate stored in the context when no earlier command set a tag
 * candidate on the response. The backup geocoder response and search coordinates are copied with
 * it. The context's geocoding request is also replaced by the backup one, so later steps see data
 * that belongs to the chosen candidate.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

public class BackupCandidateResolverCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> se, ContextWrapper<OneboxContext> ce,
            ResponseWrapper<OneboxResponse> re) throws SearchFlowException {
        OneboxContext context = ce.getContext();
        OneboxResponse response = re.getResponse();
        // Both checks are needed: a tag candidate that is already set is left as it is, and
        // without a backup there is nothing to copy.
        if (response.getTagCandidate() == null && context.getBackupCandidate() != null) {
            response.setTagCandidate(context.getBackupCandidate());
            response.setGeocoderResponse(context.getBackupGeocoderResponse());
            response.setSearchLat(context.getBackupSearchlat());
            response.setSearchLon(context.getBackupSearchlon());
            context.setGeoCodingRequest(context.getBackupGeoCodingRequest());
        }
    }

}
