package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.search.commons.types.Product;

public class NamingUtil {
	
	/**
	 * Convert a Product type to ProductKey
	 */
	public static GlobalNaming.ProductKey getProductKey(Product product){
		// Matches by constant name. A null product, or a name with no ProductKey, gives null
		// because the exception is discarded.
		GlobalNaming.ProductKey productKey = null;
		if(product!=null){
			try{
				productKey = GlobalNaming.ProductKey.valueOf(product.name());
			}catch (Exception e) {
			
			}
		}
		return productKey;
	}
	
	/**
	 * Convert Region to a NG SpaceKey
	 * @param defaultSpaceKey if can't get a match of space key, use the default space key
	 */
	public static GlobalNaming.SpaceKey getSpaceKey(Region region,GlobalNaming.SpaceKey defaultSpaceKey){
		// Matches by constant name. A null region or no match falls back to defaultSpaceKey, which
		// may itself be null.
		GlobalNaming.SpaceKey spaceKey = null;
		if(region!=null){
			try{
				spaceKey = GlobalNaming.SpaceKey.valueOf(region.name());
			}catch (Exception e) {
				
			}
		}
		if(spaceKey==null)
			spaceKey = defaultSpaceKey;
		return spaceKey;
	}
}
