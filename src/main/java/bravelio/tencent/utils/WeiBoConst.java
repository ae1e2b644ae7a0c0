/*
 * Groups the string constants "json" and "xml", naming two result formats, inside the nested
 * ResultType class.
 */
package bravelio.tencent.utils;

public class WeiBoConst {
	
	public class ResultType {
		public final static String ResultType_Json = "json";
		public final static String ResultType_Xml = "xml";
	}
	

}
