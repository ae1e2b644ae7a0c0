/*
 * Fills the title bar shared by subclass layouts: initHeader picks a style and calls helpers that
 * look up views by id and set their background, label and click action. Most button helpers reuse
 * two slots, HeaderBack and HeaderSave, so a style fills each slot with at most one button or
 * hides it, and several fields can point at the same view. It can also register a receiver that
 * refreshes a Refreshable screen on a given broadcast, and it unregisters that receiver in
 * onDestroy.
 */
package cn.elvalia.weiboc.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.elvalia.weiboc.AccountManageActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;

public class WithHeaderActivity extends BaseActivity {
	/**
	 * Style values accepted by initHeader.
	 */
	public static final int HEADER_STYLE_HOME = 1;
	public static final int HEADER_STYLE_MESSAGE = 2;
	public static final int HEADER_STYLE_BACK = 3;
	public static final int HEADER_STYLE_WRITE = 4;
	public static final int HEADER_STYLE_GENERAL = 5;
	public static final int HEADER_STYLE_NONE = 6;
	public static final int HEADER_STYLE_ONLYBACK = 7;
	public static final int HEADER_STYLE_BACK_ONLY = 8;
	public static final int HEADER_STYLE_SAVE = 9;
	public static final int HEADER_STYLE_CHANGEBG = 10;

	/**
	 * Fields sharing a view: write and back both use HeaderBack, while home, switch, refresh,
	 * send, save and native all use HeaderSave.
	 */
	protected Button mHeaderHome;
	protected Button mHeaderWrite;
	protected Button mHeaderMessage;
	protected Button mHeaderSwitch;
	protected Button mHeaderRefresh;
	protected Button mHeaderAtMe;
	protected Button mHeaderComment;
	protected Button mHeaderBack;
	protected Button mHeaderSend;
	protected Button mHeaderNative;
	protected Button mHeaderSave;
	protected TextView mHeaderTitle;

	/**
	 * Stays null unless registerRefreshReceiver is called; onDestroy checks for this before
	 * unregistering.
	 */
	private BroadcastReceiver mRefreshReceiver;

	protected void addHeaderTitle() {
		mHeaderTitle = (TextView) findViewById(R.id.HeaderTitle);
	}

	/**
	 * Reuses the HeaderBack slot and restyles it as the write button.
	 */
	protected void addWriteButton() {
		mHeaderWrite = (Button) findViewById(R.id.HeaderBack);
		mHeaderWrite.setBackgroundResource(R.drawable.newblog_selector);
		mHeaderWrite.setText(R.string.icon_label_write);

		mHeaderWrite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoWrite();
			}
		});
	}

	protected void addMessageButton() {

	}

	protected void addHomeButton() {
		// Reuses the HeaderSave slot.
		mHeaderHome = (Button) findViewById(R.id.HeaderSave);
		mHeaderHome.setBackgroundResource(R.drawable.back_to_home_selector);
		mHeaderHome.setText(R.string.icon_label_home);

		mHeaderHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoHome();
			}
		});
	}

	protected void addAtMeButton() {

	}

	protected void addBackButton() {
		mHeaderBack = (Button) findViewById(R.id.HeaderBack);
		mHeaderBack.setBackgroundResource(R.drawable.back_btn_selector);
		mHeaderBack.setText(R.string.page_label_go_back);

		mHeaderBack.setOnClickListener(new View.OnClickListener() {
			// When AccountManageActivity records a current user and delBlog is set, the relogin
			// screen starts and the flag is cleared, but this screen is not finished. Otherwise
			// the keyboard is hidden and the screen finishes.
			public void onClick(View v) {
				// 删除微博后点击返回，重新登录之前的用户
				if (AccountManageActivity.currentUser!=null&&AccountManageActivity.delBlog){
					startActivity(AccountManageActivity.reLogin(AccountManageActivity.currentUser, WithHeaderActivity.this));
					AccountManageActivity.delBlog = false;
				}else{
					// The soft keyboard is hidden before finish so that it does not stay open over
					// the previous screen.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mHeaderBack.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					finish();
				}
				
			}
		});
	}

	protected void addRefreshButton() {
		mHeaderRefresh = (Button) findViewById(R.id.HeaderSave);
		mHeaderRefresh.setBackgroundResource(R.drawable.refresh_selector);
		mHeaderRefresh.setText(R.string.icon_label_refresh);

		final Activity activity = this;
		mHeaderRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The instanceof check makes the button do nothing on screens that are not
				// Refreshable.
				if (activity instanceof Refreshable) {
					((Refreshable) activity).doRetrieve();
				}
			}

		});

	}

	/**
	 * Reloads this screen (a Refreshable) whenever the action is broadcast, until it is destroyed.
	 */
	protected void registerRefreshReceiver(String action) {
		// The cast throws ClassCastException when the subclass is not Refreshable.
		mRefreshReceiver = new RefreshReceiver((Refreshable) this);
		registerReceiver(mRefreshReceiver, new IntentFilter(action));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRefreshReceiver != null) {
			unregisterReceiver(mRefreshReceiver);
		}
	}

	protected void addSwitchUserButton() {
		mHeaderSwitch = (Button) findViewById(R.id.HeaderSave);
		mHeaderSwitch.setBackgroundResource(R.drawable.channel_more);
		mHeaderSwitch.setText(R.string.icon_label_switch);

		mHeaderSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoSwitchUser();
			}
		});
	}

	/**
	 * Hides both button slots but leaves the title.
	 */
	private void goneView() {
		findViewById(R.id.HeaderSave).setVisibility(View.GONE);
		findViewById(R.id.HeaderBack).setVisibility(View.GONE);
	}

	/**
	 * Hides only HeaderSave, the same effect as goneHome.
	 */
	private void goneView2() {
		findViewById(R.id.HeaderSave).setVisibility(View.GONE);
	}

	private void goneHeader() {
		findViewById(R.id.HeaderBar).setVisibility(View.GONE);
	}

	private void goneHome() {
		findViewById(R.id.HeaderSave).setVisibility(View.GONE);
	}

	protected void addCommentButtom() {

	}

	protected void addSendButton() {
		mHeaderSend = (Button) findViewById(R.id.HeaderSave);
		mHeaderSend.setBackgroundResource(R.drawable.btn_bg_selector);
		mHeaderSend.setText(R.string.write_label_send);
	}

	protected void addSaveButton() {
		mHeaderSave = (Button) findViewById(R.id.HeaderSave);
		mHeaderSave.setBackgroundResource(R.drawable.btn_bg_selector);
		mHeaderSave.setText(R.string.page_label_save);
	}

	/**
	 * Needs addHeaderTitle (or a style that calls it) first; until then mHeaderTitle is null.
	 */
	protected void setHeaderTitle(int res) {
		mHeaderTitle.setText(res);
	}

	protected void setHeaderTitle(String res) {
		mHeaderTitle.setText(res);
	}

	protected void addNativeImage() {
		mHeaderNative = (Button) findViewById(R.id.HeaderSave);
		mHeaderNative.setBackgroundResource(R.drawable.btn_send_selector);
		mHeaderNative.setText(R.string.page_label_native);
	}

	protected void gotoWrite() {
		startActivity(new Intent(this, EditActivity.class));
	}

	protected void gotoHome() {
		startActivity(new Intent(this, HomeActivity.class));
	}

	protected void gotoSwitchUser() {
		startActivity(new Intent(this, WeiboEntryActivity.class));
	}

	/**
	 * Call after setContentView, because every helper uses findViewById.
	 */
	protected void initHeader(int style) {
		switch (style) {
		case HEADER_STYLE_HOME:
			addSwitchUserButton();
			addWriteButton();
			addHeaderTitle();
			break;
		// HEADER_STYLE_MESSAGE and unknown values leave the header untouched and mHeaderTitle
		// unset.
		case HEADER_STYLE_MESSAGE:
			break;
		case HEADER_STYLE_BACK:
			addBackButton();
			addHomeButton();
			addHeaderTitle();
			break;
		case HEADER_STYLE_WRITE:
			addBackButton();
			addHeaderTitle();
			addSendButton();

			break;
		case HEADER_STYLE_GENERAL:

			addHeaderTitle();
			goneView();
			break;

		case HEADER_STYLE_NONE:
			goneHeader();
			break;
		case HEADER_STYLE_ONLYBACK:
			addBackButton();
			addHeaderTitle();
			goneHome();
			break;
		case HEADER_STYLE_BACK_ONLY:
			addBackButton();
			addHeaderTitle();
			goneView2();
			break;
		case HEADER_STYLE_SAVE:
			addBackButton();
			addSaveButton();
			addHeaderTitle();
			break;
		case HEADER_STYLE_CHANGEBG:
			addBackButton();
			addHeaderTitle();
			addNativeImage();
			break;
		}
	}

}
