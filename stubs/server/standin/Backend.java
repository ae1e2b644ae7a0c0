// Stand-in for the vendor backend http://t.mblogctl.example/ (the *.aspx endpoints that control/ElvaliaMBlogControl calls).
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Backend implements HttpHandler {
	static final Charset GB = Charset.forName("GB2312");
	static final int PAGE = 20;

	/** An account bound to a device by set.aspx. */
	static class Bind {
		String blog, token, secret, uid, name;
	}

	private final Store store;
	private final Map<String, List<Bind>> devices = new HashMap<String, List<Bind>>(); // device key -> bound accounts
	private final Map<String, String> keyOf = new HashMap<String, String>(); // device identity -> key
	/** The server notice login.aspx hands out; the app shows msg once for each new noticeTime. */
	public String notice = "", noticeTime = "null";
	/** The latest release's version name; checkversion.aspx offers it to an app whose sw_ver differs. */
	public String release = "1.0";

	public Backend(Store store) {
		this.store = store;
	}

	public void setNotice(String msg) {
		notice = msg;
		noticeTime = String.valueOf(System.currentTimeMillis());
	}

	public void handle(HttpExchange ex) throws IOException {
		StandInServer.Req r = StandInServer.read(ex);
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").substring(1);
		int slash = path.lastIndexOf('/');
		String dir = slash < 0 ? "" : path.substring(0, slash), name = path.substring(slash + 1);
		Object ans;
		synchronized (store) {
			ans = route(dir, name, r.p, r.files);
		}
		int code = ans == null ? 404 : 200;
		if (ans == null) ans = fail(3, "no such endpoint: " + path);
		// the pages the callers read as gb2312 go out so, the rest as UTF-8
		boolean gb = dir.equals("portal") || name.equals("directmessage.aspx");
		StandInServer.send(ex, code, "application/json; charset=" + (gb ? "gb2312" : "UTF-8"),
				gb ? gb(ans.toString()) : ans.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object route(String dir, String name, Map<String, String> q, Map<String, byte[]> files) {
		if (dir.isEmpty() && "reg.aspx".equals(name)) return reg(q);
		if (dir.isEmpty() && "checkversion.aspx".equals(name))
			return release.equals(q.get("sw_ver")) ? fail(0, "up to date") : ok(release, "release " + release);
		List<Bind> d = devices.get(q.get("keys"));
		if (d == null) return fail(1, "unknown device key, register first");
		try {
			if (dir.equals("portal")) return portal(name, q);
			if (dir.isEmpty()) {
				switch (name) {
				case "login.aspx":
					return put(ok(null, ""), "msg", notice, "updt", noticeTime);
				case "set.aspx":
					return bind(d, q);
				case "delblog.aspx":
					return unbind(d, q);
				case "getconfig.aspx":
					return bindList(d);
				case "postphoto.aspx":
					return post(d, q.get("blog"), q, files.get("upload"));
				case "post.aspx":
					return post(d, q.get("blog"), q, null);
				case "repostall.aspx":
					return repostAll(d, q);
				case "GetSMSNum.aspx":
					return smsNumber(q.get("blog"));
				}
				return null;
			}
			switch (name) {
			case "status_post.aspx":
				return post(d, dir, q, null);
			case "status_forward.aspx":
				return forward(q, dir);
			case "status_reply.aspx":
				return reply(q, dir);
			case "directmessage.aspx":
			case "directmessage_new.aspx":
			case "directmessage_delete.aspx":
				return dm(name, q, dir);
			case "importaccount.aspx":
				return importAccount(dir, q);
			case "sendregrequest.aspx":
				return "wangyi".equals(dir) ? wangyiRequest(q) : null;
			}
			return null;
		} catch (IllegalArgumentException e) { // an unknown service
			return fail(3, e.getMessage());
		}
	}

	// ---- device keys and bindings

	private JSONObject reg(Map<String, String> q) {
		String id = q.get("imei") + "|" + q.get("imsi") + "|" + q.get("udid") + "|" + q.get("model");
		String key = keyOf.get(id);
		if (key == null) {
			key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			devices.put(key, new ArrayList<Bind>());
			keyOf.put(id, key);
		}
		return ok(key, "registered");
	}

	private JSONObject bind(List<Bind> d, Map<String, String> q) {
		String blog = q.get("blog");
		Store.Account a = account(q, blog);
		if (a == null) return fail(2, "wrong token for " + blog);
		Bind b = find(d, blog, q.get("u"));
		if (b == null) {
			// one binding per account: a new token replaces the old one
			for (Iterator<Bind> i = d.iterator(); i.hasNext();) {
				Bind x = i.next();
				if (x.blog.equals(blog) && a == store.byToken(x.token, x.secret)) i.remove();
			}
			b = new Bind();
			d.add(b);
		}
		b.blog = blog;
		b.token = q.get("u");
		b.secret = q.get("p");
		b.uid = empty(q.get("itemid")) ? a.id : q.get("itemid");
		String sn = text(q.get("screenname"));
		b.name = empty(sn) ? a.screenName : sn;
		return ok(b.uid, "bound " + blog + " account " + b.name);
	}

	private JSONObject unbind(List<Bind> d, Map<String, String> q) {
		Bind b = find(d, q.get("blog"), q.get("u"));
		if (b == null || !b.secret.equals(q.get("p"))) return fail(2, "no such bound account");
		d.remove(b);
		return ok(b.uid, "unbound " + b.blog + " account " + b.name);
	}

	private static Bind find(List<Bind> d, String blog, String token) {
		for (Bind b : d) if (b.blog.equals(blog) && b.token.equals(token)) return b;
		return null;
	}

	private JSONArray bindList(List<Bind> d) {
		JSONArray a = new JSONArray();
		for (Bind b : d)
			a.put(put(new JSONObject(), "Token", b.token, "TokenSecret", b.secret, "UserID", b.uid, "UserName", b.name, "Blog", b.blog));
		return a;
	}

	// ---- posting

	/** The account holding token u / secret p, if it belongs to service blog. */
	private Store.Account account(Map<String, String> q, String blog) {
		Store.Account a = store.byToken(q.get("u"), q.get("p"));
		return a != null && a.service.equals(blog) ? a : null;
	}

	/**
	 * The accounts a post to blog goes to: a single service takes the u/p account; "public" or a comma list
	 * ("qq,sohu,sina", "qq,") takes every account of those services bound to the device, plus the u/p account.
	 */
	private List<Store.Account> targets(List<Bind> d, String blog, Map<String, String> q) {
		List<Store.Account> l = new ArrayList<Store.Account>();
		if (blog == null) return l;
		if (!blog.equals("public") && !blog.contains(",")) {
			Store.Account a = account(q, blog);
			if (a != null) l.add(a);
			return l;
		}
		List<String> list = blog.equals("public") ? Arrays.asList(Store.SERVICES) : Arrays.asList(blog.split(","));
		Store.Account me = store.byToken(q.get("u"), q.get("p"));
		if (me != null && list.contains(me.service)) l.add(me);
		for (Bind b : d) {
			Store.Account a = store.byToken(b.token, b.secret);
			if (a != null && list.contains(a.service) && !l.contains(a)) l.add(a);
		}
		return l;
	}

	private JSONObject post(List<Bind> d, String blog, Map<String, String> q, byte[] picture) {
		String text = text(q.get("data"));
		List<Store.Account> to = targets(d, blog, q);
		if (to.isEmpty()) return fail(2, "wrong token or no bound account for " + blog);
		if (empty(text) && picture == null) return fail(3, "empty status");
		List<String> ids = new ArrayList<String>(), names = new ArrayList<String>();
		for (Store.Account a : to) {
			String pic = picture == null ? null : store.savePicture(a.service, picture);
			ids.add(store.post(a, text, pic).id);
			names.add(a.service);
		}
		return ok(join(ids), "sent to " + join(names));
	}

	/** Forward of status itemid; comment "0" = repost and comment, "1" = comment only, "2" = repost only. */
	private JSONObject forward(Map<String, String> q, String blog) {
		Store.Account a = account(q, blog);
		if (a == null) return fail(2, "wrong token for " + blog);
		String id = q.get("itemid"), text = text(q.get("data")), mode = q.get("comment");
		if (store.status(blog, id) == null) return fail(3, "no such status " + id);
		String done = "";
		if (!"1".equals(mode)) done = "reposted " + store.repost(a, id, text).id;
		if (!"2".equals(mode) && !empty(text)) done += (done.isEmpty() ? "" : ", ") + "commented " + store.comment(a, id, text, null).id;
		return done.isEmpty() ? fail(3, "empty comment") : ok(id, done);
	}

	/** Comment on status itemid (or on the status of comment itemid), as a reply to comment cid if given. */
	private JSONObject reply(Map<String, String> q, String blog) {
		Store.Account a = account(q, blog);
		if (a == null) return fail(2, "wrong token for " + blog);
		String id = q.get("itemid"), cid = q.get("cid"), text = text(q.get("data"));
		if (store.status(blog, id) == null)
			for (Store.Comment c : store.service(blog).comments)
				if (c.id.equals(id)) {
					cid = id;
					id = c.status.id;
				}
		if (empty(text)) return fail(3, "empty comment");
		Store.Comment c = store.comment(a, id, text, cid);
		return c == null ? fail(3, "no such status " + id) : ok(c.id, "commented");
	}

	/** Cross-site repost: status id of blog is reposted there, and the text is posted on the other services of bloglist. */
	private JSONObject repostAll(List<Bind> d, Map<String, String> q) {
		String blog = q.get("blog"), id = q.get("id"), text = text(q.get("data")), own = text(q.get("origintxt"));
		if (account(q, blog) == null) return fail(2, "wrong token for " + blog);
		if (store.status(blog, id) == null) return fail(3, "no such status " + id);
		List<Store.Account> to = targets(d, q.get("bloglist"), q);
		if (to.isEmpty()) return fail(2, "no bound account for " + q.get("bloglist"));
		List<String> ids = new ArrayList<String>(), names = new ArrayList<String>();
		for (Store.Account a : to) {
			ids.add(a.service.equals(blog) ? store.repost(a, id, own).id : store.post(a, text, null).id);
			names.add(a.service);
		}
		return ok(join(ids), "sent to " + join(names));
	}

	private Object dm(String name, Map<String, String> q, String blog) {
		Store.Account a = account(q, blog);
		if (a == null) return fail(2, "wrong token for " + blog);
		List<Store.Dm> all = store.service(blog).dms;
		if (name.equals("directmessage_new.aspx")) {
			String text = text(q.get("data"));
			if (empty(text)) return fail(3, "empty message");
			Store.Dm m = store.sendDm(a, q.get("itemid"), text);
			return m == null ? fail(3, "no such user " + q.get("itemid")) : ok(m.id, "sent");
		}
		if (name.equals("directmessage_delete.aspx")) {
			for (Store.Dm m : all)
				if (m.id.equals(q.get("itemid")) && (m.sender == a || m.recipient == a)) {
					all.remove(m);
					return ok(m.id, "deleted");
				}
			return fail(3, "no such message");
		}
		List<Store.Dm> in = new ArrayList<Store.Dm>();
		for (Store.Dm m : all) if (m.recipient == a) in.add(0, m);
		JSONArray r = new JSONArray();
		for (Store.Dm m : page(in, q)) r.put(store.dmJson(m));
		return r;
	}

	// ---- portal pages, computed from the service's statuses

	private Object portal(String name, Map<String, String> q) {
		String blog = q.get("blog");
		store.service(blog);
		if (name.equals("portal_6_1.aspx")) { // news: the verified accounts' statuses
			List<Store.Status> l = new ArrayList<Store.Status>();
			for (Store.Status s : store.publicTimeline(blog)) if (s.user.verified) l.add(s);
			return statuses(l, q);
		}
		if (name.startsWith("users_suggestion_")) return store.usersJson(page(store.stars(blog), q), null);
		if (name.startsWith("hot_trend_")) {
			List<String> t = page(store.hotTopics(blog), q);
			return t.isEmpty() ? fail(3, "no topics yet") : store.trendsJson(t);
		}
		if (name.startsWith("hot_status_")) return statuses(store.topicStatuses(blog, text(q.get("trend"))), q);
		if (name.startsWith("top_retweet_")) return statuses(store.topReposts(blog), q);
		if (name.startsWith("public_timeline_")) return statuses(store.publicTimeline(blog), q);
		if (name.startsWith("user_timeline_")) {
			Store.Account a = store.account(blog, q.get("itemid"));
			return a == null ? fail(3, "no such user " + q.get("itemid")) : statuses(store.userTimeline(a), q);
		}
		return null;
	}

	private JSONArray statuses(List<Store.Status> l, Map<String, String> q) {
		return store.statusesJson(page(l, q), null);
	}

	private static <T> List<T> page(List<T> l, Map<String, String> q) {
		int p = 1;
		try {
			p = Math.max(1, Integer.parseInt(q.get("page")));
		} catch (NumberFormatException e) {
		}
		return l.subList(Math.min(l.size(), (p - 1) * PAGE), Math.min(l.size(), p * PAGE));
	}

	// ---- SMS registration (plain stand-in)

	private JSONObject smsNumber(String blog) {
		int i = Arrays.asList(Store.SERVICES).indexOf(blog);
		return i < 0 ? fail(3, "unknown blog " + blog) : ok("1069009" + (i + 1), "");
	}

	private JSONObject importAccount(String blog, Map<String, String> q) {
		String phone = q.get("u"), pw = q.get("p");
		if (empty(phone) || empty(pw)) return fail(3, "phone and password needed");
		Store.Account a = store.register(blog, phone, pw);
		if (a == null) return fail(4, phone + " is already registered on " + blog);
		return ok(a.id, "registered " + phone + " on " + blog);
	}

	private JSONObject wangyiRequest(Map<String, String> q) {
		String phone = q.get("mobile");
		if (empty(phone)) return fail(3, "phone number needed");
		if (store.account("wangyi", phone) != null) return fail(4, phone + " is already registered on wangyi");
		return ok(phone, "code sent to " + phone);
	}

	// ---- wire helpers

	static JSONObject ok(Object obj, String msg) {
		return put(new JSONObject(), "ResultBoolean", true, "ResultObj", obj == null ? "" : obj, "ResultCode", 0, "ResultMsg", msg);
	}

	static JSONObject fail(int code, String msg) {
		return put(new JSONObject(), "ResultBoolean", false, "ResultObj", "", "ResultCode", code, "ResultMsg", msg);
	}

	static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String join(List<String> l) {
		return String.join(",", l);
	}

	/** A text parameter: Base64 of the GB2312 bytes. */
	static String text(String b64) {
		return b64 == null ? null : new String(Base64.getMimeDecoder().decode(b64), GB);
	}

	/** GB2312 bytes of a JSON text; characters outside GB2312 become \\u escapes (they only occur in strings). */
	static byte[] gb(String json) {
		CharsetEncoder enc = GB.newEncoder();
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (enc.canEncode(c)) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString().getBytes(GB);
	}
}
