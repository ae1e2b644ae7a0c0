/*
 * Projection of the direct message table; each name must match the schema's spelling.
 */
package cn.elvalia.weiboc.data.db;

/**
 * Columns of the "message" (direct message) table in status_db.
 */
public class MessageTable {

    public static final String[] TABLE_COLUMNS = new String[] { "_id", "owner", "screen_name",
            "text", "profile_image_url", "is_unread", "is_send", "created_at", "uid" };
}
