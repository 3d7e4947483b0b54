/*
 * Starts a local token server, points an identity at its token URL and picks the JWT bearer
 * interceptor when the first argument is "jwt", or the client credentials one for any other value.
 * That interceptor is added last to one HTTP client, which sends two GETs to the protected path
 * and prints each status and body. When execution throws ClientProtocolException, it prints the
 * failure's message and its cause's message instead. The count of issued tokens is printed at the
 * end, and the server is stopped in finally.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.URL;

import oauth2.TokenServer;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Example caller: hands an identity to an interceptor and sends two requests to the stand-in token
 * server's protected path. Arguments: client &lt;clientId&gt; &lt;secret&gt;, or jwt &lt;assertion&gt;
 * &lt;machineId&gt;.
 */
public class OAuth2Example {

	/**
	 * The caller's own device identity.
	 */
	static class ExampleIdentity implements IClientIdentity {
		URL tokenURL;
		String clientId;
		/**
		 * getClientSecret calls toCharArray on this field, so it must be set before that call; the
		 * jwt path never sets it.
		 */
		String secret;
		boolean enrolled = true;
		String assertion;
		String machineId;

		ExampleIdentity(URL tokenURL) {
			this.tokenURL = tokenURL;
		}

		public URL getOAuthTokenURL() {
			return tokenURL;
		}

		public String getClientId() {
			return clientId;
		}

		public char[] getClientSecret() {
			return secret.toCharArray();
		}

		public boolean isEnrolled() {
			return enrolled;
		}

		public String constructJWTBearerToken() {
			return assertion;
		}

		public String getAsdid() {
			return machineId;
		}
	}

	public static void main(String[] args) throws Exception {
		// The server accepts only client id device-1 with secret secret-1, and it hands out
		// expires_in 3600 with each token.
		TokenServer server = new TokenServer("device-1", "secret-1", 3600);
		try {
			ExampleIdentity identity = new ExampleIdentity(server.getTokenURL());
			HttpRequestInterceptor interceptor;
			// args[0], args[1] and args[2] must all be present, or an
			// ArrayIndexOutOfBoundsException is thrown before any request.
			if ("jwt".equals(args[0])) {
				identity.assertion = args[1];
				identity.machineId = args[2];
				interceptor = new JwtBearerInterceptor(identity, HttpClientBuilder::create, null);
			} else {
				identity.clientId = args[1];
				identity.secret = args[2];
				interceptor = new ClientCredentialsInterceptor(identity, HttpClientBuilder::create, null);
			}
			try (CloseableHttpClient client = HttpClients.custom().addInterceptorLast(interceptor).build()) {
				// Both requests go through the same interceptor, so the final token count shows
				// whether the second request fetched a new token.
				for (int i = 0; i < 2; i++) {
					try (CloseableHttpResponse response = client.execute(new HttpGet(server.getServiceURL()))) {
						System.out.println(response.getStatusLine().getStatusCode() + " "
								+ EntityUtils.toString(response.getEntity()));
					} catch (ClientProtocolException e) {
						// HttpClient wraps an HttpException thrown by an interceptor in
						// ClientProtocolException, so the cause is the interceptor's own
						// exception, and its cause, if any, holds the underlying error.
						Throwable failure = e.getCause();
						System.out.println(failure.getMessage());
						if (failure.getCause() != null) {
							System.out.println(failure.getCause().getMessage());
						}
					}
				}
			}
			System.out.println("tokens issued: " + server.getTokensIssued());
		} finally {
			// The server is stopped even when arguments are missing or a request throws, which
			// frees its port.
			server.stop();
		}
	}
}
