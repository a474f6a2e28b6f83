package com.fenvovel.entity.bindings.android.cloud;

/**
 * param name or value
 */
public class V4Params
{
  /**
   * The supported version.
   */
  public static final String VERSION = "v4";

  // apis
  /**
   * search api
   */
  public static final String API_SEARCH = "search";
  /**
   * detail api
   */
  public static final String API_DETAIL = "detail";
  /**
   * reverse geo-code api
   */
  public static final String API_RGC = "rgc";
  /**
   * suggestion api
   */
  public static final String API_SUGGESTION = "suggestion";
  /**
   * version api
   */
  public static final String API_VERSION = "version";
  /**
   * driving time search api
   */
  public static final String API_DRIVE_TIME_SEARCH = "driving_search";
  /**
   * driving time filter api
   */
  public static final String API_DRIVE_TIME_FILTER_SEARCH = "driving_filter_search";
  /**
   * exit search api
   */
  public static final String API_EXIT_SEARCH = "exit_search";
  /**
   * word suggestion api
   */
  public static final String API_WORD_SUGGESTION = "word_suggestion";
  /**
   * discovery category api
   */
  public static final String API_DISCOVER_CATEGORY = "discover/categories";

  /**
   * discovery brand api
   */
  public static final String API_DISCOVER_BRAND = "discover/brands";

  /**
   * group search api
   */
  public static final String API_GROUP_SEARCH = "group_search";

  /**
   * get categories api
   */
  public static final String API_CATEGORY = "category";

  //parameters
  /**
   * user id
   */
  public static final String PARAM_USER_ID = "user_id";
  /**
   * query string
   */
  public static final String PARAM_QUERY = "query";
  /**
   * location
   */
  public static final String PARAM_LOCATION = "location";
  /**
   * region that entity can search.
   */
  public static final String PARAM_REGION = "f.region";
  /**
   * limit result size.
   */
  public static final String PARAM_LIMIT = "limit";

  /**
   * the locale.
   */
  public static final String PARAM_LOCALE = "locale";
  /**
   * intent value
   */
  public static final String PARAM_INTENT = "intent";

  /**
   * facet value.
   */
  public static final String PARAM_FACET = "facet";
  /**
   * categories to search
   */
  public static final String PARAM_FILTER_CATEGORY = "f.cat.list";

  /**
   * search radius
   */
  public static final String PARAM_FILTER_RADIUS = "f.radius";
  /**
   * Unprefixed radius name, kept separate from the "f.radius" filter form above. The "f." prefix
   * marks the filter parameters here.
   */
  public static final String PARAM_RADIUS = "radius";
  /**
   * entity id for detail.
   */
  public static final String PARAM_ENTITY_ID = "entity_id";
  /**
   * detail level for detail.
   */
  public static final String PARAM_DETAIL_LEVEL = "detail_level";
  /**
   * start date time
   */
  public static final String PARAM_DATE = "date";
  // context

  public static final String PARAM_CONTEXT = "context";
  /**
   * offset value in context
   */
  public static final String CONTEXT_PARAM_OFFSET = "offset";
  /**
   * the session key value in context parameter.
   */
  public static final String CONTEXT_PARAM_SESSION_ID = "session-id";

  /**
   * the return result sort type
   */
  public static final String PARAM_SORT = "sort";
  /**
   * the suggestion type.
   */
  public static final String PARAM_TYPE = "type";
  /**
   * category parameter
   */
  public static final String PARAM_CATEGORY = "category";
  /**
   * brand parameter
   */
  public static final String PARAM_BRAND = "brand";
  /**
   * dts filter
   */
  public static final String PARAM_DTS_FILTER = "filter";
  /**
   * result offset
   */
  public static final String PARAM_OFFSET = "offset";
  /**
   * route string
   */
  public static final String PARAM_ROUTE = "route";
  /**
   * bounding box
   */
  public static final String PARAM_BBOX = "bbox";
  /**
   * polygon
   */
  public static final String PARAM_POLYGON = "polygon";
  /**
   * filter brand parameter
   */
  public static final String PARAM_FILTER_BRAND = "f.brand.list";
  /**
   * match type
   */
  public static final String PARAM_MATCH_TYPE = "match_type";

  /**
   * Parameter name for a free-text address line.
   */
  public static final String PARAM_ADDRESS_LINE = "address_line";

  /**
   * Parameter name for address elements to hide.
   */
  public static final String PARAM_HIDDEN_ELEMENT = "address_hidden_elements";

  /**
   * Parameter name "wtag", sent as is.
   */
  public static final String PARAM_WTAG = "wtag";

  /**
   * Category list without the "f." prefix. It is a different parameter from PARAM_FILTER_CATEGORY
   * ("f.cat.list"), so the two are not interchangeable.
   */
  public static final String PARAM_CATEGORY_LIST = "cat.list";

  /**
   * Parameter name for a level value.
   */
  public static final String PARAM_LEVEL = "level";

  /**
   * Parameter name "include.invisible". The dot is part of the name.
   */
  public static final String PARAM_INCLUDE_INVISIBLE = "include.invisible";

}
