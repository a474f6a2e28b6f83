package com.fenvovel.entity.bindings.android.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The cloud twin's request URLs: the feed path goes after a base URL that names a feed (its case
 * kept), and the query string starts with "?" at its first non-empty parameter.
 */
public class URLUtilTest {

	@Test
	public void feedPathIsAppendedToTheBaseUrl() {
		assertEquals("https://host/MyFeed/v4/rgc/json", URLUtil.getRgcUrl("https://host/MyFeed"));
		assertEquals("https://host/myfeed/v4/discover/categories/json", URLUtil.getDiscoverCategoryUrl("https://host/myfeed/"));
		assertNull(URLUtil.getDetailUrl(null));
	}

	@Test
	public void queryStringSkipsEmptyValuesAndEncodes() {
		URLParamBuilder builder = new URLParamBuilder();
		builder.addUrlParameter("skipped", " ");
		builder.addUrlParameter("limit", 0, true);
		builder.addUrlParameter("query", "a b&c");
		builder.addUrlParameter("limit", 10, true);
		builder.addUrlParameter("location", "1.5,2.5", false);
		assertEquals("?query=a+b%26c&limit=10&location=1.5,2.5", builder.getQueryString());
	}
}
