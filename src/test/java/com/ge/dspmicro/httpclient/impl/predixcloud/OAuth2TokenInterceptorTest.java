/*
 * Tests the token interceptors against a local TokenServer that each test starts, either through
 * clientIdentity or directly, and that stopServer stops after it. send builds and closes a new
 * client on each call, so only the interceptor carries anything from one request to the next.
 * failure unwraps the ClientProtocolException to get the interceptor's own exception. Expected
 * error texts are read from HttpClientResources, so the assertions follow the bundle's wording.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;
import com.ge.dspmicro.httpclient.impl.predixcloud.OAuth2Example.ExampleIdentity;

import oauth2.TokenServer;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

public class OAuth2TokenInterceptorTest {
	private final static HttpClientResources _resources = HttpClientResources.getInstance();
	/**
	 * Each test assigns this field, and stopServer stops only the last server assigned.
	 */
	private TokenServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The server always accepts device-1 with secret-1, so passing any other secret makes the
	 * token endpoint refuse the identity.
	 */
	private ExampleIdentity clientIdentity(int expiresIn, String secret) throws Exception {
		server = new TokenServer("device-1", "secret-1", expiresIn);
		ExampleIdentity identity = new ExampleIdentity(server.getTokenURL());
		identity.clientId = "device-1";
		identity.secret = secret;
		return identity;
	}

	/** Sends one GET to the protected path; returns the status and body. */
	private String send(HttpRequestInterceptor interceptor) throws Exception {
		try (CloseableHttpClient client = HttpClients.custom().addInterceptorLast(interceptor).build();
				CloseableHttpResponse response = client.execute(new HttpGet(server.getServiceURL()))) {
			return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
		}
	}

	/** Sends one GET that must fail in the interceptor; returns the interceptor's exception. */
	private Throwable failure(HttpRequestInterceptor interceptor) throws Exception {
		try {
			send(interceptor);
		} catch (ClientProtocolException e) {
			// This is the HttpException that the interceptor threw, unwrapped from the client's
			// wrapper.
			return e.getCause();
		}
		// fail throws AssertionError, so the return after it is never reached.
		fail("request did not fail");
		return null;
	}

	@Test
	public void clientCredentialsTokenIsReusedUntilItExpires() throws Exception {
		ClientCredentialsInterceptor interceptor = new ClientCredentialsInterceptor(clientIdentity(3600, "secret-1"),
				HttpClientBuilder::create, null);
		// Two requests and a single issued token mean the interceptor reused its first token for
		// the second request.
		assertEquals("200 issued to device-1", send(interceptor));
		assertEquals("200 issued to device-1", send(interceptor));
		assertEquals(1, server.getTokensIssued());
		// The field is overwritten next, so this server must be stopped here.
		server.stop();

		// With expires_in 0 the first token is already expired. The second send still succeeds,
		// and the count of 2 shows it fetched a new token instead of reusing the old one.
		interceptor = new ClientCredentialsInterceptor(clientIdentity(0, "secret-1"), HttpClientBuilder::create, null);
		send(interceptor);
		assertEquals("200 issued to device-1", send(interceptor));
		assertEquals(2, server.getTokensIssued());
	}

	@Test
	public void unenrolledIdentitySendsNoToken() throws Exception {
		ExampleIdentity identity = clientIdentity(3600, "secret-1");
		// The expected 401 with zero tokens issued means the request goes out with no Bearer token
		// and the token endpoint is never called.
		identity.enrolled = false;
		assertEquals("401 not authorised",
				send(new ClientCredentialsInterceptor(identity, HttpClientBuilder::create, null)));
		assertEquals(0, server.getTokensIssued());
	}

	@Test
	public void jwtBearerRequestCarriesTokenAndMachineId() throws Exception {
		// The jwt-bearer grant needs no client id or secret. The server records the assertion as
		// the holder and echoes the Predix-Machine-Id header, so the expected body proves both
		// were sent.
		server = new TokenServer("device-1", "secret-1", 3600);
		ExampleIdentity identity = new ExampleIdentity(server.getTokenURL());
		identity.assertion = "a.b.c";
		identity.machineId = "m-7";
		assertEquals("200 issued to a.b.c, machine id m-7",
				send(new JwtBearerInterceptor(identity, HttpClientBuilder::create, null)));
	}

	@Test
	public void tokenFailuresReportBundleMessages() throws Exception {
		ExampleIdentity identity = clientIdentity(3600, "wrong");
		// The null URL is expected to fail before any token request is made.
		identity.tokenURL = null;
		ClientCredentialsInterceptor interceptor = new ClientCredentialsInterceptor(identity,
				HttpClientBuilder::create, null);
		assertEquals(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"),
				failure(interceptor).getMessage());

		identity.tokenURL = server.getTokenURL();
		// The endpoint answers 401 to the wrong secret. The outer message is token_request_error,
		// and its cause is an HttpWithStatusCodeException carrying 401, formatted into
		// authentication_failed.
		Throwable refused = failure(interceptor);
		assertEquals(_resources.getString("OAuth2TokenInterceptor.token_request_error"), refused.getMessage());
		assertEquals(_resources.getString("OAuth2TokenInterceptor.authentication_failed", 401),
				refused.getCause().getMessage());
		assertEquals(401, ((HttpWithStatusCodeException) refused.getCause()).getStatusCode());

		// The same interceptor succeeds once the secret is corrected, because the identity reads
		// the field on each call.
		identity.secret = "secret-1";
		assertEquals("200 issued to device-1", send(interceptor));
	}

	@Test
	public void unreadableTokenAnswerReportsExtractionError() throws Exception {
		// This response interceptor replaces every response body with "not json". It is added only
		// to the builder supplied for token requests, so only the token answer becomes unreadable.
		HttpResponseInterceptor garble = (response, context) -> response.setEntity(new StringEntity("not json"));
		Throwable unreadable = failure(new ClientCredentialsInterceptor(clientIdentity(3600, "secret-1"),
				() -> HttpClientBuilder.create().addInterceptorLast(garble), null));
		assertEquals(_resources.getString("OAuth2TokenInterceptor.token_extraction_error"),
				unreadable.getCause().getMessage());
	}
}
