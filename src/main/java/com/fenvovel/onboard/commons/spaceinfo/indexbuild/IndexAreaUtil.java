/*
 * Provides, from one shared instance, the lists of IndexArea for each index layer (static,
 * volatile, landmark, street, door, admin, rich zip), in base or delta form, each optionally
 * narrowed to a country and its subdivisions. There are two sources. The first is areaMap, read
 * once from IndexAreaXmlReader under a lock, with every index path prefixed by the base path; the
 * generate methods all go through generateIndexAreas and, in their country variants, through
 * IndexAreaFilter.filterBySubDivisions. The second is a set of per-layer cache maps filled by the
 * load methods from IndexPathUtil and turned into sorted IndexArea lists by parseToIndexAreas. The
 * get methods prefer areaMap whenever it holds entries and fall back to the matching cache map
 * only while it is null or empty, so a load call must come before a get call for that fallback to
 * have data.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.IndexAttribute;
import com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil;
import com.fenvovel.onboard.commons.spaceinfo.SpaceCountry;
import com.fenvovel.onboard.commons.spaceinfo.SpaceState;
import com.fenvovel.onboard.index.area.reader.IndexAreaXmlReader;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class IndexAreaUtil implements IndexAreaUtils, AddressIndexAreaUtils, PoiIndexAreaUtils
{
    /**
     * Created eagerly at class load. generateIndexAreas also locks on this object, so all
     * first-time loads of areaMap are serialized.
     */
    private static final IndexAreaUtil instance = new IndexAreaUtil();

    /**
     * Keyed by index path; parseToIndexAreas turns each key into an IndexArea path and its
     * SpaceCountry collection into that area's countries. Each of these maps is replaced whole by
     * its load method and read by getIndexAreas only while areaMap is null or empty.
     */
    private Map<String, Collection<SpaceCountry>> staticCacheMap;
    private Map<String, Collection<SpaceCountry>> volatileCacheMap;
    private Map<String, Collection<SpaceCountry>> landmarkCacheMap;

    private Map<String, Collection<SpaceCountry>> streetCacheMap;
    private Map<String, Collection<SpaceCountry>> doorCacheMap;
    private Map<String, Collection<SpaceCountry>> adminCacheMap;
    private Map<String, Collection<SpaceCountry>> richZipCacheMap;
    
    /**
     * Volatile because getIndexAreaByIndexLayer, getIndexAreas and getAreaMap read it without the
     * lock that generateIndexAreas holds while assigning it. The value is the whole layer-to-areas
     * map, so callers that get a list from it share the same IndexArea objects.
     */
    private volatile Map<IndexLayer, List<IndexArea>> areaMap;
    
    /**
     * The order in which generateAllAddressesIndexAreas concatenates the address layers: ADMIN
     * first, then STREET, DOOR and RICHZIP.
     */
    public static final IndexLayer[] indexLayers = new IndexLayer[] { IndexLayer.ADMIN, IndexLayer.STREET,
						  IndexLayer.DOOR, IndexLayer.RICHZIP};

    public static IndexAreaUtil getInstance()
    {
        return instance;
    }
    
    // The area map is read once and cached; later calls reuse it whatever the other arguments are.
    private List<IndexArea> generateIndexAreas(String basePath, Region region, IndexLayer indexLayer,
	    Product customer, ModelYear modelYear, IndexType indexType, IndexEdition indexEdition) {
	// The null check, the read and the assignment all sit inside the lock, so two threads arriving
	// before the first load still trigger only one reader call.
	synchronized (instance) {
	    // A non-null map, including one supplied through setAreaMap, short-circuits here. The
	    // layer lookup may return null when the reader produced no list for that layer.
	    if(null != areaMap) {
		return areaMap.get(indexLayer);
	    }
	    
	    // Only the local parameter is replaced; a null model year is read as MY20 for this single
	    // load.
	    if(null == modelYear) {
		modelYear = ModelYear.MY20;
	    }
    	    // The reader is chosen by product, model year, index type and edition, while the
    	    // region is passed to getIndexAreas below; together these settle the contents of
    	    // areaMap for the life of the instance.
    	    IndexAreaXmlReader reader = IndexAreaXmlReader.getInstance(customer, modelYear, indexType, indexEdition);
    	    // The paths are prefixed before areaMap is assigned, so readers outside the lock never
    	    // see a map without the base path.
    	    Map<IndexLayer, List<IndexArea>> map = reader.getIndexAreas(region);
    	    fillIndexPath(map, basePath);
    	    areaMap = map;
	}
	// Read again outside the lock through the volatile field, which has been assigned by this call
	// or by an earlier one.
	return areaMap.get(indexLayer);
    }
    /**
     * Rewrites each area's path in place as basePath, the platform separator, then the old path.
     * For example, "/data" and "street/a" become "/data/street/a" on Unix, and an empty base path
     * gives "/street/a". Because it runs only before areaMap is assigned, no path is prefixed
     * twice.
     */
    private void fillIndexPath(Map<IndexLayer, List<IndexArea>> map, String basePath) {
	if(null == map)
	    return;
	for(Iterator<List<IndexArea>> iter = map.values().iterator(); iter.hasNext(); ) {
	    List<IndexArea> list = iter.next();
	    for(IndexArea area : list) {
		area.setIndexPath(basePath + File.separator + area.getIndexPath());
	    }
	}
    }
    /**
     * Never loads anything and takes no lock. It returns null both before areaMap exists and when
     * the map holds no list for the layer.
     */
    @Override
    public List<IndexArea> getIndexAreaByIndexLayer(IndexLayer layer) {
	if(null != areaMap && null != areaMap.get(layer)) {
	    return areaMap.get(layer);
	}
	return null;
    }
    /**
     * Reads the STATIC structure and falls back to the POI structure when STATIC comes back null
     * or empty. The cache field is replaced only after parsing returns, so a parse that throws
     * leaves the previous cache in place.
     */
    @Override
    public List<IndexArea> loadStaticIndexAreas(Map<String, String> staticIndexPathMap)
    {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.STATIC, staticIndexPathMap);
	if(null == map || map.size() < 1) {
	    map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.POI, staticIndexPathMap);
	}
	List<IndexArea> list = parseToIndexAreas(map);
	staticCacheMap = map;
	return list;
    }

    @Override
    public List<IndexArea> loadVolatileIndexAreas(Map<String, String> volatileIndexPathMap)
    {
	// Same sequence as the static loader but without a fallback layer: build the structure, parse
	// it, then cache it.
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.VOLATILE, volatileIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	volatileCacheMap = map;
	return list;
    }

    @Override
    public List<IndexArea> loadLandmarkIndexAreas(Map<String, String> landmarkIndexPathMap)
    {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.LANDMARK, landmarkIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	landmarkCacheMap = map;
	return list;
    }

    /**
     * Goes through getIndexAreas, so a non-empty areaMap overrides staticCacheMap entirely.
     */
    @Override
    public List<IndexArea> getStaticIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.STATIC, staticCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> getVolatileIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.VOLATILE, volatileCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> getLandmarkIndexAreas(ACCountry country, String stateCode)
    {
	// Once the POI searcher reports itself initialized, its landmark areas are returned as they
	// are, and country and stateCode play no part; only before that does the shared lookup apply.
	POISearcher s = SearcherFactory.getPoiSearcher();
	if(s.isInitialized()) {
	    return s.getLandmarkAreas();
	}
	return getIndexAreas(IndexLayer.LANDMARK, landmarkCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	// Static and volatile base lookups pass IndexType.BASE; the Delta methods further down differ
	// only in passing IndexType.DELTA. Either way the type matters only if this call is the one
	// that first loads areaMap.
	return generateIndexAreas(basePath, region, IndexLayer.STATIC, product, modelYear, IndexType.BASE, indexEdition);
    }

    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region, ModelYear modelYear)
    {
	// The overloads without an edition fill in IndexEdition.STANDARD and delegate, so all variants
	// end in generateIndexAreas.
	return generateStaticIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.STATIC, product, modelYear, IndexType.BASE, indexEdition);
	// result is the list held in areaMap; the filter builds new areas and leaves it as it is for
	// every later caller of that layer. An empty varargs call passes an empty code list.
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateStaticIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.VOLATILE, product, modelYear, IndexType.BASE, indexEdition);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateVolatileIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.VOLATILE, product, modelYear, IndexType.BASE, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateVolatileIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.LANDMARK, product, modelYear, IndexType.BASE, indexEdition);
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateLandmarkIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.LANDMARK, product, modelYear, IndexType.BASE, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateLandmarkIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }
    
    private void filterIndexState(List<IndexArea> list, Product customer, Region region) {
	if(customer.equals(Product.FORD_GEN3) && region.equals(Region.CN)) {
	    return;
	}
	if(CollectionUtils.isEmpty(list)) {
	    return;
	}
	
	for(IndexArea area : list) {
	    if(CollectionUtils.isEmpty(area.getIndexCountryList())) {
		continue;
	    }
	    for(IndexCountry indexCountry : area.getIndexCountryList()) {
		indexCountry.setIndexStateList(null);
	    }
	}
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	// Passes IndexType.DELTA, but once areaMap holds a map from an earlier base load, that map is
	// returned for this layer unchanged.
	return generateIndexAreas(basePath, region, IndexLayer.STATIC, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateDeltaStaticIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.STATIC, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaStaticIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.VOLATILE, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateDeltaVolatileIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.VOLATILE, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaVolatileIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.LANDMARK, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateDeltaLandmarkIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.LANDMARK, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaLandmarkIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> loadStreetIndexAreas(Map<String, String> streetIndexPathMap)
    {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.STREET, streetIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	streetCacheMap = map;
	return list;
    }

    @Override
    public List<IndexArea> loadDoorIndexAreas(Map<String, String> doorIndexPathMap)
    {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.DOOR, doorIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	doorCacheMap = map;
	return list;
    }

    @Override
    public List<IndexArea> loadAdminIndexAreas(Map<String, String> adminIndexPathMap)
    {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.ADMIN, adminIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	adminCacheMap = map;
	return list;
    }
    
    @Override
    public List<IndexArea> loadRichZipIndexAreas(Map<String, String> richZipIndexPathMap) {
	Map<String, Collection<SpaceCountry>> map = IndexPathUtil.loadIndexStructure(IndexAttribute.IndexLayer.RICHZIP, richZipIndexPathMap);
	List<IndexArea> list = parseToIndexAreas(map);
	richZipCacheMap = map;
	return list;
    }

    @Override
    public List<IndexArea> getStreetIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.STREET, streetCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> getDoorIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.DOOR, doorCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> getAdminIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.ADMIN, adminCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> getRichZipIndexAreas(ACCountry country, String stateCode)
    {
	return getIndexAreas(IndexLayer.RICHZIP, richZipCacheMap, country, stateCode);
    }

    @Override
    public List<IndexArea> generateStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	// Street, door and admin lookups without a country filter share this null-to-empty conversion.
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.STREET, product, modelYear, IndexType.BASE, indexEdition);
	// Unlike the delta variants, and the filtering ones given neither country nor state code, these
	// return an empty list instead of null when the layer is absent. Collections.EMPTY_LIST is
	// immutable, so callers cannot add to it.
	return result == null ? Collections.EMPTY_LIST : result;
    }

    public List<IndexArea> generateStreetIndexAreas(String basePath, Product product, Region region, ModelYear modelYear)
    {
	return generateStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.STREET, product, modelYear, IndexType.BASE, indexEdition);
	// Unlike the unfiltered overload, this one passes a null layer list straight to the filter
	// instead of mapping it to an empty list.
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    public List<IndexArea> generateStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDoorIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexEdition indexEdition)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.DOOR, product, modelYear, IndexType.BASE, indexEdition);
	return result == null ? Collections.EMPTY_LIST : result;
    }

    public List<IndexArea> generateDoorIndexAreas(String basePath, Product product, Region region, ModelYear modelYear)
    {
	return generateDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDoorIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.DOOR, product, modelYear, IndexType.BASE, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    public List<IndexArea> generateDoorIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    ACCountry country, String... stateCodeList)
    {
	return generateDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateAdminIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexEdition indexEdition)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.ADMIN, product, modelYear, IndexType.BASE, indexEdition);
	return result == null? Collections.EMPTY_LIST : result;
    }

    public List<IndexArea> generateAdminIndexAreas(String basePath, Product product, Region region, ModelYear modelYear)
    {
	return generateAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateAdminIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.ADMIN, product, modelYear, IndexType.BASE, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    public List<IndexArea> generateAdminIndexAreas(String basePath, Product product, Region region, ModelYear modelYear,
	    ACCountry country, String... stateCodeList)
    {
	return generateAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.STREET, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateDeltaStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.STREET, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaStreetIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.DOOR, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {

	return generateDeltaDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.DOOR, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaDoorIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition)
    {
	return generateIndexAreas(basePath, region, IndexLayer.ADMIN, product, modelYear, IndexType.DELTA, indexEdition);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear)
    {
	return generateDeltaAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexEdition indexEdition, ACCountry country, String... stateCodeList)
    {
	List<IndexArea> result = generateIndexAreas(basePath, region, IndexLayer.ADMIN, product, modelYear, IndexType.DELTA, indexEdition);
	return IndexAreaFilter.filterBySubDivisions(result, country, Arrays.asList(stateCodeList));
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, ACCountry country, String... stateCodeList)
    {
	return generateDeltaAdminIndexAreas(basePath, product, region, modelYear, IndexEdition.STANDARD, country,
		stateCodeList);
    }

    /**
     * Builds a fresh ArrayList by appending each address layer's list in indexLayers order,
     * skipping layers that are null or empty. The list is new, but the IndexArea elements in it
     * are the ones held in areaMap. Only the first generateIndexAreas call in the loop can trigger
     * a load; the remaining layers are served from the cached map.
     */
    @Override
    public List<IndexArea> generateAllAddressesIndexAreas(String basePath, Product product, Region region,
	   ModelYear modelYear, IndexType indexType, IndexEdition indexEdition) {
	List<IndexArea> result = new ArrayList<>();
	for(IndexLayer layer : indexLayers) {
	    List<IndexArea> list = generateIndexAreas(basePath, region, layer, product, modelYear, indexType,indexEdition);
	    if(CollectionUtils.isNotEmpty(list)) {
		result.addAll(list);
	    }
	}
	return result;
    }
    
    /**
     * Delegates with IndexEdition.STANDARD.
     */
    public List<IndexArea> generateAllAddressesIndexAreas(String basePath, Product product, Region region,
	    ModelYear modelYear, IndexType indexType) {
	return generateAllAddressesIndexAreas(basePath, product, region, modelYear, indexType, IndexEdition.STANDARD);
    }
    
    /**
     * Generic entry point for any layer and index type, with no null-to-empty conversion.
     */
    @Override
    public List<IndexArea> generateIndexAreasByIndexLayer(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexType indexType, IndexLayer indexLayer, IndexEdition indexEdition) {
	return generateIndexAreas(basePath, region, indexLayer, product, modelYear, indexType,indexEdition);
    }
    
    public List<IndexArea> generateIndexAreasByIndexLayer(String basePath, Product product, Region region, ModelYear modelYear,
	    IndexType indexType, IndexLayer indexLayer) {
	return generateIndexAreasByIndexLayer(basePath, product, region, modelYear, 
		indexType, indexLayer, IndexEdition.STANDARD);
    }

    /**
     * A non-empty areaMap always wins, and the cacheMap argument is then ignored. Otherwise the
     * cache is narrowed by a key path: with no country, the whole structure is used; with a
     * country but a null or empty state code, the path is just the country's ISO3 name; with both,
     * it is ISO3 name then state code. The result is parsed into new IndexArea objects on every
     * call.
     */
    protected List<IndexArea> getIndexAreas(IndexLayer indexLayer, Map<String, Collection<SpaceCountry>> cacheMap,
	    ACCountry country, String stateCode)
    {
	if(null != areaMap && areaMap.size() > 0) {
	    return IndexAreaFilter.filterBySubDivision(areaMap.get(indexLayer), country, stateCode);
	}
	Map<String, Collection<SpaceCountry>> map = null;
	if (country == null)
	{
	    map = IndexPathUtil.getIndexStructure(cacheMap);
	}
	else if (StringUtils.isEmpty(stateCode))
	{
	    map = IndexPathUtil.getIndexStructure(cacheMap, new String[] { country.getIso3Name() });
	}
	else
	{
	    map = IndexPathUtil.getIndexStructure(cacheMap, new String[]
	    { country.getIso3Name(), stateCode });
	}

	return parseToIndexAreas(map);
    }

    /**
     * Creates one IndexArea per map entry, using the key as its index path, and one IndexCountry
     * per SpaceCountry whose name resolves to an ACCountry. A null map throws NullPointerException
     * at entrySet. The result is sorted by IndexArea's natural ordering.
     */
    protected List<IndexArea> parseToIndexAreas(Map<String, Collection<SpaceCountry>> indexPathMap)
    {
	List<IndexArea> result = new ArrayList<IndexArea>();
	for (Map.Entry<String, Collection<SpaceCountry>> entry : indexPathMap.entrySet())
	{
	    IndexArea area = new IndexArea();
	    area.setIndexPath(entry.getKey());
	    for (SpaceCountry spaceCountry : entry.getValue())
	    {
		IndexCountry country = new IndexCountry();
		ACCountry currentCountry = ACCountry.parseBasicCountry(spaceCountry.getName());
		// When the whole name does not parse, only the part before the first hyphen is retried;
		// for example, "XXX-01" is tried again as "XXX".
		if(null == currentCountry && spaceCountry.getName().contains("-")) {
		    currentCountry = ACCountry.parseBasicCountry(spaceCountry.getName().substring(0,spaceCountry.getName().indexOf("-")));
		}
		// Unresolvable countries are reported on standard error and dropped, but their area is
		// still added, so an area can end up with no countries.
		if (null == currentCountry)
		{
		    System.err.println("Can not parse country [" + spaceCountry.getName() + "] to ACCountry!");
		    continue;
		}
		country.setCountry(currentCountry);
		// The table prefix and the country code both take the ISO3 name of the resolved country,
		// not the raw space name.
		country.setDbTablePrefix(currentCountry.getIso3Name());
		country.setCountryCode(currentCountry.getIso3Name());
		enrichIndexCountry(spaceCountry, country);
		area.addIndexCountry(country);
	    }
	    result.add(area);
	}
	Collections.sort(result);
	return result;
    }

    /**
     * Adds one IndexState per SpaceState to the country, except states whose chosen code names the
     * country itself. Nothing is added when the SpaceCountry has no states.
     */
    private void enrichIndexCountry(SpaceCountry spaceCountry, IndexCountry country)
    {
        if(CollectionUtils.isNotEmpty(spaceCountry.getStates())) {
            for (SpaceState spaceState : spaceCountry.getStates())
            {
                IndexState state = new IndexState();
                if(null != spaceState.getSpaceInfo())
                {
                    // The admin id list is taken as given only when it is non-empty and its first
                    // entry is non-empty; otherwise the state's space code becomes a one-element
                    // fixed-size list.
                    if(CollectionUtils.isNotEmpty(spaceState.getSpaceInfo().getAdminIds()) &&
                            StringUtils.isNotEmpty(spaceState.getSpaceInfo().getAdminIds().get(0)))
                    {
                        state.setAdminIdList(spaceState.getSpaceInfo().getAdminIds());
                    } else {
                        state.setAdminIdList(Arrays.asList(new String[] {spaceState.getSpaceInfo().getSpaceCode()}));
                    }
                    state.setNameList(spaceState.getSpaceInfo().getFullNames());
                }
                // The shortest full name is used as the state code.
                String minName = null;
                for(String name : state.getNameList())
                {
                    // The strict comparison keeps the first of equally short names; for example,
                    // ["Alpha", "AB", "CD"] gives "AB". An empty name list leaves minName null,
                    // and that null becomes the state code.
                    if(null != minName && minName.length() <= name.length()) {
                        continue;
                    }
                    minName = name;
                }
                // Skip states whose shortest name is the country itself.
                boolean containsMinName = false;
                // Any Throwable from parsing, a null name included, is swallowed, and the state is
                // then kept with minName as its code.
                try {
                    ACCountry c = ACCountry.parseBasicCountry(minName);
                    // The check is whether the shortest name resolves to the very ACCountry this
                    // IndexCountry was built for; a name that resolves to some other country is
                    // kept as a state code.
                    if(null != c && c == country.getCountry()) {
                        containsMinName = true;
                    }
                }catch (Throwable e) {
                }
                if(!containsMinName){
                    state.setStateCode(minName);
                    country.addIndexState(state);
                }
            }
        }
    }

    /**
     * Prepends the country's ISO3 name to the state codes, giving the same key-path shape
     * getIndexAreas builds: for {"S1", "S2"} the result is {iso3, "S1", "S2"}, and a null array
     * gives {iso3}. The country must be non-null.
     */
    protected String[] getCombined(ACCountry country, String[] stateCodeList)
    {
	String[] newStateCodeList = null;
	if (stateCodeList == null)
	{
	    newStateCodeList = new String[]
	    { country.getIso3Name() };
	}
	else
	{
	    newStateCodeList = new String[stateCodeList.length + 1];
	    int i = 0;
	    newStateCodeList[i++] = country.getIso3Name();
	    for (String s : stateCodeList)
	    {
		newStateCodeList[i++] = s;
	    }
	}
	return newStateCodeList;
    }

    private void cacheBasePathMap(String basePath, Product customer, Region region, IndexAttribute.IndexType indexType)
    {
	this.streetCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET, indexType, basePath, region, customer);
	this.adminCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN, indexType, basePath, region, customer);
	this.doorCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR, indexType, basePath, region, customer);
    }

    private void cacheAddressMap(String basePath, Product customer, Region region, String[] stateCodeList,
	    IndexAttribute.IndexType indexType)
    {
	this.streetCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET, indexType, basePath, region, customer,
		stateCodeList);
	this.doorCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR, indexType, basePath, region, customer,
		stateCodeList);
	this.adminCacheMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN, indexType, basePath, region, customer,
		stateCodeList);
    }

    /**
     * Returns the live shared map, not a copy, so changes through it are seen by every later
     * lookup.
     */
    public Map<IndexLayer, List<IndexArea>> getAreaMap()
    {
        return areaMap;
    }

    /**
     * Replaces areaMap without the lock used by generateIndexAreas and without prefixing paths. A
     * non-null map is then served as it is by all generate and get lookups, while null makes the
     * next generate call load from the reader again.
     */
    public void setAreaMap(Map<IndexLayer, List<IndexArea>> areaMap)
    {
        this.areaMap = areaMap;
    }

    /**
     * The three calls share one areaMap. The first loads it with an empty base path, so its paths
     * begin with the separator, and the landmark and volatile calls reuse that map whatever base
     * path and product they pass. Passing a null model year makes the load use MY20.
     */
    public static void main(String[] args) {
	IndexAreaUtils areaUtils = IndexAreaUtil.getInstance();
	Region.updateRegion("AF");
	areaUtils.generateStreetIndexAreas("", Product.DENALI, Region.AF, null, null);
	areaUtils.generateLandmarkIndexAreas("E:\\Index_Data\\Local\\Acme", Product.FORD_GEN3, Region.CN, null, null);
	areaUtils.generateVolatileIndexAreas("E:\\Index_Data\\Local\\Acme", Product.FORD_GEN3, Region.CN, null, null);
    }
}
