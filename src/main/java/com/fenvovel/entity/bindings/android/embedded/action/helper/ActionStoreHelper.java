/*
 * Copies entity details into an EntityRecord before storage. The address source is picked by
 * entity type, places also get a comma-joined list of category ids, and then the address fields
 * are copied. getLanguage reduces a locale string to its language code.
 */
package com.fenvovel.entity.bindings.android.embedded.action.helper;

import com.fenvovel.entity.bindings.android.embedded.action.ActionParams;
import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.util.List;
import java.util.Locale;

public class ActionStoreHelper
{
	public static void populateActionEntityInfo(EntityRecord action, Entity entityInfo)
			throws SearchFlowException
	{
		if (entityInfo == null)
		{
			return;
		}

		// The enum name is compared case-insensitively with the ActionParams names; types other
		// than address and place keep the empty Address created below.
		String entityType = entityInfo.getType().name();
		action.setEntityType(entityType);

		Address address = new Address();
		if (entityType.equalsIgnoreCase(ActionParams.ENTITY_TYPE_ADDRESS))
		{
			address = entityInfo.getAddress();
			action.setEntityName(address.getFormattedAddress());
		} else if (entityType.equalsIgnoreCase(ActionParams.ENTITY_TYPE_PLACE))
		{
			action.setEntityName(entityInfo.getPlace().getName());

			List<Category> categories = entityInfo.getPlace().getCategory();
			action.setCategories(convertCategoryString(categories));

			// A place with no addresses keeps the empty Address; otherwise only its first address
			// is used.
			if (entityInfo.getPlace().getAddress().size() > 0)
			{
				address = entityInfo.getPlace().getAddress().get(0);
			}
		}
		if (address != null)
		{
			action.setEntityAddress(address.getFormattedAddress());
			action.setEntityLat(address.getGeoCoordinates().getLatitude());
			action.setEntityLon(address.getGeoCoordinates().getLongitude());
			action.setEntityCity(address.getCity());
			action.setEntityState(address.getState());
			action.setEntityLocality(address.getLocality());
			action.setEntityCountry(address.getCountry());
			action.setEntityPostalCode(address.getPostalCode());
			action.setEntityHouseNumber(address.getHouseNumber());

			if (address.getStreet() != null)
			{
				action.setEntityStreet(address.getStreet().getFormattedName());
			}

			if (address.getCrossStreet() != null)
			{
				action.setEntityXStreet(address.getCrossStreet().getFormattedName());
			}
		}
	}

	public static String getLanguage(String localeStr)
	{
		// Hyphens become underscores, and the limit -1 keeps empty trailing parts: "en-US" splits
		// into [en, US] and yields "en".
		localeStr = localeStr.replace("-", "_");
		String[] splits=  localeStr.split("_", -1);
		if (splits.length == 1)
		{
			return new Locale(splits[0]).getLanguage();
		}
		else if ((splits.length == 2) || ((splits.length == 3) && splits[2].startsWith("#")))
		{
			// A third part starting with "#" is ignored; four or more parts fall to the last
			// branch, which uses only the first three.
			return new Locale(splits[0], splits[1]).getLanguage();
		}
		else
		{
			return new Locale(splits[0], splits[1], splits[2]).getLanguage();
		}
	}

	/**
	 * Internal method to convert a category list to category string.
	 *
	 * @param categories A list of categories.
	 * @return The string of category ids.
	 */
	public static String convertCategoryString(List<Category> categories)
	{
		String catStr = "";
		for (Category category : categories)
		{
			catStr = catStr.concat(category.getId()).concat(",");
		}
		// Each id is followed by a comma and the last comma is cut: ids a and b give "a,b," and
		// then "a,b". An empty list gives "" because the end index is clamped at zero.
		return catStr.substring(0, Math.max(catStr.length() - 1, 0));
	}
}
