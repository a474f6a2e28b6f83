/*
 * Supplies a fixed three-stage command pipeline for address-info searches: one preprocess command
 * (EntityIdDecoder), one search command and one postprocess command. The lists are filled once in
 * the constructor. Each getter ignores its request wrapper and returns the same list object on
 * every call, so every request runs the same commands in the same order.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class AddressInfoCommandFactory implements SearchFlowCommandFactory<AddressInfoRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Each stage list starts empty here and holds exactly one command once the constructor has
     * run.
     */
    private List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> searchCommands = new ArrayList<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>>();
    private List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>>();
    
    public AddressInfoCommandFactory(){
        preprocessCommands.add(new EntityIdDecoder());
        searchCommands.add(new AddressInfoSearchCommand());
        postprocessCommands.add(new FilterAddressInfoResultCommand());
    }
    /**
     * The request wrapper is not consulted; the three getters differ only in which stored list
     * they return.
     */
    @Override
    public List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> getPreprocessCommands(RequestWrapper<AddressInfoRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> getSearchCommands(RequestWrapper<AddressInfoRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>> getPostprocessCommands(RequestWrapper<AddressInfoRequest> requestWrapper) {
        return postprocessCommands;
    }

}
