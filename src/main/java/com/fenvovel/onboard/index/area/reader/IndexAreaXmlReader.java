/*
 * Loads index areas, grouped by region and layer, from XML resources under index_area_v2. It
 * caches one reader per product, model year, index type and edition. getInstance turns a null year
 * into MY20 and, on a miss, runs load, which builds the resource path and fills regionAreaMap
 * through IndexAreaSaxParserV2. Only readers with a non-null map are cached, so a failed load is
 * tried again on the next call. main prints every delta area set found across all products, years,
 * regions and layers.
 */
package com.fenvovel.onboard.index.area.reader;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexType;
import com.fenvovel.search.commons.types.IndexEdition;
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

import org.apache.commons.collections4.CollectionUtils;

public class IndexAreaXmlReader {
    private static final String CONTAINER_ROOT = "index_area_v2";
    private static final String MAIN_RESOURCE = "IndexArea";
    private static final String TYPE_SUFFIX = ".xml";

    /**
     * get and put are separate steps, so misses that happen at the same time may each load, and
     * the last put is the one kept.
     */
    private static Map<String, IndexAreaXmlReader> instanceMap = new ConcurrentHashMap<>();

    private Map<Region, Map<IndexLayer, List<IndexArea>>> regionAreaMap;

    public static IndexAreaXmlReader getInstance(Product product, ModelYear modelYear, IndexType indexType, IndexEdition indexEdition) {
        if (modelYear == null) {
            modelYear = ModelYear.MY20;
        }
        String key = generateKey(product, modelYear, indexType, indexEdition);
        IndexAreaXmlReader instance = instanceMap.get(key);
        if (instance == null) {
            instance = new IndexAreaXmlReader();
            instance.load(product, modelYear, indexType, indexEdition);
            if (instance.regionAreaMap != null) {
                instanceMap.put(key, instance);
            }
        }
        return instance;
    }

    /**
     * Unlike the two-argument overload, this throws NullPointerException when the map is null
     * after a failed load; an unknown region yields null.
     */
    public Map<IndexLayer, List<IndexArea>> getIndexAreas(Region region) {
        return regionAreaMap.get(region);
    }

    /**
     * if can not find corresponding layer,  return null;
     */
    public List<IndexArea> getIndexAreas(Region region, IndexLayer indexLayer) {
        // Also null when no map was loaded or the region is absent.
        if (regionAreaMap == null) {
            return null;
        }
        Map<IndexLayer, List<IndexArea>> layerAreaMap = regionAreaMap.get(region);
        if (layerAreaMap == null) {
            return null;
        }
        return layerAreaMap.get(indexLayer);
    }

    public void load(Product product, ModelYear year, IndexType indexType, IndexEdition indexEdition) {
        // Any type other than BASE selects the DELTA file, and any edition other than null or
        // STANDARD selects the ESSENTIAL file.
        String suffix = indexType.equals(IndexType.BASE) ? "" : "_" + IndexType.DELTA.getName();
        String edition = indexEdition == null || indexEdition.equals(IndexEdition.STANDARD) ? "" : "_" + IndexEdition.ESSENTIAL.getName();
        StringBuilder path = new StringBuilder();
        // The year folder is the enum constant name in lower case, so MY20 gives "my20", while the
        // cache key uses year.getName(). A DELTA, ESSENTIAL request gives index_area_v2/<product
        // name in lower case>/my20/IndexArea_<DELTA name>_<ESSENTIAL name>.xml.
        path.append(CONTAINER_ROOT)
                .append(File.separator)
                .append(product.getName().toLowerCase())
                .append(File.separator)
                .append(year.name().toLowerCase())
                .append(File.separator)
                .append(MAIN_RESOURCE)
                .append(suffix)
                .append(edition)
                .append(TYPE_SUFFIX);
        InputStream inputStream = SearchResourceLoader.getResourceAsStream(path.toString());

        SAXParser saxParser;
        // If the resource is absent, the stream is null and parse throws IllegalArgumentException.
        // That is caught here along with any parse error, and regionAreaMap stays null.
        try {
            saxParser = SAXParserFactory.newInstance().newSAXParser();
            IndexAreaSaxParserV2 indexAreaSaxParser = new IndexAreaSaxParserV2();
            saxParser.parse(inputStream, indexAreaSaxParser);
            regionAreaMap = indexAreaSaxParser.getRegionAreaMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // This only loads and caches the base reader; its result is discarded.
        getInstance(Product.FORD_GEN3, ModelYear.MY20, IndexType.BASE, null).getIndexAreas(Region.CN);

        for (Product product : Product.values()) {
            for (ModelYear modelYear : ModelYear.values()) {
                // After a failed load the reader's two-argument lookups return null, so that
                // combination prints nothing.
                IndexAreaXmlReader reader = getInstance(product, modelYear, IndexType.DELTA, null);
                for (Region region : Region.values()) {
                    for (IndexLayer indexLayer : IndexLayer.values()) {
                        try {
                            List<IndexArea> areas = reader.getIndexAreas(region, indexLayer);
                            if (CollectionUtils.isNotEmpty(areas)) {
                                System.out.println(product + "-" + modelYear + "-" + region + "-" + indexLayer);
                                for(IndexArea area : areas) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("path=" + area.getIndexPath());
                                    // Each area prints as "path=<path>", followed by one ISO2 name
                                    // for each country without states, or one
                                    // countryCode_stateCode for each state.
                                    for (IndexCountry country : area.getIndexCountryList()) {
                                        if (CollectionUtils.isEmpty(country.getIndexStateList())) {
                                            sb.append(",").append(country.getCountry().getIso2Name());
                                        } else {
                                            for (IndexState state : country.getIndexStateList()) {
                                                sb.append(",").append(country.getCountryCode()+"_"+state.getStateCode());
                                            }
                                        }
                                    }
                                    System.out.println(sb);
                                }
                            }
                        } catch (Throwable e) {
                            // A failure in one combination is printed and the loops carry on.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null and STANDARD editions give the same key, just as load reads the same file for both; any
     * null product, year or type gives the shared empty key.
     */
    private static String generateKey(Product product, ModelYear year, IndexType indexType, IndexEdition indexEdition) {
        if (product == null || year == null || indexType == null) {
            return "";
        }

        String edition = indexEdition == null || indexEdition.equals(IndexEdition.STANDARD) ? "" : "_" + IndexEdition.ESSENTIAL.getName();
        return product.getName() + "_" + year.getName() + "_" + indexType.getName() + edition;
    }
}
