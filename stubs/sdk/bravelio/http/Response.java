// Stand-in for the outside SDK's Response: the status and body of an HTTP answer, read as JSON, text or bytes.
package bravelio.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import bravelio.WeiboException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private final int statusCode;
	private final byte[] body;
	private final String charset;

	Response(int statusCode, byte[] body, String charset) {
		this.statusCode = statusCode;
		this.body = body;
		this.charset = charset;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The body decoded with the charset the answer names (UTF-8 if none). */
	public String asString() {
		try {
			return asString(charset);
		} catch (WeiboException e) {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	public String asString(String charset) throws WeiboException {
		try {
			return new String(body, charset);
		} catch (UnsupportedEncodingException e) {
			throw new WeiboException(e);
		}
	}

	public InputStream asStream() {
		return new ByteArrayInputStream(body);
	}

	public JSONObject asJSONObject() throws WeiboException {
		try {
			return new JSONObject(asString());
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ": " + asString(), statusCode);
		}
	}

	public JSONArray asJSONArray() throws WeiboException {
		try {
			return new JSONArray(asString());
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ": " + asString(), statusCode);
		}
	}
}
