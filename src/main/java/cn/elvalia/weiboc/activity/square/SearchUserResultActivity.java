/*
 * Shows a paged list of users that match a search query. The query comes from the intent's
 * SearchManager.QUERY extra, or else from the last path segment of the intent's data. There are
 * two entry points. doRetrieve, triggered by pull-to-refresh, resets to page 1 and runs
 * SearchTask. doGetMore runs SearchMoreTask for the current page. Both tasks fetch a page in the
 * background, convert it to app User objects and pass them to addUsers, which replaces mUsers and
 * moves mNextPage. Their listeners then redraw the adapter on the UI thread, end the refresh
 * animation and set the footer text. mUsers, mNextPage and isRefresh are shared between the UI
 * thread and the background tasks.
 */
package cn.elvalia.weiboc.activity.square;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.adapter.UserArrayAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.UserListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import bravelio.Query;
import bravelio.WeiboException;

public class SearchUserResultActivity extends UserListActivity {
    private static final String TAG = "SearchUserResultActivity";

    /**
     * List the adapter shows. It starts empty in setupState and is only ever replaced whole by
     * addUsers.
     */
    private ArrayList<User> mUsers;

    private String mSearchQuery;

    /**
     * Page number the next fetch requests, read by the tasks when they build the query. It is 1
     * before any fetch and -1 once a page came back empty.
     */
    private int mNextPage = 1;

    private UserArrayAdapter mAdapter;

    /**
     * Kept so that a second task of the same kind is not started while one runs, and so onDestroy
     * can cancel them.
     */
    private GenericTask mSearchTask;
    private GenericTask mSearchMoreTask;

    private ListView mTweetList;
    /**
     * Set by doRetrieve or doGetMore before the task starts, and read later by addUsers. The first
     * search from _onCreate leaves it false, so a filled page 1 moves mNextPage from 1 to 2 by
     * increment.
     */
    private boolean isRefresh;

    protected TextView loadMoreBtn;
    protected ProgressBar loadMoreGIF;
    private TextView textView;
    protected View mListHeader;
    protected View mListFooter;


    /**
     * Only runs from the listener callbacks, which are on the UI thread; addUsers itself never
     * touches the adapter.
     */
    private void draw() {
        mAdapter.refresh(mUsers);
    }

    private void updateProgress(String progress) {
        mProgressText.setText(progress);
    }

    @Override
    protected boolean _onCreate(Bundle savedInstanceState) {
        if (super._onCreate(savedInstanceState)) {
            Intent intent = getIntent();
            mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
            if (TextUtils.isEmpty(mSearchQuery)) {
                mSearchQuery = intent.getData().getLastPathSegment();
            }
            setHeaderTitle("搜索：" + mSearchQuery);
            setTitle(mSearchQuery);
            // A retained State means this is a recreation after a configuration change, so the old
            // list is redrawn without a new request. Only its list is reused; mNextPage keeps its
            // initial 1.
            State state = (State) getLastNonConfigurationInstance();
            if (state != null) {
                mUsers = state.mUsers;
                draw();
            } else {
                doSearch();
            }
        }
        return true;
    }

    private void doSearch() {
        // A new task object is made for every search, because an AsyncTask instance can only be
        // executed once. A request made while one is running is dropped.
        if (mSearchTask == null || mSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSearchTask = new SearchTask();
            mSearchTask.setListener(mSearchTaskListener);
            mSearchTask.execute();
        }
    }

    private void doMoreSearch() {
        if (mSearchMoreTask == null || mSearchMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSearchMoreTask = new SearchMoreTask();
            mSearchMoreTask.setListener(mSearchMoreTaskListener);
            mSearchMoreTask.execute();
        }
    }

    /**
     * Called from the background tasks, so it is synchronized with createState to keep the list
     * and page number consistent. An empty page sets mNextPage to -1, which isLastPage reports,
     * and leaves the list as it was. A non-empty page replaces the list rather than appending to
     * it, with a new list, so the adapter keeps the shown one until draw() on the UI thread. Then
     * the page is set to 2 after a refresh, which fetched page 1, or advanced otherwise, e.g. from
     * 2 to 3.
     */
    private synchronized void addUsers(ArrayList<User> users) {
        if (users.size() == 0) {
            mNextPage = -1;
        } else {
            mUsers = new ArrayList<User>(users);
            if (isRefresh) {
                mNextPage = 2;
            } else {
                mNextPage++;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIsLogedIn();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the current list and page to the recreated activity through createState.
        return createState();
    }

    /**
     * Holds the same lock as addUsers so the snapshot never sees a half-replaced list.
     */
    private synchronized State createState() {
        return new State(this);
    }

    /**
     * Holds the same list object as the activity, not a copy, plus the page number.
     */
    private static class State {
        public ArrayList<User> mUsers;
        public int mNextPage;

        State(SearchUserResultActivity activity) {
            mUsers = activity.mUsers;
            mNextPage = activity.mNextPage;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        // cancel(true) makes isCancelled true inside the loops, which then return CANCELLED
        // without calling addUsers.
        if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchTask.cancel(true);
        }
        if (mSearchMoreTask != null && mSearchMoreTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchMoreTask.cancel(true);
        }

        super.onDestroy();
    }
    protected void doGetMore() {
        // False makes addUsers advance mNextPage rather than reset it to 2.
        isRefresh = false;
        doMoreSearch();
    }

    @Override
    public void doRetrieve() {
        isRefresh = true;
        // Reset before the task starts, because the background query reads mNextPage when it runs.
        mNextPage = 1;
        doSearch();
    }

    private TaskListener mSearchMoreTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            if (mNextPage == 1) {
                updateProgress(getString(R.string.page_status_refreshing));
            } else {
                updateProgress(getString(R.string.page_status_refreshing));
            }
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            draw();
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // On AUTH_ERROR the user is logged out and on OK the list is redrawn. IO_ERROR, FAILED
            // and CANCELLED keep the old list. In every case the refresh indicator is ended and
            // the footer is updated.
            if (result == TaskResult.AUTH_ERROR) {
                logout();
            } else if (result == TaskResult.OK) {
                draw();
            }

            ((PullToRefreshListView) mTweetList).onRefreshComplete();

            updateProgress("");
            // The footer shows the last-page message only while mNextPage is -1, and is cleared
            // otherwise.
            textView.setText(isLastPage() ? "已经是最后一页了" : "");

        }

        @Override
        public String getName() {
            return "SearchMoreTask";
        }
    };

    public boolean isLastPage() {
        // -1 is set by addUsers when a fetched page holds no users.
        return mNextPage == -1;
    }

    private TaskListener mSearchTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            if (mNextPage == 1) {
                updateProgress(getString(R.string.page_status_refreshing));
            } else {
                updateProgress(getString(R.string.page_status_refreshing));
            }
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
            draw();
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.AUTH_ERROR) {
                logout();
            } else if (result == TaskResult.OK) {
                draw();
            }

            // This checks the shown list, not the result, so a failed first search on an empty
            // list also shows the no-data toast.
            if (mUsers.size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.no_data_message, Toast.LENGTH_SHORT).show();
            }

            ((PullToRefreshListView) mTweetList).onRefreshComplete();
            updateProgress("");
            textView.setText(isLastPage() ? "已经是最后一页了" : "");

        }

        @Override
        public String getName() {
            return "SearchTask";
        }
    };



    /**
     * Runs the same fetch as SearchTask but does not call prepareForRefresh first. Its own mUsers
     * field hides the activity's list.
     */
    private class SearchMoreTask extends GenericTask {
        ArrayList<User> mUsers = new ArrayList<User>();

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            List<bravelio.User> searchUsers;

            HashSet<String> imageUrls = new HashSet<String>();

            try {

                Query query = new Query(mSearchQuery);
                query.setPage(mNextPage);
                // The sohu and wangyi types use the paged Query with searchUser, and so does the
                // default branch. The qq type passes the raw query and page to getTrendUsersQQ. A
                // null currentUserType falls to the default branch, because equalsIgnoreCase(null)
                // is false.
                if("sohu".equalsIgnoreCase(ConfigUtil.currentUserType)||"wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)){
                    searchUsers = getApi().searchUser(query);

                }else if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
                    searchUsers = getApi().getTrendUsersQQ(mSearchQuery, mNextPage);

                }else{
                    searchUsers = getApi().searchUser(query);

                }
            } catch (WeiboException e) {
                // A failed request changes neither the list nor the page, so retrying asks for the
                // same page.
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.IO_ERROR;

            }
            // A null list counts as FAILED. An empty non-null list still reaches addUsers, which
            // marks the last page.
            if (searchUsers != null) {
                Iterator<bravelio.User> iterator = searchUsers.iterator();
                while (iterator.hasNext()) {
                    bravelio.User sUser = iterator.next();
                    if (isCancelled()) {
                        return TaskResult.CANCELLED;
                    }

                    User user = User.create(sUser);
                    mUsers.add(user);
                    imageUrls.add(user.profileImageUrl);

                    if (isCancelled()) {
                        return TaskResult.CANCELLED;
                    }
                }
            } else {
                return TaskResult.FAILED;
            }

            // Example: with mNextPage at 2 and isRefresh false, a filled page becomes the shown
            // list and mNextPage becomes 3.
            addUsers(mUsers);

            return TaskResult.OK;
        }
    }

    private class SearchTask extends GenericTask {
        /**
         * This list hides the activity's mUsers. The loop fills this per-task list, and addUsers
         * then copies it into a new list that replaces the shared one.
         */
        ArrayList<User> mUsers = new ArrayList<User>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((PullToRefreshListView) mTweetList).prepareForRefresh();
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {

            List<bravelio.User> searchUsers;

            HashSet<String> imageUrls = new HashSet<String>();

            try {

                // mNextPage is read here on the background thread. After doRetrieve it is 1, so a
                // refresh always asks for the first page.
                Query query = new Query(mSearchQuery);
                query.setPage(mNextPage);
                if("sohu".equalsIgnoreCase(ConfigUtil.currentUserType)||"wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)){
                    searchUsers = getApi().searchUser(query);

                }else if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
                    searchUsers = getApi().getTrendUsersQQ(mSearchQuery, mNextPage);

                }else{
                    searchUsers = getApi().searchUser(query);

                }

            } catch (WeiboException e) {
                Log.e(TAG, e.getMessage(), e);
                // Same handling as in SearchMoreTask: nothing is stored, so the listener keeps
                // showing the previous list.
                return TaskResult.IO_ERROR;
            }

            if (searchUsers != null) {
                Iterator<bravelio.User> iterator = searchUsers.iterator();
                while (iterator.hasNext()) {
                    bravelio.User sUser = iterator.next();
                    // Cancellation is checked before and after converting each user, so
                    // cancel(true) from onDestroy stops the loop early. A cancelled task never
                    // reaches addUsers, so the shown list stays unchanged.
                    if (isCancelled()) {
                        return TaskResult.CANCELLED;
                    }

                    User user = User.create(sUser);
                    mUsers.add(user);
                    imageUrls.add(user.profileImageUrl);

                    if (isCancelled()) {
                        return TaskResult.CANCELLED;
                    }
                }
            } else {
                return TaskResult.FAILED;
            }

            // With isRefresh true, a filled page 1 replaces the list and sets mNextPage to 2.
            addUsers(mUsers);

            return TaskResult.OK;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected ListView getUserList() {
        return this.mTweetList;
    }

    @Override
    protected TweetAdapter getUserAdapter() {
        return this.mAdapter;
    }

    @Override
    protected void setupState() {
        mUsers = new ArrayList<User>();

        mTweetList = (ListView) findViewById(R.id.tweet_list);

        ((PullToRefreshListView) mTweetList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                doRetrieve();
            }
        });
        textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(22);
        // The footer TextView carries the last-page message. It is added before setAdapter, which
        // older ListView versions require. Its click listener does nothing.
        mTweetList.addFooterView(textView,null,true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }
        );

        loadMoreBtn = (TextView)findViewById(R.id.ask_for_more);
        loadMoreGIF = (ProgressBar)findViewById(R.id.rectangleProgressBar);

        // initialize
        mAdapter = new UserArrayAdapter(this,false,false);
        mTweetList.setAdapter(mAdapter);
    }

    @Override
    protected String getActivityTitle() {
        return this.mSearchQuery;
    }

    @Override
    protected boolean useBasicMenu() {
        return true;
    }

    @Override
    protected User getContextItemUser(int position) {
        // Casts the adapter item at the given position back to User for the base class's context
        // menu.
        return (User) mAdapter.getItem(position);
    }

    @Override
    protected void updateTweet(Tweet tweet) {

    }

    @Override
    protected String getOwnerId() {
        return null;
    }
}
