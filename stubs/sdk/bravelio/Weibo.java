// Stand-in for the outside SDK's Weibo: the client of one microblog service (http://<blog>.mblog.example/), signed with an access token.
package bravelio;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bravelio.http.AccessToken;
import bravelio.http.HttpClient;
import bravelio.http.PostParameter;
import bravelio.http.RequestToken;
import bravelio.http.Response;

public class Weibo {
	private static String current = "sina";

	/** Selects the service ("sina", "qq", "sohu", "wangyi") that Weibo objects made from now on talk to. */
	public static synchronized void setService(String blog) {
		current = blog;
	}

	private final String base;
	private final HttpClient http = new HttpClient();
	private String token, secret, userId;

	public Weibo() {
		synchronized (Weibo.class) {
			base = "http://" + current + ".mblog.example/";
		}
	}

	public void setToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public void setUserId(String userId) { this.userId = userId; }
	public String getUserId() { return userId; }
	public String getCurWeiboToken() { return token; }
	public String getCurWeiboSecret() { return secret; }
	public HttpClient getHttpClient() { return http; }

	/** The name/value pairs (a null value leaves its pair out) plus the access token, if any. */
	private PostParameter[] params(String... kv) {
		List<PostParameter> l = new ArrayList<PostParameter>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) l.add(new PostParameter(kv[i], kv[i + 1]));
		if (token != null) {
			l.add(new PostParameter("oauth_token", token));
			l.add(new PostParameter("oauth_token_secret", secret));
		}
		return l.toArray(new PostParameter[0]);
	}

	private Response get(String path, String... kv) throws WeiboException {
		StringBuilder q = new StringBuilder();
		try {
			for (PostParameter p : params(kv))
				q.append(q.length() == 0 ? "?" : "&").append(p.getName()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new WeiboException(e);
		}
		return http.get(base + path + q);
	}

	private Response post(String path, String... kv) throws WeiboException {
		return http.post(base + path, params(kv));
	}

	private static org.json.JSONObject obj(Response r) throws WeiboException {
		try {
			return new org.json.JSONObject(r.asString());
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	/** The items of a JSON array answer, each read by make. */
	static <T> List<T> list(String body, java.util.function.Function<org.json.JSONObject, T> make) throws WeiboException {
		try {
			org.json.JSONArray a = new org.json.JSONArray(body);
			List<T> l = new ArrayList<T>();
			for (int i = 0; i < a.length(); i++) l.add(make.apply(a.getJSONObject(i)));
			return l;
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	private static String[] paging(Paging p, String... kv) {
		String[] a = java.util.Arrays.copyOf(kv, kv.length + 8);
		String[] more = {"page", String.valueOf(p.getPage()), "count", String.valueOf(p.getCount()), "since_id", p.getSinceId(),
				"max_id", p.getMaxId()};
		System.arraycopy(more, 0, a, kv.length, 8);
		return a;
	}

	// sign-in

	public RequestToken getOAuthRequestToken() throws WeiboException {
		org.json.JSONObject o = obj(http.post(base + "oauth/request_token", new PostParameter[0]));
		return new RequestToken(this, o.optString("oauth_token"), o.optString("oauth_token_secret"), base + "oauth/authorize");
	}

	/** Exchanges an authorized request token (verifier may be null) and signs this client in with the new token. */
	public AccessToken getOAuthAccessToken(RequestToken rt, String verifier) throws WeiboException {
		token = null;
		return signIn(post("oauth/access_token", "oauth_token", rt.getToken(), "oauth_verifier", verifier));
	}

	/** Signs in with name and password; a wrong pair fails with status 401. */
	public AccessToken getXAuthAccessToken(String user, String password) throws WeiboException {
		token = null;
		return signIn(post("oauth/access_token", "x_auth_username", user, "x_auth_password", password, "x_auth_mode", "client_auth"));
	}

	private AccessToken signIn(Response r) throws WeiboException {
		AccessToken t = new AccessToken(r);
		setToken(t.getToken(), t.getTokenSecret());
		userId = t.getParameter("user_id");
		return t;
	}

	// users and profile

	public User verifyCredentials() throws WeiboException {
		return new User(obj(get("account/verify_credentials")));
	}

	public User showUser(String id) throws WeiboException {
		return new User(obj(get("users/show", "id", id)));
	}

	public User showUserForNickName(String nick) throws WeiboException {
		return new User(obj(get("users/show", "screen_name", nick)));
	}

	public User updateProfile(String name, String email, String url, String location, String description) throws WeiboException {
		return new User(obj(post("account/update_profile", "name", name, "email", email, "url", url, "location", location,
				"description", description)));
	}

	public boolean updateProfile(String name, String sex, String year, String month, String day, String countrycode,
			String provincecode, String citycode, String description) throws WeiboException {
		post("account/update_profile", "name", name, "sex", sex, "year", year, "month", month, "day", day, "countrycode",
				countrycode, "provincecode", provincecode, "citycode", citycode, "description", description);
		return true;
	}

	public User updateProfileImage(File image) throws WeiboException {
		return new User(obj(http.multPartURL("image", base + "account/update_profile_image", params(), image, true)));
	}

	public boolean updateProfileImageQQ(String path) throws WeiboException {
		return updateProfileImage(new File(path)) != null;
	}

	// friendships and blocks

	public User createFriendshipByUserid(String id) throws WeiboException {
		return new User(obj(post("friendships/create", "id", id)));
	}

	public User destroyFriendshipByUserid(String id) throws WeiboException {
		return new User(obj(post("friendships/destroy", "id", id)));
	}

	/** Whether a follows b. */
	public boolean existsFriendship(String a, String b) throws WeiboException {
		return obj(get("friendships/exists", "user_a", a, "user_b", b)).optBoolean("result");
	}

	/** The accounts uid follows, one page at a time. */
	public List<User> getFriendsStatusesMySelf(String uid, int page, String me) throws WeiboException {
		return User.list(get("statuses/friends", "id", uid, "page", String.valueOf(page)).asString());
	}

	public List<User> getFriendsStatuses(String userId, Paging paging) throws WeiboException {
		return User.list(get("statuses/friends", paging(paging, "id", userId)).asString());
	}

	public List<User> getFollowersStatuses(String userId, Paging paging) throws WeiboException {
		return User.list(get("statuses/followers", paging(paging, "id", userId)).asString());
	}

	public User createBlock(String id) throws WeiboException {
		return new User(obj(post("blocks/create", "id", id)).optJSONObject("user"));
	}

	/** The service's answer text, which holds "ok" on success. */
	public String createBlockQQ(String id) throws WeiboException {
		return post("blocks/create", "id", id).asString();
	}

	public User destroyBlock(String id) throws WeiboException {
		return new User(obj(post("blocks/destroy", "id", id)).optJSONObject("user"));
	}

	public boolean existsBlock(String id) throws WeiboException {
		return obj(get("blocks/exists", "id", id)).optBoolean("result");
	}

	// statuses, comments, messages

	public Status destroyStatus(String id) throws WeiboException {
		return new Status(obj(post("statuses/destroy", "id", id)));
	}

	public Status createFavorite(long id) throws WeiboException {
		return new Status(obj(post("favorites/create", "id", String.valueOf(id))));
	}

	public Status destroyFavorite(long id) throws WeiboException {
		return new Status(obj(post("favorites/destroy", "id", String.valueOf(id))));
	}

	/** Counts keyed by status id; ids is a comma-separated list. */
	public HashMap<String, Count> getCounts(String ids) throws WeiboException {
		try {
			org.json.JSONArray a = new org.json.JSONArray(get("statuses/counts", "ids", ids).asString());
			HashMap<String, Count> m = new HashMap<String, Count>();
			for (int i = 0; i < a.length(); i++) {
				Count c = new Count(a.getJSONObject(i));
				m.put(c.getId(), c);
			}
			return m;
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	public List<Status> getPublicTimeline() throws WeiboException {
		return Status.list(get("statuses/public_timeline").asString());
	}

	public List<Status> getPublicTimelineQQ() throws WeiboException {
		return getPublicTimeline();
	}

	/** The most reposted statuses. */
	public List<Status> getRepostDaily(String count) throws WeiboException {
		return Status.list(get("statuses/repost_daily", "count", count).asString());
	}

	public List<Status> getFriendsTimeline(Paging paging) throws WeiboException {
		return Status.list(get("statuses/home_timeline", paging(paging)).asString());
	}

	public List<Status> getMentions(Paging paging) throws WeiboException {
		return Status.list(get("statuses/mentions", paging(paging)).asString());
	}

	public List<Status> getUserTimeline(String userId, Paging paging) throws WeiboException {
		return Status.list(get("statuses/user_timeline", paging(paging, "id", userId)).asString());
	}

	public List<Status> search(Query query) throws WeiboException {
		return Status.list(get("statuses/search", "q", query.getQuery(), "page", String.valueOf(query.getPage())).asString());
	}

	public List<Comment> getCommentsToMe(Paging paging) throws WeiboException {
		return Comment.list(get("comments/to_me", paging(paging)).asString());
	}

	public List<Comment> getComments(String statusId, Paging paging) throws WeiboException {
		return Comment.list(get("comments/show", paging(paging, "id", statusId)).asString());
	}

	public List<DirectMessage> getDirectMessages(Paging paging) throws WeiboException {
		return DirectMessage.list(get("direct_messages", paging(paging)).asString(), false);
	}

	public List<DirectMessage> getSentDirectMessages(Paging paging) throws WeiboException {
		return DirectMessage.list(get("direct_messages/sent", paging(paging)).asString(), true);
	}

	// finding people

	public List<User> searchUser(Query query) throws WeiboException {
		return getTrendUsersQQ(query.getQuery(), query.getPage());
	}

	public List<User> getTrendUsersQQ(String query, int page) throws WeiboException {
		return User.list(get("users/search", "q", query, "page", String.valueOf(page)).asString());
	}

	/** The most followed accounts; the service keeps no categories, so category doesn't narrow them. */
	public List<User> getHotUsers(String category) throws WeiboException {
		return User.list(get("users/hot", "category", category).asString());
	}

	/** {"data":[{"name":..,"nick":..,"head":..}]} (data null if nobody): accounts I may know. */
	public String getQQKownPerson() throws Exception {
		return get("friendships/suggest").asString();
	}

	// places

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static List positions(Response r) throws WeiboException {
		try {
			org.json.JSONArray a = new org.json.JSONArray(r.asString());
			List l = new ArrayList();
			for (int i = 0; i < a.length(); i++) {
				org.json.JSONObject o = a.getJSONObject(i);
				cn.elvalia.weiboc.data.Position p = new cn.elvalia.weiboc.data.Position(o.getString("lon"), o.getString("lat"));
				p.setCity(o.getString("city"));
				l.add(p);
			}
			return l;
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	/** Known places near the point (in city, if given), nearest first, as the app's Position. */
	@SuppressWarnings("rawtypes")
	public List getNearByPostition(double longitude, double latitude, String city) throws WeiboException {
		return positions(get("location/nearby", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude), "city", city));
	}

	@SuppressWarnings("rawtypes")
	public List searchPostions(String keyword, double latitude, double longitude) throws WeiboException {
		return positions(get("location/search", "q", keyword, "lat", String.valueOf(latitude), "lon", String.valueOf(longitude)));
	}

	public Address getGeoAdress(double latitude, double longitude) throws WeiboException {
		return new Address(obj(get("location/address", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude))));
	}
}
