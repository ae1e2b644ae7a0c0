/*
 * Turns a TextView's text into clickable links for web URLs, @mentions and #topic# tags. Mentions
 * and topics point to custom weibokong URIs whose uid query carries the matched name.
 */
package cn.elvalia.weiboc.util;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusTextHelper {
	public static final String MENTIONS_SCHEMA = "weibokong://user";
	public static final String TRENDS_SCHEMA = "weibokong://trends";
	public static final String PARAM_UID = "uid";

	protected static final String TAG = "StatusTextHelper";

	public static void extractMentionAndTrends2Link(TextView v,
	        final String statusId) {
		// Clearing the auto-link mask first stops the view from linking text on its own, so only
		// the addLinks calls below set the links.
		v.setAutoLinkMask(0);
		Linkify.addLinks(v, Linkify.WEB_URLS);

		// A name may use CJK characters, ASCII letters, digits, '_' or '-'. The group is optional,
		// so a bare '@' also matches.
		Pattern mentionsPattern = Pattern.compile("@([\u4e00-\u9fa5A-Za-z0-9_-]*)?");
		String mentionsScheme = String.format("%s/?%s=", MENTIONS_SCHEMA, PARAM_UID);
		Linkify.addLinks(v, mentionsPattern, mentionsScheme,
		        new Linkify.MatchFilter() {

			        public boolean acceptMatch(CharSequence s, int start,
			                int end) {
				        // Drops any match whose last character is a period.
				        return s.charAt(end - 1) != '.';

			        }

		        }, new Linkify.TransformFilter() {

			        public String transformUrl(Matcher match, String url) {
				        // For qq accounts the status id is appended, so @bob in status 42 becomes
				        // bob-42.
				        if ("qq".equals(ConfigUtil.currentUserType)) {
					        String temp = match.group(1);
					        StringBuffer sb = new StringBuffer();
					        sb.append(temp).append("-").append(statusId);
					        return sb.toString();
				        }
				        return match.group(1);
			        }

			    
		        });
		// #话题#
		Pattern trendsPattern = Pattern.compile("#([^\\#|.]+)#");
		String trendsScheme = String.format("%s/?%s=", TRENDS_SCHEMA, PARAM_UID);
		// Passing a null match filter accepts every topic match.
		Linkify.addLinks(
		        v,
		        trendsPattern,
		        trendsScheme,
		        null,
		        new Linkify.TransformFilter() {

			        public String transformUrl(Matcher match, String url) {
				        return match.group(1);
			        }

		        });

	}

}
