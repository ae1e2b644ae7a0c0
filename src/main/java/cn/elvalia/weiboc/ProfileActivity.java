/*
 * Shows one user's profile and lets the viewer follow or unfollow, block or unblock, mention,
 * message, or edit their own profile. _onCreate works out userId from the extras or the data URI,
 * initControls wires the views, and doGetProfileInfo starts GetProfileTask. That task loads the
 * User into profileInfo in the background, and its listener then calls bindControl to fill the
 * screen. The follow button's label doubles as state: followButtonListener picks its action from
 * the label, each task's onPreExecute sets a progress label, and each task listener sets the final
 * one. Most branches depend on the account type string in ConfigUtil.currentUserType.
 */
package cn.elvalia.weiboc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.Iterator;

import bravelio.User;
import bravelio.WeiboException;
import org.json.JSONObject;

/**
 * profileInfo, isBlockOfSina and the follow button are shared between the background tasks and the
 * click handlers, so the order in which tasks finish decides what the screen shows.
 */
public class ProfileActivity extends WithHeaderActivity {

	private static final String TAG = "ProfileActivity";
	/**
	 * USER_ID, SEX and INTRODUCTION key both the intents that open this screen and the extras
	 * passed on to EditProfileActivity.
	 */
	public static final String USER_ID = "userid";
	public static final String SEX = "sex";
	public static final String INTRODUCTION = "introduction";
	/**
	 * Boolean extra; when true, _onCreate uses the page_title_gf header title instead of the
	 * normal profile title.
	 */
	private static final String USER_TYPE = "usertype";
	private static final String USER_ME = "myself";
	/**
	 * Intents built by the factories below carry only this action and no class, so Android
	 * delivers them to whichever activity declares this action.
	 */
	private static final String LAUNCH_ACTION = "elvalia.action.weibo.PROFILE";
	/**
	 * Id of the signed-in account; it becomes userId when the launching intent has no extras.
	 */
	private String myself;
	private ImageButton sendMentionBtn, sendDmBtn, addBlackProfileBtn;
	private TextView profileScreenName, userLocation, userGender, userInfo,
			friendsCount, followersCount, statusCount;
	private Button followingBtn, editProfileBtn;
	private ImageView profileImageView, vip;
	/**
	 * Stays null until GetProfileTask succeeds. Every click handler set in initControls and
	 * bindControl reads it when clicked, so those handlers assume the load has finished.
	 */
	private User profileInfo;
	private String userId;
	/**
	 * Each task reference is kept so that a request made while the same task is RUNNING is ignored
	 * instead of starting a second copy.
	 */
	private GenericTask profileInfoTask, setFollowingTask, cancelFollowingTask,
			setBlackTask, cancelBlackTask;
	private LinearLayout friendsLayout, followersLayout, statusesLayout;
	/**
	 * Set only for the "sina" account type, in GetProfileTask. When true, bindControl turns the
	 * follow button into an unblock button after the follow branch has run.
	 */
	private boolean isBlockOfSina = false;
	/**
	 * Set when the intent has a data URI; it makes GetProfileTask look the user up by nickname
	 * instead of by id.
	 */
	boolean isClickMention;

	public static Intent createIntent(String userId) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(USER_ID, userId);
		return intent;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a copy of this screen already in the task and removes the
	 * activities above it, instead of stacking a new copy.
	 */
	public static Intent createIntentToMore(String userId) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(USER_ID, userId);
		return intent;
	}

	/**
	 * Adds the USER_ME int extra; the result carries no flags, unlike createIntentToEditProfile.
	 */
	public static Intent createIntent(String userId, int ismyself) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(USER_ID, userId);
		intent.putExtra(USER_ME, ismyself);
		return intent;
	}

	public static Intent createIntentToEditProfile(String userId, int ismyself) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(USER_ID, userId);
		intent.putExtra(USER_ME, ismyself);
		return intent;
	}

	/**
	 * type goes into USER_TYPE, so passing true makes the opened screen use the official-account
	 * title.
	 */
	public static Intent createIntent(String userId, boolean type) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(USER_ID, userId);
		intent.putExtra(USER_TYPE, type);
		return intent;
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Setup runs only when the base class accepts creation; otherwise false is returned and no
		// views are bound.
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.profile);
			myself = WeiboConApplication.getMyselfId();
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			boolean isOfficial = false;
			if (extras != null) {
				// Bundle.getString returns null when the key is absent, so an intent with extras
				// but no USER_ID leaves userId null.
				userId = extras.getString(USER_ID);
				isOfficial = extras.getBoolean(USER_TYPE);
				extras.getInt(USER_ME);
				this.initHeader(HEADER_STYLE_BACK);
			} else {
				// With no extras at all, the signed-in user's own profile is shown.
				userId = myself;
				this.initHeader(HEADER_STYLE_BACK);
			}

			// isOfficial is false unless the USER_TYPE extra is present and true, because
			// getBoolean defaults to false.
			setHeaderTitle(isOfficial ? R.string.page_title_gf
					: R.string.pages_profile);
			/**
			 * Parse the intent data, get uid
			 */
			Uri data = intent.getData();

			// A data URI wins over the extras. For example, a URI with the query uid=abc sets
			// userId to "abc" and switches the lookup to nickname mode.
			if (data != null) {
				userId = data.getQueryParameter("uid");
				isClickMention = true;
			}

			// The views must be looked up before the load starts, because the task's listener
			// binds data into them.
			initControls();
			doGetProfileInfo();
			return true;
		}
		return false;
	}


	/**
	 * Looks up every view and attaches the handlers that do not depend on the loaded user's state.
	 * Those handlers read profileInfo only when clicked.
	 */
	private void initControls() {
		sendMentionBtn = (ImageButton) findViewById(R.id.btn_profile_at);
		sendDmBtn = (ImageButton) findViewById(R.id.btn_profile_dm);
		addBlackProfileBtn = (ImageButton) findViewById(R.id.btn_profile_black);
		profileImageView = (ImageView) findViewById(R.id.iv_profile_image);
		vip = (ImageView) findViewById(R.id.ivVip);
		profileScreenName = (TextView) findViewById(R.id.tv_profile_screenname);
		userLocation = (TextView) findViewById(R.id.tv_profile_user_location);
		userGender = (TextView) findViewById(R.id.tv_profile_user_sex);
		userInfo = (TextView) findViewById(R.id.tv_profile_user_info);
		friendsCount = (TextView) findViewById(R.id.friends_count);
		followersCount = (TextView) findViewById(R.id.followers_count);
		// Refresh goes through doGetProfileInfo, so tapping it while a load is still running does
		// nothing.
		findViewById(R.id.btn_profile_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						doGetProfileInfo();
					}
				});
		statusCount = (TextView) findViewById(R.id.statuses_count);
		friendsLayout = (LinearLayout) findViewById(R.id.rl_profile_friends);
		followersLayout = (LinearLayout) findViewById(R.id.followersLayout);
		statusesLayout = (LinearLayout) findViewById(R.id.statusesLayout);
		followingBtn = (Button) findViewById(R.id.btn_profile_follow);
		editProfileBtn = (Button) findViewById(R.id.btn_profile_edit);

		friendsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = FollowingActivity.createIntent(profileInfo
						.getId());
				intent.setClass(ProfileActivity.this, FollowingActivity.class);
				startActivity(intent);

			}
		});
		followersLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = FollowersActivity.createIntent(profileInfo
						.getId());
				intent.setClass(ProfileActivity.this, FollowersActivity.class);
				startActivity(intent);

			}
		});
		// Picks the name shown on the user's timeline. "wangyi" always uses getName, and other
		// types use the screen name, falling back to getName when it is empty.
		statusesLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String showName = "";
				if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					showName = profileInfo.getName();
				} else if (!Utils.isEmpty(profileInfo.getScreenName())) {
					showName = profileInfo.getScreenName();
				} else {
					showName = profileInfo.getName();
				}
				Intent intent = UserTimelineActivity.createIntent(
						profileInfo.getId() + "", showName);
				launchActivity(intent);

			}
		});
		// For the "sohu" type the block button only shows a toast; every other type gets the
		// confirm-and-block flow in setBlackListener.
		if ("sohu".equals(ConfigUtil.currentUserType)) {
			addBlackProfileBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Toast.makeText(ProfileActivity.this,
							R.string.channel_state_cancel_disabled,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			addBlackProfileBtn.setOnClickListener(setBlackListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Starts a new GetProfileTask unless one is RUNNING. A fresh instance is needed each time,
	 * because an AsyncTask can be executed only once.
	 */
	private void doGetProfileInfo() {
		if (profileInfoTask == null
				|| profileInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
			profileInfoTask = new GetProfileTask();
			profileInfoTask.setListener(profileInfoTaskListener);
			TaskParams params = new TaskParams();
			profileInfoTask.execute(params);
		}
	}

	/**
	 * Treats the profile as the viewer's own only when both the id and the display name match the
	 * stored values. "wangyi" compares getName; other types compare getScreenName. It needs
	 * profileInfo to be non-null.
	 */
	private boolean isMyself() {
		boolean flag = false;
		if (ConfigUtil.currentUserType.equals("wangyi")) {
			if (ConfigUtil.currentUserType.equals("wangyi")
					&& WeiboConApplication.getMyselfId().equals(
							profileInfo.getId())
					&& WeiboConApplication.getMyselfScreenName().equals(
							profileInfo.getName())) {
				flag = true;
			}
		} else {
			if (WeiboConApplication.getMyselfId().equals(profileInfo.getId())
					&& WeiboConApplication.getMyselfScreenName().equals(
							profileInfo.getScreenName())) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Runs after a successful load and sets visibility in layers: by account type first, then the
	 * own-profile override, then the follow state, and finally the block override. Each later
	 * layer overwrites the earlier ones, so their order matters.
	 */
	private void bindControl() {
		// For "sina" the direct-message button is hidden and the block button shown; every other
		// type gets the reverse.
		if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
			sendDmBtn.setVisibility(View.GONE);
			addBlackProfileBtn.setVisibility(View.VISIBLE);
		} else {
			sendDmBtn.setVisibility(View.VISIBLE);
			addBlackProfileBtn.setVisibility(View.GONE);
		}

		// On the viewer's own profile the mention, message and block buttons are hidden whatever
		// the account type.
		if (isMyself()) {
			sendMentionBtn.setVisibility(View.GONE);
			sendDmBtn.setVisibility(View.GONE);
			addBlackProfileBtn.setVisibility(View.GONE);

		} else {

			sendMentionBtn.setVisibility(View.VISIBLE);
			// Opens the editor with the text "@name " already filled in. For a user named bob that
			// is "@bob ", with "wangyi" using getName and others the screen name.
			sendMentionBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("wangyi".equals(ConfigUtil.currentUserType)) {
						Intent intent = EditActivity
								.createNewTweetIntent(String.format("@%s ",
										profileInfo.getName()));
						startActivity(intent);
					} else {
						Intent intent = EditActivity
								.createNewTweetIntent(String.format("@%s ",
										profileInfo.getScreenName()));
						startActivity(intent);
					}
				}
			});

			sendDmBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = EditActivity.createDMessageIntent(profileInfo
							.getId()
							+ "", getString(R.string.message));
					startActivity(it);
				}
			});

		}

		// The cache returns a bitmap to show at once, and callback swaps in a new one when the
		// cache calls refresh. For "qq" the URL gets a trailing "/", and the same suffix is added
		// wherever a "qq" avatar URL is stored or passed on in this class.
		if (!Utils.isEmpty(profileInfo.getProfileImageUrl())) {
			if ("qq".equals(ConfigUtil.currentUserType)) {
				profileImageView.setImageBitmap(WeiboConApplication.mProfileImageCacheManager
						.get(profileInfo.getProfileImageUrl() + "/", callback));
			} else {
				profileImageView.setImageBitmap(WeiboConApplication.mProfileImageCacheManager
						.get(profileInfo.getProfileImageUrl(), callback));

			}
		} else {
			profileImageView.setImageBitmap(ImageManager.mDefaultBitmap);
		}
		// The badge image is chosen by account type; unknown types fall back to the vip_sina
		// drawable.
		if (profileInfo.isVerified()) {
			vip.setVisibility(View.VISIBLE);
			if ("sina".equals(ConfigUtil.currentUserType)) {
				vip.setImageResource(R.drawable.vip_sina);
			} else if ("qq".equals(ConfigUtil.currentUserType)) {
				vip.setImageResource(R.drawable.vip_qq);
			} else if ("sohu".equals(ConfigUtil.currentUserType)) {
				vip.setImageResource(R.drawable.vip_sohu);
			} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
				vip.setImageResource(R.drawable.vip_wangyi);
			} else {
				vip.setImageResource(R.drawable.vip_sina);
			}
		} else {
			vip.setVisibility(View.GONE);
		}
		if ("wangyi".equals(ConfigUtil.currentUserType)) {
			profileScreenName.setText(profileInfo.getName());
		} else {
			profileScreenName.setText(profileInfo.getScreenName());
		}
		// Own profile shows the edit button instead of follow. Otherwise the label is unfollow or
		// follow, depending on profileInfo.isFollowing.
		if (isMyself()) {
			followingBtn.setVisibility(View.GONE);
			editProfileBtn.setVisibility(View.VISIBLE);
		} else if (profileInfo.isFollowing()) {
			followingBtn.setVisibility(View.VISIBLE);
			followingBtn.setText(R.string.user_label_unfollow);
			followingBtn.setOnClickListener(followButtonListener);
			editProfileBtn.setVisibility(View.GONE);
		} else {
			followingBtn.setVisibility(View.VISIBLE);
			followingBtn.setText(R.string.user_label_follow);
			// Both follow branches and the block branch share followButtonListener, which picks
			// its action from the label set just above. The label and the listener therefore have
			// to be changed together.
			followingBtn.setOnClickListener(followButtonListener);
			editProfileBtn.setVisibility(View.GONE);
		}
		// Runs after the follow branch so that, for a blocked user, the unblock label replaces
		// whatever label that branch set.
		if (isBlockOfSina) {
			followingBtn.setVisibility(View.VISIBLE);
			followingBtn.setText(R.string.user_label_destroy);
			followingBtn.setOnClickListener(followButtonListener);
			editProfileBtn.setVisibility(View.GONE);
		}
		// Passes the avatar URI, display name, id, gender and description to EditProfileActivity.
		// For "qq" it also passes the whole User as a Serializable under "PROFILEINFO".
		editProfileBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				String profileUrl = "";
				if ("qq".equals(ConfigUtil.currentUserType)) {
					profileUrl = profileInfo.getProfileImageUrl() + "/";
					Bundle bundle = new Bundle();
					bundle.putSerializable("PROFILEINFO", profileInfo);
					i.putExtras(bundle);
				} else {
					profileUrl = profileInfo.getProfileImageUrl();
				}
				i.setAction("Edit_Profile_Action");
				i.setClass(ProfileActivity.this, EditProfileActivity.class);

				i.putExtra(Intent.EXTRA_STREAM, Uri.parse(profileUrl));
				if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					i.putExtra(Intent.EXTRA_TEXT, profileInfo.getName());
				} else {
					i.putExtra(Intent.EXTRA_TEXT, profileInfo.getScreenName());
				}
				i.putExtra(USER_ID, userId);
				i.putExtra(SEX, profileInfo.getGender());
				i.putExtra(INTRODUCTION, profileInfo.getDescription());
				startActivity(i);
			}
		});

		// A null or empty location or description is replaced by a placeholder string resource, so
		// the text views never show blank.
		String location = profileInfo.getLocation();
		if (location == null || location.length() == 0) {
			location = getResources().getString(R.string.profile_location_null);
		}
		userLocation.setText(location);
		userGender.setText(profileInfo.getGender());
		String description = profileInfo.getDescription();
		if (description == null || description.length() == 0) {
			description = getResources().getString(
					R.string.profile_description_null);
		}
		userInfo.setText(description);
		// The counts are converted with String.valueOf; setText with a bare int would be taken as
		// a resource id.
		friendsCount.setText(String.valueOf(profileInfo.getFriendsCount()));
		followersCount
				.setText(String.valueOf(profileInfo.getFollowersCount()));
		statusCount.setText(String.valueOf(profileInfo.getStatusesCount()));
	}

	/**
	 * Called from GetProfileTask's background thread to sync locally stored data with the fresh
	 * User. If it is the viewer, the app-wide screen name is updated first (getName for "wangyi").
	 */
	private void updateUserOfStatus(User mUser) {
		if (WeiboConApplication.getMyselfId().equals(mUser.getId())) {
			if ("wangyi".equals(ConfigUtil.currentUserType)) {
				WeiboConApplication.setMyselfScreenName(mUser.getName());
			} else {
				WeiboConApplication.setMyselfScreenName(mUser.getScreenName());
			}
		}
		// Only a user with a cached tweet is synced; without one, nothing local is changed.
		Tweet tweet = getDb().fetchTweetOfUser(mUser.getId());
		if (null != tweet) {
			String userScreenName = tweet.screenName;
			String userProfileUrl = tweet.profileImageUrl;
			// If the screen name changed (cached "alice", fetched "alice2"), the tweets' name and
			// avatar are rewritten, and so is userName in both user-token tables. If only the
			// avatar URL changed, just the tweets are rewritten. If neither changed, nothing is
			// written.
			if (!mUser.getScreenName().equals(userScreenName)) {
				ContentValues valuesStatus = new ContentValues();
				valuesStatus.put("screen_name", mUser.getScreenName());
				if ("qq".equals(ConfigUtil.currentUserType)) {
					valuesStatus.put("profile_image_url",
							mUser.getProfileImageUrl() + "/");
				} else {
					valuesStatus.put("profile_image_url",
							mUser.getProfileImageUrl());
				}
				ContentValues valuesUsers = new ContentValues();
				valuesUsers.put("userName", mUser.getScreenName());
				getDb().updateUserOfTweet(mUser.getId(), valuesStatus);
				UserTokenTable userTokenTable = new UserTokenTable(this);
				userTokenTable.updateUserProfile(mUser.getId(), valuesUsers);
				userTokenTable
						.updateUserProfileOfSyn(mUser.getId(), valuesUsers);
			} else if (!mUser.getProfileImageUrl().equals(userProfileUrl)) {
				ContentValues valuesStatus = new ContentValues();
				valuesStatus.put("screen_name", mUser.getScreenName());
				if ("qq".equals(ConfigUtil.currentUserType)) {
					valuesStatus.put("profile_image_url",
							mUser.getProfileImageUrl() + "/");
				} else {
					valuesStatus.put("profile_image_url",
							mUser.getProfileImageUrl());
				}
				getDb().updateUserOfTweet(mUser.getId(), valuesStatus);
			}
		}
	}

	/**
	 * Called by the profile image cache with the bitmap for a URL; it shows the bitmap without
	 * checking which URL it belongs to.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			profileImageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * OK fills the screen. FAILED shows a toast and closes the activity. In every case the
	 * progress dialog opened by GetProfileTask.onPreExecute is dismissed.
	 */
	private TaskListener profileInfoTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				bindControl();
			} else if (result == TaskResult.FAILED) {
				Toast.makeText(ProfileActivity.this, R.string.get_user_failed,
						Toast.LENGTH_LONG).show();
				ProfileActivity.this.finish();
			}
			showDialog(false, null);

		}

		@Override
		public String getName() {
			return "GetProfileInfo";
		}
	};

	/**
	 * Confirm dialog that starts SetFollowingTask on OK, with the same RUNNING guard used by
	 * followButtonListener.
	 */
	private OnClickListener setfollowingListener = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder diaBuilder = new AlertDialog.Builder(
					ProfileActivity.this)
					.setTitle(R.string.following_notify)
					.setMessage(R.string.are_you_sure_add_following);
			diaBuilder.setPositiveButton(R.string.general_lable_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (setFollowingTask == null
									|| setFollowingTask.getStatus() != AsyncTask.Status.RUNNING) {
								setFollowingTask = new SetFollowingTask();
								setFollowingTask
										.setListener(setFollowingTaskListener);
								TaskParams params = new TaskParams();
								setFollowingTask.execute(params);
							}

						}
					});
			diaBuilder.setNegativeButton(R.string.general_lable_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = diaBuilder.create();
			dialog.show();
		}
	};
	/**
	 * The action comes from the button's current label, compared with endsWith against the
	 * unfollow, follow and unblock strings. A label matching none of them, such as a progress
	 * label, returns without a dialog.
	 */
	private OnClickListener followButtonListener = new OnClickListener() {
		public void onClick(View v) {
			String text = ((Button) v).getText().toString();
			AlertDialog.Builder diaBuilder;
			if (getString(R.string.user_label_unfollow).endsWith(text)) {
				diaBuilder = new AlertDialog.Builder(ProfileActivity.this)
						.setTitle(R.string.following_notify).setMessage(
								R.string.are_you_sure_cancel_following);
				diaBuilder.setPositiveButton(R.string.general_lable_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (cancelFollowingTask == null
										|| cancelFollowingTask.getStatus() != AsyncTask.Status.RUNNING) {
									cancelFollowingTask = new CancelFollowingTask();
									cancelFollowingTask
											.setListener(cancelFollowingTaskListener);
									TaskParams params = new TaskParams();
									cancelFollowingTask.execute(params);
								}
							}
						});
			} else if (getString(R.string.user_label_follow).endsWith(text)) {
				diaBuilder = new AlertDialog.Builder(ProfileActivity.this)
						.setTitle(R.string.following_notify).setMessage(
								R.string.are_you_sure_add_following);
				diaBuilder.setPositiveButton(R.string.general_lable_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (setFollowingTask == null
										|| setFollowingTask.getStatus() != AsyncTask.Status.RUNNING) {
									setFollowingTask = new SetFollowingTask();
									setFollowingTask
											.setListener(setFollowingTaskListener);
									TaskParams params = new TaskParams();
									setFollowingTask.execute(params);
								}

							}
						});
			} else {
				// Returning here is also what keeps diaBuilder assigned on every path that reaches
				// setNegativeButton below.
				if (!getString(R.string.user_label_destroy).endsWith(text)) {
					return;
				}
				diaBuilder = new AlertDialog.Builder(ProfileActivity.this)
						.setTitle(R.string.notify).setMessage(
								R.string.are_you_sure_remove_black);
				diaBuilder.setPositiveButton(R.string.general_lable_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (cancelBlackTask == null
										|| cancelBlackTask.getStatus() != AsyncTask.Status.RUNNING) {
									cancelBlackTask = new CancelBlackTask();
									cancelBlackTask
											.setListener(cancelBlackTaskListener);
									TaskParams params = new TaskParams();
									cancelBlackTask.execute(params);
								}
							}
						});
			}
			diaBuilder.setNegativeButton(R.string.general_lable_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = diaBuilder.create();
			dialog.show();
		}
	};
	/**
	 * OK marks profileInfo as followed, so that a later block failure restores the unfollow label.
	 * FAILED restores the follow label. Any other result leaves the button as
	 * SetFollowingTask.onPreExecute left it.
	 */
	private TaskListener setFollowingTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				followingBtn.setEnabled(true);
				followingBtn.setText(R.string.user_label_unfollow);
				profileInfo.setFollowing(true);
				Toast.makeText(getBaseContext(), R.string.follow_success,
						Toast.LENGTH_SHORT).show();
			} else if (result == TaskResult.FAILED) {
				followingBtn.setEnabled(true);
				followingBtn.setText(R.string.user_label_follow);
				Toast.makeText(getBaseContext(), R.string.follow_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Mirrors setFollowingTaskListener. OK clears the followed flag and shows the follow label;
	 * FAILED puts the unfollow label back.
	 */
	private TaskListener cancelFollowingTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				followingBtn.setEnabled(true);
				followingBtn.setText(R.string.user_label_follow);
				profileInfo.setFollowing(false);
				Toast.makeText(getBaseContext(), R.string.cancel_follow_success,
						Toast.LENGTH_SHORT).show();
			} else if (result == TaskResult.FAILED) {
				followingBtn.setEnabled(true);
				followingBtn.setText(R.string.user_label_unfollow);
				Toast.makeText(getBaseContext(), R.string.cancel_follow_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Loads the profile in the background, with a progress dialog shown by onPreExecute and closed
	 * by profileInfoTaskListener.
	 */
	private class GetProfileTask extends GenericTask {

		@Override
		protected void onPreExecute() {

			showDialog(true, null);

		}

		@Override
		protected TaskResult _doInBackground(TaskParams... arg0) {
			try {
				User mUser = null;
				if (isClickMention) {
					if ("qq".equals(ConfigUtil.currentUserType)) {
						// QQ mention uid has the form "nick-statusId"; the status
						// maps account names to nicks, so look the name up there
						String userName = null;
						String status_id = null;
						// For example, "abc-123" gives userName "abc" and status_id "123";
						// anything after a second '-' is ignored.
						String[] strings = userId.split("-");
						userName = strings[0];
						status_id = strings[1];
						if (!Utils.isEmpty(userName)
								&& !Utils.isEmpty(status_id)) {
							try {
								Tweet tweet = WeiboConApplication.mDb
										.fetchTweetOfId(status_id);
								if (tweet == null)
									return TaskResult.FAILED;
								// With the value {"acct1":"abc"} and userName "abc", the loop
								// replaces userName with "acct1". With no matching value the name
								// stays as it is.
								String userNameToUserNick = tweet.inReplyToUserId;
								JSONObject json = new JSONObject(
										userNameToUserNick);
								for (Iterator it = json.keys(); it.hasNext();) {
									String num = (String) it.next();
									String userName2 = json.getString(num);
									if (userName2.equals(userName)) {
										userName = num;
										break;
									}
								}
							} catch (Exception e) {
								// A failed lookup or JSON parse is only logged, and the user is
								// then fetched by the unmapped name.
								Log.e(TAG, e.getMessage(), e);
							}
							// If either part is empty, mUser stays null and the task returns
							// FAILED below.
							mUser = getApi().showUserForNickName(userName);
						}
					} else {
						mUser = getApi().showUserForNickName(userId);
					}
				} else {
					// The normal path looks the user up by id.
					mUser = getApi().showUser(userId);
				}
				if (mUser != null) {
					// profileInfo is assigned before the "sina" calls below. A WeiboException from
					// those calls still returns FAILED, but profileInfo keeps the new User.
					profileInfo = mUser;
					// Judge the user exist into blacklist about sina weibo
					if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
						// For "sina" the following flag is overwritten by a friendship check, and
						// the block state is fetched for bindControl.
						boolean isFans = getApi().existsFriendship(
								WeiboConApplication.getMyselfId(),
								profileInfo.getId());
						profileInfo.setFollowing(isFans);
						isBlockOfSina = getApi().existsBlock(
								profileInfo.getId());
					}
					if (profileInfo != null) {
						updateUserOfStatus(profileInfo);
					}
				} else {
					return TaskResult.FAILED;
				}
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage());
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	private void showToastMeg(String msg) {
		Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Disables the follow button and shows a progress label; setFollowingTaskListener re-enables
	 * it and sets the final label.
	 */
	private class SetFollowingTask extends GenericTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			followingBtn.setEnabled(false);
			followingBtn.setText(getString(R.string.user_status_following));
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {

				// The returned value is ignored; only an exception counts as failure.
				getApi().createFriendshipByUserid(profileInfo.getId());

			} catch (WeiboException e) {
				Log.w(TAG, "create friend ship error");
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Same pattern as SetFollowingTask, with the unfollowing progress label.
	 */
	private class CancelFollowingTask extends GenericTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			followingBtn.setEnabled(false);
			followingBtn.setText(getString(R.string.user_status_unfollowing));
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				User user = getApi().destroyFriendshipByUserid(
						profileInfo.getId());
				// When the server returns the user, that user's tweets and mention entries are
				// deleted from the local databases.
				if (user != null) {
					WeiboConApplication.mDb.delTweets(profileInfo.getId());
					WeiboConApplication.uDb.deleteAtMe(profileInfo.getId());
				}
			} catch (WeiboException e) {
				Log.w(TAG, "create friend ship error");
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Changes only the button label, leaving the button enabled. setBlackListener refuses to open
	 * its dialog while the label starts with the user_lable_doing prefix.
	 */
	private class SetBlackTask extends GenericTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			followingBtn.setText(getString(R.string.user_label_addblacking));

		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// For "qq" the API returns a message, and success means it contains "ok". Other
				// types count as successful when no exception is thrown.
				if ("qq".equals(ConfigUtil.currentUserType)) {
					String addBlackMsg = getApi().createBlockQQ(profileInfo.getId());
					if (addBlackMsg.contains("ok")) {
						return TaskResult.OK;
					} else {
						return TaskResult.FAILED;
					}
				} else {
					getApi().createBlock(profileInfo.getId());
				}
			} catch (WeiboException e) {
				Log.w(TAG, "create black ship error");
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Builds the confirm dialog before checking the label. The dialog is shown only when the user
	 * is not already blocked and no block operation is shown as in progress.
	 */
	private OnClickListener setBlackListener = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder diaBuilder = new AlertDialog.Builder(
					ProfileActivity.this).setTitle(R.string.notify).setMessage(
					R.string.are_you_sure_add_black);
			diaBuilder.setPositiveButton(R.string.general_lable_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (setBlackTask == null
									|| setBlackTask.getStatus() != AsyncTask.Status.RUNNING) {
								setBlackTask = new SetBlackTask();
								setBlackTask.setListener(setBlackTaskListener);
								TaskParams params = new TaskParams();
								setBlackTask.execute(params);
							}

						}
					});
			diaBuilder.setNegativeButton(R.string.general_lable_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			if (!(followingBtn.getText().toString()
					.equals(getString(R.string.user_label_destroy)) || followingBtn
					.getText().toString()
					.startsWith(getString(R.string.user_lable_doing)))) {
				Dialog dialog = diaBuilder.create();
				dialog.show();
			}
		}
	};

	/**
	 * OK sets the unblock label, so the next tap on the follow button goes to the unblock branch
	 * of followButtonListener. FAILED restores follow or unfollow from profileInfo.isFollowing.
	 */
	private TaskListener setBlackTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				followingBtn.setText(getString(R.string.user_label_destroy));
				Toast.makeText(ProfileActivity.this,
						R.string.add_black_list_success, Toast.LENGTH_SHORT)
						.show();
			} else if (result == TaskResult.FAILED) {

				if (profileInfo.isFollowing()) {
					followingBtn.setText(R.string.user_label_unfollow);
				} else {
					followingBtn.setText(R.string.user_label_follow);
				}
				Toast.makeText(ProfileActivity.this,
						R.string.add_black_list_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Confirm dialog that starts CancelBlackTask, with the same RUNNING guard as the unblock
	 * branch of followButtonListener.
	 */
	private OnClickListener cancelBlackListener = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder diaBuilder = new AlertDialog.Builder(
					ProfileActivity.this).setTitle(R.string.notify).setMessage(
					R.string.are_you_sure_remove_black);
			diaBuilder.setPositiveButton(R.string.general_lable_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (cancelBlackTask == null
									|| cancelBlackTask.getStatus() != AsyncTask.Status.RUNNING) {
								cancelBlackTask = new CancelBlackTask();
								cancelBlackTask
										.setListener(cancelBlackTaskListener);
								TaskParams params = new TaskParams();
								cancelBlackTask.execute(params);
							}
						}
					});
			diaBuilder.setNegativeButton(R.string.general_lable_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = diaBuilder.create();
			dialog.show();
		}
	};

	/**
	 * OK leaves the button labelled follow; FAILED puts the unblock label back so the user can
	 * retry.
	 */
	private TaskListener cancelBlackTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				followingBtn.setEnabled(true);
				followingBtn.setText(getString(R.string.user_label_follow));
				Toast.makeText(ProfileActivity.this,
						R.string.remove_black_list_success, Toast.LENGTH_SHORT)
						.show();
			} else if (result == TaskResult.FAILED) {
				followingBtn.setEnabled(true);
				followingBtn.setText(getString(R.string.user_label_destroy));
				Toast.makeText(ProfileActivity.this,
						R.string.remove_black_list_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Disables the button and shows a progress label until cancelBlackTaskListener sets the final
	 * state.
	 */
	private class CancelBlackTask extends GenericTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			followingBtn.setEnabled(false);
			followingBtn.setText(getString(R.string.user_label_destroying));
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				getApi().destroyBlock(profileInfo.getId());
			} catch (WeiboException e) {
				Log.w(TAG, "create black ship error");
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
}
