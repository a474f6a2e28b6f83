/*
 * Sends GET and POST requests through one Apache HttpClient per instance. get and post each build
 * their request and hand it to execute, which copies the headers, applies the timeout and runs the
 * retry loop. The client is created with the object and shared by all of its calls.
 */
package com.fenvovel.entity.bindings.android.cloud;

import com.fenvovel.entity.bindings.android.EntityServiceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The default CloudConnectionInterface, over Apache HttpClient. The URL is used as given. A call
 * that fails with an IOException is tried again up to numberOfRetry more times; the last failure
 * is thrown.
 */
public class DefaultCloudConnection implements CloudConnectionInterface
{
  private final CloseableHttpClient httpClient = HttpClients.createDefault();

  @Override
  public NetworkResponse get(String relUrl, Map<String, String> headers, EntityServiceContext context,
      int timeoutInMillisecond, int numberOfRetry) throws IOException
  {
    return execute(new HttpGet(relUrl), headers, timeoutInMillisecond, numberOfRetry);
  }

  @Override
  public NetworkResponse post(String relUrl, String data, Map<String, String> headers, EntityServiceContext context,
      int timeoutInMillisecond, int numberOfRetry) throws IOException
  {
    HttpPost post = new HttpPost(relUrl);
    // A null body sends a POST with no entity; otherwise the string goes out as its UTF-8 bytes,
    // and ByteArrayEntity is repeatable, so the same body can be sent again on a retry.
    if (data != null)
    {
      post.setEntity(new ByteArrayEntity(data.getBytes(StandardCharsets.UTF_8)));
    }
    return execute(post, headers, timeoutInMillisecond, numberOfRetry);
  }

  private NetworkResponse execute(HttpRequestBase request, Map<String, String> headers, int timeoutInMillisecond,
      int numberOfRetry) throws IOException
  {
    // Null headers are allowed; setHeader replaces any header of the same name already on the
    // request.
    if (headers != null)
    {
      for (Map.Entry<String, String> header : headers.entrySet())
      {
        request.setHeader(header.getKey(), header.getValue());
      }
    }
    // One value drives the connect, pool-lease and socket timeouts; zero or negative leaves the
    // client's defaults in place.
    if (timeoutInMillisecond > 0)
    {
      request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutInMillisecond)
          .setConnectionRequestTimeout(timeoutInMillisecond).setSocketTimeout(timeoutInMillisecond).build());
    }
    IOException last = null;
    // Math.max makes a negative count act as 0, so numberOfRetry = 2 gives attempts 0, 1 and 2,
    // three tries, each sending the same request object.
    for (int attempt = 0; attempt <= Math.max(numberOfRetry, 0); attempt++)
    {
      try
      {
        return httpClient.execute(request, new DefaultResponseHandler());
      }
      catch (IOException e)
      {
        last = e;
      }
    }
    // Reached only after every attempt failed, so last holds the final try's exception and is
    // never null here; a non-IOException leaves the loop at once without a retry.
    throw last;
  }
}
