// Stand-in for the outside SDK's BASE64Encoder: hands on to java.util.Base64.
package bravelio.http;

public class BASE64Encoder {
	public String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
