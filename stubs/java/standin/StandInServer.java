/*
 * Stand-in for the two web services the app calls, which can't be had here: the GetJar
 * cross-promotion API with its download host (a plain stand-in), and the IP-to-country service
 * (a small working replacement). It is an HTTP proxy target on loopback: the app keeps its own
 * URLs and the JVM's http.proxyHost/http.proxyPort point at this server, which tells the two
 * services apart by the request's Host header.
 *
 * Start: java -cp target/classes standin.StandInServer [port] [country table]
 * (defaults 8080 and stubs/ip-country.csv).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

	public static final String GETJAR_HOST = "crosspromo.getjar.com";
	public static final String COUNTRY_HOST = "api.ipinfodb.com";
	/** The app id and key the app sends; the stand-in accepts only these unless told others. */
	public static final String APP_ID = "YOUR_GETJAR_APP_ID";
	public static final String API_KEY = "YOUR_IPINFODB_API_KEY";
	public static final String[] FILES = {"GetJar.apk", "UnlockWithWiFi.apk"};

	private final HttpServer server;
	private final List<long[]> ranges = new ArrayList<>();
	private final List<String> countries = new ArrayList<>();
	private final String appId;
	private final String apiKey;

	public StandInServer(int port, Path countryTable, String appId, String apiKey) throws IOException {
		this.appId = appId;
		this.apiKey = apiKey;
		for (String line : Files.readAllLines(countryTable, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split(",");
			if (f.length == 3 && !line.startsWith("#")) {
				ranges.add(new long[] {toLong(InetAddress.getByName(f[0])), toLong(InetAddress.getByName(f[1]))});
				countries.add(f[2].trim());
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			URI uri = ex.getRequestURI();
			Map<String, String> query = parse(uri.getRawQuery());
			if (host.equals(GETJAR_HOST) && uri.getPath().equals("/sdk/gold")) {
				reply(ex, 200, promo(query.get("appId")).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals(GETJAR_HOST) && uri.getPath().startsWith("/files/")
					&& List.of(FILES).contains(uri.getPath().substring(7))) {
				reply(ex, 200, ("stand-in package " + uri.getPath().substring(7)).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals(COUNTRY_HOST) && uri.getPath().equals("/v3/ip-country/")) {
				reply(ex, 200, country(query.get("key"), ex.getRemoteAddress().getAddress()).getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private String promo(String requested) {
		if (!appId.equals(requested)) {
			return "{\"status\":\"error\",\"error\":\"unknown appId\"}";
		}
		String base = "http://" + GETJAR_HOST + "/files/";
		return "{\"status\":\"ok\",\"data\":{\"GetjarClientAppLink\":\"" + base + FILES[0]
				+ "\",\"AppLink\":\"" + base + FILES[1] + "\"}}";
	}

	private String country(String key, InetAddress caller) {
		if (!apiKey.equals(key)) {
			return "{\"statusCode\":\"ERROR\",\"statusMessage\":\"Invalid API key.\"}";
		}
		String code = "-";
		if (caller instanceof Inet4Address) {
			long ip = toLong(caller);
			for (int i = 0; i < ranges.size(); i++) {
				if (ip >= ranges.get(i)[0] && ip <= ranges.get(i)[1]) {
					code = countries.get(i);
					break;
				}
			}
		}
		return "{\"statusCode\":\"OK\",\"statusMessage\":\"\",\"ipAddress\":\"" + caller.getHostAddress()
				+ "\",\"countryCode\":\"" + code + "\"}";
	}

	private static long toLong(InetAddress address) {
		long v = 0;
		for (byte b : address.getAddress()) {
			v = (v << 8) | (b & 0xff);
		}
		return v;
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] == '{'
				? "application/json" : "application/octet-stream");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path table = Paths.get(args.length > 1 ? args[1] : "stubs/ip-country.csv");
		StandInServer s = new StandInServer(port, table, APP_ID, API_KEY).start();
		System.out.println("Stand-in server on loopback port " + s.port()
				+ "; run the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.port());
	}
}
