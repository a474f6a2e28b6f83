package com.fenvovel.entity.bindings.android.cloud.util;

/**
 * This class provides some utils to get the final entity URL.
 */
public class URLUtil 
{
	// appended when the base url has no feed name
	private final static String URL_DEFAULT_WEB = "entity/";
	
	// default feed names
	private final static String URL_PATH_V4 = "v4/";
	/**
	 * Each feed path is "v4/" plus the feed name plus "/json", for example "v4/rgc/json", and is
	 * appended after the base URL's trailing slash.
	 */
	private final static String URL_PATH_FORMAT = "/json";
	
	// feed paths
	private final static String URL_PATH_SUGGESTIONS = URL_PATH_V4 + "suggestion" + URL_PATH_FORMAT;
	private final static String URL_PATH_VERSION = URL_PATH_V4 + "version" + URL_PATH_FORMAT;
	private final static String URL_PATH_SEARCH = URL_PATH_V4 + "search" + URL_PATH_FORMAT;
	private final static String URL_PATH_DETAILS = URL_PATH_V4 + "detail" + URL_PATH_FORMAT;
	private final static String URL_PATH_RGC = URL_PATH_V4 + "rgc" + URL_PATH_FORMAT;
	private final static String URL_PATH_DRIVE_TIME_SEARCH = URL_PATH_V4 + "driving_search" + URL_PATH_FORMAT;
	private final static String URL_PATH_DRIVE_TIME_FILTER_SEARCH = URL_PATH_V4 + "driving_filter_search" + URL_PATH_FORMAT;
	private final static String URL_PATH_EXIT_SEARCH_PATH = URL_PATH_V4 + "exit_search" + URL_PATH_FORMAT;
	private final static String URL_PATH_WORD_SUGGESTION_PATH = URL_PATH_V4 + "word_suggestion" + URL_PATH_FORMAT;
	private final static String URL_PATH_DISCOVER_CATEGORY_PATH = URL_PATH_V4 + "discover/categories" + URL_PATH_FORMAT;
	private final static String URL_PATH_DISCOVER_BRAND_PATH = URL_PATH_V4 + "discover/brands" + URL_PATH_FORMAT;
	private final static String URL_PATH_GROUP_SEARCH_PATH = URL_PATH_V4 + "group_search" + URL_PATH_FORMAT;
	private final static String URL_PATH_CATEGORY_PATH = URL_PATH_V4 + "category" + URL_PATH_FORMAT;
	
	/**
	 * For V4 REST calls
	 */
	public static String getSuggestionsUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_SUGGESTIONS);
	}

	
	/**
	 * For V4 REST calls
	 */
	public static String getSearchUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_SEARCH);
	}

	
	/**
	 * For V4 REST calls
	 */
	public static String getDetailUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_DETAILS);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getRgcUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_RGC);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getDtsUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_DRIVE_TIME_SEARCH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getDtsFilterUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_DRIVE_TIME_FILTER_SEARCH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getVersionUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_VERSION);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getExitSearchUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_EXIT_SEARCH_PATH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getWordSuggestionUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_WORD_SUGGESTION_PATH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getDiscoverCategoryUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_DISCOVER_CATEGORY_PATH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getDiscoverBrandUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_DISCOVER_BRAND_PATH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getGroupSearchUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_GROUP_SEARCH_PATH);
	}
	
	
	/**
	 * For V4 REST calls
	 */
	public static String getCategoryUrl(String serverBaseUrl) 
	{
		return getUrl(serverBaseUrl, URL_PATH_CATEGORY_PATH);
	}
	
	
	/**
	 * util function to get the URL
	 * 
	 * @param serverBaseUrl: the server base URL
	 * @param urlPath: e.g. v4/suggestion/json
	 * 
	 * @return full entity URL
	 */
	private static String getUrl(String serverBaseUrl, String urlPath) 
	{
		// A null base URL gives a null result for every getter.
		if(serverBaseUrl != null)
		{
			// The base URL is trimmed before the path is appended; its path keeps its case.
			serverBaseUrl = serverBaseUrl.trim();
			if(!serverBaseUrl.endsWith("/"))
			{
				serverBaseUrl += "/";
			}
			
			StringBuilder buffer = new StringBuilder(serverBaseUrl);
			int idx = serverBaseUrl.indexOf("/", "https://".length());
			// no feed name
			if(idx == serverBaseUrl.length() - 1)
			{
				buffer.append(URL_DEFAULT_WEB);
			}
			buffer.append(urlPath);

			return buffer.toString();
		}

		return null;
	}
}
