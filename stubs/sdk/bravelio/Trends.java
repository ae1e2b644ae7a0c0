// Stand-in for the outside SDK's Trends: the hot topics at one time.
package bravelio;

import java.util.ArrayList;
import java.util.List;

import bravelio.http.Response;

public class Trends implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final Trend[] trends;

	/** From {"trends":[{"name":..,"query":..}]}. */
	Trends(org.json.JSONObject o) throws org.json.JSONException {
		org.json.JSONArray a = o.getJSONArray("trends");
		trends = new Trend[a.length()];
		for (int i = 0; i < a.length(); i++)
			trends[i] = new Trend(a.getJSONObject(i).getString("name"), a.getJSONObject(i).optString("query", a.getJSONObject(i).getString("name")));
	}

	// The services answer in one format, so the extra arguments don't change the reading.
	public static List<Trends> constructTrendsList(String body, int count) throws WeiboException {
		try {
			List<Trends> l = new ArrayList<Trends>();
			l.add(new Trends(new org.json.JSONObject(body)));
			return l;
		} catch (org.json.JSONException e) {
			throw new WeiboException(e);
		}
	}

	public static List<Trends> constructTrendsList(Response res, String charset) throws WeiboException {
		return constructTrendsList(res.asString(charset), 0);
	}

	public static List<Trends> constructTrendsList(Response res, String charset, boolean flag) throws WeiboException {
		return constructTrendsList(res.asString(charset), 0);
	}

	public Trend[] getTrends() { return trends; }
}
