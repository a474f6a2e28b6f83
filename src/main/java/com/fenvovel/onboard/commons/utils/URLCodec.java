/*
 * Static helpers that percent-encode and percent-decode strings for URLs in UTF-8, returning null
 * instead of throwing.
 */
package com.fenvovel.onboard.commons.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLCodec
{
    public static final String UTF_8 = "UTF-8";
    
    public static String encodeQuietly(String paramStr)
    {
        String rst = null;
        try
        {
            // A null input skips the call, so the method returns null. An
            // UnsupportedEncodingException is swallowed and also yields null.
            if (paramStr != null)
            {
                rst = URLEncoder.encode(paramStr, UTF_8);
                
            }
        }
        catch (UnsupportedEncodingException ex)
        {
        }
        return rst;
    }
    
    public static String decodeQuietly(String paramStr)
    {
        String rst = null;
        try
        {
            if (paramStr != null)
            {
                // This mirrors encodeQuietly: a null input gives a null result, and a failed
                // charset lookup also leaves null.
                rst = URLDecoder.decode(paramStr, UTF_8);
            }
        }
        catch (UnsupportedEncodingException ex)
        {
        }
        return rst;
    }
    
}
