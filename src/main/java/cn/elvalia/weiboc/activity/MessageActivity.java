/*
 * Hosts three child screens (MentionActivity, CommentActivity, DmActivity) inside one container
 * and swaps which one is shown when a title button is tapped. Each switch stores the tab key in
 * Utils.refreshType, clears the container, and adds the decor view of the child started through
 * the local activity manager. switchFocus then repaints the three buttons so only the tapped one
 * looks selected. ConfigUtil.currentUserType decides which buttons appear, and static helpers
 * build intents that reach this screen by its action string.
 */
package cn.elvalia.weiboc.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.elvalia.weiboc.CommentActivity;
import cn.elvalia.weiboc.DmActivity;
import cn.elvalia.weiboc.MentionActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;

public class MessageActivity extends ActivityGroup implements
		View.OnClickListener {

	private Button btnAtMe;
	private Button btnComment;
	private Button btnMessage;

	/**
	 * Static, so every instance shares one container reference, and each onCreate replaces it with
	 * the view from its own layout.
	 */
	private static LinearLayout container;
	public static final String ATME = "atme";
	public static final String COMMENT = "comment";
	public static final String MESSAGE = "dm";
	private static String TAG = "MessageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before any layout work, so errors later in this method already reach the
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.message);
		// ATME is the default tab, so refreshType starts as ATME to match the child added below.
		Utils.refreshType = ATME;
		container = (LinearLayout) findViewById(R.id.containerBody);
		btnAtMe = (Button) findViewById(R.id.titleat);
		btnComment = (Button) findViewById(R.id.titlecomment);
		btnMessage = (Button) findViewById(R.id.titlemessage);
		btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_selected);
		// For a "qq" account the comment button is hidden and gets no listener; every other type,
		// including null, can use it.
		if (!"qq".equals(ConfigUtil.currentUserType)) {
			btnComment.setOnClickListener(this);
		} else {
			btnComment.setVisibility(View.GONE);
		}
		// Only "sina" hides the message button; its listener is still attached below, but a GONE
		// view receives no taps.
		if ("sina".equals(ConfigUtil.currentUserType)) {
			btnMessage.setVisibility(View.GONE);
		}
		btnMessage.setOnClickListener(this);
		btnAtMe.setOnClickListener(this);

		// Clearing first keeps exactly one child view in the container, and the id passed to
		// startActivity keys the child in the local activity manager.
		container.removeAllViews();
		container.addView(getLocalActivityManager()
				.startActivity(
						ATME,
						new Intent(this, MentionActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
		btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_selected);
	}

	/**
	 * Builds an implicit intent matched by LAUNCH_ACTION rather than by class; CLEAR_TOP removes
	 * activities above an existing instance of the target in the task.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createNewTaskIntent(Context context) {
		Intent intent = createIntent(context);
		// NEW_TASK is needed when the caller is not an activity, such as a service or broadcast
		// receiver.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static final String LAUNCH_ACTION = "elvalia.action.weibo.Message";
	public static final String LAUNCH_ACTION_COMMENT = "cn.elvalia.weiboc.message.comment";
	public static final String LAUNCH_ACTION_DM = "cn.elvalia.weiboc.message.dm";
	public static final String LAUNCH_ACTION_ATME = "cn.elvalia.weiboc.message.atme";
	public static final int COMMENTS = 1;
	public static final int MENTION = 2;
	public static final int DMESSAGE = 3;
	private static final int FANS = 4;
	private static final String STATUSQQ = "5";
	public static final String MENTIONQQ = "6";
	public static final String DMESSAGEQQ = "7";
	private static final String FANSQQ = "8";
	private static final String COMMENTSQQ = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the home screen's mRadioButton1 checked whenever this screen returns to the front,
		// which needs HomeActivity.mThis to be set already.
		HomeActivity.mThis.mRadioButton1.setChecked(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// switchFocus runs first, so the two unchosen buttons are reset to the normal background
		// before the matching branch below runs.
		switchFocus(v.getId());

		switch (v.getId()) {
		case R.id.titleat:
			Utils.refreshType = ATME;
			container.removeAllViews();
			container.addView(getLocalActivityManager()
					.startActivity(
							ATME,
							new Intent(this, MentionActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			break;
		case R.id.titlecomment:
			Utils.refreshType = COMMENT;
			container.removeAllViews();
			container.addView(getLocalActivityManager()
					.startActivity(
							COMMENT,
							new Intent(this, CommentActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			btnComment
					.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			// Unlike the ATME branch, the comment and message branches also broadcast a refresh
			// action after swapping in their child.
			sendBroadcast(new Intent("action.elvalia.refresh.cm"));
			break;
		case R.id.titlemessage:
			Utils.refreshType = MESSAGE;
			container.removeAllViews();
			// The manager key here is the literal "message", not the MESSAGE constant that is
			// stored in refreshType.
			container.addView(getLocalActivityManager()
					.startActivity(
							"message",
							new Intent(this, DmActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			btnMessage
					.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			sendBroadcast(new Intent("action.elvalia.refresh.dm"));
			break;
		}
	}

	/**
	 * Ids other than the three title buttons leave all backgrounds untouched.
	 */
	private void switchFocus(int id) {
		switch (id) {
		case R.id.titleat:
			btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			btnComment
					.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			btnMessage
					.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			break;
		case R.id.titlecomment:
			btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			btnComment
					.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			btnMessage
					.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			break;
		case R.id.titlemessage:
			btnAtMe.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			btnComment
					.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			btnMessage
					.setBackgroundResource(R.drawable.message_group_title_bar_selected);
			break;
		}
	}
}
