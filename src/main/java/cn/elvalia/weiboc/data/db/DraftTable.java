/*
 * Schema and row mapping for the "draft" table. Unlike CommentTable.parseCursor, parseCursor here
 * moves an unpositioned cursor to the first row by itself. EXTRA1 to EXTRA3 are not part of
 * CREATE_TABLE or TABLE_COLUMNS.
 */
package cn.elvalia.weiboc.data.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import cn.elvalia.weiboc.data.Draft;
import cn.elvalia.weiboc.util.Utils;

public class DraftTable implements BaseColumns{
    public static final String TABLE_NAME = "draft";
    
    public static final String DRAFT_TXT = "draft_txt";
    public static final String DRAFT_PIC = "draft_pic";
    public static final String DRAFT_TIME = "draft_time";
    public static final String DRAFT_CHANNEL = "draft_channel";
    public static final String EXTRA1 = "extra1";
    public static final String EXTRA2 = "extra2";
    public static final String EXTRA3 = "extra3";

    /**
     * _id is a primary key with "on conflict replace", so saving a second draft with the same _id
     * replaces the first. Because parseCursor maps _id to userid, this means one draft per id.
     * draft_time may not be null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID
            + " text primary key on conflict replace, " + DRAFT_TXT + " text, " + DRAFT_PIC + " text, " 
            + DRAFT_CHANNEL + " text, "
            + DRAFT_TIME + " date not null" + ")";
    
    /**
     * Projection for draft queries; parseCursor looks columns up by name, so their order doesn't
     * matter to it.
     */
    public static final String[] TABLE_COLUMNS = new String[] {
            DraftTable._ID, DraftTable.DRAFT_TXT, DraftTable.DRAFT_PIC, DraftTable.DRAFT_CHANNEL,
            DraftTable.DRAFT_TIME };
    
    public static Draft parseCursor(Cursor c) {
        Draft draft = null;
        if (c != null && c.getCount() != 0) {
            // Position -1 means before the first row, as on a freshly returned query cursor; any
            // other position is read as it stands.
            if (-1 == c.getPosition()) {
                c.moveToFirst();
            }
            draft = new Draft();
            draft.setUserid(c.getString(c.getColumnIndex(_ID)));
            draft.setDraft_txt(c.getString(c.getColumnIndex(DRAFT_TXT)));
            draft.setDraft_pic(c.getString(c.getColumnIndex(DRAFT_PIC)));
            draft.setDraft_channel(c.getString(c.getColumnIndex(DRAFT_CHANNEL)));
            // The stored time text is converted back to a Date by Utils.parseDateTimeFromSqlite.
            draft.setDraft_time(Utils.parseDateTimeFromSqlite(c.getString(c.getColumnIndex(DRAFT_TIME))));
        }
        return draft;
    }

}
