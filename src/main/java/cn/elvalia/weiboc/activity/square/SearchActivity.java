/*
 * Builds the square tab, which has three parts: a search box, a grid of channel tiles and an
 * embedded web page. The search text and a weibo-or-user radio choice lead through startSearch to
 * one of two result activities. The tiles get their icons, labels and visibility in initSquare,
 * and their click targets in channelLinster, and both depend on ConfigUtil.currentUserType
 * ("sina", "qq", "sohu" or "wangyi"). The WebView loads APPS_URL only when the network is up,
 * shows a progress dialog while each page loads, and hands links ending in "apk" to a browser
 * activity. onResume also sets the third radio button of HomeActivity's tab bar each time this
 * screen returns to the front.
 */
package cn.elvalia.weiboc.activity.square;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

public class SearchActivity extends WithHeaderActivity {
	private WebView webView;
	private static final String TAG = "SearchActivity";
	/**
	 * Chooses between SearchResultActivity (true) and SearchUserResultActivity (false); it starts
	 * false, so searches go to user results until the radio group reports the weibo button.
	 */
	private boolean searchWeibo = false;
	private Button mBtSearch;
	private RadioGroup mSearchRadio;
	private ProgressDialog mProgressDialog;
	private RadioButton rbSearchWeibo;
	private RadioButton rbSearchUser;

	private ImageView iv11, iv12, iv21, iv22, iv31, iv32;
	private TextView tv11, tv12, tv21, tv22, tv31, tv32;
	private LinearLayout ll11, ll12, ll21, ll22, ll31, ll32;

	public static final String APPS_URL = "http://apps.example/applist/index.htm";

	/**
	 * Each tile id leads to a different screen depending on the account type, and that mapping has
	 * to stay in line with what initSquare shows for the same type.
	 */
	View.OnClickListener channelLinster = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.llsquare1_1:
				intent = new Intent(SearchActivity.this, SquareActivity.class);
				intent.putExtra("type", "BROWSER");
				startActivity(intent);
				break;
			case R.id.llsquare1_2:
				// 搜狐不支持该功能
				if (!"sohu".equals(ConfigUtil.currentUserType)) {
					startActivity(new Intent(SearchActivity.this,
							HotTopicActivity.class));
				}
				break;
			// Sina, wangyi and qq all open the same FORWORD square; for sohu a click does nothing,
			// and initSquare hides this tile for sohu anyway.
			case R.id.llsquare2_1:
				if ("sina".equals(ConfigUtil.currentUserType)
						|| "wangyi"
								.equals(ConfigUtil.currentUserType)) {
					intent = new Intent(SearchActivity.this,
							SquareActivity.class);
					intent.putExtra("type", "FORWORD");
					startActivity(intent);
				} else if ("qq"
						.equals(ConfigUtil.currentUserType)) {
					intent = new Intent(SearchActivity.this,
							SquareActivity.class);
					intent.putExtra("type", "FORWORD");
					startActivity(intent);
				}
				break;
			// Sina opens suggestions and qq opens KownPersonActivity; the second condition holds
			// only for "qq", so wangyi and sohu get no action.
			case R.id.llsquare2_2:
				// 搜狐不支持该功能
				if ("sina".equals(ConfigUtil.currentUserType)) {
					startActivity(new Intent(SearchActivity.this, SuggestionActivity.class));
				} else if (!"wangyi"
						.equals(ConfigUtil.currentUserType)
						&& "qq"
						.equals(ConfigUtil.currentUserType)) {
					startActivity(new Intent(SearchActivity.this,
							KownPersonActivity.class));
				}
				break;
			}

		}
	};

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.searchsquare);
			initSquare();

			mSearchCompleteText = (AutoCompleteTextView) findViewById(R.id.SearchAutoCompleteText);
			mBtSearch = (Button) findViewById(R.id.BtSearch);
			mSearchRadio = (RadioGroup) findViewById(R.id.SearchRadioGroup);
			rbSearchWeibo = (RadioButton) findViewById(R.id.rbSearchWeibo);
			rbSearchUser = (RadioButton) findViewById(R.id.rbSearchUser);
			// The enter and D-pad-center handler is attached to the text box so that pressing a
			// key searches just as the button does.
			mSearchCompleteText.setOnKeyListener(enterKeyHandler);
			mSearchRadio
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == rbSearchWeibo.getId()) {
								searchWeibo = true;
							} else {
								searchWeibo = false;
							}
							// Switching the search type runs the search again at once, but only
							// after a query has already been submitted. For example, after
							// searching "abc" as weibo, checking the user button opens user
							// results for the box's current text.
							if (!Utils.isEmpty(initialQuery)) {
								initialQuery = mSearchCompleteText.getText()
										.toString();
								startSearch(searchWeibo);
							}
						}

					});

			mBtSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					initialQuery = mSearchCompleteText.getText().toString();
					startSearch(searchWeibo);
				}
			});

			// The cache is cleared on each create, so APPS_URL is fetched fresh.
			webView = (WebView) findViewById(R.id.apps_webview);
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setGeolocationEnabled(false);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setSavePassword(true);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				// Every page start opens a wait dialog, and onPageFinished closes it; a URL ending
				// in "apk" is also sent to an external activity as an ACTION_VIEW intent.
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					showWaitDialog();
					// 如果是以apk形式下载
					if (url.endsWith("apk")) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// First tries the stock browser component by its explicit name; if
						// starting it throws, the component is cleared so that any app that can
						// view the URI handles it.
						try {
							ComponentName cn = new ComponentName(
									"com.android.browser",
									"com.android.browser.BrowserActivity");
							intent.setComponent(cn);
							startActivity(intent);
						} catch (Exception e) {
							// 没有自带浏览器时交给任一能打开该链接的应用
							intent.setComponent(null);
							startActivity(intent);
							Log.e(TAG, e.getMessage());
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					closeWaitDialog();

				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view,
						HttpAuthHandler handler, String host, String realm) {

					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}

			});

			// Without a network the web area is hidden entirely, and no load is attempted.
			if (Utils.isNetworkAvailable(this)) {
				webView.loadUrl(APPS_URL);
				webView.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.GONE);
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Creates a new cancelable, indeterminate dialog on every call and swallows any exception
	 * raised while showing it.
	 */
	public void showWaitDialog() {
		try {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.pull_to_refresh_refreshing_label));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Dismisses only the dialog held in mProgressDialog, and only while it is showing; exceptions
	 * are ignored.
	 */
	private void closeWaitDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.getWindow().getWindowManager()
						.getDefaultDisplay();
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog still open so that it does not outlive the activity's window.
		closeWaitDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Relies on the static HomeActivity.mThis being set, and keeps the home tab bar's third
		// button in step with this screen.
		HomeActivity.mThis.mRadioButton3.setChecked(true);
		
		
	}

	/**
	 * Every tile gets the same click listener; the account type then decides which icons and
	 * labels are filled in and which tiles are hidden. Sina and qq show four tiles, wangyi shows
	 * three, and sohu shows only the browser tile.
	 */
	private void initSquare() {
		ll11 = (LinearLayout) findViewById(R.id.llsquare1_1);
		ll12 = (LinearLayout) findViewById(R.id.llsquare1_2);
		ll21 = (LinearLayout) findViewById(R.id.llsquare2_1);
		ll22 = (LinearLayout) findViewById(R.id.llsquare2_2);
		ll31 = (LinearLayout) findViewById(R.id.llsquare3_1);
		ll32 = (LinearLayout) findViewById(R.id.llsquare3_2);
		ll11.setOnClickListener(channelLinster);
		ll12.setOnClickListener(channelLinster);
		ll21.setOnClickListener(channelLinster);
		ll22.setOnClickListener(channelLinster);
		ll31.setOnClickListener(channelLinster);
		ll32.setOnClickListener(channelLinster);

		iv11 = (ImageView) findViewById(R.id.iv_1_1);
		iv12 = (ImageView) findViewById(R.id.iv_1_2);
		tv11 = (TextView) findViewById(R.id.tv_1_1);
		tv12 = (TextView) findViewById(R.id.tv_1_2);

		// The second-row views are looked up only in the branches that use them, so iv21, iv22,
		// tv21 and tv22 stay null for sohu.
		if ("sina".equals(ConfigUtil.currentUserType)) {
			iv21 = (ImageView) findViewById(R.id.iv_2_1);
			iv22 = (ImageView) findViewById(R.id.iv_2_2);
			tv21 = (TextView) findViewById(R.id.tv_2_1);
			tv22 = (TextView) findViewById(R.id.tv_2_2);

			ll31.setVisibility(View.GONE);
			ll32.setVisibility(View.GONE);

			iv11.setImageResource(R.drawable.browser);
			iv12.setImageResource(R.drawable.hot_topic);
			iv21.setImageResource(R.drawable.hot_forword);
			iv22.setImageResource(R.drawable.hot_star_user);

			tv11.setText(R.string.channel_browser);
			tv12.setText(R.string.channel_hottopic);
			tv21.setText(R.string.channel_forword);
			tv22.setText(R.string.channel_star_tang);
		} else if ("qq".equals(ConfigUtil.currentUserType)) {
			iv21 = (ImageView) findViewById(R.id.iv_2_1);
			iv22 = (ImageView) findViewById(R.id.iv_2_2);
			tv21 = (TextView) findViewById(R.id.tv_2_1);
			tv22 = (TextView) findViewById(R.id.tv_2_2);

			ll31.setVisibility(View.GONE);
			ll32.setVisibility(View.GONE);

			iv11.setImageResource(R.drawable.browser); // 浏览
			iv12.setImageResource(R.drawable.hot_topic); // 热话题
			iv21.setImageResource(R.drawable.hot_forword); // 热转发
			iv22.setImageResource(R.drawable.maybe);

			tv11.setText(R.string.channel_browser);
			tv12.setText(R.string.channel_hottopic);
			tv21.setText(R.string.channel_forword);
			tv22.setText(R.string.channel_maybe);

		} else if ("sohu".equals(ConfigUtil.currentUserType)) {
			// Only the browser tile remains, which matches channelLinster: for sohu the other tile
			// clicks do nothing.
			ll12.setVisibility(View.GONE);
			ll21.setVisibility(View.GONE);
			ll22.setVisibility(View.GONE);
			ll31.setVisibility(View.GONE);
			ll32.setVisibility(View.GONE);

			iv11.setImageResource(R.drawable.browser);

			tv11.setText(R.string.channel_browser);
		} else if ("wangyi"
				.equals(ConfigUtil.currentUserType)) {
			// Wangyi keeps row two's first tile and hides the second, which channelLinster leaves
			// without a target for wangyi.
			iv21 = (ImageView) findViewById(R.id.iv_2_1);
			iv22 = (ImageView) findViewById(R.id.iv_2_2);
			tv21 = (TextView) findViewById(R.id.tv_2_1);
			tv22 = (TextView) findViewById(R.id.tv_2_2);

			iv22.setVisibility(View.GONE);

			tv22.setVisibility(View.GONE);

			ll22.setVisibility(View.GONE);
			ll31.setVisibility(View.GONE);
			ll32.setVisibility(View.GONE);

			iv11.setImageResource(R.drawable.browser); // 浏览
			iv12.setImageResource(R.drawable.hot_topic); // 热话题
			iv21.setImageResource(R.drawable.hot_forword); // 热转发

			tv11.setText(R.string.channel_browser);
			tv12.setText(R.string.channel_hottopic);
			tv21.setText(R.string.channel_forword);
		}
	}

	/**
	 * Starts the chosen result activity with the query in the "query" extra, or shows a toast when
	 * the query is empty; the return value is always false.
	 */
	private boolean startSearch(boolean searchType) {
		if (!Utils.isEmpty(initialQuery)) {
			Intent i;
			if (searchType) {
				i = new Intent(this, SearchResultActivity.class);
			} else {
				i = new Intent(this, SearchUserResultActivity.class);
			}
			i.putExtra("query", initialQuery);
			startActivity(i);
		} else {
			if (Utils.isEmpty(initialQuery)) {
				Toast.makeText(this,
						getResources().getString(R.string.search_box_null),
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	private View.OnKeyListener enterKeyHandler = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Both the down and up events of Enter or D-pad center are consumed, but the
				// search runs only on ACTION_UP, so one press opens one result screen.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					initialQuery = mSearchCompleteText.getText().toString();
					startSearch(searchWeibo);
				}
				return true;

			default:
				return false;
			}
		}
	};
	private AutoCompleteTextView mSearchCompleteText;
	/**
	 * The last submitted query, shared by the button, the key handler and the radio listener; the
	 * radio listener checks it to decide whether switching type should search again.
	 */
	private String initialQuery;
}
