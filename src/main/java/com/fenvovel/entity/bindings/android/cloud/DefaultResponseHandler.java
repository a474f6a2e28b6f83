/*
 * Turns an Apache HttpClient response into a NetworkResponse. It copies the status and every
 * header, reads the Content-Length and the gzip flag, then reads the whole body, unzipping it when
 * flagged. The body goes into data for 2xx statuses and into errorData otherwise.
 */
package com.fenvovel.entity.bindings.android.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

class DefaultResponseHandler implements ResponseHandler<NetworkResponse> {

	@Override
	public NetworkResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		
		NetworkResponse nr = new NetworkResponse();
		
		int status = response.getStatusLine().getStatusCode();
		nr.status = status;
		
		// Must run before the body is read, because readBytes depends on the isGZip flag set here.
		setResponseStatus(response, nr);
		
		HttpEntity entity = response.getEntity();
		if (entity != null)
		{
			byte[] bytes = readBytes(entity.getContent(), nr.isGZip);
                // For example, status 404 puts the body in errorData and leaves data null, while a
                // 204 that has an entity puts its body in data.
                if(status >= 200 && status < 300){
                    nr.data = bytes;
                }else{
                    nr.errorData = bytes;
                }
		}

		return nr;
		
	}

	void setResponseStatus(HttpResponse response, NetworkResponse nresponse)
	{
		Header[] headers = response.getAllHeaders();
		if (headers != null)
		{
			for (Header header : headers)
			{
				// When a header name repeats, only the last value is kept, since the map holds one
				// value per name.
				nresponse.headers.put(header.getName(), header.getValue());
			}
		}

		Header header = response.getFirstHeader(CloudConnectionInterface.CONTENT_LENGTH);
		if (header != null && header.getValue() != null && header.getValue().length() > 0)
		{
			// A non-numeric value throws NumberFormatException out of handleResponse.
			nresponse.contentLength = Long.parseLong(header.getValue());
		}

		Header[] encodingHeaders = response.getHeaders(CloudConnectionInterface.CONTENT_ENCODING);
		if (encodingHeaders != null)
		{
			for (Header h : encodingHeaders)
			{
				if (CloudConnectionInterface.CONTENT_ENCODING.equalsIgnoreCase(h.getName())
						&& CloudConnectionInterface.GZIP_ENCODING.equalsIgnoreCase(h.getValue()))
				{
					nresponse.isGZip = true;
					break;
				}
			}
		}
	}

	public static byte[] readBytes(InputStream is, boolean isGzip) throws IOException
	{
		if (isGzip)
		{
			GZIPInputStream gzis = new GZIPInputStream(is);
			try
			{
				return readBytes(gzis);
			}
			finally
			{
				gzis.close();
			}
		}
		else
		{
			return readBytes(is);
		}
	}
	
	public static byte[] readBytes(InputStream is) throws IOException
	{
		return IOUtils.toByteArray(is);
	}

}
