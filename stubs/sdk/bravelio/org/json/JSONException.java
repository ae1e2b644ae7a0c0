// Stand-in for the outside SDK's JSONException: a checked exception for JSON that can't be read (hands on from Android's org.json).
package bravelio.org.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
