/*
 * Serves the same phase-by-phase command lists as RGCCommandFactory, but builds none of them
 * itself. Each list starts empty and is replaced only through its setter, so whoever calls the
 * setters assembles the pipeline. The search list is chosen from the request type exactly as in
 * RGCCommandFactory. Until the setters run, every phase returns an empty list and no command
 * executes.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

public class RGCCommandFactoryBean implements SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse> {

    /**
     * Empty placeholders; each one is overwritten, not appended to, when its setter is called.
     */
    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> streetSearchCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> citySearchCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPreprocessCommands(RequestWrapper<RGCRequest> reqWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getSearchCommands(RequestWrapper<RGCRequest> reqWrapper) {

        // Same selection as RGCCommandFactory: STREET gets the street list, while CITY and every
        // other type get the city list. A null type throws NullPointerException.
        switch (reqWrapper.getRequest().getRequestType()) {
            case STREET:
                return streetSearchCommands;

            case CITY:
                return citySearchCommands;
        }

        return citySearchCommands;
    }

    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPostprocessCommands(RequestWrapper<RGCRequest> reqWrapper) {
        return postprocessCommands;
    }


    /***************************************************
     *
     *  [injections..]
     *
     ***************************************************/
        public void setPreprocessCommands(List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> preprocessCommands) {
            // Keeps the caller's list object itself, so later changes the caller makes to it show
            // up in every request served afterwards. Passing null makes getPreprocessCommands
            // return null.
            this.preprocessCommands = preprocessCommands;
        }

        public void setStreetSearchCommands(List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> streetSearchCommands) {
            // Stored as given, like the preprocessing list, and returned for STREET requests.
            this.streetSearchCommands = streetSearchCommands;
        }

        public void setCitySearchCommands(List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> citySearchCommands) {
            // Stored as given and returned for CITY requests and for any other request type.
            this.citySearchCommands = citySearchCommands;
        }

        public void setPostprocessCommands(List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> postprocessCommands) {
            // Stored as given and returned unchanged for every request.
            this.postprocessCommands = postprocessCommands;
        }
}
