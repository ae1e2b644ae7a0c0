/*
 * Binds a list of user tokens into grid tiles, each becoming either an "add" tile or a channel
 * card. A card shows an icon, a display name, the latest tweet text, an optional tweet image and a
 * publish date. The list passed in is kept as the backing list, so count and items follow whatever
 * the caller changes in it. Images come from the shared profile-image cache through a callback
 * that redraws the whole adapter when a bitmap arrives. Tapping a card's close icon posts a
 * message to the caller's handler, and a caller-set flag decides whether close icons show, taking
 * effect on the next bind.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.List;

public class DragGridAdapter extends ArrayAdapter<UserToken>{

	private final List<UserToken> tokens;
	private Handler handler;
	private final Context context;
	/**
	 * One holder is shared by all rows; getView reassigns its fields on every call, so they refer
	 * only to the row bound last.
	 */
	private ViewHolder vh = new ViewHolder();
	/**
	 * Holds View.VISIBLE or View.GONE; getView compares only against VISIBLE, so any other value
	 * hides the close icons.
	 */
	private int isVisible = View.GONE;
	/**
	 * When the image cache reports a loaded bitmap, redrawing every row makes getView ask the
	 * cache for that image again.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback(){
		@Override
		public void refresh(String url, Bitmap bitmap) {
			DragGridAdapter.this.notifyDataSetChanged();
		}
	};
	
	public DragGridAdapter(Context context, List<UserToken> objects,Handler handler) {
		// Resource id 0 is passed because getView inflates its own layout instead of using
		// ArrayAdapter's default row view.
		super(context, 0, objects);
		this.context = context;
		this.tokens = objects;
		this.handler = handler;
	}

	public int getIsVisible() {
		return isVisible;
	}

	/**
	 * Does not notify the adapter; rows pick up the change only after the caller triggers a
	 * redraw, such as notifyDataSetChanged.
	 */
	public void setIsVisible(int isVisible) {
		this.isVisible = isVisible;
	}

	// 获取项数。
	public int getCount() {
		return tokens.size();
	}

	public UserToken getItem(int position) {
		return tokens.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when it moves in the list.
		return position;
	}

	// 为每一项Item建立一个View
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated without a parent view, so layout params on the XML root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.weibo_grid_thumbnail_item, null);
		}

		final UserToken tokenWrapper = tokens.get(position);
		// A token whose user id equals this fixed marker renders as the add tile: only the add
		// icon is shown and no channel fields are bound.
		if (tokenWrapper != null && tokenWrapper.getUser_id().equals("545kid")) {
			convertView.findViewById(R.id.framelayoutitem).setVisibility(View.GONE);
			convertView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.framelayoutitem).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.add_icon).setVisibility(View.GONE);
			
			vh.close_icon = (ImageView) convertView.findViewById(R.id.close_icon);
	        // The close icon shows only after setIsVisible(View.VISIBLE).
	        if(isVisible == View.VISIBLE )vh.close_icon.setVisibility(View.VISIBLE) ;else vh.close_icon.setVisibility(View.GONE);
	        // A fresh listener on each bind captures this row's token, so a recycled view reports
	        // the token it currently shows.
	        vh.close_icon.setOnClickListener(new CloseIconOnClickListener(tokenWrapper,position));
		    vh.channel_icon = (ImageView) convertView.findViewById(R.id.channel_icon);
		    vh.channel_name = (TextView) convertView.findViewById(R.id.channel_name);
		    vh.channel_logo = (ImageView) convertView.findViewById(R.id.channel_logo);
		    vh.add_icon = (RelativeLayout) convertView.findViewById(R.id.add_icon);
		    vh.channel_desp = (TextView) convertView.findViewById(R.id.channel_desp);
		    vh.channel_publist_time = (TextView) convertView.findViewById(R.id.channel_publist_time);
		    
		    
		    // News tokens get the news icon whatever their channel; otherwise the channel string
		    // picks a small network icon, and unknown or null channels fall back to the same icon
		    // as "qq".
		    if(UserTokenTable.NEWS == tokenWrapper.getUserType()){
		    	vh.channel_icon.setImageResource(R.drawable.channel_news);
		    }else{
		    	if("sina".equals(tokenWrapper.getChannel())){
		    		vh.channel_icon.setImageResource(R.drawable.icon_sina_small);
		    	}else if("sohu".equals(tokenWrapper.getChannel())){
		    		vh.channel_icon.setImageResource(R.drawable.icon_sohu_small);
		    	}else if("wangyi".equals(tokenWrapper.getChannel())){
		    		vh.channel_icon.setImageResource(R.drawable.icon_wangyi_small);
		    	}else if("qq".equals(tokenWrapper.getChannel())){
		    		vh.channel_icon.setImageResource(R.drawable.icon_qq_small);
		    	}else{
		    		vh.channel_icon.setImageResource(R.drawable.icon_qq_small);
		    	}
		    }
		  //名人，热门话题频道的特殊显示方式
		    int userTyp = tokenWrapper.getUserType();
		    // Star and hot-topic channels show fixed localized titles; a single topic shows its
		    // name wrapped in '#', so "abc" becomes "#abc#"; every other type shows the user name.
		    switch (userTyp) {
		    case UserTokenTable.STARS://明星频道
		    	vh.channel_name.setText(R.string.channel_star);		    	
		    	break;
		    case UserTokenTable.HOTTOP://话题频道
		    	vh.channel_name.setText(R.string.channel_hottopic);			
		    	break;
		    case UserTokenTable.HOTTOP_DETAIL:
		    	vh.channel_name.setText("#" + tokenWrapper.getUserName() + "#");		    	
		    	break;
		    default:
		    	vh.channel_name.setText(tokenWrapper.getUserName());
		    	break;
		    }
		    
		    String tokenTweet = tokenWrapper.getTweetTxt();
		    if(tokenTweet != null) {
			    if(!Utils.isEmpty(tokenWrapper.getTweetImg())) {
			    	// With a tweet image the description is held to 2 lines to leave room for the
			    	// thumbnail; without one it may use 6.
			    	vh.channel_desp.setMaxLines(2);
			    	vh.channel_logo.setVisibility(View.VISIBLE);
			    	// Whatever bitmap the cache returns now is shown at once; the callback redraws
			    	// later when a load completes.
			    	vh.channel_logo.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(tokenWrapper.getTweetImg(), callback, "1"));
			    }else {
			    	vh.channel_logo.setVisibility(View.GONE);
			    	vh.channel_desp.setMaxLines(6);
			    }
		    } else	vh.channel_logo.setImageBitmap(ImageManager.mDefaultTwittBitmap);
		    
		    if(tokenTweet != null) {
		    	vh.channel_desp.setText(Utils.getSimpleTweetText(Utils.getSimpleTweetText(tokenTweet)));
		    	// Only the date part of the tweet time is shown, four-digit year first.
		    	vh.channel_publist_time.setText(DateFormat.format("yyyy-MM-dd", tokenWrapper.getTweetTime()));
		    }else {
		    	// Both fields are cleared so a recycled view does not keep another token's text.
		    	vh.channel_desp.setText("");
		    	vh.channel_publist_time.setText("");
		    }
		}
	    return convertView;
	}

	class CloseIconOnClickListener implements View.OnClickListener {
		UserToken user;
		int position;
		public CloseIconOnClickListener(UserToken user,int position) {
			this.user = user;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The message carries only a bundle with the token under key "user", so the handler
			// identifies it by that bundle.
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putParcelable("user", user);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Lays out, left to right, an image decoded from the byte array and a name in blue 16sp text,
	 * each with 5-pixel side margins; the array must be non-null because its length is read.
	 */
	private final class UserTokenListView extends LinearLayout {
		private ImageView userImage;
		private TextView username;
		
		public UserTokenListView(Context context, String name, byte[] image) {
			super(context);
			this.setOrientation(HORIZONTAL);
			LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			userImage = new ImageView(context);
			userImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,
				image.length));
			addView(userImage, params);
			username = new TextView(context);
			username.setText(name);
			username.setTextSize(16);
			username.setTextColor(Color.BLUE);
			addView(username, params);
		}
	}

	/**
	 * Fields for one card's child views, filled by findViewById in getView.
	 */
	private static class ViewHolder {
		ImageView close_icon;
		ImageView channel_logo;
		ImageView login_image;
		ImageView channel_icon;
		TextView channel_name;
		TextView channel_desp;
		TextView channel_publist_time;
		TextView login_id;
		TextView login_name;
		RelativeLayout add_icon;
	}
}
