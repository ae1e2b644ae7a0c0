/*
 * A list adapter that callers can also ask to refresh its contents.
 */
package cn.elvalia.weiboc.adapter;

import android.widget.ListAdapter;

public interface TweetAdapter extends ListAdapter{

	public void refresh();
}
