package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Base for request interceptors that attach an OAuth2 bearer token, fetching a new one from the
 * client identity's token URL when the cached one has expired. The token and expiry are shared
 * mutable state, read and refreshed only within the synchronized process methods.
 */
public abstract class AbstractOAuth2TokenInterceptor implements HttpRequestInterceptor {
	private final static HttpClientResources _resources = HttpClientResources.getInstance();
	protected String oAuth2Token;
	/**
	 * Starts at construction time, so the first request always sees an expired token and fetches
	 * one.
	 */
	protected Date expirationDate = new Date();
	protected IClientIdentity clientIdentityService;
	private HttpClientBuilderFactory clientBuilderFactory;
	private CloseableHttpClient client;
	private SSLContext sslContext;
	private static final ObjectMapper _mapper = new ObjectMapper();

	protected AbstractOAuth2TokenInterceptor(IClientIdentity clientIdentity,
			HttpClientBuilderFactory clientBuilderFactory, SSLContext sslContext) {
		// SSL context for the token client
		this.sslContext = sslContext;
		// Set services
		this.clientIdentityService = clientIdentity;
		this.clientBuilderFactory = clientBuilderFactory;

	}

	public abstract void process(HttpRequest request, HttpContext context) throws HttpException, IOException;

	/**
	 * Posts the given headers and form parameters to the token endpoint and stores the returned
	 * token and expiry. Any failure discards the shared client so the next call builds a fresh
	 * one.
	 */
	protected void requestToken(Header[] headers, NameValuePair[] params) throws HttpException {
		// Checked before building the request, so an unconfigured URL fails with a clear message
		// instead of a null dereference.
		if (clientIdentityService.getOAuthTokenURL() == null) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
		}
		final HttpPost postRequest = new HttpPost(clientIdentityService.getOAuthTokenURL().toString());
		postRequest.setHeaders(headers);
		EntityBuilder entityBuilder = EntityBuilder.create();
		entityBuilder.setParameters(params);

		postRequest.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
		HttpEntity bodyParams = entityBuilder.build();
		postRequest.setEntity(bodyParams);

		CloseableHttpClient httpClient = getHttpClient();
		// All three waits are 60000 ms, so one token request can block for about a minute per
		// phase.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(60000)// new
																				// client
																				// connection
																				// timeout
				.setSocketTimeout(60000)// new client socket timeout
				.setConnectionRequestTimeout(60000)// new client connection
													// request timeout
				.build();
		postRequest.setConfig(config);

		// Catching Exception also wraps the status and parse errors thrown below, so callers
		// always get the generic token request error with the original as cause.
		try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
			final String tokenResponse = parseStringResponse(response);
			extractToken(tokenResponse);
		} catch (Exception e) {
			clearHttpClient();
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), e);
		}
	}

	/**
	 * Extracts token from response
	 * 
	 * @param tokenResponse
	 *            JSON body returned by the token endpoint
	 * @throws HttpException
	 *             if the response could not be parsed
	 */
	private void extractToken(final String tokenResponse) throws HttpException {
		@SuppressWarnings("serial")
		TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
		};
		try {
			Map<String, String> tokenResponseMap = _mapper.readValue(tokenResponse, typeRef);

			// A response without access_token leaves the token null while the expiry is still
			// updated.
			oAuth2Token = tokenResponseMap.get("access_token");
			// A missing or non-numeric expires_in throws NumberFormatException, which is not an
			// IOException and so passes to the caller's catch block.
			Integer expiration = Integer.valueOf(tokenResponseMap.get("expires_in"));
			// Seconds to milliseconds with a long multiply to avoid int overflow; expires_in 3600
			// gives now + 3600000 ms.
			expirationDate.setTime(System.currentTimeMillis() + expiration * 1000L);
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_extraction_error"), e);
		}
	}

	/**
	 * Get string entity from HTTP response. This function will release the HTTP
	 * response for reuse
	 * 
	 * @param response
	 *            HTTP response used to access the entity object
	 * @return a String object representing the entity
	 * @throws HttpException
	 *             if the status is not OK or the entity could not be read from
	 */
	private String parseStringResponse(final HttpResponse response) throws HttpException {
		final int httpStatusCode = response.getStatusLine().getStatusCode();
		// Only 200 is accepted; any other status, including other 2xx codes, is reported with its
		// code.
		if (httpStatusCode != HttpStatus.SC_OK) {
			throw new HttpWithStatusCodeException(
					_resources.getString("OAuth2TokenInterceptor.authentication_failed", httpStatusCode),
					httpStatusCode);
		}
		String tokenResponse = null;
		try (InputStream contentStream = response.getEntity().getContent()) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(contentStream, writer);
			tokenResponse = writer.toString();
		} catch (IOException ie) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), ie);
		}

		return tokenResponse;
	}

	/**
	 * Built lazily and reused; a single connection in total serialises all token requests through
	 * this client.
	 */
	protected synchronized CloseableHttpClient getHttpClient() {
		if (client == null) {
			client = clientBuilderFactory.newBuilder().setSslcontext(sslContext)
					.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier()).setMaxConnTotal(1)
					.build();
		}
		return client;
	}

	/**
	 * Does nothing if the client was already cleared. Close errors are ignored because the client
	 * is dropped anyway.
	 */
	protected synchronized void clearHttpClient() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException ie) {
			// ignore
		}
		client = null;
	}
}
