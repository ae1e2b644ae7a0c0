/*
 * Keeps the cached follower and following lists of each account in its own SQLite file,
 * follower_db, through a single shared instance from getInstance. syncFollowers replaces a whole
 * list for one owner and direction inside a transaction, and fetchAllFollowers reads it back as
 * User objects. Paging state travels through the FriendsCursor singleton: createFollower copies
 * its current next and previous cursors into every row, and fetchAllFollowers restores them from
 * the first row it reads. The owner column is spelled "onwer_id" in the schema and in every query,
 * so all of them must change together.
 */
package cn.elvalia.weiboc.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.elvalia.weiboc.data.FriendsCursor;

import java.util.ArrayList;
import java.util.List;

import bravelio.User;

public class FollowerDatabase {
    
    /**
     * close sets this back to null, so the next getInstance call builds a new object and helper.
     */
    private static FollowerDatabase instance = null;

    private static final String TAG = "DatabaseHelper";
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "follower_db";
    private Context mContext = null;
    private FollowerOpenHelper fOpenHelper = null;

    @SuppressWarnings("unused")
    private static class FollowerOpenHelper extends SQLiteOpenHelper {

        public FollowerOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        public FollowerOpenHelper(Context context) {
            this(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The key (_id, onwer_id, following) lets the same user appear once in an owner's
            // follower list and once in the following list. A repeated key makes insert fail and
            // return -1 instead of adding a row.
            db.execSQL("create table followers (_id text not null, name text not null, "
                    + "screen_name text, location text, description text, "
                    + "profile_image_url text, url text, protected boolean, "
                    + "followers_count integer, friends_count integer, " + "favourites_count integer,"
                    + " statuses_count integer, last_status text," + " created_at date, "
                    + "following boolean, " + "onwer_id text, " + "next_cursor text," 
                    + " previous_cursor text," 
                    + " PRIMARY KEY (_id,onwer_id,following))");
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
         * Any version change drops the table and recreates it empty, so every cached list is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
                int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS followers");
            onCreate(db);
        }
    }
    
    private FollowerDatabase(Context context) {
        mContext = context;
        fOpenHelper = new FollowerOpenHelper(context);
    }
    
    /**
     * synchronized so that concurrent first calls create only one instance; the context passed in
     * the first call is kept for the life of that instance.
     */
    public static synchronized FollowerDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new FollowerDatabase(context);
        }
        return instance;
    }
    
    /**
     * Closes the helper and clears the singleton so that the next getInstance call opens the
     * database again.
     */
    public void close() {
        if(instance != null) {
            fOpenHelper.close();
            instance = null;
        }
    }
    
    /**
     * is_followers is matched literally against the stored boolean, which SQLite keeps as 0 or 1.
     * Pass 0 for rows saved as false and 1 for rows saved as true; for example, rows saved with
     * is_followers 2 are stored as true but are not found with 2.
     */
    public List<User> fetchAllFollowers(String ownerId, int is_followers) {
        SQLiteDatabase mDb = fOpenHelper.getReadableDatabase();
        List<User> followers = new ArrayList<User>();
        Cursor c = mDb.query("followers", FollowTable.TABLE_COLUMNS,
                "onwer_id = ? AND following = ?", new String[]{ownerId,is_followers+""}, null, null, null);
        // An empty result returns an empty list and leaves FriendsCursor unchanged.
        if (c.getCount() == 0) {
            c.close();
            return followers;
        }

        // the paging cursors are taken from the first row
        boolean first = true;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // User.MyParseUser builds the user from the cursor's current row.
            User f = User.MyParseUser(c);
            followers.add(f);
            if(first) {
                FriendsCursor.getInstance().setNext_cursor(f.getNext_cursor());
                FriendsCursor.getInstance().setPrevious_cursor(f.getPrevious_cursor());
                first = false;
            }
            c.moveToNext();
        }
        c.close();
        return followers;
    }
    
    /**
     * Returns the new row id, or -1 if the insert fails, for example on a duplicate key. Any
     * non-zero is_followers is stored as following = true. A missing avatar is stored as an empty
     * string. The paging cursors are read from FriendsCursor at call time, so they must be set
     * before a sync to be saved with the rows.
     */
    public long createFollower(User follower, String ownerId, int is_followers) {
        SQLiteDatabase mDb = fOpenHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", follower.getId());
        initialValues.put("created_at", follower.getCreatedAt().toString());
        initialValues.put("description", follower.getDescription());
        initialValues.put("favourites_count", follower.getFavouritesCount());
        initialValues.put("followers_count", follower.getFollowersCount());
        if(is_followers == 0) {
            initialValues.put("following", false);
        } else {
            initialValues.put("following", true);
        }
        if(follower.getProfileImageURL() == null) {
            initialValues.put("profile_image_url", "");
        } else {
            initialValues.put("profile_image_url", follower.getProfileImageURL().toString());
        }
        initialValues.put("screen_name", follower.getScreenName());
        initialValues.put("onwer_id", ownerId);
        initialValues.put("friends_count", follower.getFriendsCount());
        initialValues.put("last_status", follower.getStatusText());
        initialValues.put("location", follower.getLocation());
        initialValues.put("name", follower.getName());
        initialValues.put("next_cursor", FriendsCursor.getInstance().getNext_cursor());
        initialValues.put("previous_cursor", FriendsCursor.getInstance().getPrevious_cursor());

        long rowId = mDb.insert("followers", null, initialValues);
        return rowId;
    }
    
    /**
     * Returns true only if at least one row matched and was removed.
     */
    public boolean deleteAllFollowers(String ownerId,int is_followers) {
        SQLiteDatabase mDb = fOpenHelper.getWritableDatabase();
        int deleted = mDb.delete("followers", "onwer_id = ? AND following = ?", new String[]{ownerId,is_followers+""});
        return deleted > 0;
    }
    
    /**
     * The delete and every insert run on the database object returned by the same helper, so they
     * all join this transaction. If anything throws before setTransactionSuccessful,
     * endTransaction rolls back and the old list survives. An insert that fails returns -1 rather
     * than throwing, so that row is simply missing and the rest of the sync still commits.
     */
    public void syncFollowers(List<User> followers,String ownerId,int is_followers) { 
        SQLiteDatabase mDb = fOpenHelper.getWritableDatabase();
        try {
            mDb.beginTransaction();
            // delete old followers data first.
            deleteAllFollowers(ownerId,is_followers);
            // now insert data one by one.
            for (User follower : followers) {
                createFollower(follower, ownerId, is_followers);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
    
}
