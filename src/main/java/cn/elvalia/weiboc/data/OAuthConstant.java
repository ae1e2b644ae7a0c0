/*
 * Process-wide token holder. getInstance builds one shared object on first call. Sign-in code
 * stores the request token and later the access token, and readers take the token and the secret
 * through getters that return null when no access token is set.
 */
package cn.elvalia.weiboc.data;

import bravelio.http.AccessToken;
import bravelio.http.RequestToken;

/**
 * Holds the OAuth request token during web sign-in and the access token obtained last.
 */
public class OAuthConstant {

    private static OAuthConstant instance = null;

    private RequestToken requestToken;
    private AccessToken accessToken;

    public static synchronized OAuthConstant getInstance() {
        if (instance == null) {
            instance = new OAuthConstant();
        }
        return instance;
    }

    public RequestToken getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
        this.requestToken = requestToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The access token's token, or null when none is set.
     */
    public String getToken() {
        return accessToken == null ? null : accessToken.getToken();
    }

    /**
     * Like getToken, returns null until an access token is set.
     */
    public String getTokenSecret() {
        return accessToken == null ? null : accessToken.getTokenSecret();
    }
}
