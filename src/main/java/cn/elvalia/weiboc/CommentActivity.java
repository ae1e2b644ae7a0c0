/*
 * Shows the comments addressed to the account. On create it registers for its refresh broadcast,
 * draws what the comment table already holds, and then starts a retrieve. retrieveComments asks
 * the API only for comments newer than the newest stored id and adds them to the table.
 * onRetrieved then redraws from the table rather than from the answer, so the list always shows
 * the stored rows. Context-menu replies are built differently for each service type.
 */
package cn.elvalia.weiboc;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.db.CommentTable;
import cn.elvalia.weiboc.ui.base.RefreshCommentListActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Comments on the account's statuses, kept in the comment table and fetched from the newest one
 * on.
 */
public class CommentActivity extends RefreshCommentListActivity {

	/**
	 * The broadcast action that makes this screen refresh, registered through the base.
	 */
	private static final String REFRESH_ACTION = "action.elvalia.refresh.cm";

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_NONE);
			registerRefreshReceiver(REFRESH_ACTION);
			// Stored comments show at once, before the network call started next returns.
			draw();
			doRetrieve();
			return true;
		}
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected void setupState() {
		setupCommentList();
	}

	/**
	 * Shows the stored comments, newest first.
	 */
	private void draw() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		Cursor cursor = getDb().fetchAllComments();
		// An empty table gives an empty list, which is still shown.
		while (cursor.moveToNext()) {
			comments.add(CommentTable.parseCursor(cursor));
		}
		cursor.close();
		showComments(comments);
	}

	@Override
	protected ArrayList<Comment> retrieveComments() throws WeiboException {
		Paging paging = new Paging();
		String sinceId = getDb().fetchMaxCommentId();
		// With an empty table there is no since id, so the API returns its default first page.
		if (sinceId != null) {
			paging.setSinceId(sinceId);
		}
		ArrayList<Comment> comments = toComments(getApi().getCommentsToMe(paging));
		// Stored before returning, so the redraw in onRetrieved reads them back from the table.
		getDb().addComments(comments, false);
		return comments;
	}

	@Override
	protected void onRetrieved(ArrayList<Comment> comments) {
		draw();
	}

	@Override
	protected String getRetrieveTaskName() {
		return "CommentRetrieveTask";
	}

	/**
	 * The comments here belong to different statuses, so a reply names the comment's own status
	 * where the base would use the single "BlogId" extra, which this screen has not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CONTEXT_REPLY_ID) {
			Comment comment = getContextItemComment(((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position);
			if (comment != null) {
				Intent reply;
				// The first two arguments depend on the service. qq passes commentuid and mblogid.
				// wangyi and sina pass commentnick and commentid. Any other service passes
				// commentnick and mblogid. All of them end with mblogid.
				if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					reply = EditActivity.createNewReplyIntent(comment.commentuid, comment.mblogid,
							comment.mblogid);
				} else if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)
						|| "sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.commentid,
							comment.mblogid);
				} else {
					reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.mblogid,
							comment.mblogid);
				}
				startActivity(reply);
				return true;
			}
		}
		// Other menu items, or a reply with no comment at that position, go to the base.
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}
}
