// Stand-in for the outside SDK's RequestToken: a request token of web sign-in, exchanged for an access token by the Weibo client that asked for it.
package bravelio.http;

import bravelio.Weibo;
import bravelio.WeiboException;

public class RequestToken {
	private final Weibo weibo;
	private final String token, tokenSecret, authorizeUrl;

	public RequestToken(Weibo weibo, String token, String tokenSecret, String authorizeUrl) {
		this.weibo = weibo;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.authorizeUrl = authorizeUrl;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/** The sign-in page; callers append "&oauth_callback=...". */
	public String getAuthenticationURL() {
		return authorizeUrl + "?oauth_token=" + token;
	}

	public AccessToken getAccessToken() throws WeiboException {
		return weibo.getOAuthAccessToken(this, null);
	}

	public AccessToken getAccessToken(String verifier) throws WeiboException {
		return weibo.getOAuthAccessToken(this, verifier);
	}
}
