/*
 * Stand-in for Twitter's OAuth service (not rebuilt here): a small HTTP server on 127.0.0.1 with
 * the three OAuth steps twitter4j takes. request_token issues a request token and secret;
 * authorize?oauth_token=... redirects to the app's callback URL with that token and a new
 * verifier; access_token gives an access token and secret only for a request token with its
 * verifier. Tokens are made per request. useWithTwitter4j() points twitter4j's settings here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterOAuthServer {
	private final HttpServer server;
	private final String callbackURL;
	/** request token → verifier, empty until authorized */
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	/** access token → secret */
	private final Map<String, String> issued = new ConcurrentHashMap<String, String>();

	/** @param callbackURL the callback URL the app registered with the service */
	public TwitterOAuthServer(String callbackURL) throws IOException {
		this.callbackURL = callbackURL;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/", this::handle);
		server.start();
	}

	public void useWithTwitter4j() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/";
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "access_token");
	}

	/** The secret issued with an access token, or null for a token this service never issued. */
	public String secretOf(String accessToken) {
		return issued.get(accessToken);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorizing = String.valueOf(param(exchange.getRequestURI().getRawQuery(), "oauth_token"));
		String requestToken = String.valueOf(param(exchange.getRequestHeaders().getFirst("Authorization"), "oauth_token"));
		String form = read(exchange.getRequestBody());
		if (path.endsWith("/request_token")) {
			// No consumer key, nonce or signature is checked, and any oauth_callback sent is
			// ignored in favour of callbackURL; Twitter verifies the OAuth signature.
			String token = newToken();
			verifiers.put(token, "");
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken()
					+ "&oauth_callback_confirmed=true");
		} else if (path.endsWith("/authorize") && verifiers.containsKey(authorizing)) {
			// The redirect happens at once with no sign-in page, where Twitter first shows the
			// user a page to allow access.
			String verifier = newToken();
			verifiers.put(authorizing, verifier);
			exchange.getResponseHeaders().add("Location", callbackURL + (callbackURL.contains("?") ? "&" : "?")
					+ "oauth_token=" + authorizing + "&oauth_verifier=" + verifier);
			reply(exchange, 302, "");
		} else if (path.endsWith("/access_token")) {
			String verifier = verifiers.get(requestToken);
			if (verifier == null || verifier.isEmpty() || !verifier.equals(param(form, "oauth_verifier"))) {
				reply(exchange, 401, "Invalid request token");
				return;
			}
			verifiers.remove(requestToken);
			String token = newToken();
			String secret = newToken();
			issued.put(token, secret);
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&user_id=1&screen_name=player");
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	/** A parameter of a query, form body or OAuth Authorization header. */
	private static String param(String text, String name) {
		Matcher m = Pattern.compile("(?:^|[&,\\s])" + name + "=\"?([^\"&,]*)").matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
