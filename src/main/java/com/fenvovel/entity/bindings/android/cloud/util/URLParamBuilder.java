package com.fenvovel.entity.bindings.android.cloud.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a query string: the first parameter added gets a "?" prefix and every later one gets "&",
 * so the result can be appended directly to a base URL.
 */
public class URLParamBuilder
{
	private StringBuilder paramString = new StringBuilder();
	private int paramCount;
	

	public String getQueryString()
	{
		return paramString.toString();
	}
	

	/**
	 * This is a helper method to build the Url for a GET request
	 * 
	 * @paramName
	 * @paramValue
	 */
	public void addUrlParameter(String paramName, Object paramValue) 
	{
		addUrlParameter(paramName, paramValue, true);
	}
	
	
	/**
	 * This is a helper method to build the Url for a GET request
	 * 
	 * @paramName
	 * @paramValue
	 * @param urlEncode
	 */
	public void addUrlParameter(String paramName, Object paramValue, boolean urlEncode) 
	{
		// Null values and values that are blank after trimming are skipped and do not advance
		// paramCount, so the next real parameter still gets "?".
		if (paramValue != null && paramValue.toString().trim().length() > 0) 
		{
			paramCount++;
			String preffix = "&";
			if(paramCount == 1)
			{
				preffix = "?";
			}
			paramString.append(preffix).append(formUrlParameter(paramName, paramValue, urlEncode));
		}
	}

	
	/**
	 * This is a helper method to build the Url for a GET request
	 * 
	 * @paramName
	 * @paramValue
	 */
	public void addUrlParameter(String paramName, int paramValue, boolean urlEncode) 
	{
		// Only positive ints are added; zero and negative values are dropped.
		if (paramValue > 0) 
		{
			paramCount++;
			String preffix = "&";
			if(paramCount == 1)
			{
				preffix = "?";
			}
			
			paramString.append(preffix).append(formUrlParameter(paramName, paramValue, urlEncode));
		}
	}


	/**
	 * Form URL parameter by encoding input parameter value 
	 * 
	 * @param paramName
	 * @param paramValue
	 * @param urlEncode : whether urlEncode the input paramValue or not 
	 * 
	 * @return the String of parameter
	 */
	private static String formUrlParameter(String paramName, Object paramValue, boolean urlEncode) 
	{
		String paramStr = null;
		// Returns null when paramName is null or blank.
		if(paramName != null && paramName.trim().length() > 0)
		{
			try 
			{
				String value = paramValue == null ? "" : paramValue.toString();
				
				if(urlEncode)
				{
					// URLEncoder applies form encoding, so "a b&c" becomes "a+b%26c".
					value = URLEncoder.encode(value, "UTF-8");
				}
				paramStr = paramName + "=" + value;
			} catch (UnsupportedEncodingException e) 
			{
			}
		}
		
		return paramStr;
	}
}
