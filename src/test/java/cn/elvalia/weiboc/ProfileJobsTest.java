package cn.elvalia.weiboc;

import static cn.elvalia.weiboc.PubTabJobsTest.confirm;
import static cn.elvalia.weiboc.PubTabJobsTest.next;
import static cn.elvalia.weiboc.PubTabJobsTest.open;
import static cn.elvalia.weiboc.PubTabJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.activity.PictureEffectActivity;
import standin.Store;

/** Profiles, follow/block from a profile, editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

	/**
	 * Opens the activity for i and waits until its screen-name view shows name, which means the
	 * profile has loaded.
	 */
	static Activity profile(Intent i, String name) throws Exception {
		Activity p = open(i);
		TestSupport.idleUntil(() -> name.contentEquals(((TextView) p.findViewById(R.id.tv_profile_screenname)).getText()));
		return p;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the account up in the store that standin.StandInServer serves, so a test can read or
	 * change it behind the app.
	 */
	static Store.Account account(String blog, String id) {
		return standin.StandInServer.store().account(blog, id);
	}

	@Test
	public void profileOwnOtherAndFromMentionOpenTheirLists() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Activity own = profile(ProfileActivity.createIntent("1001"), "张三");
		// One's own profile offers editing instead of following.
		assertEquals(View.VISIBLE, own.findViewById(R.id.btn_profile_edit).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.btn_profile_follow).getVisibility());
		// Friend and follower counts must match the store's numbers for this account, 2 and 1.
		assertEquals("2", text(own, R.id.friends_count));
		assertEquals("1", text(own, R.id.followers_count));
		// Each count row opens its own list, and that list must load the expected people or
		// status.
		own.findViewById(R.id.rl_profile_friends).performClick();
		Activity following = open(next());
		assertTrue(following instanceof FollowingActivity);
		TestSupport.idleUntil(() -> rows((ListView) following.findViewById(R.id.tweet_list), 2).containsAll(java.util.Arrays.asList("微博控", "李四")));
		own.findViewById(R.id.followersLayout).performClick();
		Activity followers = open(next());
		assertTrue(followers instanceof FollowersActivity);
		TestSupport.idleUntil(() -> rows((ListView) followers.findViewById(R.id.tweet_list), 1).contains("李四"));
		own.findViewById(R.id.statusesLayout).performClick();
		Activity timeline = open(next());
		assertTrue(timeline instanceof UserTimelineActivity);
		TestSupport.idleUntil(() -> rows((ListView) timeline.findViewById(R.id.tweet_list), 1).stream().anyMatch(t -> t.contains("今天南京下雪了")));
		Activity other = profile(ProfileActivity.createIntent("1002"), "李四");
		assertEquals(other.getString(R.string.user_label_unfollow), text(other, R.id.btn_profile_follow));
		// A link that names the user by screen name rather than by id also opens the profile, here
		// one showing the VIP mark.
		Activity mention = profile(new Intent(Intent.ACTION_VIEW, Uri.parse("weibokong://user?uid=微博控")), "微博控");
		assertEquals(View.VISIBLE, mention.findViewById(R.id.ivVip).getVisibility());
	}

	@Test
	public void followUnfollowBlockUnblockFromAProfile() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Store.Account me = account("sina", "1001");
		Activity p = profile(ProfileActivity.createIntent("2132263041"), "微博控");
		Button follow = (Button) p.findViewById(R.id.btn_profile_follow);
		// The button reads user_label_unfollow while the user is followed; clicking it and
		// confirming unfollows, and the store then loses the friend.
		assertEquals(p.getString(R.string.user_label_unfollow), follow.getText().toString());
		follow.performClick();
		confirm();
		TestSupport.idleUntil(() -> p.getString(R.string.user_label_follow).contentEquals(follow.getText()));
		assertTrue(!me.friends.contains("2132263041"));
		follow.performClick();
		confirm();
		TestSupport.idleUntil(() -> p.getString(R.string.user_label_unfollow).contentEquals(follow.getText()));
		assertTrue(me.friends.contains("2132263041"));
		// Making the other account follow back lets the test see the block drop both directions.
		account("sina", "2132263041").friends.add("1001");
		p.findViewById(R.id.btn_profile_black).performClick();
		confirm();
		// After a block the follow button reads user_label_destroy; clicking it and confirming
		// unblocks, which returns the label to follow.
		TestSupport.idleUntil(() -> p.getString(R.string.user_label_destroy).contentEquals(follow.getText()));
		// the block drops the follow both ways
		assertTrue(me.blocks.contains("2132263041") && !me.friends.contains("2132263041") && !account("sina", "2132263041").friends.contains("1001"));
		follow.performClick();
		confirm();
		TestSupport.idleUntil(() -> p.getString(R.string.user_label_follow).contentEquals(follow.getText()));
		assertTrue(!me.blocks.contains("2132263041"));
	}

	@Test
	public void failedBlockRestoresTheFollowLabel() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Activity p = profile(ProfileActivity.createIntent("1002"), "李四");
		// Giving the API an unusable token makes the block request fail.
		WeiboConApplication.mApi.setToken("revoked", "revoked");
		p.findViewById(R.id.btn_profile_black).performClick();
		confirm();
		TestSupport.idleUntil(() -> p.getString(R.string.add_black_list_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The failure must put back the label that was shown before the block.
		assertEquals(p.getString(R.string.user_label_unfollow), text(p, R.id.btn_profile_follow));
	}

	@Test
	public void editOwnNicknameAndPortrait() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Store.Account me = account("sina", "1001");
		// The avatar is saved so that the finally block can restore the shared account for later
		// tests.
		String avatar = me.avatar;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			Activity p = profile(ProfileActivity.createIntent("1001"), "张三");
			p.findViewById(R.id.btn_profile_edit).performClick();
			Activity edit = open(next());
			assertEquals("张三", text(edit, R.id.tvNick_content));
			edit.findViewById(R.id.llUploadPortrait).performClick();
			// The second item of the portrait dialog picks from the gallery with
			// ACTION_GET_CONTENT.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent pick = next();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			File png = new File(edit.getCacheDir(), "pick.png");
			// A 64x64 red PNG stands for the picked picture, so the effects screen gets a real
			// image to decode.
			Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The picked URI leads to the effects screen, whose result is then passed back to edit
			// by hand.
			shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			Intent effectIntent = next();
			Activity effect = open(effectIntent);
			assertTrue(effect instanceof PictureEffectActivity);
			effect.findViewById(R.id.finishBtn).performClick();
			TestSupport.idleUntil(effect::isFinishing);
			shadowOf(edit).receiveResult(effectIntent, shadowOf(effect).getResultCode(), shadowOf(effect).getResultIntent());
			((EditText) edit.findViewById(R.id.tvNick_content)).setText("张三_new");
			edit.findViewById(R.id.HeaderSave).performClick();
			TestSupport.idleUntil(edit::isFinishing);
			// Saving must change the stored nickname and avatar, and the edit screen then
			// finishes.
			assertEquals("张三_new", me.screenName);
			assertNotEquals(avatar, me.avatar);
			// The intent started after saving has no explicit component, so resolving it must land
			// on ProfileActivity.
			assertEquals(ProfileActivity.class.getName(),
					RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next(), 0).activityInfo.name);
		} finally {
			// The account is shared across tests, so its name and avatar are put back even when an
			// assertion fails.
			me.screenName = "张三";
			me.avatar = avatar;
		}
	}

	@Test
	public void cameraPortraitGoesToTheEffectsAndAnUnmountedCardIsReported() throws Exception {
		TestSupport.signIn("sina", "zhangsan", "123456");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity p = profile(ProfileActivity.createIntent("1001"), "张三");
		p.findViewById(R.id.btn_profile_edit).performClick();
		Activity edit = open(next());
		edit.findViewById(R.id.llUploadPortrait).performClick();
		// The first dialog item opens the camera; its EXTRA_OUTPUT URI is where the picture is
		// expected.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = next();
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The test writes the photo to that URI itself, standing in for the camera app.
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera returns an empty intent, so the effects screen must receive the saved URI as
		// EXTRA_STREAM.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent effectIntent = next();
		assertEquals(photo, effectIntent.getParcelableExtra(Intent.EXTRA_STREAM));
		Activity effect = open(effectIntent);
		effect.findViewById(R.id.finishBtn).performClick();
		TestSupport.idleUntil(effect::isFinishing);
		// Storage is unmounted before the effects result arrives, so the upload fails with
		// update_head_profile_failed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(edit).receiveResult(effectIntent, shadowOf(effect).getResultCode(), shadowOf(effect).getResultIntent());
		assertEquals(edit.getString(R.string.update_head_profile_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nicknameIsCheckedByTheServiceRules() throws Exception {
		TestSupport.signIn("sohu", "sunqi", "123456");
		Activity p = profile(ProfileActivity.createIntent("2001"), "孙七");
		p.findViewById(R.id.btn_profile_edit).performClick();
		Activity edit = open(next());
		((EditText) edit.findViewById(R.id.tvNick_content)).setText("孙_七");
		edit.findViewById(R.id.HeaderSave).performClick();
		TestSupport.idleUntil(() -> edit.getString(R.string.sohunicknameerror).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("孙七", account("sohu", "2001").screenName);
	}
}
