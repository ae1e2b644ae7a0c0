/*
 * Exercises EditActivity as a user would: plain posts, pictures through PictureEffectActivity and
 * ZoomActivity, comments, replies, reposts, several services at once, drafts, pickers, shares and
 * shortcuts. Each result is checked in StandInServer's Store rather than only on screen. Most
 * tests sign in through TestSupport.signIn, open the composer from an Intent, and call send, which
 * waits until the send task either finishes the screen or enables Send again. Screens opened for a
 * result are driven on their own, and their results go back through returnTo, which pauses and
 * resumes the composer as the framework does. NATIVE graphics mode gives bitmaps real pixels, so
 * the colour checks can read them.
 */
package cn.elvalia.weiboc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.TestSupport;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.inputedit.InputEditActivity;
import standin.StandInServer;
import standin.Store;

/** The composer (EditActivity and the screens it opens), signed in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposerJobsTest {
	/**
	 * nanoTime makes each run's texts unique, so status() and comment() find this test's entry and
	 * not one an earlier test left in the store.
	 */
	private final String stamp = " " + System.nanoTime();

	@Before
	public void setUp() {
		TestSupport.server();
		// redPng and the saved downloads are written under the external storage directory, which
		// is reported mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- jobs

	@Test
	public void newPostCountsRefusesEmptyAndOverLimitThenSends() {
		signIn("sina", "zhangsan");
		EditActivity a = open(new Intent());
		((GridView) a.findViewById(R.id.myGrid)).performItemClick(null, 0, 0);
		// Whatever the first grid item put in the box is kept, because text is read back from the
		// box after the append.
		box(a).append("雪景 @李四 #下雪了#" + stamp);
		String text = box(a).getText().toString();
		// The counter shows 140 minus the text length, so 20 characters read "120".
		assertEquals(String.valueOf(140 - text.length()), ((TextView) a.findViewById(R.id.tv_text_limit)).getText().toString());
		send(a, "");
		assertEquals(a.getString(R.string.write_label_send_msg_no_content), ShadowToast.getTextOfLatestToast());
		// 145 copies of one character are 5 over the 140 limit, so the toast carries 5.
		send(a, new String(new char[145]).replace('\0', '长'));
		assertEquals(MessageFormat.format(a.getString(R.string.overtop_edit_limited), 5), ShadowToast.getTextOfLatestToast());
		send(a, text);
		assertTrue(a.isFinishing());
		Store.Status s = status("sina", text);
		assertEquals("zhangsan", s.user.name);
		assertTrue(store().userTimeline(s.user).contains(s));
		assertEquals("sent to sina", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureGoesThroughEffectsAndZoomToPostphoto() throws Exception {
		signIn("sina", "zhangsan");
		// The controller is kept because results from the gallery and effect screens must be
		// delivered through it.
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		assertFalse(a.findViewById(R.id.iv_insertpic).isShown());
		a.findViewById(R.id.ib_insert_pic).performClick();
		// Item 1 of the picture dialog starts ACTION_GET_CONTENT, as asserted next; the camera
		// test uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		returnTo(c, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPng(a))));
		Intent fx = shadowOf(a).getNextStartedActivityForResult().intent;
		PictureEffectActivity p = Robolectric.buildActivity(PictureEffectActivity.class, fx).setup().get();
		// Pixel (5, 5) of the red picture is not gray at first; after the second effect tile it
		// is.
		assertFalse(gray(bitmapOf(p.findViewById(R.id.switcher)).getPixel(5, 5)));
		((LinearLayout) p.findViewById(R.id.effect_lay)).getChildAt(1).findViewById(R.id.iv).performClick();
		assertTrue(gray(bitmapOf(p.findViewById(R.id.switcher)).getPixel(5, 5)));
		p.findViewById(R.id.finishBtn).performClick();
		TestSupport.idleUntil(p::isFinishing);
		// The effect screen's result code and intent go back to the composer unchanged.
		returnTo(c, fx, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		a.findViewById(R.id.iv_insertpic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Tapping the attached thumbnail and choosing item 1 starts ZoomActivity directly, not for
		// a result.
		Intent zoom = shadowOf(a).getNextStartedActivity();
		assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
		ZoomActivity z = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
		TestSupport.idleUntil(() -> z.findViewById(R.id.zoomview) != null);
		// Opened on the local picture, the zoom screen hides its save button.
		assertEquals(View.GONE, z.findViewById(R.id.btn_save_zoom).getVisibility());
		send(a, "雪景照片" + stamp);
		Store.Status s = status("sina", "雪景照片" + stamp);
		// The number before ".jpg" in the picture URL keys Store.pictures, so ".../42.jpg" looks
		// up "42".
		byte[] jpg = store().pictures.get(s.picture.replaceAll(".*/(\\d+)\\.jpg", "$1"));
		Bitmap up = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// Width 60 is redPng's width, so the upload was not scaled, and a gray pixel shows the
		// effect reached the server.
		assertEquals(60, up.getWidth());
		assertTrue(gray(up.getPixel(30, 20)));
		// Opened with PhotoUrl, the zoom screen loads the posted picture and offers save.
		ZoomActivity shown = Robolectric.buildActivity(ZoomActivity.class, new Intent().putExtra("PhotoUrl", s.picture)).setup().get();
		TestSupport.idleUntil(() -> shown.findViewById(R.id.btn_save_zoom) != null);
		shown.findViewById(R.id.btn_save_zoom).performClick();
		// The download lands in weibokong_img under the last path segment of the picture URL.
		File saved = new File(Environment.getExternalStorageDirectory(), "weibokong_img/" + s.picture.replaceAll(".*/", ""));
		TestSupport.idleUntil(() -> (shown.getString(R.string.download_success) + saved).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(jpg.length, saved.length());
		// A second save of a file already there must add exactly one toast, the has_exists one;
		// the looper is idled after the download thread ends so its posted toast is shown.
		int toasts = ShadowToast.shownToastCount();
		shown.findViewById(R.id.btn_save_zoom).performClick();
		TestSupport.idleUntil(() -> !shown.downloadThread.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(shown.getString(R.string.has_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewZoomsWithPinchAndPansWithOneFinger() throws Exception {
		signIn("sina", "zhangsan");
		Intent i = new Intent(app(), ZoomActivity.class).putExtra("PhotoUri", Uri.fromFile(redPng(app())).toString()).putExtra("Flag", "1");
		ZoomActivity z = Robolectric.buildActivity(ZoomActivity.class, i).setup().get();
		TestSupport.idleUntil(() -> z.findViewById(R.id.zoomview) != null && z.findViewById(R.id.zoomview).getWidth() > 0);
		View v = z.findViewById(R.id.zoomview);
		cn.elvalia.weiboc.ui.zoom.ZoomState st = (cn.elvalia.weiboc.ui.zoom.ZoomState) org.robolectric.util.ReflectionHelpers.getField(v, "mState");
		// Fingers start 40 px apart and spread to 80 px, doubling the zoom; the pan stays centred
		// at 0.5.
		int cx = v.getWidth() / 2, y = v.getHeight() / 2;
		touch(z, MotionEvent.ACTION_DOWN, cx - 20, y);
		// POINTER_DOWN shifted by index 1 marks the second finger joining the first.
		touch(z, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 20, y, cx + 20, y);
		touch(z, MotionEvent.ACTION_MOVE, cx - 40, y, cx + 40, y);
		touch(z, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 40, y, cx + 40, y);
		touch(z, MotionEvent.ACTION_UP, cx - 40, y);
		assertEquals(2f, st.getZoom(), 0.01f);
		assertEquals(0.5f, st.getPanX(), 0.01f);
		touch(z, MotionEvent.ACTION_DOWN, cx + 40, y);
		touch(z, MotionEvent.ACTION_MOVE, cx - 20, y);
		touch(z, MotionEvent.ACTION_UP, cx - 20, y);
		// The one-finger drag moves 60 px left, and the expected pan grows by 60 / width / zoom 2;
		// with a 480 px view that is 0.5 + 0.0625.
		assertEquals(0.5f + 60f / v.getWidth() / 2, st.getPanX(), 0.01f);
		assertEquals(2f, st.getZoom(), 0.01f);
	}

	@Test
	public void commentGoesToTheStatus() {
		signIn("sina", "zhangsan");
		Store.Status o = status("sina", "上海也下雪了吗 #下雪了#");
		EditActivity a = open(EditActivity.createReplyIntent(app(), "李四", o.text, o.id, null));
		// A reply composer hides the service list, since the comment belongs to the one status.
		assertFalse(a.findViewById(R.id.ib_sysadd).isShown());
		send(a, "评论" + stamp);
		assertTrue(a.isFinishing());
		Store.Comment c = comment("sina", "评论" + stamp);
		assertEquals(o, c.status);
		assertEquals("zhangsan", c.user.name);
	}

	@Test
	public void replyToACommentIsThreaded() {
		signIn("sina", "zhangsan");
		Store.Status o = status("sina", "上海也下雪了吗 #下雪了#");
		// The first comment is made directly in the store by another account, so the reply targets
		// an existing comment id.
		Store.Comment first = store().comment(store().account("sina", "lisi"), o.id, "原评论" + stamp, null);
		EditActivity a = open(EditActivity.createNewReplyIntent("李四", first.id, o.id));
		send(a, "回复" + stamp);
		assertTrue(a.isFinishing());
		Store.Comment c = comment("sina", "回复" + stamp);
		assertEquals(first, c.replyTo);
		assertEquals(o, c.status);
	}

	@Test
	public void repostOnTheSameServiceAndAcrossServices() {
		signIn("sina", "zhangsan");
		signIn("sohu", "sunqi");
		Store.Status o = status("sohu", "西湖真美 #旅行#");
		Intent repost = EditActivity.createNewRepostIntent(app(), o.text, "", "孙七", null, o.id, null);
		// The first repost stays on sohu, the original's service, and points at it as retweeted.
		EditActivity a = open(repost);
		send(a, "好美" + stamp);
		assertTrue(a.isFinishing());
		assertEquals(o, status("sohu", "好美" + stamp).retweeted);
		EditActivity b = open(repost);
		// Checking row 0 adds a second service; the box then holds the quoted original and is
		// disabled, so send(b, null) posts that quote as it is.
		row(b, 0).performClick();
		String quoted = box(b).getText().toString();
		assertEquals("转 /孙七: 西湖真美 #旅行#[搜狐微博]", quoted);
		assertFalse(box(b).isEnabled());
		int reposts = store().reposts(o);
		send(b, null);
		assertTrue(b.isFinishing());
		assertEquals("zhangsan", status("sina", quoted).user.name);
		// The cross-service repost still counts once against the original on its own service.
		assertEquals(reposts + 1, store().reposts(o));
	}

	@Test
	public void postToSeveralServicesAtOnce() {
		signIn("sina", "zhangsan");
		signIn("sohu", "sunqi");
		EditActivity a = open(new Intent());
		// Checking row 0 adds the second signed-in service to the one already current.
		row(a, 0).performClick();
		send(a, "同步" + stamp);
		assertTrue(a.isFinishing());
		assertEquals("zhangsan", status("sina", "同步" + stamp).user.name);
		assertEquals("sunqi", status("sohu", "同步" + stamp).user.name);
	}

	@Test
	public void gridNewPostButtonPostsToTheCheckedService() {
		signIn("sina", "zhangsan");
		signIn("sohu", "sunqi");
		WeiboEntryActivity grid = Robolectric.buildActivity(WeiboEntryActivity.class).setup().get();
		AdapterView<?> tiles = grid.findViewById(R.id.weibo_grid);
		TestSupport.idleUntil(() -> tiles.getAdapter() != null);
		grid.findViewById(R.id.NewBlog).performClick();
		Intent started = shadowOf(grid).getNextStartedActivity();
		assertEquals(EditActivity.ACTION_NEW, started.getAction());
		EditActivity a = open(started);
		send(a, "桌面" + stamp);
		// Nothing is checked when opened from the grid, so the first send is refused with the
		// no_sync toast and the screen stays open.
		assertEquals(a.getString(R.string.write_label_send_msg_no_sync), ShadowToast.getTextOfLatestToast());
		CheckBox sina = row(a, "sina");
		sina.performClick();
		send(a, null);
		assertTrue(a.isFinishing());
		assertEquals("zhangsan", status("sina", "桌面" + stamp).user.name);
		assertNull(status("sohu", "桌面" + stamp));
	}

	@Test
	public void directMessageFeedbackFromMore() {
		MoreActivity more = more(signIn("sohu", "sunqi"));
		ListView items = more.findViewById(R.id.moreItemsListView);
		// Item 4 of the More list opens a feedback composer, as the hint checked next shows.
		items.performItemClick(null, 4, 4);
		EditActivity a = open(shadowOf(more).getNextStartedActivity());
		assertEquals(a.getString(R.string.feedback_desc), box(a).getHint().toString());
		send(a, "建议" + stamp);
		assertTrue(a.isFinishing());
		boolean found = false;
		// Counted only when text, sender and recipient id all match in sohu's direct messages.
		for (Store.Dm m : store().service("sohu").dms)
			found |= m.text.equals("建议" + stamp) && m.sender.name.equals("sunqi") && m.recipient.id.equals("100000001");
		assertTrue(found);
	}

	@Test
	public void draftIsSavedOfferedBackAndDeleted() {
		signIn("sina", "zhangsan");
		EditActivity a = open(new Intent());
		box(a).setText("草稿" + stamp);
		a.findViewById(R.id.HeaderBack).performClick();
		// Back asks first; the positive button saves the text as a draft and closes the composer.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		EditActivity b = open(new Intent());
		// The next composer offers the draft, and the positive button restores its text.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("草稿" + stamp, box(b).getText().toString());
		open(new Intent());
		// The neutral button on the offer deletes the draft.
		button(AlertDialog.BUTTON_NEUTRAL);
		assertNull(WeiboConApplication.mDb.fetchDraftOfUser(WeiboConApplication.getMyselfId()));
		// With the draft gone no offer appears, so the latest dialog is still the earlier one.
		Dialog before = ShadowDialog.getLatestDialog();
		open(new Intent());
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void friendAndTopicPickersFillTheText() {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		a.findViewById(R.id.ib_insert_at).performClick();
		Intent at = shadowOf(a).getNextStartedActivityForResult().intent;
		InputEditActivity friends = Robolectric.buildActivity(InputEditActivity.class, at).setup().get();
		ListView list = friends.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		friends.findViewById(R.id.HeaderSave).performClick();
		// The friend list stays empty until HeaderSave is pressed, then fills with two entries in
		// the background.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		tap(list, "李四");
		returnTo(c, at, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		a.findViewById(R.id.ib_insert_topic).performClick();
		Intent topic = shadowOf(a).getNextStartedActivityForResult().intent;
		InputEditActivity topics = Robolectric.buildActivity(InputEditActivity.class, topic).setup().get();
		ListView tl = topics.findViewById(R.id.list);
		TestSupport.idleUntil(() -> tl.getAdapter() != null);
		tap(tl, "下雪了");
		returnTo(c, topic, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
		assertEquals("@李四 #下雪了#", box(a).getText().toString());
		// Pressing sure_insert_btn on a fresh topic picker with nothing chosen still returns
		// RESULT_OK.
		InputEditActivity again = Robolectric.buildActivity(InputEditActivity.class, topic).setup().get();
		again.findViewById(R.id.sure_insert_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	// ---- rules the jobs rest on

	@Test
	public void sharedImageFromAnotherAppIsPostedWithItsText() throws Exception {
		signIn("sina", "zhangsan");
		File png = redPng(null);
		// A share carries the text in EXTRA_TEXT and the picture's file URI in EXTRA_STREAM; the
		// composer takes both.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "分享" + stamp).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		EditActivity a = open(share);
		assertEquals("分享" + stamp, box(a).getText().toString());
		row(a, "sina").performClick();
		send(a, null);
		assertTrue(a.isFinishing());
		assertNotNull(status("sina", "分享" + stamp).picture);
	}

	@Test
	public void shortcutIsCreatedAndOpensTheComposer() {
		// ACTION_CREATE_SHORTCUT finishes during setup with the launch intent in
		// EXTRA_SHORTCUT_INTENT.
		ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
		Intent result = shadowOf(c.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		EditActivity a = open(shortcut);
		// Opening through the shortcut sets the static flag, and with no service checked the send
		// is refused.
		assertTrue(EditActivity.isShortCut());
		send(a, "快捷" + stamp);
		assertEquals(a.getString(R.string.write_label_send_msg_no_sync), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinaFeedbackOpensAFeedbackPost() {
		MoreActivity more = more(signIn("sina", "zhangsan"));
		((ListView) more.findViewById(R.id.moreItemsListView)).performItemClick(null, 4, 4);
		EditActivity a = open(shadowOf(more).getNextStartedActivity());
		assertEquals(a.getString(R.string.feedback), ((TextView) a.findViewById(R.id.HeaderTitle)).getText().toString());
		assertEquals(EditActivity.FEEDBACK_TEXT, box(a).getText().toString());
	}

	@Test
	public void draftsBelongToTheirAccount() {
		signIn("sina", "zhangsan");
		EditActivity a = open(new Intent());
		box(a).setText("新浪草稿" + stamp);
		a.findViewById(R.id.HeaderBack).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		signIn("sohu", "sunqi");
		Dialog before = ShadowDialog.getLatestDialog();
		// A draft saved under the sina account is not offered once sohu is the current account.
		open(new Intent());
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void draftPictureIsSent() throws Exception {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		attachPicture(c);
		box(c.get()).setText("带图草稿" + stamp);
		c.get().findViewById(R.id.HeaderBack).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		EditActivity b = open(new Intent());
		button(AlertDialog.BUTTON_POSITIVE);
		send(b, null);
		assertTrue(b.isFinishing());
		assertNotNull(status("sina", "带图草稿" + stamp).picture);
	}

	@Test
	public void cancelledPickerKeepsThePicture() throws Exception {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		attachPicture(c);
		a.findViewById(R.id.ib_insert_at).performClick();
		Intent at = shadowOf(a).getNextStartedActivityForResult().intent;
		InputEditActivity picker = Robolectric.buildActivity(InputEditActivity.class, at).setup().get();
		picker.findViewById(R.id.HeaderBack).performClick();
		// A picker closed by back returns no data, and the attached picture must survive it.
		returnTo(c, at, shadowOf(picker).getResultCode(), null);
		send(a, "保留图片" + stamp);
		assertNotNull(status("sina", "保留图片" + stamp).picture);
	}

	@Test
	public void deletedPictureIsNotSent() throws Exception {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		attachPicture(c);
		a.findViewById(R.id.iv_insertpic).performClick();
		// Item 0 on the thumbnail removes the picture, leaving neither text nor picture, so the
		// send is refused and the screen stays open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		send(a, "");
		assertEquals(a.getString(R.string.write_label_send_msg_no_content), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void cameraPhotoWithoutAnAnswerUriGoesToTheEffectScreen() {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		a.findViewById(R.id.ib_insert_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// The camera is asked to write to the EXTRA_OUTPUT URI; the answer carries no data, so
		// that URI is what the effect screen must receive.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		returnTo(c, camera, Activity.RESULT_OK, new Intent());
		Intent fx = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(photo, fx.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backKeyAsksBeforeLeavingAndSavesTheDraft() {
		signIn("sina", "zhangsan");
		EditActivity a = open(new Intent());
		box(a).setText("返回键草稿" + stamp);
		// A down and up of the back key bring up the dialog instead of finishing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals("返回键草稿" + stamp, WeiboConApplication.mDb.fetchDraftOfUser(WeiboConApplication.getMyselfId()).getDraft_txt());
	}

	@Test
	public void cancelledGalleryDropsThePictureAndTheTextIsSent() throws Exception {
		signIn("sina", "zhangsan");
		ActivityController<EditActivity> c = controller(new Intent());
		EditActivity a = c.get();
		attachPicture(c);
		a.findViewById(R.id.ib_insert_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// Cancelling the gallery drops the picture attached earlier, so the post goes out with
		// text only.
		returnTo(c, pick, Activity.RESULT_CANCELED, null);
		assertFalse(a.findViewById(R.id.iv_insertpic).isShown());
		send(a, "取消换图" + stamp);
		assertTrue(a.isFinishing());
		assertNull(status("sina", "取消换图" + stamp).picture);
	}

	@Test
	public void effectScreenReturnsThePictureItShows() throws Exception {
		Intent fx = new Intent(app(), PictureEffectActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(redPng(app())));
		PictureEffectActivity none = Robolectric.buildActivity(PictureEffectActivity.class, fx).setup().get();
		LinearLayout effects = none.findViewById(R.id.effect_lay);
		effects.getChildAt(1).findViewById(R.id.iv).performClick();
		// Picking the gray effect and then effect 0 must return the picture without gray.
		effects.getChildAt(0).findViewById(R.id.iv).performClick();
		assertFalse(gray(finished(none).getPixel(5, 5)));
		PictureEffectActivity tab = Robolectric.buildActivity(PictureEffectActivity.class, fx).setup().get();
		((LinearLayout) tab.findViewById(R.id.effect_lay)).getChildAt(1).findViewById(R.id.iv).performClick();
		// Changing to the frame tab after the gray effect returns a picture that is not gray
		// either.
		tab.findViewById(R.id.frameBtn).performClick();
		assertFalse(gray(finished(tab).getPixel(5, 5)));
	}

	// ---- helpers

	/** Taps Finish on the effect screen and decodes the picture it returns. */
	private static Bitmap finished(PictureEffectActivity p) {
		// The result carries the written picture as a file URI in EXTRA_STREAM, decoded from its
		// path.
		p.findViewById(R.id.finishBtn).performClick();
		TestSupport.idleUntil(p::isFinishing);
		Uri u = shadowOf(p).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		return BitmapFactory.decodeFile(u.getPath());
	}

	private static Store store() {
		return StandInServer.store();
	}

	private static android.content.Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private static Intent signIn(String service, String user) {
		// Every test account here signs in with the same password.
		return TestSupport.signIn(service, user, "123456");
	}

	/** The More screen, opened over the home screen a sign-in opens. */
	private static MoreActivity more(Intent home) {
		// The home tabs are opened first, so the More screen is built with the signed-in account
		// already set up.
		TestSupport.open(home);
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	private static ActivityController<EditActivity> controller(Intent i) {
		return Robolectric.buildActivity(EditActivity.class, i).setup();
	}

	private static EditActivity open(Intent i) {
		return controller(i).get();
	}

	private static EditText box(Activity a) {
		return a.findViewById(R.id.et_mblog);
	}

	/** Types text (unless null) and taps Send, then waits until the send task answered. */
	private static void send(EditActivity a, String text) {
		if (text != null) box(a).setText(text);
		// A refused send leaves Send enabled and shows a toast; a sent one finishes the screen,
		// and either ends the wait.
		a.findViewById(R.id.HeaderSave).performClick();
		TestSupport.idleUntil(() -> a.isFinishing() || a.findViewById(R.id.HeaderSave).isEnabled());
	}

	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling lets the button's handler and anything it posted run before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sync list's checkbox in row i (the list is opened first if it is hidden). */
	private static CheckBox row(EditActivity a, int i) {
		ListView l = a.findViewById(R.id.sysadd_ListView);
		// The list is opened by raw down and up touches at (1, 1) on ib_sysadd, not by a click.
		if (l.getVisibility() != View.VISIBLE) {
			View b = a.findViewById(R.id.ib_sysadd);
			b.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
			b.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		}
		TestSupport.idleUntil(() -> {
			// Each poll also advances the looper 50 ms, so delayed posts that add rows run, until
			// row i exists.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return l.getChildCount() > i;
		});
		return l.getChildAt(i).findViewById(R.id.syncChildCheck);
	}

	private static CheckBox row(EditActivity a, String channel) {
		// Rows are matched by the CheckBox's tag; an unlisted channel ends in idleUntil's 20 s
		// timeout once i passes the last row.
		for (int i = 0;; i++)
			if (channel.equals(row(a, i).getTag())) return row(a, i);
	}

	private static void tap(ListView l, String name) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (name.equals(l.getAdapter().getItem(i))) {
				// A row view from the adapter is passed, since item-click handlers may read it.
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	/** The result of a screen opened for a result, delivered as Android does: paused, result, resumed. */
	private static void returnTo(ActivityController<EditActivity> c, Intent request, int code, Intent data) {
		// Pause, result, resume is the order the framework delivers a result in, and code that
		// reacts on resume runs after it.
		c.pause();
		shadowOf(c.get()).receiveResult(request, code, data);
		c.resume();
	}

	/** Gallery pick → effect screen finished unchanged → back in the composer. */
	private static void attachPicture(ActivityController<EditActivity> c) throws Exception {
		EditActivity a = c.get();
		a.findViewById(R.id.ib_insert_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		returnTo(c, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPng(a))));
		Intent fx = shadowOf(a).getNextStartedActivityForResult().intent;
		PictureEffectActivity p = Robolectric.buildActivity(PictureEffectActivity.class, fx).setup().get();
		p.findViewById(R.id.finishBtn).performClick();
		TestSupport.idleUntil(p::isFinishing);
		returnTo(c, fx, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	private static File redPng(android.content.Context ctx) throws Exception {
		// A solid red 60 by 40 picture saved as red.png at the storage root; each call overwrites
		// the same file.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		File f = new File(Environment.getExternalStorageDirectory(), "red.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** One touch event with the given fingers (x, y pairs), dispatched to the screen as the window does. */
	private static void touch(Activity a, int action, int... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pp.length];
		for (int k = 0; k < pp.length; k++) {
			pp[k] = new MotionEvent.PointerProperties();
			// Finger k gets pointer id k; an odd-length xy drops its last value.
			pp[k].id = k;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].x = xy[2 * k];
			pc[k].y = xy[2 * k + 1];
		}
		long t = SystemClock.uptimeMillis();
		// One event with the same down and event time, marked as coming from a touchscreen.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean gray(int px) {
		// A pixel counts as gray when red, green and blue differ by under 12: pure red differs by
		// 255, 128,128,128 passes.
		return Math.abs(Color.red(px) - Color.green(px)) < 12 && Math.abs(Color.green(px) - Color.blue(px)) < 12;
	}

	private static Bitmap bitmapOf(View v) {
		// Works only on ImageViews whose drawable is a BitmapDrawable.
		return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
	}

	private static Store.Status status(String svc, String text) {
		// The scan holds the Store's lock, and returns null when no status has exactly this text.
		synchronized (store()) {
			for (Store.Status s : store().service(svc).statuses)
				if (text.equals(s.text)) return s;
		}
		return null;
	}

	private static Store.Comment comment(String svc, String text) {
		// As in status(): the scan holds the Store's lock and returns null when no comment matches
		// the text.
		synchronized (store()) {
			for (Store.Comment c : store().service(svc).comments)
				if (text.equals(c.text)) return c;
		}
		return null;
	}
}
