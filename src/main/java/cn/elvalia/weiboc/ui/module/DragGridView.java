/*
 * Lets the user reorder the grid by dragging while drag mode is on. dispatchTouchEvent tracks the
 * cell under the finger and, each time the finger enters a new cell, moves the dragged entry there
 * through the adapter, which then redraws the grid. The new order lives only in the adapter until
 * resetEntryPref writes it out.
 */
package cn.elvalia.weiboc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry grid. In drag mode a finger moved from one cell onto another moves that entry there;
 * the adapter (an ArrayAdapter of UserToken) is reordered in place. resetEntryPref saves the
 * current order to blog.xml, which the entry screen reloads the grid from.
 */
public class DragGridView extends GridView {

	private boolean mDrag;
	/** Position of the entry under the finger, or INVALID_POSITION when nothing is dragged. */
	private int mDragPosition = INVALID_POSITION;

	public DragGridView(Context context) {
		super(context);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDrag() {
		return mDrag;
	}

	public void setDrag(boolean drag) {
		mDrag = drag;
		// Toggling the mode, in either direction, drops any move in progress.
		stopDrag();
	}

	/**
	 * Ends the move in progress, if any; drag mode itself stays as it is.
	 */
	public void stopDrag() {
		mDragPosition = INVALID_POSITION;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDrag) {
			// Points between or outside cells come back as INVALID_POSITION, so a press there
			// starts no move.
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDragPosition = position;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragPosition != INVALID_POSITION && position != INVALID_POSITION
						&& position != mDragPosition) {
					// The tracked position follows the entry, so a slide from 0 over 1 to 2 runs
					// move(0,1) and then move(1,2); the entry ends at 2 and the others shift back
					// one.
					move(mDragPosition, position);
					mDragPosition = position;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			}
		}
		// The event is still passed on, so the grid also scrolls and handles clicks while
		// dragging.
		return super.dispatchTouchEvent(ev);
	}

	@SuppressWarnings("unchecked")
	private void move(int from, int to) {
		// Needs an ArrayAdapter of UserToken; any other adapter fails this cast at the first move.
		ArrayAdapter<UserToken> adapter = (ArrayAdapter<UserToken>) getAdapter();
		UserToken token = adapter.getItem(from);
		// remove takes out the first equal entry, then insert puts it back at the target index;
		// each call updates the grid.
		adapter.remove(token);
		adapter.insert(token, to);
	}

	/**
	 * The entries in their current order.
	 */
	public List<UserToken> getCurrentTokens() {
		List<UserToken> tokens = new ArrayList<UserToken>();
		// With no adapter the list is empty, and resetEntryPref then gets an empty list.
		if (getAdapter() != null) {
			for (int i = 0; i < getAdapter().getCount(); i++) {
				tokens.add((UserToken) getAdapter().getItem(i));
			}
		}
		return tokens;
	}

	/**
	 * Writes the current order to blog.xml.
	 */
	public void resetEntryPref() {
		XMLUtil.Write(getContext(), "blog.xml", XMLUtil.writeXml(getCurrentTokens()));
	}
}
