/*
 * Address-detail search built on the shared SearchFlowService type. It hands its own command
 * factory to the inherited flow and reports UNIFIED as its engine.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.address.commands.AddressInfoCommandFactory;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

public class AddressInfoService
	extends
	SearchFlowService<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>
	implements
	AddressDetailService {

	/**
	 * One command factory per service instance; the getter returns this same object on every call.
	 */
	private AddressInfoCommandFactory commandFactory = new AddressInfoCommandFactory();

	@Override
	public SearchFlowCommandFactory<AddressInfoRequest, GeoCodingContext, GeoCodingResponse> getSearchFlowCommandFactory() {
		return this.commandFactory;
	}

	@Override
	public AddressEngine getEngine() {
		// GeoCodingService reports the same engine; the two are registered in separate factories.
		return AddressEngine.UNIFIED;
	}

}
