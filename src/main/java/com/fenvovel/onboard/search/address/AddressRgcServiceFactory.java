package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.rgc.RGCService;
import com.fenvovel.onboard.search.service.ServiceEngineFactory;

/**
 * The factory of rgc service.
 */
public class AddressRgcServiceFactory extends
		ServiceEngineFactory<AddressEngine, AddressRGCService> {

	/**
	 * The default service.
	 */
	private AddressRGCService defaultUnifiedRgcService = new RGCService();

	/**
	 * The hidden constructor.
	 */
	private AddressRgcServiceFactory() {
		// The RGC service is registered at construction and doubles as the default service.
		registerService(defaultUnifiedRgcService);
	}

	/**
	 * Get the rgc service by specified service name.
	 * 
	 * @param serviceRequest
	 *            the service request providing the rgc engines.
	 * @param serviceName
	 *            service name.
	 * @return the rgc service.
	 */
	public AddressRGCService getService(ServiceRequest serviceRequest,
			String serviceName) {
		// Unlike the geocoding factories, engines here come from the request's RGC engine list,
		// not its address engines.
		return getService(serviceRequest.getRgcEngines(), serviceName);
	}

	public AddressRGCService getService(ServiceRequest serviceRequest) {
		return getService(serviceRequest.getRgcEngines());
	}

	/**
	 * Getinstance for singleton pattern.
	 * 
	 * @return the instance.
	 */
	public static AddressRgcServiceFactory getInstance() {
		// The lazy holder defers construction to the first call, and class initialization
		// guarantees a single instance.
		return AddressServiceFactoryLazyHolder.INSTANCE;
	}

	/**
	 * Lazy load instance holder.
	 */
	private static class AddressServiceFactoryLazyHolder {
		/**
		 * The instance.
		 */
		private static final AddressRgcServiceFactory INSTANCE = new AddressRgcServiceFactory();
	}

	/**
	 * Get the default rgc service.
	 * 
	 * @return default service.
	 */
	@Override
	public AddressRGCService getDefaultService() {
		return defaultUnifiedRgcService;
	}
}
