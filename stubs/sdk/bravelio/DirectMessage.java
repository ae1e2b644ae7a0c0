// Stand-in for the outside SDK's DirectMessage: a private message between two accounts.
package bravelio;

import java.util.Date;
import java.util.List;

import bravelio.http.Response;

public class DirectMessage {
	private String id, text, owner;
	private Date createdAt;
	private User sender, recipient;

	DirectMessage(org.json.JSONObject o) {
		id = o.optString("id");
		text = o.optString("text");
		createdAt = new Date(o.optLong("created_at"));
		sender = new User(o.optJSONObject("sender"));
		recipient = new User(o.optJSONObject("recipient"));
		owner = recipient.getId();
	}

	/** Messages; owner is the recipient unless sent, then the sender. */
	static List<DirectMessage> list(String body, boolean sent) throws WeiboException {
		List<DirectMessage> l = Weibo.list(body, DirectMessage::new);
		if (sent) for (DirectMessage d : l) d.owner = d.sender.getId();
		return l;
	}

	public static List<DirectMessage> constructDirectMessages(Response res, String charset) throws WeiboException {
		return list(res.asString(charset), false);
	}

	public String getId() { return id; }
	public String getText() { return text; }
	/** The account whose box holds the message. */
	public String getOwner() { return owner; }
	public Date getCreatedAt() { return createdAt; }
	public User getSender() { return sender; }
	public User getRecipient() { return recipient; }
	public String getSenderId() { return sender.getId(); }
	public String getSenderScreenName() { return sender.getScreenName(); }
	public String getProfileImageUrl() { return sender.getProfileImageUrl(); }
}
