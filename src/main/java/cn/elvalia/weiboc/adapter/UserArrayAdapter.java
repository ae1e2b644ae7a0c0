/*
 * Shows a list of users as rows with avatar, name, verified badge and a follow or unfollow button.
 * A tap on that button opens a confirmation dialog, and only its OK button starts a background
 * task that calls the shared API. When the task finishes, its listener relabels the tapped button
 * and sets the row user's isFollowing flag. The tapped view and user are kept in curTextView and
 * curUser when the button is tapped, and the listeners read them only when the task finishes, so
 * another tap before then points them at a different row. Avatars come from the application's
 * profile image cache, whose callback redraws the list through refresh().
 */
package cn.elvalia.weiboc.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;

import bravelio.Weibo;
import bravelio.WeiboException;

public class UserArrayAdapter extends BaseAdapter implements TweetAdapter {

    private static final String TAG = "UserArrayAdapter";

    protected LayoutInflater mInflater;

    /**
     * Starts empty, so getCount is 0 until refresh(users) assigns a list; that method keeps the
     * caller's list reference.
     */
    protected ArrayList<User> mUsers = new ArrayList<User>();

    private Context mContext;

    /**
     * The follow button tapped most recently; both task listeners cast it to TextView and change
     * its label.
     */
    public View curTextView;

    /**
     * The user whose button was tapped; the listeners flip its isFollowing flag after a successful
     * call.
     */
    private User curUser;

    private boolean isFollowing;

    private boolean isMyself;

    /**
     * Kept so a second confirmation while this task is RUNNING shows a toast instead of starting
     * another unfollow.
     */
    private GenericTask cancelFollowingTask;

    private GenericTask setFollowingTask;

    /**
     * Only mContext and mInflater are used by the shown binding and task code.
     */
    public UserArrayAdapter(Context context, boolean isFollowing, boolean isMyself) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.isFollowing = isFollowing;
        this.isMyself = isMyself;
    }

    public int getCount() {
        return mUsers.size();
    }

    /**
     * Reads index position - 1, so position 1 returns mUsers.get(0) and position 0 throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return mUsers.get(position - 1);
    }

    /**
     * Offset by one like getItem, so position 3 gives id 2.
     */
    public long getItemId(int position) {
        return position - 1;
    }

    /**
     * Reuses convertView when given, taking its ViewHolder from the tag, and otherwise inflates
     * follower_item and stores a new holder in the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Read on every bind, so a preference change shows on the next redraw; true is used when
        // the key is unset.
        boolean useProfileImage = WeiboConApplication.mPref.getBoolean("use_profile_image", true);
        final User user = mUsers.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.follower_item, parent, false);

            holder.rlProfile = (RelativeLayout) convertView.findViewById(R.id.rlProfile);
            holder.profileImage = (ImageView) convertView.findViewById(R.id.profile_image);
            holder.screenName = (TextView) convertView.findViewById(R.id.screen_name);
            holder.followBtn = (TextView) convertView.findViewById(R.id.test_btn);
            holder.vip = (ImageView) convertView.findViewById(R.id.ivVip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The button is shown only when the account type is not "sina" (any case) and the row is
        // not the signed-in user.
        if (!"sina".equalsIgnoreCase(ConfigUtil.currentUserType)
                && !WeiboConApplication.getMyselfId().equals(user.id)) {
            holder.followBtn.setVisibility(View.VISIBLE);
        } else {
            holder.followBtn.setVisibility(View.GONE);
        }
        String profileImageUrl = user.profileImageUrl;

        if (useProfileImage) {
            holder.rlProfile.setVisibility(View.VISIBLE);
            if (!Utils.isEmpty(profileImageUrl)) {
                // An image that loads late redraws the rows through refresh().
                holder.profileImage.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(profileImageUrl,
                        callback));
            } else {
                // An empty or null URL gets the placeholder drawable instead of a cache lookup.
                holder.profileImage.setImageResource(R.drawable.channel_more);
            }
        } else {
            holder.rlProfile.setVisibility(View.GONE);
        }
        // Accounts of type "wangyi" show user.name; every other type shows user.screenName.
        if ("wangyi".equals(ConfigUtil.currentUserType)) {
            holder.screenName.setText(user.name);
        } else {
            holder.screenName.setText(user.screenName);
        }

        holder.followBtn.setText(user.isFollowing ? mContext.getString(R.string.user_label_unfollow) : mContext
                .getString(R.string.user_label_follow));
        // A new listener is set on each bind and captures this row's user, so a recycled view acts
        // on the user it currently shows.
        holder.followBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The branch follows the button's current label, not user.isFollowing; after a
                // successful follow the label becomes the unfollow text, so the next tap on that
                // button unfollows.
                if (((TextView) v).getText().equals(mContext.getString(R.string.user_label_unfollow))) {
                    curTextView = v;
                    curUser = user;
                    delFriend(user.id);
                } else {
                    curTextView = v;
                    curUser = user;
                    addFriend(user.id);
                }
            }
        });

        // Each known platform has its own badge; a verified user on any other platform gets no
        // badge.
        if (user.verified) {
            holder.vip.setVisibility(View.VISIBLE);
            if ("sina".equals(ConfigUtil.currentUserType)) {
                holder.vip.setImageResource(R.drawable.vip_sina);
            } else if ("qq".equals(ConfigUtil.currentUserType)) {
                holder.vip.setImageResource(R.drawable.vip_qq);
            } else if ("sohu".equals(ConfigUtil.currentUserType)) {
                holder.vip.setImageResource(R.drawable.vip_sohu);
            } else if ("wangyi".equals(ConfigUtil.currentUserType)) {
                holder.vip.setImageResource(R.drawable.vip_wangyi);
            } else {
                holder.vip.setVisibility(View.GONE);
            }
        } else {
            holder.vip.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        public RelativeLayout rlProfile;
        public ImageView profileImage;
        public TextView screenName;
        public TextView followBtn;
        public ImageView vip;
    }

    public void refresh(ArrayList<User> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the rows without changing the list; the image callback calls it when a bitmap
     * arrives.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {

        public void refresh(String url, Bitmap bitmap) {
            UserArrayAdapter.this.refresh();
        }
    };

    /**
     * Key under which the dialogs store the target id and the tasks read it back.
     */
    private static final String USER_ID = "userId";

    /**
     * Unfollows in the background. Local tweets and "at me" entries for the user are deleted only
     * when the API returns a non-null user; a null return still gives OK, and a WeiboException
     * gives FAILED.
     */
    private class CancelFollowingTask extends GenericTask {

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                String userId = params[0].getString(USER_ID);
                bravelio.User mUser = getApi().destroyFriendshipByUserid(userId);
                if (mUser != null) {
                    WeiboConApplication.mDb.delTweets(userId);
                    WeiboConApplication.uDb.deleteAtMe(userId);
                }
            } catch (WeiboException e) {
                return TaskResult.FAILED;
            }

            return TaskResult.OK;
        }

    }

    /**
     * Runs after the task finishes; results other than OK and FAILED show nothing.
     */
    private TaskListener cancelFollowingTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                ((TextView) curTextView).setText(R.string.profile_notfollowing);
                curUser.isFollowing = false;
                Toast.makeText(mContext, R.string.cancel_follow_success, Toast.LENGTH_SHORT).show();
            } else if (result == TaskResult.FAILED) {
                Toast.makeText(mContext, R.string.cancel_follow_failed, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public String getName() {
            // Returns null as the listener's name.
            return null;
        }

    };

    /**
     * The unfollow starts only from the dialog's positive button.
     */
    private void delFriend(final String id) {
        DialogInterface.OnClickListener listener = null;
        AlertDialog.Builder diaBuilder = new AlertDialog.Builder(mContext).setTitle(R.string.following_notify).setMessage(
                R.string.are_you_sure_cancel_following);
        listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Blocks a second unfollow while the previous task is still RUNNING.
                if ((cancelFollowingTask != null) && (cancelFollowingTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    // In progress...
                    Toast.makeText(mContext, mContext.getString(R.string.clear_pic_cache_ing), Toast.LENGTH_SHORT)
                            .show();
                } else {

                    // A new task is made for each run, since an AsyncTask instance can be executed
                    // only once.
                    cancelFollowingTask = new CancelFollowingTask();
                    cancelFollowingTask.setListener(cancelFollowingTaskListener);

                    TaskParams params = new TaskParams();
                    params.put(USER_ID, id);
                    cancelFollowingTask.execute(params);
                }
            }
        };

        diaBuilder.setPositiveButton(R.string.general_lable_ok, listener);
        // Cancel only closes the dialog; no task or state changes.
        diaBuilder.setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = diaBuilder.create();
        dialog.show();
    }

    /**
     * Same flow as delFriend, but uses setFollowingTask and the follow request.
     */
    private void addFriend(final String id) {
        DialogInterface.OnClickListener listener = null;
        AlertDialog.Builder diaBuilder = new AlertDialog.Builder(mContext).setTitle(R.string.following_notify).setMessage(
                R.string.are_you_sure_add_following);
        listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ((setFollowingTask != null) && (setFollowingTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    // In progress...
                    Toast.makeText(mContext, mContext.getString(R.string.clear_pic_cache_ing), Toast.LENGTH_SHORT)
                            .show();
                } else {

                    setFollowingTask = new SetFollowingTask();
                    setFollowingTask.setListener(setFollowingTaskListener);

                    TaskParams params = new TaskParams();
                    params.put(USER_ID, id);
                    setFollowingTask.execute(params);
                }
            }
        };

        diaBuilder.setPositiveButton(R.string.general_lable_ok, listener);
        diaBuilder.setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = diaBuilder.create();
        dialog.show();
    }

    /**
     * Follows in the background, ignoring the API's return value and changing no local data; a
     * WeiboException gives FAILED.
     */
    private class SetFollowingTask extends GenericTask {

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                String userId = params[0].getString(USER_ID);
                getApi().createFriendshipByUserid(userId);
            } catch (WeiboException e) {
                return TaskResult.FAILED;
            }

            return TaskResult.OK;
        }

    }

    private TaskListener setFollowingTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                ((TextView) curTextView).setText(R.string.user_label_unfollow);
                curUser.isFollowing = true;
                Toast.makeText(mContext, R.string.follow_success, Toast.LENGTH_SHORT).show();
            } else if (result == TaskResult.FAILED) {
                Toast.makeText(mContext, R.string.follow_failed, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public String getName() {
            return null;
        }

    };

    /**
     * Both tasks use this shared application-level client.
     */
    public Weibo getApi() {
        return WeiboConApplication.mApi;
    }
}
