/*
 * Exercises the pub tab: user and status search, the recommended-apps web page, the square tiles
 * that open channel lists, suggestion categories, and following from a user list. The helpers are
 * shared with ProfileJobsTest. next pops the app-wide next started activity and open brings one
 * up. rows lays a ListView out at a fixed size and gathers its visible texts, and find locates a
 * TextView by its text. confirm presses an alert's positive button, and refresh taps a list's
 * refresh header. Lists fill after requests, so checks wait with TestSupport.idleUntil.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.square.HotTopicActivity;
import cn.elvalia.weiboc.activity.square.KownPersonActivity;
import cn.elvalia.weiboc.activity.square.SearchActivity;
import cn.elvalia.weiboc.activity.square.SearchResultActivity;
import cn.elvalia.weiboc.activity.square.SearchUserResultActivity;
import cn.elvalia.weiboc.activity.square.SquareActivity;
import cn.elvalia.weiboc.activity.square.SuggestionActivity;
import cn.elvalia.weiboc.activity.square.SuggestionResultActivity;
import cn.elvalia.weiboc.adapter.UserArrayAdapter;

/** The pub tab's search, recommended-apps page, square tiles and following from a user list. */
@RunWith(RobolectricTestRunner.class)
public class PubTabJobsTest {

	/**
	 * Reads from the application shadow, so intents started by any activity or by the application
	 * context are all seen, oldest first.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity open(Intent intent) {
		Activity a = TestSupport.open(intent);
		TestSupport.idleUntil(() -> true);
		return a;
	}

	static SearchActivity pubTab(String blog, String name) {
		HomeActivity home = (HomeActivity) open(TestSupport.signIn(blog, name, "123456"));
		// mRadioButton3 selects the pub tab; its content intent is then taken from the tab spec
		// and opened as a SearchActivity.
		home.mRadioButton3.performClick();
		TabHost.TabSpec tab = shadowOf(home.getTabHost()).getSpecByTag(HomeActivity.TAB_PUB);
		return (SearchActivity) open(((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab)).getContentAsIntent());
	}

	/** The texts of every TextView in the list's rows, once the list shows at least min of them. */
	static List<String> rows(ListView list, int min) {
		List<String> out = new ArrayList<String>();
		TestSupport.idleUntil(() -> {
			// Measuring and laying out at 480 by 4000 makes the list create row views although no
			// window shows it.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			// Cleared on every pass so retries don't add the same texts twice.
			out.clear();
			// Skips header children that are still on screen. For example, with 1 header and first
			// visible position 0, gathering starts at child 1.
			for (int i = Math.max(0, list.getHeaderViewsCount() - list.getFirstVisiblePosition()); i < list.getChildCount(); i++) texts(list.getChildAt(i), out);
			return out.size() >= min;
		});
		// Holds the texts of the last pass; with min 0 that is the first pass.
		return out;
	}

	static void texts(View v, List<String> out) {
		// Only visible TextViews with non-empty text count; children of groups are then searched
		// depth first.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	static TextView find(View v, String text) {
		// Returns the first match in depth-first order, or null when no view shows that text.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * The latest dialog must be an AlertDialog, otherwise the cast throws.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps a square tile as a user can: only one that is shown. */
	static void tap(View tile) {
		// A tile that is hidden for this service fails here instead of being clicked.
		assertTrue(tile.isShown());
		tile.performClick();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.tweet_list);
	}

	/** Taps the list's "tap to refresh" header and waits until the refresh has ended. */
	static void refresh(ListView list) {
		// For a header position the wrapping adapter returns the header view itself, so this is
		// the live header on the list.
		View header = list.getAdapter().getView(0, null, list);
		TextView label = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		String tap = list.getContext().getString(R.string.pull_to_refresh_tap_label);
		header.performClick();
		// The label returns to the tap text when the refresh ends, whether it worked or failed.
		TestSupport.idleUntil(() -> tap.contentEquals(label.getText()));
	}

	@Test
	public void searchFindsUsersAndStatuses() throws Exception {
		SearchActivity pub = pubTab("sina", "zhangsan");
		pub.findViewById(R.id.BtSearch).performClick();
		// Searching with an empty box only shows the search_box_null toast.
		assertEquals(pub.getString(R.string.search_box_null), ShadowToast.getTextOfLatestToast());
		((EditText) pub.findViewById(R.id.SearchAutoCompleteText)).setText("李");
		pub.findViewById(R.id.BtSearch).performClick();
		Activity users = open(next());
		assertTrue(users instanceof SearchUserResultActivity);
		TestSupport.idleUntil(() -> rows(list(users), 1).contains("李四"));
		// Switching to status search starts a SearchResultActivity intent; it is read here so the
		// next search's intent comes next.
		pub.findViewById(R.id.rbSearchWeibo).performClick();
		Intent i = next();
		assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
		((EditText) pub.findViewById(R.id.SearchAutoCompleteText)).setText("下雪");
		pub.findViewById(R.id.BtSearch).performClick();
		Activity statuses = open(next());
		// Waits for the matching status, then reads the rows again to assert on a fresh list of
		// texts.
		TestSupport.idleUntil(() -> rows(list(statuses), 2).stream().anyMatch(t -> t.contains("南京下雪")));
		List<String> texts = rows(list(statuses), 2);
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("南京下雪")));
	}

	@Test
	public void qqSearchesPeopleThroughItsOwnCallAndNoHitSaysNoData() throws Exception {
		TestSupport.signIn("qq", "wangwu", "123456");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchUserResultActivity.class).putExtra("query", "赵");
		ListView found = list(open(i));
		TestSupport.idleUntil(() -> rows(found, 1).contains("赵六"));
		// Resets the toast so that the no-hit toast is the only one idleUntil can see.
		ShadowToast.reset();
		open(new Intent(RuntimeEnvironment.getApplication(), SearchUserResultActivity.class).putExtra("query", "无此人"));
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_data_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshingFoundPeopleAsksForTheFirstPageAgain() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		ListView found = list(open(new Intent(RuntimeEnvironment.getApplication(), SearchUserResultActivity.class).putExtra("query", "李")));
		TestSupport.idleUntil(() -> rows(found, 1).contains("李四"));
		// Registers a new sina user with a matching name; the id is built from nanoTime so it does
		// not clash with earlier runs.
		standin.StandInServer.store().register("sina", "139" + System.nanoTime() % 100000000L, "pw1234").screenName = "李新";
		// The refresh must fetch the first page again, so the new user appears beside the one
		// already shown.
		refresh(found);
		List<String> texts = rows(found, 1);
		assertTrue(texts.toString(), texts.contains("李新") && texts.contains("李四"));
	}

	@Test
	public void appsPageIsGivenItsUrlWhenOnline() {
		WebView web = (WebView) pubTab("sina", "zhangsan").findViewById(R.id.apps_webview);
		// When online, the web view has been given SearchActivity.APPS_URL and is shown.
		assertEquals(SearchActivity.APPS_URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void apkLinkOpensInAnyBrowserWhenTheStockOneIsMissing() {
		SearchActivity pub = pubTab("sina", "zhangsan");
		WebView web = (WebView) pub.findViewById(R.id.apps_webview);
		String apk = "http://apps.example/download/weiboc.apk";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		// A resolver is registered for viewing the apk link, and checkActivities(true) makes any
		// start of an intent that nothing resolves fail.
		shadowOf(pub.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Starting a page load of the apk link must open it with an implicit VIEW intent, so any
		// browser can take it.
		shadowOf(web).getWebViewClient().onPageStarted(web, apk, null);
		Intent opened = next();
		assertEquals(apk, opened.getDataString());
		assertNull(opened.getComponent());
	}

	@Test
	public void squareTilesOpenTheChannels() throws Exception {
		SearchActivity pub = pubTab("sina", "zhangsan");
		// The first tile opens SquareActivity, which must list the welcome status.
		tap(pub.findViewById(R.id.llsquare1_1));
		Activity browse = open(next());
		assertTrue(browse instanceof SquareActivity);
		TestSupport.idleUntil(() -> rows(list(browse), 4).stream().anyMatch(t -> t.contains("欢迎使用微博控")));
		tap(pub.findViewById(R.id.llsquare2_1));
		Intent fwd = next();
		// The second tile opens the list with type FORWORD, which must show reposts of the welcome
		// status.
		assertEquals("FORWORD", fwd.getStringExtra("type"));
		ListView reposts = list(open(fwd));
		TestSupport.idleUntil(() -> rows(reposts, 1).stream().anyMatch(t -> t.contains("欢迎使用微博控")));
		tap(pub.findViewById(R.id.llsquare1_2));
		Activity topics = open(next());
		assertTrue(topics instanceof HotTopicActivity);
		TestSupport.idleUntil(() -> rows(list(topics), 1).stream().anyMatch(t -> t.contains("微博控")));
		tap(pub.findViewById(R.id.llsquare2_2));
		Activity categories = open(next());
		assertTrue(categories instanceof SuggestionActivity);
		ListView cl = (ListView) categories.findViewById(R.id.categories_list);
		// Lays out the categories so that child 1 exists; clicking it must pass category "ent".
		rows(cl, 4);
		cl.performItemClick(cl.getChildAt(1), 1, 1);
		Intent ci = next();
		assertEquals("ent", ci.getStringExtra("category"));
		Activity stars = open(ci);
		assertTrue(stars instanceof SuggestionResultActivity);
		TestSupport.idleUntil(() -> rows(list(stars), 1).contains("微博控"));
	}

	@Test
	public void suggestionsOpenedForAnAccountKeepTheDefaultCategory() {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Activity s = open(SuggestionResultActivity.createIntent("1002"));
		// Opened with only an account id, the screen keeps its default category title.
		assertEquals("人气关注", ((TextView) s.findViewById(R.id.HeaderTitle)).getText().toString());
		TestSupport.idleUntil(() -> rows(list(s), 1).contains("微博控"));
	}

	@Test
	public void failedSuggestionRefreshKeepsTheShownPeople() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		ListView stars = list(open(new Intent(RuntimeEnvironment.getApplication(), SuggestionResultActivity.class).putExtra("category", "ent").putExtra("categoryName", "娱乐")));
		TestSupport.idleUntil(() -> rows(stars, 1).contains("微博控"));
		// The server is put back in finally, so a failing refresh cannot leave later tests
		// offline.
		TestSupport.offline();
		try {
			refresh(stars);
		} finally {
			TestSupport.server();
		}
		// The failed refresh must leave the people who were already listed.
		assertTrue(rows(stars, 0).contains("微博控"));
	}

	@Test
	public void qqSquareOffersPeopleYouMayKnow() throws Exception {
		SearchActivity pub = pubTab("qq", "zhaoliu");
		// For a qq account the same tile opens KownPersonActivity.
		tap(pub.findViewById(R.id.llsquare2_2));
		Activity known = open(next());
		assertTrue(known instanceof KownPersonActivity);
		TestSupport.idleUntil(() -> rows(list(known), 1).contains("王五"));
	}

	@Test
	public void followAndUnfollowFromAUserList() throws Exception {
		TestSupport.signIn("sohu", "sunqi", "123456");
		standin.Store.Account me = standin.StandInServer.store().account("sohu", "2001");
		assertTrue(me.friends.contains("119166042"));
		Activity users = open(FollowingActivity.createIntent("2001").setClass(RuntimeEnvironment.getApplication(), FollowingActivity.class));
		// Waits until the rows are drawn and one of them shows an unfollow button.
		TestSupport.idleUntil(() -> !rows(list(users), 1).isEmpty() && find(list(users), users.getString(R.string.user_label_unfollow)) != null);
		TextView button = find(list(users), users.getString(R.string.user_label_unfollow));
		button.performClick();
		confirm();
		TestSupport.idleUntil(() -> !me.friends.contains("119166042"));
		TestSupport.idleUntil(() -> users.getString(R.string.user_label_follow).contentEquals(button.getText()));
		// an avatar loading later redraws the rows; the label stays
		((UserArrayAdapter) ((HeaderViewListAdapter) list(users).getAdapter()).getWrappedAdapter()).refresh();
		rows(list(users), 1);
		assertEquals(users.getString(R.string.user_label_follow), button.getText().toString());
		button.performClick();
		confirm();
		TestSupport.idleUntil(() -> me.friends.contains("119166042"));
		TestSupport.idleUntil(() -> users.getString(R.string.user_label_unfollow).contentEquals(button.getText()));
		((UserArrayAdapter) ((HeaderViewListAdapter) list(users).getAdapter()).getWrappedAdapter()).refresh();
		rows(list(users), 1);
		assertEquals(users.getString(R.string.user_label_unfollow), button.getText().toString());
	}
}
