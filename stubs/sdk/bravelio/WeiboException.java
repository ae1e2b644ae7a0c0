// Stand-in for the outside SDK's WeiboException: a failed call, with the HTTP status of the answer (-1 if none came).
package bravelio;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public WeiboException(Exception cause) {
		super(cause.getMessage(), cause);
		this.statusCode = -1;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
