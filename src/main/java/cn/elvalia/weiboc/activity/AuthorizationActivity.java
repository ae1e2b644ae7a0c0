/*
 * Runs the OAuth authorize step in an embedded WebView: it loads the URL from the "oauthURL" extra
 * and watches each navigation. The first URL that begins with the callback URL is not loaded; it
 * is handed, with its query, to the OAuth screen that matches the service.
 */
package cn.elvalia.weiboc.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.elvalia.weiboc.OAuthActivity;
import cn.elvalia.weiboc.QQOAuthActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.util.ConfigUtil;

/**
 * Shows the service's authorize page ("oauthURL"). When the page goes to ConfigUtil.callBackUrl,
 * the callback Uri is handed as intent data to QQOAuthActivity ("currentWeibo" qq) or
 * OAuthActivity (the others), and this screen closes.
 */
public class AuthorizationActivity extends Activity {

	private String currentWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorization_ui);
		Intent intent = getIntent();
		currentWeibo = intent.getStringExtra("currentWeibo");
		WebView webView = (WebView) findViewById(R.id.authorizationView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Checking callBackUrl for null first keeps startsWith from throwing; every other
				// URL returns false and loads normally in the WebView.
				if (ConfigUtil.callBackUrl != null && url.startsWith(ConfigUtil.callBackUrl)) {
					Intent callback = new Intent(AuthorizationActivity.this,
							"qq".equals(currentWeibo) ? QQOAuthActivity.class : OAuthActivity.class);
					callback.setData(Uri.parse(url));
					startActivity(callback);
					finish();
					// Returning true keeps the WebView from loading the callback URL itself.
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(intent.getStringExtra("oauthURL"));
	}
}
