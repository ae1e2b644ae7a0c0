/*
 * Lets the user pick friends to mention or a hot topic, and returns the chosen text to the caller
 * as the "inputtxt" result extra. The "inputtype" extra picks the mode. Friend mode lists followed
 * users read from UserInfoDatabase, with checkboxes backed by the shared isSelected map. Topic
 * mode lists Trend names from a serialized cache file, downloading them with HottopicOfTask when
 * no file exists. Typing in the edit box filters the AtUserAdapter, and the header refresh button
 * re-downloads friends page by page through AtMeOfTask or topics through HottopicOfTask, then
 * rebuilds the adapter.
 */
package cn.elvalia.weiboc.inputedit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.FriendsCursor;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.data.db.UserInfoDatabase;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import bravelio.Paging;
import bravelio.Trend;
import bravelio.Trends;
import bravelio.WeiboException;

public class InputEditActivity extends WithHeaderActivity implements
		AdapterView.OnItemClickListener {
	protected static final int OPTIONS_MENU_ID_SYSFOLLOWING = 1;

	private static final String TAG = "InputEditActivity";

	private AtUserAdapter adapter;
	private ListView listView;
	/**
	 * Names shown in the list; in friend mode they are also the keys of isSelected.
	 */
	private List<String> userNames;
	private Button sure_insert_btn;
	private EditText editText;
	private GenericTask atMeOfTask;
	private List<User> users;
	private Trend[] mTrends;
	private GenericTask hottopicOfTask;
	/**
	 * Built when the activity object is created, so the cache file path includes the account type
	 * that is current at that time.
	 */
	private String BLOG_HOTTOPIC_TEMP = "/mnt/sdcard/weibokong/temp/"
			+ ConfigUtil.currentUserType
			+ "/hottopic";
	private int inputType;
	/**
	 * Shared with the adapter, which updates it on checkbox clicks; null in topic mode.
	 */
	private HashMap<String, Boolean> isSelected;
	/**
	 * Page argument handed to getPublicHottop when fetching topics.
	 */
	private static final String MAXITECHMBLOGPAGE = "1";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.at_user);
		initHeader(HEADER_STYLE_WRITE);
		userNames = new ArrayList<String>();
		sure_insert_btn = (Button) findViewById(R.id.sure_insert_btn);
		editText = (EditText) findViewById(R.id.at_input_et);
		editText.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setTextFilterEnabled(true);
		// ATME_INPUT_TYPE selects the friend list; any other value shows hot topics.
		inputType = getIntent().getIntExtra("inputtype", EditActivity.ATME_INPUT_TYPE);
		if (inputType == EditActivity.ATME_INPUT_TYPE) {
			setHeaderTitle(R.string.insert_friends_list_lable);
			editText.setHint(R.string.insert_atme_lable);
			initMyAtMeAdapter();
		} else {
			setHeaderTitle(R.string.trends_title);
			editText.setHint(R.string.insert_hottopic_lable);
			File file = new File(BLOG_HOTTOPIC_TEMP);
			// A cached file is used as is, without network access; the adapter gets no selection
			// map, so topic rows have no checkboxes.
			if (file.exists()) {
				mTrends = (Trend[]) XMLUtil
						.deserializationOfObject(file);
				for(int i=0;i<mTrends.length;i++){
					userNames.add(mTrends[i].getName());
				}
				adapter = new AtUserAdapter(userNames,this,null);
				listView.setAdapter(adapter);
			} else {
				// Does not start a second download while one is still running.
				if (hottopicOfTask != null
						&& hottopicOfTask.getStatus() == AsyncTask.Status.RUNNING) {
					return;
				}
				hottopicOfTask = new HottopicOfTask();
				hottopicOfTask.setListener(hottopicOfTaskTaskListener);
				hottopicOfTask.execute();
			}
		}
		sure_insert_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The selection map is built only by initMyAtMeAdapter, in friend mode; topics have no
				// checkboxes, so nothing is inserted.
				String inputstr = isSelected == null ? "" : insertMoreOfAtMe(isSelected);
				Intent intent = new Intent();
				intent.putExtra("inputtxt", inputstr);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	/**
	 * 插入多人艾特
	 */
	private  String insertMoreOfAtMe(HashMap<String, Boolean> isSelected){
		// Builds one string from each checked key: the edit_input_name string, the name and a
		// space. Order follows HashMap iteration, not list order. For QQ friends the key
		// "nick(acct)" is cut to the text inside the parentheses: start is 5, and substring(5, 9)
		// gives "acct".
		StringBuffer sBuffer = new StringBuffer();
		Iterator<String> iterator = isSelected.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			boolean value = isSelected.get(key);
			if(value){
				sBuffer.append(this.getString(R.string.edit_input_name));
				if("qq".equals(ConfigUtil.currentUserType) && inputType==EditActivity.ATME_INPUT_TYPE){
					int start = key.indexOf("(")+1;
					key=key.substring(start,key.length()-1);
				}
				sBuffer.append(key);
				sBuffer.append(" ");
			}
		}
		return sBuffer.toString();
		
	}
	/**
	 * 将list中的值全部初始化为未选中
	 * @param userNames
	 */
	public void initNoCheck(List<String> userNames) {
		// A fresh map replaces the old one, so checks made before a refresh are dropped; the keys
		// are the same plain names the adapter strips its rows to.
		isSelected = new HashMap<String, Boolean>();
		for (int i = 0; i < userNames.size(); i++) {
			isSelected.put(userNames.get(i), false);
		}
	}
	/**
	 * Rebuilds the friend list from the local database in an account-specific format: QQ shows
	 * "screenName(name)", wangyi shows name, and others show screenName. It then resets every name
	 * to unchecked and installs a new adapter that shares isSelected.
	 */
	private void initMyAtMeAdapter() {
		users = UserInfoDatabase.getInstance(this).getMyFollowingUsers(
				WeiboConApplication.getMyselfId(), ConfigUtil.currentUserType);
		// When the database returns no users, the previous names are kept rather than cleared.
		if (users.size() != 0) {
			userNames.clear();
		}
		if("qq".equals(ConfigUtil.currentUserType)){
			for(int i=0;i<users.size();i++){
				StringBuffer sb = new StringBuffer();
				sb.append(users.get(i).screenName);
				sb.append("(");
				sb.append(users.get(i).name);
				sb.append(")");
				userNames.add(sb.toString());
			}
		}else if("wangyi".equals(ConfigUtil.currentUserType)) {
			for(int i=0;i<users.size();i++){
				userNames.add(users.get(i).name);
			}
		}else{
			for(int i=0;i<users.size();i++){
				userNames.add(users.get(i).screenName);
			}
		}
		initNoCheck(userNames);
		adapter = new AtUserAdapter(userNames,this,isSelected);
		listView.setAdapter(adapter);
	}
	private TextWatcher textWatcher = new TextWatcher() {

		// Each text change runs the adapter's filter, which works in the background and then
		// replaces the displayed rows.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (adapter != null)
				adapter.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private TaskListener hottopicOfTaskTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "HottopicOfTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			// mTrends is written by the background task; if it stayed null, only the finish toast
			// is shown.
			if (TaskResult.OK == result) {
				if (mTrends != null) {
					if (mTrends.length != 0) {
						userNames.clear();
					}
					for (int i = 0; i < mTrends.length; i++) {
						userNames.add(mTrends[i].getName());
					}
					adapter = new AtUserAdapter(userNames, InputEditActivity.this, null);
					listView.setAdapter(adapter);
				}
				Toast.makeText(InputEditActivity.this,
						getString(R.string.insert_downloadfinish_lable), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	class HottopicOfTask extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(InputEditActivity.this,
					getString(R.string.insert_downloading_lable), Toast.LENGTH_LONG).show();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Any exception, such as get(0) on an empty result list, ends the task as FAILED. Only
			// the first Trends entry is used, and it is written to the cache file only when
			// XMLUtil.createDir reports success.
			try {
				File file = new File(BLOG_HOTTOPIC_TEMP);
				ElvaliaMBlogControl mBlogControl = ElvaliaMBlogControl
						.getInstance(InputEditActivity.this);
				List<Trends> mList = mBlogControl.getPublicHottop(
						ConfigUtil.currentUserType, MAXITECHMBLOGPAGE);
				if (mList != null) {
					mTrends = mList.get(0).getTrends();
				}
				boolean flag = XMLUtil
						.createDir(ConfigUtil.currentUserType);
				if (flag) {
					XMLUtil.serializationOfObject(mTrends, file);
				}
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	private TaskListener atMeOfTaskTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "atMeOfTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			// After the download, the list is reloaded from the database the task filled, which
			// also resets all checks.
			if (TaskResult.OK == result) {
				initMyAtMeAdapter();
				Toast.makeText(InputEditActivity.this,
						getString(R.string.insert_downloadfinish_lable), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	class AtMeOfTask extends GenericTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(InputEditActivity.this,
					getString(R.string.insert_downloading_lable), Toast.LENGTH_LONG).show();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			UserInfoDatabase userInfoDatabase = WeiboConApplication.uDb;
			String userId = WeiboConApplication.getMyselfId();
			int page;
			List<bravelio.User> usersList;

			try {
				// Fetches and stores one page per pass; the loop stops after a page numbered -1 or
				// 0, or after one that returned no users.
				do {
					page = getNextPage().getPage();
					usersList = WeiboConApplication.mApi
							.getFriendsStatusesMySelf(userId, page, userId);
					userInfoDatabase.putUsers(usersList, userId,
							ConfigUtil.currentUserType);
				} while (page != -1 && page!=0 && usersList != null
						&& usersList.size() != 0);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage());
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

	/**
	 * A single tap returns that row immediately, bypassing the checkboxes; topic names are
	 * returned bare.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AtUserAdapter.ViewHolder v = (AtUserAdapter.ViewHolder) view.getTag();
		String inputstr = v.view.getText().toString().replaceAll(AtUserAdapter.startFont, "").replaceAll(AtUserAdapter.endFont, "");
		// QQ的条目格式为“昵称(帐号)”，只取括号中的帐号
		if ("qq".equals(ConfigUtil.currentUserType) && inputType==EditActivity.ATME_INPUT_TYPE) {
			// For "nick(acct)", start is 5 and the result is "acct".
			int start = inputstr.indexOf("(")+1;
			inputstr=inputstr.substring(start,inputstr.length()-1);
		} 
		// A friend is returned as a mention, as the "Insert" button does.
		if (inputType == EditActivity.ATME_INPUT_TYPE) {
			inputstr = getString(R.string.edit_input_name) + inputstr + " ";
		}
		Intent intent = new Intent();
		intent.putExtra("inputtxt", inputstr);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Page counter for sohu and QQ; refresh resets it to 0, so the first getNextPage call after
	 * that asks for page 1.
	 */
	private int currentPage = 0;

	/**
	 * Sohu and QQ page by a local counter; other account types use the next cursor held by the
	 * FriendsCursor singleton.
	 */
	public Paging getNextPage() {
		// Stays -1 if the stored cursor cannot be parsed, so AtMeOfTask fetches that page once and
		// then stops.
		int next_cursor = -1;
		if ("sohu".equals(ConfigUtil.currentUserType) || 
				"qq".equals(ConfigUtil.currentUserType)) {
			next_cursor = ++currentPage;
		} else {

			try {
				next_cursor = Integer.parseInt(FriendsCursor.getInstance()
						.getNext_cursor());
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return new Paging(next_cursor);
	}
	/**
	 * Turns the header save button into a refresh button. It clears the filter text and, if the
	 * network is available, starts the download for the current mode unless one is already
	 * running.
	 */
	@Override
	protected void addSendButton() {
		mHeaderSend = (Button) findViewById(R.id.HeaderSave);
		mHeaderSend.setBackgroundResource(R.drawable.hottopic_refresh_selector);
		mHeaderSend.setText(R.string.icon_label_refresh);
		mHeaderSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clearing the text fires textWatcher, so the filter runs again with an empty
				// query.
				editText.setText("");
				if (!Utils.isNetworkAvailable(InputEditActivity.this)) {
					return;
				}
				if (inputType == EditActivity.ATME_INPUT_TYPE) {
					currentPage=0;
					if (atMeOfTask != null
							&& atMeOfTask.getStatus() == AsyncTask.Status.RUNNING) {
						return;
					}
					atMeOfTask = new AtMeOfTask();
					atMeOfTask.setListener(atMeOfTaskTaskListener);
					atMeOfTask.execute();

				} else {
					if (hottopicOfTask != null
							&& hottopicOfTask.getStatus() == AsyncTask.Status.RUNNING) {
						return;
					}
					hottopicOfTask = new HottopicOfTask();
					hottopicOfTask
							.setListener(hottopicOfTaskTaskListener);
					hottopicOfTask.execute();
				}
			}
		});

	}
}
