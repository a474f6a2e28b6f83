/*
 * Clusters SourceGroupPoi objects on a square grid. Each pass buckets them by the cell of their
 * projected average position and folds later members of a cell into the first. The survivors are
 * then regridded at the next offset. GroupPoiConfig must be initialized first, or the unit lookup
 * fails.
 */
package com.fenvovel.onboard.commons.utils.group;

import com.fenvovel.onboard.commons.utils.MercatorConvertHelper;
import com.fenvovel.onboard.commons.utils.pool.StackStructurePool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupPoiHelper {

    private static StackStructurePool<SourceGroupPoi> POOL = new StackStructurePool<SourceGroupPoi>(
        new SourceGroupPoi());

	// Grid cell key: x cell index in the high 32 bits, y cell index in the low 32 bits.
	// Levels 1-3 shift the grid by half a unit.
	public static long calculateGrid(double x, double y, double unit, int level) {
		assert (x >= .0d) && (y >= .0d);
		switch (level) {
		case 0: break;
		case 1: y -= unit / 2;
				break;
		case 2: x -= unit / 2;
				break;
		case 3: x -= unit / 2;
				y -= unit / 2;
				break;
		case 4: break;
		default: throw new RuntimeException("Unreachable branch");
		}
		// Cells span ((k-1)*unit, k*unit]. For example, x=250, y=130 with unit 100 gives key
		// (3<<32)|2 at level 0, and (2<<32)|1 at level 3 after both values shift to 200 and 80.
		return (Math.round(Math.ceil(Math.abs(x) / unit)) << 32) | Math.round(Math.ceil(Math.abs(y) / unit));
	}

	public static List<SourceGroupPoi> merge(
			Collection<SourceGroupPoi> c, int i, int level) {
		if (c == null || c.isEmpty()) {
			return Collections.emptyList();
		}
		Map<Long, SourceGroupPoi> map = new HashMap<Long, SourceGroupPoi>();
		List<SourceGroupPoi> list = new ArrayList<SourceGroupPoi>(c);
		double unit = GroupPoiConfig.getUnits().get(i);
		// Runs levels level+1 through 4, so -1 gives five passes and 4 or more gives none.
		while (++level < 5) {
			map.clear();
			for (SourceGroupPoi r : list) {
				long key = calculateGrid(MercatorConvertHelper.convertX(r.getLongitude()),
						MercatorConvertHelper.convertY(r.getLatitude()), unit, level);
				SourceGroupPoi o = map.get(key);
				if (o == null) {
					map.put(key, r);
				} else {
					o.merge(r);
				}
			}
			list.clear();
			list.addAll(map.values());
		}
		return list;
	}

	public static SourceGroupPoi borrowInstance() {
		return POOL.fetch();
	}

	public static void returnInstance(SourceGroupPoi instance) {
		POOL.restore(instance);
	}
}
