// Stand-in for the outside SDK's qq OAuth state: callback, tokens, verifier, the step's status and the signed-in account.
package bravelio.tencent.beans;

public class OAuth {
	/** status: 0 fine, 1 the request token failed, 2 the access token failed. */
	private int status;
	private String oauth_callback, oauth_token, oauth_token_secret, oauth_verifier;
	private Account account;

	public static class Account {
		private final String name, nick;

		public Account(String name, String nick) {
			this.name = name;
			this.nick = nick;
		}

		public String getName() { return name; }
		public String getNick() { return nick; }
	}

	public OAuth(String callback) {
		oauth_callback = callback;
	}

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getOauth_callback() { return oauth_callback; }
	public String getOauth_token() { return oauth_token; }
	public void setOauth_token(String token) { oauth_token = token; }
	public String getOauth_token_secret() { return oauth_token_secret; }
	public void setOauth_token_secret(String secret) { oauth_token_secret = secret; }
	public String getOauth_verifier() { return oauth_verifier; }
	public void setOauth_verifier(String verifier) { oauth_verifier = verifier; }
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }
}
