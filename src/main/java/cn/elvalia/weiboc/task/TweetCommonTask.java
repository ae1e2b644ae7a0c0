/*
 * Background tasks for actions on a single post: deleting it, and adding or removing it as a
 * favorite. Each task reads its inputs from the first TaskParams and calls the remote API through
 * the hosting BaseActivity. It then mirrors the change in the local database. A WeiboException is
 * logged and mapped to IO_ERROR; otherwise the task reports OK.
 */
package cn.elvalia.weiboc.task;

import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.ui.base.BaseActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

import bravelio.Count;
import bravelio.WeiboException;

public class TweetCommonTask {

    public static class DeleteTask extends GenericTask {
        public static final String TAG ="DeleteTask";
        private BaseActivity activity;

        public DeleteTask(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            // Only the first params entry is read; calling with no params throws
            // ArrayIndexOutOfBoundsException.
            TaskParams param = params[0];

            try {
                String id = param.getString("id");
                // The remote delete runs first, so if it throws, the local row is kept because
                // deleteTweet is never reached.
                activity.getApi().destroyStatus(id);
                activity.getDb().deleteTweet(id, "",-1);
            } catch (WeiboException e) {
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.IO_ERROR;
            }
            return TaskResult.OK;
        }
    }

    public static class FavoriteTask extends GenericTask {
        private static final String TAG = "FavoriteTask";
        public static final String TYPE_ADD = "add";
        public static final String TYPE_DEL = "del";
        
        private BaseActivity activity;
        private String type;

        public String getType() {
            return type;
        }

        public FavoriteTask(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            TaskParams param = params[0];
            try {

                bravelio.Status status = null;
                Count count = null;
                // Only "add" adds a favorite; "del" or any other string removes it, and a null
                // action throws NullPointerException at the equals call.
                String type = param.getString("action");
                String id = param.getString("id");
                if (type.equals(TYPE_ADD)) {
                    // Long.parseLong throws NumberFormatException for a non-numeric id; the catch
                    // below handles only WeiboException, so that exception propagates.
                    status = activity.getApi().createFavorite(Long.parseLong(id));
                    activity.getDb().setFavorited(id, "true");
                    // Records which branch ran so that callers can read it through getType once
                    // the task has finished.
                    this.type = TYPE_ADD;
                } else {
                    status = activity.getApi().destroyFavorite(Long.parseLong(id));
                    activity.getDb().setFavorited(id, "false");
                    this.type = TYPE_DEL;
                }
                // For "qq" accounts, a removal also drops the local favorite-list row here. This
                // happens before the null-status check, so it runs even when the API returns no
                // status.
                if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                    if (type.equals(TYPE_DEL))
                        activity.getDb().deleteTweet(id, WeiboConApplication.getMyselfId(), StatusTable.TYPE_FAVORITE);
                }
                // A null status ends the task with OK. For non-qq accounts the local favorite-list
                // row is then left in place.
                if (status == null) return TaskResult.OK;
                // 以下为设置收藏对应数量
                if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType))
                    count = activity.getApi().getCounts(id).get(id);
                Tweet.create(status, count);
                if (type.equals(TYPE_DEL))
                    activity.getDb().deleteTweet(id, WeiboConApplication.getMyselfId(), StatusTable.TYPE_FAVORITE);

            } catch (WeiboException e) {
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.IO_ERROR;
            }
            return TaskResult.OK;
        }

    }
}
