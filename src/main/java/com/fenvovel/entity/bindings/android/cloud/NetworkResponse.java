/*
 * Mutable holder that DefaultResponseHandler fills; data holds 2xx bodies and errorData holds all
 * other bodies.
 */
package com.fenvovel.entity.bindings.android.cloud;

import java.util.HashMap;

public class NetworkResponse {

	public int status;
	public long contentLength;
	public boolean isGZip;
	public byte[] data;
    public byte[] errorData;
	public HashMap<String, String> headers = new HashMap<String, String>();
}
