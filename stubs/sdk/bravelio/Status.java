// Stand-in for the outside SDK's Status: one post on a microblog, perhaps a repost of another.
package bravelio;

import java.util.Date;
import java.util.List;

import bravelio.http.Response;

public class Status {
	private String id, text, source, inReplyToStatusId, inReplyToUserId, inReplyToScreenName;
	private String thumbnail_pic, bmiddle_pic, original_pic, cursor_id;
	private double latitude, longitude;
	private Date createdAt;
	private boolean favorited, truncated;
	private User user;
	private Status retweetedStatus;

	public Status() {
	}

	Status(org.json.JSONObject o) {
		id = o.optString("id");
		text = o.optString("text");
		source = o.optString("source");
		createdAt = new Date(o.optLong("created_at"));
		favorited = o.optBoolean("favorited");
		truncated = o.optBoolean("truncated");
		inReplyToStatusId = o.optString("in_reply_to_status_id", null);
		inReplyToUserId = o.optString("in_reply_to_user_id", null);
		inReplyToScreenName = o.optString("in_reply_to_screen_name", null);
		thumbnail_pic = o.optString("thumbnail_pic", null);
		bmiddle_pic = o.optString("bmiddle_pic", null);
		original_pic = o.optString("original_pic", null);
		cursor_id = o.optString("cursor_id", id);
		latitude = o.optDouble("latitude", 0);
		longitude = o.optDouble("longitude", 0);
		if (o.optJSONObject("user") != null) user = new User(o.optJSONObject("user"));
		if (o.optJSONObject("retweeted_status") != null) retweetedStatus = new Status(o.optJSONObject("retweeted_status"));
	}

	static List<Status> list(String body) throws WeiboException { return Weibo.list(body, Status::new); }
	public static List<Status> constructStatuses(Response res, String charset) throws WeiboException { return list(res.asString(charset)); }
	// The services answer in one format, so blog doesn't change the reading.
	public static List<Status> constructStatuses(Response res, String charset, String blog) throws WeiboException { return list(res.asString(charset)); }
	public static List<Status> constructStatuses(String body) throws WeiboException { return list(body); }

	public void setId(String id) { this.id = id; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
	public String getId() { return id; }
	public String getText() { return text; }
	public String getSource() { return source; }
	public Date getCreatedAt() { return createdAt; }
	public boolean isFavorited() { return favorited; }
	public boolean isTruncated() { return truncated; }
	public String getInReplyToStatusId() { return inReplyToStatusId; }
	/** For qq: a JSON object mapping the account names named in the text to their nicks. */
	public String getInReplyToUserId() { return inReplyToUserId; }
	public String getInReplyToScreenName() { return inReplyToScreenName; }
	public String getThumbnail_pic() { return thumbnail_pic; }
	public String getBmiddle_pic() { return bmiddle_pic; }
	public String getOriginal_pic() { return original_pic; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	/** The id that paging goes by. */
	public String getCursor_id() { return cursor_id; }
	public User getUser() { return user; }
	public Status getRetweetedStatus() { return retweetedStatus; }
}
