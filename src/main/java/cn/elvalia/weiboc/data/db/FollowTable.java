/*
 * Column names in projection order. They must match the table's schema exactly, including
 * "onwer_id", or lookups by name find nothing.
 */
package cn.elvalia.weiboc.data.db;

/**
 * Columns of the "followers" table in follower_db (see FollowerDatabase).
 */
public class FollowTable {

    public static final String[] TABLE_COLUMNS = new String[] { "_id", "name", "screen_name",
            "location", "description", "profile_image_url", "url", "protected",
            "followers_count", "friends_count", "favourites_count", "statuses_count",
            "last_status", "created_at", "following", "onwer_id", "next_cursor",
            "previous_cursor" };
}
