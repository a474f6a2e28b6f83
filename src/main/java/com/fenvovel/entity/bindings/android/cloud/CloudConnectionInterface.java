/*
 * Declares the transport contract for relative-URL GET and POST calls. Each call takes headers, a
 * service context, a timeout in milliseconds and a retry count, and returns a NetworkResponse or
 * throws IOException. The constants name the HTTP headers and values used for gzip and JSON.
 */
package com.fenvovel.entity.bindings.android.cloud;

import com.fenvovel.entity.bindings.android.EntityServiceContext;

import java.io.IOException;
import java.util.Map;

public interface CloudConnectionInterface
{
  public NetworkResponse get(String relUrl, Map<String, String> headers, EntityServiceContext context, int timeoutInMillisecond, int numberOfRetry) throws IOException;

  public NetworkResponse post(String relUrl, String data, Map<String, String> headers, EntityServiceContext context, int timeoutInMillisecond, int numberOfRetry) throws IOException;

  public static final String ACCEPT_ENCODING = "Accept-Encoding";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CONTENT_ENCODING = "Content-Encoding";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String GZIP_ENCODING = "gzip";
  public static final String APPLICATION_JSON = "application/json";
}
