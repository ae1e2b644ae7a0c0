// Stand-in for the outside SDK's JSONObject: hands on to Android's org.json.JSONObject.
package bravelio.org.json;

import java.util.Iterator;

public class JSONObject {
	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject(String text) throws JSONException {
		try {
			o = new org.json.JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	static Object wrap(Object v) {
		if (v instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) v);
		if (v instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) v);
		return v;
	}

	public Object get(String name) throws JSONException {
		try {
			return wrap(o.get(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String name) throws JSONException {
		try {
			return o.getBoolean(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return o.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(o.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean isNull(String name) {
		return o.isNull(name);
	}

	@SuppressWarnings("rawtypes")
	public Iterator keys() {
		return o.keys();
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
