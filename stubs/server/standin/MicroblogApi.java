// Stand-in for the four microblog services' API (<blog>.mblog.example) that the stand-in SDK bravelio.Weibo calls: sign-in, users, statuses, comments, messages.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.StandInServer.Req;
import standin.Store.Account;
import standin.Store.Comment;
import standin.Store.Dm;
import standin.Store.Item;
import standin.Store.Place;
import standin.Store.Status;
import standin.Store.Token;

public class MicroblogApi implements HttpHandler {
	private final Store store;

	public MicroblogApi(Store store) {
		this.store = store;
	}

	/** An answer other than 200, with its message. */
	static class Fail extends Exception {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String blog = (host == null ? ex.getRequestURI().getHost() : host).replaceAll("\\.mblog\\.example.*", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		Req r = StandInServer.read(ex);
		try {
			if (path.startsWith("/avatar/")) {
				StandInServer.send(ex, 200, "image/png", avatar(path.split("/")[2]));
			} else if (path.startsWith("/pic/")) {
				byte[] b = store.pictures.get(path.substring(5).replaceAll("\\..*", ""));
				if (b == null) throw new Fail(404, "no such picture");
				StandInServer.send(ex, 200, "image/jpeg", b);
			} else if (path.equals("/oauth/authorize")) {
				authorize(ex, blog, r);
			} else {
				Object o;
				synchronized (store) {
					o = api(blog, path, r);
				}
				StandInServer.json(ex, 200, o, "UTF-8");
			}
		} catch (Fail f) {
			StandInServer.json(ex, f.code, "{\"error\":" + JSONObject.quote(f.getMessage()) + "}", "UTF-8");
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	/** A plain PNG in a colour taken from the account id. */
	static byte[] avatar(String id) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(id.hashCode() | 0x404040).getRGB();
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** GET: a form for the account's name and password; POST: checks them and returns to the app's callback. */
	private void authorize(HttpExchange ex, String blog, Req r) throws IOException {
		Token t = store.tokens.get(r.get("oauth_token"));
		String cb = r.get("oauth_callback") != null ? r.get("oauth_callback") : t == null ? null : t.callback;
		String msg = "";
		if (t != null && "POST".equals(ex.getRequestMethod())) {
			Account a = store.account(blog, r.get("name"));
			if (a != null && a.password.equals(r.get("password"))) {
				t.account = a;
				t.verifier = String.valueOf(100000 + new java.util.Random().nextInt(900000));
				String to = (cb == null ? "oob" : cb) + (cb != null && cb.contains("?") ? "&" : "?") + "oauth_token=" + t.token
						+ "&oauth_verifier=" + t.verifier;
				ex.getResponseHeaders().set("Location", to);
				StandInServer.send(ex, 302, "text/plain", new byte[0]);
				return;
			}
			msg = "<p>Wrong name or password</p>";
		}
		if (t == null) msg = "<p>Unknown request token</p>";
		String page = "<html><body><form method='post' action='/oauth/authorize'>" + msg
				+ "<input type='hidden' name='oauth_token' value='" + (t == null ? "" : t.token) + "'>"
				+ "<input type='hidden' name='oauth_callback' value='" + (cb == null ? "" : cb.replace("'", "&#39;")) + "'>"
				+ "Account <input name='name'> Password <input type='password' name='password'>"
				+ "<input type='submit' value='Sign in'></form></body></html>";
		StandInServer.send(ex, t == null ? 400 : 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private Object api(String blog, String path, Req r) throws Fail, org.json.JSONException {
		store.service(blog);
		Account me = store.byToken(r.get("oauth_token"), r.get("oauth_token_secret"));
		if (me != null && !me.service.equals(blog)) me = null;
		switch (path) {
		case "/oauth/request_token": {
			Token t = store.newToken(blog, null, false);
			t.callback = r.get("oauth_callback");
			return new JSONObject().put("oauth_token", t.token).put("oauth_token_secret", t.secret);
		}
		case "/oauth/access_token": {
			Account a;
			if (r.get("x_auth_username") != null) {
				a = store.account(blog, r.get("x_auth_username"));
				if (a == null || !a.password.equals(r.get("x_auth_password"))) throw new Fail(401, "wrong name or password");
			} else {
				Token t = store.tokens.get(r.get("oauth_token"));
				if (t == null || t.access || t.account == null) throw new Fail(401, "request token not authorized");
				if (r.get("oauth_verifier") != null && !r.get("oauth_verifier").equals(t.verifier)) throw new Fail(401, "wrong verifier");
				store.tokens.remove(t.token);
				a = t.account;
			}
			Token t = store.newToken(blog, a, true);
			return new JSONObject().put("oauth_token", t.token).put("oauth_token_secret", t.secret).put("user_id", a.id)
					.put("name", a.name).put("screen_name", a.screenName);
		}
		case "/account/verify_credentials":
			return store.userJson(need(me), me);
		case "/users/show": {
			Account a = store.account(blog, r.get("id") != null ? r.get("id") : r.get("screen_name"));
			return store.userJson(found(a), me);
		}
		case "/account/update_profile": {
			need(me);
			if (r.get("name") != null) me.screenName = r.get("name");
			if (r.get("description") != null) me.description = r.get("description");
			if (r.get("location") != null) me.location = r.get("location");
			if (r.get("sex") != null) me.gender = r.get("sex");
			for (String k : new String[] {"year", "month", "day", "countrycode", "provincecode", "citycode"})
				if (r.get(k) != null) me.extra.put(k, r.get(k));
			return store.userJson(me, me);
		}
		case "/account/update_profile_image": {
			byte[] img = r.files.get("image");
			if (img == null || img.length == 0) throw new Fail(400, "no image");
			need(me).avatar = store.savePicture(blog, img);
			return store.userJson(me, me);
		}
		case "/friendships/create":
		case "/friendships/destroy": {
			Account a = found(store.account(blog, r.get("id")));
			if (path.endsWith("create")) need(me).friends.add(a.id);
			else if (!need(me).friends.remove(a.id)) throw new Fail(403, "not following");
			return store.userJson(a, me);
		}
		case "/friendships/exists": {
			Account a = found(store.account(blog, r.get("user_a"))), b = found(store.account(blog, r.get("user_b")));
			return new JSONObject().put("result", a.friends.contains(b.id));
		}
		case "/blocks/create":
		case "/blocks/destroy": {
			Account a = found(store.account(blog, r.get("id")));
			if (path.endsWith("create")) {
				need(me).blocks.add(a.id);
				// as the services do, a block drops the follow both ways
				me.friends.remove(a.id);
				a.friends.remove(me.id);
			} else need(me).blocks.remove(a.id);
			return new JSONObject().put("msg", "ok").put("user", store.userJson(a, me));
		}
		case "/blocks/exists":
			return new JSONObject().put("result", need(me).blocks.contains(found(store.account(blog, r.get("id"))).id));
		case "/statuses/friends":
		case "/statuses/followers": {
			Account a = found(store.account(blog, r.get("id")));
			return store.usersJson(page(path.endsWith("friends") ? store.friends(a) : store.followers(a), r), me);
		}
		case "/users/search": {
			List<Account> l = new ArrayList<Account>();
			String q = String.valueOf(r.get("q"));
			for (Account a : store.service(blog).accounts.values())
				if (a.name.contains(q) || a.screenName.contains(q)) l.add(a);
			return store.usersJson(page(l, r), me);
		}
		case "/users/hot":
			return store.usersJson(page(store.stars(blog), r), me);
		case "/friendships/suggest": {
			// people followed by the accounts I follow (or else the most followed), that I don't follow yet
			JSONArray a = new JSONArray();
			java.util.Set<Account> l = new java.util.LinkedHashSet<Account>();
			for (Account f : store.friends(need(me))) l.addAll(store.friends(f));
			l.addAll(store.stars(blog));
			for (Account x : l)
				if (x != me && !me.friends.contains(x.id) && a.length() < 20)
					a.put(new JSONObject().put("name", x.name).put("nick", x.screenName).put("head", x.avatar));
			return new JSONObject().put("data", a.length() == 0 ? JSONObject.NULL : a);
		}
		case "/statuses/destroy": {
			Status s = found(store.status(blog, r.get("id")));
			if (s.user != need(me)) throw new Fail(403, "not your status");
			JSONObject o = store.statusJson(s, me);
			store.deleteStatus(s);
			return o;
		}
		case "/favorites/create":
		case "/favorites/destroy": {
			Status s = found(store.status(blog, r.get("id")));
			if (path.endsWith("create")) need(me).favourites.add(s.id);
			else need(me).favourites.remove(s.id);
			return store.statusJson(s, me);
		}
		case "/statuses/counts": {
			JSONArray a = new JSONArray();
			for (String id : String.valueOf(r.get("ids")).split(",")) {
				Status s = store.status(blog, id.trim());
				if (s != null) a.put(new JSONObject().put("id", s.id).put("comments", store.comments(s)).put("rt", store.reposts(s)));
			}
			return a;
		}
		case "/statuses/public_timeline":
			return store.statusesJson(page(store.publicTimeline(blog), r), me);
		case "/statuses/repost_daily":
			return store.statusesJson(page(store.topReposts(blog), r), me);
		case "/statuses/home_timeline": {
			List<Status> l = new ArrayList<Status>();
			for (Status s : store.publicTimeline(blog))
				if ((s.user == need(me) || me.friends.contains(s.user.id)) && !me.blocks.contains(s.user.id)) l.add(s);
			return store.statusesJson(page(l, r), me);
		}
		case "/statuses/user_timeline":
			return store.statusesJson(page(store.userTimeline(found(store.account(blog, r.get("id")))), r), me);
		case "/statuses/mentions": {
			List<Status> l = new ArrayList<Status>();
			for (Status s : store.publicTimeline(blog))
				if (s.text.contains("@" + need(me).name) || s.text.contains("@" + me.screenName)) l.add(s);
			return store.statusesJson(page(l, r), me);
		}
		case "/statuses/search": {
			List<Status> l = new ArrayList<Status>();
			for (Status s : store.publicTimeline(blog)) if (s.text.contains(String.valueOf(r.get("q")))) l.add(s);
			return store.statusesJson(page(l, r), me);
		}
		case "/comments/show":
		case "/comments/to_me": {
			List<Comment> l = new ArrayList<Comment>();
			for (Comment c : store.service(blog).comments)
				if (path.endsWith("show") ? c.status.id.equals(r.get("id"))
						: c.user != need(me) && (c.status.user == me || c.replyTo != null && c.replyTo.user == me)) l.add(c);
			Collections.reverse(l);
			JSONArray a = new JSONArray();
			for (Comment c : page(l, r)) a.put(store.commentJson(c, me));
			return a;
		}
		case "/direct_messages":
		case "/direct_messages/sent": {
			List<Dm> l = new ArrayList<Dm>();
			for (Dm d : store.service(blog).dms) if ((path.endsWith("sent") ? d.sender : d.recipient) == need(me)) l.add(d);
			Collections.reverse(l);
			JSONArray a = new JSONArray();
			for (Dm d : page(l, r)) a.put(store.dmJson(d));
			return a;
		}
		case "/location/nearby":
		case "/location/search":
		case "/location/address": {
			final double lat = Double.parseDouble(r.get("lat")), lon = Double.parseDouble(r.get("lon"));
			List<Place> l = new ArrayList<Place>();
			for (Place p : store.places)
				if ((r.get("q") == null || p.name.contains(r.get("q")) || p.address.contains(r.get("q")))
						&& (r.get("city") == null || r.get("city").isEmpty() || p.city.equals(r.get("city")))) l.add(p);
			Collections.sort(l, (a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon)));
			JSONArray a = new JSONArray();
			for (Place p : l) a.put(new JSONObject().put("name", p.name).put("city", p.city).put("address", p.address)
					.put("lat", p.lat).put("lon", p.lon));
			if (path.endsWith("address")) return a.length() == 0 ? new JSONObject() : a.getJSONObject(0);
			return a;
		}
		}
		throw new Fail(404, "no such method " + path);
	}

	private static double dist(Place p, double lat, double lon) {
		return (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
	}

	private static Account need(Account me) throws Fail {
		if (me == null) throw new Fail(401, "not signed in");
		return me;
	}

	private static <T> T found(T x) throws Fail {
		if (x == null) throw new Fail(404, "not found");
		return x;
	}

	/** One page (page, count) of a newest-first list, after since_id (newer than) and max_id (not newer than). */
	private static <T> List<T> page(List<T> l, Req r) {
		int page = Math.max(1, num(r.get("page"), 1)), count = Math.max(1, num(r.get("count"), 20));
		List<T> out = new ArrayList<T>();
		long since = num(r.get("since_id"), 0), max = num(r.get("max_id"), 0);
		int skip = (page - 1) * count;
		for (T x : l) {
			if (x instanceof Item) {
				long id = Long.parseLong(((Item) x).id);
				if (since != 0 && id <= since || max != 0 && id > max) continue;
			}
			if (skip-- > 0) continue;
			if (out.size() < count) out.add(x);
		}
		return out;
	}

	private static int num(String s, int dflt) {
		try {
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
