/*
 * Stand-in for the station server www.stationhub.example, which can't be had here.
 * An HTTPS server on port 443 that serves GET /apps/<station>/apis/get_station10.json from the
 * record stations/<station>.json on the test classpath (stubs/stations/), and 404 for anything
 * else. The test JVM maps the host to this machine (-Djdk.net.hosts.file=stubs/hosts) and trusts
 * the certificate that the build makes (-Djavax.net.ssl.trustStore, which holds its key too).
 */
package stationhub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {

	private static final Pattern STATION_PATH = Pattern.compile("/apps/(\\w+)/apis/get_station10\\.json");
	private static HttpsServer server;

	//starts the server once; the tests share one Robolectric sandbox, so this class is loaded once
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Matcher station = STATION_PATH.matcher(exchange.getRequestURI().getPath());
			InputStream record = exchange.getRequestMethod().equals("GET") && station.matches()
					? StationServer.class.getResourceAsStream("/stations/" + station.group(1) + ".json")
					: null;
			if (record == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = record.readAllBytes();
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}
}
