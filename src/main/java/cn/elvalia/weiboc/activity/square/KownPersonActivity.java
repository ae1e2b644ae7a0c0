/*
 * Shows a pull-to-refresh list of people the signed-in account may know and opens a person's
 * profile when a row is tapped. A PersonTask runs in the background, fetches a JSON reply from
 * getApi().getQQKownPerson() and parses each entry of its "data" array into a Person. It then
 * swaps the new list into mPersons through addPersons. When the task finishes, the listener hands
 * mPersons to PersonArrayAdapter through draw(), so the activity and the adapter end up holding
 * the same list object. After a configuration change, a retained State object restores the list
 * without fetching it again.
 */
package cn.elvalia.weiboc.activity.square;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.ProfileActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WeiboConListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;
import cn.elvalia.weiboc.util.Utils;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KownPersonActivity extends WeiboConListActivity {

	/**
	 * The list currently on screen; it is replaced as a whole rather than edited in place, and
	 * draw() gives this same reference to the adapter.
	 */
	private ArrayList<Person> mPersons;

	private ListView mPersonList;
	private GenericTask mPersonTask;

	private PersonArrayAdapter mAdapter;
	

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_BACK);
			setHeaderTitle(R.string.channel_maybe);

			// A non-null State means the list survived a configuration change, so it is redrawn
			// directly and no network request is made.
			State state = (State) getLastNonConfigurationInstance();

			

			if (state != null) {
				mPersons = state.mPersons;
				draw();
			} else {
				doGet();
			}	

			mPersonList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// List positions are one ahead of mPersons indexes: tapping position 1 opens
					// mPersons.get(0).
					Intent userProfile = ProfileActivity
					.createIntent(mPersons.get(position-1).getUid());

			        launchActivity(userProfile);
				}
				
			});

			return true;
		}

		return false;
	}
	
	

	private void draw() {
		mAdapter.refresh(mPersons);
	}
	
	

	private void doGet() {
		// Starts a new task only when none is running, so a pull-to-refresh during a fetch does
		// not start a second request.
		if (mPersonTask == null
				|| mPersonTask.getStatus() != AsyncTask.Status.RUNNING) {
			mPersonTask = new PersonTask();
			mPersonTask.setListener(mPersonTaskListener);
			mPersonTask.execute(new TaskParams[] {});
		}
	}

	@Override
	public void doRetrieve() {
		doGet();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected ListView getTweetList() {
		return mPersonList;
	}

	@Override
	protected TweetAdapter getTweetAdapter() {
		return mAdapter;
	}
	
	
	/**
	 * Builds the list view, the adapter and the pull-to-refresh hook that _onCreate, draw() and
	 * the task listener all use; mPersons starts as an empty list, so the empty check after a
	 * fetch works on the first load.
	 */
	@Override
	protected void setupState() {
		mPersons = new ArrayList<Person>();
		mPersonList = (ListView) findViewById(R.id.tweet_list);
		mAdapter = new PersonArrayAdapter(this);
		mPersonList.setAdapter(mAdapter);
		((PullToRefreshListView) mPersonList)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					public void onRefresh() {
						doRetrieve();
					}
				});
	}
	
	

	@Override
	protected String getActivityTitle() {
		return null;
	}
	
	

	@Override
	protected boolean useBasicMenu() {
		return false;
	}
	
	

	@Override
	protected Tweet getContextItemTweet(int position) {
		return null;
	}	

	private TaskListener mPersonTaskListener = new TaskAdapter() {
		@Override
		public void onPreExecute(GenericTask task) {
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			draw();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// AUTH_ERROR logs the user out and OK redraws; any other result, such as IO_ERROR,
			// leaves the shown list as it was. In every case the pull-to-refresh header is then
			// reset.
			if (result == TaskResult.AUTH_ERROR) {
				logout();
			} else if (result == TaskResult.OK) {
				// The toast appears only if the list is still empty after the fetch. For example,
				// a first fetch that returns 0 people leaves the initial empty list and shows the
				// toast, but a later fetch that returns 0 after an earlier one returned 5 keeps
				// those 5 and shows nothing.
				if (mPersons != null && mPersons.size() == 0) {
					Toast.makeText(KownPersonActivity.this, "未找到可能认识的人", Toast.LENGTH_SHORT)
							.show();
				}
				draw();
			}

			((PullToRefreshListView) mPersonList).onRefreshComplete();
		}

		@Override
		public String getName() {
			return "SearchTask";
		}
	};

	private class PersonTask extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((PullToRefreshListView) mPersonList).prepareForRefresh();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				String res = getApi().getQQKownPerson();
				JSONObject jsonObject = new JSONObject(res);
				ArrayList<Person> persons = new ArrayList<Person>();
				// A missing or null "data" field gives an empty list, which still counts as OK.
				if (!jsonObject.isNull("data")) {
					JSONArray infoArray = jsonObject.getJSONArray("data");
					int size = infoArray.length();
					for (int i = 0; i < size; i++) {
						persons.add(new Person(infoArray.getJSONObject(i)));
					}
				}

				addPersons(persons);
				return TaskResult.OK;
			} catch (UnknownHostException e) {
				Log.e("Person", e.getMessage(), e);
				return TaskResult.IO_ERROR;
			} catch (Exception e) {
				Log.e("Person", e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
		}

	}

	class PersonArrayAdapter extends BaseAdapter implements TweetAdapter {
		private Context mContext;
		protected LayoutInflater mInflater;
		protected ArrayList<Person> mPersons;

		/**
		 * When the cache finishes loading a profile image, the whole list is redrawn so the row
		 * that needs the image picks it up.
		 */
		private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {

			public void refresh(String url, Bitmap bitmap) {
				PersonArrayAdapter.this.refresh();
			}

		};

		public PersonArrayAdapter(Context context) {
			super();
			mContext = context;
			mPersons = new ArrayList<Person>();
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mPersons.size();
		}

		public Object getItem(int position) {
			return mPersons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Each row is inflated once, and its image and name views are stored in a ViewHolder
			// tag; recycled rows reuse the tag and skip the findViewById lookups.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.follower_item, parent, false);

				ViewHolder holder = new ViewHolder();

				holder.portrait = (ImageView) view
						.findViewById(R.id.profile_image);
				holder.nick = (TextView) view
						.findViewById(R.id.screen_name);

				// Hidden only when the row is inflated; recycled rows keep it hidden because
				// nothing makes it visible again.
				view.findViewById(R.id.test_btn).setVisibility(View.GONE);

				view.setTag(holder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			Person person = mPersons.get(position);
			
			// An empty head URL shows the default profile drawable; otherwise the cache returns
			// the current bitmap for the URL and calls callback later.
			if(!Utils.isEmpty(person.getHead())){
				holder.portrait.setImageBitmap(WeiboConApplication.mProfileImageCacheManager
						.get(person.getHead() , callback));
			}else {
				holder.portrait.setImageResource(R.drawable.profile);
			}

			holder.nick.setText(person.getNick());

			return view;
		}
		

		public void refresh() {
			notifyDataSetChanged();
		}

		/**
		 * Takes the caller's list by reference, so later swaps of the activity's mPersons reach
		 * the adapter only through another call to this method.
		 */
		public void refresh(ArrayList<Person> persons) {
			mPersons = persons;
			notifyDataSetChanged();
		}

		class ViewHolder {
			ImageView portrait;
			TextView nick;
		}
	}

	/**
	 * Synchronized so that swaps from different task runs do not interleave; if mPersons is null
	 * or the new list is empty, nothing is replaced.
	 */
	private synchronized void addPersons(ArrayList<Person> persons) { // 每次都是刷新，换成新取到的列表，不在后台改动正在显示的列表
		if (mPersons != null) {
			if (persons.size() != 0)
				mPersons = persons;
		}
	}

	/**
	 * Holds the person list across a configuration change; _onCreate reads it back through
	 * getLastNonConfigurationInstance.
	 */
	private static class State {
		public ArrayList<Person> mPersons;

		State(KownPersonActivity activity) {
			mPersons = activity.mPersons;
		}
	}
	

	@Override
	protected int getPageType() {
		return 6;
	}

	

	class Person {
		private String uid;
		private String nick;
		private String head;

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String getHead() {
			return head;
		}

		public void setHead(String head) {
			this.head = head;
		}

		/**
		 * Throws JSONException if "name", "nick" or "head" is missing; the uid is taken from the
		 * "name" field, and "/" is appended to the head value before it is used as the image cache
		 * key.
		 */
		public Person(JSONObject obj) throws JSONException {
			super();
			this.uid = obj.getString("name");
			this.nick =	obj.getString("nick");
			this.head = obj.getString("head")
					+ "/";
		}
	}
}
