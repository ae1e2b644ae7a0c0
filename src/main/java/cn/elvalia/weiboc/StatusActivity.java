/*
 * Shows one status taken from the intent, with the first page of its comments. The base calls
 * setupState during its own _onCreate, and that is where mTweet is read and the views are filled;
 * _onCreate uses mTweet only after that. The reply and repost buttons open the editor. The
 * favourite button toggles through FavoriteTask, and the local flag changes only when that task
 * reports OK. Comments are fetched fresh each time and never stored.
 */
package cn.elvalia.weiboc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.activity.ZoomActivity;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.task.TweetCommonTask;
import cn.elvalia.weiboc.ui.base.RefreshCommentListActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.StatusTextHelper;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * One status with its comments. The status comes in the intent; "BlogId"/"BlogName" (its id and
 * author) are what the base uses to reply to a comment.
 */
public class StatusActivity extends RefreshCommentListActivity {
	/**
	 * The action createIntent starts the screen with.
	 */
	private static final String LAUNCH_ACTION = "elvalia.action.weibo.STATUS";

	private static final String EXTRA_TWEET = "tweet";

	/**
	 * Carries the type of the list the status came from; only 1 shows the favourite button.
	 */
	private static final String EXTRA_PAGE_TYPE = "pageType";

	/**
	 * Null until setupState reads it from the intent.
	 */
	private Tweet mTweet;

	/**
	 * Kept so a second favourite request cannot start while one runs.
	 */
	private GenericTask mFavTask;

	private ImageView mPhoto;

	private Button mFavButton;

	/**
	 * position is the status's row in the list it was opened from; nothing here needs it.
	 */
	public static Intent createIntent(Tweet tweet, int position, int pageType) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(EXTRA_TWEET, tweet);
		intent.putExtra("BlogId", tweet.id);
		intent.putExtra("BlogName", tweet.screenName);
		intent.putExtra(EXTRA_PAGE_TYPE, pageType);
		return intent;
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_BACK);
			// mTweet is already set here, because setupState ran inside super._onCreate.
			setHeaderTitle(mTweet.screenName);
			doRetrieve();
			return true;
		}
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.status;
	}

	@Override
	protected void setupState() {
		mTweet = (Tweet) getIntent().getExtras().get(EXTRA_TWEET);

		((TextView) findViewById(R.id.tweet_screen_name)).setText(mTweet.screenName);
		TextView text = (TextView) findViewById(R.id.tweet_text);
		text.setText(mTweet.text);
		// Runs after setText, so the links are added to the text being shown.
		StatusTextHelper.extractMentionAndTrends2Link(text, mTweet.id);
		TextView retweet = (TextView) findViewById(R.id.retweet_text);
		// A status with no repost text hides that view.
		if (Utils.isEmpty(mTweet.retweet_text)) {
			retweet.setVisibility(View.GONE);
		} else {
			retweet.setText(mTweet.retweet_text);
		}
		((TextView) findViewById(R.id.tweet_created_at)).setText(Utils
				.getRelativeDate(mTweet.createdAt));

		mPhoto = (ImageView) findViewById(R.id.status_photo);
		// Without a thumbnail the photo view is hidden. Otherwise photoCallback replaces the image
		// when the cache calls refresh.
		if (Utils.isEmpty(mTweet.thumbnail_pic)) {
			mPhoto.setVisibility(View.GONE);
		} else {
			mPhoto.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(
					mTweet.thumbnail_pic, photoCallback, "1"));
			mPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Falls back to the thumbnail when there is no original. The check ignores
					// case, so ".../a.GIF" goes to ShowPopupWindow.
					String url = Utils.isEmpty(mTweet.original_pic)
							? mTweet.thumbnail_pic : mTweet.original_pic;
					// A GIF plays in ShowPopupWindow; other pictures open in ZoomActivity.
					startActivity(url.toLowerCase().endsWith(".gif")
							? new Intent(StatusActivity.this, ShowPopupWindow.class).putExtra("original", url)
							: new Intent(StatusActivity.this, ZoomActivity.class).putExtra("PhotoUrl", url));
				}
			});
		}

		findViewById(R.id.reply_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(EditActivity.createReplyIntent(StatusActivity.this,
						mTweet.screenName, mTweet.text, mTweet.id, mTweet.inReplyToStatusId));
			}
		});
		findViewById(R.id.forword_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// As in the status lists: wangyi names the author by name, the others by
				// screen name.
				String name = "wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)
						? mTweet.name : mTweet.screenName;
				startActivity(EditActivity.createNewRepostIntent(StatusActivity.this,
						mTweet.text, mTweet.retweet_text, name, mTweet.inReplyToScreenName,
						mTweet.id, mTweet.inReplyToStatusId));
			}
		});
		// Favourites are offered where the lists offer them: on the home timeline only.
		mFavButton = (Button) findViewById(R.id.fav_button);
		// A missing page type reads as 0, which hides the button.
		if (getIntent().getIntExtra(EXTRA_PAGE_TYPE, 0) == 1) {
			showFavorited();
			mFavButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doFavorite();
				}
			});
		} else {
			mFavButton.setVisibility(View.GONE);
		}

		setupCommentList();
	}

	private ProfileImageCacheCallback photoCallback = new ProfileImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			mPhoto.setImageBitmap(bitmap);
		}
	};

	private void showFavorited() {
		// favorited is a string, and only an exact "true" counts; null or "false" shows the add
		// label.
		mFavButton.setText("true".equals(mTweet.favorited) ? R.string.cmenu_del_fav
				: R.string.cmenu_add_fav);
	}

	private void doFavorite() {
		// Taps while a request runs are ignored.
		if (mFavTask == null || mFavTask.getStatus() != AsyncTask.Status.RUNNING) {
			mFavTask = new TweetCommonTask.FavoriteTask(this);
			mFavTask.setListener(mFavTaskListener);
			TaskParams params = new TaskParams();
			// The current flag picks the action: favourited means delete, anything else means add.
			params.put("action", "true".equals(mTweet.favorited)
					? TweetCommonTask.FavoriteTask.TYPE_DEL : TweetCommonTask.FavoriteTask.TYPE_ADD);
			params.put("id", mTweet.id);
			mFavTask.execute(params);
		}
	}

	private TaskListener mFavTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "FavoriteTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Within this file only this listener changes the flag, and only one request runs at a
			// time, so add matches the action that was sent.
			boolean add = !"true".equals(mTweet.favorited);
			if (result == TaskResult.AUTH_ERROR) {
				// An auth error logs out instead of showing a toast.
				logout();
			} else if (result == TaskResult.OK) {
				// For example, "false" with an OK result becomes "true", and the button then
				// offers removal.
				mTweet.favorited = String.valueOf(add);
				showFavorited();
				Toast.makeText(StatusActivity.this, add ? R.string.collection_hottopic_string
						: R.string.fav_tweet_cancel, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(StatusActivity.this, add ? R.string.collection_hottopic_string_fail
						: R.string.fav_tweet_cancel_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Fetches the first page of the status's comments. They are not stored: the comment table
	 * holds the comments to the account.
	 */
	@Override
	protected ArrayList<Comment> retrieveComments() throws WeiboException {
		// Always page 1 with no since id, so each retrieve replaces the comments shown rather than
		// adding to them.
		return toComments(getApi().getComments(mTweet.id, new Paging(1)));
	}

	@Override
	protected String getRetrieveTaskName() {
		return "StatusCommentsTask";
	}

	@Override
	protected String getActivityTitle() {
		return mTweet.screenName;
	}
}
