/*
 * Stand-in for the two web services the app calls, which can't be had here: the GetJar
 * cross-promotion API with its download host (a plain stand-in), and the IP-to-country service
 * (a small working replacement). It is an HTTP proxy target on loopback: the app keeps its own
 * URLs and the JVM's http.proxyHost/http.proxyPort point at this server, which tells the two
 * services apart by the request's Host header. The GetJar host answers only over HTTPS: a second
 * loopback port answers the JVM's CONNECT (https.proxyHost/https.proxyPort) and tunnels to the
 * same service over TLS, with a key and self-signed certificate made by the JDK's keytool; the
 * app's JVM trusts it through trustStore() (javax.net.ssl.trustStore, PKCS12, password
 * STORE_PASSWORD) or trustingContext().
 *
 * Start: java -cp target/classes standin.StandInServer [port] [country table]
 * (defaults 8080 and stubs/ip-country.csv).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

	public static final String GETJAR_HOST = "crosspromo.getjar.com";
	public static final String COUNTRY_HOST = "api.ipinfodb.com";
	/** The app id and key the app sends; the stand-in accepts only these unless told others. */
	public static final String APP_ID = "YOUR_GETJAR_APP_ID";
	public static final String API_KEY = "YOUR_IPINFODB_API_KEY";
	public static final String[] FILES = {"GetJar.apk", "UnlockWithWiFi.apk"};
	public static final String STORE_PASSWORD = "stand-in";
	private static Path keyStore;

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;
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
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(context(true)));
		tlsServer.createContext("/", this::handle);
		tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
	}

	public StandInServer start() {
		server.start();
		tlsServer.start();
		Thread accept = new Thread(() -> {
			while (!tunnel.isClosed()) {
				try {
					Socket client = tunnel.accept();
					Thread t = new Thread(() -> connect(client));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The port that takes the JVM's CONNECT requests for HTTPS. */
	public int tlsProxyPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The PKCS12 file holding the stand-in's key and certificate, made once per JVM. */
	public static synchronized Path trustStore() throws IOException {
		if (keyStore == null) {
			Path store = Files.createTempFile("standin", ".p12");
			Files.delete(store);
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "30", "-dname", "CN=" + GETJAR_HOST,
					"-ext", "SAN=dns:" + GETJAR_HOST, "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", STORE_PASSWORD)
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			try {
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			store.toFile().deleteOnExit();
			keyStore = store;
		}
		return keyStore;
	}

	/** A TLS context that trusts the stand-in's certificate, for the app's JVM. */
	public static SSLContext trustingContext() throws IOException {
		return context(false);
	}

	private static SSLContext context(boolean server) throws IOException {
		try (InputStream in = Files.newInputStream(trustStore())) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			if (server) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, STORE_PASSWORD.toCharArray());
				ctx.init(kmf.getKeyManagers(), null, null);
			} else {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				ctx.init(null, tmf.getTrustManagers(), null);
			}
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Answers one CONNECT with a tunnel to the TLS side of this server. */
	private void connect(Socket client) {
		try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(),
				tlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			int b;
			while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> {
				try {
					in.transferTo(upstream.getOutputStream());
					upstream.shutdownOutput();
				} catch (IOException e) {
					// the other side closed
				}
			});
			up.setDaemon(true);
			up.start();
			upstream.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the tunnel ends with either side
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			URI uri = ex.getRequestURI();
			Map<String, String> query = parse(uri.getRawQuery());
			boolean getjar = host.equals(GETJAR_HOST) && ex instanceof HttpsExchange;
			if (getjar && uri.getPath().equals("/sdk/gold")) {
				reply(ex, 200, promo(query.get("appId")).getBytes(StandardCharsets.UTF_8));
			} else if (getjar && uri.getPath().startsWith("/files/")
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
		String base = "https://" + GETJAR_HOST + "/files/";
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
				+ "; run the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.port()
				+ " -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + s.tlsProxyPort()
				+ " -Djavax.net.ssl.trustStore=" + trustStore() + " -Djavax.net.ssl.trustStorePassword="
				+ STORE_PASSWORD);
	}
}
