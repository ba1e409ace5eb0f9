package com.tordafen.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * HTTP requests of the applets (commons-httpclient 3.1).
 * Each request is executed and its method returned with the status, the headers and the
 * body still readable; the connection is not released. Redirects are not followed.
 */
public class LPHttpUtil
{
	/**
	 * Sends a form POST request.
	 * @param url The URL of the request.
	 * @param params The form parameters.
	 * @param cookie The value of the "Cookie" header, or <code>null</code> for none.
	 * @return The executed method.
	 * @throws HttpException on a protocol error
	 * @throws IOException on a transport error
	 */
	public static PostMethod sendPostRequest(String url, NameValuePair[] params, String cookie)
		throws HttpException, IOException
	{
		PostMethod postMethod = new PostMethod(url);
		postMethod.setRequestBody(params);
		execute(postMethod, cookie);
		return postMethod;
	}

	/**
	 * Sends a GET request without cookie.
	 * @param url The URL of the request.
	 * @return The executed method.
	 * @throws HttpException on a protocol error
	 * @throws IOException on a transport error
	 */
	public static GetMethod sendGetRequest(String url) throws HttpException, IOException
	{
		return sendGetRequest(url, null);
	}

	/**
	 * Sends a GET request.
	 * @param url The URL of the request.
	 * @param cookie The value of the "Cookie" header, or <code>null</code> for none.
	 * @return The executed method.
	 * @throws HttpException on a protocol error
	 * @throws IOException on a transport error
	 */
	public static GetMethod sendGetRequest(String url, String cookie) throws HttpException, IOException
	{
		GetMethod getMethod = new GetMethod(url);
		getMethod.setFollowRedirects(false);
		execute(getMethod, cookie);
		return getMethod;
	}

	/**
	 * Uploads a file in a multipart/form-data POST request, as the part "file"
	 * (file name "document.lp7").
	 * @param url The URL of the request.
	 * @param file The content of the file.
	 * @param cookie The value of the "Cookie" header, or <code>null</code> for none.
	 * @return The executed method.
	 * @throws HttpException on a protocol error
	 * @throws IOException on a transport error
	 */
	public static PostMethod uploadFile(String url, byte[] file, String cookie)
		throws HttpException, IOException
	{
		PostMethod postMethod = new PostMethod(url);
		Part[] parts = { new FilePart("file", new ByteArrayPartSource("document.lp7", file)) };
		postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
		execute(postMethod, cookie);
		return postMethod;
	}

	private static void execute(HttpMethod method, String cookie) throws HttpException, IOException
	{
		if (cookie != null)
		{
			method.setRequestHeader("Cookie", cookie); //$NON-NLS-1$
		}
		new HttpClient().executeMethod(method);
	}
}
