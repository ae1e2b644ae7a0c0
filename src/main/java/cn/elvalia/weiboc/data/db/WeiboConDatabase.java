package cn.elvalia.weiboc.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.Dm;
import cn.elvalia.weiboc.data.Draft;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeiboConDatabase  {
    private static final String TAG = "DatabaseHelper";
    /**
     * The pattern has fixed-width, zero-padded fields from year down to milliseconds, so the
     * stored text sorts in time order. Every "ORDER BY created_at" and "ORDER BY createdAt" here
     * depends on that. Any column written with another pattern would sort wrongly.
     */
    public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final String DATABASE_NAME = "status_db";
    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 5;
    private static WeiboConDatabase instance = null;

    private DatabaseHelper mOpenHelper = null;
    private Context mContext = null;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.US);
	/**
	 * Runs a raw query and returns its cursor. The caller must close it.
	 */
	public Cursor rawQuery(String sql,String[] arg){
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		return Db.rawQuery(sql, arg);
	}
	public static WeiboConDatabase getInstance(Context context){
		if (instance == null) instance = new WeiboConDatabase(context);
		return instance;
	}
	
	private WeiboConDatabase(Context context) {
		this.mContext = context;
		this.mOpenHelper = new DatabaseHelper(context);
	}
	
	public SQLiteOpenHelper getSQLiteOpenHelper(){
		return mOpenHelper;
	}
	public void close() {
		if (instance != null) {
			mOpenHelper.close();
			instance = null;
		}
	}
	/**
	 * Drafts are kept.
	 */
	public void clearData(){
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.execSQL("DELETE FROM status");
		db.execSQL("DELETE FROM message");
		db.execSQL("DELETE FROM comment");
	}
	private boolean deleteDatabase() {
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		return dbFile.delete();
	}
	
	public Tweet queryTweet(String statusId, int status_type) {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		String selection = "_id=? " ;
		// -1 means any status_type. The type is concatenated into the SQL as an int, while the id
		// is bound.
		if(-1 != status_type){
			selection += " AND status_type="+status_type;
		}
		Cursor cursor = Db.query("status", StatusTable.TABLE_COLUMNS, selection, new String[]{statusId}, 
				null, null, null);

		Tweet tweet = null;
		if(cursor != null){
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				tweet = StatusTable.parseCursor(cursor);
			}
		}
		cursor.close();

		return tweet;
	}
	
    /**
	 * fetch all status of the given owner and user from databases
	 * @return Cursor
	 */
	public Cursor fetchAllTweets(String owner,String uid) {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.query("status", StatusTable.TABLE_COLUMNS,
				"owner = ? AND uid = ? ", new String[] { owner, uid },
				null, null, "created_at DESC ");
	}
    /**
     * 
     * @param owerId
     * @return the latest tweet of the owner, null if none
     */
	public synchronized Tweet fetchLastTweet(String owerId) {
		// Sorting newest first makes the first row the latest tweet. An empty result returns null,
		// and any exception is logged and also yields null. The cursor is closed on every path,
		// including the early return.
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		String selection = "owner=? " ;
		
		Tweet tweet = null;
		Cursor cursor = null;

		try {
			try {
				Db.beginTransaction();
				
				cursor = Db.query("status",StatusTable.TABLE_COLUMNS, selection, new String[]{owerId}, null,
						null, "created_at DESC ");

				Db.setTransactionSuccessful();
				
			} finally {
				Db.endTransaction();
			}

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() == 0)
					return null;

				tweet = StatusTable.parseCursor(cursor);
				
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return tweet;
	}
    
	/**
	 * fetch one status from databases
	 * @param statusId
	 * @return the tweet, null if none
	 */
	
	public Tweet fetchTweetOfId(String statusId) {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		String selection = "_id=? " ; 
		Tweet tweet = null;
		Cursor cursor = null;

		try {
			try {
				Db.beginTransaction();
				
				cursor = Db.query("status",StatusTable.TABLE_COLUMNS, selection, new String[]{statusId}, null,
						null, null);

				Db.setTransactionSuccessful();
				
			} finally {
				Db.endTransaction();
			}

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() == 0)
					return null;

				tweet = StatusTable.parseCursor(cursor);
				
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return tweet;
	}
	
    /**
     * 更新指定用户的微博
     * @return
     */
	public int updateUserOfTweet(String userid,ContentValues values){
		// Updates every row with that uid, across all owners and types.
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		return Db.update("status", values, "uid=?", new String[]{userid});
	}
	/**
	 * fetch the latest status of a user from databases
	 * @param uid
	 * @return the tweet, null if none
	 */
	
	public Tweet fetchTweetOfUser(String uid) {
		// The search spans every owner and status_type. It returns the newest tweet by that user.
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		String selection = "uid=? " ; 
		Tweet tweet = null;
		Cursor cursor = null;

		try {
			try {
				Db.beginTransaction();
				
				cursor = Db.query("status",StatusTable.TABLE_COLUMNS, selection, new String[]{uid}, null,
						null, "created_at DESC ");

				Db.setTransactionSuccessful();
				
			} finally {
				Db.endTransaction();
			}

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() == 0)
					return null;

				tweet = StatusTable.parseCursor(cursor);
				
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return tweet;
	}
	/**
	 * 根据id删除草稿
	 * @param id
	 * @return
	 */
	public int delDraft(String id) {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.delete("draft", "_id = ?", new String[]{id});
	}
	public int delAllOfDraft() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.delete("draft",null,null);
	}
	
	/**
	 * 获取草稿信息
	 * @param id
	 * @return the draft, null if none
	 */
	public Draft fetchDraftOfUser(String id) {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		// _id is the user id written by insertDraft, so at most one row matches and the sort has
		// no effect.
		String selection = "_id=? "; 
		Draft draft = null;
		Cursor cursor = null;

		try {
			try {
				Db.beginTransaction();
				
				cursor = Db.query("draft",DraftTable.TABLE_COLUMNS, selection, new String[]{id}, null,
						null, "draft_time DESC ");

				Db.setTransactionSuccessful();
				
			} finally {
				Db.endTransaction();
			}

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() == 0)
					return null;

				draft = DraftTable.parseCursor(cursor);
				
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return draft;
	}
	
	/**
	 * Returns the newest draft of any user.
	 */
	public Draft fetchLastOfDraft() {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		Draft draft = null;
		Cursor cursor = null;

		try {
			try {
				Db.beginTransaction();
				
				cursor = Db.query("draft",DraftTable.TABLE_COLUMNS, null, null, null,
						null, "draft_time DESC ");

				Db.setTransactionSuccessful();
				
			} finally {
				Db.endTransaction();
			}

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() == 0)
					return null;

				draft = DraftTable.parseCursor(cursor);
				
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return draft;
	}
	
	public boolean isExists(String id, String owner,int statustype) {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

		Cursor cursor = Db.query("status",
				new String[] { "_id" },"_id =? AND owner=? AND status_type = " + statustype,
				new String[] { id, owner }, null, null, null);

		boolean result = false;
		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}

		cursor.close();

		return result;
	}
	
	/**
	 * delete a tweet from database
	 * @param _id
	 */
	public int deleteTweet(String _id,String owner,int status_type) {
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		
		String where = "_id =? " ;
		List<String> args = new ArrayList<String>();
		args.add(_id);
		// An empty owner removes the owner condition, and -1 removes the type condition. With
		// both, every row with this _id is deleted.
		if(!Utils.isEmpty(owner)){
			where += " AND owner = ? ";
			args.add(owner);
		}
		if(-1 != status_type){
			where += " AND status_type = "+ status_type;
		}
		
		return Db.delete("status", where, args.toArray(new String[args.size()]));
	}
	
	/*
	 * cleanup statuses, keeping only the latest 20 statuses matching the owner and type
	 * @param owner user id
	 */
	public void gc(String owner, int type) {

		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();

		// An empty owner or a type of -1 drops that condition. With neither set, only the 20
		// newest rows of the whole table survive.
		String sql = "DELETE FROM status WHERE _id"
				+ " NOT IN "
				+ " (SELECT _id FROM status";
		List<String> args = new ArrayList<String>();
		boolean noWhere = true;
		if (!Utils.isEmpty(owner)) {
			sql += " WHERE owner = ? ";
			args.add(owner);
			noWhere = false;
		}
		if (type != -1) {
				if (noWhere) {
					sql += " WHERE ";
				} else {
					sql += " AND ";
				}
				sql += "status_type = " + type + " ";
		}
		sql += " ORDER BY created_at DESC LIMIT 20"
				+ ")";
		if (!Utils.isEmpty(owner)) {
			sql += " AND owner = ? ";
			args.add(owner);
		}
		if (type != -1) {
			sql += " AND status_type = " + type + " ";
		}
		// The statement must end up with the same filter twice: once inside the subquery, choosing
		// which rows to keep, and once outside, so rows of other owners or types are never
		// deleted. With an owner and type 2 it reads "DELETE FROM status WHERE _id NOT IN (SELECT
		// _id FROM status WHERE owner = ? AND status_type = 2 ORDER BY created_at DESC LIMIT 20)
		// AND owner = ? AND status_type = 2", with args [owner, owner]. The owner is added to args
		// once per placeholder, in placeholder order.
		mDb.execSQL(sql, args.toArray());
	}
	
		
	/**
	 * insert a tweet to database unless it already exists
	 * @param owner the tweet owner
	 * @return row id, -1 if the tweet already exists
	 */
	public long insertTweet(Tweet tweet, String owner, int status_type, boolean isUnread) {

		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();

		// The check uses the full status key. Android's insert also returns -1 on failure, so -1
		// means either a duplicate or a failed insert.
		if (isExists(tweet.id, owner,status_type)) {
			return -1;
		}

		ContentValues initialValues = makeTweetValues(tweet, owner, status_type, isUnread);

		return Db.insert("status", null, initialValues);
	}
	
	
	/**
	 * 更新指定ID的微博
	 * @return
	 */
	public int updateTweet(String statusid, ContentValues values){
		// Matches _id alone, so all copies of the tweet under any owner or type are updated.
		SQLiteDatabase Db = mOpenHelper.getWritableDatabase();
		return Db.update("status", values,"_id" +
				"=?", new String[] { statusid });
	}
	
	
	/**
	 * 封装Tweet关系到 ContentValues
	 * 
	 * @param tweet
	 * @param owner
	 * @param isUnread
	 * @return
	 */

	private ContentValues makeTweetValues(Tweet tweet, String owner,int status_type, boolean isUnread) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("owner", owner);
		initialValues.put("status_type", status_type);
		initialValues.put("_id", tweet.id);
		initialValues.put("text", tweet.text);
		initialValues.put("uid",tweet.userId);
		initialValues.put("screen_name", tweet.screenName);
		initialValues.put("name", tweet.name);
		initialValues.put("profile_image_url", tweet.profileImageUrl);
		initialValues.put("pic_thumbnail", tweet.thumbnail_pic);
		initialValues.put("pic_middle", tweet.bmiddle_pic);
		initialValues.put("pic_original", tweet.original_pic);
		// For qq accounts, rows stored as favourites are always marked favorited, whatever
		// the tweet says.
		if("qq".equalsIgnoreCase(ConfigUtil.currentUserType) && status_type==StatusTable.TYPE_FAVORITE){
			initialValues.put("favorited", "true");
		}else{
			initialValues.put("favorited", tweet.favorited);
		}
		initialValues.put("in_reply_to_status_id", tweet.inReplyToStatusId);
		initialValues.put("in_reply_to_user_id", tweet.inReplyToUserId);
		initialValues.put("in_reply_to_screen_name", tweet.inReplyToScreenName);
		initialValues.put("created_at", DB_DATE_FORMATTER.format(tweet.createdAt));
		initialValues.put("source", tweet.source);
		initialValues.put("is_unread", isUnread);
		initialValues.put("truncated", tweet.truncated);
		// The keys "latitue" and "longtitue" must match the column names spelled that way in
		// onCreate.
		initialValues.put("latitue", tweet.latitude);
		initialValues.put("longtitue", tweet.longitude);
		initialValues.put("cursor_id", tweet.cursor_id);
		// A missing retweet text is stored as "" rather than NULL.
		if(tweet.retweet_text != null){
			initialValues.put("retweet_text", tweet.retweet_text);
		}else{
			initialValues.put("retweet_text", "");
		}
		initialValues.put("comments_count", tweet.comments_count);
		initialValues.put("retweet_count", tweet.retweet_count);
		initialValues.put("vip", tweet.vip);
		return initialValues;
	}

	/**
	 * put some tweets into databases
	 * 
	 * @param tweets
	 * @param owner
	 *            owner is the tweets owner
	 * @param isUnread
	 *            indicate whether the tweets are unread
	 * @return number of inserted tweet
	 */
	public int putTweets(List<Tweet> tweets, String owner, int type,boolean isUnread) {

		if (tweets == null || tweets.size() == 0) {
			return 0;
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int result = 0;

		try {
			db.beginTransaction();

			// The list runs from the last element to the first. For input sorted newest first, the
			// oldest tweet is stored first. Every insert shares this one transaction, because
			// insertTweet gets the same database object.
			for (int i = tweets.size() - 1; i >= 0; --i) {

				Tweet tweet = tweets.get(i);
				long id = insertTweet(tweet, owner, type, isUnread);

				// Tweets already stored for this owner and type come back as -1 and are not
				// counted, so the result can be less than tweets.size().
				if (-1 != id) {
					result++;
				}
			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return result;
	}
	
	/**
	 * 获取某人的所有微博数量
	 * @param owner
	 * @return
	 */
	public int fetchOneOfWeiboCount(String owner,int status_type){
		Cursor cursor = fetchAllTweets(owner,status_type);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}
	
	public int delTweets(String uid ){
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.delete("status", "uid = ?", new String[]{uid});
	}
	
	/**
	 * fetch all status include unread info from databases
	 * @param owner
	 *            
	 * @return Cursor, null if owner is null
	 */
	public Cursor fetchAllTweets(String owner,int type) {
		// Returns null for a null owner. fetchTweetsList and the name collectors dereference the
		// result, so they need a non-null owner.
		Cursor cursor = null;
		if (owner != null) {
			SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
			cursor = mDb.query("status", StatusTable.TABLE_COLUMNS,
					"owner = ? AND status_type = "+type, new String[] { owner },
					null, null, "created_at DESC ");
		}
		return cursor;
	}
	
	/** 查找所有@联系人  */
	public List<String> fetchAllUserNameOfAt(String owner,int type){
		Cursor cursor = fetchAllTweets(owner,type);
		List<String> users = new ArrayList<String>();
		cursor.moveToFirst();
		int num = cursor.getCount();
		for (int i = 0; i < num; i++) {
			boolean flag = true;
			Tweet t = StatusTable.parseCursor(cursor);
			for(int j=0;j<users.size();j++){
				if(t.screenName.equals(users.get(j))){
					flag = false;
				}
			}
			if(flag){
				users.add(t.screenName);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}
	/** 网易查找所有@联系人  */
	public List<String> fetchAllUserNameOfAtWangyi(String owner,int type){
		Cursor cursor = fetchAllTweets(owner,type);
		List<String> users = new ArrayList<String>();
		cursor.moveToFirst();
		int num = cursor.getCount();
		for (int i = 0; i < num; i++) {
			boolean flag = true;
			Tweet t = StatusTable.parseCursor(cursor);
			for(int j=0;j<users.size();j++){
				if(t.name.equals(users.get(j))){
					flag = false;
				}
			}
			if(flag){
				users.add(t.name);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}
	/**
	 * fetch all status include unread info from databases
	 * @param owner
	 *            
	 * @return Cursor, null if owner is null
	 */
	public Cursor fetchAllTweets(String owner) {
		Cursor cursor = null;
		if (owner != null) {
			SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
			cursor = mDb.query("status", StatusTable.TABLE_COLUMNS,
					"owner = ? ", new String[] { owner },
					null, null, "created_at DESC ");
		}
		return cursor;
	}
	
	public List<Tweet> fetchTweetsList(String owner,int type){
		Cursor cursor = fetchAllTweets(owner,type);
		List<Tweet> tweets = new ArrayList<Tweet>();
		cursor.moveToFirst();
		int num = cursor.getCount();
		for (int i = 0; i < num; i++) {
			Tweet t = StatusTable.parseCursor(cursor);
			tweets.add(t);
			cursor.moveToNext();
		}
		cursor.close();
		return tweets;
		
	}
	
	/**
	 * fetch all status of the current user include unread info from databases
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllTweets(int type) {
		SharedPreferences preferences = WeiboConApplication.mPref;
		// The owner comes from the "current_user_id" preference, falling back to the API's user id
		// when that is unset.
		String myself = preferences.getString("current_user_id", WeiboConApplication.mApi.getUserId());
		return fetchAllTweets(myself,type);
	}

	public int dropAllTweets(int type) {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		// Deletes that type for every owner.
		return mDb.delete("status", "status_type = "+type, null);
	}

	/**
	 * fetch last tweet,makes sense only if you sort your tweets by creat date or by id or something that oders the time
	 * which makes the last one means the latest one
	 * 
	 * @return the last tweet id ,null if no data
	 */
	
	public String fetchMaxTweetId(String owner, int type) {
		return fetchMaxOrMinTweetId(owner, type, true);
	}
	
	/**
	 * fetch last tweet,makes sense only if you sort your tweets by creat date or by id or something that oders the time
	 * which makes the last one means the latest one
	 * 
	 * @return the last tweet id ,null if no data
	 */
	
	public String fetchMaxTweetId(String owner) {
		return fetchMaxOrMinTweetId(owner, true);
	}

	/**
	 * @return the earliest tweet id ,null if no data
	 */
	public String fetchMinTweetId(String owner, int type) {
		return fetchMaxOrMinTweetId(owner, type,false);
	}
	
	/**
	 * @return the earliest tweet id ,null if no data
	 */
	public String fetchMinTweetId(String owner) {
		return fetchMaxOrMinTweetId(owner,false);
	}
	/**
	 * @param owner
	 *            is the tweets owner
	 * @param max
	 *            set true ,it means fetch the max id ,false ,it means fetch the min id
	 * @return the tweet id (or cursor id for wangyi and qq accounts) ,null if no data
	 */
	private String fetchMaxOrMinTweetId(String owner,int type,boolean max) {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		String sql = "SELECT _id,cursor_id,cursor_id FROM status"
				+ " WHERE status_type = "+type+" AND owner = ? " ;

		sql += " ORDER BY created_at";

		if (max) {
			sql += " DESC ";
		}
		sql += " LIMIT 1";

		// String.valueOf turns a null owner into the text "null". That matches no real owner, so
		// the result is null rather than an exception.
		Cursor mCursor = mDb.rawQuery(sql, new String[] { String.valueOf(owner) });
		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else{				
				if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)||"qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
					int index_Id = mCursor.getColumnIndex("cursor_id");
					result = mCursor.getString(index_Id);
				}else{
					result = mCursor.getString(0);
				}
			}
			mCursor.close();
		}
		return result;
	}
	private String fetchMaxOrMinTweetId(String owner,boolean max) {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		String sql = "SELECT _id,cursor_id,cursor_id FROM status"
				+ " WHERE owner = ? " ;

		sql += " ORDER BY created_at";

		if (max) {
			sql += " DESC ";
		}
		sql += " LIMIT 1";

		Cursor mCursor = mDb.rawQuery(sql, new String[] { String.valueOf(owner) });
		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else{				
				if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)||"qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
					int index_Id = mCursor.getColumnIndex("cursor_id");
					result = mCursor.getString(index_Id);
				}else{
					result = mCursor.getString(0);
				}
			}
			mCursor.close();
		}
		return result;
	}
	
	/**
	 * 查看某个栏目
	 * @param owner
	 * @param type
	 * @return
	 */
	public int fetchUnreadCount(String owner,int type) {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(_id) FROM status"
				+ " WHERE status_type = "+type+" AND owner = ? AND "
				+ "is_unread = 1 ", new String[] { String.valueOf(owner) });
		int result = 0;
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = mCursor.getInt(0);
			mCursor.close();
		}
		return result;
	}

	/**
	 * put tweets to databases ,count the unread ones the tweets are considered unread
	 * @param newtweets
	 *            that should descend sorted by sort()
	 * @param owner
	 *            owner is the tweets owner
	 * @return number of unread tweets
	 */
	public int addNewTweetsAndCountUnread(List<Tweet> newtweets, String owner, int type) {
		
			// The return value counts every unread row of this owner and type, including rows
			// stored before this call, not just the new ones.
			putTweets(newtweets, owner, type,true);
			return fetchUnreadCount(owner, type);
	}
	
	/**
	 * @param newcoments
	 *            that should descend sorted by sort()
	 * @return number of unread comments
	 */
	public int addNewCommentsUnread(List<Comment> newcoments) {

		addComments(newcoments,true);
		return fetchUnreadCommentCount();
	}
	
	public int addComments(List<Comment> comments, boolean isUnread) {
		
		if (comments == null || comments.size() == 0) {
			return 0;
		}
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int result = 0;
		
		try {
			db.beginTransaction();
			
			for (int i = comments.size() - 1; i >= 0; --i) {
				
				Comment comt = comments.get(i);
				long id = insertComment(comt, isUnread);
				
				if (-1 != id) {
					result++;
				}
			}
			
			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		return result;
	}
	public long insertComment(Comment comment, boolean isUnread) {
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		// _id is the comment id, and the comment table replaces on conflict. Re-inserting a known
		// comment overwrites it, so a duplicate is not reported as -1.
		initialValues.put("_id", comment.commentid);
		initialValues.put("owner", comment.owner);
		initialValues.put("commentid", comment.commentid);
		initialValues.put("commentuid", comment.commentuid);
		initialValues.put("commentnick", comment.commentnick);
		initialValues.put("commentportrait", comment.commentportrait);
		initialValues.put("commentcontent", comment.commentcontent);
		initialValues.put("createdAt", DB_DATE_FORMATTER.format(comment.createdAt));
		initialValues.put("mblogid", comment.mblogid);
		initialValues.put("mbloguid", comment.mbloguid);
		initialValues.put("mblognick", comment.mblognick);
		initialValues.put("mblogcontent", comment.mblogcontent);
		initialValues.put("cursor_id", comment.cursor_id);
		initialValues.put("is_unread", isUnread);
		return mDb.insert("comment", null, initialValues);
	}
	
	public long insertDraft(Draft d) {
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		
		// _id holds the user id, and the draft table replaces on conflict, so there is at most one
		// draft per user id. A new draft overwrites the old one.
		initialValues.put("_id", d.getUserid());
		initialValues.put("draft_txt", d.getDraft_txt());
		initialValues.put("draft_pic", d.getDraft_pic());
		initialValues.put("draft_channel", d.getDraft_channel());
		initialValues.put("draft_time", WeiboConDatabase.DB_DATE_FORMATTER.format(d.getDraft_time()));
		
		return mDb.insert("draft",null , initialValues);
	}

	/**
	 * fetch all comments of the current user from databases
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllComments() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.query("comment", null, "owner = ?",
				new String[]{WeiboConApplication.getMyselfId()}, null, null, "createdAt DESC");
	}

	public int fetchUnreadCommentCount() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(_id) FROM comment WHERE is_unread = 1", null);
		int result = 0;
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = mCursor.getInt(0);
			mCursor.close();
		}
		return result;
	}
	
	public String fetchMaxCommentId() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT _id, cursor_id FROM comment"
				+ " WHERE owner = ? ORDER BY createdAt DESC",
				new String[] { String.valueOf(WeiboConApplication.getMyselfId()) });
		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else{
				
				// Only wangyi uses cursor_id for comments, unlike tweets, where qq does too. The
				// first row is the newest because of the DESC sort.
				if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)){
					result = mCursor.getString(mCursor.getColumnIndex("cursor_id"));
				}else{
					result = mCursor.getString(0);
				}
			}
			mCursor.close();
		}
		return result;
	}
	public String fetchMinCommentId() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT _id ,owner ,cursor_id FROM comment"
				+ " WHERE owner = ? ORDER BY createdAt ASC",
				new String[] { String.valueOf(WeiboConApplication.getMyselfId()) });
		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else{
				// The first row is the oldest because of the ASC sort.
				if("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)){
					result = mCursor.getString(mCursor.getColumnIndex("cursor_id"));
				}else{
					result = mCursor.getString(0);
				}
			}
			mCursor.close();
		}
		return result;
	}
	
	
	/**
	 * mark the tweet favorited or not
	 * @param statusid
	 * @return 成功与否
	 */
	public boolean setFavorited(String statusid, String isFavorited) {
		ContentValues values = new ContentValues();
		values.put("favorited", isFavorited);
		int i = updateTweet(statusid, values);
		// True only if at least one row matched statusid.
		return i > 0;
	}

	/**
	 * @param dm
	 *            the dm to be created in database
	 * @return the inserted row id
	 */
	
	public long createDm(Dm dm, boolean isUnread) {

		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();

		ContentValues initialValues = new ContentValues();
		
		// message replaces on conflict, so a known id overwrites the stored message.
		initialValues.put("_id", dm.id);
		initialValues.put("owner", dm.owner);
		initialValues.put("screen_name", dm.screenName);
		initialValues.put("text", dm.text);
		initialValues.put("profile_image_url", dm.profileImageUrl);
		initialValues.put("is_unread", isUnread);
		initialValues.put("is_send", dm.isSent);
		initialValues.put("created_at", DB_DATE_FORMATTER.format(dm.createdAt));
		initialValues.put("uid",dm.userId);

		return mDb.insert("message", null, initialValues);
	}

	/**
	 * fetch all dms of the current user from database
	 * 
	 * @param isSent
	 *            1 for sent dms, 0 for received ones
	 * @return Cursor
	 */
	
	public Cursor fetchAllDms(int isSent) {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		return mDb.query("message", MessageTable.TABLE_COLUMNS, "owner"
				 + " = ? AND is_send = ?", new String[] {WeiboConApplication.getMyselfId(), String.valueOf(isSent)},
				null, null, "created_at DESC");
	}
	
	/**
	 * 查询出私信收件箱
	 * @return
	 */
	public Cursor fetchInboxDms(){
		return fetchAllDms(0);
	}
	/**
	 * 查询出私信发件箱
	 * @return
	 */
	public Cursor fetchSendboxDms(){
		return fetchAllDms(1);
	}
	
	/**
	 * Cursor over follower user names for username autofill; not implemented, always returns null.
	 */

	public Cursor getFollowerUsernames(String filterPrefix) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final char MODIFIER = '%';
		filterPrefix = MODIFIER + filterPrefix + MODIFIER;
		
		return null;
	}

	public boolean deleteDm(String id) {
		
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		return mDb.delete("message", "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	/*标记微薄为已读*/
	public int markAllTweetsRead(String owner,int status_type){
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_unread", 0);
		int count = mDb.update("status", values, "owner=? AND status_type="+status_type, new String[]{owner});
		return count;
		
	}

	
	public boolean deleteAllDms() {
		return mOpenHelper.getWritableDatabase().delete("message", null, null) > 0;
	}

	public int markAllDmsRead() {
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_unread", 0);
		// Marks every message of every owner as read.
		int count = mDb.update("message", values, null, null);
		return count;
	}

	/**
	 * @param isSent
	 *            indicate the max id of whom,you send the dms ? or receive the dms
	 * @return
	 */
	public String fetchMaxDmId(boolean isSent) {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT "
				+ "_id ,created_at" + " FROM message"
				+ " WHERE "
				+ "is_send = ?"
				+" AND owner = ? "
				 + " ORDER BY created_at DESC "
				+ "  LIMIT 1", new String[]{isSent ? "1" : "0" ,WeiboConApplication.getMyselfId()});

		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
				int index_Id = mCursor.getColumnIndex("created_at");
				try {
					Date date = formatter.parse(mCursor.getString(index_Id));
					result = String.valueOf(date.getTime()/1000);
				} catch (ParseException e) {
					mCursor.close();
					Log.e(TAG, e.getMessage(), e);
				}
			}else{
				result = mCursor.getString(0);
			}
			mCursor.close();
		}
		return result;
	}
	
	/**
	 * @param isSent
	 *            indicate the min id of whom,you send the dms ? or receive the dms
	 * @return
	 */
	public String fetchMinDmId(boolean isSent) {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		Cursor mCursor = mDb.rawQuery("SELECT "
				+ "_id ,created_at" + " FROM message"
				+ " WHERE "
				+ "is_send = ?"
				+" AND owner = ? "
				 + " ORDER BY created_at ASC "
				+ "  LIMIT 1", new String[]{isSent ? "1" : "0" ,WeiboConApplication.getMyselfId()});

		String result = null;
		if (mCursor != null) {
			mCursor.moveToFirst();
			if(mCursor.getCount()==0){
				result = null;
			}else if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
				int index_Id = mCursor.getColumnIndex("created_at");
				try {
					Date date = formatter.parse(mCursor.getString(index_Id));
					result = String.valueOf(date.getTime()/1000);
				} catch (ParseException e) {
					mCursor.close();
					Log.e(TAG, e.getMessage(), e);
				}
			}else{
				result = mCursor.getString(0);
			}
			mCursor.close();
		}
		return result;
	}

	/**
	 * @param newdms
	 *            that should descend sorted by sort(), and the tweets are receive (send + receive)
	 * @return number of unread dms
	 */
	public int addNewDmsAndCountUnread(List<Dm> newdms) {

		addDms(newdms, true);
		return fetchUnreadDmCount();
	}

	/**
	 * @return the total number of dms in database
	 */
	public int fetchDmCount() {
		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		// Counts messages of every owner.
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(_id) FROM message", null);
		int result = 0;
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = mCursor.getInt(0);
			mCursor.close();
		}
		return result;
	}

	/**
	 * @return the total number of unread dms in database note that unread just valid when receiving a dm
	 */
	private int fetchUnreadDmCount() {

		SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
		// Counts across all owners.
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(_id) FROM message WHERE is_unread = 1", null);
		int result = 0;
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = mCursor.getInt(0);
			mCursor.close();
		}
		return result;
	}

	/**
	 * add dms to database
	 * 
	 * @param dms
	 *            is should be collect from send box, or the result of a new dms
	 * @param isUnread
	 *            whether the dms are stored as unread
	 */
	
	public void addDms(List<Dm> dms, boolean isUnread) {
		SQLiteDatabase mDb = mOpenHelper.getWritableDatabase();
		try {
			mDb.beginTransaction();
			// Messages are inserted in list order inside one transaction. An existing _id is
			// replaced, not skipped.
			for (Dm dm : dms) {
				createDm(dm, isUnread);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			this(context, DATABASE_NAME, DATABASE_VERSION);
		}

		public DatabaseHelper(Context context, int version) {
			this(context, DATABASE_NAME, null, version);
		}

		public DatabaseHelper(Context context, String name, int version) {
			this(context, name, null, version);
		}

		public DatabaseHelper(Context context, String name) {
			this(context, name, DATABASE_VERSION);
		}

		/**
		 * A null factory uses the default cursor factory.
		 */
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// 创建微博表
			db.execSQL("CREATE TABLE status (_id text not null,status_type text not null, owner text not null, uid text not null, screen_name text not null, name text, vip int, text text not null, profile_image_url text not null, is_unread boolean not null, created_at date not null, favorited text, in_reply_to_status_id text, in_reply_to_user_id text, in_reply_to_screen_name text, latitue double, longtitue double, pic_thumbnail text, pic_middle text, pic_original text, source text not null, truncated boolean ,cursor_id text ,retweet_text text ,comments_count text ,retweet_count text ,PRIMARY KEY (_id,owner,status_type))");

			// 创建私信表
			db.execSQL("CREATE TABLE message (_id text primary key on conflict replace, owner text not null, screen_name text not null, text text not null, profile_image_url text not null, is_unread boolean not null, is_send boolean not null, created_at date not null, uid text)");

			// 创建评论表
			db.execSQL("CREATE TABLE comment (_id text primary key on conflict replace, owner text, commentid text, commentuid text, commentnick text, commentportrait text, commentcontent text, createdAt text, mblogid text, mbloguid text, mblognick text, mblogcontent text, srcid text, srcuid text, srcnick text, cursor_id text, srccontent text, is_unread boolean)");
			
			db.execSQL("CREATE TABLE draft (_id text primary key on conflict replace, draft_txt text, draft_pic text, draft_channel text, draft_time date not null)");
		}

		@Override
		public synchronized void close() {
			super.close();
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		
		/**
		 * Any version change recreates the draft and comment tables, which loses all drafts and
		 * cached comments. status and message keep whatever schema they already had.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			recreateDraftAndCommentTables(db);
		}

		// only the draft and comment tables are recreated; the other tables are kept
		private void recreateDraftAndCommentTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS draft");
			db.execSQL("CREATE TABLE draft (_id text primary key on conflict replace, draft_txt text, draft_pic text, draft_channel text, draft_time date not null)");
			db.execSQL("DROP TABLE IF EXISTS comment");
			db.execSQL(CommentTable.CREATE_TABLE);
		}
	}
	
	
}
