package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An HTTP failure that carries the status code of the response.
 */
@SuppressWarnings("serial")
public class HttpWithStatusCodeException extends HttpException {
	/**
	 * HTTP status of the failed response, e.g. 401 when the token path refuses the client.
	 */
	private final int statusCode;

	public HttpWithStatusCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
