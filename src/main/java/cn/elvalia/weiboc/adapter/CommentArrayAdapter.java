/*
 * Binds a list of Comment objects to comment_itemview rows, reusing recycled rows through a
 * ViewHolder kept as the row tag. Each bind reads the font size and the avatar setting from
 * WeiboConApplication.mPref. The VIP badge is chosen by ConfigUtil.currentUserType. Avatars come
 * from the shared profile image cache, and when the cache later delivers a bitmap, the callback
 * calls refresh() so the list rebinds its rows.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;

public class CommentArrayAdapter extends BaseAdapter implements TweetAdapter {
	private Context mContext;
	/**
	 * Replaced wholesale by refresh(ArrayList) rather than edited in place.
	 */
	protected ArrayList<Comment> mComments;
	protected LayoutInflater mInflater;

	public CommentArrayAdapter(Context context) {

		mContext = context;
		mComments = new ArrayList<Comment>();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Views are looked up only when a row is first inflated. The sub-content block is hidden
		// here once, and nothing in getView shows it again.
		if (row == null) {
			row = mInflater.inflate(R.layout.comment_itemview, parent, false);
			ViewHolder vh = new ViewHolder();

			vh.portrait = (ImageView) row.findViewById(R.id.commentPortrait);
			vh.username = (TextView) row.findViewById(R.id.commentUserName);
			vh.date = (TextView) row.findViewById(R.id.commentDate);
			vh.content = (TextView) row.findViewById(R.id.commentContent);
			vh.subContent = (LinearLayout) row.findViewById(R.id.subLayout);
			vh.subContent.setVisibility(View.GONE);
			vh.rlProfile = (RelativeLayout) row.findViewById(R.id.rlProfile);
			vh.vip = (ImageView) row.findViewById(R.id.ivVip);

			row.setTag(vh);
		}
		ViewHolder gh = (ViewHolder) row.getTag();
		// Applied on every bind, so a changed font preference shows up on rows that are already
		// recycled.
		setFontSize(gh);
		Comment comment = mComments.get(position);

		gh.username.setText(comment.commentnick);

		Utils.setSimpleTweetText(gh.content, comment.commentcontent, mContext);

		gh.date.setText(Utils.getRelativeDate(comment.createdAt));

		boolean useProfileImage = WeiboConApplication.mPref.getBoolean(
				"use_profile_image", true);
		if (useProfileImage) {
			gh.rlProfile.setVisibility(View.VISIBLE);
			// An empty portrait URL uses the default bitmap. Otherwise the cache returns whatever
			// it holds now and reports a later load through callback.
			if (!Utils.isEmpty(comment.commentportrait)) {
				gh.portrait.setImageBitmap(WeiboConApplication.mProfileImageCacheManager
						.get(comment.commentportrait, callback));
			} else {
				gh.portrait.setImageBitmap(ImageManager.mDefaultBitmap);
			}
		} else {
			gh.rlProfile.setVisibility(View.GONE);
		}

		if (comment.isVip) {
			gh.vip.setVisibility(View.VISIBLE);
			// The badge image follows the current account type rather than the comment's own data.
			// An unknown type hides the badge even for VIP comments.
			if ("sina".equals(ConfigUtil.currentUserType)) {
				gh.vip.setImageResource(R.drawable.vip_sina);
			} else if ("qq".equals(ConfigUtil.currentUserType)) {
				gh.vip.setImageResource(R.drawable.vip_qq);
			} else if ("sohu".equals(ConfigUtil.currentUserType)) {
				gh.vip.setImageResource(R.drawable.vip_sohu);
			} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
				gh.vip.setImageResource(R.drawable.vip_wangyi);
			} else {
				gh.vip.setVisibility(View.GONE);
			}
		} else {
			gh.vip.setVisibility(View.GONE);
		}

		return row;
	}

	class ViewHolder {
		ImageView portrait;
		TextView username;
		TextView date;
		TextView content;
		LinearLayout subContent;
		RelativeLayout rlProfile;
		ImageView vip;
	}

	/**
	 * The preference is stored as a string and parsed with Float.valueOf, so a non-numeric value
	 * throws NumberFormatException. With the default "20", names are drawn at 20 and content at
	 * 18.
	 */
	private void setFontSize(ViewHolder gh) {

		String size = WeiboConApplication.mPref.getString("font_size", "20");
		gh.username.setTextSize(Float.valueOf(size));
		gh.content.setTextSize(Float.valueOf(size) - 2);
	}

	/**
	 * Any bitmap arriving from the cache triggers a full notifyDataSetChanged, whatever the URL.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			CommentArrayAdapter.this.refresh();
		}
	};

	/**
	 * Keeps the passed list itself, not a copy, so later changes made by the caller show up on the
	 * next notify.
	 */
	public void refresh(ArrayList<Comment> aComments) {
		mComments = aComments;
		notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}
}
