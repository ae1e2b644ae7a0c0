/*
 * Shows statuses from an ArrayList and also owns the row code TweetCursorAdapter uses: newRow
 * inflates the tweet layout and keeps its child views in a ViewHolder tag, and bindRow fills them
 * from one Tweet. bindRow reads the preferences and the current service on every call, so a new
 * font size, avatar setting or service shows on the next redraw. Avatars come from the profile
 * image cache, which calls back when one arrives so the adapter redraws.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Tweet list adapter over an in-memory list. getItem(i) is the i-th tweet: callers shift list
 * positions past the refresh header themselves. The row binding is shared with
 * TweetCursorAdapter.
 */
public class TweetArrayAdapter extends BaseAdapter implements TweetAdapter {

	private Context mContext;
	protected ArrayList<Tweet> mTweets = new ArrayList<Tweet>();

	/**
	 * Passed to the image cache on each bind; a late avatar calls refresh(), which redraws all
	 * rows so the loaded image is picked up.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
		public void refresh(String url, Bitmap bitmap) {
			TweetArrayAdapter.this.refresh();
		}
	};

	public TweetArrayAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return mTweets.size();
	}

	public Object getItem(int position) {
		return mTweets.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so it does not stay with a tweet when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = newRow(mContext, parent);
		}
		bindRow(mContext, row, mTweets.get(position), callback);
		return row;
	}

	/**
	 * Keeps the given list itself, so the caller's later changes show on the next redraw.
	 */
	public void refresh(ArrayList<Tweet> tweets) {
		mTweets = tweets;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Child views are looked up once in newRow and stored as the row's tag, so binding a recycled
	 * row needs no findViewById.
	 */
	static class ViewHolder {
		View rlProfile;
		ImageView profileImage;
		ImageView vip;
		TextView screenName;
		TextView text;
		TextView retweetText;
		ImageView hasImage;
		TextView meta;
		TextView counts;
	}

	static View newRow(Context context, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.tweet, parent, false);
		ViewHolder vh = new ViewHolder();
		vh.rlProfile = row.findViewById(R.id.rlProfile);
		vh.profileImage = (ImageView) row.findViewById(R.id.profile_image);
		vh.vip = (ImageView) row.findViewById(R.id.ivVip);
		vh.screenName = (TextView) row.findViewById(R.id.tweet_screen_name);
		vh.text = (TextView) row.findViewById(R.id.tweet_text);
		vh.retweetText = (TextView) row.findViewById(R.id.retweet_text);
		vh.hasImage = (ImageView) row.findViewById(R.id.tweet_has_image);
		vh.meta = (TextView) row.findViewById(R.id.tweet_meta_text);
		vh.counts = (TextView) row.findViewById(R.id.tweet_comments_count);
		row.setTag(vh);
		return row;
	}

	/**
	 * Fills a row made by newRow. Text sizes follow the font_size preference (content 2 smaller),
	 * and the avatar is shown unless use_profile_image is off.
	 */
	static void bindRow(Context context, View row, Tweet tweet, ProfileImageCacheCallback callback) {
		// The row must come from newRow; any other view has no ViewHolder tag to read here.
		ViewHolder vh = (ViewHolder) row.getTag();

		// font_size is stored as text; with the default "20" the name is 20sp and both status
		// texts 18sp. A value that is not a number makes Float.valueOf throw
		// NumberFormatException.
		float size = Float.valueOf(WeiboConApplication.mPref.getString("font_size", "20"));
		vh.screenName.setTextSize(size);
		vh.text.setTextSize(size - 2);
		vh.retweetText.setTextSize(size - 2);

		// wangyi shows the account name, every other service the screen name.
		if ("wangyi".equals(ConfigUtil.currentUserType) && !Utils.isEmpty(tweet.name)) {
			vh.screenName.setText(tweet.name);
		} else {
			vh.screenName.setText(tweet.screenName);
		}
		Utils.setSimpleTweetText(vh.text, tweet.text, context);
		// Each visibility is set both ways because a recycled row may still carry the previous
		// tweet's state.
		if (Utils.isEmpty(tweet.retweet_text)) {
			vh.retweetText.setVisibility(View.GONE);
		} else {
			vh.retweetText.setVisibility(View.VISIBLE);
			Utils.setSimpleTweetText(vh.retweetText, tweet.retweet_text, context);
		}
		// The picture marker shows when either the thumbnail or the original picture URL is
		// present.
		vh.hasImage.setVisibility(Utils.isEmpty(tweet.thumbnail_pic) && Utils.isEmpty(tweet.original_pic)
				? View.GONE : View.VISIBLE);

		// With a date and a source the meta reads the relative date, two spaces, then the source
		// as plain text; without a date it starts with the two spaces.
		String meta = tweet.createdAt == null ? "" : String.valueOf(Utils.getRelativeDate(tweet.createdAt));
		if (!Utils.isEmpty(tweet.source)) {
			meta = meta + "  " + Utils.getSimpleTweetText(tweet.source);
		}
		vh.meta.setText(meta);

		// Hidden only when both counts are missing; a missing one shows as "0", so 3 reposts and
		// no comment count format as "3" and "0".
		if (tweet.retweet_count == null && tweet.comments_count == null) {
			vh.counts.setVisibility(View.GONE);
		} else {
			vh.counts.setVisibility(View.VISIBLE);
			vh.counts.setText(MessageFormat.format(context.getString(R.string.retweet_comment_count),
					tweet.retweet_count == null ? "0" : tweet.retweet_count,
					tweet.comments_count == null ? "0" : tweet.comments_count));
		}

		if (WeiboConApplication.mPref.getBoolean("use_profile_image", true)) {
			vh.rlProfile.setVisibility(View.VISIBLE);
			if (!Utils.isEmpty(tweet.profileImageUrl)) {
				// The cache gets the callback so an image loaded later triggers a redraw of the
				// list.
				vh.profileImage.setImageBitmap(WeiboConApplication.mProfileImageCacheManager
						.get(tweet.profileImageUrl, callback));
			} else {
				vh.profileImage.setImageBitmap(ImageManager.mDefaultBitmap);
			}
		} else {
			vh.rlProfile.setVisibility(View.GONE);
		}

		// The badge follows the current service.
		int vip = 0;
		// Only vip == 1 counts; on a service not listed here vip stays 0 and the badge is hidden.
		if (tweet.vip == 1) {
			if ("sina".equals(ConfigUtil.currentUserType)) {
				vip = R.drawable.vip_sina;
			} else if ("qq".equals(ConfigUtil.currentUserType)) {
				vip = R.drawable.vip_qq;
			} else if ("sohu".equals(ConfigUtil.currentUserType)) {
				vip = R.drawable.vip_sohu;
			} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
				vip = R.drawable.vip_wangyi;
			}
		}
		if (vip == 0) {
			vh.vip.setVisibility(View.GONE);
		} else {
			vh.vip.setVisibility(View.VISIBLE);
			vh.vip.setImageResource(vip);
		}
	}
}
