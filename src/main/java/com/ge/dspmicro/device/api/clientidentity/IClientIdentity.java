package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * Identity of an enrolled device, handed in by the library's caller.
 */
public interface IClientIdentity {

	/** @return the OAuth2 token endpoint, or null if none is configured */
	URL getOAuthTokenURL();

	/** @return the OAuth2 client id */
	String getClientId();

	/** @return the OAuth2 client secret */
	char[] getClientSecret();

	/** @return true if the device is enrolled */
	boolean isEnrolled();

	/** @return a signed JWT assertion for the JWT bearer grant */
	String constructJWTBearerToken();

	/** @return the device's machine id */
	String getAsdid();
}
