/*
 * Resolves index-area directory paths for a fixed grouping of Chinese regions, and for other cases
 * hands path discovery to IndexPathUtil. A static table, mocked, assigns each group of region
 * names one directory name, and mapping gives each name an identifier; both are filled once when
 * the class loads. The path-building load methods record the shared static rootPath from the first
 * root path they see. The name-lookup get methods then turn one region name into one path under
 * that root, so a load call has to come first. The generate methods either build areas straight
 * from the table or convert IndexPathUtil's path-to-country map through parseToIndexAreas.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.IndexAttribute;
import com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil;
import com.fenvovel.onboard.commons.spaceinfo.SpaceCountry;
import com.fenvovel.onboard.commons.spaceinfo.SpaceState;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serves the index, address and POI area interfaces from one object. The overloads without an
 * edition forward to the edition form with IndexEdition.STANDARD.
 */
public class CNMockedAreaUtils implements IndexAreaUtils, AddressIndexAreaUtils, PoiIndexAreaUtils {
    /**
     * Created eagerly during class initialization and handed out by getInstance. The constructor
     * is the default one and does not read the static tables, which are filled after this line.
     */
    private static CNMockedAreaUtils instance = new CNMockedAreaUtils();
    private Map<String, Collection<SpaceCountry>> staticCacheMap;
    private Map<String, Collection<SpaceCountry>> volatileCacheMap;
    private Map<String, Collection<SpaceCountry>> landmarkCacheMap;
    private Map<String, Collection<SpaceCountry>> streetCacheMap;
    private Map<String, Collection<SpaceCountry>> doorCacheMap;
    private Map<String, Collection<SpaceCountry>> adminCacheMap;
    /**
     * Shared by every caller because it is static. The first load call that finds it empty sets
     * it, later calls leave it alone, and the get methods read it. Until a load call sets it,
     * string concatenation in the get methods puts the text "null" at the start of each path.
     */
    private static String rootPath;
    /**
     * Keyed by String arrays, which use identity equality and hashing, so an entry can only be
     * found again with the same array object. The get methods do this by iterating keySet and
     * passing the found key back to get. HashMap gives no defined iteration order, so the order of
     * the returned lists is not fixed.
     */
    static Map<String[], IndexArea> mocked = new HashMap<>();
    /**
     * Maps each region name in mocked to the identifier given to the IndexState objects that the
     * table-driven generate branches build. Every name placed in mocked has an entry here, so
     * those lookups never return null.
     */
    static Map<String, String> mapping = new HashMap<>();

    static {
        // Each group below gets an IndexArea holding only a directory name. The load, get and
        // generate methods copy that name into fresh IndexArea objects with full paths, so these
        // table entries are never returned themselves.
        IndexArea indexArea = new IndexArea();
        indexArea.setIndexPath("far_west");
        mocked.put(
                        new String[] {"重庆", "甘肃", "宁夏", "青海", "四川", "新疆", "西藏", "云南"},
                        indexArea);

        IndexArea indexArea1 = new IndexArea();
        indexArea1.setIndexPath("near_west");
        mocked.put(
                        new String[] {"广西", "贵州", "湖北", "湖南", "陕西"},
                        indexArea1);

        IndexArea indexArea2 = new IndexArea();
        indexArea2.setIndexPath("north");
        mocked.put(
                        new String[] {"北京", "黑龙江", "吉林", "辽宁", "内蒙古", "天津"},
                        indexArea2);

        IndexArea indexArea3 = new IndexArea();
        indexArea3.setIndexPath("central_east");
        mocked.put(
                        new String[] {"上海", "江苏"},
                        indexArea3);

        IndexArea indexArea4 = new IndexArea();
        indexArea4.setIndexPath("guangdong_hk_macau");
        mocked.put(
                        new String[] {"广东", "海南", "香港", "澳门"},
                        indexArea4);

        IndexArea indexArea5 = new IndexArea();
        indexArea5.setIndexPath("northeast");
        mocked.put(
                        new String[] {"河南", "河北", "山东", "山西"},
                        indexArea5);

        IndexArea indexArea6 = new IndexArea();
        indexArea6.setIndexPath("southeast");
        mocked.put(
                        new String[] {"安徽", "福建", "江西", "浙江"},
                        indexArea6);

        // Last of the eight groups. Together the groups hold 34 names and no name appears twice,
        // so the first-match search in the get methods finds the only group that lists a name.
        IndexArea indexArea7 = new IndexArea();
        indexArea7.setIndexPath("far_south");
        mocked.put(
                        new String[] {"台湾"},
                        indexArea7);

        // The identifiers are used as given. The 34 keys here are exactly the names placed in
        // mocked above.
        mapping.put("北京", "CHN_11");
        mapping.put("天津", "CHN_12");
        mapping.put("河北", "CHN_13");
        mapping.put("山西", "CHN_14");
        mapping.put("内蒙古", "CHN_15");
        mapping.put("辽宁", "CHN_21");
        mapping.put("吉林", "CHN_22");
        mapping.put("黑龙江", "CHN_23");
        mapping.put("上海", "CHN_31");
        mapping.put("江苏", "CHN_32");
        mapping.put("浙江", "CHN_33");
        mapping.put("安徽", "CHN_34");
        mapping.put("福建", "CHN_35");
        mapping.put("江西", "CHN_36");
        mapping.put("山东", "CHN_37");
        mapping.put("河南", "CHN_41");
        mapping.put("湖北", "CHN_42");
        mapping.put("湖南", "CHN_43");
        mapping.put("广东", "CHN_44");
        mapping.put("广西", "CHN_45");
        mapping.put("海南", "CHN_46");
        mapping.put("重庆", "CHN_50");
        mapping.put("四川", "CHN_51");
        mapping.put("贵州", "CHN_52");
        mapping.put("云南", "CHN_53");
        mapping.put("西藏", "CHN_54");
        mapping.put("陕西", "CHN_61");
        mapping.put("甘肃", "CHN_62");
        mapping.put("青海", "CHN_63");
        mapping.put("宁夏", "CHN_64");
        mapping.put("新疆", "CHN_65");
        mapping.put("台湾", "CHN_71");
        mapping.put("香港", "CHN_91");
        mapping.put("澳门", "CHN_92");

    }

    /**
     * Returns the eagerly built shared object, so every caller works with the same rootPath and
     * tables.
     */
    public static CNMockedAreaUtils getInstance() {
        return instance;
    }

    /**
     * Records rootPath from the map's values, then returns one POI area per group in mocked.
     * Example: given the single value "/data/index-cn/poi/x" and an empty rootPath, rootPath
     * becomes "/data/index-cn/". The group north then yields "/data/index-cn//poi/north/poi" where
     * the separator is "/". A null map skips the recording step, so the paths rely on whatever an
     * earlier call stored.
     */
    @Override
    public List<IndexArea> loadStaticIndexAreas(Map<String, String> rootIndexPathMap) {
        if (rootIndexPathMap != null) {
            for (String currentRootPath : rootIndexPathMap.values()) {
                // Only the first value that meets an empty rootPath sets it, so a different root
                // passed later has no effect. If a path lacks "index-cn", indexOf gives -1 and the
                // cut ends at index 8, keeping the first eight characters. A shorter path, or one
                // ending exactly in "index-cn", makes substring throw
                // StringIndexOutOfBoundsException.
                if (StringUtils.isEmpty(rootPath)) {
                    // root path keeps the separator following "index-cn"
                    rootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1);
                }
            }
        }
        // rootPath already ends with the character that follows "index-cn". When that character is
        // a separator, adding File.separator here puts two separators before "poi".
        String indexAreaStaticRootPath = rootPath + File.separator + "poi";
        List<IndexArea> indexAreaList = new ArrayList<>();
        // One result per group in mocked, eight in all, and only the index path is set on each.
        for (IndexArea areaObj : mocked.values()) {
            IndexArea indexArea = new IndexArea();
            indexArea.setIndexPath(indexAreaStaticRootPath + File.separator + areaObj.getIndexPath() + File.separator + "poi");
            indexAreaList.add(indexArea);
        }
        return indexAreaList;
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public List<IndexArea> loadVolatileIndexAreas(Map<String, String> rootIndexPathMap) {
        return null;
    }

    /**
     * Returns null whatever layer is passed.
     */
    @Override
    public List<IndexArea> getIndexAreaByIndexLayer(IndexLayer layer) {
        return null;
    }

    /**
     * Same root recording as loadStaticIndexAreas, but each group's path ends in "landmark"
     * instead of "poi", still under the poi directory. For example, group north gives rootPath, a
     * separator, then "poi/north/landmark".
     */
    @Override
    public List<IndexArea> loadLandmarkIndexAreas(Map<String, String> rootIndexPathMap) {
        if (rootIndexPathMap != null) {
            for (String currentRootPath : rootIndexPathMap.values()) {
                if (StringUtils.isEmpty(rootPath)) {
                    rootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1);
                }
            }
        }
        String indexAreaLandmarkRootPath = rootPath + File.separator + "poi";
        List<IndexArea> indexAreaList = new ArrayList<>();
        for (IndexArea areaObj : mocked.values()) {
            IndexArea indexArea = new IndexArea();
            indexArea.setIndexPath(indexAreaLandmarkRootPath + File.separator + areaObj.getIndexPath() + File.separator + "landmark");
            indexAreaList.add(indexArea);
        }
        return indexAreaList;
    }

    /**
     * Finds the group whose names include adminIds, ignoring case, and returns one POI path for it
     * under rootPath; country is not consulted. The list comes from Arrays.asList, so it is
     * fixed-size: set works, but add and remove throw. With no match an empty ArrayList is
     * returned. A null adminIds also gets the empty list, because equalsIgnoreCase(null) is false.
     */
    @Override
    public List<IndexArea> getStaticIndexAreas(ACCountry country, String adminIds) {
        Iterator<String[]> it = mocked.keySet().iterator();

        while (it.hasNext()) {
            String[] objs = it.next();
            for (String key : objs) {
                // Whole-string comparison: a name matches only its exact text. A prefix does not
                // match, and neither does an identifier from mapping such as CHN_11.
                if (key.equalsIgnoreCase(adminIds)) {
                    // get succeeds because objs is the very key object from keySet; a separate
                    // array with the same names would return null.
                    IndexArea area= mocked.get(objs);
                    IndexArea indexArea = new IndexArea();
                    // Reads the shared rootPath, not a parameter. The result lines up with
                    // loadStaticIndexAreas only after a load call has set the root.
                    indexArea.setIndexPath(rootPath + File.separator + "poi" + File.separator + area.getIndexPath() + File.separator + "poi");
                    return Arrays.asList(indexArea);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for every input.
     */
    @Override
    public List<IndexArea> generateAllAddressesIndexAreas(String indexRoot, Product product, Region region, ModelYear myYear, IndexType indexType, IndexEdition indexEdition) {
        return null;
    }

    /**
     * Returns null for every input. The shorter overload near the end forwards here and so also
     * yields null.
     */
    @Override
    public List<IndexArea> generateIndexAreasByIndexLayer(String indexRoot, Product product, Region region, ModelYear myYear, IndexType indexType, IndexLayer indexLayer, IndexEdition indexEdition) {
        return null;
    }

    /**
     * No volatile areas are resolved; null comes back for any country and name.
     */
    @Override
    public List<IndexArea> getVolatileIndexAreas(ACCountry country, String adminIds) {
        return null;
    }

    /**
     * Same lookup as getStaticIndexAreas, returning the landmark directory of the matching group
     * under rootPath and poi.
     */
    @Override
    public List<IndexArea> getLandmarkIndexAreas(ACCountry country, String adminIds) {
        Iterator<String[]> it = mocked.keySet().iterator();

        while (it.hasNext()) {
            String[] objs = it.next();
            for (String key : objs) {
                if (key.equalsIgnoreCase(adminIds)) {
                    IndexArea area= mocked.get(objs);
                    IndexArea indexArea = new IndexArea();
                    indexArea.setIndexPath(rootPath + File.separator + "poi" + File.separator + area.getIndexPath() + File.separator + "landmark");
                    return Arrays.asList(indexArea);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Picks the table-driven branch or the IndexPathUtil branch. The year and edition parameters
     * are read in neither branch.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {

        // The test calls Region.is with Region.CN and compares product to one constant. It does
        // not read the region parameter.
        if (Region.is(Region.CN) && product == Product.FORD_GEN3) {
            List<IndexArea> mockedAreaList = new ArrayList<>();
            Iterator<Map.Entry<String[], IndexArea>> it = mocked.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String[], IndexArea> next = it.next();
                IndexArea area = new IndexArea();
                // Paths start from indexAreaPath, not rootPath, so this branch needs no prior load
                // call. Example: indexAreaPath "/idx" and group north give "/idx/north/poi" with a
                // "/" separator.
                area.setIndexPath(indexAreaPath + File.separator + next.getValue().getIndexPath() + File.separator + "poi");
                List<IndexCountry> indexCountries = new ArrayList<>();
                area.setIndexCountryList(indexCountries);
                // One IndexCountry per area. Its country is never set here; only its state list is
                // filled.
                IndexCountry country = new IndexCountry();
                indexCountries.add(country);
                List<IndexState> states = new ArrayList<>();
                country.setIndexStateList(states);
                // One IndexState per name in the group, built from the mapping identifier and the
                // name. The far_west group, with eight names, gets eight states.
                for (String stateName : next.getKey()) {
                    IndexState state = new IndexState(mapping.get(stateName), stateName);
                    states.add(state);
                }

                mockedAreaList.add(area);
            }
            return mockedAreaList;

        } else {
            // The five-argument createIndexStructure form is called, so no country or state filter
            // is passed for the STATIC layer and BASE type.
            Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STATIC,
                    IndexAttribute.IndexType.BASE,
                    indexAreaPath,
                    region,
                    product);

            // parseToIndexAreas throws on a null map from IndexPathUtil and gives an empty list
            // for an empty one.
            return parseToIndexAreas(collectionMap);
        }

    }

    /**
     * Same BASE STATIC structure, narrowed by getCombined's array: the country's ISO3 name
     * followed by the given states. This overload has no table-driven branch, whatever the region
     * or product.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STATIC,
                IndexAttribute.IndexType.BASE,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * In the table-driven case this returns null instead of a list, so callers of the volatile
     * layer must handle null. Other cases ask IndexPathUtil for the VOLATILE layer.
     */
    @Override
    public List<IndexArea> generateVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {
        if (Region.is(Region.CN) && product == Product.FORD_GEN3) {
            return null;
        } else {
            Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.VOLATILE,
                    IndexAttribute.IndexType.BASE,
                    indexAreaPath,
                    region,
                    product);

            return parseToIndexAreas(collectionMap);
        }

    }

    /**
     * Country-filtered VOLATILE BASE areas via IndexPathUtil. Unlike the overload above, its own
     * result is never null, because parseToIndexAreas always builds a list.
     */
    @Override
    public List<IndexArea> generateVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.VOLATILE,
                IndexAttribute.IndexType.BASE,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Mirrors generateStaticIndexAreas, building each group's state list the same way but ending
     * paths in "landmark". Outside the table case it requests the LANDMARK layer from
     * IndexPathUtil.
     */
    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {
        if (Region.is(Region.CN) && product == Product.FORD_GEN3) {
            List<IndexArea> mockedAreaList = new ArrayList<>();
            Iterator<Map.Entry<String[], IndexArea>> it = mocked.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String[], IndexArea> next = it.next();
                IndexArea area = new IndexArea();
                // Example: indexAreaPath "/idx" and group southeast give
                // "/idx/southeast/landmark", with four states from that group's names.
                area.setIndexPath(indexAreaPath + File.separator + next.getValue().getIndexPath() + File.separator + "landmark");
                List<IndexCountry> indexCountries = new ArrayList<>();
                area.setIndexCountryList(indexCountries);
                IndexCountry country = new IndexCountry();
                indexCountries.add(country);
                List<IndexState> states = new ArrayList<>();
                country.setIndexStateList(states);
                for (String stateName : next.getKey()) {
                    IndexState state = new IndexState(mapping.get(stateName), stateName);
                    states.add(state);
                }

                mockedAreaList.add(area);
            }
            return mockedAreaList;

        } else {
            Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.LANDMARK,
                    IndexAttribute.IndexType.BASE,
                    indexAreaPath,
                    region,
                    product);

            return parseToIndexAreas(collectionMap);
        }


    }

    /**
     * Country-filtered LANDMARK BASE areas; the table is not consulted.
     */
    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.LANDMARK,
                IndexAttribute.IndexType.BASE,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * The delta methods never use the table. Each asks IndexPathUtil for the DELTA type of its
     * layer and converts the result, for any region or product.
     */
    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STATIC,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Adds the getCombined filter to the delta STATIC request.
     */
    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STATIC,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta VOLATILE request with no country filter.
     */
    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.VOLATILE,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta VOLATILE request narrowed to the country and states.
     */
    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.VOLATILE,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta LANDMARK request for the whole region.
     */
    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.LANDMARK,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta LANDMARK request narrowed by getCombined.
     */
    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.LANDMARK,
                IndexAttribute.IndexType.DELTA,
                indexAreaPath,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Builds street paths under the address directory. Unlike loadStaticIndexAreas it has no null
     * check, so a null map throws NullPointerException. An empty map leaves the local root as "",
     * so every path starts with a separator.
     */
    @Override
    public List<IndexArea> loadStreetIndexAreas(Map<String, String> rootIndexPathMap) {
        String indexAreaStreetRootPath = "";
        // only the first configured root path is used
        Iterator<String> pathIterator = rootIndexPathMap.values().iterator();
        if (pathIterator.hasNext()) {
            String currentRootPath = pathIterator.next();
            if (StringUtils.isEmpty(rootPath)) {
                rootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1);
            }
            // The local root is recomputed from this value even when rootPath was set earlier. A
            // later call with another root therefore changes these paths but not rootPath.
            // Example: "/data/index-cn/address/x" gives "/data/index-cn/", a separator, then
            // "address".
            indexAreaStreetRootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1) + File.separator + "address";
        }
        List<IndexArea> indexAreaList = new ArrayList<>();
        for (IndexArea areaObj : mocked.values()) {
            IndexArea indexArea = new IndexArea();
            indexArea.setIndexPath(indexAreaStreetRootPath + File.separator + areaObj.getIndexPath() + File.separator + "street");
            indexAreaList.add(indexArea);
        }
        return indexAreaList;
    }

    /**
     * Walks every value. rootPath is taken from the first value, while the local address root is
     * overwritten on each pass. With several values, the paths follow the last one visited in the
     * map's iteration order.
     */
    @Override
    public List<IndexArea> loadDoorIndexAreas(Map<String, String> rootIndexPathMap) {
        String indexAreaDoorRootPath = "";
        for (String currentRootPath : rootIndexPathMap.values()) {
            if (StringUtils.isEmpty(rootPath)) {
                rootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1);
            }
            indexAreaDoorRootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1) + File.separator + "address";
        }
        List<IndexArea> indexAreaList = new ArrayList<>();
        for (IndexArea areaObj : mocked.values()) {
            IndexArea indexArea = new IndexArea();
            indexArea.setIndexPath(indexAreaDoorRootPath + File.separator + areaObj.getIndexPath() + File.separator + "street");
            indexAreaList.add(indexArea);
        }
        return indexAreaList;
    }

    /**
     * Same root handling as loadDoorIndexAreas, ending each group's path in "admin". A null map
     * throws NullPointerException at the loop.
     */
    @Override
    public List<IndexArea> loadAdminIndexAreas(Map<String, String> rootIndexPathMap) {
        String indexAreaAdminRootPath = "";
        for (String currentRootPath : rootIndexPathMap.values()) {
            if (StringUtils.isEmpty(rootPath)) {
                rootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1);
            }
            indexAreaAdminRootPath = currentRootPath.substring(0, currentRootPath.indexOf("index-cn") + "index-cn".length() + 1) + File.separator + "address";
        }
        List<IndexArea> indexAreaList = new ArrayList<>();
        for (IndexArea areaObj : mocked.values()) {
            IndexArea indexArea = new IndexArea();
            indexArea.setIndexPath(indexAreaAdminRootPath + File.separator + areaObj.getIndexPath() + File.separator + "admin");
            indexAreaList.add(indexArea);
        }
        return indexAreaList;
    }

    /**
     * Returns null; no rich-zip areas are derived from the table.
     */
    @Override
    public List<IndexArea> loadRichZipIndexAreas(Map<String, String> rootIndexPathMap) {
        return null;
    }

    /**
     * Name lookup like getStaticIndexAreas, but rooted at rootPath and address. It reads the
     * static rootPath, not the local root that loadStreetIndexAreas built, so the two agree only
     * when both came from roots with the same prefix.
     */
    @Override
    public List<IndexArea> getStreetIndexAreas(ACCountry country, String adminIds) {
        Iterator<String[]> it = mocked.keySet().iterator();

        while (it.hasNext()) {
            String[] objs = it.next();
            for (String key : objs) {
                if (key.equalsIgnoreCase(adminIds)) {
                    IndexArea area= mocked.get(objs);
                    IndexArea indexArea = new IndexArea();
                    // Example: rootPath "/data/index-cn/" and a name in the central_east group
                    // give "/data/index-cn//address/central_east/street".
                    indexArea.setIndexPath(rootPath + File.separator + "address" + File.separator + area.getIndexPath() + File.separator + "street");
                    return Arrays.asList(indexArea);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Turns one name into its group's address path under the shared rootPath; no match gives an
     * empty list.
     */
    @Override
    public List<IndexArea> getDoorIndexAreas(ACCountry country, String adminIds) {
        Iterator<String[]> it = mocked.keySet().iterator();

        while (it.hasNext()) {
            String[] objs = it.next();
            for (String key : objs) {
                if (key.equalsIgnoreCase(adminIds)) {
                    IndexArea area= mocked.get(objs);
                    IndexArea indexArea = new IndexArea();
                    indexArea.setIndexPath(rootPath + File.separator + "address" + File.separator + area.getIndexPath() + File.separator + "street");
                    return Arrays.asList(indexArea);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Turns a name into the admin directory of its group. As in the other get methods, a match
     * comes back as a fixed-size list.
     */
    @Override
    public List<IndexArea> getAdminIndexAreas(ACCountry country, String adminIds) {
        Iterator<String[]> it = mocked.keySet().iterator();

        while (it.hasNext()) {
            String[] objs = it.next();
            for (String key : objs) {
                if (key.equalsIgnoreCase(adminIds)) {
                    IndexArea area= mocked.get(objs);
                    IndexArea indexArea = new IndexArea();
                    indexArea.setIndexPath(rootPath + File.separator + "address" + File.separator + area.getIndexPath() + File.separator + "admin");
                    return Arrays.asList(indexArea);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for any input.
     */
    @Override
    public List<IndexArea> getRichZipIndexAreas(ACCountry country, String adminIds) {
        return null;
    }


    /**
     * Street, door and admin generation always goes through IndexPathUtil, even in the case where
     * static and landmark generation use the table. This one requests the STREET layer of BASE
     * type.
     */
    @Override
    public List<IndexArea> generateStreetIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * STREET BASE areas filtered by the country-first array from getCombined.
     */
    @Override
    public List<IndexArea> generateStreetIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * DOOR layer, BASE type, whole region.
     */
    @Override
    public List<IndexArea> generateDoorIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * DOOR BASE areas narrowed to the country and states.
     */
    @Override
    public List<IndexArea> generateDoorIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * ADMIN layer, BASE type, whole region.
     */
    @Override
    public List<IndexArea> generateAdminIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * ADMIN BASE areas narrowed by getCombined.
     */
    @Override
    public List<IndexArea> generateAdminIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN,
                IndexAttribute.IndexType.BASE,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta STREET areas for the whole region.
     */
    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta STREET areas narrowed by getCombined.
     */
    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.STREET,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta DOOR areas for the whole region.
     */
    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta DOOR areas narrowed to the country and states.
     */
    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.DOOR,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta ADMIN areas for the whole region.
     */
    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition) {
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * Delta ADMIN areas narrowed by getCombined.
     */
    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexEdition edition, ACCountry country, String... states) {
        String[] fixedAditionalInfo = getCombined(country, states);
        Map<String, Collection<SpaceCountry>> collectionMap = IndexPathUtil.createIndexStructure(IndexAttribute.IndexLayer.ADMIN,
                IndexAttribute.IndexType.DELTA,
                indexAreaRoot,
                region,
                product,
                fixedAditionalInfo);

        return parseToIndexAreas(collectionMap);
    }

    /**
     * The short overloads from here on fill in IndexEdition.STANDARD and forward. Their behaviour,
     * including the table branch and null results, is that of the edition forms.
     */
    @Override
    public List<IndexArea> generateStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateStaticIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateStaticIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateVolatileIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateVolatileIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateLandmarkIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateLandmarkIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaStaticIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaStaticIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaStaticIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaVolatileIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaVolatileIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaVolatileIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaLandmarkIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaLandmarkIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaLandmarkIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    public List<IndexArea> generateStreetIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateStreetIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateStreetIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateStreetIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    public List<IndexArea> generateDoorIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDoorIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateDoorIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDoorIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    public List<IndexArea> generateAdminIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateAdminIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    public List<IndexArea> generateAdminIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateAdminIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaStreetIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaStreetIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaStreetIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaDoorIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaDoorIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaDoorIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year) {
        return generateDeltaAdminIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD);
    }

    @Override
    public List<IndexArea> generateDeltaAdminIndexAreas(String indexAreaPath, Product product, Region region, ModelYear year, ACCountry country, String... states) {
        return generateDeltaAdminIndexAreas(indexAreaPath, product, region, year, IndexEdition.STANDARD, country, states);
    }

    /**
     * Forwards to the edition overload, which returns null.
     */
    public List<IndexArea> generateAllAddressesIndexAreas(String indexAreaRoot, Product product, Region region, ModelYear year, IndexType type) {
        return generateAllAddressesIndexAreas(indexAreaRoot, product, region, year, type, IndexEdition.STANDARD);
    }

    /**
     * Forwards with STANDARD to a method that returns null for every input.
     */
    public List<IndexArea> generateIndexAreasByIndexLayer(String indexAreaRoot, Product product, Region region, ModelYear year, IndexType type, IndexLayer indexLayer) {
        return generateIndexAreasByIndexLayer(indexAreaRoot, product, region, year, type, indexLayer, IndexEdition.STANDARD);
    }

    /**
     * Turns each map key into an area path and each SpaceCountry under it into an IndexCountry.
     * The country comes from ACCountry.parseBasicCountry on the space country's name, and
     * enrichIndexCountry adds the states. Example: a map with two keys, the first holding two
     * countries, yields two areas, the first with two IndexCountry entries. A null map throws
     * NullPointerException; an empty one gives an empty list.
     */
    protected List<IndexArea> parseToIndexAreas(Map<String, Collection<SpaceCountry>> indexAreaMap) {
        List<IndexArea> indexAreas = new ArrayList<>();
        for (Map.Entry<String, Collection<SpaceCountry>> entry : indexAreaMap.entrySet()) {
            IndexArea area = new IndexArea();
            area.setIndexPath(entry.getKey());
            for (SpaceCountry country : entry.getValue()) {
                IndexCountry indexCountry = new IndexCountry();
                indexCountry.setCountry(ACCountry.parseBasicCountry(country.getName()));
                enrichIndexCountry(country, indexCountry);
                area.addIndexCountry(indexCountry);
            }
            indexAreas.add(area);
        }

        return indexAreas;
    }

    /**
     * Wraps bare paths as areas with no countries. CollectionUtils.isEmpty treats null as empty,
     * so null or empty input gives an empty list.
     */
    protected List<IndexArea> parseToIndexAreas(Collection<String> indexPaths) {
        List<IndexArea> indexAreas = new ArrayList<>();
        if (CollectionUtils.isEmpty(indexPaths)) {
            return indexAreas;
        }

        for (String indexPath : indexPaths) {
            IndexArea area = new IndexArea();
            area.setIndexPath(indexPath);
            indexAreas.add(area);
        }

        return indexAreas;
    }

    /**
     * Copies each SpaceState's admin ids and full names from its space info into a new IndexState.
     * A null or empty state collection adds nothing, since CollectionUtils.isNotEmpty is false for
     * both.
     */
    private void enrichIndexCountry(SpaceCountry spaceCountry, IndexCountry indexCountry) {
        if (CollectionUtils.isNotEmpty(spaceCountry.getStates())) {
            for (SpaceState state : spaceCountry.getStates()) {
                IndexState indexState = new IndexState();
                indexState.setAdminIdList(state.getSpaceInfo().getAdminIds());
                indexState.setNameList(state.getSpaceInfo().getFullNames());
                indexCountry.addIndexState(indexState);
            }
        }
    }

    /**
     * Builds the extra arguments for IndexPathUtil: the country's ISO3 name first, then the states
     * in order. Example: states {"A","B"} give a three-element array with the ISO3 name, "A" and
     * "B". Null states give just the ISO3 name, and so does an empty array. A null country throws
     * NullPointerException.
     */
    protected String[] getCombined(ACCountry country, String[] states) {
        String[] fixedAditionalInfo;
        if (states == null) {
            fixedAditionalInfo = new String[]{country.getIso3Name()};
        } else {
            fixedAditionalInfo = new String[states.length + 1];
            // k tracks the next free slot. After the country it runs from 1 to states.length,
            // filling the array exactly.
            int k = 0;
            fixedAditionalInfo[k++] = country.getIso3Name();
            for (String state : states) {
                fixedAditionalInfo[k++] = state;
            }
        }
        return fixedAditionalInfo;
    }

    /**
     * Prints the prefix that the load methods keep for a sample Windows-style path: everything up
     * to and including the backslash after "index-cn".
     */
    public static void main(String[] args) {
        String indexPath = "E:\\Index_Release\\Integration\\index-cn\\address\\central_east";
        System.out.println(indexPath.substring(0, indexPath.indexOf("index-cn") + "index-cn".length() + 1));
    }
}
