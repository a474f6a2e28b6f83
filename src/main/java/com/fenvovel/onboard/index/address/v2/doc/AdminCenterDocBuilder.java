/*
 * Routes an admin center to a delegate builder chosen by its type, such as country, state, county,
 * city, locality, neighbourhood or postal code. Several type variants share one delegate, such as
 * the salvage and hierarchy forms of city. Untyped centers, hierarchy neighbourhoods and hamlets
 * return null instead of documents. Each instance creates its own delegates in field initializers
 * and the constructor.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CityDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CountryDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.CountyDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.LocalityDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.NeighbourhoodDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.PostalCodeDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.admin.center.StateDocBuilder;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.List;

import org.apache.log4j.Logger;

public class AdminCenterDocBuilder extends AbstractDocBuilder<TgAdminCenter> implements DocBuilder<TgAdminCenter>{
    private static final Logger logger = Logger.getLogger(AdminCenterDocBuilder.class);

	/**
	 * Assigned in the constructor rather than inline; either way it is set before build can run.
	 */
	protected DocBuilder countryDocBuilder;
	
	protected DocBuilder stateDocBuilder = new StateDocBuilder();
	
	protected DocBuilder countyDocBuilder = new CountyDocBuilder();
	
	protected DocBuilder cityDocBuilder = new CityDocBuilder();
	
	protected DocBuilder localityDocBuilder = new LocalityDocBuilder();

	protected DocBuilder postalCodeDocBuilder = new PostalCodeDocBuilder();
	
	protected DocBuilder neighbourhoodDocBuilder = new NeighbourhoodDocBuilder();
	
	public AdminCenterDocBuilder(){
		countryDocBuilder = new CountryDocBuilder();
	}
	
	@Override
	public List<UnifiedInputDocument> build(TgAdminCenter adminCenter, IndexingContext context) {
		DocBuilder docBuilder = null;
		// A missing type yields null, not an empty list, so callers must handle null.
		if (adminCenter.getType() == null){
			return null;
		}
		switch (adminCenter.getType()) {
		case COUNTRY:
			docBuilder = countryDocBuilder;
			break;
		case STATE:
		case CAPITAL_AS_STATE:
		case HIERARCHY_STATE:
			docBuilder = stateDocBuilder;
			break;
		case COUNTY: 
		case HIERARCHY_COUNTY:
			docBuilder = countyDocBuilder;
			break;
		case CITY:
		case SALVAGE_CITY:
		case HIERARCHY_CITY:
			docBuilder = cityDocBuilder;
			break;
		case LOCALITY:
		case SALVAGE_LOCALITY:
		case HIERARCHY_LOCALITY:
			docBuilder = localityDocBuilder;
			break;
		case NEIGHBOURHOOD:
			docBuilder = neighbourhoodDocBuilder;
			break;
		// These two types deliberately produce no document.
		case HIERARCHY_NEIGHBOURHOOD:
		case HAMLET:
			return null;
		case POSTAL_CODE:
		case FULL_POSTAL_CODE:
		case FULL_POSTAL_CODE_LAT:
			docBuilder = postalCodeDocBuilder;
			break;
		default:
			break;
		}
		// The delegate's list is returned unchanged.
		return docBuilder.build(adminCenter, context);
	}

}
