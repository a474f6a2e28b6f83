/*
 * Reorders the response's results so that those carrying admin info come first, after passing
 * them, together with a city name, to AddressDongHandleUtil. The command runs only when
 * OneboxConfig.preferLegalDong() is on. The city comes from the first tag candidate in use, with
 * sub-city preferred over city. Results without admin info keep their relative order behind the
 * moved ones.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.AddressDongHandleUtil;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class KRDongFiltering extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) {        
        // Returns true, so the command is skipped, whenever the legal-dong preference is off.
        return false == OneboxConfig.preferLegalDong();
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxResponse response = responseWrapper.getResponse();
        if (response == null) {
            return;
        }

        List<OneboxResult> oneboxResults = response.getOneboxResults();
        if (CollectionUtils.isEmpty(oneboxResults)) {
            return;
        }

        // The sub-city of the first tag candidate in use wins; the city is read only when the
        // sub-city is empty.
        String cityString = response.getTagCandidatesInUse().get(0).getSubCity(null);
        if (StringUtils.isEmpty(cityString)) {
            cityString = response.getTagCandidatesInUse().get(0).getCity(null);
        }

        // With no city name, the result list is left exactly as it was.
        if (StringUtils.isEmpty(cityString)) {
            return;
        }
        
        List<OneboxResult> dongSearchResults = new LinkedList<>();
        // Walking backwards keeps remove(i) from shifting indices that are still to be visited,
        // and inserting at 0 restores the original order. Example: [A(admin), B, C(admin)] gives
        // dong list [A, C] and leaves [B].
        for (int i = oneboxResults.size() - 1; i >= 0; i--) {
            if (oneboxResults.get(i).getAdminInfo() != null) {
                dongSearchResults.add(0, oneboxResults.get(i));
                oneboxResults.remove(i);
            }
        }
        
        AddressDongHandleUtil.getInstance().handleDongAddress(cityString, dongSearchResults);
        // Whatever the handler left in the dong list goes to the front; in the example above this
        // gives [A, C, B].
        oneboxResults.addAll(0, dongSearchResults);
    }
}
