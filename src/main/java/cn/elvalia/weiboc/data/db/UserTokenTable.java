/*
 * Keeps account credentials (user ID, token, secret, name, channel, login time) in a SQLite
 * database with four tables and turns rows into UserToken objects. The tables hold local accounts,
 * the current login per channel, accounts chosen for sync, and special-follow entries. A static
 * UserTokenHelper creates or upgrades the schema, and each UserTokenTable instance takes a
 * writable connection in its constructor. Every method works through that db field until cleanup()
 * sets it to null, after which the instance cannot be used again. Lookups read one or all rows, by
 * column name or by position in the COLS arrays, and close the cursor in a finally block.
 * putSynWeiboList connects the tables by copying login rows into the sync table.
 */
package cn.elvalia.weiboc.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.elvalia.weiboc.data.UserToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserTokenTable {
	
	/** 本地用户 */
	public static final int PERSONAL = 1;
	/** 明星微博 */
	public static final int STARS = 8;
	/**
	 * Has the same value as INNER_FORWORD (13), so a row stored with either type reads back
	 * identically and cannot be told apart.
	 */
	public static final int STARS_DETAIL = 13;
    /** 特别关注 */
	public static final int SPECIALFRIENDS = 20;
	/** 浏览器*/
	public static final int BROWSER = 5;
	/** 我要爆料*/
	public static final int FORWORD = 6;
	/** 热门话题*/
	public static final int HOTTOP = 7;
	/**
	 * Has the same value as INNER_STAR (12), so userType alone cannot separate these two kinds of
	 * row.
	 */
	public static final int HOTTOP_DETAIL = 12;
	/** 新闻爆料*/
	public static final int NEWS = 9;
	/** 浏览器*/
	public static final int INNER_BROWSER = 10;
	/** 我是八卦*/
	public static final int INNER_MING_BLOG = 11;
	/** 我要首映*/
	public static final int INNER_STAR = 12;
	/** 我要爆料*/
	public static final int INNER_FORWORD = 13;
	/** 热门话题*/
	public static final int INNER_HOTTOP = 14;
	/** 明星用户*/
	public static final int INNER_STAR_USER = 15;
	/** 大家都在关注*/
    public static final int INNER_MAYBE = 16;
    

	/** 分享推广 */
	public static final int ADD = 11;

	/** 数据库 */
	private SQLiteDatabase db;
	
	/** 数据库帮助类 */
	private static UserTokenHelper dbOpenHelper;
	
	/** 表名 主微博信息*/
	public static final String DB_TABLE = "tab_user_loc";

	/** 表名 主微博登录信息*/
	public static final String DB_TABLE_LOGIN = "tab_user_login";
	
	/** 表名 同步微博信息*/
	public static final String DB_TABLE_SYN = "tab_user_syn";
	
	/** 表名 特别关注微博信息*/
	public static final String DB_TABLE_FRIENDS = "tab_user_friends";
	

	/** 本地用户提醒开启标志 */
	public static final String DEVICE_ALERT_ENABLED_ZIP = "DAEZ99";

	/** 类名 */
	private static final String CLASSNAME = UserTokenTable.class.getSimpleName();
	
	/** 数据库名 */
	public static final String DB_NAME = "users_db";
	
	/** 数据库版本 */
	public static final int DB_VERSION = 8;
	
	/** 日志 标签 */
	private static final String TAG = "UserTokenTable";
	

	/** 用户ID列 */
	public static final String USERID_COL = "userId";
	
	/** 用户令牌列 */
	public static final String TOKEN_COL = "token";
	
	/** 用户密钥列  */
	public static final String SECRET_COL = "secret";
	
	/** 用户名列 */
	public static final String USERNAME_COL = "userName";

	/** 推送频道列 */
	public static final String CHANNEL_COL = "channel";
	
	/** 用户类型列   1:本地用户 */
	public static final String USERTYPE_COL = "userType";
	
	/** 登录时间列 */
	public static final String LOGIN_TIME_COL = "loginTime";

	/** 所属微博列 */
	public static final String USER_BLOG_SYN = "blog";

	/** 查询用户表所有列 主表信息 */
	private static final String[] COLS = new String[] { USERID_COL,
															TOKEN_COL,
															SECRET_COL,
															USERNAME_COL,
															"userIcon",
															CHANNEL_COL,
															LOGIN_TIME_COL,
															USERTYPE_COL};

	/** 查询用户表所有列 主登录表信息 */
	private static final String[] LOGIN_COLS = new String[] {  USERID_COL,
																																															TOKEN_COL,
																																															SECRET_COL,
																																															USERNAME_COL,
																																															USER_BLOG_SYN,
																																															LOGIN_TIME_COL
																																														};
	
	/** 查询用户表所有列 同步表信息 */
	private static final String[] COLS_SYN = new String[] { USERID_COL,
																															TOKEN_COL,
																															SECRET_COL,
																															USERNAME_COL,
																															USER_BLOG_SYN
																														};
	
	/** 登录时间格式化方案 */
	public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

	/**
	 * 数据库帮助类 内部类
	 */
	private static class UserTokenHelper extends SQLiteOpenHelper {

		/**
		 * 用户信息创建方案:本地用户表
		 * 表名: tab_user_loc
		 * 共8列
		 * 列一，用户ID
		 * 列二，用户令牌
		 * 列三，用户密钥
		 * 列四，用户名
		 * 列五，用户头像
		 * 列六，推送频道
		 * 列七，登录时间
		 * 列八，用户类型
		 */
		private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE
                + " (" + USERID_COL + " TEXT PRIMARY KEY, " + TOKEN_COL
                + " TEXT NOT NULL, " + SECRET_COL + " TEXT NOT NULL, " + USERNAME_COL 
                + " TEXT  NULL," + "userIcon BLOB ," + CHANNEL_COL + " TEXT ,"
                + LOGIN_TIME_COL + " DATE NOT NULL, " + USERTYPE_COL + " TEXT  NULL);";
              
		/**
		 * 用户信息创建方案:主微博用户登录表
		 * 表名: tab_user_login
		 * 共6列
		 * 列一，用户ID
		 * 列二，用户令牌
		 * 列三，用户密钥
		 * 列四，用户名
		 * 列五，所属微博
		 * 列六，登录时间
		 */
		private static final String DB_CREATE_LOGIN = "CREATE TABLE " + DB_TABLE_LOGIN
                + " (" + USERID_COL + " TEXT PRIMARY KEY, " + TOKEN_COL
                + " TEXT NOT NULL, " + SECRET_COL + " TEXT NOT NULL, " + USERNAME_COL 
                + " TEXT  NULL,"  + USER_BLOG_SYN + " TEXT,"  
                + LOGIN_TIME_COL + " DATE NOT NULL);";
          
		/**
		 * 用户信息创建方案:同步微博用户登录表
		 * 表名: tab_user_syn
		 * 共5列
		 * 列一，用户ID
		 * 列二，用户令牌
		 * 列三，用户密钥
		 * 列四，用户名
		 * 列五，同步微博
		 */
		private static final String DB_CREATE_SYN = "CREATE TABLE " + DB_TABLE_SYN
                + " (" + USERID_COL + " TEXT PRIMARY KEY, " + TOKEN_COL
                + " TEXT NOT NULL, " + SECRET_COL + " TEXT NOT NULL, " + USERNAME_COL 
                + " TEXT  NULL,"  + USER_BLOG_SYN + " TEXT);";
			
		/**
         * 用户信息创建方案:特别关注用户表
         * 表名: tab_user_friends
         * 共11列
         * 列一，用户ID
         * 列二，用户令牌
         * 列三，用户密钥
         * 列四，用户名
         * 列五，用户头像
         * 列六，推送频道
         * 列七，登录时间
         * 列八，用户类型
         * 列九,额外1
         * 列十,额外2
         * 列十一,额外3
         */
		private static final String DB_CREATE_FRIENDS = "CREATE TABLE " + DB_TABLE_FRIENDS
                + " (" + USERID_COL + " TEXT PRIMARY KEY, " + TOKEN_COL
                + " TEXT NOT NULL, " + SECRET_COL + " TEXT NOT NULL, " + USERNAME_COL 
                + " TEXT  NULL," + "userIcon BLOB ," + CHANNEL_COL + " TEXT ,"
                + LOGIN_TIME_COL + " DATE NOT NULL, " + USERTYPE_COL + " TEXT  NULL, " 
                + "extra1 TEXT  NULL, "
                + "extra2 TEXT  NULL, "
                + "extra3 TEXT  NULL);";
		
		/**
		 * 构造函数
		 * @param context 应用程序上下文
		 */
		public UserTokenHelper(Context context) {
			// All instances share this one helper and so one database file named DB_NAME. The null
			// argument selects the default cursor factory. A file stored at a version below
			// DB_VERSION triggers onUpgrade on the first getWritableDatabase call.
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * 创建数据库 并创建表
		 * @param db 数据库引用
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the four tables in this order. If one statement throws, the exception is
			// only logged, the remaining CREATE statements are skipped and onCreate still returns
			// normally.
			try {
				db.execSQL(DB_CREATE);
				db.execSQL(DB_CREATE_SYN);
				db.execSQL(DB_CREATE_LOGIN);
				db.execSQL(DB_CREATE_FRIENDS);
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade changes only the special-follow table: it is dropped together with its
			// rows and recreated. tab_user_loc, tab_user_login and tab_user_syn keep their schema
			// and data whatever oldVersion is.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FRIENDS);
			db.execSQL(DB_CREATE_FRIENDS);
		}

	}
	
	public int updateLoginTime(String userId ,ContentValues values) {
	    // Applies whatever columns the caller put into values to the tab_user_loc row with this
	    // userId. Returns the number of rows changed, which is 0 when the ID is absent. Nothing
	    // here limits values to the loginTime column.
	    return db.update(DB_TABLE,values, USERID_COL + "=?", new String[] { userId });
        
	}
	
	/**
	 * 更新用户收藏信息
	 * @param hottopic 用户ID
	 * @param collection 收藏标志
	 * @return 更新的行数
	 */
	public int updateCollection(String hottopic ,String collection) {
	    ContentValues initialValues = new ContentValues();
        // The collection flag goes into the token column of the tab_user_loc row keyed by
        // hottopic. checkCollection later treats the string "1" there as collected, and
        // delTakeOfHottopic keeps rows whose token is 1.
        initialValues.put(TOKEN_COL, collection);
        return db.update(DB_TABLE,initialValues, USERID_COL + "=?", new String[] { hottopic });
        
    }
	
	
	/**
	 * 查询用户是否已经收藏
	 * @param hottopic 用户ID
	 * @return
	 */
	public boolean checkCollection(String hottopic ) {
	    // True only when a tab_user_loc row with this userId exists and its token column holds
	    // exactly "1". A missing row, a failed query or any other token value gives false.
	    boolean ok = false;
        Cursor cursor = null;

        try {
            db.beginTransaction();
            
            String sql = "SELECT userId,token FROM tab_user_loc WHERE userId = ?";
            cursor = db.rawQuery(sql, new String[]{hottopic});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // The transaction is ended before the cursor is read. The inner finally closes the
            // cursor on every path, including when moveToFirst or getString throws.
            db.endTransaction();

            try {
                if (null == cursor) {
                    
                } else {
                    cursor.moveToFirst();
                    
                    if (cursor.getCount() == 0) {
                        
                    } else {
                        // Calling equals on the literal makes a null token give false instead of
                        // throwing.
                        ok = "1".equals(cursor.getString(cursor
                                .getColumnIndex(TOKEN_COL)));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return ok;
	}
	
	
	/**
	 * 查询关注用户是否存在于数据库
	 * @param userid 用户ID
	 * @return
	 */
	public boolean checkAddSpecialFriends(String userid) {
        // userId is the primary key of tab_user_friends, so the query finds at most one row, and
        // any row at all makes the result true.
        boolean ok = false;
        Cursor cursor = null;

        try {
            db.beginTransaction();
            
            String sql = "SELECT userId,token FROM tab_user_friends WHERE userId = ?";
            cursor = db.rawQuery(sql, new String[]{userid});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();

            try {
                if (null == cursor) {
                    
                } else {
                    cursor.moveToFirst();
                    
                    if (cursor.getCount() == 0) {
                        
                    } else {
                        ok = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return ok;
    }
	
	/**
	 * 根据用户ID更新用户信息
	 * @param userId 用户ID
	 * @param initialValues 初始化数据
	 * @return
	 */
	public int updateUserProfile(String userId, ContentValues initialValues){
	    // Same update as updateLoginTime: every column put into initialValues is written to the
	    // matching tab_user_loc row, and the changed-row count is returned.
	    return db.update(DB_TABLE, initialValues, UserTokenTable.USERID_COL + "=?", new String[]{userId});
	    
	}
	
	/**
     * 根据用户ID更新同步用户信息
     * @param userId 用户ID
     * @param initialValues 初始化数据
     * @return
     */
    public int updateUserProfileOfSyn(String userId, ContentValues initialValues){
        // Targets tab_user_syn, whose only columns are userId, token, secret, userName and blog. A
        // key in initialValues naming any other column makes the update throw.
        return db.update(DB_TABLE_SYN, initialValues, UserTokenTable.USERID_COL + "=?", new String[]{userId});
        
    }
	
	/**
	 * 根据推送频道和用户类型获取最新用户信息
	 * @param channel 推送频道
	 * @param userType 用户类型
	 * @return
	 */
	public UserToken fetchUserForChannelAndUserType(String channel ,String userType){
        // 查询数据库，取得用户数据
        UserToken  userToken = null;
        // Returns the most recently logged-in tab_user_loc row for this channel and user type.
        // Returns null when nothing matches or when any step throws.
        Cursor cursor = null;
        // 打开数据库事务
        try {
            db.beginTransaction();
            // 按照登录时间倒序
            String sql = "SELECT " + USERID_COL + " ," + 
                                                     TOKEN_COL + " ," + 
                                                     SECRET_COL + " ," + 
                                                     USERNAME_COL + " ," + 
                                                     CHANNEL_COL + " ," + 
                                                     USERTYPE_COL + " ," + 
                                                     LOGIN_TIME_COL + 
                                                     " FROM " + DB_TABLE + 
                                                     " WHERE " + CHANNEL_COL + " = ? AND " 
                                                     + USERTYPE_COL + " = ?"
                                                     + "  ORDER BY " + LOGIN_TIME_COL + " DESC  "
                                                     + " LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{channel, userType});
            // 提交事务
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                // 结束事务
                db.endTransaction();
                // A null cursor means rawQuery threw above. Returning from inside the finally
                // block hands back the still-null userToken.
                if (null == cursor) {
                    return userToken;
                }
                cursor.moveToFirst();
                
                if (cursor.getCount() == 0) {
                    return userToken;
                }
                
                UserToken mToken = new UserToken();
                
                mToken.setUser_id(cursor.getString(cursor
                        .getColumnIndex(USERID_COL)));
                mToken.setToken(cursor.getString(cursor
                        .getColumnIndex(TOKEN_COL)));
                mToken.setSecret(cursor.getString(cursor
                        .getColumnIndex(SECRET_COL)));
                mToken.setUserName(cursor.getString(cursor
                        .getColumnIndex(USERNAME_COL)));
                // userType is stored as text. A null or non-numeric value makes parseInt throw;
                // the catch below logs it, and the method returns null.
                mToken.setUserType(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(USERTYPE_COL))));
                mToken.setChannel(cursor.getString(cursor
                        .getColumnIndex(CHANNEL_COL)));
                // A loginTime that does not match DB_DATE_FORMATTER's pattern throws
                // ParseException, which is caught below. The whole token is then dropped rather
                // than returned without a time.
                mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
                        .getColumnIndex(LOGIN_TIME_COL))));
                userToken = mToken;
           
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    // 关闭
                    cursor.close();
                }
            }
        }
        return userToken;
    }
    
	
	/**
	 * 查询是否已经有一个特定的来源
	 * 查询本地用户是否存在
	 * @param channel
	 * @return
	 */
    public boolean checkTake(String channel, int type) {
        // True when at least one tab_user_loc row has this channel and type. The int type is
        // converted to text because the query compares it against the stored userType text.
        boolean ok = false;
        Cursor cursor = null;

        try {
            db.beginTransaction();
            
            String sql = "SELECT channel,userType FROM tab_user_loc WHERE channel = ? AND userType = ? ";
            cursor = db.rawQuery(sql, new String[]{channel, String.valueOf(type)});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();

            try {
                if (null == cursor || cursor.getCount() <= 0) {
                    return ok;
                }
                
                ok = true;
               
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return ok;
    }
    
    /**
     * 删除本地用户但排除热门话题
     * @param channel
     * @param type
     * @return
     */
    public boolean delTakeOfHottopic(String channel, int type) {
        int resultCount = 0;

        try {
            db.beginTransaction();
            // Deletes this channel's rows of the given type, except rows whose token is 1, which
            // are the entries updateCollection marked as collected. The bare literal 1 takes on
            // the column's text affinity, so it matches the stored string "1".
            resultCount = db.delete(DB_TABLE, CHANNEL_COL + " = ? AND " + USERTYPE_COL + " = ? AND " + TOKEN_COL + " != 1",
                    new String[]{channel, String.valueOf(type)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }

        boolean isSuccess = false;

        // If an exception is thrown, resultCount stays 0. So both a failure and having nothing to
        // delete return false.
        if (resultCount > 0) {
            isSuccess = true;
        }
        return isSuccess;
    }
    
    /**
	 * 删除本地用户
	 * @param channel
	 * @param type
	 * @return
	 */
    public boolean delTake(String channel, int type) {
        int resultCount = 0;

        try {
            db.beginTransaction();
            // Same deletion as delTakeOfHottopic without the token condition, so collected rows of
            // this channel and type are removed as well.
            resultCount = db.delete(DB_TABLE, CHANNEL_COL + " = ? AND " + USERTYPE_COL + " = ?",
                    new String[]{channel, String.valueOf(type)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }

        boolean isSuccess = false;

        if (resultCount > 0) {
            isSuccess = true;
        }
        return isSuccess;
    }
	
	/**
	 * 根据用户ID和推送频道获取最新用户信息
	 * @param userId 用户ID
	 * @param channel 推送频道
	 * @return
	 */
	public UserToken fetchUser(String userId, String channel){
	    // 查询数据库，取得用户数据
	    UserToken  userToken = null;
	    // userId is the primary key of tab_user_loc, so at most one row can match. If the user's
	    // row is stored under a different channel, the result is null.
	    Cursor cursor = null;
	    // 打开数据库事务
	    try {
	        db.beginTransaction();
	        // 按照登录时间倒序
	        String sql = "SELECT " + USERID_COL + " ," + 
	        										 TOKEN_COL + " ," + 
	        										 SECRET_COL + " ," + 
	        										 USERNAME_COL + " ," + 
	        										 CHANNEL_COL + " ," + 
	        										 USERTYPE_COL + " ," + 
	        										 LOGIN_TIME_COL + 
	        										 " FROM " + DB_TABLE + 
	        										 " WHERE " + CHANNEL_COL + " = ? AND " + USERID_COL + " = ? "+
	        										             " ORDER BY " + LOGIN_TIME_COL + " DESC  "
	        										             + " LIMIT 1";
	        cursor = db.rawQuery(sql,new String[]{channel,userId});
	        // 提交事务
	        db.setTransactionSuccessful();
	    } catch (Exception e) {
	        Log.e(TAG, e.getMessage(), e);
	    } finally {
	        try {
	            // 结束事务
	            db.endTransaction();
	            if (null == cursor) {
	                return userToken;
	            }
	            cursor.moveToFirst();
	            
	            if (cursor.getCount() == 0) {
	                return userToken;
	            }
	            
	            UserToken mToken = new UserToken();
	            
	            mToken.setUser_id(cursor.getString(cursor
	                    .getColumnIndex(USERID_COL)));
	            mToken.setToken(cursor.getString(cursor
	                    .getColumnIndex(TOKEN_COL)));
	            mToken.setSecret(cursor.getString(cursor
	                    .getColumnIndex(SECRET_COL)));
	            mToken.setUserName(cursor.getString(cursor
	                    .getColumnIndex(USERNAME_COL)));
	            mToken.setUserType(Integer.parseInt(cursor.getString(cursor
	                    .getColumnIndex(USERTYPE_COL))));
	            mToken.setChannel(cursor.getString(cursor
	                    .getColumnIndex(CHANNEL_COL)));
	            mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
	                    .getColumnIndex(LOGIN_TIME_COL))));
	            userToken = mToken;
	            
	        } catch (Exception e) {
	            Log.e(TAG, e.getMessage(), e);
	        } finally {
	            if (null != cursor) {
	                // 关闭
	                cursor.close();
	            }
	        }
	    }
	    return userToken;
	}
	
	/**
	 * 根据用户ID获取最新用户信息
	 * @param userId 用户ID
	 * @return
	 */
	public UserToken fetchUser(String userId){
	    // 查询数据库，取得用户数据
	    UserToken  userToken = null;
	    // Like the two-argument form but without the channel condition, so it finds this ID's
	    // tab_user_loc row whatever its channel.
	    Cursor cursor = null;
	    // 打开数据库事务
	    try {
	        db.beginTransaction();
	        // 按照登录时间倒序
	        String sql = "SELECT " + USERID_COL + " ," + 
	        										 TOKEN_COL + " ," + 
	        										 SECRET_COL + " ," + 
	        										 USERNAME_COL + " ," + 
	        										 CHANNEL_COL + " ," + 
	        										 USERTYPE_COL + " ," + 
	        										 LOGIN_TIME_COL + 
	        										 " FROM " + DB_TABLE + 
	        										 " WHERE " + USERID_COL + " = ? "+
	        										             " ORDER BY " + LOGIN_TIME_COL + " DESC  "
	        										             + " LIMIT 1";
	        cursor = db.rawQuery(sql,new String[]{userId});
	        // 提交事务
	        db.setTransactionSuccessful();
	    } catch (Exception e) {
	        Log.e(TAG, e.getMessage(), e);
	    } finally {
	        try {
	            // 结束事务
	            db.endTransaction();
	            if (null == cursor) {
	                return userToken;
	            }
	            cursor.moveToFirst();
	            
	            if (cursor.getCount() == 0) {
	                return userToken;
	            }
	            
	            UserToken mToken = new UserToken();
	            
	            mToken.setUser_id(cursor.getString(cursor
	                    .getColumnIndex(USERID_COL)));
	            mToken.setToken(cursor.getString(cursor
	                    .getColumnIndex(TOKEN_COL)));
	            mToken.setSecret(cursor.getString(cursor
	                    .getColumnIndex(SECRET_COL)));
	            mToken.setUserName(cursor.getString(cursor
	                    .getColumnIndex(USERNAME_COL)));
	            mToken.setUserType(Integer.parseInt(cursor.getString(cursor
	                    .getColumnIndex(USERTYPE_COL))));
	            mToken.setChannel(cursor.getString(cursor
	                    .getColumnIndex(CHANNEL_COL)));
	            mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
	                    .getColumnIndex(LOGIN_TIME_COL))));
	            userToken = mToken;
	            
	        } catch (Exception e) {
	            Log.e(TAG, e.getMessage(), e);
	        } finally {
	            if (null != cursor) {
	                // 关闭
	                cursor.close();
	            }
	        }
	    }
	    return userToken;
	}
	
	
	/**
     * 特别关注   根据用户ID获取最新用户信息
     * @param userId 用户ID
     * @return
     */
    public UserToken fetchSpecialOfUser(String userId){
        // 查询数据库，取得用户数据
        UserToken  userToken = null;
        // Reads tab_user_friends, whose first eight columns mirror tab_user_loc's. The token is
        // filled from seven of them; userIcon and extra1 to extra3 are not read.
        Cursor cursor = null;
        // 打开数据库事务
        try {
            db.beginTransaction();
            // 按照登录时间倒序
            String sql = "SELECT " + USERID_COL + " ," + 
                                                     TOKEN_COL + " ," + 
                                                     SECRET_COL + " ," + 
                                                     USERNAME_COL + " ," + 
                                                     CHANNEL_COL + " ," + 
                                                     USERTYPE_COL + " ," + 
                                                     LOGIN_TIME_COL + 
                                                     " FROM " + DB_TABLE_FRIENDS + 
                                                     " WHERE " + USERID_COL + " = ? "+
                                                                 " ORDER BY " + LOGIN_TIME_COL + " DESC  "
                                                                 + " LIMIT 1";
            cursor = db.rawQuery(sql,new String[]{userId});
            // 提交事务
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                // 结束事务
                db.endTransaction();
                if (null == cursor) {
                    return userToken;
                }
                cursor.moveToFirst();
                
                if (cursor.getCount() == 0) {
                    return userToken;
                }
                
                UserToken mToken = new UserToken();
                
                mToken.setUser_id(cursor.getString(cursor
                        .getColumnIndex(USERID_COL)));
                mToken.setToken(cursor.getString(cursor
                        .getColumnIndex(TOKEN_COL)));
                mToken.setSecret(cursor.getString(cursor
                        .getColumnIndex(SECRET_COL)));
                mToken.setUserName(cursor.getString(cursor
                        .getColumnIndex(USERNAME_COL)));
                mToken.setUserType(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(USERTYPE_COL))));
                mToken.setChannel(cursor.getString(cursor
                        .getColumnIndex(CHANNEL_COL)));
                mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
                        .getColumnIndex(LOGIN_TIME_COL))));
                userToken = mToken;
                
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    // 关闭
                    cursor.close();
                }
            }
        }
        return userToken;
    }
	
	/**
	 * 根据用户ID获取最新用户信息 主微博登录表
	 * @param userId 用户ID
	 * @return
	 */
	public UserToken fetchUserOfLogins(String userId){
	    // 查询数据库，取得用户数据
	    UserToken  userToken = null;
	    // The login table has no channel or userType column. Its blog column fills the token's
	    // channel, and the type is fixed below. putSynWeiboList uses this method to turn login
	    // rows into sync rows.
	    Cursor cursor = null;
	    // 打开数据库事务
	    try {
	        db.beginTransaction();
	        // 按照登录时间倒序
	        String sql = "SELECT " + USERID_COL + " ," + 
	        										 TOKEN_COL + " ," + 
	        										 SECRET_COL + " ," + 
	        										 USERNAME_COL + " ," + 
	        										 USER_BLOG_SYN + " ," + 
	        										 LOGIN_TIME_COL + 
	        										 " FROM " + DB_TABLE_LOGIN + 
	        										 " WHERE " + USERID_COL + " = ? "+
	        										             " ORDER BY " + LOGIN_TIME_COL + " DESC  "
	        										             + " LIMIT 1";
	        cursor = db.rawQuery(sql,new String[]{userId});
	        // 提交事务
	        db.setTransactionSuccessful();
	    } catch (Exception e) {
	        Log.e(TAG, e.getMessage(), e);
	    } finally {
	        try {
	            // 结束事务
	            db.endTransaction();
	            if (null == cursor) {
	                return userToken;
	            }
	            cursor.moveToFirst();
	            
	            if (cursor.getCount() == 0) {
	                return userToken;
	            }
	            
	            UserToken mToken = new UserToken();
	            
	            mToken.setUser_id(cursor.getString(cursor
	                    .getColumnIndex(USERID_COL)));
	            mToken.setToken(cursor.getString(cursor
	                    .getColumnIndex(TOKEN_COL)));
	            mToken.setSecret(cursor.getString(cursor
	                    .getColumnIndex(SECRET_COL)));
	            mToken.setUserName(cursor.getString(cursor
	                    .getColumnIndex(USERNAME_COL)));
	            // Every token read from the login table is reported as PERSONAL, because that
	            // table stores no type.
	            mToken.setUserType(UserTokenTable.PERSONAL);
	            mToken.setChannel(cursor.getString(cursor
	                    .getColumnIndex(USER_BLOG_SYN)));
	            mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
	                    .getColumnIndex(LOGIN_TIME_COL))));
	            userToken = mToken;
	        } catch (Exception e) {
	            Log.e(TAG, e.getMessage(), e);
	        } finally {
	            if (null != cursor) {
	                // 关闭
	                cursor.close();
	            }
	        }
	    }
	    return userToken;
	}
	
	/**
	 * 根据条件获取最新登录的用户
	 * @param type 所属微博频道
	 * @param userType 用户类型
	 * @return 最新登录的用户，null：没有匹配的用户信息
	 */
	public UserToken getLastLoginId(String type, String userType){
        // 查询数据库，取得用户数据
        UserToken  userToken = null;
        // Runs the same query and mapping as fetchUserForChannelAndUserType. The type parameter is
        // matched against the channel column; userType is matched against the userType column.
        Cursor cursor = null;

        // 打开数据库事务
        try {
            db.beginTransaction();

            // 按照登录时间倒序
            String sql = "SELECT " + USERID_COL + " ," + 
            										 TOKEN_COL + " ," + 
            										 SECRET_COL + " ," + 
            										 USERNAME_COL + " ," + 
            										 CHANNEL_COL + " ," + 
            										 USERTYPE_COL + " ," + 
            										 LOGIN_TIME_COL + 
            										 " FROM " + DB_TABLE + 
            										 " WHERE " + CHANNEL_COL + " = ? AND " + USERTYPE_COL + " = ? "+
            										             " ORDER BY " + LOGIN_TIME_COL + " DESC  "
            										             + " LIMIT 1";
            cursor = db.rawQuery(sql,new String[]{type,userType});
            // 提交事务
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                // 结束事务
                db.endTransaction();
                if (null == cursor) {
                    return userToken;
                }
                cursor.moveToFirst();
                
                if (cursor.getCount() == 0) {
                    return userToken;
                }
                
                UserToken mToken = new UserToken();
                
                mToken.setUser_id(cursor.getString(cursor
                        .getColumnIndex(USERID_COL)));
                mToken.setToken(cursor.getString(cursor
                        .getColumnIndex(TOKEN_COL)));
                mToken.setSecret(cursor.getString(cursor
                        .getColumnIndex(SECRET_COL)));
                mToken.setUserName(cursor.getString(cursor
                        .getColumnIndex(USERNAME_COL)));
                mToken.setUserType(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(USERTYPE_COL))));
                mToken.setChannel(cursor.getString(cursor
                        .getColumnIndex(CHANNEL_COL)));
                mToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
                        .getColumnIndex(LOGIN_TIME_COL))));
                userToken = mToken;
           
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    // 关闭
                    cursor.close();
                }
            }
        }
        return userToken;
    }
	
	
	/**
	 * 查询符合条件的用户列表
	 * @param type 所属微博频道
	 * @param userType 用户类型
	 * @return 用户列表，null：查询结果为空
	 */
	public List<UserToken> getUserList(String type, String userType){
	    // Returns null only when the query itself threw. No matching rows gives an empty list, not
	    // null. The query has no ORDER BY, so rows come in SQLite's order.
	    List<UserToken> mList = new ArrayList<UserToken>();
        // 查询数据库，取得用户数据
        UserToken  userToken = null;
        Cursor cursor = null;

        // 打开数据库事务
        try {
            db.beginTransaction();

            String sql = "SELECT " + USERID_COL + " ," + 
            										 TOKEN_COL + " ," + 
            										 SECRET_COL + " ," + 
            										 USERNAME_COL + " ," + 
            										 CHANNEL_COL + " ," + 
            										 USERTYPE_COL + " ," + 
            										 LOGIN_TIME_COL + 
            										 " FROM " + DB_TABLE + 
            										 " WHERE " + CHANNEL_COL + " = ? AND " + USERTYPE_COL + " = ? ";
            cursor = db.rawQuery(sql,new String[]{type,userType});
            // 提交事务
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                // 结束事务
                db.endTransaction();
                if (null == cursor) {
                    return null;
                }
                cursor.moveToFirst();
                
                // Steps through the cursor by its count. If a row throws while being read or
                // parsed, the loop stops, the error is logged and the tokens read before it are
                // still returned.
                for(int i = 0; i < cursor.getCount(); i++){
                    userToken = new UserToken();
                    
                    userToken.setUser_id(cursor.getString(cursor
                            .getColumnIndex(USERID_COL)));
                    userToken.setToken(cursor.getString(cursor
                            .getColumnIndex(TOKEN_COL)));
                    userToken.setSecret(cursor.getString(cursor
                            .getColumnIndex(SECRET_COL)));
                    userToken.setUserName(cursor.getString(cursor
                            .getColumnIndex(USERNAME_COL)));
                    userToken.setUserType(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(USERTYPE_COL))));
                    userToken.setChannel(cursor.getString(cursor
                            .getColumnIndex(CHANNEL_COL)));
                    userToken.setLoginTime(DB_DATE_FORMATTER.parse(cursor.getString(cursor
                            .getColumnIndex(LOGIN_TIME_COL))));
                    mList.add(userToken);
                    cursor.moveToNext();
                    
                }

           
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (null != cursor) {
                    // 关闭
                    cursor.close();
                }
            }
        }
        return mList;
    }
	
	

	/**
	 * 获取所有登录数据
	 * @return 所有用户令牌封装实体的列表
	 */
	public List<UserToken> getAllUsersRemember() {
		List<UserToken> result = new ArrayList<UserToken>();
		List<UserToken> perso = new ArrayList<UserToken>();
		
		// Concatenates two lists. The first holds local accounts that also have a sync row, newest
		// login first. The second holds accounts whose userType is not PERSONAL, also newest
		// first. A non-PERSONAL account that also has a sync row appears in both parts.
		result = getAllUsersRemember(true);
		perso = getAllUsersRemember(false);
		
		result.addAll(perso);
		return result;
	}
	
	
	/**
	 * 获取所有登录数据
	 * @return {@link UserToken} 所有用户令牌封装实体的列表
	 */
	public List<UserToken> getLoginUser() {
		List<UserToken> result = new ArrayList<UserToken>();
		Cursor c = null;

		try{
			// Reads every login-table row in storage order. Positions 0 to 5 below follow
			// LOGIN_COLS, so reordering that array changes which value lands in which field.
			c = db.query(DB_TABLE_LOGIN, 
					LOGIN_COLS,
					null,
					null, 
					null,
					null,
					null);

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				UserToken userToken = new UserToken();
				userToken.setUser_id(c.getString(0));
				userToken.setToken(c.getString(1));
				userToken.setSecret(c.getString(2)); 
				userToken.setUserName(c.getString(3));
				userToken.setChannel(c.getString(4));

				// A bad loginTime only leaves that token's time unset; the token is still added.
				// The fetch methods instead drop the whole row.
				try{
					userToken.setLoginTime(DB_DATE_FORMATTER.parse(c.getString(5)));
				}
				catch(ParseException pe){
					Log.e(TAG, pe.getMessage(), pe);
				}
				catch(Exception e){
				    Log.e(TAG, e.getMessage(), e);
				}
				// These tokens carry no userType, because the login table does not store one.
				result.add(userToken);
				c.moveToNext();
			}	
			

		}catch (SQLException e) {
			// Only SQLException is handled here, logged at verbose level under the tag "Weibo".
			// Other runtime exceptions reach the caller after the finally block has closed the
			// cursor.
			Log.v("Weibo", CLASSNAME, e);
		}finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * 获取当前登录的用户数据
	 * @param currentChannel 频道
	 * @return 用户
	 */
	public UserToken getCurrentLoginUser(String currentChannel) {
		UserToken user = null ;
		Cursor c = null;
		// insertLoginUser deletes a blog value's rows before inserting, so at most one row per
		// blog value exists here, and the first row is that channel's current login.
		final String selection = USER_BLOG_SYN + " = ? ";

		try{
			c = db.query(DB_TABLE_LOGIN, 
					LOGIN_COLS,
					selection,
					new String[]{currentChannel}, 
					null,
					null,
					null);

			if(null == c){
				return user;
			}
			
			c.moveToFirst();

			if(c.getCount() == 0){
				// No login stored for this channel leaves user null, so the caller gets null
				// rather than an empty token.
				return user;
			}
			
			user = new UserToken();
			user.setUser_id(c.getString(0));
			user.setToken(c.getString(1));
			user.setSecret(c.getString(2)); 
			user.setUserName(c.getString(3));
			user.setChannel(c.getString(4));

			try{
				user.setLoginTime(DB_DATE_FORMATTER.parse(c.getString(5)));
			}
			catch(ParseException pe){
				Log.e(TAG, pe.getMessage(), pe);
			}
			catch(Exception e){
			    Log.e(TAG, e.getMessage(), e);
			}

		}catch (SQLException e) {
			Log.v("Weibo", CLASSNAME, e);
		}finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return user;
	}

	/**
	 * 获取所有数据
	 * @param isPerson 查询本地用户表的数据
	 * @return
	 */
	public List<UserToken> getAllUsersRemember(boolean isPerson) {
		List<UserToken> result = new ArrayList<UserToken>();
		Cursor c = null;

		try{
			if(isPerson){
			    // tab_user_loc.* returns that table's columns in creation order, which matches
			    // COLS, so the positional reads below work for both branches. Only rows with a
			    // matching tab_user_syn userId are returned, newest login first.
			    String sql = "select tab_user_loc.* from tab_user_loc inner join tab_user_syn on tab_user_syn.userId = tab_user_loc.userId order by loginTime desc";
			    c = db.rawQuery(sql, null);
			}
			else{
				// Takes every tab_user_loc account whose userType text is not "1". A NULL userType
				// makes the != test NULL, so such rows are excluded.
				final String selection = USERTYPE_COL + " != ? ";
				c = db.query(DB_TABLE, 
						COLS,
						selection,
						new String[]{String.valueOf(PERSONAL)}, 
						null,
						null,
						LOGIN_TIME_COL + " DESC ");
			}

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				UserToken userToken = new UserToken();
				userToken.setUser_id(c.getString(0));
				userToken.setToken(c.getString(1));
				userToken.setSecret(c.getString(2));
				userToken.setUserName(c.getString(3));
				// Position 4 is the userIcon BLOB. This method is the only place in the class
				// where the icon is read back into a token.
				userToken.setIcon(c.getBlob(4));
				userToken.setChannel(c.getString(5));
				try{
					userToken.setLoginTime(DB_DATE_FORMATTER.parse(c.getString(6)));
				}
				catch(ParseException pe){
					Log.e(TAG, pe.getMessage(), pe);
				}
				catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
				// Unlike the login time, this parse sits outside the inner try. A null or
				// non-numeric userType throws NumberFormatException, which the SQLException
				// handler below does not catch.
				userToken.setUserType(Integer.parseInt(c.getString(7)));
				result.add(userToken);
				c.moveToNext();
			}

		}catch (SQLException e) {
			Log.v("Weibo", CLASSNAME, e);
		}finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}
	
	/**
	 * 获取所有设置同步的微博用户
	 * @return 
	 */
	public List<UserToken> getSynList(String currentWeibo) {
		// Returns every sync row whose blog differs from currentWeibo. Rows with a NULL blog make
		// the != comparison NULL and are left out.
		final String selection = USER_BLOG_SYN + " != ? ";
		
		List<UserToken> result = new ArrayList<UserToken>();
		Cursor c = null;
		try{

		    c = db.query(DB_TABLE_SYN, 
		                       COLS_SYN,
		                       selection,
		                       new String[]{currentWeibo}, 
		                       null,
		                       null,
		                       null);

			int numRows = c.getCount();
			
			c.moveToFirst();
			
			for (int i = 0; i < numRows; ++i) {
				UserToken userToken = new UserToken();
				userToken.setUser_id(c.getString(0));
				userToken.setToken(c.getString(1));
				userToken.setSecret(c.getString(2));
				userToken.setUserName(c.getString(3));
				// Position 4 is the blog column, exposed as the token's channel, because insertSyn
				// stores the channel in that column.
				userToken.setChannel(c.getString(4));
				result.add(userToken);
				c.moveToNext();

			}

		}catch (SQLException e) {
			Log.v("Weibo", CLASSNAME, e);
		}finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}
  
	/**
	 * 插入同步微博用户
	 * @param userTokenWrapper 同步微博用户封装类实体
	 */
	public void insertSyn(UserToken userTokenWrapper) {
		ContentValues value = new ContentValues();
		value.put(USERID_COL, userTokenWrapper.getUser_id());
		value.put(TOKEN_COL, userTokenWrapper.getToken());
		value.put(SECRET_COL, userTokenWrapper.getSecret());
		value.put(USERNAME_COL, userTokenWrapper.getUserName());
		value.put(USER_BLOG_SYN, userTokenWrapper.getChannel());

		// tab_user_syn has no login time. A second insert with the same userId breaks the primary
		// key; SQLiteDatabase.insert then logs and returns -1, and this method discards that
		// result.
		db.insert(DB_TABLE_SYN, null, value);
	}
	
	/**
	 * 插入登录用户
	 * @param userTokenWrapper 主微博登录用户封装类实体
	 */
	public void insertLoginUser(UserToken userTokenWrapper) {
		ContentValues value = new ContentValues();
		final String selection = USER_BLOG_SYN + " = ? ";
		
		// Removing the channel's existing login first keeps one login per blog value, which
		// getCurrentLoginUser relies on. A userId already stored under another blog value still
		// makes the insert fail on the primary key.
		db.delete(DB_TABLE_LOGIN, selection, new String[]{userTokenWrapper.getChannel()});
		
		value.put(USERID_COL, userTokenWrapper.getUser_id());
		value.put(TOKEN_COL, userTokenWrapper.getToken());
		value.put(SECRET_COL, userTokenWrapper.getSecret());
		value.put(USERNAME_COL, userTokenWrapper.getUserName());
		value.put(USER_BLOG_SYN, userTokenWrapper.getChannel());
		// DateFormat.format accepts a Number as epoch milliseconds. The row is therefore stamped
		// with the current time, not the token's own loginTime.
		value.put(LOGIN_TIME_COL, DB_DATE_FORMATTER.format(System.currentTimeMillis()));

		db.insert(DB_TABLE_LOGIN, null, value);
	}
	
	/**
	 * 获取同步微博的名字
	 */
	public String getSynWeiboName(String user_id) {
		final String selection = USERID_COL + " = ? ";
		String userName = null;
		Cursor cursor = null;
		
		try {
			db.beginTransaction();
			// Looks up tab_user_loc, not the sync table, by userId. It returns that row's
			// userName, or null when the row is missing, the name is null or the query throws.
			cursor = db.query(DB_TABLE, COLS, selection, new String[]{user_id}, null, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.endTransaction();
				
			try {
				if (null == cursor) {
					return userName;
				}
	
				cursor.moveToFirst();
				if(cursor.getCount() == 0){
					return userName;
				}
				
				userName = cursor.getString(cursor.getColumnIndex(USERNAME_COL));
						
					
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}

		return userName;
	}
	
	/**
	 * 导入同步微博
	 * @param mList
	 */
	public List<UserToken> putSynWeiboList(List<UserToken> mList){
		List<UserToken> noUserOfList = new ArrayList<UserToken>();
		List<UserToken> okList = new ArrayList<UserToken>();
		
		for(int i = 0; i < mList.size(); i++){
			// Each requested account is resolved through the login table. Found accounts are kept
			// as the login-table version, so the sync row gets the login row's token, secret and
			// blog rather than the caller's values.
			UserToken userToken = fetchUserOfLogins(mList.get(i).getUser_id());
			
			if(userToken != null){
				okList.add(userToken);
			}
			else{
				noUserOfList.add(mList.get(i));
			}
			
		}
		
		// The sync table is emptied even when no account was found. So a list with no logged-in
		// accounts leaves the sync table empty.
		clearSynWeiboData();
		for(UserToken userToken : okList){
			insertSyn(userToken);
		}
		// Returns the accounts that had no login row and so were not synced. For input [A, B]
		// where only B has a login row, the sync table ends up holding only B and [A] is returned.
		return noUserOfList;
	}

	/**
	 * 清空同步数据
	 */
	public void clearSynWeiboData() {
		db.execSQL("DELETE FROM " + DB_TABLE_SYN);
	}
	
	/**
	 * 插入用户授权信息
	 * @param userTokenWrapper 用户令牌封装类实体
	 * @return
	 */
	public long insert(UserToken userTokenWrapper) {
		ContentValues value = new ContentValues();
		value.put(USERID_COL, userTokenWrapper.getUser_id());
		value.put(TOKEN_COL, userTokenWrapper.getToken());
		value.put(SECRET_COL, userTokenWrapper.getSecret());
		value.put(USERNAME_COL, userTokenWrapper.getUserName());
		value.put("userIcon", userTokenWrapper.getIcon());
		value.put(CHANNEL_COL, userTokenWrapper.getChannel());
		// loginTime must be set on the token, because the column is NOT NULL and the value is
		// formatted with DB_DATE_FORMATTER. The int userType is stored in its text form under the
		// column's text affinity, matching the String.valueOf lookups in checkTake.
		value.put(LOGIN_TIME_COL, DB_DATE_FORMATTER.format(userTokenWrapper.getLoginTime()));
		value.put(USERTYPE_COL, userTokenWrapper.getUserType());

		// Returns the new rowid, or -1 when the insert fails, for example when the userId already
		// exists in tab_user_loc.
		return db.insert(DB_TABLE, null, value);
	}
	
	/**
     * 插入特别关注用户
     * @param userTokenWrapper 用户令牌封装类实体
     * @return
     */
    public long insertSpecialFriends(UserToken userTokenWrapper) {
        ContentValues value = new ContentValues();
        value.put(USERID_COL, userTokenWrapper.getUser_id());
        value.put(TOKEN_COL, userTokenWrapper.getToken());
        value.put(SECRET_COL, userTokenWrapper.getSecret());
        value.put(USERNAME_COL, userTokenWrapper.getUserName());
        value.put("userIcon", userTokenWrapper.getIcon());
        value.put(CHANNEL_COL, userTokenWrapper.getChannel());
        value.put(LOGIN_TIME_COL, DB_DATE_FORMATTER.format(userTokenWrapper.getLoginTime()));
        value.put(USERTYPE_COL, userTokenWrapper.getUserType());

        // Writes the same eight columns as insert, but into tab_user_friends; extra1 to extra3
        // stay NULL.
        return db.insert(DB_TABLE_FRIENDS, null, value);
    }
	
	/**
	 * 添加登录数据
	 * @param userTokens 所有用户令牌封装类实体
	 */
	public int putUserTokens(List<UserToken> userTokens) {

		int resultCount = 0;
		// A null or empty list returns 0 without touching the database.
		if (null == userTokens || userTokens.size() == 0) {
			return 0;
		}

		try {
			db.beginTransaction();
			// Tokens are inserted from last to first. When two share a userId, the later one in
			// the list is stored and the earlier one fails: for [A(id x), B(id x)], B goes in, A
			// returns -1, and the count is 1.
			for (int index = userTokens.size() - 1; index >= 0; index--) {
				UserToken uToken = userTokens.get(index);

				final long id = insert(uToken);

				if (-1 != id) {
					resultCount++;
				}
				
			}
			// A failed single insert does not undo the batch. Only an exception escaping the loop
			// skips this call, and endTransaction then rolls back every insert made so far.
			db.setTransactionSuccessful();//提交事务
		} finally {
			db.endTransaction();
		}

		return resultCount;
	}

	/**
	 * 根据用户ID删除数据
	 * @param id 用户ID
	 */
	public void delete(String id) {
		// Removes the account from the local and login tables only; its tab_user_syn and
		// tab_user_friends rows stay.
		db.delete(DB_TABLE, USERID_COL + " = ? ", new String[]{id});
		db.delete(DB_TABLE_LOGIN, USERID_COL + " = ? ", new String[]{id});
	}
	
	/**
     * 根据特别关注用户ID删除数据
     * @param id 用户ID
     */
    public void deleteFriends(String id) {
        db.delete(DB_TABLE_FRIENDS, USERID_COL + " = ? ", new String[]{id});
    }

	/**
	 * 构造函数
	 * @param context 应用程序上下文
	 */
	public UserTokenTable(Context context) {
		super();

		// The helper is static and built once, from the first context passed in. Later instances
		// reuse it, and their own context is not used to open the database.
		if (dbOpenHelper == null)
			dbOpenHelper = new UserTokenHelper(context);

		establishDb();
	}

	/**
	 * 建立连接
	 */
	private void establishDb() {
		// SQLiteOpenHelper hands back its cached database while that is open, so instances built
		// on the shared helper hold the same connection. Each instance takes its own reference to
		// it, which cleanup gives back. This runs only from the constructor.
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
			db.acquireReference();
		}
	}

	/**
	 * 关闭数据库连接
	 */
	public void cleanup() {
		if (db != null) {
			// This gives back only this instance's reference; other instances keep the shared
			// connection. This instance is not reopened afterwards; a new UserTokenTable is needed.
			db.close();
			db = null;
		}
	}

}
