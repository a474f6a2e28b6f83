/*
 * Creates one service lazily and, on first creation, registers a SearchIncrementalUpdateImpl for
 * each of the three layers in static fields. Static getters route by LayerType to those fields.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2;

import com.fenvovel.onboard.search.incrementalupdate.v2.impl.SearchIncrementalUpdateImpl;

public class IncrementalUpdateService
{
	public static enum LayerType 
	{
		POI,
		ADDRESS,
		ENTITY_INSIGHTS
	}
		
	private static SearchIncrementalUpdate poiLayer;
	private static SearchIncrementalUpdate addressLayer;
	private static SearchIncrementalUpdate knowledgeLayer;
	
	static class ServiceHolder
	{
		/**
		 * Stays null until the first getInstance call, which creates the instance and then
		 * registers the layers.
		 */
		static IncrementalUpdateService instance = null;
	}
	
	public static IncrementalUpdateService getInstance()
	{
		synchronized (ServiceHolder.class)
		{
			if (ServiceHolder.instance == null)
			{
				ServiceHolder.instance = new IncrementalUpdateService();	
				// register overwrites static fields, so the layer objects are shared across the
				// whole class.
				ServiceHolder.instance.register();	
			}
		}
		
		return ServiceHolder.instance;
	}
	
	protected void register()
	{
		poiLayer = new SearchIncrementalUpdateImpl(LayerType.POI);
		addressLayer = new SearchIncrementalUpdateImpl(LayerType.ADDRESS);
		knowledgeLayer = new SearchIncrementalUpdateImpl(LayerType.ENTITY_INSIGHTS);
	}
	
	public static SearchIncrementalUpdate getPoiLayer()
	{
		return getLayer(LayerType.POI);
	}
	
	public static SearchIncrementalUpdate getAddressLayer()
	{
		return getLayer(LayerType.ADDRESS);
	}
	
	public static SearchIncrementalUpdate getKnowledgeLayer()
	{
		return getLayer(LayerType.ENTITY_INSIGHTS);
	}
	
	/**
	 * Calls getInstance first so that the static getters work without any prior setup.
	 */
	public static SearchIncrementalUpdate getLayer(LayerType layer)
	{
		//  to make sure the layers be registered
		getInstance();
		
		switch (layer)
		{
			case ADDRESS:
				return addressLayer;
				
			case ENTITY_INSIGHTS:
				return knowledgeLayer;
				
			case POI:
				return poiLayer;
				
			// Never reached for the three declared constants; the method returns null only if
			// LayerType gains a value that is not handled here.
			default:
				break;	
		}

		return null;
	}
}
