// Stand-in for the outside SDK's Trend: one hot topic, its name and the query that finds its statuses.
package bravelio;

public class Trend implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String name, query;

	Trend(String name, String query) {
		this.name = name;
		this.query = query;
	}

	public String getName() { return name; }
	public String getQuery() { return query; }
}
