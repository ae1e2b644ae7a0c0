/*
 * Keeps the selected service in static fields and forwards it to Weibo.setService, so every later
 * Weibo instance uses the chosen channel.
 */
package cn.elvalia.weiboc.util;

import bravelio.Weibo;

/**
 * The service (channel) the app currently talks to: "sina", "qq", "sohu" or "wangyi".
 */
public class ConfigUtil {

	public static String currentUserType;
	/** Display name of the current service. */
	public static String weiboname;
	/** Where the OAuth pages send the browser back to; OAuthActivity's intent filter matches it. */
	public static String callBackUrl = "http://callback.mblog.example/oauth";

	static {
		// Runs at class load, so weiboname and the Weibo service are set before any code reads
		// them.
		getInstance("sina");
	}

	/**
	 * 配置当前选择的不同的weibo信息: selects the service used by the next new Weibo().
	 */
	public static void getInstance(String channel) {
		currentUserType = channel;
		if ("qq".equals(channel)) {
			weiboname = "腾讯微博";
		} else if ("sohu".equals(channel)) {
			weiboname = "搜狐微博";
		} else if ("wangyi".equals(channel)) {
			weiboname = "网易微博";
		} else {
			// Any other channel, null included, gets this name but is still passed on unchanged
			// below.
			weiboname = "新浪微博";
		}
		Weibo.setService(channel);
	}

	public static boolean matchConsumerType(String channel) {
		return channel != null && channel.equals(currentUserType);
	}
}
