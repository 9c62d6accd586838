/*
 * Stand-in for Facebook's REST endpoint (the sign-in service is not rebuilt here): a small HTTP
 * server on 127.0.0.1 that answers the SDK's logout request, auth.expireSession, with true, and
 * any other method with an error. useWithFacebookSdk() points the SDK's endpoint fields here.
 */
package standin;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FacebookRestServer {
	private final HttpServer server;

	public FacebookRestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean logout = String.valueOf(exchange.getRequestURI().getQuery()).contains("method=auth.expireSession");
			byte[] body = (logout ? "true" : "{\"error_code\":3,\"error_msg\":\"Unknown method\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void useWithFacebookSdk() throws ReflectiveOperationException {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		String[][] endpoints = { { "RESTSERVER_URL", "restserver.php" }, { "GRAPH_BASE_URL", "graph/" },
				{ "DIALOG_BASE_URL", "dialog/" } };
		for (String[] endpoint : endpoints) {
			Field field = Facebook.class.getDeclaredField(endpoint[0]);
			field.setAccessible(true);
			field.set(null, base + endpoint[1]);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
