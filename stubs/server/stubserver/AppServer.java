// Stand-in for the app's server, which can't be had here: it answers only what the app posts to the server URL
// (act=reg, login, track_ref) and to <web app url>web-action.php (action=registerAndroidDevice), with JSON bodies
// and its state kept in memory. Start it on the port of the app's settings: java stubs/server/stubserver/AppServer.java 18080
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

	public static final Set<String> registeredDevices = ConcurrentHashMap.newKeySet();
	public static final Map<String, String> tokens = new ConcurrentHashMap<>();
	public static final Map<String, String> referrers = new ConcurrentHashMap<>();
	public static final Map<String, Map<String, String>> androidDevices = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/server.php", exchange -> answer(exchange, serverAction(form(exchange))));
		server.createContext("/web-action.php", exchange -> answer(exchange, webAction(form(exchange))));
		server.start();
		return server;
	}

	static String serverAction(Map<String, String> form) {
		String deviceId = form.getOrDefault("device_id", "");
		switch (form.getOrDefault("act", "")) {
		case "reg":
			return "{\"result\":\"" + (registeredDevices.add(deviceId) ? "OK" : "ALREADY_REG") + "\"}";
		case "login":
			String email = form.getOrDefault("email", "");
			if (email.isEmpty()) {
				return "{\"result\":0}";
			}
			return "{\"result\":1,\"token\":\"" + tokens.computeIfAbsent(email, e -> UUID.randomUUID().toString()) + "\"}";
		case "track_ref":
			String referrer = form.getOrDefault("referrer", "");
			if (referrer.isEmpty()) {
				return "{\"result\":0}";
			}
			referrers.put(deviceId, referrer);
			return "{\"result\":1}";
		default:
			return "{\"result\":0}";
		}
	}

	static String webAction(Map<String, String> form) {
		if (!"registerAndroidDevice".equals(form.get("action")) || form.getOrDefault("device_id", "").isEmpty()) {
			return "{\"status\":0}";
		}
		androidDevices.put(form.get("device_id"), form);
		return "{\"status\":1}";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
