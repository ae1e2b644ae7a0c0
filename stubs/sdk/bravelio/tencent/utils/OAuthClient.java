// Stand-in for the outside SDK's qq OAuthClient: the request-token and access-token steps of qq sign-in, against http://qq.mblog.example/.
package bravelio.tencent.utils;

import bravelio.WeiboException;
import bravelio.http.HttpClient;
import bravelio.http.PostParameter;
import bravelio.tencent.beans.OAuth;

public class OAuthClient {
	private static final String BASE = "http://qq.mblog.example/oauth/";
	private final HttpClient http = new HttpClient();

	private org.json.JSONObject post(String path, PostParameter... p) throws WeiboException, org.json.JSONException {
		return new org.json.JSONObject(http.post(BASE + path, p).asString());
	}

	/** Fills in the request token; status 1 if that fails. */
	public OAuth requestToken(OAuth oauth) {
		try {
			org.json.JSONObject o = post("request_token", new PostParameter("oauth_callback", oauth.getOauth_callback()));
			oauth.setOauth_token(o.getString("oauth_token"));
			oauth.setOauth_token_secret(o.getString("oauth_token_secret"));
			oauth.setStatus(0);
		} catch (Exception e) {
			oauth.setStatus(1);
		}
		return oauth;
	}

	/** Exchanges the authorized request token and verifier for the access token and account; status 2 if that fails. */
	public OAuth accessToken(OAuth oauth) {
		try {
			org.json.JSONObject o = post("access_token", new PostParameter("oauth_token", oauth.getOauth_token()),
					new PostParameter("oauth_verifier", oauth.getOauth_verifier()));
			oauth.setOauth_token(o.getString("oauth_token"));
			oauth.setOauth_token_secret(o.getString("oauth_token_secret"));
			oauth.setAccount(new OAuth.Account(o.getString("name"), o.getString("screen_name")));
			oauth.setStatus(0);
		} catch (Exception e) {
			oauth.setStatus(2);
		}
		return oauth;
	}
}
