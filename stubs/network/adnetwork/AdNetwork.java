/*
 * Stand-in for the ad network's server (ad.php, adfs.php and link.php) and for the launch-count
 * URL. It listens on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, where stubs/network/hosts
 * sends the hosts that the code names (-Djdk.net.hosts.file), serves only what it is given for a
 * path, answers 404 to the rest, and records each request as "scheme://host/path?query". Its HTTPS
 * key is the one that the build makes, which the tests take as their trust store.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdNetwork {
	/** Where the stand-in's files are: the hosts file, the banner page and the images */
	public static final File FILES = new File("stubs/network");

	private final HttpServer server;
	private final HttpsServer secureServer;
	private final Map<String, String> types = new HashMap<String, String>();
	private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
	private final List<String> requests = new ArrayList<String>();

	private AdNetwork() throws IOException, GeneralSecurityException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> answer("http", exchange));
		server.start();
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secureServer.createContext("/", exchange -> answer("https", exchange));
		secureServer.start();
	}

	/** TLS with the key in the tests' trust store */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		return tls;
	}

	public static AdNetwork start() throws IOException, GeneralSecurityException {
		return new AdNetwork();
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
	}

	/** Serves body with the given Content-Type at path, for every host */
	public synchronized void serve(String path, String contentType, byte[] body) {
		types.put(path, contentType);
		bodies.put(path, body);
	}

	/** The requests received so far that are not yet taken by await */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Waits up to 10 s for a request that starts with prefix, takes it and returns it */
	public synchronized String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (String request : requests) {
				if (request.startsWith(prefix)) {
					requests.remove(request);
					return request;
				}
			}
			wait(100);
		}
		throw new AssertionError("no request for " + prefix + " in " + requests);
	}

	/** The fullscreen ad's image answer: image, iwv, link, [top and bottom buttons,] hash */
	public static byte[] imageAnswer(String iwv, String link, boolean buttons) throws IOException {
		byte[] separator = "123!*$%321".getBytes();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(Files.readAllBytes(new File(FILES, "fs.png").toPath()));
		answer.write(separator);
		answer.write(iwv.getBytes());
		answer.write(separator);
		answer.write(link.getBytes());
		answer.write(separator);
		if (buttons) {
			answer.write(Files.readAllBytes(new File(FILES, "top.png").toPath()));
			answer.write(separator);
			answer.write(Files.readAllBytes(new File(FILES, "bottom.png").toPath()));
			answer.write(separator);
		}
		answer.write("0123456789abcdef".getBytes());
		return answer.toByteArray();
	}

	private void answer(String scheme, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
		System.out.println("AdNetwork: " + exchange.getRequestMethod() + " " + request);
		byte[] body;
		synchronized (this) {
			requests.add(request);
			notifyAll();
			body = bodies.get(path);
			if (body != null) exchange.getResponseHeaders().set("Content-Type", types.get(path));
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) out.write(body);
		out.close();
	}
}
