// Stand-in for the outside SDK's Query: a search text and the page of results wanted.
package bravelio;

public class Query {
	private final String query;
	private int page = 1;

	public Query(String query) {
		this.query = query;
	}

	public String getQuery() { return query; }
	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
}
