/*
 * Shows a fixed seven-row menu and starts a different screen for each tapped row. The arrays in
 * MoreItemAdapter and the click switch are both indexed by list position, so their row order must
 * stay the same. Row 2's icon and the actions of rows 2 and 4 depend on ConfigUtil.currentUserType
 * being "sina", "qq", "wangyi" or "sohu". Any other value makes those two rows start nothing.
 */
package cn.elvalia.weiboc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.AboutActivity;
import cn.elvalia.weiboc.AccountManageActivity;
import cn.elvalia.weiboc.GuideActivity;
import cn.elvalia.weiboc.PreferencesActivity;
import cn.elvalia.weiboc.ProfileActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

public class MoreActivity extends WithHeaderActivity {

	private ListView mMoreListItem;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {

		// Setup runs only when the base class's _onCreate returns true; otherwise no layout is set
		// and false is passed on.
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.moreitems);
			mMoreListItem = (ListView) findViewById(R.id.moreItemsListView);
			mMoreListItem.setAdapter(new MoreItemAdapter(this));
			mMoreListItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each case index must match the row order of the text and pic arrays in
					// MoreItemAdapter, where 0 is the first entry and 6 the last.
					switch (position) {
					case 0:
						Intent intentAccount = new Intent(MoreActivity.this,
								AccountManageActivity.class);
						intentAccount.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAccount);
						break;
					case 1:

						Intent intent = ProfileActivity
								.createIntentToMore(WeiboConApplication
										.getMyselfId());// "myself"
														// is
														// current
														// authorized
														// user
														// ID
						startActivity(intent);
						break;
					case 2:
						openOfficialWeibo();
						break;
					case 3:
						Intent i = new Intent().setClass(MoreActivity.this,
								PreferencesActivity.class);
						startActivityForResult(i, 1);
						break;
					case 4:
						// For "sina" and "wangyi" this goes through createNewTweetIntent with
						// EditActivity.FEEDBACK_TEXT. For "qq" and "sohu" it goes through
						// createDMessageIntent with a fixed id and R.string.feedback. An unmatched
						// type starts nothing.
						String userId = null;
						if ("sina".equals(ConfigUtil.currentUserType)) {
							userId = EditActivity.FEEDBACK_TEXT;
							startActivity(EditActivity
									.createNewTweetIntent(userId));
						} else if ("qq".equals(ConfigUtil.currentUserType)) {
							userId = "example_official";
							startActivity(EditActivity.createDMessageIntent(
									userId, getString(R.string.feedback)));
						} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
							userId = EditActivity.FEEDBACK_TEXT;
							startActivity(EditActivity
									.createNewTweetIntent(userId));
						} else if ("sohu".equals(ConfigUtil.currentUserType)) {
							userId = "100000001";
							startActivity(EditActivity.createDMessageIntent(
									userId, getString(R.string.feedback)));
						}
						break;
					case 5:
						Runtime.getRuntime().gc();
						startActivity(new Intent(MoreActivity.this,
								GuideActivity.class));
						break;
					case 6:
						startActivity(new Intent(MoreActivity.this,
								AboutActivity.class));
						break;
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the home screen's mRadioButton4 checked when this screen returns, which depends on
		// HomeActivity.mThis already being set.
		HomeActivity.mThis.mRadioButton4.setChecked(true);
	}

	/**
	 * Serves the seven rows from two parallel arrays; getItem returns the row's title and
	 * getItemId its position.
	 */
	class MoreItemAdapter extends BaseAdapter {

		Context mContext;
		/**
		 * text and pic must keep the same length and order, since getCount uses text.length while
		 * getView indexes pic with the same position.
		 */
		String[] text = { "帐户管理", "我的资料", "官方微博", "设置", "意见反馈","新手引导", "关于" };
		ImageView itemIcon, itemRightPic;
		TextView itemTitle;
		int[] pic = { R.drawable.more_icon_account_manager,
				R.drawable.more_icon_profile, R.drawable.more_icon_sina,
				R.drawable.more_icon_settings, R.drawable.more_icon_report,
				R.drawable.help,R.drawable.more_icon_about };
		int right = R.drawable.expand_right;

		public MoreItemAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return text.length;
		}

		@Override
		public Object getItem(int position) {
			return text[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			// A recycled row view is reused, and a new one is inflated only when the list passes
			// null. Inflating with a null root ignores the ListView's layout params.
			if (currentView == null) {
				currentView = LayoutInflater.from(mContext).inflate(
						R.layout.moreitemsview, null);
			}

			// These lookups write to adapter fields, so the fields hold the views of whichever row
			// was bound most recently.
			itemIcon = (ImageView) currentView.findViewById(R.id.itemIcon);
			itemRightPic = (ImageView) currentView.findViewById(R.id.itemPic);
			itemTitle = (TextView) currentView.findViewById(R.id.itemTitle);

			// Row 2 takes its icon from the account type instead, so pic[2] is never read.
			if (position == 2) {
				if ("sina".equals(ConfigUtil.currentUserType)) {
					itemIcon.setImageResource(R.drawable.more_icon_sina);
				} else if ("qq".equals(ConfigUtil.currentUserType)) {
					itemIcon.setImageResource(R.drawable.more_icon_qq);
				} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
					itemIcon.setImageResource(R.drawable.more_icon_wangyi);
				} else if ("sohu".equals(ConfigUtil.currentUserType)) {
					itemIcon.setImageResource(R.drawable.more_icon_sohu);
				}
			} else {
				itemIcon.setImageResource(pic[position]);
			}
			itemRightPic.setImageResource(right);
			itemTitle.setText(text[position]);
			return currentView;
		}
	}

	/**
	 * Opens a fixed profile for each account type, passing true as the second createIntent
	 * argument; an unmatched type starts nothing.
	 */
	private void openOfficialWeibo() {

		if ("sina".equals(ConfigUtil.currentUserType)) {
			startActivity(ProfileActivity.createIntent("100000002", true));
		} else if ("qq".equals(ConfigUtil.currentUserType)) {
			startActivity(ProfileActivity.createIntent("example_official", true));
		} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
			startActivity(ProfileActivity.createIntent("-1000000000000000003",
					true));
		} else if ("sohu".equals(ConfigUtil.currentUserType)) {
			startActivity(ProfileActivity.createIntent("100000001", true));
		}
	}

}
