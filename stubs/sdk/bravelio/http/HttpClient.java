// Stand-in for the outside SDK's HttpClient: plain GET, form POST and multipart POST over HttpURLConnection (which honours the JVM proxy settings).
package bravelio.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import bravelio.WeiboException;

public class HttpClient {
	public Response get(String url) throws WeiboException {
		return request(url, "GET", null, null);
	}

	public Response post(String url, PostParameter[] params) throws WeiboException {
		try {
			StringBuilder b = new StringBuilder();
			for (PostParameter p : params)
				b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			return request(url, "POST", "application/x-www-form-urlencoded", b.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	/** A multipart POST of the fields and of file as part fileField; the credentials travel in params, so authenticated is not used. */
	public Response multPartURL(String fileField, String url, PostParameter[] params, File file, boolean authenticated)
			throws WeiboException {
		String boundary = "----weiboc" + System.nanoTime();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (PostParameter p : params)
				b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n"
						+ p.getValue() + "\r\n").getBytes("UTF-8"));
			b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			b.write(Files.readAllBytes(file.toPath()));
			b.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return request(url, "POST", "multipart/form-data; boundary=" + boundary, b.toByteArray());
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	private Response request(String url, String method, String type, byte[] body) throws WeiboException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int code = c.getResponseCode();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			}
			String ct = c.getContentType();
			Response r = new Response(code, b.toByteArray(),
					ct != null && ct.contains("charset=") ? ct.replaceAll(".*charset=\\s*([^;\\s]+).*", "$1") : "UTF-8");
			if (code >= 400) throw new WeiboException(code + " " + r.asString(), code);
			return r;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}
}
