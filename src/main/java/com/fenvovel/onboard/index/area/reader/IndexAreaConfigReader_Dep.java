/*
 * Loads index areas, grouped by region and then by layer, from an XML resource and caches one
 * loader per product, model year and index type. getInstance turns a null year into MY20 and
 * builds the cache key. On a miss it creates a loader and runs load, which resolves the resource
 * path and fills regionAreaMap through IndexAreaSaxParser. Only loaders whose map is non-null are
 * cached, so a failed load is tried again on the next call.
 */
package com.fenvovel.onboard.index.area.reader;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexType;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class IndexAreaConfigReader_Dep {

	private static final String CONTAINER_ROOT = "index_area";

	private static final String MAIN_RESOURCE = "IndexArea";

	private static final String TYPE_SUFFIX = ".xml";

	/**
	 * get and put are separate steps, so two callers that miss at once may both load, and the
	 * later put replaces the earlier entry.
	 */
	private static Map<String, IndexAreaConfigReader_Dep> instanceMap = new ConcurrentHashMap<>();

	private  Map<Region, Map<IndexLayer, List<IndexArea>>> regionAreaMap;

	public static IndexAreaConfigReader_Dep getInstance(Product product, ModelYear year, IndexType indexType) {
		if (null == year) {
			year = ModelYear.MY20;
		}
		String key = generateKey(product, year, indexType);
		IndexAreaConfigReader_Dep instance = instanceMap.get(key);
		if (instance == null) {
			instance = new IndexAreaConfigReader_Dep();
			instance.load(product, year, indexType);
			if (instance.regionAreaMap != null) {
				instanceMap.put(key, instance);
			}
		}
		return instance;

	}

	/**
	 * Any null argument maps to the empty key, so all such calls share one slot; otherwise names
	 * p, y and t give "p_y_t".
	 */
	private static String generateKey(Product product, ModelYear year, IndexType indexType	) {
		if (product == null || year == null || indexType == null) {
			return "";
		}

		return product.getName() + "_" + year.getName() + "_" + indexType.getName();
	}

	/**
	 * Needs a loaded map that contains the region, otherwise this throws NullPointerException; a
	 * layer that is absent yields null.
	 */
	public List<IndexArea> getIndexAreas(Region region, IndexLayer indexLayer) {
		return regionAreaMap.get(region).get(indexLayer);
	}

	public void load(Product product, ModelYear year, IndexType indexType) {
		// Every type other than BASE selects the file with the DELTA suffix; the path uses the
		// product name in lower case and the year's getName().
		String suffix = indexType.equals(IndexType.BASE)?"":"_"+IndexType.DELTA.getName();
		InputStream inputStream = SearchResourceLoader.getResourceAsStream(CONTAINER_ROOT + File.separator
			+ product.getName().toLowerCase() + File.separator + year.getName() + File.separator + MAIN_RESOURCE + suffix + TYPE_SUFFIX);
		SAXParser saxParser;
		try {
			saxParser = SAXParserFactory.newInstance().newSAXParser();
			IndexAreaSaxParser indexAreaSaxParser = new IndexAreaSaxParser();
			saxParser.parse(inputStream, indexAreaSaxParser);
			regionAreaMap = indexAreaSaxParser.getRegionAreaMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		List<IndexArea> list = IndexAreaConfigReader_Dep.getInstance(Product.FORD_GEN3, ModelYear.MY19, IndexType.BASE).getIndexAreas(Region.CN, IndexLayer.VERSION);
		System.out.println(list);
	}
}
