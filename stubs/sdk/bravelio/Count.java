// Stand-in for the outside SDK's Count: the comment and repost counts of one status.
package bravelio;

public class Count {
	private final String id;
	private final int comments, rt;

	Count(org.json.JSONObject o) {
		id = o.optString("id");
		comments = o.optInt("comments");
		rt = o.optInt("rt");
	}

	public String getId() { return id; }
	public int getComments() { return comments; }
	/** Reposts. */
	public int getRt() { return rt; }
}
