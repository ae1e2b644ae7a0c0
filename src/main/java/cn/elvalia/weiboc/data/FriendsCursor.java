/*
 * Holds one process-wide pair of paging cursors as text. getInstance creates the object on first
 * use, and every caller then shares that same object.
 */
package cn.elvalia.weiboc.data;

/**
 * Paging cursors of the friend list, as last read from the followers table.
 */
public class FriendsCursor {

    private static FriendsCursor instance = null;

    private String next_cursor;
    private String previous_cursor;

    /**
     * Synchronized so that two threads calling first at the same moment can't create two
     * instances; the getters and setters themselves are not synchronized.
     */
    public static synchronized FriendsCursor getInstance() {
        if (instance == null) {
            instance = new FriendsCursor();
        }
        return instance;
    }

    public String getNext_cursor() {
        return next_cursor;
    }

    public void setNext_cursor(String next_cursor) {
        this.next_cursor = next_cursor;
    }

    public String getPrevious_cursor() {
        return previous_cursor;
    }

    public void setPrevious_cursor(String previous_cursor) {
        this.previous_cursor = previous_cursor;
    }
}
