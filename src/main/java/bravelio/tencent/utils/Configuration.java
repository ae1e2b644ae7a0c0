/*
 * Holds one mutable, publicly writable static IP address setting, which defaults to the local
 * loopback address.
 */
package bravelio.tencent.utils;

public class Configuration {
	public static String wifiIp = "127.0.0.1";
}
