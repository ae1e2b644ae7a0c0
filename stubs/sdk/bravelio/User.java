// Stand-in for the outside SDK's User: a microblog account as the service describes it.
package bravelio;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.database.Cursor;
import bravelio.http.Response;

public class User implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String id, name, screenName, location, description, profileImageUrl, gender, statusText;
	private String year, month, day, countrycode, provincecode, citycode, next_cursor, previous_cursor;
	private int followersCount, friendsCount, statusesCount, favouritesCount;
	private Date createdAt;
	private boolean verified, following;

	User(org.json.JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		screenName = o.optString("screen_name");
		location = o.optString("location");
		description = o.optString("description");
		profileImageUrl = o.optString("profile_image_url");
		gender = o.optString("gender");
		statusText = o.optString("status_text", null);
		year = o.optString("year");
		month = o.optString("month");
		day = o.optString("day");
		countrycode = o.optString("countrycode");
		provincecode = o.optString("provincecode");
		citycode = o.optString("citycode");
		followersCount = o.optInt("followers_count");
		friendsCount = o.optInt("friends_count");
		statusesCount = o.optInt("statuses_count");
		favouritesCount = o.optInt("favourites_count");
		createdAt = new Date(o.optLong("created_at"));
		verified = o.optBoolean("verified");
		following = o.optBoolean("following");
	}

	private User() {
	}

	static List<User> list(String body) throws WeiboException { return Weibo.list(body, User::new); }
	// The services answer in one format, so the flag arguments don't change the reading.
	public static List<User> constructUser(Response res, String charset) throws WeiboException { return list(res.asString(charset)); }
	public static List<User> constructUser(Response res, String charset, boolean sohu) throws WeiboException { return list(res.asString(charset)); }
	public static List<User> constructUser(Response res, String charset, String blog) throws WeiboException { return list(res.asString(charset)); }

	/** A user from a row of the local followers table. */
	public static User MyParseUser(Cursor c) {
		User u = new User();
		u.id = col(c, "_id");
		u.name = col(c, "name");
		u.screenName = col(c, "screen_name");
		u.location = col(c, "location");
		u.description = col(c, "description");
		u.profileImageUrl = col(c, "profile_image_url");
		u.statusText = col(c, "last_status");
		u.next_cursor = col(c, "next_cursor");
		u.previous_cursor = col(c, "previous_cursor");
		u.followersCount = num(col(c, "followers_count"));
		u.friendsCount = num(col(c, "friends_count"));
		u.favouritesCount = num(col(c, "favourites_count"));
		u.statusesCount = num(col(c, "statuses_count"));
		u.following = "1".equals(col(c, "following")) || "true".equals(col(c, "following"));
		try {
			u.createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(col(c, "created_at"));
		} catch (Exception e) {
			u.createdAt = new Date();
		}
		return u;
	}

	private static String col(Cursor c, String name) {
		int i = c.getColumnIndex(name);
		return i < 0 ? null : c.getString(i);
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getScreenName() { return screenName; }
	public String getLocation() { return location; }
	public String getDescription() { return description; }
	public String getProfileImageUrl() { return profileImageUrl; }
	public String getGender() { return gender; }
	public String getSex() { return gender; }
	public String getYear() { return year; }
	public String getMonth() { return month; }
	public String getDay() { return day; }
	public String getCountrycode() { return countrycode; }
	public String getProvincecode() { return provincecode; }
	public String getCitycode() { return citycode; }
	public String getStatusText() { return statusText; }
	public int getFollowersCount() { return followersCount; }
	public int getFriendsCount() { return friendsCount; }
	public int getStatusesCount() { return statusesCount; }
	public int getFavouritesCount() { return favouritesCount; }
	public Date getCreatedAt() { return createdAt; }
	public boolean isVerified() { return verified; }
	public boolean isFollowing() { return following; }
	public void setFollowing(boolean following) { this.following = following; }
	public String getNext_cursor() { return next_cursor; }
	public String getPrevious_cursor() { return previous_cursor; }

	public URL getProfileImageURL() {
		try {
			return profileImageUrl == null || profileImageUrl.isEmpty() ? null : new URL(profileImageUrl);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
