// Stand-in for the outside SDK's AccessToken: an access token and secret, with the other fields of the answer that issued it.
package bravelio.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bravelio.WeiboException;

public class AccessToken {
	private final String token, tokenSecret;
	private final Map<String, String> params = new HashMap<String, String>();

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/** From a token answer: {"oauth_token":..,"oauth_token_secret":..,"user_id":..,...}. */
	public AccessToken(Response res) throws WeiboException {
		try {
			org.json.JSONObject o = new org.json.JSONObject(res.asString());
			for (Iterator<String> i = o.keys(); i.hasNext();) {
				String k = i.next();
				params.put(k, o.getString(k));
			}
			token = o.getString("oauth_token");
			tokenSecret = o.getString("oauth_token_secret");
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getParameter(String name) {
		return params.get(name);
	}
}
