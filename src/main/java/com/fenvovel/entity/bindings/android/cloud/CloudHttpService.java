package com.fenvovel.entity.bindings.android.cloud;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.EntityServiceContext;
import com.fenvovel.entity.bindings.android.commons.util.MD5;
import com.fenvovel.entity.service.model.v4.EntityRequest;

import java.util.HashMap;

/**
 * cloud service caller.
 *
 */
public class CloudHttpService
{
  /**
   * call entity remote service.
   *
   * @param conn               -- the network connection.
   * @param url                -- the full Url.
   * @param timeoutInMillisecond    -- the timeout in ms sec.
   * @param req          -- the request object. it carries requester id and other request related information.
   * @param context            -- the context information. It carries more meta information in case it is needed.
   * @return the response string.
   * @throws com.fenvovel.entity.bindings.android.EntityException
   */
  public static String callServiceGet(CloudConnectionInterface conn, String url, int timeoutInMillisecond, EntityServiceConfig config,
                                      EntityRequest req, EntityServiceContext context) throws EntityException
  {
    // A GET sends no body, so the content passed on is always null.
    String content = null;
    return callService(conn, url, content, METHOD_GET, timeoutInMillisecond, config, req, context);
  }

  /**
   * call service using post method.
   *
   * @return the response string
   * @throws EntityException
   */
  public static String callServicePost(CloudConnectionInterface conn, String url, String content, int timeoutInMillisecond,
                                       EntityServiceConfig config, EntityRequest req, EntityServiceContext context) throws EntityException
  {
    return callService(conn, url, content, METHOD_POST, timeoutInMillisecond, config, req, context);
  }


  /**
   * the main entry point to call cloud service.
   * <p/>
   * Sets the api key, signature, source, "x-tn-search-personalize" and region headers before the call.
   *
   * @param method                 -- the call method. post or get.
   * @param timeoutInMillisecond        -- the timeout setting.
   * @param request               -- the request object.
   * @param context                -- the context object.
   * @return the response string
   * @throws EntityException
   */
  private static String callService(CloudConnectionInterface conn, String url, String content, String method, int timeoutInMillisecond,
                                    EntityServiceConfig config, EntityRequest request, EntityServiceContext context) throws EntityException
  {
    try
    {

      String apiKey = config.getApiKey();
      // The signature embeds the current time, so it is rebuilt on every call rather than cached.
      String apiSignature = generateApiSignature(apiKey, config.getApiSecret());
      HashMap<String, String> headers = new HashMap<String, String>();
      headers.put("x-tn-api_key", apiKey);
      headers.put("x-tn-api_signature", apiSignature);

      if (isNotEmpty(config.getEntitySource()))
      {
        headers.put("x-tn-entitysource", config.getEntitySource());
      }

      if (isNotEmpty(config.getGeoSource()))
      {
        headers.put("x-tn-geosource", config.getGeoSource());
      }

      // Personalization defaults to true. Only a non-null request that explicitly disables it
      // sends "false".
      boolean enablePersonalization = true;
      if (request != null && !request.isEnablePersonalization())
      {
        enablePersonalization = false;
      }

      headers.put("x-tn-search-personalize", String.valueOf(enablePersonalization));

      if (request != null && request.getRegion() != null)
      {
        headers.put("x-tn-search-region", request.getRegion().name());
      }

      // DefaultResponseHandler decompresses the body only when the reply's Content-Encoding is
      // gzip.
      headers.put(CloudConnectionInterface.ACCEPT_ENCODING, CloudConnectionInterface.GZIP_ENCODING);
      headers.put(CloudConnectionInterface.CONTENT_TYPE, CloudConnectionInterface.APPLICATION_JSON);

      NetworkResponse networkResponse = null;

      if (METHOD_POST.equals(method))
      {
        networkResponse = conn.post(url, content, headers, context, timeoutInMillisecond, config.getNumberOfRetry());
      }
      else if (METHOD_GET.equals(method))
      {
        networkResponse = conn.get(url, headers, context, timeoutInMillisecond, config.getNumberOfRetry());
      }

      // Stays null if method matches neither constant, or if the connection itself returns null.
      if (networkResponse == null)
      {
        throw new RuntimeException("No response from remote service");
      }

      // Only exactly 200 is accepted. Other 2xx codes fail here even though the handler stores
      // their body in data.
      if (networkResponse.status != 200)
      {
        throw new RuntimeException("Remote service returned status '" + networkResponse.status + "'");
      }

      if (networkResponse.data == null)
      {
        throw new RuntimeException("No data in the reponse");
      }

      byte[] bytes = networkResponse.data;

      // Decodes with the platform default charset.
      return new String(bytes);
    }
    catch (Exception t)
    {
      // Every failure, including the RuntimeExceptions above, leaves as an EntityException with
      // code "12500".
      handleException("12500", t);
      // Never reached, because handleException always throws.
      return null;
    }
  }

  /**
   * print the stack trace and throw the wrapped exception.
   *
   * @param errorCode        -- the error code
   * @param t                -- the basic exception.
   * @throws EntityException -- the wrapped Entity checked exception.
   */
  private static void handleException(String errorCode, Throwable t) throws EntityException
  {
    // The trace is printed before wrapping, so it shows even if the caller discards the
    // EntityException.
    t.printStackTrace();

    throw new EntityException(errorCode, "An errror occured in remote service call: " + t.getClass().getName() + ": " + t.getMessage(), t);
  }


  /**
   * generate api signature.
   */
  private static String generateApiSignature(String apiKey, String apiSecret)
  {
    // Whole seconds, e.g. 12345 ms gives 12.
    long timestampSeconds = System.currentTimeMillis() / 1000;
    // Format is "key:ts:" + MD5("key:ts:secret"). With key "k" and ts 12 it is "k:12:" +
    // MD5("k:12:" + secret), so the secret itself is never sent.
    return apiKey + ":" + timestampSeconds + ":" + MD5.generateMD5(apiKey + ":" + timestampSeconds + ":" + apiSecret);
  }


  /**
   * check if we should set header.
   */
  private static boolean isNotEmpty(String str)
  {
    // Empty strings count as unset, so no header with an empty value is sent.
    return str != null && !str.isEmpty();
  }


  /**
   * callService compares with equals, so only these two exact lowercase values select a method.
   */
  private static final String METHOD_POST = "post";
  private static final String METHOD_GET = "get";


}
