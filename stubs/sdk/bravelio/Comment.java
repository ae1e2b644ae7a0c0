// Stand-in for the outside SDK's Comment: a comment on a status.
package bravelio;

import java.util.Date;
import java.util.List;

public class Comment {
	private String id, text, cursor_id;
	private Date createdAt;
	private User user;
	private Status status;

	Comment(org.json.JSONObject o) {
		id = o.optString("id");
		text = o.optString("text");
		cursor_id = o.optString("cursor_id", id);
		createdAt = new Date(o.optLong("created_at"));
		if (o.optJSONObject("user") != null) user = new User(o.optJSONObject("user"));
		if (o.optJSONObject("status") != null) status = new Status(o.optJSONObject("status"));
	}

	static List<Comment> list(String body) throws WeiboException {
		return Weibo.list(body, Comment::new);
	}

	public String getId() { return id; }
	public String getText() { return text; }
	public Date getCreatedAt() { return createdAt; }
	public User getUser() { return user; }
	/** The status commented on. */
	public Status getStatus() { return status; }
	public String getMblogId() { return status == null ? null : status.getId(); }
	public String getMblogUid() { return status == null || status.getUser() == null ? null : status.getUser().getId(); }
	public String getMblogNike() { return status == null || status.getUser() == null ? null : status.getUser().getScreenName(); }
	public String getMblogContent() { return status == null ? null : status.getText(); }
	public String getCursor_id() { return cursor_id; }
}
