/*
 * Fills a grid: cell 0 shows the add tile and hides the account frame, and every other cell shows
 * a token's channel icon and user name next to the tweet at the same index in a parallel list.
 * getView picks the icon from the token's user type or channel. It then lays the cell out by
 * whether that tweet has a picture: with a picture, the picture is shown beside a short text;
 * without one, the text gets more lines. When there is no tweet, a default image is shown and the
 * text fields are cleared.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;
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
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.List;

/**
 * Grid of signed-in accounts. Cell 0 is always the "add platform" tile, and cell n shows
 * tokens[n-1] with its matching tweet.
 */
public class UserTokenAdapter extends BaseAdapter {

    /**
     * Log tag used when the tweet lookup fails.
     */
    private static final String CLASSTAG = UserTokenAdapter.class.getSimpleName();
    private final Context context;
    private static class ViewHolder {
        ImageView login_image;
        TextView login_id;
        TextView login_name;
        RelativeLayout add_icon;
        ImageView close_icon;
        
        ImageView channel_icon;
        TextView channel_name;
        
        ImageView channel_logo;
        TextView channel_desp;
        TextView channel_publist_time;
    }

    /**
     * One holder serves every call; getView looks the views up again on each bind and overwrites
     * these fields.
     */
    private ViewHolder vh = new ViewHolder();
    private final List<UserToken> tokens;
    /**
     * May be null, in which case every account cell gets the default image and empty text.
     */
    private List<Tweet> mTweet = null;
    /**
     * Its refresh body is empty, so a picture that loads after the bind causes no redraw from
     * here.
     */
    private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {

        public void refresh(String url, Bitmap bitmap) {
        }
    };
    
    public UserTokenAdapter(final Context context, final List<UserToken> tokens, List<Tweet> mTweet) {
        this.context = context;
        this.tokens = tokens;
        this.mTweet = mTweet;
    }

    public int getCount() {
    	// Tokens plus one: three tokens give four cells.
    	return tokens.size()+1;   // 多加一个虚拟的流行达人，用于添加一个平台
    }

    /**
     * Position 0 (the add tile) returns null; position 2 returns tokens.get(1).
     */
    public Object getItem(int position) {
        return position == 0 ? null : tokens.get(position - 1);
    }

    /**
     * Unlike getItem, the id is the raw position.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
    		// Inflated with no parent, so the layout's root layout params are not applied against
    		// the grid.
    		convertView  = LayoutInflater.from(context).inflate(R.layout.weibo_grid_thumbnail_item, null); 
		}
    	
    	if (position == 0) {
    		//添加新的平台
    		convertView.findViewById(R.id.framelayoutitem).setVisibility(View.GONE);
    		convertView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
		} else {
			// Both visibilities are reset because a recycled view may last have been the add tile.
			convertView.findViewById(R.id.framelayoutitem).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.add_icon).setVisibility(View.GONE);
			
			final UserToken tokenWrapper = tokens.get(position - 1);
			Tweet mTweetTemp = null;
			// mTweet is indexed in parallel with tokens. If it is shorter, the exception is
			// logged and the cell is drawn with no tweet.
			try {
				mTweetTemp =this.mTweet!=null?this.mTweet.get(position - 1):null;
			} catch (Exception e) {
				Log.e(CLASSTAG, e.getMessage(), e);
			}
	    	
	    	vh.channel_icon = (ImageView) convertView.findViewById(R.id.channel_icon);
	    	vh.channel_name =(TextView) convertView.findViewById(R.id.channel_name);
	    	
	    	vh.channel_logo =(ImageView) convertView.findViewById(R.id.channel_logo);
	    	vh.add_icon = (RelativeLayout) convertView.findViewById(R.id.add_icon);    
	    	vh.channel_desp =(TextView) convertView.findViewById(R.id.channel_desp);
	    	vh.channel_publist_time =(TextView) convertView.findViewById(R.id.channel_publist_time);
	    	
	    	// The NEWS user type takes priority over the channel; a channel not listed gets the qq
	    	// icon.
	    	if(UserTokenTable.NEWS == tokenWrapper.getUserType()){
	    		vh.channel_icon.setImageResource(R.drawable.channel_news);
	    	}else if("sina".equals(tokenWrapper.getChannel())){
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
	    	vh.channel_name.setText(tokenWrapper.getUserName());
	    	
	    	// With a picture, the text is held to 2 lines to leave room for it; without one, the
	    	// picture is hidden and the text may take 7 lines.
	    	if (mTweetTemp != null) {
				 String fileName=mTweetTemp.original_pic;
				 if(!Utils.isEmpty(fileName)){
					 vh.channel_desp.setMaxLines(2);
					 vh.channel_logo.setVisibility(View.VISIBLE);
					 vh.channel_logo.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(
								fileName, callback,"1"));
				 }else{
					 vh.channel_logo.setVisibility(View.GONE);
					 vh.channel_desp.setMaxLines(7);
				 }
			}else{
				// With no tweet, the default tweet bitmap is shown in place of a picture.
				vh.channel_logo.setVisibility(View.VISIBLE);
				vh.channel_logo.setImageBitmap(ImageManager.mDefaultTwittBitmap);
			}
	    	if (mTweetTemp != null) {
	    		Utils.setSimpleTweetText(vh.channel_desp, Utils.getSimpleTweetText(mTweetTemp.text),context);
	    		vh.channel_publist_time.setText(DateFormat.format("yyyy-MM-dd", mTweetTemp.createdAt));
	    	} else {
	    		// Cleared so a recycled cell does not keep the previous account's tweet.
	    		vh.channel_desp.setText("");
	    		vh.channel_publist_time.setText("");
	    	}
	    	
	    	
		}
    	
        
        return convertView;
    }

    /**
     * A horizontal row of the decoded icon and the user name in 16sp blue, each with 5, 3, 5, 0
     * margins; icon must be non-null because its length is read.
     */
    private final class UserTokenListView extends LinearLayout {

        private ImageView userImage;
        private TextView username;

        public UserTokenListView(Context context, String username, byte[] icon) {
            super(context);
            this.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 3, 5, 0);

            userImage = new ImageView(context);
            
            userImage.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length)   );
            this.addView(userImage, params);

            this.username = new TextView(context);
            this.username.setText(username);
            this.username.setTextSize(16);
            this.username.setTextColor(Color.BLUE);
            this.addView(this.username, params);
        }
    }

}
