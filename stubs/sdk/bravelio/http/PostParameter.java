// Stand-in for the outside SDK's PostParameter: one name/value pair of a request.
package bravelio.http;

public class PostParameter {
	private final String name, value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
