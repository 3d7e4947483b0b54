package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the HTTP client, read from the HttpClientResources bundle beside this class.
 */
public class HttpClientResources {
	private final static HttpClientResources _instance = new HttpClientResources();
	/**
	 * Read once when the class initialises, so a missing bundle makes that initialisation fail.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle(HttpClientResources.class.getName());

	private HttpClientResources() {
	}

	public static HttpClientResources getInstance() {
		return _instance;
	}

	/**
	 * Gets a message from the bundle.
	 * 
	 * @param key
	 *            message key
	 * @param args
	 *            values for the message's {0}, {1}, ... placeholders
	 * @return the formatted message
	 */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException. MessageFormat groups numbers by locale,
		// so 401 stays "401" but 3600 becomes "3,600".
		return MessageFormat.format(bundle.getString(key), args);
	}
}
