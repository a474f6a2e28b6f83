/*
 * Fixes the search flow command's type parameters to the onebox request, context and response
 * types, and adds no members of its own.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

public abstract class Strategy extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{


}
