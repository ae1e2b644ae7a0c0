/*
 * Defines the SQLite schema of the "comment" table and maps a cursor row back to a Comment. The
 * column-name constants feed both CREATE_TABLE and parseCursor, so renaming one changes the schema
 * and the reader together. parseCursor reads the row the cursor already points at and never moves
 * it, so the caller must position the cursor first.
 */
package cn.elvalia.weiboc.data.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import cn.elvalia.weiboc.data.Comment;

import java.text.ParseException;

public class CommentTable implements BaseColumns {
    public static final String TAG = "CommentTable";
    public static final int MAX_ROW_NUM = 20;

    public static final String TABLE_NAME = "comment";

    public static final String OWNER = "owner";
    public static final String COMMENT_ID = "commentid";
    public static final String COMMENT_UID = "commentuid";
    public static final String COMMENT_NIKE = "commentnick";
    public static final String COMMENT_PORTRAIT = "commentportrait";
    public static final String CREATE_AT = "createdAt";
    public static final String COMMENT_CONTENT = "commentcontent";
    public static final String MBLOG_ID = "mblogid";
    public static final String MBLOG_UID = "mbloguid";
    public static final String MBLOG_NIKE = "mblognick";
    public static final String MBLOG_CONTENT = "mblogcontent";
    public static final String SRC_ID = "srcid";
    public static final String SRC_UID = "srcuid";
    public static final String SRC_NIKE = "srcnick";
    public static final String SRC_CONTENT = "srccontent";
    public static final String CURSOR_ID = "cursor_id";
    public static final String IS_UNREAD = "is_unread";

    /**
     * The _id column is a text primary key with "on conflict replace", so inserting a row whose
     * _id already exists overwrites the old row instead of failing. createdAt is stored as text
     * and read back with WeiboConDatabase.DB_DATE_FORMATTER, so writers must use the same format.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id text primary key on conflict replace," +
            " " + OWNER + " text, " + COMMENT_ID + " text, " + COMMENT_UID + " text, " + 
            COMMENT_NIKE + " text, " + COMMENT_PORTRAIT + " text, " +
            COMMENT_CONTENT + " text, " + CREATE_AT  + " text, " +
            MBLOG_ID + " text, " + MBLOG_UID + " text, " + 
            MBLOG_NIKE + " text, " + MBLOG_CONTENT + " text, " +
            SRC_ID + " text, " + SRC_UID + " text, " + SRC_NIKE + " text, "
            + CURSOR_ID + " text, " 
            + SRC_CONTENT + " text, "
            + IS_UNREAD + " boolean" + ")";
    
    /**
     * Logs a warning and returns null for a null or empty cursor. It does not read the src* or
     * is_unread columns, so those Comment fields stay null and isVip stays false.
     */
    public static Comment parseCursor(Cursor c) {
        Comment comment = null;
        if (c != null && c.getCount() != 0) {
            comment = new Comment();
            comment.commentid = c.getString(c.getColumnIndex(COMMENT_ID));
            comment.owner = c.getString(c.getColumnIndex(OWNER));
            comment.commentuid = c.getString(c.getColumnIndex(COMMENT_UID));
            comment.commentnick = c.getString(c.getColumnIndex(COMMENT_NIKE));
            comment.commentportrait = c.getString(c.getColumnIndex(COMMENT_PORTRAIT));
            comment.commentcontent = c.getString(c.getColumnIndex(COMMENT_CONTENT));
            // A date that doesn't match the formatter only leaves createdAt null, and the
            // remaining columns are still read.
            try {
                comment.createdAt = WeiboConDatabase.DB_DATE_FORMATTER.parse(c.getString(c.getColumnIndex(CREATE_AT)));
            } catch (ParseException pe) {
                Log.w(TAG,"Invalid created at data.");
            }
            comment.mblogid = c.getString(c.getColumnIndex(MBLOG_ID));
            comment.mbloguid = c.getString(c.getColumnIndex(MBLOG_UID));
            comment.mblognick = c.getString(c.getColumnIndex(MBLOG_NIKE));
            comment.mblogcontent = c.getString(c.getColumnIndex(MBLOG_CONTENT));
            comment.cursor_id = c.getString(c.getColumnIndex(CURSOR_ID));
        } else {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
        }
        return comment;
    }
}
