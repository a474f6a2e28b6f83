/*
 * Records the points where other streets touch one street, grouped by the other street's id. A
 * feature is expanded into street ids by pairing each of its roads with the admin area on each
 * side, and every city and zip code of that area. Resolving these ids registers any new road and
 * street keys in the shared IdCreator, so the lookups change its state. Points are kept in sets
 * per id, so a point repeated for the same street is stored once.
 */
package com.fenvovel.onboard.index.address.xstreet;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.index.address.admin.AdminArea;
import com.fenvovel.onboard.index.address.datatype.IFeature;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.DoorData;
import com.fenvovel.onboard.index.address.utils.IdCreator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class XStreet {

	private int streetid;
	private Map<Integer, Set<GeoCode>> xpoints;

	public XStreet(int streetid) {
		this.streetid = streetid;
		xpoints = new HashMap<>();
	}

	public void addXStreet(IdCreator creator, GeoCode point, IFeature fe) {
		Set<Integer> ids = getStreetId(creator, fe);
		// A feature that maps to this street itself is skipped whole, so a street never records
		// crossings with itself or with other streets in that same feature.
		if (ids.contains(streetid)) {
			return;
		}

		for (int id : ids) {
			Set<GeoCode> list = xpoints.get(id);
			if (list == null) {
				list = new HashSet<>();
				xpoints.put(id, list);
			}

			list.add(point);
		}
	}

	/**
	 * Ids from both sides of every road are unioned into one set.
	 */
	public static Set<Integer> getStreetId(IdCreator creator, IFeature fe) {
		Set<Integer> streets = new HashSet<>();
		for (String r : fe.getRoads()) {
			int roadid = creator.getRoadId(r);
			streets.addAll(getStreetId(creator, Side.Left, roadid, fe));
			streets.addAll(getStreetId(creator, Side.Right, roadid, fe));
		}
		return streets;
	}

	public static Set<Integer> getStreetId(IdCreator creator, Side side, int roadid, IFeature fe) {
		Set<Integer> streets = new HashSet<>();
		AdminArea admin = fe.getAdmin(side);
		Set<Integer> citys = DoorData.addCityInAdmin(creator, admin);
		Set<String> zipcodes = admin.getZipCodes();

		// Street ids form the cross product of cities and zip codes, so two cities and three zips
		// give six ids, and an empty set on either side gives none.
		for (int city : citys) {
			for (String zip : zipcodes) {
				streets.add(creator.getStreetId(roadid, city, zip));
			}
		}

		return streets;
	}

	public Map<Integer, Set<GeoCode>> getXpoints() {
		return xpoints;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		// Produces "id,point,point|" for each street, using each GeoCode's own string form, with a
		// trailing "|" after the last group.
		for (Map.Entry<Integer, Set<GeoCode>> entry : xpoints.entrySet()) {
			buf.append(entry.getKey()).append(",")
					.append(StringUtils.join((Collection) entry.getValue(), ",")).append("|");
		}

		return buf.toString();
	}
}
