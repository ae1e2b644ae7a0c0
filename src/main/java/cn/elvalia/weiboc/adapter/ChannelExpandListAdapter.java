/*
 * Shows a two-level channel picker in which each child row has a button that subscribes to or
 * cancels one channel-and-type pair kept in UserTokenTable. getChildView sets the button label
 * from storage: checkTake by channel string and type for groups 0, 1 and 4, and fetchUser by a
 * fixed id for groups 2 and 3. The button label then acts as the state flag that
 * ChannelOnClickListener reads. A click either saves a new token (shared preferences, the table
 * and a blog.xml node) or deletes the stored one (table row and XML node). It then invalidates the
 * list so every row is rebuilt from storage.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Expandable list of subscribable channels. Group position fixes the UserTokenTable type each
 * child stores (0→BROWSER, 1→FORWORD, 2→HOTTOP, 3→STARS, 4→NEWS). Child position fixes the
 * provider, so the group and child order passed in must match the branches below.
 */
public class ChannelExpandListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "ChannelExpandListAdapter:";

	/**
	 * Display labels passed as takeName to TakeChannel, so each one becomes the UserToken user
	 * name and the "username" preference of a token created from that group.
	 */
	private static final String BROWSER = "随便看看";
	private static final String FORWORD = "热门转发";
	private static final String HOTTOPIC = "热门话题";
	private static final String STARS = "明星达人";
	private static final String NEWS = "媒体荟萃";

	/**
	 * Fixed user ids for the hot-topic and stars groups. getChildView looks them up with fetchUser
	 * to decide the label, and TakeChannel stores them as the token's user id, so re-subscribing
	 * reuses the same id.
	 */
	private static final String QQ_STARS_ID = "qq545kstars";
	private static final String QQ_HOTTOPIC_ID = "qq545khottopic";
	private static final String SINA_STARS_ID = "sina545kstars";
	private static final String SINA_HOTTOPIC_ID = "sina545khottopic";
	private static final String SOHU_STARS_ID = "sohu545kstars";
	private static final String SOHU_HOTTOPIC_ID = "sohu545khottopic";
	private static final String WANGYI_STARS_ID = "wangyi545kstars";
	private static final String WANGYI_HOTTOPIC_ID = "wangyi545khottopic";

	/**
	 * Shared table helper used both to read subscription state in getChildView and to find and
	 * delete rows in CancelChannel.
	 */
	private UserTokenTable userTokenTable;

	/**
	 * Kept as the caller's list references, not copies; child.get(i) must hold the labels of group
	 * i in the provider order the branches expect.
	 */
	private List<String> group;
	private List<List<String>> child;
	private Context context;
	/**
	 * Reassigned to a new UserTokenTable on every saveUserWrapperToDB call; only that method uses
	 * it.
	 */
	private UserTokenTable dbHelper;

	public ChannelExpandListAdapter(List<String> group,
			List<List<String>> child, Context context) {
		this.group = group;
		this.child = child;
		this.context = context;

		userTokenTable = new UserTokenTable(context);
	}

	public int getGroupCount() {
		return group.size();
	}

	public int getChildrenCount(int groupPosition) {
		return child.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions, which change meaning whenever the lists change, so they are
	 * declared unstable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Inflates a fresh layout on every call and ignores convertView, so no row state carries over
	 * between draws.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String string = group.get(groupPosition);
		View layout = LinearLayout.inflate(context,
				R.layout.expandable_list_item, null);
		ImageView leftView = (ImageView) layout.findViewById(R.id.left_iv);

		TextView tView = (TextView) layout.findViewById(R.id.tv);
		tView.setText(string);

		ImageView rightView = (ImageView) layout.findViewById(R.id.right_iv);

		// The last group always shows the arrow icon even when expanded. For example, with six
		// groups, group 5 expanded still gets expand_right while group 2 expanded gets
		// add_channel_expandable.
		if (isExpanded && groupPosition != group.size() - 1) {
			rightView.setImageResource(R.drawable.add_channel_expandable);
		} else {
			rightView.setImageResource(R.drawable.expand_right);
		}

		// Positions 0 to 4 match the five channel groups; any later group gets the generic
		// channel_more icon.
		if (groupPosition == 0) {
			leftView.setImageResource(R.drawable.channel_browser);
		} else if (groupPosition == 1) {
			leftView.setImageResource(R.drawable.channel_forword);
		} else if (groupPosition == 2) {
			leftView.setImageResource(R.drawable.channel_hottopic);
		} else if (groupPosition == 3) {
			leftView.setImageResource(R.drawable.channel_star);
		} else if (groupPosition == 4) {
			leftView.setImageResource(R.drawable.channel_news);
		} else {
			leftView.setImageResource(R.drawable.channel_more);
		}

		return layout;
	}

	/**
	 * Builds a new row each time and rereads subscription state from the table, so the label
	 * always reflects what is stored rather than any earlier view.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String string = child.get(groupPosition).get(childPosition);
		View layout = LinearLayout.inflate(context,
				R.layout.expandable_child_list_item, null);

		ImageView leftView = (ImageView) layout
				.findViewById(R.id.left_child_iv);

		TextView tView = (TextView) layout.findViewById(R.id.tv_child);
		tView.setText(string);

		Button button = (Button) layout.findViewById(R.id.right_child_iv);

		// Within each group the child position picks the provider string. In group 0, positions 0,
		// 1 and 2 map to "sina", "qq" and "sohu", and any later position falls through to
		// "wangyi". Group 4 checks "sina" for every child, and groups past 4 keep whatever label
		// the layout defines.
		if (groupPosition == 0) {
			if (childPosition == 0) {
				button.setText(userTokenTable.checkTake("sina",
						UserTokenTable.BROWSER) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 1) {
				button.setText(userTokenTable.checkTake("qq",
						UserTokenTable.BROWSER) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 2) {
				button.setText(userTokenTable.checkTake("sohu",
						UserTokenTable.BROWSER) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else {
				button.setText(userTokenTable.checkTake("wangyi",
						UserTokenTable.BROWSER) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			}
		} else if (groupPosition == 1) {

			if (childPosition == 0) {
				button.setText(userTokenTable.checkTake("sina",
						UserTokenTable.FORWORD) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 1) {
				button.setText(userTokenTable.checkTake("qq",
						UserTokenTable.FORWORD) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else {
				button.setText(userTokenTable.checkTake("wangyi",
						UserTokenTable.FORWORD) ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			}

		} else if (groupPosition == 2) {
			// These groups are subscribed per fixed id rather than per channel and type, so a row
			// exists exactly when fetchUser finds that id.
			if (childPosition == 0) {
				button.setText(userTokenTable.fetchUser(SINA_HOTTOPIC_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 1) {
				button.setText(userTokenTable.fetchUser(QQ_HOTTOPIC_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else {
				button.setText(userTokenTable.fetchUser(WANGYI_HOTTOPIC_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			}
		} else if (groupPosition == 3) {
			if (childPosition == 0) {
				button.setText(userTokenTable.fetchUser(SINA_STARS_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 1) {
				button.setText(userTokenTable.fetchUser(QQ_STARS_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			} else if (childPosition == 2) {
				button.setText(userTokenTable.fetchUser(SOHU_STARS_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));

			} else {
				button.setText(userTokenTable.fetchUser(WANGYI_STARS_ID) != null ? context
						.getString(R.string.channel_state_cancel_mark) : context
						.getString(R.string.channel_state_mark_subscribe));
			}
		} else if (groupPosition == 4) {
			button.setText(userTokenTable.checkTake("sina",
					UserTokenTable.NEWS) ? context
					.getString(R.string.channel_state_cancel_mark) : context
					.getString(R.string.channel_state_mark_subscribe));
		}

		// Child 2 is the "wangyi" entry in groups 1 and 2, which have three providers in the
		// branches above, and "sohu" in the other groups. Children from position 3 on always show
		// the "wangyi" icon.
		if (childPosition == 0) {
			leftView.setImageResource(R.drawable.icon_add_sina);
		} else if (childPosition == 1) {
			leftView.setImageResource(R.drawable.icon_add_qq);
		} else if (childPosition == 2) {
			if (groupPosition == 1 || groupPosition == 2) {
				leftView.setImageResource(R.drawable.icon_add_wangyi);
			} else {
				leftView.setImageResource(R.drawable.icon_add_sohu);
			}
		} else {
			leftView.setImageResource(R.drawable.icon_add_wangyi);
		}

		// Each new row gets its own listener bound to this button and these positions, because the
		// click handler reads and changes this button's label.
		button.setOnClickListener(new ChannelOnClickListener(button,
				groupPosition, childPosition));

		// The background is chosen from the label that was just set, so highlight and subscription
		// state stay in step without another table query.
		if (button.getText().equals(
				context.getString(R.string.channel_state_cancel_mark))) {
			layout.setBackgroundResource(R.drawable.and_channel_child_item_selected);
		} else {
			layout.setBackgroundResource(R.drawable.add_channel_item_normal);
		}

		return layout;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a token whose token, secret and channel fields all equal the channel string. It makes
	 * that token the current user in preferences, then stores it in the table and in blog.xml. The
	 * preferences are committed before the insert and the XML write, so the current-user keys are
	 * already changed if either of those later steps throws.
	 */
	private void saveUserWrapperToDB(String user_id, String name,
			String channel, int type) {

		dbHelper = new UserTokenTable(context);

		UserToken tokenWrapper = new UserToken();
		tokenWrapper.setToken(channel);
		tokenWrapper.setSecret(channel);
		tokenWrapper.setUser_id(user_id);
		tokenWrapper.setUserName(name);
		tokenWrapper.setChannel(channel);
		tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
		tokenWrapper.setUserType(type);

		// --> for set current user information
		WeiboConApplication.mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", tokenWrapper.getUserName());
		editor.putString("accesstoken", tokenWrapper.getToken());
		editor.putString("access_secret", tokenWrapper.getSecret());
		editor.putString("current_user_id", tokenWrapper.getUser_id());
		// <--

		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils.getNowTime());
		editor.commit();

		// 存储该用户的token,用户类型
		dbHelper.insert(tokenWrapper);
		// 保存该用户到XML配置文件
		XMLUtil.addNode("blog.xml", tokenWrapper, context);
	}

	/**
	 * Sets the cancel label right after saving without rereading the table, so the next click on
	 * this button takes the cancel path.
	 */
	private void TakeChannel(Button button, String channel, int take,
			String userId, String takeName) {

		saveUserWrapperToDB(userId, takeName, channel, take);
		button.setText(R.string.channel_state_cancel_mark);
	}

	/**
	 * Looks up the stored token by channel and type, with the type passed as its decimal string,
	 * then deletes by the token's own channel and type. The label returns to subscribe, and the
	 * XML node keyed by user id and type is removed, only when the delete reports success. On a
	 * false result the button keeps its cancel label.
	 */
	private void CancelChannel(Button button, String channel, int take) {

		UserToken mToken = userTokenTable.fetchUserForChannelAndUserType(
				channel, String.valueOf(take));
		boolean count = userTokenTable.delTakeOfHottopic(
				mToken.getChannel(), mToken.getUserType());

		if (count) {
			button.setText(R.string.channel_state_mark_subscribe);
			XMLUtil.delNode(context, "blog.xml", mToken.getUser_id(),
					mToken.getUserType());
		}

	}

	/**
	 * Holds the row's button together with its group and child position, because the click handler
	 * decides between subscribe and cancel by reading that button's current label.
	 */
	class ChannelOnClickListener implements View.OnClickListener {

		int groupPosition, childPosition;
		Button button;

		public ChannelOnClickListener(Button button, int groupPosition,
				int childPosition) {

			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.button = button;
		}

		/**
		 * Branches on group and child position exactly like getChildView, so each button toggles
		 * the same channel and type whose state it displays.
		 */
		public void onClick(View v) {

			if (groupPosition == 0) { // 随便看看
				if (childPosition == 0) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sina", UserTokenTable.BROWSER);
					} else {
						// The user id is the current epoch seconds plus a random int, added as a
						// long and then turned into a string. For example, 1000 seconds plus 42
						// gives "1042". Because nextInt can be negative, the id can come out
						// smaller than the seconds value or below zero.
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "sina", UserTokenTable.BROWSER,userId, BROWSER);
					}
				} else if (childPosition == 1) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "qq", UserTokenTable.BROWSER);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "qq", UserTokenTable.BROWSER,userId, BROWSER);
					}
				} else if (childPosition == 2) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sohu", UserTokenTable.BROWSER);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "sohu", UserTokenTable.BROWSER,userId, BROWSER);
					}
				} else {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "wangyi", UserTokenTable.BROWSER);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "wangyi", UserTokenTable.BROWSER,userId, BROWSER);
					}
				}

			} else if (groupPosition == 1) { // 热门转发
				if (childPosition == 0) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sina", UserTokenTable.FORWORD);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "sina", UserTokenTable.FORWORD,userId, FORWORD);
					}
				} else if (childPosition == 1) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "qq", UserTokenTable.FORWORD);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "qq", UserTokenTable.FORWORD,userId, FORWORD);
					}
				} else {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "wangyi", UserTokenTable.FORWORD);
					} else {
						String userId = String.valueOf(System.currentTimeMillis() / 1000
								+ new Random().nextInt());
						TakeChannel(button, "wangyi", UserTokenTable.FORWORD,userId, FORWORD);
					}
				}

			} else if (groupPosition == 2) { // 热门话题
				if (childPosition == 0) {
					if (button
							.getText()
							.equals(context
									.getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sina", UserTokenTable.HOTTOP);
					} else {
						// Hot-topic and stars subscriptions use the fixed ids instead of a
						// generated one, which is what lets getChildView find them with fetchUser.
						TakeChannel(button, "sina", UserTokenTable.HOTTOP,SINA_HOTTOPIC_ID,HOTTOPIC);
					}
				} else if (childPosition == 1 ) {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "qq", UserTokenTable.HOTTOP);
					}else {
						TakeChannel(button, "qq", UserTokenTable.HOTTOP,
								QQ_HOTTOPIC_ID,HOTTOPIC);
					}

				}else {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "wangyi",UserTokenTable.HOTTOP);
					}else {
						TakeChannel(button, "wangyi", UserTokenTable.HOTTOP,
								WANGYI_HOTTOPIC_ID,HOTTOPIC);
					}

				}

			} else if (groupPosition == 3) { // 明星达人
				if (childPosition == 0) {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sina", UserTokenTable.STARS);
					}else {
						TakeChannel(button, "sina", UserTokenTable.STARS,
								SINA_STARS_ID,STARS);
					}

				}else if (childPosition == 1 ) {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "qq", UserTokenTable.STARS);
					}else {
						TakeChannel(button, "qq", UserTokenTable.STARS,
								QQ_STARS_ID,STARS);
					}

				}else if (childPosition == 2 ) {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "sohu", UserTokenTable.STARS);
					}else {
						TakeChannel(button, "sohu", UserTokenTable.STARS,
								SOHU_STARS_ID,STARS);
					}

				}else {
					if (button.
							getText().
							equals(context.
									getString(R.string.channel_state_cancel_mark))) {
						CancelChannel(button, "wangyi", UserTokenTable.STARS);
					}else {
						TakeChannel(button, "wangyi", UserTokenTable.STARS,
								WANGYI_STARS_ID,STARS);
					}

				}
			} else if (groupPosition == 4) { // 媒体荟萃
				if (button.
						getText().
						equals(context.
								getString(R.string.channel_state_cancel_mark))) {
					CancelChannel(button, "sina", UserTokenTable.NEWS);
				}else {
					String userId = String.valueOf(System.currentTimeMillis() / 1000
							+ new Random().nextInt());
					TakeChannel(button, "sina", UserTokenTable.NEWS,userId,NEWS);
				}
			}
			View mView = getChildView(groupPosition, childPosition, false, null, null);
			if (button.getText().equals(context.getString(R.string.channel_state_cancel_mark))) {
				mView.setBackgroundResource(R.drawable.and_channel_child_item_selected);
			} else {
				mView.setBackgroundResource(R.drawable.add_channel_item_normal);
			}

			// Forces the list to rebuild all rows, so getChildView rereads every label and
			// background from the table after this change.
			notifyDataSetInvalidated();
		}

	}

}
