// Stand-in for the data of the four microblog services and the vendor backend: in-memory state shared by the stand-in server's handlers.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public static final String[] SERVICES = {"sina", "qq", "sohu", "wangyi"};
	static final Pattern TOPIC = Pattern.compile("#([^#\\s]+)#");
	static final Pattern MENTION = Pattern.compile("@([\\w\\u4e00-\\u9fa5-]+)");

	public static class Account {
		public final String service;
		public String id, name, screenName, password, phone, gender = "m", location = "", description = "", avatar;
		public boolean verified;
		public long created = System.currentTimeMillis();
		/** qq profile fields: year, month, day, countrycode, provincecode, citycode */
		public final Map<String, String> extra = new HashMap<String, String>();
		public final Set<String> friends = new LinkedHashSet<String>(), blocks = new LinkedHashSet<String>(),
				favourites = new LinkedHashSet<String>();
		Account(String service) { this.service = service; }
	}

	/** A status, comment or direct message: numeric id (in order of creation) and time. */
	public static class Item {
		public String id;
		public long created = System.currentTimeMillis();
	}

	public static class Status extends Item {
		public String text, picture, source = "weiboc";
		public Account user;
		public Status retweeted;
	}

	public static class Comment extends Item {
		public String text;
		public Account user;
		public Status status;
		public Comment replyTo;
	}

	public static class Dm extends Item {
		public String text;
		public Account sender, recipient;
	}

	/** An OAuth token: a request token until {@code access} is set; account is set once authorized. */
	public static class Token {
		public String service, token, secret, verifier, callback;
		public Account account;
		public boolean access;
	}

	public static class Place {
		public String name, city, address;
		public double lat, lon;
	}

	public static class Service {
		public final String name;
		public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
		public final List<Status> statuses = new ArrayList<Status>();
		public final List<Comment> comments = new ArrayList<Comment>();
		public final List<Dm> dms = new ArrayList<Dm>();
		Service(String name) { this.name = name; }
	}

	public final Map<String, Service> services = new LinkedHashMap<String, Service>();
	public final Map<String, Token> tokens = new java.util.concurrent.ConcurrentHashMap<String, Token>();
	public final Map<String, byte[]> pictures = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
	public final List<Place> places = new ArrayList<Place>();
	private long seq = 100000;

	public Store() {
		for (String s : SERVICES) services.put(s, new Service(s));
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			if (in != null) seed(new JSONObject(new String(readAll(in), "UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException("bad seed.json", e);
		}
	}

	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	private void seed(JSONObject seed) throws Exception {
		for (String s : SERVICES) {
			JSONObject o = seed.optJSONObject(s);
			if (o == null) continue;
			JSONArray a = o.optJSONArray("accounts");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject u = a.getJSONObject(i);
				Account acc = newAccount(s, u.optString("id", null), u.getString("name"), u.getString("password"));
				acc.screenName = u.optString("screen_name", acc.name);
				acc.phone = u.optString("phone", null);
				acc.gender = u.optString("gender", "m");
				acc.location = u.optString("location", "");
				acc.description = u.optString("description", "");
				acc.verified = u.optBoolean("verified");
			}
			JSONArray f = o.optJSONArray("follows");
			for (int i = 0; f != null && i < f.length(); i++)
				account(s, f.getJSONArray(i).getString(0)).friends.add(account(s, f.getJSONArray(i).getString(1)).id);
			JSONArray st = o.optJSONArray("statuses");
			long t = System.currentTimeMillis() - 60000L * (st == null ? 0 : st.length());
			for (int i = 0; st != null && i < st.length(); i++) {
				JSONObject j = st.getJSONObject(i);
				Account by = account(s, j.getString("by"));
				Status x = j.has("repost") ? repost(by, services.get(s).statuses.get(j.getInt("repost")).id, j.getString("text"))
						: post(by, j.getString("text"), null);
				x.created = t + 60000L * i;
			}
		}
		JSONArray p = seed.optJSONArray("places");
		for (int i = 0; p != null && i < p.length(); i++) {
			JSONObject j = p.getJSONObject(i);
			Place pl = new Place();
			pl.name = j.getString("name");
			pl.city = j.getString("city");
			pl.address = j.getString("address");
			pl.lat = j.getDouble("lat");
			pl.lon = j.getDouble("lon");
			places.add(pl);
		}
	}

	private String nextId() { return String.valueOf(++seq); }

	public synchronized Service service(String name) {
		Service s = services.get(name);
		if (s == null) throw new IllegalArgumentException("unknown service " + name);
		return s;
	}

	private Account newAccount(String service, String id, String name, String password) {
		Account a = new Account(service);
		// qq accounts are known by their name
		a.id = id != null ? id : "qq".equals(service) ? name : nextId();
		a.name = name;
		a.screenName = name;
		a.password = password;
		a.avatar = "http://" + service + ".mblog.example/avatar/" + a.id;
		services.get(service).accounts.put(a.id, a);
		return a;
	}

	/** The account with this id, else with this name, screen name or phone; null if none. */
	public synchronized Account account(String service, String key) {
		Service s = service(service);
		if (key == null) return null;
		Account a = s.accounts.get(key);
		if (a != null) return a;
		for (Account x : s.accounts.values())
			if (key.equals(x.name) || key.equals(x.screenName) || key.equals(x.phone)) return x;
		return null;
	}

	/** The account holding this access token and secret (any service), or null. */
	public synchronized Account byToken(String token, String secret) {
		Token t = token == null ? null : tokens.get(token);
		return t != null && t.access && t.secret.equals(secret) ? t.account : null;
	}

	public synchronized Token newToken(String service, Account a, boolean access) {
		Token t = new Token();
		t.service = service;
		t.account = a;
		t.access = access;
		t.token = UUID.randomUUID().toString().replace("-", "");
		t.secret = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t.token, t);
		return t;
	}

	/** Registers an account signed in by phone and password, or returns null if the phone is taken. */
	public synchronized Account register(String service, String phone, String password) {
		if (account(service, phone) != null) return null;
		Account a = newAccount(service, null, phone, password);
		a.phone = phone;
		return a;
	}

	public synchronized Status post(Account a, String text, String picture) {
		Status s = new Status();
		s.id = nextId();
		s.text = text;
		s.picture = picture;
		s.user = a;
		service(a.service).statuses.add(s);
		return s;
	}

	/** Reposts status id (its original if it is itself a repost); null if there is no such status. */
	public synchronized Status repost(Account a, String id, String text) {
		Status o = status(a.service, id);
		if (o == null) return null;
		Status s = post(a, text, null);
		s.retweeted = o.retweeted != null ? o.retweeted : o;
		return s;
	}

	/** Comments on status id, optionally as a reply to comment replyTo; null if there is no such status. */
	public synchronized Comment comment(Account a, String id, String text, String replyTo) {
		Status o = status(a.service, id);
		if (o == null) return null;
		Comment c = new Comment();
		c.id = nextId();
		c.text = text;
		c.user = a;
		c.status = o;
		for (Comment x : service(a.service).comments) if (x.id.equals(replyTo)) c.replyTo = x;
		service(a.service).comments.add(c);
		return c;
	}

	/** Sends a direct message; null if the recipient is unknown. */
	public synchronized Dm sendDm(Account from, String to, String text) {
		Account r = account(from.service, to);
		if (r == null) return null;
		Dm d = new Dm();
		d.id = nextId();
		d.text = text;
		d.sender = from;
		d.recipient = r;
		service(from.service).dms.add(d);
		return d;
	}

	public synchronized Status status(String service, String id) {
		for (Status s : service(service).statuses) if (s.id.equals(id)) return s;
		return null;
	}

	public synchronized boolean deleteStatus(Status s) {
		return service(s.user.service).statuses.remove(s);
	}

	/** All statuses of a service, newest first. */
	public synchronized List<Status> publicTimeline(String service) {
		List<Status> l = new ArrayList<Status>(service(service).statuses);
		Collections.reverse(l);
		return l;
	}

	public synchronized List<Status> userTimeline(Account a) {
		List<Status> l = new ArrayList<Status>();
		for (Status s : publicTimeline(a.service)) if (s.user == a) l.add(s);
		return l;
	}

	/** Statuses whose text (or retweeted text) holds #topic#, newest first. */
	public synchronized List<Status> topicStatuses(String service, String topic) {
		List<Status> l = new ArrayList<Status>();
		for (Status s : publicTimeline(service))
			if (topics(s.text).contains(topic) || s.retweeted != null && topics(s.retweeted.text).contains(topic)) l.add(s);
		return l;
	}

	static List<String> topics(String text) {
		List<String> l = new ArrayList<String>();
		for (Matcher m = TOPIC.matcher(text == null ? "" : text); m.find();) l.add(m.group(1));
		return l;
	}

	/** Topic names found in the statuses, most used first. */
	public synchronized List<String> hotTopics(String service) {
		final Map<String, Integer> n = new LinkedHashMap<String, Integer>();
		for (Status s : publicTimeline(service))
			for (String t : new LinkedHashSet<String>(topics(s.text))) n.put(t, n.containsKey(t) ? n.get(t) + 1 : 1);
		List<String> l = new ArrayList<String>(n.keySet());
		Collections.sort(l, (a, b) -> n.get(b) - n.get(a));
		return l;
	}

	public synchronized int reposts(Status s) {
		int n = 0;
		for (Status x : service(s.user.service).statuses) if (x.retweeted == s) n++;
		return n;
	}

	public synchronized int comments(Status s) {
		int n = 0;
		for (Comment c : service(s.user.service).comments) if (c.status == s) n++;
		return n;
	}

	/** Original statuses that were reposted, most reposted first. */
	public synchronized List<Status> topReposts(String service) {
		List<Status> l = new ArrayList<Status>();
		for (Status s : publicTimeline(service)) if (reposts(s) > 0) l.add(s);
		Collections.sort(l, (a, b) -> reposts(b) - reposts(a));
		return l;
	}

	public synchronized List<Account> followers(Account a) {
		List<Account> l = new ArrayList<Account>();
		for (Account x : service(a.service).accounts.values()) if (x.friends.contains(a.id)) l.add(x);
		return l;
	}

	public synchronized List<Account> friends(Account a) {
		List<Account> l = new ArrayList<Account>();
		for (String id : a.friends) if (account(a.service, id) != null) l.add(account(a.service, id));
		return l;
	}

	/** Accounts by follower count, most followed first. */
	public synchronized List<Account> stars(String service) {
		List<Account> l = new ArrayList<Account>(service(service).accounts.values());
		Collections.sort(l, (a, b) -> followers(b).size() - followers(a).size());
		return l;
	}

	/** Stores an uploaded picture and returns the URL the server serves it at. */
	public synchronized String savePicture(String service, byte[] data) {
		String id = nextId();
		pictures.put(id, data);
		return "http://" + service + ".mblog.example/pic/" + id + (new String(data, 0, Math.min(3, data.length)).equals("GIF") ? ".gif" : ".jpg");
	}

	// JSON in the one format the SDK's construct* methods read; times are epoch milliseconds.

	public synchronized JSONObject userJson(Account a, Account viewer) {
		JSONObject o = new JSONObject();
		try {
			boolean wy = "wangyi".equals(a.service); // wangyi clients read the nick from "name"
			o.put("id", a.id).put("name", wy ? a.screenName : a.name).put("screen_name", wy ? a.name : a.screenName)
					.put("gender", a.gender).put("location", a.location).put("description", a.description)
					.put("profile_image_url", a.avatar).put("verified", a.verified).put("created_at", a.created)
					.put("followers_count", followers(a).size()).put("friends_count", a.friends.size())
					.put("statuses_count", userTimeline(a).size()).put("favourites_count", a.favourites.size())
					.put("following", viewer != null && viewer.friends.contains(a.id));
			List<Status> l = userTimeline(a);
			if (!l.isEmpty()) o.put("status_text", l.get(0).text);
			for (Map.Entry<String, String> e : a.extra.entrySet()) o.put(e.getKey(), e.getValue());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public synchronized JSONObject statusJson(Status s, Account viewer) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", s.id).put("text", s.text).put("created_at", s.created).put("source", s.source)
					.put("favorited", viewer != null && viewer.favourites.contains(s.id))
					.put("user", userJson(s.user, viewer)).put("comments_count", comments(s)).put("reposts_count", reposts(s));
			if (s.picture != null)
				o.put("thumbnail_pic", s.picture).put("bmiddle_pic", s.picture).put("original_pic", s.picture);
			if (s.retweeted != null) {
				o.put("retweeted_status", statusJson(s.retweeted, viewer)).put("in_reply_to_status_id", s.retweeted.id)
						.put("in_reply_to_user_id", s.retweeted.user.id).put("in_reply_to_screen_name", s.retweeted.user.screenName);
			}
			if ("qq".equals(s.user.service)) {
				// qq: the accounts named in the text, account name -> nick
				JSONObject nicks = new JSONObject();
				for (Matcher m = MENTION.matcher(s.text); m.find();) {
					Account a = account("qq", m.group(1));
					if (a != null) nicks.put(a.name, a.screenName);
				}
				o.put("in_reply_to_user_id", nicks.toString());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public synchronized JSONObject commentJson(Comment c, Account viewer) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", c.id).put("text", c.text).put("created_at", c.created).put("user", userJson(c.user, viewer))
					.put("status", statusJson(c.status, viewer)).put("cursor_id", c.id);
			if (c.replyTo != null) o.put("reply_comment", commentJson(c.replyTo, viewer));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public synchronized JSONObject dmJson(Dm d) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", d.id).put("text", d.text).put("created_at", d.created)
					.put("sender", userJson(d.sender, null)).put("recipient", userJson(d.recipient, null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** {"trends":[{"name":..,"query":..}]} */
	public synchronized JSONObject trendsJson(List<String> topics) {
		JSONObject o = new JSONObject();
		try {
			JSONArray a = new JSONArray();
			for (String t : topics) a.put(new JSONObject().put("name", t).put("query", t));
			o.put("trends", a);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public synchronized JSONArray usersJson(List<Account> l, Account viewer) {
		JSONArray a = new JSONArray();
		for (Account x : l) a.put(userJson(x, viewer));
		return a;
	}

	public synchronized JSONArray statusesJson(List<Status> l, Account viewer) {
		JSONArray a = new JSONArray();
		for (Status x : l) a.put(statusJson(x, viewer));
		return a;
	}
}
