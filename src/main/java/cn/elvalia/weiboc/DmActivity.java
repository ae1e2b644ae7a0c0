/*
 * Shows direct messages in one list. A MergeCursor joins the inbox and sent-box queries, so
 * received rows always come before sent ones. On create, stored messages are marked read and
 * RetrieveTask starts. For each box, the task asks only for messages newer than that box's newest
 * stored id and adds them to the table. Its listener then swaps in a freshly merged cursor. Only
 * one retrieve runs at a time. On destroy, a running task is cancelled and the adapter's cursor is
 * closed. Tapping a row opens the editor for a message to that row's uid.
 */
package cn.elvalia.weiboc;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.data.Dm;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.Refreshable;
import cn.elvalia.weiboc.ui.base.RetrieveListener;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;
import java.util.List;

import bravelio.DirectMessage;
import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Direct messages: the inbox, then the sent box, from the message table. A tap answers the other
 * party.
 */
public class DmActivity extends WithHeaderActivity implements Refreshable {
	private static final String TAG = "DmActivity";

	/**
	 * createIntent starts the screen by this action rather than by class.
	 */
	private static final String LAUNCH_ACTION = "elvalia.action.weibo.DMLIST";

	/**
	 * The broadcast action given to the base's refresh receiver.
	 */
	private static final String REFRESH_ACTION = "action.elvalia.refresh.dm";

	private ListView mDmList;

	private DmAdapter mAdapter;

	/**
	 * Keeps the running retrieve so doRetrieve can refuse a second one and onDestroy can cancel
	 * it.
	 */
	private GenericTask mRetrieveTask;

	public static Intent createIntent() {
		return new Intent(LAUNCH_ACTION);
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.main);
			initHeader(HEADER_STYLE_NONE);
			mDmList = (ListView) findViewById(R.id.tweet_list);
			((PullToRefreshListView) mDmList)
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						public void onRefresh() {
							doRetrieve();
						}
					});
			// The adapter starts on the stored rows, so the list shows before the network answers.
			mAdapter = new DmAdapter(this, fetchDms());
			mDmList.setAdapter(mAdapter);
			mDmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list maps the position past its pull-to-refresh header.
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					if (cursor != null) {
						launchActivity(EditActivity.createDMessageIntent(
								cursor.getString(cursor.getColumnIndex("uid")),
								getString(R.string.message)));
					}
				}
			});
			registerRefreshReceiver(REFRESH_ACTION);
			// Marking read comes before the retrieve, so messages the retrieve adds stay unread.
			getDb().markAllDmsRead();
			doRetrieve();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRetrieveTask.cancel(true);
		}
		// Closing the MergeCursor closes both of its box cursors.
		mAdapter.getCursor().close();
	}

	private Cursor fetchDms() {
		// Each call queries again, so a new cursor reflects rows added since. For example, 3
		// received and 2 sent rows give positions 0–2 received and 3–4 sent.
		return new MergeCursor(new Cursor[] { getDb().fetchInboxDms(),
				getDb().fetchSendboxDms() });
	}

	@Override
	public void doRetrieve() {
		// A request made while a retrieve runs is dropped, not queued; a finished or cancelled
		// task is replaced.
		if (mRetrieveTask == null || mRetrieveTask.getStatus() != AsyncTask.Status.RUNNING) {
			mRetrieveTask = new RetrieveTask();
			mRetrieveTask.setListener(mRetrieveTaskListener);
			mRetrieveTask.execute();
		}
	}

	private static Paging sincePaging(String sinceId) {
		Paging paging = new Paging();
		// An empty box gives a null id, and the API then returns its latest messages without a
		// lower bound.
		if (sinceId != null) {
			paging.setSinceId(sinceId);
		}
		return paging;
	}

	/**
	 * Fetches what is newer than the stored messages of each box; new received ones are stored
	 * unread.
	 */
	private class RetrieveTask extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((PullToRefreshListView) mDmList).prepareForRefresh();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<DirectMessage> inbox;
			List<DirectMessage> sent;
			try {
				// Each call's since id is the stored maximum for the same flag that toDms later
				// gets for that box: false for received, true for sent.
				inbox = getApi().getDirectMessages(sincePaging(getDb().fetchMaxDmId(false)));
				sent = getApi().getSentDirectMessages(sincePaging(getDb().fetchMaxDmId(true)));
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			getDb().addDms(toDms(inbox, false), true);
			getDb().addDms(toDms(sent, true), false);
			return TaskResult.OK;
		}

		private List<Dm> toDms(List<DirectMessage> messages, boolean isSent) {
			List<Dm> dms = new ArrayList<Dm>();
			// A null answer counts as an empty list.
			if (messages != null) {
				for (DirectMessage message : messages) {
					dms.add(Dm.create(message, isSent));
				}
			}
			return dms;
		}
	}

	private TaskListener mRetrieveTaskListener = new RetrieveListener(this, "DmRetrieveTask") {
		@Override
		protected void onRetrieved(GenericTask task) {
			// changeCursor closes the old merged cursor, so only the newest one stays open.
			mAdapter.changeCursor(fetchDms());
		}
	};

	/**
	 * Rows of the message table: the other party with "from"/"to" before the name, the text and
	 * the time.
	 */
	private static class DmAdapter extends CursorAdapter {

		DmAdapter(Context context, Cursor cursor) {
			// The false flag means the adapter never requeries by itself; new rows arrive only
			// through changeCursor.
			super(context, cursor, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.direct_message, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// An is_send of 1 marks a sent row; any other value is shown as received.
			boolean isSent = cursor.getInt(cursor.getColumnIndex("is_send")) == 1;
			((TextView) view.findViewById(R.id.tweet_user_text)).setText(context.getString(
					isSent ? R.string.direct_message_label_to_prefix
							: R.string.direct_message_label_from_prefix)
					+ cursor.getString(cursor.getColumnIndex("screen_name")));
			((TextView) view.findViewById(R.id.tweet_text)).setText(cursor.getString(cursor
					.getColumnIndex("text")));
			((TextView) view.findViewById(R.id.tweet_created_at)).setText(Utils
					.getRelativeDate(Utils.parseDateTimeFromSqlite(cursor.getString(cursor
							.getColumnIndex("created_at")))));
			((ImageView) view.findViewById(R.id.dm_status_photo))
					.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(
							cursor.getString(cursor.getColumnIndex("profile_image_url")),
							callback));
		}

		/**
		 * When the cache reports a loaded avatar, the whole list is redrawn, so rows bind again
		 * and ask the cache once more.
		 */
		private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
			@Override
			public void refresh(String url, Bitmap bitmap) {
				notifyDataSetChanged();
			}
		};
	}
}
