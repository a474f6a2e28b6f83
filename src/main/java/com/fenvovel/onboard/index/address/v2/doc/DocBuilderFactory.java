/*
 * Hands out one shared DocBuilder per index layer, kept apart for full and incremental builds.
 * getDocBuilder reads the layer from the context's area and looks it up in the matching map
 * without locking. On a miss it calls a synchronized creator that rechecks the map, then builds
 * and caches the admin, street or door builder. Layers with no builder yield null and are never
 * cached, so every request for them goes through the creator again.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.delta.AddressPointAndDoorRangeDeltaDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.delta.AdminCenterDeltaDocBuilder;
import com.fenvovel.onboard.index.address.v2.doc.delta.StreetDeltaDocBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DocBuilderFactory {

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only access.
	 */
	private static DocBuilderFactory docBuilderFactory = new DocBuilderFactory();

	private DocBuilderFactory() {
	}

	private Map<IndexLayer, DocBuilder> docBuilderMap = new ConcurrentHashMap<>();

	private Map<IndexLayer, DocBuilder> deltaDocBuilderMap = new ConcurrentHashMap<>();

	public static DocBuilderFactory getInstance() {
		return docBuilderFactory;
	}

	public DocBuilder getDocBuilder(IndexingContext context) {
		IndexLayer indexLayer = context.getArea().getLayer();

		// Incremental contexts get the delta builders, held in their own map.
		if (context.isIncremental()) {
			if (deltaDocBuilderMap.get(indexLayer) == null) {
				return creatDeltaDocBuilder(indexLayer);
			} else {
				return deltaDocBuilderMap.get(indexLayer);
			}
		}
		if (docBuilderMap.get(indexLayer) == null) {
			return creatDocBuilder(indexLayer);
		} else {
			return docBuilderMap.get(indexLayer);
		}
	}

	private synchronized DocBuilder creatDocBuilder(IndexLayer indexLayer) {
		// Rechecking under the lock means two threads that missed together create only one builder
		// per layer.
		if (docBuilderMap.get(indexLayer) != null) {
			return docBuilderMap.get(indexLayer);
		}
		AbstractDocBuilder docBuilder = null;
		switch (indexLayer) {
		case ADMIN:
			docBuilder = new AdminCenterDocBuilder();
			break;
		case STREET:
			docBuilder = new StreetDocBuilder();
			break;
		case DOOR:
			docBuilder = new AddressPointAndDoorRangeDocBuilder();
			break;
		// Any other layer leaves the builder null, and null is returned without caching.
		default:
			break;
		}
		if (docBuilder != null) {
			docBuilderMap.put(indexLayer, docBuilder);
		}
		return docBuilder;
	}

	/**
	 * Mirrors creatDocBuilder with the delta classes and their own map, so a layer can have both a
	 * full and a delta builder cached.
	 */
	private synchronized DocBuilder creatDeltaDocBuilder(IndexLayer indexLayer) {
		if (deltaDocBuilderMap.get(indexLayer) != null) {
			return deltaDocBuilderMap.get(indexLayer);
		}
		AbstractDocBuilder docBuilder = null;
		switch (indexLayer) {
		case ADMIN:
			docBuilder = new AdminCenterDeltaDocBuilder();
			break;
		case STREET:
			docBuilder = new StreetDeltaDocBuilder();
			break;
		case DOOR:
			docBuilder = new AddressPointAndDoorRangeDeltaDocBuilder();
			break;
		default:
			break;
		}
		if (docBuilder != null) {
			deltaDocBuilderMap.put(indexLayer, docBuilder);
		}
		return docBuilder;
	}
}
