package relid;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Plain stand-in of the REL-ID auth server (a sign-in service, not to be had here) for the two
 * calls the code makes itself, on a port of this machine:
 * POST /introspect with the form field token answers {"active": true, "username": ...} for a known
 * token and {"active": false} for an unknown one; GET /users/{user}/authenticators answers
 * {"authenticators": [{"authType": ...}, ...]} for a known user and 404 for an unknown one.
 * It answers from a JSON file: {"tokens": {token: user}, "authenticators": {user: [authType]}}.
 */
public class AuthServer {

	/** Arguments: the JSON file and the port (0 for any free one). */
	public static void main(String[] args) throws IOException {
		try (Reader reader = new FileReader(args[0])) {
			HttpServer server = start(JsonParser.parseReader(reader).getAsJsonObject(), Integer.parseInt(args[1]));
			System.out.println("REL-ID stand-in listening on http://localhost:" + server.getAddress().getPort());
		}
	}

	public static HttpServer start(JsonObject data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/introspect", exchange -> {
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String form = body.hasNext() ? body.next() : "";
			JsonObject answer = new JsonObject();
			answer.addProperty("active", false);
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				String token = URLDecoder.decode(pair[pair.length - 1], "UTF-8");
				if ("token".equals(pair[0]) && data.getAsJsonObject("tokens").has(token)) {
					answer.addProperty("active", true);
					answer.add("username", data.getAsJsonObject("tokens").get(token));
				}
			}
			send(exchange, 200, answer.toString());
		});
		server.createContext("/users/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String user = path.length == 4 && "authenticators".equals(path[3]) ? path[2] : null;
			if (user == null || !data.getAsJsonObject("authenticators").has(user)) {
				send(exchange, 404, "{\"error\": \"not found\"}");
				return;
			}
			JsonArray authenticators = new JsonArray();
			data.getAsJsonObject("authenticators").getAsJsonArray(user).forEach(authType -> {
				JsonObject authenticator = new JsonObject();
				authenticator.add("authType", authType);
				authenticators.add(authenticator);
			});
			JsonObject answer = new JsonObject();
			answer.add("authenticators", authenticators);
			send(exchange, 200, answer.toString());
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
