// Stand-in for the outside SDK's Address: the place found for a point.
package bravelio;

public class Address {
	private final String name, city, address;

	Address(org.json.JSONObject o) {
		name = o.optString("name");
		city = o.optString("city");
		address = o.optString("address");
	}

	public String getName() { return name; }
	public String getCity() { return city; }
	public String getAddress() { return address; }
}
