// Stand-in for the OAuth2 token server, a sign-in service that is not rebuilt here: on 127.0.0.1 it
// issues random bearer tokens for one client and serves a protected path that accepts them.
package oauth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TokenServer {
	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final int expiresIn;
	/** Issued token to whom it was issued: the client id, or the assertion. */
	private final Map<String, String> issued = new ConcurrentHashMap<String, String>();

	/**
	 * Starts the server on a free port of 127.0.0.1.
	 * 
	 * @param clientId
	 *            client id accepted by the client credentials grant
	 * @param clientSecret
	 *            secret accepted with that client id
	 * @param expiresIn
	 *            expires_in handed out with each token, in seconds
	 */
	public TokenServer(String clientId, String clientSecret, int expiresIn) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.expiresIn = expiresIn;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", this::token);
		server.createContext("/service", this::service);
		server.start();
	}

	public URL getTokenURL() throws MalformedURLException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/token");
	}

	/** @return the protected path, which answers with whom the Bearer token was issued to */
	public String getServiceURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	public int getTokensIssued() {
		return issued.size();
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : IOUtils.toString(exchange.getRequestBody(), "UTF-8").split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String grant = form.get("grant_type");
		String holder = null;
		if ("client_credentials".equals(grant)) {
			String basic = "Basic "
					+ Base64.getEncoder().encodeToString((clientId + ':' + clientSecret).getBytes("UTF-8"));
			if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "invalid client");
				return;
			}
			holder = clientId;
		} else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant)
				&& form.get("assertion") != null && !form.get("assertion").isEmpty()) {
			holder = form.get("assertion");
		}
		if (holder == null) {
			reply(exchange, 400, "unsupported grant or missing assertion");
			return;
		}
		String token = UUID.randomUUID().toString();
		issued.put(token, holder);
		reply(exchange, 200,
				"{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + "}");
	}

	private void service(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String holder = authorization != null && authorization.startsWith("Bearer ")
				? issued.get(authorization.substring(7)) : null;
		if (holder == null) {
			reply(exchange, 401, "not authorised");
		} else {
			String machineId = exchange.getRequestHeaders().getFirst("Predix-Machine-Id");
			reply(exchange, 200, "issued to " + holder + (machineId == null ? "" : ", machine id " + machineId));
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
