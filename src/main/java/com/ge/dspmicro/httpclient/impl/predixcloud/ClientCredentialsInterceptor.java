/*
 * Adds a bearer token to requests for an enrolled client identity, getting the token through the
 * client-credentials grant. The client id and secret go in a Basic Authorization header and the
 * grant type goes as a form parameter to the shared requestToken, which stores the token and its
 * expiry. process is synchronized, so a token refresh and the header write from one thread are not
 * interleaved with those of another thread on the same interceptor.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;

public class ClientCredentialsInterceptor extends AbstractOAuth2TokenInterceptor {

	public ClientCredentialsInterceptor(IClientIdentity clientIdentity,
			HttpClientBuilderFactory clientBuilderFactory, SSLContext sslContext) {
		super(clientIdentity, clientBuilderFactory, sslContext);
	}

	private void requestTokenClientCredentials() throws HttpException {
		final Header[] headers = new Header[1];
		String clientSecret = new String(clientIdentityService.getClientSecret());
		String clientId = clientIdentityService.getClientId();
		// The encoded "id:secret" text is trimmed so no surrounding whitespace reaches the header
		// value.
		String basicHeader = new String(Base64.encode((clientId + ':' + clientSecret).getBytes(), -1)).trim();
		headers[0] = new BasicHeader("Authorization", "Basic " + basicHeader);
		NameValuePair[] params = new NameValuePair[1];
		params[0] = new BasicNameValuePair("grant_type", "client_credentials");
		requestToken(headers, params);
	}

	@Override
	public synchronized void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		if (clientIdentityService == null || !clientIdentityService.isEnrolled()) {
			return;
		}
		// A token that expires exactly now counts as expired. Because expirationDate is set when
		// the object is built, the first call always fetches a token.
		if (expirationDate.getTime() <= System.currentTimeMillis()) {
			requestTokenClientCredentials();
		}
		request.setHeader("Authorization", "Bearer " + oAuth2Token);
	}

}
