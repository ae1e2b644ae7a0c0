/*
 * Drives the app's entry screen, a draggable grid of account and channel tiles built from blog.xml
 * plus database rows, with edit, delete, background and navigation controls. invalidateGridView
 * runs GridLoadTask, whose listener replaces userTokens, wires the click handlers and installs a
 * new DragGridAdapter. A long press can enter drag mode: mHandler collects removed tiles in
 * tempUserTokens, and saveAccount deletes them in DelAccountTask, while cancelSaveAccount discards
 * them by reloading the grid. The background choice is shared through the CURRENTSTYLE preference
 * key bgIds, written by the broadcast receiver and read back in onCreate.
 */
package cn.elvalia.weiboc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.AccountManageActivity;
import cn.elvalia.weiboc.BrowseActivity;
import cn.elvalia.weiboc.HottopicEntryActivity;
import cn.elvalia.weiboc.OAuthActivity;
import cn.elvalia.weiboc.PreferencesActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.StarsEntryActivity;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.DragGridAdapter;
import cn.elvalia.weiboc.adapter.UserArrayAdapter;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.BaseActivity;
import cn.elvalia.weiboc.ui.module.DragGridView;
import cn.elvalia.weiboc.util.CheckVersion;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import org.json.JSONException;

/**
 * The broadcast receiver is registered in onCreate and unregistered in onDestroy, so its lifetime
 * matches the activity.
 */
public class WeiboEntryActivity extends BaseActivity {

	private static final String TAG = "WeiboEntryActivity";
	public static final String ENTRYBG_PROPERTY = "entryproperty";

	Intent intent;
	GenericTask mGridLoadTask;
	private static final int DIALOG_MENU_SELECT = 1;
	/**
	 * Broadcast actions handled by broadcastReceiver: the first carries a built-in background
	 * index, the second an image stream to use as background.
	 */
	public static final String CHANGEBG_ACTION = "action.elvalia.changebg";
	public static final String NAVITEBG_ACTION = "action.elvalia.nativebg";

	protected UserArrayAdapter mUserListAdapter;
	private DragGridView mGridView;
	private RelativeLayout entry_title_bar;

	private DragGridAdapter mDragGridAdapter;
	/**
	 * Copy of userTokens taken when drag mode starts; the back key compares it with the grid's
	 * current tokens to decide whether to ask about saving.
	 */
	private List<UserToken> dragBeforeOfUserTokens;
	/**
	 * Tiles removed while in drag mode, waiting to be deleted by DelAccountTask when the user
	 * saves.
	 */
	private List<UserToken> tempUserTokens;
	private LinearLayout entry_layout;
	private ImageView mNewBlog;
	private ImageView mManagerBlog;
	private TextView save_entry_tv;
	SharedPreferences entryPref;
	/**
	 * Grid contents in display order, replaced by each GridLoadTask result; tile positions index
	 * into it.
	 */
	private List<UserToken> userTokens = new ArrayList<UserToken>();
	/**
	 * Upper limit for a custom background file: 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	private int maxSize = 2 * 1024 * 1024;

	// Receives an account removed from the grid and marks it for deletion.
	public Handler mHandler = new Handler() {
		// Expects the removed UserToken as parcelable "user" in the message data; it is only
		// queued here, and storage is touched later by saveAccount. tempUserTokens is created on
		// the long press that enables drag mode, so it exists before a tile can be removed.
		public void handleMessage(android.os.Message msg) {
			UserToken delUserToken = msg.getData().getParcelable("user");
			tempUserTokens.add(delUserToken);
			mGridView.stopDrag();
			mDragGridAdapter.remove(delUserToken);
		};
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_grid);
        entry_layout=(LinearLayout)findViewById(R.id.entry_layout);
        entry_title_bar=(RelativeLayout)findViewById(R.id.entry_title_bar);
        mGridView=(DragGridView)findViewById(R.id.weibo_grid);
        // bgIds holds either a built-in background index or an absolute image path; the default
        // "0" leaves the layout's own backgrounds in place.
        SharedPreferences entryPref=getSharedPreferences("CURRENTSTYLE", MODE_PRIVATE);
        String bgidString=entryPref.getString("bgIds", "0");
        if(bgidString!=null && !("0".equals(bgidString))){
        	// A path such as "/sdcard/bg.jpg" makes parseInt throw, and an index beyond the arrays
        	// throws as well; either way the value is then tried as a file path, and only the main
        	// layout gets the image.
        	try {
	            entry_title_bar.setBackgroundResource(Utils.BACKGROUNDIDS_TITLE[Integer.parseInt(bgidString)]);
	            entry_layout.setBackgroundResource(Utils.BACKGROUNDIDS[Integer.parseInt(bgidString)]);
            } catch (Exception e) {
            	 File file=new File(bgidString);
            	 if(file.exists()){
                	 Drawable drawable=Drawable.createFromPath(bgidString);
                	 entry_layout.setBackgroundDrawable(drawable);
                 }
            }
        }
        // Both background actions go to the same receiver, which tells them apart by action.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(CHANGEBG_ACTION);
        intentFilter.addAction(NAVITEBG_ACTION);
        this.registerReceiver(broadcastReceiver, intentFilter);
        
        Intent intent=getIntent();
        Bundle bundle = intent.getExtras();
        // A true NEW_VERSION extra triggers a version check on launch.
        if(bundle != null && bundle.getBoolean("NEW_VERSION")){
            CheckVersion cv = new CheckVersion(this);
            cv.check ();
        }
        mNewBlog=(ImageView)findViewById(R.id.NewBlog);
        mManagerBlog=(ImageView)findViewById(R.id.ManagerBlog);
        
        mNewBlog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserToken user = null;
				// Picks the first PERSONAL account in grid order as the author of the new post;
				// other tile types are skipped.
				for(int i=0;i<userTokens.size();i++){
					if(userTokens.get(i).getUserType()==UserTokenTable.PERSONAL){
						user = userTokens.get(i);
						break;
					}
				}
				if(user!=null){					
					setPublicToken(user);
					startActivity(EditActivity.createNewTweetIntent(1));
				}else{
					Toast.makeText(WeiboEntryActivity.this, WeiboEntryActivity.this.getString(R.string.no_bind_blog), Toast.LENGTH_SHORT).show();
				}
				// Tapping this button in drag mode discards pending edits and reloads the grid.
				if(mGridView.isDrag()){
					cancelSaveAccount();
					invalidateGridView();
				}
			}
		});
        mManagerBlog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(WeiboEntryActivity.this, PreferencesActivity.class), REQUEST_CODE_PREFERENCES);
				
			}
		});
        save_entry_tv=(TextView)findViewById(R.id.save_entry);
        save_entry_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});
        setActivityOfName("WeiboEntryActivity");
    }
    /**
     * Leaves drag mode and starts the deletion of queued tiles. If a DelAccountTask is still
     * running, no second task starts and the close icons stay visible, but drag mode is still
     * exited.
     */
    private void saveAccount(){
    	WeibokongService.cancelNotification(WeiboEntryActivity.this);
    	mGridView.setDrag(false);
		mGridView.resetEntryPref();
		save_entry_tv.setVisibility(View.GONE);
		mManagerBlog.setVisibility(View.VISIBLE);
		// in this method should delete account.
		if(delAccountTask==null||delAccountTask.getStatus()!=AsyncTask.Status.RUNNING){
			delAccountTask=new DelAccountTask();
			delAccountTask.setListener(delAccountTaskListener);
			delAccountTask.execute();
			setVisibleCloseView(View.GONE);
		}
    	
    }
	private DelAccountTask delAccountTask;
	/**
	 * Reloads the grid only on OK; the progress dialog is dismissed on success and failure alike.
	 */
	private TaskListener delAccountTaskListener = new TaskAdapter() {
		
		@Override
		public String getName() {
			return "delAccountTaskListener";
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if(result == TaskResult.OK){
				invalidateGridView();
			}		
			showDialog(false, null);
		}
	};
	/**
	 * Runs delBlogOfChoice off the UI thread behind a non-cancelable progress dialog; any
	 * exception from it turns into FAILED, leaving the grid as it is.
	 */
	class DelAccountTask extends GenericTask{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(true, WeiboEntryActivity.this.getString(R.string.save_weibo_title));
			dialog.setCancelable(false);
		}
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				delBlogOfChoice(tempUserTokens);
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
		
	}
	
	private void setVisibleCloseView(int visible){
		mDragGridAdapter.setIsVisible(visible);
        mDragGridAdapter.notifyDataSetInvalidated();
	}
    /**
     * Database rows are deleted first; delWeiboAccount can drop entries from users, and those then
     * keep their blog.xml nodes.
     */
    private void delBlogOfChoice(List<UserToken> users){
    	//delete data of account
    	delWeiboAccount(users);
    	//delete blog of weibok.nodes of xml
    	XMLUtil.deleteBlogNode("blog.xml", users, WeiboEntryActivity.this);
    }
    /**
     * Chooses the database operation by tile type: STARS and HOTTOP remove the channel's topic
     * entry, the two DETAIL types reset the collection flag to "0", SPECIALFRIENDS removes the
     * friend row, and every other type deletes the user row. PERSONAL accounts are also unbound
     * remotely, and every processed account is removed from userTokens.
     */
    private void delWeiboAccount(List<UserToken> users){
    	UserTokenTable dbHelper = new UserTokenTable(this);
    	Iterator<UserToken> iterator = users.iterator();
    	while(iterator.hasNext()){
			UserToken user = iterator.next();
			if(user.getUserType()==UserTokenTable.STARS || user.getUserType()==UserTokenTable.HOTTOP){
				dbHelper.delTakeOfHottopic(user.getChannel(), user.getUserType());
			}else if(user.getUserType()==UserTokenTable.HOTTOP_DETAIL || user.getUserType()==UserTokenTable.STARS_DETAIL){
				dbHelper.updateCollection(user.getUser_id(), "0");
			}else if(user.getUserType()==UserTokenTable.SPECIALFRIENDS){
				dbHelper.deleteFriends(user.getUser_id());
			}else{
	    		dbHelper.delete(user.getUser_id());
	    	}
    		if(user.getUserType()==UserTokenTable.PERSONAL){
    			try{
		    		// The channel configuration and a new mApi are set up for the account's
		    		// channel before unBind is called.
		    		ConfigUtil.getInstance(user.getChannel());
		    		WeiboConApplication.mApi = new Weibo();
					ElvaliaMBlogControl blogControl = ElvaliaMBlogControl.getInstance(this);	
					boolean isSuccess = blogControl.isSuccess(blogControl.unBind(user.getChannel(), user.getToken(), user.getSecret()),6);
					if(isSuccess){
						
						UserTokenTable mTable = new UserTokenTable(this);
						// After a successful unbind, another PERSONAL login of the same channel,
						// if stored, is bound and written back as login user and into blog.xml; it
						// is then taken out of users so deleteBlogNode does not delete its node.
						UserToken userToken = mTable.getLastLoginId(user.getChannel(),String.valueOf(UserTokenTable.PERSONAL));
						if(userToken!=null){
							blogControl.bind(ConfigUtil.currentUserType, userToken.getToken(), userToken.getSecret(), userToken.getUserName(),userToken.getUser_id());
							UserToken tokenWrapper = new UserToken();
			    			tokenWrapper.setToken(userToken.getToken());
			    			tokenWrapper.setSecret(userToken.getSecret());
			    			tokenWrapper.setUser_id(userToken.getUser_id());
			    			tokenWrapper.setUserName(userToken.getUserName());
			    			tokenWrapper.setChannel(ConfigUtil.currentUserType);
			    			mTable.insertLoginUser(tokenWrapper);
			    			XMLUtil.addNode("blog.xml", userToken, this);
			    			iterator.remove();
			    			users.remove(user);
					}
					try {
						// Refreshes the list of bound accounts from the server and syncs it into
						// the database; a WeiboException here is ignored so the deletion still
						// counts as done.
						List<UserToken> mList = blogControl.getBindWeiboList();
						if (mList != null) {
							UserTokenTable mWeiboLoginTable = new UserTokenTable(this);
							List<UserToken> synList = mWeiboLoginTable.putSynWeiboList(mList);
							AccountManageActivity.unBindWeibo(synList, this);
						}
					} catch (WeiboException e) {}
					
					}
    		}catch (WeiboException e) {
    			// Errors during unbinding are logged or swallowed, so DelAccountTask still reports
    			// OK and the account is still dropped from userTokens.
    			Log.e("DELETE ACCOUNT", e.getMessage(),e);
			}catch(JSONException je){
				Log.e("DELETE ACCOUNT", je.getMessage(),je);
			}catch (Exception e){
			}
    		}
    		userTokens.remove(user);
    	}
    }

    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String bgIdsString = null;
			// The "imageid" extra must parse to an index valid in both background arrays;
			// otherwise the broadcast is ignored and nothing is stored.
			if(intent.getAction().equals(CHANGEBG_ACTION)){
				bgIdsString =intent.getStringExtra("imageid"); 
				int bgIndex = parseBackgroundIndex(bgIdsString);
				if(bgIndex < 0){
					return;
				}
				entry_title_bar.setBackgroundResource(Utils.BACKGROUNDIDS_TITLE[bgIndex]);
				entry_layout.setBackgroundResource(Utils.BACKGROUNDIDS[bgIndex]);
				SharedPreferences mPreferences =getSharedPreferences("CURRENTSTYLE",MODE_PRIVATE);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("bgIds", bgIdsString);
				editor.commit();
				
			}else if(intent.getAction().equals(NAVITEBG_ACTION)){
				// EXTRA_STREAM must be a Uri; anything else, or a Uri that resolves to no path,
				// shows the unsupported-format toast.
				Bundle bundle = intent.getExtras();
				Object stream = bundle == null ? null : bundle.get(Intent.EXTRA_STREAM);
				if(!(stream instanceof Uri)){
					Toast.makeText(WeiboEntryActivity.this.getApplicationContext(), R.string.dont_support_format, Toast.LENGTH_LONG).show();
					return;
				}
				Uri imageUri = (Uri)stream;
				try {
					bgIdsString = getAbsoluteImagePath(imageUri);
				} catch (Exception e) {
					Toast.makeText(WeiboEntryActivity.this.getApplicationContext(), R.string.dont_support_format, Toast.LENGTH_LONG).show();
				}
				if(bgIdsString == null){
					Toast.makeText(WeiboEntryActivity.this.getApplicationContext(), R.string.dont_support_format, Toast.LENGTH_LONG).show();
					return;
				}
	        	File  file=new File(bgIdsString);
	        	// A missing file is ignored silently; a file over maxSize only shows a toast, so
	        	// the stored background stays unchanged.
	        	if(file.exists()){
	        		 //大于2M
	        		 if(file.length()>maxSize){
	        				Toast.makeText(WeiboEntryActivity.this.getApplicationContext(), R.string.bg_max_size, Toast.LENGTH_LONG).show();
	        		 }else{	        		
	        	     Drawable drawable=Drawable.createFromPath(bgIdsString);
	        		 entry_layout.setBackgroundDrawable(drawable);
	        		 SharedPreferences mPreferences =getSharedPreferences("CURRENTSTYLE",MODE_PRIVATE);
					 SharedPreferences.Editor editor = mPreferences.edit();
					 // Storing the path lets onCreate restore this image through its file-path
					 // fallback.
					 editor.putString("bgIds", bgIdsString);
					 editor.commit();
	        		  }
		        	
	        	}
	        	
			}
		}
	};
	
	/**
	 * Returns -1 for null, non-numeric or out-of-range input, otherwise the trimmed index; for
	 * example " 2 " gives 2 when both arrays have more than two entries, and "abc" or "-1" give
	 * -1. The index must fit both arrays because title bar and layout are set together.
	 */
	private int parseBackgroundIndex(String value){
		if(value == null){
			return -1;
		}
		try {
			int index = Integer.parseInt(value.trim());
			if(index < 0 || index >= Utils.BACKGROUNDIDS_TITLE.length || index >= Utils.BACKGROUNDIDS.length){
				return -1;
			}
			return index;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(broadcastReceiver);
		WeibokongService.cancelNotification(this);
    	WeibokongService.unschedule(this);
		
	}



    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog = null;
    	
        switch (id) {
        case DIALOG_MENU_SELECT: {
        	alertDialog = new AlertDialog.Builder(this)
            .setItems(R.array.menu_entry_select, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String[] items = getResources().getStringArray(R.array.menu_entry_select);
                    new AlertDialog.Builder(WeiboEntryActivity.this)
                            .setMessage("You selected: " + which + " , " + items[which])
                            .show();
                }
            })
            .create();
        	break;
        }
        }//end switch
        return alertDialog;
    }
	@Override
	protected void onStart() {
		super.onStart();
		
		// An intent carrying "finish" sends the user to the home screen and ends the process.
		if (getIntent().hasExtra("finish")) {//被弹出时
		        Intent startMain = new Intent(Intent.ACTION_MAIN);
		        startMain.addCategory(Intent.CATEGORY_HOME);
		        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(startMain);
		        System.exit(0);
		        finish();
			}
	}
	@Override
    protected void onResume() {
        super.onResume();
        
        invalidateGridView();
        if(mGridView!=null && mGridView.isDrag()){
        	cancelSaveAccount();
        }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In drag mode Back is consumed: a changed order or removal asks whether to save, and an
		// unchanged grid simply leaves drag mode. Outside drag mode logout() runs before the
		// default Back handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(mGridView.isDrag()){
				if(!equalsAllofList(dragBeforeOfUserTokens,mGridView.getCurrentTokens())){
					new AlertDialog.Builder(WeiboEntryActivity.this)
		            .setTitle(R.string.entry_control)
		            .setMessage(R.string.save_account_lable)
		            .setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	saveAccount();
		                }
		            })
		            .setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	cancelSaveAccount();
		                }
		            })
		            .create().show();
				}else{
					cancelSaveAccount();
				}
				return true;
			}
			logout();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Removed tiles were only taken out of the adapter, so reloading from blog.xml brings them
	 * back; tempUserTokens is not applied.
	 */
	private void cancelSaveAccount(){
		mGridView.setDrag(false);
		save_entry_tv.setVisibility(View.GONE);
		mManagerBlog.setVisibility(View.VISIBLE);
		setVisibleCloseView(View.GONE);
		invalidateGridView();
	}
	private TaskListener mGridLoadListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "GridLoadTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // On FAILED, loaded holds the entries read before the error, which may be none, and
            // the grid shows only those.
            userTokens = ((GridLoadTask) task).loaded;
            // Runs whether GridLoadTask succeeded or failed. The listeners and a new adapter over the
            // current userTokens are set on every reload.
            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
					// Created before drag mode can be entered so mHandler has a list to add
					// removed tiles to.
					tempUserTokens = new ArrayList<UserToken>();
					// Presses in drag mode or at positions beyond the last token are consumed
					// without action.
					if (!mGridView.isDrag() && position <= userTokens.size() - 1) {
						final UserToken user = userTokens.get(position);
						// The "545kid" tile opens ChannelActivity instead of the menu.
						if(user.getUser_id().equals("545kid")){
							 Intent newIntent = new Intent(WeiboEntryActivity.this, ChannelActivity.class);
							 newIntent.putExtra("type", "WeiboEntry");
							 startActivity(newIntent);
							 return true ;
						}
						String[] itemStrings ;
						// Only PERSONAL tiles get the switch-account item, so item 1 can be chosen
						// only for them.
						if(user.getUserType()!=UserTokenTable.PERSONAL){
							itemStrings = new String[] {getString(R.string.entry_move_or_del)
							};
						}else{
							itemStrings = new String[] {
									getString(R.string.entry_move_or_del),
									getString(R.string.entry_switch_account)
	            			};
						}
						new AlertDialog.Builder(WeiboEntryActivity.this)
				        .setTitle(R.string.entry_control)
				        .setItems(itemStrings, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which) {
				                case 0:
				                	// Entering drag mode shows the save button and close icons and
				                	// snapshots userTokens for the Back key comparison.
				                	mGridView.setDrag(true);
				        			save_entry_tv.setVisibility(View.VISIBLE);
				        			mManagerBlog.setVisibility(View.GONE);
				        			setVisibleCloseView(View.VISIBLE);
				        			dragBeforeOfUserTokens = new ArrayList<UserToken>();
				        			dragBeforeOfUserTokens.addAll(userTokens);
				                	break;
				                case 1: {
				                	String channel = user.getChannel();
				                	ConfigUtil.getInstance(channel);
					        		WeiboConApplication.mApi = new Weibo();
				                	startActivity(new Intent(WeiboEntryActivity.this, AccountManageActivity.class));
				                	break;
					                
				                }
				                default:
				                	break;
				                }
				            }
				        })
				        .show();
					}
					return true;
				}
			});
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
					Runtime.getRuntime().gc();
					if (!mGridView.isDrag() && position <= userTokens.size() - 1) {
						UserToken mUser = userTokens.get(position) ;
						if(mUser.getUser_id().equals("545kid")){
							 Intent newIntent = new Intent(WeiboEntryActivity.this, ChannelActivity.class);
							 newIntent.putExtra("type", "WeiboEntry");
							 startActivity(newIntent);
							 return ;
						}
						int type = userTokens.get(position).getUserType();
						String channel = userTokens.get(position).getChannel();
						// Moving to another channel cancels the service notification before
						// ConfigUtil is switched.
						if(!channel.equals(ConfigUtil.currentUserType)){
							WeibokongService.cancelNotification(WeiboEntryActivity.this);
						}
						ConfigUtil.getInstance(channel);
		        		WeiboConApplication.mApi = new Weibo();
		        		// mApi must exist before this call, since saveUserInfoToPreferences sets
		        		// its token.
		        		saveUserInfoToPreferences(mUser);
						// Browse-style types go to BrowseActivity, HOTTOP and STARS to their own
						// entry screens, and every other type, such as PERSONAL, to OAuthActivity
						// with the tile as existingUser.
						if(type==UserTokenTable.BROWSER || type==UserTokenTable.FORWORD || type==UserTokenTable.NEWS || type==UserTokenTable.HOTTOP_DETAIL || type==UserTokenTable.STARS_DETAIL || type==UserTokenTable.SPECIALFRIENDS){
							Intent intent = new Intent(WeiboEntryActivity.this, BrowseActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("usertype", type);
							intent.putExtra("userId", mUser.getUser_id());
							intent.putExtra("username", mUser.getUserName());
							startActivity(intent);
							
						}else if(type==UserTokenTable.HOTTOP){
							Intent intent=new Intent(WeiboEntryActivity.this,HottopicEntryActivity.class);
	 		                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	 		                intent.putExtra("usertype", type);
	 		                intent.putExtra("userId", mUser.getUser_id());
	 		                intent.putExtra("username",mUser.getUserName());
	 		                startActivity(intent);
						}else if(type==UserTokenTable.STARS){
							Intent intent=new Intent(WeiboEntryActivity.this,StarsEntryActivity.class);
	 		                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	 		                intent.putExtra("usertype", type);
	 		                intent.putExtra("userId", mUser.getUser_id());
	 		                intent.putExtra("username",mUser.getUserName());
	 		                startActivity(intent);
						}else{
							Intent intent = new Intent(WeiboEntryActivity.this, OAuthActivity.class);
		                	final Bundle bundle = new Bundle();
		                    bundle.putParcelable("existingUser", userTokens.get(position));
		                    intent.putExtra("first_author", "no");
		                    intent.putExtras(bundle);
		                	startActivity(intent);
						}
					}
				}});
            mGridView.setSelector(new ColorDrawable(0));// 去掉GridView选中时的默认背景
            
            mDragGridAdapter =new DragGridAdapter(WeiboEntryActivity.this,userTokens,mHandler);
            mGridView.setAdapter(mDragGridAdapter);
        }
    };
    /**
     * Each call starts a fresh GridLoadTask, and the grid is rebuilt in its listener.
     */
    private void invalidateGridView(){
    	mGridLoadTask = new GridLoadTask();
    	mGridLoadTask.setListener(mGridLoadListener);
    	mGridLoadTask.execute();
    }
    private class GridLoadTask extends GenericTask {
       
        List<UserToken> loaded = new ArrayList<UserToken>();
        @Override
        protected TaskResult _doInBackground(TaskParams...params) {
        	UserTokenTable dbHelper = new UserTokenTable(WeiboEntryActivity.this);
            try {
            	// blog.xml gives the tile order. The fixed ids below are used as read from the
            	// XML; other ids are looked up in the database, dropped if no row exists, given
            	// their latest cached tweet, and keep a DETAIL or SPECIALFRIENDS type from the XML
            	// over the stored one.
            	List<UserToken> mTokens = XMLUtil.parseXML("blog.xml",WeiboEntryActivity.this);
            	
            	for(UserToken mToken : mTokens){
					String userId =mToken.getUser_id();
					int userType =mToken.getUserType();
					UserToken userToken = null;
					Tweet latestTweet = null;
					if(userId.equals("545kid")) {
					   userToken = mToken;							
					}else if(userId.equals("sina545kstars")
							 ||userId.equals("sohu545kstars")
							 ||userId.equals("wangyi545kstars")
							 ||userId.equals("qq545kstars")){
						   userToken = mToken;
						
					}else if(userId.equals("sina545khottopic")
							 ||userId.equals("qq545khottopic")
							 ||userId.equals("wangyi545khottopic")){
						userToken = mToken;
					}else{
						if(userType==UserTokenTable.SPECIALFRIENDS){
							//如果是好友信息
							userToken = dbHelper.fetchSpecialOfUser(userId);
						}else{
							userToken = dbHelper.fetchUser(userId);
						}
						latestTweet =getDb().fetchLastTweet(userId);
						if(userToken!=null && latestTweet!=null){
							userToken.setTweetTxt(latestTweet.text);
							userToken.setTweetImg(latestTweet.original_pic);
							userToken.setTweetTime(latestTweet.createdAt);
						}
						//check if this user is collection
						if(userToken!=null && mToken.getUserType()==UserTokenTable.HOTTOP_DETAIL){
							userToken.setUserType(UserTokenTable.HOTTOP_DETAIL);
						}else if(userToken!=null && mToken.getUserType()==UserTokenTable.STARS_DETAIL){
							userToken.setUserType(UserTokenTable.STARS_DETAIL);
						}else if(userToken!=null && mToken.getUserType()==UserTokenTable.SPECIALFRIENDS){
							userToken.setUserType(UserTokenTable.SPECIALFRIENDS);
						}
					}
					if(userToken!=null){
						loaded.add(userToken);
					}
				}
			return TaskResult.OK;
            
            }catch(Throwable e) {
            	Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            }
        }
    }
	/**
	 * With a non-empty grid, makes the given account current: it switches its channel, sets the
	 * token on OAuthConstant and mApi, and records the account and refresh times in default
	 * preferences. With an empty grid it opens ChannelActivity instead.
	 */
	private void setPublicToken(UserToken user){
		if(userTokens!=null && userTokens.size()>0){
			String channel = user.getChannel();
        	ConfigUtil.getInstance(channel);
    		WeiboConApplication.mApi = new Weibo();
			AccessToken accessToken =new AccessToken(user.getToken(), user.getSecret());
			OAuthConstant.getInstance().setAccessToken(accessToken);
			WeiboConApplication.mApi.setToken(user.getToken(), user.getSecret());
			WeiboConApplication.mApi.setUserId(user.getUser_id());
			WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
	        editor.putString("username", user.getUserName());
	        editor.putString("accesstoken", user.getToken());
	        editor.putString("access_secret", user.getSecret());
	        editor.putString("current_user_id", user.getUser_id());
	        editor.putLong("last_dm_refresh", Utils.getNowTime());
	        editor.putLong("last_followers_refresh", Utils.getNowTime());
	        editor.commit();
		}else{
			 Intent intent =new Intent(this, ChannelActivity.class);
			 startActivity(intent);
		}
	}
	
	protected String getAbsoluteImagePath(Uri uri) throws Exception{
		String filePath=null;
		String uri1=uri.toString();
		//判断uri 协议不一样，需要取的路径也不一样。
		if(uri1.contains("content://media")){
			 String[] proj = { MediaStore.Images.Media.DATA };
			 Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);  
			 int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
			 actualimagecursor.moveToFirst();
			 filePath = actualimagecursor.getString(actual_image_column_index); //图片绝对路径
		}else if(Utils.isPicture(uri1)){//如果是file协议，
			filePath = uri1.replace("file://", "");
		}
		
		return filePath;
	}
	/**
	 * PERSONAL tiles use their own token and set the screen name. Other tiles borrow the token of
	 * the first PERSONAL account in the current channel, or their own if none exists, while the
	 * preferences always store the tile's own name, token and id.
	 */
	private void saveUserInfoToPreferences(UserToken user) {
			 if(user!=null && user.getUserType()==UserTokenTable.PERSONAL){
				 WeiboConApplication.setMyselfScreenName(user.getUserName());
				 WeiboConApplication.mApi.setToken(user.getToken(), user.getSecret());
			 }else{// otherwise use the token of a bound account of the current channel, if any
				 UserToken u =null;
				 for(int i=0 ; i<userTokens.size();i++){
					 if(userTokens.get(i).getUserType()==UserTokenTable.PERSONAL && userTokens.get(i).getChannel().equals(ConfigUtil.currentUserType)){
						 u = userTokens.get(i);
						 break;
					 }
				 }
				 if(u==null){
					 u =user;
				 }
				 WeiboConApplication.mApi.setToken(u.getToken(), u.getSecret());
			 }
		        WeiboConApplication.mApi.setUserId(user.getUser_id());
		        WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
		        SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		        editor.putString("username", user.getUserName());
		        editor.putString("accesstoken", user.getToken());
		        editor.putString("access_secret", user.getSecret());
		        editor.putString("current_user_id", user.getUser_id());
		        editor.putLong("last_dm_refresh", Utils.getNowTime());
		        editor.putLong("last_followers_refresh", Utils.getNowTime());
		        editor.commit();
		    }
	/**
	 * Order-sensitive comparison using UserToken.equals; [A, B] against [B, A] returns false, and
	 * a null list on either side also returns false.
	 */
	private boolean equalsAllofList(List<UserToken> l1,List<UserToken> l2){
		if(l1!=null && l2!=null ){
			if(l1.size()==l2.size()){
				for(int i=0,len=l1.size();i<len;i++){
					if(!l1.get(i).equals(l2.get(i))){
						return false;
					}
				}
				return true; 
			}else{
				return false;
			}
		}
		return false;
	}
	  private String featch545k(){
	    	if("sina".equals(ConfigUtil.currentUserType)){
	    		return "2132263041";
	    	}else if("qq".equals(ConfigUtil.currentUserType)){
	    		return "demoaccount545";
	    	}else if("wangyi".equals(ConfigUtil.currentUserType)){
	    		return "-8509648451067279068";
	    	}else if("sohu".equals(ConfigUtil.currentUserType)){
	    		return "119166042";
	    	}
	    	return null;
      }
}
