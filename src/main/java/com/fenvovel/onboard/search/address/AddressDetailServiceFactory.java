/*
 * Singleton factory that hands out AddressDetailService instances, chosen from the address engines
 * named in a ServiceRequest, with an optional search-flow id passed on to the inherited lookup.
 * Each factory builds one AddressInfoService, registers it at construction and also returns it as
 * the default service.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.service.ServiceEngineFactory;

public class AddressDetailServiceFactory extends ServiceEngineFactory<AddressEngine, AddressDetailService> {

    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor registers it.
     */
    private AddressDetailService defaultAddressInfoService = new AddressInfoService();

    private AddressDetailServiceFactory() {
        this.registerService(defaultAddressInfoService);

    }

    public AddressDetailService getService(ServiceRequest serviceRequest, String searchFlowId) {
        return this.getService(serviceRequest.getAddressEngines(), searchFlowId);
    }

    public AddressDetailService getService(ServiceRequest serviceRequest) {
        return this.getService(serviceRequest.getAddressEngines());
    }

    public static AddressDetailServiceFactory getInstance() {
        return AddressServiceFactoryLazyHolder.INSTANCE;
    }

    @Override
    public AddressDetailService getDefaultService() {
        return this.defaultAddressInfoService;
    }

    private static class AddressServiceFactoryLazyHolder {

        /**
         * Holder idiom: class initialisation creates INSTANCE on the first getInstance call, and
         * the JVM's initialisation locking makes it happen only once.
         */
        private static final AddressDetailServiceFactory INSTANCE = new AddressDetailServiceFactory();
    }
}
