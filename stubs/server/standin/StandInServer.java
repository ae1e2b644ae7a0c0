// Stand-in for the vendor backend (t.mblogctl.example) and the four microblog services (<blog>.mblog.example): one in-memory HTTP server, reached through the JVM proxy settings.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {
	private static HttpServer server;
	private static Store store;
	private static Backend theBackend;

	private final HttpHandler backend, microblog;

	StandInServer(Store s) {
		backend = theBackend = new Backend(s);
		microblog = new MicroblogApi(s);
	}

	/** Starts the server once on a free loopback port and points the JVM's HTTP proxy at it. */
	public static synchronized int start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", new StandInServer(store()));
			// daemon threads, so that the server doesn't keep a finished test or run alive
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			Thread t = new Thread(server::start); // the dispatcher thread inherits daemon from its starter
			t.setDaemon(true);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		int p = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(p));
		System.setProperty("http.nonProxyHosts", "");
		return p;
	}

	/** The running backend, e.g. to set its server notice or latest release. */
	public static synchronized Backend backend() {
		start();
		return theBackend;
	}

	public static synchronized Store store() {
		if (store == null) store = new Store();
		return store;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = String.valueOf(ex.getRequestURI().getHost());
			host = host.replaceAll(":\\d+$", "").toLowerCase();
			if (host.equals("t.mblogctl.example")) backend.handle(ex);
			else if (host.endsWith(".mblog.example")) microblog.handle(ex);
			else send(ex, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the answer was already under way
			}
		} finally {
			ex.close();
		}
	}

	/** A request's parameters (query string, url-encoded or multipart body) and uploaded files. */
	public static class Req {
		public final Map<String, String> p = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		public String get(String name) {
			return p.get(name);
		}
	}

	public static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r, ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = Store.readAll(in);
		}
		if (type != null && type.startsWith("multipart/form-data")) multipart(r, body, type.replaceAll(".*boundary=", ""));
		else form(r, new String(body, StandardCharsets.ISO_8859_1));
		return r;
	}

	private static void form(Req r, String q) throws IOException {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) r.p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(Req r, byte[] b, String boundary) {
		byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, d, 0);
		while (at >= 0) {
			int start = at + d.length + 2, next = indexOf(b, d, start);
			if (next < 0) break;
			int split = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(b, start, split - start, StandardCharsets.UTF_8);
			byte[] val = java.util.Arrays.copyOfRange(b, split + 4, next - 2);
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) r.files.put(name, val);
			else r.p.put(name, new String(val, StandardCharsets.UTF_8));
			at = next;
		}
	}

	private static int indexOf(byte[] b, byte[] d, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
			return i;
		}
		return -1;
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends a JSON value (JSONObject/JSONArray) encoded in charset ("UTF-8", "GB2312"). */
	public static void json(HttpExchange ex, int code, Object json, String charset) throws IOException {
		send(ex, code, "application/json; charset=" + charset, json.toString().getBytes(charset));
	}
}
