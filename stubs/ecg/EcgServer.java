/*
 * Stand-in for the ECG server, which can't be had here: a small HTTPS server on loopback, built
 * on the JDK alone, doing the real work for the endpoints that DataPost calls under /rest/ecg/.
 *   GET  check            200
 *   GET  devices          the JSON array kept in <data folder>/devices.json (404 without it)
 *   POST start/{session}  form field date, saved as <data folder>/<session>/start; answers "1"
 *   POST stop/{session}   form field date, saved as <data folder>/<session>/stop; answers "1"
 *   POST file/{session}   multipart file and idx, saved as <data folder>/<session>/<idx>.raw; "1"
 * Its key and self-signed certificate (ecg-server.example, localhost, 127.0.0.1) are in
 * stubs/ecg-server.p12 (password changeit); the app bundles the certificate as
 * res/raw/ldapserverdefault.
 * Run: java stubs/ecg/EcgServer.java <port> <data folder>
 */
package ecg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EcgServer {
	public static final String KEYSTORE = "stubs/ecg-server.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private final HttpsServer server;
	private final Path data;

	public EcgServer(int port, Path data) throws Exception {
		this.data = data;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/rest/ecg/", this::handle);
	}

	public EcgServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/rest/ecg/".length()).split("/");
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (path[0].equals("check")) {
				answer(exchange, 200, "1");
			} else if (path[0].equals("devices") && Files.exists(data.resolve("devices.json"))) {
				answer(exchange, 200, Files.readString(data.resolve("devices.json")));
			} else if ((path[0].equals("start") || path[0].equals("stop")) && path.length == 2) {
				String date = null;
				for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
					if (field.startsWith("date=")) {
						date = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
					}
				}
				Files.createDirectories(data.resolve(path[1]));
				Files.writeString(data.resolve(path[1]).resolve(path[0]), date);
				answer(exchange, 200, "1");
			} else if (path[0].equals("file") && path.length == 2) {
				saveUpload(path[1], contentType, body);
				answer(exchange, 200, "1");
			} else {
				answer(exchange, 404, "0");
			}
		} catch (RuntimeException e) {
			answer(exchange, 400, "0");
		}
	}

	/** Parses a multipart/form-data body for its file and idx parts and saves the file. */
	private void saveUpload(String session, String contentType, byte[] body) throws IOException {
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		String idx = null;
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int headersStart = at + boundary.length + 2;
			int next = indexOf(body, boundary, headersStart);
			if (next < 0) {
				break;
			}
			int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
			String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, contentStart, next - 2);
			if (headers.contains("name=\"file\"")) {
				file = content;
			} else if (headers.contains("name=\"idx\"")) {
				idx = new String(content, StandardCharsets.UTF_8).trim();
			}
			at = next;
		}
		Files.createDirectories(data.resolve(session));
		Files.write(data.resolve(session).resolve(Integer.parseInt(idx) + ".raw"), file);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		EcgServer server = new EcgServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
		System.out.println("ECG server stand-in on https://127.0.0.1:" + server.port() + "/rest/ecg/ with data in " + args[1]);
	}
}
