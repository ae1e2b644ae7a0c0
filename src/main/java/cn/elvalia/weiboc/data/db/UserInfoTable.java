/*
 * Holds the two column projections of the user info tables and turns a cursor row into a User.
 */
package cn.elvalia.weiboc.data.db;

import android.database.Cursor;

import cn.elvalia.weiboc.data.User;

/**
 * Columns of the "userinfo" and "tab_user_atme" tables in userinfo_db (see UserInfoDatabase).
 */
public class UserInfoTable {

    public static final String[] TABLE_COLUMNS = new String[] { "_id", "name", "screen_name",
            "location", "description", "profile_image_url", "url", "protected",
            "followers_count", "friends_count", "favourites_count", "statuses_count",
            "last_status", "created_at", "following" };

    /**
     * Projection for the second table, which stores the owner, channel and following state next to
     * the user fields; nothing here reads the "expand" columns.
     */
    public static final String[] TABLE_ATME_COLUMNS = new String[] { "_id", "owerid", "name",
            "screen_name", "profile_image_url", "channel", "following", "expand1", "expand2",
            "expand3" };

    /**
     * Reads the current row. Only the columns both projections share are read: _id, name,
     * screen_name, profile_image_url and following.
     */
    public static User parseCursor(Cursor c) {
        // The cursor must already sit on a row. Fields outside the five shared columns keep their
        // User defaults, such as zero counts and a null location.
        User user = new User();
        user.id = c.getString(c.getColumnIndex("_id"));
        user.name = c.getString(c.getColumnIndex("name"));
        user.screenName = c.getString(c.getColumnIndex("screen_name"));
        user.profileImageUrl = c.getString(c.getColumnIndex("profile_image_url"));
        // following is stored as an integer, and any non-zero value means true.
        user.isFollowing = c.getInt(c.getColumnIndex("following")) != 0;
        return user;
    }
}
