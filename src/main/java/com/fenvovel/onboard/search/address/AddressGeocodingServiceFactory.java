package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.service.ServiceEngineFactory;

/**
 * The geocoding service factory. The GeoCodingService is registered and used as the default service.
 */
public class AddressGeocodingServiceFactory extends
		ServiceEngineFactory<AddressEngine, AddressGeocodingService> {
	/**
	 * The default search service.
	 */
	private GeoCodingService defaultUnifiedGeoCodingService = new GeoCodingService();

	/**
	 * hidden constructor.
	 */
	private AddressGeocodingServiceFactory() {
		// Registering in the constructor makes the geocoder available as soon as the singleton
		// exists. The same object is what getDefaultService returns.
		registerService(defaultUnifiedGeoCodingService);
	}

	/**
	 * Get the Geocoding service with specified serviceName.
	 * 
	 * @param serviceRequest
	 *            the service request providing the address engines.
	 * @param serviceName
	 *            the service name.
	 * @return the Geocoding service.
	 */
	public AddressGeocodingService getService(ServiceRequest serviceRequest,
			String serviceName) {
		return getService(serviceRequest.getAddressEngines(), serviceName);
	}

	/**
	 * The engine choice comes from the request's address engine list, the same list
	 * AddressDetailServiceFactory reads.
	 */
	public AddressGeocodingService getService(ServiceRequest serviceRequest) {
		return getService(serviceRequest.getAddressEngines());
	}

	/**
	 * The getInstance method of singleton pattern.
	 * 
	 * @return the instance.
	 */
	public static AddressGeocodingServiceFactory getInstance() {
		// The lazy holder defers construction to the first call, and class initialization
		// guarantees a single instance.
		return AddressServiceFactoryLazyHolder.INSTANCE;
	}

	/**
	 * Get default service.
	 * 
	 * @return default Geocoding service.
	 */
	@Override
	public AddressGeocodingService getDefaultService() {
		return defaultUnifiedGeoCodingService;
	}

	/**
	 * Lazy load instance holder.
	 */
	private static class AddressServiceFactoryLazyHolder {
		/**
		 * The instance.
		 */
		private static final AddressGeocodingServiceFactory INSTANCE = new AddressGeocodingServiceFactory();
	}

}
