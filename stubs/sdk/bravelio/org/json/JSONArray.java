// Stand-in for the outside SDK's JSONArray: hands on to Android's org.json.JSONArray.
package bravelio.org.json;

public class JSONArray {
	final org.json.JSONArray a;

	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public JSONArray(String text) throws JSONException {
		try {
			a = new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return a.length();
	}

	public JSONObject getJSONObject(int i) throws JSONException {
		try {
			return new JSONObject(a.getJSONObject(i));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return a.toString();
	}
}
