// Stand-in for the outside SDK's Address: the place found for a point.
package bravelio;

public class Address {
	private final String name, city;

	Address(org.json.JSONObject o) {
		name = o.optString("name");
		city = o.optString("city");
	}

	public String getName() { return name; }
	public String getCity() { return city; }
}
