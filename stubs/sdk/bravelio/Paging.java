// Stand-in for the outside SDK's Paging: which page of a newest-first list to fetch.
package bravelio;

public class Paging {
	private int page = 1, count = 20;
	private String sinceId, maxId;

	public Paging() {
	}

	public Paging(int page) {
		this.page = page;
	}

	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public int getCount() { return count; }
	public String getSinceId() { return sinceId; }
	/** Only items newer than this id. */
	public void setSinceId(String sinceId) { this.sinceId = sinceId; }
	public String getMaxId() { return maxId; }
	/** Only items not newer than this id. */
	public void setMaxId(String maxId) { this.maxId = maxId; }
}
