/*
 * Builds maps from index directory paths to the countries and states whose data each path holds,
 * for the address, POI, admin and landmark layers in base or delta form, following the folder
 * layout of each index version. createIndexStructure picks a generator from build inputs, while
 * loadIndexStructure gets region, product and version from the running service and then pairs the
 * generated paths with supplied onboard paths through comparePath. Each generator reads area or
 * country lists from SpaceInfoConfig and expands them through baseCountryLoad, deltaCountryLoad
 * and mergeCountries. When asked, it also records key-to-path pairs in an index.tree through
 * IndexTreeUtil, and a filtering variant can narrow a full map to one country and optionally one
 * state. getIndexStructure and getIndexPath query a finished map, printPath and printStructure
 * render one, and main writes a JSON index tree for a region and product.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.index.area.reader.IndexAreaXmlReader;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.IndexEdition;
import com.fenvovel.search.commons.types.ModelYear;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * All members are static and the only field is a constant. The mutable state touched here lives in
 * the SpaceInfoConfig and IndexTreeUtil instances looked up per call and in the SpaceCountry
 * objects that baseCountryLoad, deltaCountryLoad and mergeCountries change in place.
 */
public class IndexPathUtil implements IndexAttribute {

  /**
   * Compared with addressMap keys ignoring case in loadIndexStructure, so "admin" or "Admin" also
   * select the admin shortcut there.
   */
  private static final String ADMIN_KEY = "ADMIN";

  /**
   * Writes the index areas of every layer to index_tree.json in the given directory.
   *
   * @param destPath
   * @param region
   * @param product
   * @param year
   * @param edition
   */
  public static void createIndexTree(String destPath, Region region, Product product, ModelYear year, IndexEdition edition) {
    // Uses the fully qualified indexbuild IndexType and IndexLayer, which are separate types from
    // the simple-named IndexLayer and IndexType used in the rest of this class; the reader is
    // always asked for BASE areas.
    IndexAreaXmlReader indexAreaReader = IndexAreaXmlReader.getInstance(product, year,
        com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexType.BASE, edition);

    // One entry per layer; whatever getIndexAreas returns is stored as is, a null result included,
    // since HashMap accepts null values.
    Map<com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer, Object> indexAreasMap =
      new HashMap<com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer, Object>();

    // Every constant of the indexbuild IndexLayer enum is queried, so a layer added to that enum
    // appears in the JSON without a change here.
    for (com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer l
        : com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer.values()) {
      Object indexAreas = indexAreaReader.getIndexAreas(region, l);
      indexAreasMap.put(l, indexAreas);
    }

    String json = JsonUtils.toJson(indexAreasMap);

    try {
      // The file name is fixed and an existing index_tree.json in destPath is overwritten; this
      // two-argument writeStringToFile encodes with the platform default charset.
      FileUtils.writeStringToFile(new File(destPath, "index_tree.json"), json);
    } catch (IOException e) {
      // A write failure is only printed, so the caller cannot tell from the return whether the
      // file was written.
      e.printStackTrace();
    }
  }

  /**
   * Create the index structure for the given layer and index type.
   */
  public static Map<String, Collection<SpaceCountry>> createIndexStructure(IndexLayer layer, IndexType type,
      String rootPath, Region region, Product product, String... names) {
    // Returned unchanged when no branch below assigns a result, for example POI with DELTA, or
    // RICHZIP, so those cases give an empty map; a generator can still return null when names has
    // more than two entries.
    Map<String, Collection<SpaceCountry>> indexsMap = new HashMap<String, Collection<SpaceCountry>>();
    IndexVersion version = IndexVersion.V2;

    // A VERSION system property takes precedence over the per-product, per-region version from
    // IndexVersionUtil; the V2 initial value is always replaced by the parse below.
    String v = System.getProperty("VERSION");

    if (v == null) {
      v = IndexVersionUtil.getInstance().getVersion(product.name(), region.getRegionName());
    }

    version = IndexVersion.parse(v);

    // Under V1 the static, volatile and landmark layers are built as the plain POI layer. For
    // example V1 with LANDMARK and BASE goes through generatePoiBase with IndexLayer.POI, and V1
    // with LANDMARK and DELTA returns the empty map because the POI case has no delta branch.
    if (version.equals(IndexVersion.V1) && (layer.equals(IndexLayer.STATIC)
                                            || layer.equals(IndexLayer.VOLATILE) || layer.equals(
           IndexLayer.LANDMARK))) {
      layer = IndexLayer.POI;
    }

    // Every branch passes hasIndexTree as false, so this method never adds to an index.tree.
    // STREET and DOOR share the address generators and differ only in the layer name that appears
    // in the generated paths.
    switch (layer) {
      case STREET:
        if (IndexType.BASE == type) {
          indexsMap =
             generateAddressBase(false, IndexLayer.STREET, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap =
             generateAddressDelta(false, IndexLayer.STREET, version, rootPath, region, product, names);
        }

        break;

      case DOOR:
        if (IndexType.BASE == type) {
          indexsMap =
             generateAddressBase(false, IndexLayer.DOOR, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap =
             generateAddressDelta(false, IndexLayer.DOOR, version, rootPath, region, product, names);
        }

        break;

      // POI has only a base branch; any other type leaves the empty map.
      case POI:
        if (IndexType.BASE == type) {
          indexsMap = generatePoiBase(false, IndexLayer.POI, version, rootPath, region, product, names);
        }

        break;

      // STATIC and VOLATILE use the POI generators with their own layer, so the layer name becomes
      // a path segment such as "poi/static".
      case STATIC:
        if (IndexType.BASE == type) {
          indexsMap =
             generatePoiBase(false, IndexLayer.STATIC, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap =
             generatePoiDelta(false, IndexLayer.STATIC, version, rootPath, region, product, names);
        }

        break;

      case VOLATILE:
        if (IndexType.BASE == type) {
          indexsMap =
             generatePoiBase(false, IndexLayer.VOLATILE, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap =
             generatePoiDelta(false, IndexLayer.VOLATILE, version, rootPath, region, product, names);
        }

        break;

      // The admin and landmark generators take no layer argument; their folder names come from the
      // area's admin or landmark entry in the configuration.
      case ADMIN:
        if (IndexType.BASE == type) {
          indexsMap = generateAdminBase(false, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap = generateAdminDelta(false, version, rootPath, region, product, names);
        }

        break;

      case LANDMARK:
        if (IndexType.BASE == type) {
          indexsMap = generateLandmarkBase(false, version, rootPath, region, product, names);
        } else if (IndexType.DELTA == type) {
          indexsMap = generateLandmarkDelta(false, version, rootPath, region, product, names);
        }

        break;

      // No structure is built for RICHZIP here, while loadIndexStructure derives one from the
      // admin structure.
      case RICHZIP:
        break;
    }

    return indexsMap;
  }

  /**
   * Load the index structure
   */
  public static Map<String, Collection<SpaceCountry>> loadIndexStructure(IndexLayer layer,
      Map<String, String> addressMap) {
    // Region and product come from the service metadata rather than from arguments, so
    // ServiceFactory must already be initialised when this is called.
    Region region = ServiceFactory.getIndexMetaInfoService().getRegion();
    Product product =
      Product.getProduct(Program.valueOf(ServiceFactory.getIndexMetaInfoService().getProgram()));

    // The version recorded in index.tree under the service root directory is preferred; when it
    // yields null, initVersion infers one from the poi folder layout.
    IndexVersion version =
      IndexTreeUtil.getInstance(new File(ServiceFactory.getServiceInitObject().getRootDir(), "index.tree"))
                   .getIndexVersion();

    if (version == null) {
      version = initVersion(new File(ServiceFactory.getServiceInitObject().getRootDir()));
    }

    // isAdmin enables the admin shortcut further down, and type selects which SpaceInfoUtil naming
    // check applies to each addressMap key.
    boolean isAdmin = false;
    Map<String, Collection<SpaceCountry>> fromMap = null;
    IncrementalService.LayerType type = null;

    switch (layer) {
      case STREET:
        type = IncrementalService.LayerType.ADDRESS;
        // The empty root path makes every generated key start with a separator, e.g.
        // "/address/us/street/us/street/ca" under V2, which comparePath then matches as a suffix
        // of a longer onboard path.
        fromMap = generateAddressBase(false, IndexLayer.STREET, version, "", region, product);

        break;

      case DOOR:
        type = IncrementalService.LayerType.ADDRESS;
        fromMap = generateAddressBase(false, IndexLayer.DOOR, version, "", region, product);

        break;

      case POI:
        type = IncrementalService.LayerType.POI;
        fromMap = generatePoiBase(false, IndexLayer.POI, version, "", region, product);

        break;

      case STATIC:
        type = IncrementalService.LayerType.POI;
        fromMap = generatePoiBase(false, IndexLayer.STATIC, version, "", region, product);

        break;

      case VOLATILE:
        type = IncrementalService.LayerType.POI;
        fromMap = generatePoiBase(false, IndexLayer.VOLATILE, version, "", region, product);

        break;

      case ADMIN:
        type = IncrementalService.LayerType.ADDRESS;

        // Only ADMIN, LANDMARK and RICHZIP fall back to the service's own address or POI map when
        // the caller gives none; the other layers use addressMap as passed, so it must be non-null
        // for them.
        if (null == addressMap || addressMap.isEmpty()) {
          addressMap = ServiceFactory.getServiceInitObject().getAddressMap();
        }

        fromMap = generateAdminBase(false, version, "", region, product);
        isAdmin = true;

        break;

      case LANDMARK:
        type = IncrementalService.LayerType.POI;

        if (null == addressMap || addressMap.isEmpty()) {
          addressMap = ServiceFactory.getServiceInitObject().getPoiMap();
        }

        fromMap = generateLandmarkBase(false, version, "", region, product);

        break;

      case RICHZIP:
        type = IncrementalService.LayerType.ADDRESS;

        if (null == addressMap || addressMap.isEmpty()) {
          addressMap = ServiceFactory.getServiceInitObject().getAddressMap();
        }

        // RICHZIP reuses the admin structure and renames only keys that end in "admin", e.g.
        // "/address/west/admin" becomes "/address/west/richzip"; other keys keep their names and
        // country lists.
        Map<String, Collection<SpaceCountry>> map = generateAdminBase(false, version, "", region, product);
        Map<String, Collection<SpaceCountry>> toMap = new HashMap<String, Collection<SpaceCountry>>();

        for (String key : map.keySet()) {
          // The pattern is a regular expression anchored at the end of the key, so an "admin"
          // elsewhere in the key stays unchanged.
          String to = key.replaceAll("admin$", "richzip");
          toMap.put(to, map.get(key));
        }

        fromMap = toMap;

        break;
    }

    // Keys are the onboard paths taken from addressMap values and values the matched country
    // lists; when two structure keys match the same onboard path, the one visited last in HashMap
    // order wins.
    Map<String, Collection<SpaceCountry>> map = new HashMap<String, Collection<SpaceCountry>>();

    // For ADMIN, the first addressMap key equal to ADMIN_KEY ignoring case maps the value stored
    // under that key to the first structure entry. The method then returns at once. If no key
    // matches, ADMIN falls through to the general path matching below.
    if (isAdmin) {
      for (String from : addressMap.keySet()) {
        if (from.equalsIgnoreCase(ADMIN_KEY)) {
          // An empty fromMap makes this inner loop do nothing, so the search moves to the next
          // addressMap key and finally to the general matching; with several structure keys, which
          // one is taken depends on HashMap order.
          for (String to : fromMap.keySet()) {
            map.put(addressMap.get(from), fromMap.get(to));

            return map;
          }
        }
      }
    }

    for (String from : addressMap.keySet()) {
      // A key is skipped only when all three hold: the product is not the single exempt product
      // named here, the region is not CN, and SpaceInfoUtil reports that the engine does not use
      // that space name for this layer type. For the exempt product or region every key is tried.
      if (product != Product.FORD_GEN3 && region != Region.CN
           && !SpaceInfoUtil.getInstance().isEngineUseSpaceName(from, type)) {
        continue;
      }

      for (String to : fromMap.keySet()) {
        // The onboard path goes in as the first argument and the generated structure key as the
        // second, which comparePath splits and compares as the shorter form.
        if (comparePath(addressMap.get(from), to, fromMap.get(to))) {
          map.put(addressMap.get(from), fromMap.get(to));
        }
      }
    }

    return map;
  }

  /**
   * Queries with IndexType.BASE; the type only travels into the recursive fallback and has no
   * effect on matching.
   */
  public static Map<String, Collection<SpaceCountry>> getIndexStructure(Map<String, Collection<SpaceCountry>> iMap,
      String... names) {
    return getIndexStructure(IndexType.BASE, iMap, names);
  }

  public static Map<String, Collection<SpaceCountry>> getIndexStructure(IndexType type,
      Map<String, Collection<SpaceCountry>> iMap, String... names) {
    // With no names every entry is copied by reference; otherwise an entry is kept only if one of
    // its countries is named names[0], compared ignoring case.
    Map<String, Collection<SpaceCountry>> oMap = new HashMap<String, Collection<SpaceCountry>>();

    for (String index : iMap.keySet()) {
      if (names == null || names.length < 1) {
        oMap.put(index, iMap.get(index));

        continue;
      }

      Collection<SpaceCountry> oSpaces = null;

      for (SpaceCountry sourceSpace : iMap.get(index)) {
        // names[0] is compared with SpaceCountry names, which the generators match against
        // lower-case ISO3 names, so the country must be given in that form, in any case.
        if (sourceSpace.getName().equalsIgnoreCase(names[0])) {
          if (names.length == 1) {
            oSpaces = new ArrayList<SpaceCountry>();
            oSpaces.add(sourceSpace);
            oMap.put(index, oSpaces);

            break;
          }

          // names[1] matches a state by name ignoring case or when the state's space info contains
          // it. The result holds a new SpaceCountry with the same flags and only that state, so
          // the input map is not changed; Arrays.asList gives fixed-size lists that callers cannot
          // add to.
          for (SpaceState state : sourceSpace.getStates()) {
            if (state.getName().equalsIgnoreCase(names[1])
                 || state.getSpaceInfo().contains(names[1], null)) {
              SpaceCountry sourceSpaceTemp = new SpaceCountry(sourceSpace.getName(),
                  sourceSpace.isBaseEnabled(), sourceSpace.isDeltaEnabled());
              sourceSpaceTemp.setStates(Arrays.asList(state));
              oMap.put(index, Arrays.asList(sourceSpaceTemp));

              break;
            }
          }
        }
      }
    }

    // A country-and-state query that found nothing is retried with the country alone, e.g. ("usa",
    // "zz") with no state "zz" returns every path holding usa with all its states; only exactly
    // two names trigger this retry.
    if (names.length == 2 && oMap.isEmpty()) {
      oMap = getIndexStructure(type, iMap, names[0]);
    }

    return oMap;
  }

  /**
   * Same matching as getIndexStructure, but returns the matching keys instead of narrowed entries.
   */
  public static Collection<String> getIndexPath(Map<String, Collection<SpaceCountry>> iMap, String... names) {
    return getIndexPath(IndexType.BASE, iMap, names);
  }

  public static Collection<String> getIndexPath(IndexType type, Map<String, Collection<SpaceCountry>> iMap,
      String... names) {
    Collection<String> oPath = new ArrayList<String>();

    // With no names a single key is returned, the first in HashMap iteration order, not every key.
    for (String index : iMap.keySet()) {
      if (names == null || names.length < 1) {
        oPath.add(index);

        break;
      }

      for (SpaceCountry sourceSpace : iMap.get(index)) {
        if (sourceSpace.getName().equalsIgnoreCase(names[0])) {
          if (names.length == 1) {
            oPath.add(index);

            break;
          }

          for (SpaceState state : sourceSpace.getStates()) {
            if (state.getName().equalsIgnoreCase(names[1])
                 || state.getSpaceInfo().contains(names[1], null)) {
              oPath.add(index);

              break;
            }
          }
        }
      }
    }

    // Falls back to country-only matching in the same way as getIndexStructure.
    if (names.length == 2 && oPath.isEmpty()) {
      oPath = getIndexPath(type, iMap, names[0]);
    }

    return oPath;
  }

  /**
   * Compare the path between onboard path and webservice path
   */
  private static boolean comparePath(String onboardPath, String webServicePath, Collection<SpaceCountry> spaceInfos) {
    // A null on either side means no match.
    if (onboardPath == null || webServicePath == null) {
      return false;
    }

    // The path is cut just before the last "meta" in it, dropping the separator
    // that precedes it. For example "/data/address/us/street/ca/meta" becomes
    // "/data/address/us/street/ca".
    if (onboardPath.endsWith("meta")) {
      onboardPath = onboardPath.substring(0, onboardPath.lastIndexOf("meta") - 1);
    }

    // Both separator kinds are turned into the platform separator so "/" and "\" inputs compare
    // equal. Afterwards each path must contain at least one separator, since lastIndexOf returning
    // -1 would make substring(0, -1) throw.
    String onboard = onboardPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    String webService = webServicePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    // Each path is split into parent and last segment. With "/" as separator, onboard
    // "/data/address/us/street/us/street/ca" gives parent "/data/address/us/street/us/street" and
    // name "ca", and web "/address/us/street/us/street/ca" gives parent
    // "/address/us/street/us/street" and name "ca".
    String onboardr = onboard.substring(0, onboard.lastIndexOf(File.separator));
    String obName = onboard.substring(onboard.lastIndexOf(File.separator) + 1);
    String wsr = webService.substring(0, webService.lastIndexOf(File.separator));
    String wsName = webService.substring(webService.lastIndexOf(File.separator) + 1);

    // The example matches, since the onboard parent ends with the web parent and both names are
    // "ca". endsWith compares plain text, so the leading separator of the generated keys keeps the
    // match on whole segments. Differing names still match when one state's space info contains
    // both of them.
    if (onboardr.endsWith(wsr)) {
      if (obName.equals(wsName)) {
        return true;
      }

      for (SpaceCountry spaceCountry : spaceInfos) {
        for (SpaceState spaceState : spaceCountry.getStates()) {
          if (spaceState.getSpaceInfo().contains(obName, null)
               && spaceState.getSpaceInfo().contains(wsName, null)) {
            return true;
          }
        }
      }
    } else {
      // When parents differ, the whole web path only needs to occur inside the onboard path.
      // Onboard "/x/address/admin/extra" and web "/address/admin" give parents "/x/address/admin"
      // and "/address", which differ, but the onboard text contains "/address/admin", so the
      // result is true.
      if (onboard.contains(webService)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Chooses by the number of names: none builds the full structure with the given hasIndexTree,
   * one or two build it narrowed to a country and first state with hasIndexTree forced to false,
   * and more than two return null.
   */
  protected static Map<String, Collection<SpaceCountry>> generateAddressBase(boolean hasIndexTree, IndexLayer layer,
      IndexVersion version, String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateAddressBaseIndexStructure(hasIndexTree, layer, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateAddressBaseIndexStructure(false, layer, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateAddressBaseIndexStructure(false, layer, version, rootPath, region, product, names[0],
          names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch by name count as generateAddressBase, over the delta-enabled address structure.
   */
  protected static Map<String, Collection<SpaceCountry>> generateAddressDelta(boolean hasIndexTree, IndexLayer layer,
      IndexVersion version, String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateAddressDeltaIndexStructure(hasIndexTree, layer, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateAddressDeltaIndexStructure(false, layer, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateAddressDeltaIndexStructure(false, layer, version, rootPath, region, product, names[0],
          names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for POI-family layers read from the POI area lists, base flags.
   */
  protected static Map<String, Collection<SpaceCountry>> generatePoiBase(boolean hasIndexTree, IndexLayer layer,
      IndexVersion version, String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generatePoiBaseIndexStructure(hasIndexTree, layer, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generatePoiBaseIndexStructure(false, layer, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generatePoiBaseIndexStructure(false, layer, version, rootPath, region, product, names[0], names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for POI-family layers using the delta flags of areas, countries and states.
   */
  protected static Map<String, Collection<SpaceCountry>> generatePoiDelta(boolean hasIndexTree, IndexLayer layer,
      IndexVersion version, String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generatePoiDeltaIndexStructure(hasIndexTree, layer, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generatePoiDeltaIndexStructure(false, layer, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generatePoiDeltaIndexStructure(false, layer, version, rootPath, region, product, names[0], names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for the admin structure, which takes no layer because its folder name comes from
   * the area's admin entry.
   */
  protected static Map<String, Collection<SpaceCountry>> generateAdminBase(boolean hasIndexTree, IndexVersion version,
      String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateAdminBaseIndexStructure(hasIndexTree, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateAdminBaseIndexStructure(false, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateAdminBaseIndexStructure(false, version, rootPath, region, product, names[0], names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for the admin structure built from delta-enabled areas.
   */
  protected static Map<String, Collection<SpaceCountry>> generateAdminDelta(boolean hasIndexTree, IndexVersion version,
      String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateAdminDeltaIndexStructure(hasIndexTree, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateAdminDeltaIndexStructure(false, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateAdminDeltaIndexStructure(false, version, rootPath, region, product, names[0], names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for the landmark structure, which is read from the POI area lists.
   */
  protected static Map<String, Collection<SpaceCountry>> generateLandmarkBase(boolean hasIndexTree, IndexVersion version,
      String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateLandmarkBaseIndexStructure(hasIndexTree, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateLandmarkBaseIndexStructure(false, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateLandmarkBaseIndexStructure(false, version, rootPath, region, product, names[0], names[1]);
    } else {
      return null;
    }
  }

  /**
   * Same dispatch for the landmark structure built from delta-enabled areas.
   */
  protected static Map<String, Collection<SpaceCountry>> generateLandmarkDelta(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product product, String... names) {
    if (names.length == 0) {
      return generateLandmarkDeltaIndexStructure(hasIndexTree, version, rootPath, region, product);
    } else if (names.length == 1) {
      return generateLandmarkDeltaIndexStructure(false, version, rootPath, region, product, names[0]);
    } else if (names.length == 2) {
      return generateLandmarkDeltaIndexStructure(false, version, rootPath, region, product, names[0],
          names[1]);
    } else {
      return null;
    }
  }

  /**
   * Builds the full structure, then keeps for each path only the first country whose name equals
   * the lower-case ISO3 name parsed from baseCountry; paths with no such country are dropped from
   * the result.
   */
  private static Map<String, Collection<SpaceCountry>> generateAddressBaseIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program, String baseCountry,
      String... baseStates) {
    ACCountry country = ACCountry.parseBasicCountry(baseCountry);

    Map<String, Collection<SpaceCountry>> origIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> index =
      generateAddressBaseIndexStructure(hasIndexTree, layer, version, rootPath, region, program);

    for (String p : index.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : index.get(p)) {
        // With a requested state the country must also contain it per includeState, and a copy
        // holding only that state is stored; if the state is missing, the search goes on to later
        // countries of the same path. With no state, or a null first state, the country object
        // itself is stored.
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && baseStates.length > 0 && baseStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(baseStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            origIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          origIndexs.put(p, c);

          break;
        }
      }
    }

    return origIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateAddressBaseIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      // Area lists are preferred; only when the config has none is the plain country list used,
      // whose elements are SpaceCountry, which the instanceof checks below tell apart.
      Collection areaList =
        SpaceInfoConfig.getInstance(region, program).getAddressAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getAddressCountryList();
      }

      // The list is raw, so each element is type-checked; elements that are neither SpaceArea nor
      // SpaceCountry are skipped without notice.
      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          // Base-enabled areas are split per country, with a prefix that depends on the version.
          // For a country with ISO2 name US and layer STREET, V0 to V2 give "address/us/street";
          // V3 or V4 with area "west" give "address/west/street", or "address/street" when the
          // area has no name.
          if (spaceArea.isBaseEnabled()) {
            for (SpaceCountry country : countries) {
              // for generate area understand index path
              String addressPath = "address";

              // For the POI layer the prefix stays plain "address"; the callers shown here reach
              // this build only with STREET or DOOR.
              if (layer != IndexLayer.POI) {
                switch (version) {
                  case V0:
                  case V1:
                  case V2:
                    addressPath = addressPath + "/"
                       + ACCountry.parseBasicCountry(country.getName()).getIso2Name().toLowerCase(
                           Locale.ROOT) + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;

                  case V3:
                  case V4:
                    addressPath = addressPath + (spaceArea.getName() == null ? "" : "/" + spaceArea.getName())
                       + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;
                }
              }

              // The area name serves both as areaName and as the address prefix of tree keys;
              // baseCountryLoad appends country, state and layer segments to the prefix.
              baseCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, addressPath, spaceArea.getName(),
                  spaceArea.getName(), country);
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "address" + "/" + layer.name().toLowerCase(Locale.ROOT),
                    countries);

            // A disabled area stores its whole country list under rootPath/address/<layer>,
            // replacing what an earlier disabled area put there, and its tree entry is keyed
            // "<LAYER>.<REGION>" in upper case with value "address/<layer>".
            if (hasIndexTree) {
              String key = layer.name() + "." + region.getRegionName();
              String path = "address/" + layer.name();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), path.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          // Without areas each country is loaded under the bare "address" prefix with the region
          // name as areaName and a null address, so its per-state tree keys carry no area part.
          baseCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, "address", region.getRegionName(),
              null, (SpaceCountry) area);
        }
      }
    } catch (Exception e) {
      // Any exception stops the build and is printed and logged, and the map built so far is
      // returned, so callers may receive a partial or empty map instead of an exception.
      e.printStackTrace();
      SearchLogger.error(e, "generate the address base index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing as the base address variant, applied to the delta address
   * structure.
   */
  private static Map<String, Collection<SpaceCountry>> generateAddressDeltaIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program, String deltaCountry,
      String... deltaStates) {
    ACCountry country = ACCountry.parseBasicCountry(deltaCountry);

    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> index =
      generateAddressDeltaIndexStructure(hasIndexTree, layer, version, rootPath, region, program);

    for (String p : index.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry sapceCountry : index.get(p)) {
        if (sapceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && deltaStates.length > 0 && deltaStates[0] != null) {
          SpaceState spaceState = sapceCountry.includeState(deltaStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(sapceCountry.getName(), sapceCountry.isBaseEnabled(),
                sapceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (sapceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(sapceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateAddressDeltaIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList =
        SpaceInfoConfig.getInstance(region, program).getAddressAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getAddressCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          // The area's delta flag picks the branch. The prefixes match the base build, but
          // deltaCountryLoad adds country and layer segments for every layer.
          if (spaceArea.isDeltaEnabled()) {
            for (SpaceCountry country : countries) {
              // for generate area understand index path
              String addressPath = "address";

              if (layer != IndexLayer.POI) {
                switch (version) {
                  case V0:
                  case V1:
                  case V2:
                    addressPath = addressPath + "/"
                       + ACCountry.parseBasicCountry(country.getName()).getIso2Name().toLowerCase(
                           Locale.ROOT) + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;

                  case V3:
                  case V4:
                    addressPath = addressPath + (spaceArea.getName() == null ? "" : "/" + spaceArea.getName())
                       + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;
                }
              }

              deltaCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, addressPath,
                  spaceArea.getName(), spaceArea.getName(), country);
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "address" + "/" + layer.name().toLowerCase(Locale.ROOT),
                    countries);

            if (hasIndexTree) {
              String key = layer.name() + "." + region.getRegionName();
              String path = "address/" + layer.name();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), path.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          deltaCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, "address", region.getRegionName(),
              null, (SpaceCountry) area);
        }
      }
    } catch (Exception e) {
      // The exception is logged only, and the partial map is returned as in the base build.
      SearchLogger.error(e, "generate the address delta index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the POI base structure of the given layer.
   */
  private static Map<String, Collection<SpaceCountry>> generatePoiBaseIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program, String baseCountry,
      String... baseStates) {
    ACCountry country = ACCountry.parseBasicCountry(baseCountry);

    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> index =
      generatePoiBaseIndexStructure(hasIndexTree, layer, version, rootPath, region, program);

    for (String p : index.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : index.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && baseStates.length > 0 && baseStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(baseStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generatePoiBaseIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList = SpaceInfoConfig.getInstance(region, program).getPoiAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getPoiCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          if (spaceArea.isBaseEnabled()) {
            for (SpaceCountry country : countries) {
              // for generate area understand index path
              String poiPath = "poi";

              // The POI layer keeps the bare "poi" prefix, while static or volatile add the layer,
              // e.g. "poi/static" for V0 to V2 and "poi/west/static" for V3 or V4 in area "west".
              if (layer != IndexLayer.POI) {
                switch (version) {
                  case V0:
                  case V1:
                  case V2:
                    poiPath = poiPath + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;

                  case V3:
                  case V4:
                    poiPath = poiPath + (spaceArea.getName() == null ? "" : "/" + spaceArea.getName()) + "/"
                       + layer.name().toLowerCase(Locale.ROOT);

                    break;
                }
              }

              baseCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, poiPath, spaceArea.getName(),
                  spaceArea.getName(), country);
            }
          } else {
            // if the area split disabled will generate all one gdb file
            String layerPath;

            // A disabled area maps to rootPath/poi for the POI layer and to rootPath/poi/<layer>
            // otherwise, and the same layer path becomes the tree value under the key
            // "<LAYER>.<REGION>".
            if (layer == IndexLayer.POI) {
              layerPath = "poi";
            } else {
              layerPath = "poi/" + layer.name().toLowerCase(Locale.ROOT);
            }

            indexMap.put(rootPath + "/" + layerPath, countries);

            if (hasIndexTree) {
              String key = layer.name() + "." + region.getRegionName();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), layerPath.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          // Plain country lists use the same layer path as a disabled area, then per-country
          // loading with the region name as areaName.
          String layerPath;

          if (layer == IndexLayer.POI) {
            layerPath = "poi";
          } else {
            layerPath = "poi/" + layer.name().toLowerCase(Locale.ROOT);
          }

          baseCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, layerPath, region.getRegionName(),
              null, (SpaceCountry) area);
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the poi base index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the POI delta structure of the given layer.
   */
  private static Map<String, Collection<SpaceCountry>> generatePoiDeltaIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program, String deltaCountry,
      String... deltaStates) {
    ACCountry country = ACCountry.parseBasicCountry(deltaCountry);

    Map<String, Collection<SpaceCountry>> orignIndex = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> index =
      generatePoiDeltaIndexStructure(hasIndexTree, layer, version, rootPath, region, program);

    for (String p : index.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : index.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && deltaStates.length > 0 && deltaStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(deltaStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndex.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndex.put(p, c);

          break;
        }
      }
    }

    return orignIndex;
  }

  private static Map<String, Collection<SpaceCountry>> generatePoiDeltaIndexStructure(boolean hasIndexTree,
      IndexLayer layer, IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList = SpaceInfoConfig.getInstance(region, program).getPoiAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getPoiCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          // Delta-enabled areas get the same prefixes as in the POI base build; deltaCountryLoad
          // then adds country and layer segments even for the POI layer.
          if (spaceArea.isDeltaEnabled()) {
            for (SpaceCountry country : countries) {
              // for generate area understand index path
              String poiPath = "poi";

              if (layer != IndexLayer.POI) {
                switch (version) {
                  case V0:
                  case V1:
                  case V2:
                    poiPath = poiPath + "/" + layer.name().toLowerCase(Locale.ROOT);

                    break;

                  case V3:
                  case V4:
                    poiPath = poiPath + (spaceArea.getName() == null ? "" : "/" + spaceArea.getName()) + "/"
                       + layer.name().toLowerCase(Locale.ROOT);

                    break;
                }
              }

              deltaCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, poiPath, spaceArea.getName(),
                  spaceArea.getName(), country);
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "poi" + "/" + layer.name().toLowerCase(Locale.ROOT),
                    countries);

            // Here the disabled-area key always includes the layer segment, so the POI layer gives
            // rootPath/poi/poi, with tree value "poi/<layer>" in lower case.
            if (hasIndexTree) {
              String key = layer.name() + "." + region.getRegionName();
              String path = "poi/" + layer.name();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), path.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          // Plain country lists get the same layer choice as the POI base build before per-country
          // delta loading.
          String layerPath;

          if (layer == IndexLayer.POI) {
            layerPath = "poi";
          } else {
            layerPath = "poi/" + layer.name().toLowerCase(Locale.ROOT);
          }

          deltaCountryLoad(hasIndexTree, indexMap, layer, version, rootPath, layerPath, region.getRegionName(),
              null, (SpaceCountry) area);
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the poi delta index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the admin base structure.
   */
  private static Map<String, Collection<SpaceCountry>> generateAdminBaseIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program, String baseCountry,
      String... baseStates) {
    ACCountry country = ACCountry.parseBasicCountry(baseCountry);

    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> iIndex =
      generateAdminBaseIndexStructure(hasIndexTree, version, rootPath, region, program);

    for (String p : iIndex.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : iIndex.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && baseStates.length > 0 && baseStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(baseStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateAdminBaseIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList =
        SpaceInfoConfig.getInstance(region, program).getAddressAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getAddressCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          if (spaceArea.isBaseEnabled()) {
            // for generate area understand index path
            String adminPath = null;

            // Admin paths do not depend on country. V0 to V2 put every base-enabled area under
            // "address/<admin name>" and V3 or V4 under "address/<area>/<admin name>", so under V0
            // to V2 all such areas share one key.
            switch (version) {
              case V0:
              case V1:
              case V2:
                adminPath = "address" + "/" + spaceArea.getSpaceAdmin().getName();

                break;

              case V3:
              case V4:
                adminPath = "address" + "/" + spaceArea.getName() + "/" + spaceArea.getSpaceAdmin().getName();

                break;
            }

            // Areas landing on the same key are merged; a country already present by name receives
            // the new states in place instead of being listed twice.
            Collection<SpaceCountry> tCountries = indexMap.get(rootPath + "/" + adminPath);
            Collection<SpaceCountry> c = mergeCountries(tCountries, countries);
            indexMap.put(rootPath + "/" + adminPath, c);

            if (hasIndexTree) {
              // Tree key is "<AREA>_ADMIN" and the value the lower-case admin path, e.g. area
              // "west" with admin name "adm" under V3 gives WEST_ADMIN pointing to
              // "address/west/adm".
              String key = spaceArea.getName() + "_" + "admin";
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), adminPath.toLowerCase(Locale.ROOT));
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "address" + "/"
                       + spaceArea.getSpaceAdmin().getName(), countries);

            // A disabled area is stored with put, not merged, so a later disabled area with the
            // same admin name replaces the earlier list; its tree key is the fixed ADMIN.
            if (hasIndexTree) {
              String key = "admin";
              String value = "address" + "/" + spaceArea.getSpaceAdmin().getName();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          // With a plain country list the whole list is stored under rootPath/address/admin; the
          // put repeats for each element with the same key and value, leaving one entry.
          indexMap.put(rootPath + "/" + "address" + "/" + "admin", areaList);

          if (hasIndexTree) {
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree("admin".toUpperCase(Locale.ROOT),
                "address/admin".toLowerCase(Locale.ROOT));
          }
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the admin base index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the admin delta structure.
   */
  private static Map<String, Collection<SpaceCountry>> generateAdminDeltaIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program, String deltaCountry,
      String... deltaStates) {
    ACCountry country = ACCountry.parseBasicCountry(deltaCountry);
    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();
    Map<String, Collection<SpaceCountry>> index =
      generateAdminDeltaIndexStructure(hasIndexTree, version, rootPath, region, program);

    for (String p : index.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : index.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && deltaStates.length > 0 && deltaStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(deltaStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateAdminDeltaIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList =
        SpaceInfoConfig.getInstance(region, program).getAddressAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getAddressCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          // Identical to the admin base build except that the area's delta flag chooses between
          // the merged per-area form and the single shared key.
          if (spaceArea.isDeltaEnabled()) {
            // for generate area understand index path
            String adminPath = null;

            switch (version) {
              case V0:
              case V1:
              case V2:
                adminPath = "address" + "/" + spaceArea.getSpaceAdmin().getName();

                break;

              case V3:
              case V4:
                adminPath = "address" + "/" + spaceArea.getName() + "/" + spaceArea.getSpaceAdmin().getName();

                break;
            }

            Collection<SpaceCountry> tCountries = indexMap.get(rootPath + "/" + adminPath);
            Collection<SpaceCountry> c = mergeCountries(tCountries, countries);
            indexMap.put(rootPath + "/" + adminPath, c);

            if (hasIndexTree) {
              String key = spaceArea.getName() + "_" + "admin";
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), adminPath.toLowerCase(Locale.ROOT));
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "address" + "/"
                       + spaceArea.getSpaceAdmin().getName(), countries);

            if (hasIndexTree) {
              String key = "admin";
              String value = "address" + "/" + spaceArea.getSpaceAdmin().getName();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          indexMap.put(rootPath + "/" + "address" + "/" + "admin", areaList);

          if (hasIndexTree) {
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree("admin".toUpperCase(Locale.ROOT),
                "address/admin".toLowerCase(Locale.ROOT));
          }
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the admin delta index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the landmark base structure.
   */
  private static Map<String, Collection<SpaceCountry>> generateLandmarkBaseIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program, String baseCountry,
      String... baseStates) {
    ACCountry country = ACCountry.parseBasicCountry(baseCountry);

    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> iIndex =
      generateLandmarkBaseIndexStructure(hasIndexTree, version, rootPath, region, program);

    for (String p : iIndex.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : iIndex.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && baseStates.length > 0 && baseStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(baseStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateLandmarkBaseIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList = SpaceInfoConfig.getInstance(region, program).getPoiAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getPoiCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          if (spaceArea.isBaseEnabled()) {
            // for generate area understand index path
            String landmarkPath = null;

            // Same scheme as admin but under "poi" with the area's landmark name, e.g.
            // "poi/west/lm" for V3 in area "west" with landmark name "lm", tree key WEST_LANDMARK.
            switch (version) {
              case V0:
              case V1:
              case V2:
                landmarkPath = "poi" + "/" + spaceArea.getSpaceLandmark().getName();

                break;

              case V3:
              case V4:
                landmarkPath = "poi" + "/" + spaceArea.getName() + "/" + spaceArea.getSpaceLandmark().getName();

                break;
            }

            Collection<SpaceCountry> tCountries = indexMap.get(rootPath + "/" + landmarkPath);
            Collection<SpaceCountry> c = mergeCountries(tCountries, countries);
            indexMap.put(rootPath + "/" + landmarkPath, c);

            if (hasIndexTree) {
              String key = spaceArea.getName() + "_" + "landmark";
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), landmarkPath.toLowerCase(
                    Locale.ROOT));
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "poi" + "/" + spaceArea.getSpaceLandmark().getName(), countries);

            // A disabled area replaces any earlier list stored under the same landmark path, and
            // its tree key is the fixed LANDMARK.
            if (hasIndexTree) {
              String key = "landmark";
              String value = "poi" + "/" + spaceArea.getSpaceLandmark().getName();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          // Plain country lists go under rootPath/poi/landmark with tree key LANDMARK, one entry
          // however many countries the list has.
          indexMap.put(rootPath + "/" + "poi" + "/" + "landmark", areaList);

          if (hasIndexTree) {
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree("landmark".toUpperCase(Locale.ROOT),
                "poi/landmark".toLowerCase(Locale.ROOT));
          }
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the landmark base index structure failed.");
    }

    return indexMap;
  }

  /**
   * Same country and state narrowing, applied to the landmark delta structure.
   */
  private static Map<String, Collection<SpaceCountry>> generateLandmarkDeltaIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program, String deltaCountry,
      String... deltaStates) {
    ACCountry country = ACCountry.parseBasicCountry(deltaCountry);

    Map<String, Collection<SpaceCountry>> orignIndexs = new HashMap<String, Collection<SpaceCountry>>();

    Map<String, Collection<SpaceCountry>> iIndex =
      generateLandmarkDeltaIndexStructure(hasIndexTree, version, rootPath, region, program);

    for (String p : iIndex.keySet()) {
      List<SpaceCountry> c = new ArrayList<SpaceCountry>();
      for (SpaceCountry spaceCountry : iIndex.get(p)) {
        if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))
             && deltaStates.length > 0 && deltaStates[0] != null) {
          SpaceState spaceState = spaceCountry.includeState(deltaStates[0]);

          if (spaceState != null) {
            SpaceCountry tcountry = new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(),
                spaceCountry.isDeltaEnabled());
            tcountry.addState(spaceState);
            c.add(tcountry);
            orignIndexs.put(p, c);

            break;
          }
        } else if (spaceCountry.getName().equals(country.getIso3Name().toLowerCase(Locale.ROOT))) {
          c.add(spaceCountry);
          orignIndexs.put(p, c);

          break;
        }
      }
    }

    return orignIndexs;
  }

  private static Map<String, Collection<SpaceCountry>> generateLandmarkDeltaIndexStructure(boolean hasIndexTree,
      IndexVersion version, String rootPath, Region region, Product program) {
    Map<String, Collection<SpaceCountry>> indexMap = new HashMap<String, Collection<SpaceCountry>>();

    try {
      Collection areaList = SpaceInfoConfig.getInstance(region, program).getPoiAreaList();

      if (areaList == null) {
        areaList = SpaceInfoConfig.getInstance(region, program).getPoiCountryList();
      }

      for (Object area : areaList) {
        if (area instanceof SpaceArea) {
          SpaceArea spaceArea = (SpaceArea) area;
          List<SpaceCountry> countries = spaceArea.getCountries();

          // The delta flag of the area selects the branch; paths and tree keys are formed as in
          // the landmark base build.
          if (spaceArea.isDeltaEnabled()) {
            // for generate area understand index path
            String landmarkPath = null;

            switch (version) {
              case V0:
              case V1:
              case V2:
                landmarkPath = "poi" + "/" + spaceArea.getSpaceLandmark().getName();

                break;

              case V3:
              case V4:
                landmarkPath = "poi" + "/" + spaceArea.getName() + "/" + spaceArea.getSpaceLandmark().getName();

                break;
            }

            Collection<SpaceCountry> tCountries = indexMap.get(rootPath + "/" + landmarkPath);
            Collection<SpaceCountry> c = mergeCountries(tCountries, countries);
            indexMap.put(rootPath + "/" + landmarkPath, c);

            if (hasIndexTree) {
              String key = spaceArea.getName() + "_" + "landmark";
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), landmarkPath.toLowerCase(
                    Locale.ROOT));
            }
          } else {
            // if the area split disabled will generate all one gdb file
            indexMap.put(
                    rootPath + "/" + "poi" + "/" + spaceArea.getSpaceLandmark().getName(), countries);

            if (hasIndexTree) {
              String key = "landmark";
              String value = "poi" + "/" + spaceArea.getSpaceLandmark().getName();
              IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                           .addIndexTree(key.toUpperCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
          }
        } else if (area instanceof SpaceCountry) {
          indexMap.put(rootPath + "/" + "poi" + "/" + "landmark", areaList);

          if (hasIndexTree) {
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree("landmark".toUpperCase(Locale.ROOT),
                "poi/landmark".toLowerCase(Locale.ROOT));
          }
        }
      }
    } catch (Exception e) {
      SearchLogger.error(e, "generate the landmark delta index structure failed.");
    }

    return indexMap;
  }

  /**
   * Adds one country's entries to indexMap. A base-enabled country gets one key per base-enabled
   * state plus one key collecting its other states, while a country that is not base-enabled is
   * merged whole into the key formed by path alone.
   */
  private static void baseCountryLoad(boolean hasIndexTree, Map<String, Collection<SpaceCountry>> indexMap,
      IndexLayer layer, IndexVersion version, String rootPath, String path, String areaName, String address,
      SpaceCountry spaceCountry) {
    List<SpaceState> spaceStates = spaceCountry.getStates();
    // The ISO2 name parsed from the country name gives the lower-case country segment of every
    // path built here.
    String countryNameNew = ACCountry.parseBasicCountry(spaceCountry.getName()).getIso2Name();

    if (spaceCountry.isBaseEnabled()) {
      SpaceCountry countryNew =
        new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(), spaceCountry.isDeltaEnabled());

      // For each disabled state, removeState is called on the passed SpaceCountry, changing that
      // object for anyone else holding it, and the state is collected into countryNew.
      for (SpaceState state : spaceStates) {
        if (state.isBaseEnabled()) {
          // for generate area understand index path
          String spaceInfoPath = path;

          // With country US, layer STREET and state "ca", path "address/us/street" under V2 gives
          // "address/us/street/us/street/ca", and path "address/west/street" under V3 gives
          // "address/west/street/us/ca/street"; the POI layer uses path unchanged.
          if (layer != IndexLayer.POI) {
            switch (version) {
              case V0:
              case V1:
              case V2:
                spaceInfoPath =
                  path + "/" + countryNameNew.toLowerCase(Locale.ROOT) + "/" + layer.name().toLowerCase(
                     Locale.ROOT) + "/" + state.getName();

                break;

              case V3:
              case V4:
                spaceInfoPath = path + "/" + countryNameNew.toLowerCase(Locale.ROOT) + "/" + state.getName()
                   + "/" + layer.name().toLowerCase(Locale.ROOT);

                break;
            }
          }

          // Each enabled state gets its own key and a fresh SpaceCountry holding just that state,
          // so entries for different states never share a country object.
          SpaceCountry tcountryNew = new SpaceCountry(spaceCountry.getName(),
              spaceCountry.isBaseEnabled(), spaceCountry.isDeltaEnabled());
          tcountryNew.addState(state);

          Collection<SpaceCountry> tCountries = new ArrayList<SpaceCountry>();
          tCountries.add(tcountryNew);
          indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);

          if (hasIndexTree) {
            // Tree key is the layer, then the address prefix with an underscore when one is given,
            // then SpaceInfoUtil's space code for country and state, all upper-cased; the value is
            // the lower-case path without rootPath.
            String key = layer.name() + "." + (address != null ? address + "_" : "")
               + SpaceInfoUtil.getInstance().getSpaceCode(spaceCountry.getName(), state.getName());
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
          }
        } else {
          spaceCountry.removeState(state.getName());
          countryNew.addState(state);
        }
      }

      String countryNewName = ACCountry.parseBasicCountry(countryNew.getName()).getIso2Name();

      // The collected states form one extra entry whose path puts the ISO2 name where a state name
      // would go, e.g. "address/us/street/us/street/us" under V2; nothing is added when every
      // state was enabled.
      if (countryNew.getStates().size() > 0) {
          String spaceInfoPath = path;
          if (layer != IndexLayer.POI) {
          switch (version) {
            case V0:
            case V1:
            case V2:
              spaceInfoPath = path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + layer.name().toLowerCase(Locale.ROOT) + "/" + countryNewName.toLowerCase(Locale.ROOT);

              break;

            case V3:
            case V4:
              spaceInfoPath = path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + countryNewName.toLowerCase(Locale.ROOT)
                  + "/" + layer.name().toLowerCase(Locale.ROOT);

              break;
          }
          }
          Collection<SpaceCountry> tCountries = new ArrayList<SpaceCountry>();
          tCountries.add(countryNew);
          indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);

        // The extra entry's tree key uses the space code for the country with its ISO2 name in
        // place of a state name.
        if (hasIndexTree) {
            String key = layer.name() + "." + (address != null ? address + "_" : "")
                    + SpaceInfoUtil.getInstance().getSpaceCode(spaceCountry.getName(), countryNewName);
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                    .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
        }
      }
    } else {
      // A country that is not base-enabled is not split: it is merged into the entry at
      // rootPath/path, and the tree key is "<LAYER>.<areaName>" instead of a per-state code.
      String spaceInfoPath = path;
      Collection<SpaceCountry> tCountries = mergeCountries(indexMap.get(rootPath + "/" + spaceInfoPath),
          spaceCountry);
      indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);

      if (hasIndexTree) {
        String key = layer.name() + "." + areaName;
        IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                     .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
      }
    }
  }

  /**
   * Delta counterpart of baseCountryLoad, driven by the delta flags of country and states; unlike
   * the base version it appends country and layer segments for every layer, POI included.
   */
  private static void deltaCountryLoad(boolean hasIndexTree, Map<String, Collection<SpaceCountry>> indexMap,
      IndexLayer layer, IndexVersion version, String rootPath, String path, String areaName, String address,
      SpaceCountry spaceCountry) {
    List<SpaceState> spaceStates = spaceCountry.getStates();
    String countryNewName = ACCountry.parseBasicCountry(spaceCountry.getName()).getIso2Name();

    if (spaceCountry.isDeltaEnabled()) {
      SpaceCountry countryNew =
        new SpaceCountry(spaceCountry.getName(), spaceCountry.isBaseEnabled(), spaceCountry.isDeltaEnabled());

      for (SpaceState state : spaceStates) {
        if (state.isDeltaEnabled()) {
          // for generate area understand index path
          String spaceInfoPath = null;

          // Same segment order as the base case, e.g. path "poi", layer POI, country US and state
          // "ca" give "poi/us/poi/ca" under V2 and "poi/us/ca/poi" under V3 or V4.
          switch (version) {
            case V0:
            case V1:
            case V2:
              spaceInfoPath =
                path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + layer.name().toLowerCase(
                   Locale.ROOT) + "/" + state.getName();

              break;

            case V3:
            case V4:
              spaceInfoPath = path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + state.getName()
                 + "/" + layer.name().toLowerCase(Locale.ROOT);

              break;
          }

          SpaceCountry tcountryNew = new SpaceCountry(spaceCountry.getName(),
              spaceCountry.isBaseEnabled(), spaceCountry.isDeltaEnabled());
          tcountryNew.addState(state);

          Collection<SpaceCountry> tCountries = new ArrayList<SpaceCountry>();
          tCountries.add(tcountryNew);
          indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);

          if (hasIndexTree) {
            String key = layer.name() + "." + (address != null ? address + "_" : "")
               + SpaceInfoUtil.getInstance().getSpaceCode(spaceCountry.getName(), state.getName());
            IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                         .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
          }
        } else {
          // Disabled states leave the passed country through removeState and are gathered into
          // countryNew, as in the base version.
          spaceCountry.removeState(state.getName());
          countryNew.addState(state);
        }
      }

      countryNewName = ACCountry.parseBasicCountry(countryNew.getName()).getIso2Name();

      // Leftover states get one entry with the ISO2 name in the state position, e.g.
      // "poi/us/poi/us" for the example above under V2.
      if (countryNew.getStates().size() > 0) {
        String spaceInfoPath = null;
        switch (version) {
          case V0:
          case V1:
          case V2:
            spaceInfoPath = path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + layer.name().toLowerCase(Locale.ROOT)
                + "/" + countryNewName.toLowerCase(Locale.ROOT);

            break;

          case V3:
          case V4:
            spaceInfoPath = path + "/" + countryNewName.toLowerCase(Locale.ROOT) + "/" + countryNewName.toLowerCase(Locale.ROOT)
                + "/" + layer.name().toLowerCase(Locale.ROOT);

            break;
        }

        Collection<SpaceCountry> tCountries = new ArrayList<SpaceCountry>();
        tCountries.add(countryNew);
        indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);
        if (hasIndexTree) {
          // The space code uses the ISO2 name parsed from the original country, the same value
          // countryNewName holds, because countryNew copies that country's name.
          String key = layer.name() + "." + (address != null ? address + "_" : "") + SpaceInfoUtil.getInstance().getSpaceCode(
                  spaceCountry.getName(), ACCountry.parseBasicCountry(spaceCountry.getName()).getIso2Name());
          IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                  .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
        }
      }
    } else {
      // A country that is not delta-enabled is merged whole into rootPath/path with tree key
      // "<LAYER>.<areaName>".
      String spaceInfoPath = path;
      Collection<SpaceCountry> tCountries = mergeCountries(indexMap.get(rootPath + "/" + spaceInfoPath),
          spaceCountry);
      indexMap.put(rootPath + "/" + spaceInfoPath, tCountries);

      if (hasIndexTree) {
        String key = layer.name() + "." + areaName;
        IndexTreeUtil.getInstance(new File(rootPath, "index.tree"))
                     .addIndexTree(key.toUpperCase(Locale.ROOT), spaceInfoPath.toLowerCase(Locale.ROOT));
      }
    }
  }

  /**
   * A null list becomes a new list holding the country. Otherwise the country's states are added
   * to an entry with the same name, or the country is appended when none has that name; merging
   * usa{ny} into [usa{ca}] leaves one usa object holding ca and ny.
   */
  private static Collection<SpaceCountry> mergeCountries(Collection<SpaceCountry> countries,
      SpaceCountry country) {
    if (countries == null) {
      countries = new ArrayList<SpaceCountry>();
      countries.add(country);
    } else {
      boolean exist = false;

      // The loop does not stop at the first match, so every entry with that name receives the
      // states.
      for (SpaceCountry oldCountry : countries) {
        if (oldCountry.getName().equals(country.getName())) {
          oldCountry.addStates(country.getStates());
          exist = true;
        }
      }

      if (!exist) {
        countries.add(country);
      }
    }

    return countries;
  }

  /**
   * Folds each country of oCountries into iCountries. A null iCountries becomes a new list holding
   * all of oCountries by addAll, without merging by name, so same-named countries within
   * oCountries stay separate in that case.
   */
  private static Collection<SpaceCountry> mergeCountries(Collection<SpaceCountry> iCountries,
      Collection<SpaceCountry> oCountries) {
    if (iCountries == null) {
      iCountries = new ArrayList<SpaceCountry>();
      iCountries.addAll(oCountries);
    } else {
      for (SpaceCountry country : oCountries) {
        iCountries = mergeCountries(iCountries, country);
      }
    }

    return iCountries;
  }

  /**
   * Infers the layout when index.tree gives no version. A poi/base directory means V1 and
   * poi/static means V2. Otherwise V0 is returned when no poi subdirectory passes the version
   * filter, and V2 when any does. A missing poi directory also gives V0.
   */
  private static IndexVersion initVersion(File rootPath) {
    File basePoiDirectory = new File(rootPath, IndexLayer.POI.name().toLowerCase(Locale.ROOT) + "/base");

    if (basePoiDirectory.exists()) {
      return IndexVersion.V1;
    }

    basePoiDirectory = new File(rootPath, IndexLayer.POI.name().toLowerCase(Locale.ROOT) + "/static");

    if (basePoiDirectory.exists()) {
      return IndexVersion.V2;
    }

    // listFiles returns null when poi is not a readable directory, which the check below treats
    // the same as an empty listing.
    File[] staticDirectory =
      new File(rootPath, IndexLayer.POI.name().toLowerCase(Locale.ROOT)).listFiles(PathUtil.indexVersionFilter);

    if (staticDirectory == null || staticDirectory.length == 0) {
      return IndexVersion.V0;
    }

    return IndexVersion.V2;
  }

  /**
   * One bracketed line per key, in HashMap iteration order, which is unspecified; country lists
   * are not printed.
   */
  public static String printPath(Map<String, Collection<SpaceCountry>> indexMap) {
    StringBuffer s = new StringBuffer(1024);

    for (String p : indexMap.keySet()) {
      s.append("[" + p + "]\n");
    }

    return s.toString();
  }

  /**
   * Renders each key with its countries and their states as a text tree, giving the last country
   * of a key and the last state of a country a closing branch mark and the others a continuing
   * one.
   */
  public static String printStructure(Map<String, Collection<SpaceCountry>> indexMap) {
    StringBuffer s = new StringBuffer(1024);

    int index = 0;

    for (String p : indexMap.keySet()) {
      s.append("[" + p + "]\n");
      // index counts countries within the current key and restarts for every key; comparing it
      // with the collection size detects the last country.
      index = 0;

      for (SpaceCountry spaceCountry : indexMap.get(p)) {
        index++;

        if (index == indexMap.get(p).size()) {
          s.append("\u2514");
        } else {
          s.append("\u251c");
        }

        s.append("\u2500\u2500\u2500\u2500 " + spaceCountry.getName() + "\n");

        int sIndex = 0;

        for (SpaceState state : spaceCountry.getStates()) {
          sIndex++;

          // States under a country that is not the last one get a connector character in front, so
          // the branch continues down to the next country; under the last country plain spaces are
          // used.
          if (index == indexMap.get(p).size()) {
            if (sIndex == spaceCountry.getStates().size()) {
              s.append("      \u2514");
            } else {
              s.append("      \u251c");
            }
          } else {
            if (sIndex == spaceCountry.getStates().size()) {
              s.append("\u2502     \u2514");
            } else {
              s.append("\u2502     \u251c");
            }
          }

          s.append("\u2500\u2500\u2500\u2500 " + state.getName() + "\n");
        }
      }
    }

    // The banner lines are added only when some key was printed, so an empty map gives an empty
    // string.
    if (s.length() != 0) {
      s.insert(0,
          "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
      s.append("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
    }

    return s.toString();
  }

  /**
   * Entry point taking a root path, region and product, with model year and index edition
   * optional.
   */
  public static void main(String[] args) {
    if (args.length < 3 || args.length > 5) {
      System.out.println(
          "Usage: java com.fenvovel.onboard.commons.spaceinfo.IndexPathUtil [ROOT_PATH] [Region] [Product]");
      System.out.println("    [ROOT_PATH]: the base index location.");
      System.out.println("    [Region]: the region parameter.");
      System.out.println("    [Product]: the product parameter.");
      System.out.println("    [ModelYear]: the model year parameter.");
      System.out.println("    [IndexEdition]: the index edition parameter.");

      // Usage text is printed when the count is outside three to five, but the method returns
      // early only with fewer than three arguments.
      if (args.length < 3) {
        return;
      }
    }

    String rootPath = args[0];
    Region region = Region.parse(args[1]);
    // The product argument is parsed as a Program and converted with Product.getProduct.
    Product product = Product.getProduct(Program.parse(args[2]));
    ModelYear year = null;

    if (args.length >= 4) {
      year = ModelYear.parse(args[3]);
    }

    // The model year defaults to MY20 (the area file that ships, index_area_v2/<product>/my20) and
    // the edition stays null when not given.
    if (year == null) {
      year = ModelYear.MY20;
    }

    IndexEdition edition = null;

    if (args.length == 5) {
      edition = IndexEdition.parse(args[4]);
    }

    // The first argument is the directory that receives index_tree.json.
    createIndexTree(rootPath, region, product, year, edition);

    // createIndexTree returns normally even after a write failure, so this line is printed in
    // either case.
    System.out.println("create index.tree success!");
  }
}
