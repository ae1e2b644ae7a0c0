/*
 * Lets the signed-in account pick special friends from the accounts it follows. Followed users are
 * read from the local user database and turned into display labels whose form depends on the
 * channel; if none are stored, AtMeOfTask downloads them page by page into the database and the
 * list is rebuilt on success. Typing in the search box runs the adapter's filter, which highlights
 * matches with font tags that the row code strips again before looking a label up in the users
 * list. Each row button adds or removes a user on a worker thread, then posts a message that the
 * handler acts on.
 */
package cn.elvalia.weiboc.inputedit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.FriendsCursor;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserInfoDatabase;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import bravelio.Paging;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;

public class SpecialFriendsActivity extends WithHeaderActivity{
	private static final String TAG="SpecialFriendsActivity";
	private ListView mListView;
	private ProgressDialog dialog;
	private List<String> userNames ;
	/**
	 * Read by the adapter's isTake and takeFriends to map a displayed label back to its User;
	 * reassigned each time initMyAtMeAdapter runs.
	 */
	private List<User> users;  //获取的数用户集合
	/**
	 * Account passed in the "User" intent extra; AtMeOfTask signs its requests with this account's
	 * token and secret, so a download needs this extra to be present.
	 */
	private UserToken user;
	private EditText  editText;
    /**
     * Button captions filled in by the adapter constructor; a row's click handler compares the
     * button's current text with SUBSCRIBE_TXT to choose between adding and removing.
     */
    private String SUBSCRIBE_TXT;
	private String SUBSCRIBED_TXT;
    private String blog;
	private String userid;
	private SpecialFriendsAdapter adapter;
	private UserTokenTable  userTokenTable;

	/**
	 * A new task is created only when this one is absent or not running, so a refresh tap during a
	 * download starts nothing new.
	 */
	private GenericTask atMeOfTask;

    private TextWatcher textWatcher = new TextWatcher() {//通过editText查找好友，并及时刷新列表
        public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (null != adapter) {
				// Filtering runs off the UI thread and publishResults swaps the visible list,
				// while the original labels stay in oldInfoList, so deleting characters widens the
				// result again.
				adapter.getFilter().filter(s);
			}
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

		}

		public void afterTextChanged(Editable s) {

		}

	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.special_friends);
    	initHeader(HEADER_STYLE_WRITE);
    	setHeaderTitle(R.string.spcial_friends_title_lable);//设置标题
    	this.editText = ((EditText)this.findViewById(R.id.at_input_et));//搜索查找输入框
		this.editText.addTextChangedListener(this.textWatcher);
    	mListView =  (ListView) this.findViewById(R.id.list);
    	mListView.setTextFilterEnabled(true);
    	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.user = this.getIntent().getParcelableExtra(
                "User");
    	if(this.user!=null){
    		this.userid=this.user.getUser_id();//获取用户Id
        	this.blog=this.user.getChannel();//获取微博频道
    	}
		this.userTokenTable=new UserTokenTable(this);
    	// Without the User extra, userid and blog stay null and are passed on as null.
    	initMyAtMeAdapter(this.userid, this.blog);//根据用户id和微博频道初始化数据，显示在listView
    }

	/**
	 * 构造一个用户标识对象
	 * @param u
	 * @param userType
	 * @return 
	 */
	private UserToken getUserToken(User u,int userType){//根据获得的用户选择一个值，进行构造用户对象。
		// Channel, token and secret all receive the current channel string, and the login time is
		// set to now; the stored user name is name for wangyi and screenName for every other
		// channel.
		UserToken uu = new UserToken();
		uu.setUser_id(u.id);
		uu.setChannel(this.blog);
		uu.setToken(this.blog);
    	uu.setSecret(this.blog);
		if("wangyi".equals(this.blog)){
			uu.setUserName(u.name);
		}else{
			uu.setUserName(u.screenName);
		}
		uu.setUserType(userType);
		uu.setLoginTime(new Date(System.currentTimeMillis()));
		return uu;
	}
	/**
	 * 根据用户id和微博频道初始化数据，显示在listView 
	 */
	private void initMyAtMeAdapter(String userid, String blog){
		// Labels are built by ConfigUtil.currentUserType while the adapter decodes them by blog,
		// so both must name the same channel for the lookups to succeed.
		users = UserInfoDatabase.getInstance(this).getMyFollowingUsers(userid,
				ConfigUtil.currentUserType);//从数据库获取关注的好友集合
		 
		this.userNames = new ArrayList<String>();
        if(users.size()!=0){
    		userNames.clear();//清空之前的数据
			// Example: screenName Alice and name alice01 give the label Alice(alice01); isTake and
			// takeFriends later cut out alice01 and match it against name.
			if("qq".equals(ConfigUtil.currentUserType)){	//对于不同的用户，获取的用户对象中存在着微博对象，分别对微博对象不同的标识进行获取及Name
				for(int i=0;i<users.size();i++){
					StringBuffer sb = new StringBuffer();
					sb.append(users.get(i).screenName);
					sb.append("(");
					sb.append(users.get(i).name);
					sb.append(")");
					userNames.add(sb.toString());
				}
			}else if("wangyi".equals(ConfigUtil.currentUserType)){
				for(int i=0;i<users.size();i++)
					userNames.add(users.get(i).name);
			}else{
				for(int i=0;i<users.size();i++)
					userNames.add(users.get(i).screenName);
			}
    		adapter = new SpecialFriendsAdapter(this,userNames); //显示用户
    		mListView.setAdapter(adapter);//适配到ListView
    	}else{
    		// Page-based channels count up from this value, so the first request asks for page 1.
    		currentPage=0;
            if (atMeOfTask == null
    				|| atMeOfTask.getStatus() != AsyncTask.Status.RUNNING) {
                atMeOfTask = new AtMeOfTask();
                atMeOfTask.setListener(atMeOfTaskTaskListener);
                atMeOfTask.execute();
                
            }
    	}

    }
	/**
	 * 界面TaskListener 
	 */
	private TaskListener atMeOfTaskTaskListener = new TaskAdapter() {
        public String getName() {
            return "atMeOfTask";
        }
        // Only an OK result rebuilds the list and shows the finished toast; a failed download
        // leaves the screen as it was.
        public void onPostExecute(GenericTask task, TaskResult result) {
            super.onPostExecute(task, result);
        	if (TaskResult.OK == result) {
        		initMyAtMeAdapter(userid, blog); //根据不同频道的用户的id和微博频道初始化adapter,并将ListView的数据适配
                Toast.makeText(SpecialFriendsActivity.this,SpecialFriendsActivity.this.getString(R.string.
                		insert_downloadfinish_lable), Toast.LENGTH_LONG).show();
        	}
        }
    };

    @Override
    protected void addSendButton() {//初始化刷新键
    		mHeaderSend = (Button) findViewById(R.id.HeaderSave);
    		mHeaderSend.setBackgroundResource(R.drawable.hottopic_refresh_selector);
    		mHeaderSend.setText(R.string.icon_label_refresh);
			mHeaderSend.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {//清空搜索框并重新下载好友数据
					// Clearing the search text triggers the filter with an empty query, which
					// restores the full list before the new download starts.
					editText.setText("");
					currentPage=0;
                    if (atMeOfTask == null 
        					|| atMeOfTask.getStatus() != AsyncTask.Status.RUNNING) {
                        atMeOfTask = new AtMeOfTask();
                        atMeOfTask.setListener(atMeOfTaskTaskListener);
                        atMeOfTask.execute();
                        
                    }
				}
			});
    }
    /**
     * 根据flag值显示或隐藏软键盘
     */
    private void showSoftInputKey(boolean flagShow){
    	if(flagShow){
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
            		SpecialFriendsActivity.this.editText, 0);
    	}else{
    		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
    			SpecialFriendsActivity.this.editText.getWindowToken(), 0);
    	}
    }
    /**
     * 适配器，适配事获取的用户集合数据
     */
    class SpecialFriendsAdapter extends BaseAdapter implements Filterable{
    	private LayoutInflater lInflater;  
        private ArrayList<String> oldInfoList;// 记录获得的原始列表
        private ArrayList<String> contactinfoList;
        private Context context;
        private LetterParser letterParser;// 设置通讯录查询引擎
        public static final String startFont = "<font color='red'>";
        public static final String endFont = "</font>";
        private  class ViewHolder {
        	TextView tv;
        	Button bt;
        }

    	public SpecialFriendsAdapter(Context context,List<String> atUsers) {
    		this.context=context;
    		this.lInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		this.letterParser = new LetterParser();
    		// The cast requires an ArrayList; both fields point to the same list object until the
    		// first filter result replaces contactinfoList.
    		this.contactinfoList = (ArrayList<String>) atUsers;
    		this.oldInfoList = this.contactinfoList;
            // The captions are stored on the activity and must be set before any row is drawn,
            // because getView and the click handler both read them.
            SpecialFriendsActivity.this.SUBSCRIBE_TXT=context.getString(R.string.channel_state_mark_subscribe);
        	SpecialFriendsActivity.this.SUBSCRIBED_TXT=context.getString(R.string.channel_state_cancel_mark);

    	}
		@Override
		public int getCount() {
			
			return contactinfoList.size();
		}
		@Override
		public Object getItem(int position) {
	
			return contactinfoList.get(position);
		}
		@Override
		public long getItemId(int position) {
		
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = lInflater.inflate(R.layout.special_friends_item, null);
				viewHolder=new ViewHolder();
				viewHolder.tv = (TextView) convertView.findViewById(R.id.tv);
				viewHolder.bt = (Button) convertView.findViewById(R.id.right_child_iv);
				convertView.setTag(viewHolder);			
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Labels can carry the highlight tags added by the filter, so they are rendered as
			// HTML.
			viewHolder.tv.setText(Html.fromHtml(contactinfoList.get(position)));
			viewHolder.bt.setText( isTake(contactinfoList.get(position))? SUBSCRIBED_TXT : SUBSCRIBE_TXT);
			// A new listener is bound on every call, so a recycled row acts on its current
			// position in contactinfoList, which after filtering is the position in the filtered
			// list.
			viewHolder.bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Button vButton = (Button) v;
					String txt = vButton.getText().toString();
					// The caption set from isTake decides the action: SUBSCRIBE_TXT adds, any
					// other text removes. If takeFriends finds no matching user, nothing happens
					// and no dialog is shown.
					if(SUBSCRIBE_TXT.equals(txt)){
						final UserToken tempUsers = takeFriends(contactinfoList.get(position));
						if(tempUsers!=null){
                            showProgressDialog(true);
	                        // The writes run off the UI thread; message 99 then closes the dialog
	                        // and finishes the activity with RESULT_OK.
	                        new Thread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	XMLUtil.addHotOrStarsNode(SpecialFriendsActivity.this, "blog.xml", tempUsers);
			                        userTokenTable.insertSpecialFriends(tempUsers);
			                        handler.sendEmptyMessage(99);
	                            }
	                        }).start();
						}
	                    return;
					}else{
						final UserToken mToken = takeFriends(contactinfoList.get(position));
						if(mToken!=null){
                            showProgressDialog(true);
	                        // The table row is deleted before the XML node; message 100 then
	                        // redraws the rows so isTake reads the new state.
	                        new Thread(new Runnable() {
	                            @Override
	                            public void run() {
			                        userTokenTable.deleteFriends(mToken.getUser_id());
			                        XMLUtil.delNode(context,"blog.xml",mToken.getUser_id(),mToken.getUserType()); 
			                        handler.sendEmptyMessage(100);
	                            }
	                        }).start();
						}
						return;
					}
				}
			});

			return convertView;
		}
		/**
		 * Returns whether the user behind a label is already a special friend. Highlight tags are
		 * stripped first so filtered labels still match, and for qq the text between the first (
		 * and the last character is kept, which is the name part of the label. No match returns
		 * false.
		 */
		public boolean isTake(String name){
			boolean flag=false;
			String s = name.replaceAll(startFont, "").replaceAll(endFont, "");
			if ("qq".equals(SpecialFriendsActivity.this.blog)) {
				int start = s.indexOf("(")+1;
                s= s.substring(start, s.length()-1);
			}
			// qq and wangyi entries are matched against name and all others against screenName,
			// as their labels were built. The first matching user decides the result.
			if (!"qq".equals(blog) && !"wangyi".equals(blog)) {
				for(int i=0;i<users.size();i++){
					if(s.equals(users.get(i).screenName)){
				    	 flag=userTokenTable.checkAddSpecialFriends(users.get(i).id);
				    	 return flag;
				    }
				}
		    }else{
		    	for(int i=0;i<users.size();i++){
					if(s.equals(users.get(i).name)){
					    flag=userTokenTable.checkAddSpecialFriends(users.get(i).id);
						break;
				    }
				}
		    }
			 return flag;
		}
		/**
		 * Decodes the label exactly as isTake does, but returns a new special-friend UserToken for
		 * the first matching user, or null when none matches.
		 */
		public UserToken takeFriends(String name){
			UserToken u=null;
			String s = name.replaceAll(startFont, "").replaceAll(endFont, "");
			if ("qq".equals(SpecialFriendsActivity.this.blog)) {
				int start = s.indexOf("(")+1;
                s= s.substring(start, s.length()-1);
			}
			if (!"qq".equals(blog) && !"wangyi".equals(blog)) {
				for(int i=0;i<users.size();i++){
					if(s.equals(users.get(i).screenName)){
				    	u=getUserToken(users.get(i), UserTokenTable.SPECIALFRIENDS);
				    	return u;
				    }
				}
		    }else{
		    	for(int i=0;i<users.size();i++){
					if(s.equals(users.get(i).name)){
						u=getUserToken(users.get(i), UserTokenTable.SPECIALFRIENDS);
						break;
				    }
				}
		    }
			return u;
		}
		@Override
		public Filter getFilter() {
        	Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,FilterResults results) {
                    contactinfoList = (ArrayList<String>) results.values;
                    if (results.count > 0) {
                    	SpecialFriendsAdapter.this.notifyDataSetChanged();
                    } else {
                        SpecialFriendsAdapter.this.notifyDataSetInvalidated();
                    }
                }
                @Override
                protected FilterResults performFiltering(CharSequence s) {
                    FilterResults results = new FilterResults();
                    ArrayList<String> result = new ArrayList<String>();
                    // No source labels leaves the result empty, which publishResults reports by
                    // invalidating the list.
                    if ((oldInfoList == null) || (oldInfoList.size() == 0)){
                    }else {
                        for (int i = 0; i < (oldInfoList.size()); i++) {
                            String nameStr = oldInfoList.get(i);
                                if(!nameStr.contains(s))
                                {
                            	for(int j =0;j<nameStr.length();j++)
                            	{
                            		String temp =nameStr.substring(j, j+1);
                                            if(letterParser.alphaMatch(temp, s.toString()))
                                    {
                                    	nameStr=nameStr.replaceAll(temp, queryColorOfChar(temp));
                                    	result.add(nameStr);
                                    	// The label is added once, with only the first accepted
                                    	// character highlighted, and the scan of that label stops.
                                    	break;
                                    }
                            	}
                                }else
                                {
                                	nameStr=nameStr.replace(s.toString(), queryColorOfChar(s));
                                	result.add(nameStr);
                                }
                            }
                        }
                    results.values = result;
                    results.count = result.size();

                    return results;
                }
            };
            return filter;
		}
        
        /**
         * Wraps the text in the startFont and endFont pair that isTake and takeFriends strip
         * again.
         */
        private String queryColorOfChar(CharSequence c){
    		StringBuffer sBuffer = new StringBuffer();
    		sBuffer.append(startFont);
    		sBuffer.append(c);
    		sBuffer.append(endFont);
    		return  sBuffer.toString();
        }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (atMeOfTask != null
				&& atMeOfTask.getStatus() == AsyncTask.Status.RUNNING) {
        	
			// Only a running download is flagged; a finished or never-started task is left alone.
			atMeOfTask.setCancelable(true);
		}
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
        	// Both messages hide the keyboard first; message 99 ends the screen with RESULT_OK
        	// after an add, while 100 keeps it open and redraws the rows so their captions are
        	// re-read.
        	SpecialFriendsActivity.this.showSoftInputKey(false);
            switch(msg.what){
            case 99:
                SpecialFriendsActivity.this.showProgressDialog(false);
                Toast.makeText(SpecialFriendsActivity.this, R.string.take_spcial_friends_scuess, Toast.LENGTH_SHORT).show();		
                SpecialFriendsActivity.this.setResult(RESULT_OK);
                SpecialFriendsActivity.this.finish();
                break;
	        case 100:
	            SpecialFriendsActivity.this.showProgressDialog(false);
	            SpecialFriendsActivity.this.adapter.notifyDataSetChanged();
	            Toast.makeText(SpecialFriendsActivity.this,  R.string.cancel_hottopic_string, Toast.LENGTH_SHORT).show();
	        	break;
            }
        }
    };
    private void showProgressDialog(boolean isShow){
        if(isShow){
            // Each show call creates a new dialog; hiding dismisses and clears it, and a hide with
            // no dialog does nothing.
            this.dialog = ProgressDialog.show(this, "", getString(R.string.clear_pic_cache_ing), true);
            this.dialog.setCancelable(true);
        }else{
            if(this.dialog != null){
                this.dialog.dismiss();
                this.dialog = null;
            }
        }
    }
    /**
     * Page counter for sohu and qq, reset to 0 before every download.
     */
    private int currentPage = 0;
	/**
	 * Example for qq: after a reset, successive calls give pages 1, 2, 3. Other channels parse the
	 * next cursor held by FriendsCursor; a value that is not a number gives -1, which ends the
	 * download loop.
	 */
	public Paging getNextPage() {
		int page = -1;
		if ("sohu".equals(ConfigUtil.currentUserType)
				|| "qq".equals(ConfigUtil.currentUserType)) {
			page = ++currentPage;
		} else {
			try {
				page = Integer.parseInt(FriendsCursor.getInstance()
						.getNext_cursor());
			} catch (NumberFormatException ne) {
				page = -1;
				Log.e(TAG, ne.getMessage(), ne);
			}
		}
		return new Paging(page);
	}
	class AtMeOfTask extends GenericTask {

    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
            Toast.makeText(SpecialFriendsActivity.this,  SpecialFriendsActivity.this.getString(R.string.
            		insert_downloading_lable), Toast.LENGTH_LONG).show();

		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
            List<bravelio.User> userData = null;
            int page;
			UserInfoDatabase userInfo = WeiboConApplication.uDb;
            ConfigUtil.getInstance(blog);// 根据当前登录的用户类型实现不同的对象
            // Replaces the application-wide Weibo client and access token with ones built from
            // this activity's user, so later API calls made through them use this account.
            WeiboConApplication.mApi = new Weibo();
            AccessToken accessToken = new AccessToken(user.getToken(),user.getSecret());
            OAuthConstant.getInstance().setAccessToken(accessToken);
            WeiboConApplication.mApi.setToken(user.getToken(), user.getSecret());
			WeiboConApplication.mApi.setUserId(user.getUser_id());
			try {
                // Each fetched page is stored before the loop checks it, so the final empty or
                // null page is passed to putUsers too. The loop stops on page -1 or 0 or an empty
                // result, and any WeiboException fails the task while earlier pages stay stored.
                do { 
                	        page = getNextPage().getPage();
                             userData = WeiboConApplication.mApi.getFriendsStatusesMySelf(userid, page, userid);
                 	        userInfo.putUsers(userData, userid, blog);
                          } while (page != -1 && page != 0 && userData != null && userData.size() != 0);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage());
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
}
