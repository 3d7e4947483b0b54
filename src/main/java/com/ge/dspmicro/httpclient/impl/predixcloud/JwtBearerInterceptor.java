/*
 * Adds a bearer token and a machine id header to requests for an enrolled client identity, getting
 * the token through the JWT bearer grant. The identity service builds the assertion, and
 * requestToken posts it with the grant type and stores the token and its expiry. process is
 * synchronized, so token refreshes and header writes don't interleave across threads.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;

public class JwtBearerInterceptor extends AbstractOAuth2TokenInterceptor {

	private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private static final String ASSERTION_PARAM = "assertion";
	private static final String MACHINE_ID_HEADER = "Predix-Machine-Id";

	public JwtBearerInterceptor(IClientIdentity clientIdentity, HttpClientBuilderFactory clientBuilderFactory,
			SSLContext sslContext) {
		super(clientIdentity, clientBuilderFactory, sslContext);
	}

	private void requestTokenJwtBearer() throws HttpException {

		NameValuePair[] params = new NameValuePair[2];
		params[0] = new BasicNameValuePair("grant_type", JWT_BEARER_GRANT_TYPE);
		String jwtToken = clientIdentityService.constructJWTBearerToken();
		params[1] = new BasicNameValuePair(ASSERTION_PARAM, jwtToken);
		// No extra headers are passed, so the client is identified only by the assertion
		// parameter.
		requestToken(null, params);
	}

	@Override
	public synchronized void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		if (clientIdentityService == null || !clientIdentityService.isEnrolled()) {
			return;
		}
		// The token is fetched on first use and again once the expires_in seconds from the last
		// response have passed.
		if (expirationDate.getTime() <= System.currentTimeMillis()) {
			requestTokenJwtBearer();
		}
		request.setHeader("Authorization", "Bearer " + oAuth2Token);
		// addHeader appends rather than replaces, unlike the setHeader used for Authorization.
		request.addHeader(MACHINE_ID_HEADER, clientIdentityService.getAsdid());
	}

}
