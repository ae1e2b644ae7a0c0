/*
 * Holds a task's arguments in one map keyed by name; put overwrites an earlier value under the
 * same key, and each getter converts whatever was stored.
 */
package cn.elvalia.weiboc.task;

import java.util.HashMap;

import bravelio.WeiboException;

/**
 * Named arguments handed to a GenericTask. A missing key reads as null (getString), 0 (getInt) or
 * false (getBoolean).
 */
public class TaskParams {

    private HashMap<String, Object> params = new HashMap<String, Object>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public String getString(String key) throws WeiboException {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Numbers are truncated by intValue, so 3.9 gives 3; other values go through their text,
        // so "12" gives 12 and "abc" throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = params.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any text other than "true", in any letter case, gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
