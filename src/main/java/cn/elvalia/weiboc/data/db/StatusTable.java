/*
 * Defines the SQLite schema for cached statuses as column-name constants, a CREATE TABLE statement
 * and a projection array, and rebuilds a Tweet from one cursor row. Rows are keyed by status id,
 * owner and status type together, so one status can be stored once per owner for each list type.
 * parseCursor looks every column up by name, so any query whose result it reads must project all
 * of those columns, which TABLE_COLUMNS does.
 */
package cn.elvalia.weiboc.data.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.util.Utils;

/**
 * Implementing BaseColumns supplies _ID ("_id"), which holds the status id and is the first part
 * of the primary key.
 */
public final class StatusTable implements BaseColumns {

    public static final String TAG = "StatusTable";

    /**
     * Table name
     */
    public static final String TABLE_NAME = "status";
    /**
     * owner id
     */
    public static final String FIELD_OWNER_ID = "owner";
    /**
     * User id.
     */
    public static final String FIELD_USER_ID = "uid";
    /**
     * User name.
     */
    public static final String FIELD_USER_NAME = "name";
    /**
     * User screen name.
     */
    public static final String FIELD_USER_SCREEN_NAME = "screen_name";
    /**
     * Status.
     */
    public static final String FIELD_TEXT = "text";
    /**
     * Profile image url.
     */
    public static final String FIELD_PROFILE_IMAGE_URL = "profile_image_url";
    /**
     * Unread
     */
    public static final String FIELD_IS_UNREAD = "is_unread";
    /**
     * Time of creation.
     */
    public static final String FIELD_CREATED_AT = "created_at";

    /**
     * Favorited.
     */
    public static final String FIELD_FAVORITED = "favorited";
    /**
     * in reply to status id.
     */
    public static final String FIELD_IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";

    public static final String FIELD_CURSOR_ID = "cursor_id";
    /**
     * in reply to user id.
     */
    public static final String FIELD_IN_REPLY_TO_USER_ID = "in_reply_to_user_id";

    /**
     * in reply to user screen name.
     */
    public static final String FIELD_IN_REPLY_TO_SCREEN_NAME = "in_reply_to_screen_name";
    public static final String FIELD_TRUNCATED = "truncated";

    public static final String FIELD_RETWEET_TEXT = "retweet_text";
    public static final String FIELD_COMMENTS_COUNT = "comments_count";
    public static final String FIELD_RETWEET_COUNT = "retweet_count";


    public static final String FIELD_PIC_THUMB = "pic_thumbnail";
    public static final String FIELD_PIC_MID = "pic_middle";
    public static final String FIELD_PIC_ORIG = "pic_original";
    public static final String FIELD_LONGTITUE = "longtitue";
    public static final String FIELD_LATITUE = "latitue";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_VIP = "vip";
    public static final String FIELD_STATUS_TYPE = "status_type";
    /**
     * Values stored in status_type. Because status_type is part of the primary key, one status
     * cached as both TYPE_HOME and TYPE_MENTION for the same owner takes two rows.
     */
    public static final int TYPE_HOME = 1;
    public static final int TYPE_MENTION = 2;
    public static final int TYPE_USER = 3;
    public static final int TYPE_FAVORITE = 4;
    public static final int TYPE_BROWSE = 5;
    public static final int TYPE_COMMENT = 6;
    public static final int TYPE_DM = 7;
    public static final int TYPE_FORWORD = 9;

    public static final int MAX_ROW_NUM = 20;

    /**
     * Every "not null" column must be given a value on insert or SQLite rejects the row. The
     * counts are declared as text and are read back as strings. created_at is written as text that
     * Utils.parseDateTimeFromSqlite can parse. The composite key means an insert is only a
     * duplicate when _id, owner and status_type all match.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + _ID + " text not null,"
            + FIELD_STATUS_TYPE + " text not null, "
            + FIELD_OWNER_ID + " text not null, "
            + FIELD_USER_ID + " text not null, "
            + FIELD_USER_SCREEN_NAME + " text not null, "
            + FIELD_USER_NAME + " text, "
            + FIELD_VIP + " int, "
            + FIELD_TEXT + " text not null, "
            + FIELD_PROFILE_IMAGE_URL + " text not null, "
            + FIELD_IS_UNREAD + " boolean not null, "
            + FIELD_CREATED_AT + " date not null, "
            + FIELD_FAVORITED + " text, "
            + FIELD_IN_REPLY_TO_STATUS_ID + " text, "
            + FIELD_IN_REPLY_TO_USER_ID + " text, "
            + FIELD_IN_REPLY_TO_SCREEN_NAME + " text, "
            + FIELD_LATITUE + " double, "
            + FIELD_LONGTITUE + " double, "

            + FIELD_PIC_THUMB + " text, "
            + FIELD_PIC_MID + " text, "
            + FIELD_PIC_ORIG + " text, "


            + FIELD_SOURCE + " text not null, "
            + FIELD_TRUNCATED + " boolean ,"
            + FIELD_CURSOR_ID + " text ,"
            + FIELD_RETWEET_TEXT + " text ,"
            + FIELD_COMMENTS_COUNT + " text ,"
            + FIELD_RETWEET_COUNT + " text ,"
            + "PRIMARY KEY ("
            + _ID + "," + FIELD_OWNER_ID + "," + FIELD_STATUS_TYPE + ")"
            + ")";

    /**
     * Projection for queries whose rows go to parseCursor. It holds every column that method
     * reads, plus is_unread, which parseCursor does not read.
     */
    public static final String[] TABLE_COLUMNS = new String[]{_ID, FIELD_USER_NAME, FIELD_USER_SCREEN_NAME,
            FIELD_TEXT, FIELD_PROFILE_IMAGE_URL, FIELD_IS_UNREAD, FIELD_CREATED_AT, FIELD_FAVORITED,
            FIELD_IN_REPLY_TO_STATUS_ID, FIELD_IN_REPLY_TO_USER_ID, FIELD_IN_REPLY_TO_SCREEN_NAME,
            FIELD_TRUNCATED, FIELD_PIC_THUMB, FIELD_PIC_MID, FIELD_PIC_ORIG, FIELD_LONGTITUE, FIELD_LATITUE,
            FIELD_SOURCE, FIELD_USER_ID, FIELD_STATUS_TYPE, FIELD_OWNER_ID, FIELD_CURSOR_ID, FIELD_RETWEET_TEXT, FIELD_COMMENTS_COUNT, FIELD_RETWEET_COUNT, FIELD_VIP};

    /**
     * Parse the Cursor at current position.
     *
     * @param cursor The Cursor to be parsed
     * @return The parsed Tweet, or null if the cursor is null or empty
     */
    public static Tweet parseCursor(Cursor cursor) {
        // Callers get null rather than an exception for a null cursor or an empty result, and a
        // warning is logged.
        Tweet msg = null;
        if (cursor == null || cursor.getCount() == 0) {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
            return msg;
        }
        // Position -1 means a fresh cursor that has not been moved yet, so it is moved to row 0.
        // Any other position is left alone, so a caller can walk the rows with moveToNext and call
        // this once per row. A fresh cursor with 3 rows gives row 0, and one already moved to row
        // 2 gives row 2.
        if (-1 == cursor.getPosition()) {
            cursor.moveToFirst();
        }
        msg = new Tweet();
        msg.id = cursor.getString(cursor.getColumnIndex(_ID));
        // The stored created_at string is turned back into a date by Utils; the other text columns
        // are copied as they are.
        msg.createdAt = Utils.parseDateTimeFromSqlite(cursor.getString(cursor.getColumnIndex(FIELD_CREATED_AT)));
        msg.favorited = cursor.getString(cursor.getColumnIndex(FIELD_FAVORITED));
        msg.screenName = cursor.getString(cursor.getColumnIndex(FIELD_USER_SCREEN_NAME));
        msg.name = cursor.getString(cursor.getColumnIndex(FIELD_USER_NAME));
        msg.userId = cursor.getString(cursor.getColumnIndex(FIELD_USER_ID));
        msg.text = cursor.getString(cursor.getColumnIndex(FIELD_TEXT));
        msg.source = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_SOURCE));
        msg.profileImageUrl = cursor.getString(cursor.getColumnIndex(FIELD_PROFILE_IMAGE_URL));
        msg.inReplyToScreenName = (cursor.getString(cursor.getColumnIndex(FIELD_IN_REPLY_TO_SCREEN_NAME)));
        msg.inReplyToStatusId = cursor.getString(cursor.getColumnIndex(FIELD_IN_REPLY_TO_STATUS_ID));
        msg.inReplyToUserId = cursor.getString(cursor.getColumnIndex(FIELD_IN_REPLY_TO_USER_ID));
        msg.truncated = cursor.getString(cursor.getColumnIndex(FIELD_TRUNCATED));
        msg.thumbnail_pic = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_PIC_THUMB));
        msg.bmiddle_pic = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_PIC_MID));
        msg.original_pic = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_PIC_ORIG));
        msg.longitude = cursor.getDouble(cursor.getColumnIndex(StatusTable.FIELD_LONGTITUE));
        msg.latitude = cursor.getDouble(cursor.getColumnIndex(StatusTable.FIELD_LATITUE));
        // status_type is read with getInt and passed through setStatusType rather than set
        // directly.
        msg.setStatusType(cursor.getInt(cursor.getColumnIndex(StatusTable.FIELD_STATUS_TYPE)));
        msg.cursor_id = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_CURSOR_ID));

        msg.retweet_text = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_RETWEET_TEXT));
        msg.retweet_count = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_RETWEET_COUNT));
        msg.comments_count = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_COMMENTS_COUNT));

        // vip is read as a string and converted with Integer.parseInt, so the column must hold a
        // decimal integer such as "1"; a null or empty value makes parseInt throw
        // NumberFormatException.
        msg.vip = Integer.parseInt(cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_VIP)));
        msg.owner = cursor.getString(cursor.getColumnIndex(StatusTable.FIELD_OWNER_ID));
        return msg;
    }

}
