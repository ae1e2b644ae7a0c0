/*
 * Keeps one process-wide wrapper around a SQLite database with two tables: userinfo, one profile
 * row per user _id, and tab_user_atme, user rows tagged with an owerid and a channel. getInstance
 * builds the wrapper once, and its helper opens the database file on the first getReadableDatabase
 * or getWritableDatabase call. userinfo is filled from the app's User by createUserInfo and edited
 * by updateUser. tab_user_atme is filled from bravelio.User objects through putUsers, insertUser
 * and makeUserValues, and read back as User objects through UserInfoTable.parseCursor. Both tables
 * declare their _id key "on conflict replace", so inserting an existing _id replaces the old row
 * instead of failing.
 */
package cn.elvalia.weiboc.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.elvalia.weiboc.data.User;

import java.util.ArrayList;
import java.util.List;

public class UserInfoDatabase {
    private static final String TAG = "DatabaseHelper";

    private static UserInfoDatabase instance = null;

    private UserInfoDatabaseHelper uiOpenHelper = null;
    private Context uiContext = null;

    private static final String DATABASE_NAME = "userinfo_db";
    private static final int DATABASE_VERSION = 6;

    private static class UserInfoDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Whatever name, factory and version are passed, the superclass receives DATABASE_NAME, no
         * cursor factory and DATABASE_VERSION.
         */
        public UserInfoDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public UserInfoDatabaseHelper(Context context) {
            this(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. The tab_user_atme statement
            // must match the one in onUpgrade, or fresh installs and upgraded installs end up with
            // different schemas.
            db.execSQL("create table userinfo (_id text primary key on conflict replace, name text not null, screen_name text, location text, description text, profile_image_url text, url text, protected boolean, followers_count integer, friends_count integer, favourites_count integer, statuses_count integer, last_status text, created_at date, following boolean )");
            db.execSQL("create table tab_user_atme (_id text primary key on conflict replace, owerid text not null, name text not null, screen_name text, profile_image_url text, channel text, following text, expand1 text, expand2 text, expand3 text )");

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
         * Called when the stored schema version is below DATABASE_VERSION (6). Every cached
         * tab_user_atme row is discarded and the table is recreated empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the at-me table is rebuilt; userinfo is kept across upgrades
            db.execSQL("DROP TABLE IF EXISTS tab_user_atme");
            db.execSQL("create table tab_user_atme (_id text primary key on conflict replace, owerid text not null, name text not null, screen_name text, profile_image_url text, channel text, following text, expand1 text, expand2 text, expand3 text )");
        }
    }

    private UserInfoDatabase(Context context) {

        uiContext = context;
        uiOpenHelper = new UserInfoDatabaseHelper(uiContext);
    }

    /**
     * Being synchronized means concurrent first calls create only one instance. The context from
     * the first call is kept, and contexts passed on later calls are ignored.
     */
    public static synchronized UserInfoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoDatabase(context);
        }
        return instance;
    }

    /**
     * Clears the static reference after closing the helper, so the next getInstance builds a new
     * wrapper and helper.
     */
    public void close() {
        if (instance != null) {
            uiOpenHelper.close();
            instance = null;
        }
    }

    /**
     * Returns true when any userinfo row has this _id. String.valueOf turns a null userId into the
     * text "null", which is then matched literally.
     */
    public boolean existsUser(String userId) {
        SQLiteDatabase Db = uiOpenHelper.getReadableDatabase();

        boolean result = false;

        Cursor cursor = Db.query("userinfo", new String[]{"_id"},
                "_id=?", new String[]{String.valueOf(userId)}, null, null, null);


        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        cursor.close();

        return result;
    }

    /**
     * The caller owns the returned cursor and must close it. Since _id is the primary key, the
     * cursor holds at most one row and has not been moved to it yet.
     */
    public Cursor getUserInfoById(String userId) {
        SQLiteDatabase Db = uiOpenHelper.getReadableDatabase();

        Cursor cursor = Db.query("userinfo", UserInfoTable.TABLE_COLUMNS,
                "_id = ?", new String[]{String.valueOf(userId)}, null,
                null, null);

        return cursor;
    }

    /**
     * Returns the new row id, or -1 if the insert failed. Because _id replaces on conflict,
     * calling this again for the same user overwrites the whole row, and created_at, which is
     * never written here, stays null.
     */
    public long createUserInfo(User user) {
        SQLiteDatabase mDb = uiOpenHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();

        initialValues.put("_id", user.id);
        initialValues.put("name", user.name);
        initialValues.put("screen_name", user.screenName);
        initialValues.put("location", user.location);
        initialValues.put("description", user.description);
        initialValues.put("profile_image_url", user.profileImageUrl);
        initialValues.put("url", user.url);
        initialValues.put("protected", user.isProtected);
        initialValues.put("followers_count", user.followersCount);
        initialValues.put("last_status", user.lastStatus);
        initialValues.put("friends_count", user.friendsCount);
        initialValues.put("favourites_count", user.favoritesCount);
        initialValues.put("statuses_count", user.statusesCount);
        initialValues.put("following", user.isFollowing);

        long rowId = mDb.insert("userinfo", null, initialValues);

        return rowId;
    }

    /**
     * Only updates: returns false and inserts nothing when no userinfo row has this uid.
     */
    public boolean updateUser(String uid, ContentValues args) {
        SQLiteDatabase db = uiOpenHelper.getWritableDatabase();
        return db.update("userinfo", args, "_id=?", new String[]{String.valueOf(uid)}) > 0;
    }

    public void delete(String id) {
        SQLiteDatabase db = uiOpenHelper.getWritableDatabase();
        db.delete("userinfo", "_id = ? ", new String[]{id});
    }

    public void deleteAtMe(String id) {
        SQLiteDatabase db = uiOpenHelper.getWritableDatabase();
        db.delete("tab_user_atme", "_id = ? ", new String[]{id});
    }

    /**
     * Returns how many inserts succeeded. A null or empty list returns 0 without opening the
     * database. The list is walked from the last element to the first, so for three users the
     * insert order is index 2, then 1, then 0.
     */
    public long putUsers(List<bravelio.User> lUsers, String owner, String channel) {
        int i;
        long importedCount = 0;
        if (lUsers == null || lUsers.size() == 0) {
            return importedCount;
        }
        SQLiteDatabase db = uiOpenHelper.getWritableDatabase();
        try {
            // All inserts share one transaction because insertUser uses the same helper's
            // database. An exception skips setTransactionSuccessful, so every insert is rolled
            // back. A single insert returning -1 does not abort the batch.
            db.beginTransaction();
            for (i = lUsers.size() - 1; i >= 0; i--) {
                bravelio.User user = lUsers.get(i);
                long id = insertUser(user, owner, channel);
                if (-1 != id) {
                    importedCount++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return importedCount;
    }

    /**
     * Can run alone or inside the putUsers transaction. A row whose _id already exists replaces
     * the old one, whatever its owner or channel.
     */
    public long insertUser(bravelio.User user, String owner, String channel) {
        SQLiteDatabase Db = uiOpenHelper.getWritableDatabase();
        ContentValues initialValues = makeUserValues(user, owner, channel);
        long id = Db.insert("tab_user_atme", null, initialValues);
        return id;
    }


    /**
     * True when a row matches both _id and channel. With _id replacing on conflict, each user id
     * has at most one row, and so at most one channel at a time.
     */
    public boolean isExists(String userId, String owner, String channel) {
        SQLiteDatabase Db = uiOpenHelper.getReadableDatabase();

        boolean result = false;

        Cursor cursor = Db.query("tab_user_atme", UserInfoTable.TABLE_ATME_COLUMNS,
                "_id = ? AND channel = ? ", new String[]{userId, channel}, null, null, null);


        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Every row is stored with following = 1 and empty strings in the three expand columns.
     */
    private ContentValues makeUserValues(bravelio.User user, String owner, String channel) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", user.getId());
        initialValues.put("owerid", owner);
        initialValues.put("name", user.getName());
        initialValues.put("screen_name", user.getScreenName());
        initialValues.put("profile_image_url", user.getProfileImageUrl());
        initialValues.put("channel", channel);
        initialValues.put("following", 1);
        initialValues.put("expand1", "");
        initialValues.put("expand2", "");
        initialValues.put("expand3", "");
        return initialValues;
    }

    /**
     * Counts the matching rows through the cursor's getCount. If the query throws, the exception
     * is logged and 0 is returned.
     */
    public long getMyFollowingCount(String owerId, String channel) {
        Cursor cursor = null;
        long count = 0;
        SQLiteDatabase Db = null;
        try {
            Db = uiOpenHelper.getReadableDatabase();
            // the close below gives back this reference, not the helper's shared database
            Db.acquireReference();
            cursor = Db.query("tab_user_atme", UserInfoTable.TABLE_ATME_COLUMNS, "owerid = ? AND channel = ? ", new String[]{owerId, channel}, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
            if (Db != null) {
                Db.close();
            }
        }
        return count;
    }

    /**
     * An empty result makes moveToFirst return false and the loop run zero times, giving an empty
     * list. If parsing throws partway through, the users parsed so far are returned.
     */
    public List<User> getMyFollowingUsers(String owerId, String channel) {
        List<User> lUsers = new ArrayList<User>();
        Cursor cursor = null;
        SQLiteDatabase Db = null;
        try {
            Db = uiOpenHelper.getReadableDatabase();
            // the close below gives back this reference, not the helper's shared database
            Db.acquireReference();
            cursor = Db.query("tab_user_atme", UserInfoTable.TABLE_ATME_COLUMNS, "owerid = ? AND channel = ? ", new String[]{owerId, channel}, null, null, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                User u = UserInfoTable.parseCursor(cursor);
                lUsers.add(u);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
            if (Db != null) {
                Db.close();
            }
        }
        return lUsers;
    }
}
