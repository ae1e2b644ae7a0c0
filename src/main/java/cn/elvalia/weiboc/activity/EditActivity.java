/*
 * Composes and sends a microblog post, comment, repost, reply, direct message or photo post from
 * one screen. _onCreate reads the intent action and extras to pick a write mode, initLayout wires
 * the toolbar for that mode, and the sync list fills mAccount with the channels to publish to. A
 * picture goes from the camera or gallery through PictureEffectActivity into mImageUri, and getPic
 * turns it into a thumbnail and a compressed preview file. doSend turns mode and mAccount into a
 * mode and sysWeibo pair for SendTask, which runs in the background; its result drives the
 * progress dialog, the toast and finish(). Leaving by back saves or discards a draft, and new-mode
 * entry offers the stored draft.
 */
package cn.elvalia.weiboc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.TweetFaceAdapter;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.Draft;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.inputedit.InputEditActivity;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.ui.module.TweetEdit;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravelio.WeiboException;
import org.json.JSONObject;

public class EditActivity extends WithHeaderActivity {

    private static final String TAG = "WriteActivity";
    
    //intents and extras
    public static final String ACTION_DM = "elvalia.action.weibo.DM";
    public static final String ACTION_REPLY = "elvalia.action.weibo.REPLY";
    public static final String ACTION_REPOST = "elvalia.action.weibo.REPOST";
    /**
     * ACTION_NEW is never tested by name in _onCreate; like any unrecognised action, it reaches
     * the final else branch and opens the screen in new-post mode.
     */
    public static final String ACTION_NEW = "elvalia.action.weibo.NEW";
    /**
     * The launcher shortcut built by createShortCut starts the screen with this action; _onCreate
     * treats it like a system share, and isShortCut compares the static action field with it.
     */
    public static final String ACTION_SHORTCUT = "elvalia.action.weibo.shortcut";
    
    /**
     * The "inputtype" values passed to InputEditActivity in insertAt and
     * insertTopic.
     */
    public static final int ATME_INPUT_TYPE = 11;
    public static final int HOTS_INPUT_TYPE = 22;
    
    // 取得预览图 mImageUri 是属性变量
    private static final int REQUEST_IMAGE_CAPTURE = 101;// 拍照
    /**
     * Request codes are matched in onActivityResult; the camera and gallery codes lead into the
     * REQUEST_EFFECTPHOTO round trip, and the @ and topic codes insert text at the cursor.
     */
    private static final int REQUEST_PHOTO_LIBRARY =102;// 从相册选取
    private static final int REQUEST_INPUT_ATME_TXT =103;// 手工输入@
    private static final int REQUEST_INPUT_HOTS_TXT =104;// 手工输入话题
    private static final int REQUEST_EFFECTPHOTO = 105;//处理图片
    /**
     * Unlike the codes above, this value is compared against resultCode: the effect screen returns
     * it to mean "keep the current picture".
     */
    public static final int REQUEST_EFFECTPHOTO_CANCEL = 106;//取消处理图片
    
    /**
     * Written by onSaveInstanceState only while the send task is running.
     */
    public static final String SIS_RUNNING_KEY = "running";
    public static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    
    /**
     * Bound on both sides of the on-screen thumbnail; getPic builds the preview file from a larger
     * 800-pixel thumbnail.
     */
    private static final int MAX_BITMAP_SIZE = 400;
    
    public static final String EXTRA_REPLY_ID = "reply_id";
    public static final String EXTRA_REPLY_NAME = "reply_name";
    public static final String EXTRA_REPOST_ID = "repost_status_id";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_USER = "user";
    /**
     * Carries the quoted original text built by createNewRepostIntent; it is read into
     * retTextString.
     */
    public static final String EXTRA_RETWEETTEXT = "reTweetText";
    
    /**
     * Modes 0 to 3 and 7 come from the intent action, and mode 4 is set once an image is attached.
     * Modes 5 and 6 are set only by doSend, which turns NEW into SYNC and PHOTO into SYNC_PHOTO
     * when sync channels are checked.
     */
    private static final int WRITE_MODE_NEW = 0;
    private static final int WRITE_MODE_REPOST = 1;
    private static final int WRITE_MODE_REPLY = 2;
    private static final int WRITE_MODE_DM = 3;
    private static final int WRITE_MODE_PHOTO = 4;//普通模式下切换成图片模式
    private static final int WRITE_MODE_SYNC = 5;//普通状态下同步微博（文字）
    private static final int WRITE_MODE_SYNC_PHOTO = 6;//普通状态下,同步微博（带图片）
    private static final int WRITE_MODE_REPLY_USER = 7;//回复某用户
    
    /**
     * Set by createReplyIntent; SendTask appends it to a comment depending on the account type and
     * the comment-same-time checkbox.
     */
    public static final String EXTRA_COMMENT_FORWORD_TXT = "comment_forword_txt";
    /** Text a feedback post starts with (MoreActivity opens the new-post screen with it). */
    public static final String FEEDBACK_TEXT = "@ExampleOfficial ";
    
	/**
	 * Static, so it always points at the text box of the instance whose _onCreate ran last.
	 */
	private static EditText mEtBlog;
    /**
     * doSend and SendTask read the post text through this wrapper rather than through mEtBlog.
     */
    private TweetEdit mTweetEdit;// 用来处理微博内容
    
    /**
     * Quoted original of a repost. It fills the box while sync channels are checked, and originTxt
     * strips it from the outgoing text.
     */
    private String retTextString;
    private String comment_forword_txt;
    
    // 用来显示是否同步等文字内容
    private ImageButton mBtnSysadd;
    /**
     * Null until addInsertSysAdd runs, which happens only in the new and repost layouts; that is
     * why every use is null-checked.
     */
    private ListView mListView;
    
    // 插入图片
    private ImageButton mBtnInsertPic;
    /**
     * Set only by addPicIv, which only setupNewBlog calls, so picture handling assumes the
     * new-post layout.
     */
    private ImageView mIvPic;
    
    // PICTURE METHOD
    private File mFile;
    /**
     * Target of the camera capture, a fixed name in the external "weibokong" folder, so each
     * capture overwrites the last one.
     */
    private File mImageFile;
    /**
     * Picture URI string stored with a draft; saveDraft fills it just before saveDraftToDB reads
     * it.
     */
    private String pic;// 临时存储用来预览uri
    /**
     * A picture counts as attached while this is non-null; onResume reruns getPic whenever it is
     * set.
     */
    private Uri mImageUri;// 取得照片Uri
    /**
     * URI returned by the camera or picker, held until the effect screen hands back the final one.
     */
    private Uri tempUri;
    
    // 插入@某人
    private ImageButton mBtnInsertAt;
    
    // 插入话题
    private ImageButton mBtnInsertTopic;
    
    private ImageButton mBtnInsertFace;// 添加心情
    private RelativeLayout face_layout;
    
    // text limit unit ll
    private LinearLayout mLayoutTextLimitUnit;
    
    // Compatible between sina & qq
    private TextView extraFeatureDescTV;
    /**
     * Created only by isShowOperationLayout in the reply and repost layouts; the repost code paths
     * that hide it rely on that.
     */
    private LinearLayout mLayoutOperationThesame;
    private CheckBox mCbCommentSametime;
    
    
    // 跟踪当前模式 保存内容为跟踪信息
    public int mode = WRITE_MODE_NEW;
    private String _reply_id;
    private String _repost_id;
    private String _user_id;
    private String text;// 转发来的text
    /**
     * Lets doSend accept an empty text when a picture is attached; getPic sets it, and removing
     * the picture clears it.
     */
    private boolean withPic = false; // 是否带图片
    
    /**
     * Written by SendTask on the worker thread and read in onPostExecute for the toast.
     */
    private String retMsg; // send post back msg
    private InputMethodManager imm;
    
    private ProgressDialog dialog;
    private Bundle extras;// getIntent()获取extras
   
    private GridView gridView;
    /**
     * Channels checked for syncing. _onCreate fills the default set, SyncAdapter checkboxes add
     * and remove entries, and doSend treats any entry as a request to sync.
     */
    private List<String> mAccount;// 同步列表
    private ImageButton del_face_ibtn;
    private GenericTask mSendTask;
    /**
     * Static so the static isShortCut can read the action of the latest launch.
     */
    private static String action = null;
    /**
     * 1 selects the forced own-site path: the home sync list, the fixed @ text, the plain topic
     * markers and refusal to send without sync. The default is 2.
     */
    private int indexAct;
    /**
     * Number of characters over the 140 limit, set by SendTask and formatted into the OVERTOP
     * message.
     */
    private int overtop;
    // 是否需要同步
    private boolean publish_weibo, stars_at, forword_weibo;
    
    
    /**
     * on create
     */
    @Override
    protected boolean _onCreate(Bundle savedInstanceState) {
	// When the base class declines creation, no layout is built and false is passed back.
	if (super._onCreate(savedInstanceState)) {
	    setContentView(R.layout.writeblog);
	    initHeader(HEADER_STYLE_WRITE);
	    
	    // Must be set before any initLayout call, because every layout path calls
	    // showSoftInputKey.
	    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	     
	    SharedPreferences p = WeiboConApplication.mPref;
	    // These preferences decide whether sync channels start checked for new posts and for
	    // reposts.
	    publish_weibo = p.getBoolean("publish_weibo", false);
	    forword_weibo = p.getBoolean("forword_weibo", false);
	    
	    // Get intent which start this activity.
	    final Intent intent = getIntent();
	    // Stored in the static field so isShortCut can later tell a shortcut launch apart.
	    action = intent.getAction();
	    extras = intent.getExtras();
	    // stars_at hides the sync button; indexAct defaults to 2 when the extra is absent.
	    stars_at = intent.getBooleanExtra("stars_at", false);
		indexAct = intent.getIntExtra("indexAct", 2);//indexAct 为1强制自己网站
		// Sets the activity result for every launch, and forces indexAct to 1 when the launcher is
		// asking for a shortcut.
		createShortCut(action);
		retTextString = intent.getStringExtra(EXTRA_RETWEETTEXT);
	    Uri imageUri = null;
		if (extras != null) {
			// Shared text and image only arrive with extras; with no extras both stay null.
			text = extras.getString(Intent.EXTRA_TEXT);
			imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
		}
		comment_forword_txt = intent.getStringExtra(EXTRA_COMMENT_FORWORD_TXT);
		// Intent into select mode.
		_reply_id = null;
		_repost_id = null;
		_user_id = null;
		
	    mEtBlog = (EditText) findViewById(R.id.et_mblog);
	    mEtBlog.setOnClickListener(btnClickListener);// 输入内容管理
	    
	    // TweetEdit is built on the same EditText, so text set through either one shows in the
	    // box.
	    mTweetEdit = new TweetEdit(mEtBlog,(TextView)findViewById(R.id.tv_text_limit));
	    mTweetEdit.setText(text);
	    	    
	    // Touching the box closes the face panel and sync list; returning false lets the EditText
	    // still handle the touch and place the cursor.
	    mEtBlog.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	face_layout.setVisibility(View.GONE);
		    	if (mListView!=null) {
		    		mListView.setVisibility(View.GONE);	
				}
		    	
			    return false;
		    }
    	});
	    // System shares and shortcut launches call ConfigUtil.getInstance with a fixed site string
	    // and force indexAct to 1 before building a new-post layout.
	    if (Intent.ACTION_SEND.equals(action) || ACTION_SHORTCUT.equals(action)) {
			//快捷键或系统分享
			ConfigUtil.getInstance("wangyi");
			indexAct =1;//indexAct 为1强制自己网站
			
			setHeaderTitle(R.string.new_blog);
			// The layout is built before the image is checked, because getPic needs the preview
			// view that setupNewBlog creates.
			initLayout(WRITE_MODE_NEW);
			
			if (imageUri == null) {
			    mode = WRITE_MODE_NEW;
			} else {
			    try {
					// Only picture URIs outside the app's own data directory switch to photo mode;
					// anything else keeps new mode and shows a format toast.
					if (Utils.isPicture(imageUri.toString()) && !isAppDataFile(imageUri)) {// 判断图片格式
					    mode = WRITE_MODE_PHOTO;
					    getPic(imageUri);
					} else {
					    mode = WRITE_MODE_NEW;
					    Toast.makeText(getApplicationContext(), R.string.dont_support_format, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.dont_support_format, Toast.LENGTH_LONG).show();
				}
			}
		} else if (ACTION_REPLY.equals(action)) {
			// createNewReplyIntent with three arguments puts EXTRA_USER, which leads to
			// reply-to-user mode; createReplyIntent and the two-argument form do not, which leads
			// to comment mode.
			_reply_id = intent.getStringExtra(EXTRA_REPLY_ID);
		    _user_id = intent.getStringExtra(EXTRA_USER);//reply用户
		    _repost_id = intent.getStringExtra(EXTRA_REPOST_ID);
			
			if (_user_id == null) {
				setHeaderTitle(R.string.comment_blog);
				mode = WRITE_MODE_REPLY;
			} else {
				setHeaderTitle(R.string.weibo_reply_title);
				mode = WRITE_MODE_REPLY_USER;
			}
			initLayout(mode);
		} else if (ACTION_REPOST.equals(action)) {
		    setHeaderTitle(R.string.forward_blog);
		    mode = WRITE_MODE_REPOST;
		    initLayout(mode);

		    EditText inputField = mTweetEdit.getEditText();
			// setTextKeepState keeps the box state. The cursor is re-set to its current start, and
			// 0 is used if that index is out of range.
			inputField.setTextKeepState(text);//要转发的内容
			Editable etext = inputField.getText();
			try {
				Selection.setSelection(etext, Selection.getSelectionStart(etext));
			} catch (IndexOutOfBoundsException e) {
				Selection.setSelection(etext, 0);
			}  
			
			_repost_id = intent.getStringExtra(EXTRA_REPOST_ID);
		} else if (ACTION_DM.equals(action)) {
			// The EXTRA_TYPE string serves as the header title, and it shows the feedback hint
			// when it equals the feedback resource text; any shared text is replaced.
			text = intent.getStringExtra(EXTRA_TYPE);//  内容样式(意见反馈)
			String feedback = getString(R.string.feedback);
	
			setHeaderTitle(text);
			mode = WRITE_MODE_DM;
	
			initLayout(mode);
	
			_user_id = intent.getStringExtra(EXTRA_USER);
			
			mEtBlog.setHint(text.equals(feedback)? getString(R.string.feedback_desc) : "");
		} else {
			// The new-post header is used unless the text equals FEEDBACK_TEXT. Given text is
			// placed with the cursor at its end, falling back to 0.
			if(text!=null && text.equals(FEEDBACK_TEXT)){//意见反馈
				setHeaderTitle(R.string.feedback);
			}else {
				setHeaderTitle(R.string.new_blog);
			}
		    
			mode = WRITE_MODE_NEW;
		    initLayout(mode);
		    
		    if (text != null) {
		    	EditText inputField = mTweetEdit.getEditText();
		    	inputField.setTextKeepState(text);
		    	Editable blogDraft = inputField.getText();
		    	int nTextLength = blogDraft.length();
		    	try {
		    		Selection.setSelection(blogDraft, nTextLength);
		    	} catch (IndexOutOfBoundsException e) {
		    		Selection.setSelection(blogDraft, 0);
		    	}
		    }
		    
		}
		// Shows the keyboard even for new mode, whose initLayout hid it while opening the sync
		// list.
		showSoftInputKey(true);
		
		//设置默认同步的sns icon
		if (mode == WRITE_MODE_REPOST && forword_weibo && !"sina".equals(ConfigUtil.currentUserType)) {
			mEtBlog.setText(retTextString);//设置(评论同时转发源微博)不显示
			mLayoutOperationThesame.setVisibility(View.GONE);
		}
		mAccount = new ArrayList<String>();
		UserTokenTable db = new UserTokenTable(EditActivity.this);
		// indexAct 1 reads the "home" sync list; otherwise the list is keyed by the current
		// account type.
		String synListKey = indexAct==1?"home":ConfigUtil.currentUserType+"";//区分主页和操作
		List<UserToken> mUserTokens = db.getSynList(synListKey);
		if (mUserTokens!=null) {
    		// Each branch adds every listed channel, so the default is all or nothing; other modes
    		// start with no sync.
    		if (WRITE_MODE_REPOST == mode && forword_weibo && !"sina".equals(ConfigUtil.currentUserType)) {
    			for (int i = 0; i < mUserTokens.size(); i++) {
    				mAccount.add((mUserTokens.get(i)).getChannel());
    			}
			} else if (mode == WRITE_MODE_NEW && publish_weibo) {
    			for (int i = 0; i < mUserTokens.size(); i++) {
    				mAccount.add((mUserTokens.get(i)).getChannel());
    			}
			} else if (WRITE_MODE_PHOTO == mode && publish_weibo) {
    			for (int i = 0; i < mUserTokens.size(); i++) {
    				mAccount.add((mUserTokens.get(i)).getChannel());
    			}
			}
		}
		if (mode == WRITE_MODE_REPLY) {
			//清空原微博内容只保留更新内容(防止对错评论对象)
			mEtBlog.setText("");
		}
		// A stored draft is offered only in new mode, including shares without an image.
		if (mode == WRITE_MODE_NEW) {
			loadDraft();//load new mode draft
		}
		// The watcher is added last, so the setText calls above, such as the reply-mode clear, do
		// not null _reply_id.
		mEtBlog.addTextChangedListener(new MyTextWatcher(this));
		
		return true;
	} else {
		return false;
	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onActivityResult on return from the effect screen, so a new picture is
		// processed here. It also reruns on every later resume, rebuilding the preview file and
		// forcing photo mode.
		if (mImageUri!=null) {
		    mode = WRITE_MODE_PHOTO;
		    getPic(mImageUri);
		}
	}
	
	private void addSendBtn(){
    	// The header button shares btnClickListener and is matched there by its HeaderSave id.
    	mHeaderSend.setBackgroundResource(R.drawable.btn_send_selector);
    	mHeaderSend.setText(R.string.write_label_send);
	    mHeaderSend.setOnClickListener(btnClickListener);
	}
	
    private void addInsertPicBtn(boolean isShow) {
	    mBtnInsertPic = (ImageButton)findViewById(R.id.ib_insert_pic);
	    mBtnInsertPic.setOnClickListener(btnClickListener);	    
	    // The button is shown only in the new-post layout; the other layouts pass false.
	    mBtnInsertPic.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    private void addInsertTopicBtn() {
	    mBtnInsertTopic = (ImageButton)findViewById(R.id.ib_insert_topic);
	    mBtnInsertTopic.setOnClickListener(btnClickListener);
	}

    private void addInsertFaceBtn() {
    	mBtnInsertFace = (ImageButton) findViewById(R.id.ib_insert_face);
    	mBtnInsertFace.setOnTouchListener(new BtnInsertFaceTouchListener());
    	
    	gridView = (GridView) findViewById(R.id.myGrid);
    	face_layout = (RelativeLayout) findViewById(R.id.face_layout);
    	//删除键
    	del_face_ibtn = (ImageButton)findViewById(R.id.del_face_ibtn);

    	// Face names in the grid line up by position with Utils.FACENAME, and the tapped name is
    	// inserted as text at the cursor.
    	gridView.setAdapter(new TweetFaceAdapter(this,Utils.FACEHASHMAP,Utils.FACENAME));
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    		// Inserts at the selection start, so with a selected range the face goes before it and
    		// the range is kept.
    		mEtBlog.getEditableText().insert(mEtBlog.getSelectionStart(), Utils.FACENAME[position]);		
    	}
    	});
    	
    	del_face_ibtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The guard keeps delete(start - 1, start) from getting a negative index; it
    			// removes one character, not a whole face name.
    			if (mEtBlog.getSelectionStart() > 0) {
				    //删除光标的前一个字符
    				mEtBlog.getEditableText().delete(mEtBlog.getSelectionStart() - 1,mEtBlog.getSelectionStart() ); 
    			}		
    		}
    	});
    }
    
    private void addInsertSysAdd() {
	    mBtnSysadd = (ImageButton) findViewById(R.id.ib_sysadd);
    	mBtnSysadd.setOnTouchListener(new BtnSysaddTouchListener());	    
    	// Hidden when stars_at is set; the adapter is attached only if the database returns a
    	// list.
    	mBtnSysadd.setVisibility(stars_at?View.GONE:View.VISIBLE); 	 
    	mListView = (ListView) findViewById(R.id.sysadd_ListView);

    	UserTokenTable db = new UserTokenTable(EditActivity.this);
    	String synListKey = indexAct==1?"home":ConfigUtil.currentUserType+"";//区分主页和操作
    	List<UserToken> mUserTokens = db.getSynList(synListKey);
    	if (mUserTokens!=null) {
    		mListView.setAdapter(new SyncAdapter(mUserTokens, EditActivity.this));
		}
    	//转发和意见反馈时不显示同步
    	if (mode ==  WRITE_MODE_REPOST && "sina".equals(ConfigUtil.currentUserType)) {
    		mBtnSysadd.setVisibility(View.GONE);
		}else if (FEEDBACK_TEXT.equals(text) && "sina".equals(ConfigUtil.currentUserType)) {
			mBtnSysadd.setVisibility(View.GONE);
		}
	}
    
    private void addInsertAtBtn() {
	    mBtnInsertAt = (ImageButton)findViewById(R.id.ib_insert_at);
	    mBtnInsertAt.setOnClickListener(btnClickListener);	    
	}

    private void addPicIv() {
	    mIvPic = (ImageView)findViewById(R.id.iv_insertpic);
	    mIvPic.setOnClickListener(btnClickListener);
	}
    
    private void addTextLimitUnitLayout() {
    	mLayoutTextLimitUnit = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
	    // Tapping the text-limit area offers to clear the content.
	    mLayoutTextLimitUnit.setOnClickListener(btnClickListener);
	}
    
    private void addReplyCb() {
	    mCbCommentSametime = (CheckBox)findViewById(R.id.cb_comment_sametime);
	    // The listener does nothing; SendTask reads isChecked directly when sending.
	    mCbCommentSametime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});   
    }
    
    /**
     * Shows or hides the same-time row and sets its description text; the row view is stored for
     * later hiding.
     */
    private void isShowOperationLayout(boolean isShow,String txt){
    	mLayoutOperationThesame = (LinearLayout)findViewById(R.id.ll_operation_thesame);
    	mLayoutOperationThesame.setVisibility(isShow?View.VISIBLE:View.GONE);
    	extraFeatureDescTV = (TextView)findViewById(R.id.tv_extra_feature_desc);
    	extraFeatureDescTV.setText(txt);
    }
    /**
     * 取得预览图及拍照的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	if (requestCode == REQUEST_IMAGE_CAPTURE	&& resultCode == Activity.RESULT_OK) {	
		// Some camera apps return a data URI. Otherwise tempUri keeps the EXTRA_OUTPUT file URI
		// set in openImageCaptureMenu.
		if(data != null && data.getData() != null) {
			tempUri = data.getData();
		}
		if(tempUri != null) {
			// A captured or picked image always goes through PictureEffectActivity first; only its
			// result becomes mImageUri.
			Intent intent = new Intent(EditActivity.this, PictureEffectActivity.class);
			intent.putExtra(Intent.EXTRA_STREAM, tempUri);
			startActivityForResult(intent, REQUEST_EFFECTPHOTO);
		}
	} else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == Activity.RESULT_OK) {// 相册选中
		if(data != null) {
			// With no data, tempUri keeps any earlier value, which may be an older capture.
			tempUri = data.getData();
		}
		if(tempUri != null) {
			Intent intent = new Intent(EditActivity.this, PictureEffectActivity.class);
			intent.putExtra(Intent.EXTRA_STREAM, tempUri);
			startActivityForResult(intent, REQUEST_EFFECTPHOTO);
		}
	} else if (requestCode == REQUEST_INPUT_ATME_TXT && resultCode == Activity.RESULT_OK) {// 手工输入AT
	    // The text from InputEditActivity is inserted as-is at the cursor, and empty input is
	    // ignored. The result intent must carry extras.
	    String inputString = data.getExtras().getString("inputtxt");
	    if (!Utils.isEmpty(inputString)) {
	    	mEtBlog.getEditableText().insert(mEtBlog.getSelectionStart(), inputString);
	    }
	} else if (requestCode == REQUEST_INPUT_HOTS_TXT	&& resultCode == Activity.RESULT_OK) {// 手工输入##
	    String inputString = data.getExtras().getString("inputtxt");
	    if (!Utils.isEmpty(inputString)) { 
	    	StringBuffer sb = new StringBuffer();
	    	// Wraps the topic in markers on both sides: input "abc" becomes "#abc#".
	    	sb.append("#").append(inputString).append("#");
	    	
	    	mEtBlog.getEditableText().insert(mEtBlog.getSelectionStart(), sb.toString());
	    } 
	}else if (requestCode == REQUEST_EFFECTPHOTO && resultCode == Activity.RESULT_OK) {// 处理图片
	    Uri uri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
	    if(uri != null) {
			// Only the thumbnail is set here; onResume then calls getPic, which writes the preview
			// file and switches to photo mode.
			mImageUri = uri;
			mIvPic.setImageBitmap(createThumbnailBitmap(mImageUri,MAX_BITMAP_SIZE));
		}
	}else if (requestCode == REQUEST_EFFECTPHOTO && resultCode == REQUEST_EFFECTPHOTO_CANCEL) {
		// 取消处理图片时保持原状
	} else if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PHOTO_LIBRARY) {
	    // A cancelled camera or picker drops the chosen image. A cancelled effect screen
	    // (REQUEST_EFFECTPHOTO_CANCEL) or @/# picker keeps the current one.
	    mImageUri = null;
	    // Clears every picture field and returns to new mode, matching the delete option of the
	    // preview dialog.
	    withPic = false;
	    mFile = null;
	    mode = WRITE_MODE_NEW;
	    mIvPic.setVisibility(View.GONE);
	}
    }

    /**
     * listener for button(action) definition
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// The et_mblog case falls through into default. Unlike the touch listener, it also
    		// resets the shown flags so the next toggle opens the panel again.
    		switch (v.getId()) {			
			case R.id.ib_insert_pic://相机图库转入
				createInsertPhotoDialog();
				break;
				
			case R.id.ib_insert_topic://话题
				insertTopic();
				break;
				
			case R.id.ib_insert_at://好友
				insertAt();
				break;
				
			case R.id.HeaderSave://发送
				doSend();
				break;
				
			case R.id.iv_insertpic://离线预览
				showPreviewPhotoDialog();
				break;
			case R.id.ll_text_limit_unit:
				clearBlogContent();
				break;
			case R.id.et_mblog:
				if (mListView!=null) {
		    		mListView.setVisibility(View.GONE);
		    		syncListShown = false;
				}
				if (face_layout!=null) {
					face_layout.setVisibility(View.GONE);
					faceShown = false;
				}
			default:
			    break;
    		}
    	}
    };

    /**
     * 同步账号列表，处理 CheckBox 状态变化
     */
    class SyncAdapter extends BaseAdapter {
    	/**
    	 * Adapter over the sync tokens; the checkbox in each row edits mAccount.
    	 */
    	private List<UserToken> mList;// mList
    	private ImageView cIcon;
    	private TextView cTitle;
    	private CheckBox cCheckbox;
    	private Context mContext;
    	
    	public SyncAdapter(List<UserToken> mlList,Context mContext){	
    		mList = mlList;
    		this.mContext  = mContext;
    	}

    	@Override
    	public int getCount() {
    		return mList.size();
    	}

   
    	@Override
    	public Object getItem(int position) {
    	return mList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    	// The row position doubles as its id.
    	return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Icon, title, tag and default check are set only when a row is inflated; a recycled
    		// row keeps what it showed before.
    		if (convertView == null) {
    		convertView = LayoutInflater.from(mContext).inflate(R.layout.sync_child_item, null);
    		
    		UserToken user = mList.get(position);
    		cIcon = (ImageView)convertView.findViewById(R.id.syncChildIcon);
    		cTitle = (TextView)convertView.findViewById(R.id.syncChildName);
    		cCheckbox = (CheckBox)convertView.findViewById(R.id.syncChildCheck);
    		
    		String channel = user.getChannel();
			//取得本地化不同微博ICON
			if("sina".equals(channel)){
				cIcon.setBackgroundResource(R.drawable.icon_sina_small);
			}else if("qq".equals(channel)){
				cIcon.setBackgroundResource(R.drawable.icon_qq_small);
			}else if("sohu".equals(channel)){
				cIcon.setBackgroundResource(R.drawable.icon_sohu_small);
			}else if("wangyi".equals(channel)){
				cIcon.setBackgroundResource(R.drawable.icon_wangyi_small);
			}else{
				cIcon.setBackgroundResource(R.drawable.icon);
			}
    		
    		cTitle.setText(user.getUserName());//取名
    		// The tag holds the channel string that the listener adds to or removes from mAccount.
    		cCheckbox.setTag(user.getChannel());//取名
    		//判断输入方式(0,1,4)并且 是否为微博分享 or 发布时需要同步(取默认)
    		if(WRITE_MODE_REPOST == mode && forword_weibo){
    			cCheckbox.setChecked(true);
    		}else if(mode == WRITE_MODE_NEW && publish_weibo){
    			cCheckbox.setChecked(true);
    		}else if(WRITE_MODE_PHOTO == mode && publish_weibo){
    			cCheckbox.setChecked(true);
    		}else{
    			cCheckbox.setChecked(false);
    		}
    		
    		}
    		// Re-fetched because cCheckbox is one field shared by all rows. The listener is
    		// attached after setChecked, so default checks on new rows do not fire it.
    		cCheckbox = (CheckBox)convertView.findViewById(R.id.syncChildCheck);
    		cCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if (isChecked) {
			    	// Checking never adds a duplicate channel.
			    	if (!mAccount.contains(buttonView.getTag().toString())) {
			    		mAccount.add(buttonView.getTag().toString());
					}
			    	
			    	// In repost mode, checking a channel swaps the box to the quoted original,
			    	// hides the same-time row and limit, and disables editing.
			    	if(mode == WRITE_MODE_REPOST){//回到转发模式屏蔽掉输入框内容，只显示转发部分内容
			    		mEtBlog.setText(retTextString);
			    		mLayoutOperationThesame.setVisibility(View.GONE);
			    		//关掉输入框可进入性
			    		setAllfocus(false);
			    		mLayoutTextLimitUnit.setVisibility(View.GONE);
			    	}
			    } else {
			    	if  (mAccount.contains(buttonView.getTag().toString())) {
			    		mAccount.remove(buttonView.getTag().toString());
					}
			    	
			    	// When the last channel is unchecked in repost mode, the forwarded text,
			    	// editing and hidden rows come back.
			    	if(mode == WRITE_MODE_REPOST && mAccount.size() == 0){//没有同步账号时恢复转发输入内容
			    		mEtBlog.setText(text);
			    		setAllfocus(true);
			    		mLayoutOperationThesame.setVisibility(View.VISIBLE);
			    		mLayoutTextLimitUnit.setVisibility(View.VISIBLE);
			    	}
			    }
		   }});
		    
		    return convertView;
		   }
    	} 
    
   
    /**
     * 表情框和同步列表的显示状态
     */
    boolean faceShown = false;
    /**
     * Opening the face panel or the sync list closes the other.
     */
    boolean syncListShown = false;
   
    class BtnInsertFaceTouchListener implements View.OnTouchListener{
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Pressing hides the keyboard, and releasing toggles the face panel; returning false lets
	    // the button still get its own touch handling.
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	 showSoftInputKey(false);
	    	break;
	    	
	    case MotionEvent.ACTION_UP:
	    	insertFace();
	    }
	    return false;
	}}
    
    class BtnSysaddTouchListener implements View.OnTouchListener{	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		// Pressing hides the keyboard, and releasing toggles the sync list.
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    	    	 showSoftInputKey(false);
    			break;
    			
    		case MotionEvent.ACTION_UP:
    			insertSysAdd();	
    		}
    		return false;
    	}
    }
    
    
    /** 
     * create short cut handler
     */
    public void createShortCut(String action) {
    	// The launcher asks for a shortcut with ACTION_CREATE_SHORTCUT; the reply is an intent
    	// describing its name, icon and launch intent.
    	if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
    		indexAct =1;//indexAct 为1强制自己网站
    			// 创建放在桌面上的快捷方式的名称
    			Intent addShortCut = new Intent();
    			addShortCut.putExtra(
    				Intent.EXTRA_SHORTCUT_NAME,
    				getString(R.string.edit_shortcut_desk_lable));
    			// 创建快捷方式的图标
    			Parcelable icon = Intent.ShortcutIconResource.fromContext(EditActivity.this, R.drawable.icon);
    			addShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
    			// 设置快捷方式所对应的Intent
    			Intent clickShortCut = new Intent(ACTION_SHORTCUT).putExtra("shortCut", true);
    			addShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, clickShortCut);
    			//当前desktop存在同名的快捷方式时，不能再创建
    			addShortCut.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
    			
    			setResult(RESULT_OK, addShortCut);
    			
    		} else {
    			// Every other launch sets RESULT_CANCELED as the result.
    			setResult(RESULT_CANCELED);
    	}
    }
        
    /** 
     * whether this activity was started from the desktop shortcut
     * @return true if started from the shortcut
     */
    public static boolean isShortCut() {
    	// Reads the static action of the most recent launch, not of a given instance.
    	return ACTION_SHORTCUT.equals(action);
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// Only a running send task records the flag.
	if (mSendTask != null
		&& mSendTask.getStatus() == AsyncTask.Status.RUNNING) {
	    outState.putBoolean(SIS_RUNNING_KEY, true);
	}
    }

    

    /** 
     * Creates new tweet intent filled with the given text
     * @return create intent 
     */
    public static Intent createNewTweetIntent(String text) {
	// The text arrives as Intent.EXTRA_TEXT and lands in the default branch with the cursor at its
	// end.
	final Intent intent = new Intent(ACTION_NEW);
	intent.putExtra(Intent.EXTRA_TEXT, text);
	return intent;
    }
    
    public static Intent createNewTweetIntent(int indexAct) {
        // Passing 1 selects the forced own-site path.
        final Intent intent = new Intent(ACTION_NEW);
        intent.putExtra("indexAct", indexAct);
        return intent;
    }
    
    /** 
     * Creates new reply intent
     * @param screenName
     * @param replyId
     * @param repostId
     * @return New reply intent
     */
    public static Intent createNewReplyIntent(String screenName, String replyId, String repostId) {
	final Intent intent = new Intent(ACTION_REPLY);
	// EXTRA_USER is what makes _onCreate choose reply-to-user mode.
	intent.putExtra(EXTRA_USER, screenName);
    intent.putExtra(EXTRA_REPLY_ID, replyId);
    intent.putExtra(EXTRA_REPOST_ID, repostId);
	return intent;
    }
    public static Intent createNewReplyIntent(String screenName, String replyId) {
        // Only the reply id is put, so _onCreate sees no EXTRA_USER and uses comment mode.
        final Intent intent = new Intent(ACTION_REPLY);
        intent.putExtra(EXTRA_REPLY_ID, replyId);
        return intent;
        }

    /** 
     * Creates comment intent, with comment_forword_txt about the reply
     */
    public static Intent createReplyIntent(Context content, String screenName,String text,String replyId, String repostId) {
		final Intent intent = new Intent(ACTION_REPLY);
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(content);
    	String simplePostfix = mPreferences.getString("rt_prefix", content.getString(R.string.pref_rt_prefix_default));
    	// The forward text is empty when the text or repostId is empty or the literal "null".
    	// Otherwise buildString makes "||@name: text", e.g. name "bob" and text "hi" give "||@bob:
    	// " plus the simplified "hi".
    	intent.putExtra(EXTRA_COMMENT_FORWORD_TXT, Utils.isEmpty(text) || Utils.isEmpty(repostId) || "null".equals(repostId) ? "" : buildString(simplePostfix, "@"+screenName, text));
	intent.putExtra(EXTRA_REPLY_ID, replyId);
	return intent;
    }

    /** 
     * Creates repost intent, with reTweetText about the origin
     */
    public static Intent createNewRepostIntent(Context content, String text,String originText, String screenName, String inReplyToScreenName, String repost_id, String id) {
	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(content);
	String simplePostfix = mPreferences.getString("rt_prefix", content.getString(R.string.pref_rt_prefix_default));
	String orginText = "";
	// The quoted original is built from inReplyToScreenName only when there is an original text
	// and id is not the literal "null".
	if (!Utils.isEmpty(originText) && !"null".equals(id)) {
	    orginText = buildStringShareWeibo(simplePostfix, inReplyToScreenName,originText);
	}
	String replyText = "";
	// The box text is the "||@name: text" quote when text and id are present, empty when id is
	// "null", and otherwise the quoted original itself.
	if (!Utils.isEmpty(text) && !Utils.isEmpty(id) && !"null".equals(id)) {
	    replyText = buildString(simplePostfix, "@"+screenName, text);
	} else if("null".equals(id)){//回复自己的微博
		replyText = "";
	}else{
		replyText = orginText;
	}
	//发给自己
	if(Utils.isEmpty(orginText)){
	    orginText = buildStringShareWeibo(simplePostfix, screenName,text);//转发接原文
	}
	final StringBuffer originTextBuffer = new StringBuffer();
	originTextBuffer.append(orginText);
	//加上来源
	if( !"sina".equals(ConfigUtil.currentUserType)){
		originTextBuffer.append("[").append(getSource(ConfigUtil.currentUserType)).append("]");
	}
	
	final Intent intent = new Intent(ACTION_REPOST);
	// The box gets the reply text, while the quoted original travels separately in
	// EXTRA_RETWEETTEXT.
	intent.putExtra(Intent.EXTRA_TEXT, replyText);
	intent.putExtra(EXTRA_REPOST_ID, repost_id);
	intent.putExtra(EXTRA_RETWEETTEXT, originTextBuffer.toString());
	return intent;
    }
    
    /**
     * 微博来源标示问题
     */
    private static String getSource(String curWeibo){
    	String txtString = "新浪微博";
    	// Matching ignores case, and an unknown type gets the same label as the first case.
    	if ("sina".equalsIgnoreCase(curWeibo)) {
    		txtString = "新浪微博";
		}else if ("qq".equalsIgnoreCase(curWeibo)) {
			txtString = "腾讯微博";
		}else if ("wangyi".equalsIgnoreCase(curWeibo)) {
			txtString = "网易微博";
		}else if ("sohu".equalsIgnoreCase(curWeibo)) {
			txtString = "搜狐微博";
		}
    	return txtString;
    }
    
    /** 
     * Builds the quoted text "||@name: text"
     */
    private static String buildString(String simplePostfix, String screenName, String text){
    	// The output is the two bars, the name as passed, a colon and the simplified text;
    	// simplePostfix is not read.
    	StringBuffer sbBuffer = new StringBuffer();
    	sbBuffer.append("||").append(screenName)
    		.append(": ")
    		.append(Utils.getSimpleTweetText(text));

	return sbBuffer.toString();
    }
    
    /** 
     * 转发微博的转发内容
     */
    private static String buildStringShareWeibo(String simplePostfix, String screenName, String text) {
    	// The pattern matches "@" followed by any run of CJK ideographs, letters, digits,
    	// underscore or hyphen, including a bare "@". replaceAll works on the whole input, so the
    	// first pass removes every match: "hi @bob_1 ok" becomes "hi  ok".
    	Pattern pattern = Pattern.compile("@([一-龥A-Za-z0-9_-]*)?");
    	Matcher matcher = pattern.matcher(text);
    	while (matcher.find()) {
    		text = matcher.replaceAll("");
    	}
    	
    	StringBuffer sbBuffer = new StringBuffer();
    	// Prefix, space and slash, then the name, a colon and the simplified text.
    	sbBuffer.append("转").append(" /")
    		.append(screenName)
    		.append(": ")
    		.append(Utils.getSimpleTweetText(text));
    	
    	String shareText = sbBuffer.toString();
    	// Text longer than 134 characters is cut to its first 134.
    	if (shareText.length()>134) {// 长度限制
			shareText = shareText.substring(0,134);
		}
    	return shareText;
		}
    
    /** 
     * Creates direct message intent
     */
	public static Intent createDMessageIntent(String userId, String type) {
		final Intent intent = new Intent(ACTION_DM);
		// CLEAR_TOP reuses an existing instance in the task. The user is put only when non-empty,
		// and the type is always put.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		if (!Utils.isEmpty(userId)) {
		    intent.putExtra(EXTRA_USER, userId);
		}
		intent.putExtra(EXTRA_TYPE, type);
	
		return intent;
	}
    
    /** 
     * create a new intent for a image, a photo for tweet
     * @param activity
     * @param imageUri
     * @param indexAct
     * @return the send intent
     */
    public static Intent createImageIntent(Activity activity, Uri imageUri, int indexAct) {
	// ACTION_SEND sends the new intent through the share branch of _onCreate, which forces
	// indexAct to 1 whatever is put here.
	final Intent intent = new Intent(Intent.ACTION_SEND);
	intent.putExtra(Intent.EXTRA_STREAM, imageUri);
	try {
	    // When the caller is an EditActivity, its text and ids are carried over; any other
	    // activity gets an intent with only the stream.
	    EditActivity write = (EditActivity) activity;
	    intent.putExtra(Intent.EXTRA_TEXT, write.mTweetEdit.getText());
	    intent.putExtra(EXTRA_REPLY_ID, write._reply_id);
	    intent.putExtra(EXTRA_REPOST_ID, write._repost_id);
	    intent.putExtra("indexAct", indexAct);	
	} catch (ClassCastException cce) {
	}
	return intent;
    }
  
    @Override
    protected void onDestroy() {
    	// Cancels a running send and dismisses the progress dialog so neither outlives the screen.
    	if (mSendTask != null
    		&& mSendTask.getStatus() == AsyncTask.Status.RUNNING) {
    	    mSendTask.cancel(true);
    	}
    	if (dialog != null)
    	    dialog.dismiss();
    	super.onDestroy();
    }

    /**
     * 不同输入方式调用
     */
    private void setupNewBlog() {
		// addInsertFaceBtn must run before addInsertSysAdd, because insertSysAdd, called right
		// after by initLayout, uses face_layout. addInsertSysAdd also reads mode, so mode must be
		// assigned before initLayout.
		addInsertPicBtn(true);
		addInsertTopicBtn();
		addInsertAtBtn();
    	addInsertFaceBtn();  
    	addPicIv();  
    	addTextLimitUnitLayout();
		addSendBtn();
		addInsertSysAdd();
    }

    
    /** 
     * show or hide the soft keyboard
     */
    private void showSoftInputKey(boolean flagShow ) { 
    	// Both calls use mEtBlog, so it must be found before the first call.
    	if (flagShow) {
    		imm.showSoftInput(mEtBlog, 0); 
		}else {
			imm.hideSoftInputFromWindow(mEtBlog.getWindowToken(), 0);
		}
    }
    
     /** 
      * 显示或隐藏表情框 
     */ 
    private void insertFace(){
	 	// Opening the face panel closes the sync list; closing only hides the panel.
	 	if (!faceShown) {
	 		face_layout.setVisibility(View.VISIBLE);
	 		if(mListView!=null){
	 			mListView.setVisibility(View.GONE);
	 			syncListShown = false;
	 		}
	 		faceShown = true;
		} else {
			face_layout.setVisibility(View.GONE);
			faceShown = false;
		}
	}
  
    /** 
     * 显示或隐藏同步列表
     */
    private void insertSysAdd(){
    	// Opening the list hides the face panel; face_layout must already exist. initLayout calls
    	// this once for new posts, so the list starts open.
    	showSoftInputKey(false);
    	if (!syncListShown) {
			if(mListView!=null){
				mListView.setVisibility(View.VISIBLE);	
			}
			face_layout.setVisibility(View.GONE);
			syncListShown = true;
			faceShown = false;
		} else {
			if(mListView!=null){
				mListView.setVisibility(View.GONE);
			}
			syncListShown = false;
		}
    }
    
    /**
     * The comment layout has no picture button and no sync list, but it does have the same-time
     * row and checkbox.
     */
    private void setupReply(String txt) {   
        isShowOperationLayout(true,txt);
	    addInsertPicBtn(false);
		addInsertTopicBtn();
		addInsertAtBtn();
		addInsertFaceBtn(); 
		addTextLimitUnitLayout();
		addSendBtn();
		addReplyCb();
    }
    
	/**
	 * The repost layout is the comment layout plus the sync list.
	 */
	private void setupRepost(String txt) {
    	addInsertPicBtn(false);
    	isShowOperationLayout(true, txt);
		addInsertTopicBtn();
		addInsertAtBtn();
		addInsertFaceBtn();
		addTextLimitUnitLayout();
		addSendBtn();
		addReplyCb();
		addInsertSysAdd();
    }
    
    /**
     * Used for reply-to-user mode: no picture, no same-time row and no sync list.
     */
    private void setupRepostUser() {
    	addInsertPicBtn(false);
		addInsertTopicBtn();
		addInsertAtBtn();
		addInsertFaceBtn();
		addTextLimitUnitLayout();
		addSendBtn();
    }
 
    private void setupDMessage() {
    	addInsertPicBtn(false);
		addInsertTopicBtn();
		addInsertAtBtn();
		addInsertFaceBtn();
		addTextLimitUnitLayout();
		addSendBtn();
    }
    
    private void initLayout(int mode) {
    	// Photo and sync modes have no case, so no layout is built for them; they are reached only
    	// after a layout already exists.
    	switch (mode) {
    	case WRITE_MODE_NEW:
    		setupNewBlog();
    		showSoftInputKey(false);
    		insertSysAdd();
    		break;
    	case WRITE_MODE_REPLY:
    		setupReply(getString(R.string.write_label_meanwhile_forword));
    		showSoftInputKey(true);
    		break;
    	case WRITE_MODE_REPOST:
    		setupRepost(getString(R.string.write_label_meanwhile_comment));
    		showSoftInputKey(true);
    		break;
    	case WRITE_MODE_DM:
    		setupDMessage();
    		showSoftInputKey(true);
    		break;
    	case WRITE_MODE_REPLY_USER:
    		setupRepostUser();
    		showSoftInputKey(true);
    		break;
    	}
    }

    /**
     * 是否需要输入@处理
     */
    protected void insertAt() {
    	// The forced path inserts a fixed string resource at the cursor. Otherwise the panels are
    	// closed and InputEditActivity is opened for a name.
    	if (indexAct !=1 	) {
    		if(face_layout!=null){
    			face_layout.setVisibility(View.GONE);
    			faceShown = false;
    		}
    		if (mListView!=null) {
    			mListView.setVisibility(View.GONE);
    			syncListShown = false;
    		}
    	    Intent intent = new Intent(this, InputEditActivity.class);
    	    intent.putExtra("inputtype", ATME_INPUT_TYPE); // @手动输入
    	    startActivityForResult(intent, REQUEST_INPUT_ATME_TXT);
		} else {
			mEtBlog.getEditableText().insert(mEtBlog.getSelectionStart(), getString(R.string.edit_input_name));
		}
    }
    
    /**
     * 是否需要输入##处理
     */
    protected void insertTopic() {
    	// On the forced path or for one account type, two markers are inserted and the cursor is
    	// moved between them. With the cursor at 5, inserting gives 7, and it is set back to 6.
    	if (indexAct ==1 || "sohu".equals(ConfigUtil.currentUserType)) {//强制写微博
    	    mEtBlog.getEditableText().insert(mEtBlog.getSelectionStart(), "##");
    	    mEtBlog.setSelection(mEtBlog.getSelectionStart()-1);
		} else {
		    if(face_layout!=null){
		    	face_layout.setVisibility(View.GONE);
		    	faceShown = false;
		    }
		    if (mListView!=null) {
		    		mListView.setVisibility(View.GONE);
		    		syncListShown = false;
		    }
	   
		    Intent intent = new Intent(this, InputEditActivity.class);
		    intent.putExtra("inputtype", HOTS_INPUT_TYPE); // 话题手动输入
		    startActivityForResult(intent, REQUEST_INPUT_HOTS_TXT);
		}
    }
    
    /**
     * 清除文字内容
     */
    protected void clearBlogContent() {
    	// Asks for confirmation only when there is text to clear.
    	if (!mEtBlog.getText().toString().equals("")) {	
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(R.string.notice_copy);
    	    builder.setMessage(R.string.write_label_delete_word);
    	    builder.setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			    mEtBlog.setText("");
    			}
    	    });
    	    builder.setNegativeButton(R.string.general_lable_cancel, null);
    	    builder.create().show();
    	}
    }
    
    /**
     * 判断是否有需要删除图片
     */
    protected void showPreviewPhotoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.write_label_delete_pic);
			builder.setItems(R.array.edit_items_del, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
				// The item index follows the order of the edit_items_del array: 0 removes the
				// picture, 1 opens ZoomActivity and 2 cancels.
				switch (item) {
				   case 0://删除图片
					mIvPic.setImageBitmap(null);
					mImageUri = null;
					withPic = false;
					mFile = null;
					mode = WRITE_MODE_NEW;
					mIvPic.setVisibility(View.GONE);
					break;
				   case 1://预览显示图片
						Intent intent = new Intent(EditActivity.this, ZoomActivity.class);
						// mImageUri must be non-null here; the preview view is only visible after
						// getPic.
						intent.putExtra("PhotoUri", mImageUri.toString());
						intent.putExtra("Flag",  "1");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
				      break;
					case 2://取消
					 builder.create().dismiss();// 关闭dialog
					 break;
				}
		    }
		});

		   AlertDialog alert = builder.create();
		   alert.show();
    	}
    
    /**
     * 插入图片方式的选择
     */
    protected void createInsertPhotoDialog() {
	// Item 0 opens the camera and item 1 the gallery, matching the switch below.
	CharSequence[] items = { getString(R.string.write_label_take_a_picture),
		getString(R.string.write_label_choose_a_picture) };

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(getString(R.string.write_label_insert_picture));
	builder.setItems(items, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int item) {
		switch (item) {
		case 0:
		    openImageCaptureMenu();// 拍照
		    break;
		case 1:
		    openPhotoLibraryMenu();
		}
	    }
	});
	AlertDialog alert = builder.create();

	alert.show();
    }
    /**
     * 插入图片方式一
     */
    protected void openImageCaptureMenu() {
		try {
		    // SD卡缓存目录
		    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mImageFile = new File(Environment.getExternalStorageDirectory()+ "/weibokong/", "545k_upload.jpg");
			tempUri = Uri.fromFile(mImageFile);// 原始图片文件
			
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		    }
		} catch (Exception e) {
		    // A failure while starting the camera is only logged.
		    Log.e(TAG, e.getMessage());
		}
    }
    
    /**
     * 插入图片方式二
     */
    protected void openPhotoLibraryMenu() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type may be picked; the result comes back under REQUEST_PHOTO_LIBRARY.
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
    }
    
    /**
     * Action for send button
     */
    private void doSend() {
    	// Taps are ignored while a send is running.
    	if (mSendTask == null
    		|| mSendTask.getStatus() != AsyncTask.Status.RUNNING) {
    	    // Empty text without a picture is refused, except for reposts, which may forward
    	    // without a comment.
    	    if (Utils.isEmpty(mTweetEdit.getText().toString()) && !withPic && mode != WRITE_MODE_REPOST) {
    			Toast.makeText(this,
    				getString(R.string.write_label_send_msg_no_content),
    				Toast.LENGTH_LONG).show();
    	    } else {
				String sysWeibo = ConfigUtil.currentUserType;
				// Checked channels turn NEW into SYNC and PHOTO into SYNC_PHOTO, and whichSync
				// builds the target string. The mode field keeps this change, so a retry after
				// failure stays in the sync mode.
				if (mAccount!=null && mAccount.size()>0) {//同步&&本站
					if (mode == WRITE_MODE_NEW) {
					    mode = WRITE_MODE_SYNC;
					} else if (mode == WRITE_MODE_PHOTO) {
					    mode = WRITE_MODE_SYNC_PHOTO;
					}
					sysWeibo = whichSync(mAccount,indexAct);//sina,qq...
				} else if(indexAct ==1){//自己微博限定，但没同步
					Toast.makeText(EditActivity.this,getString(R.string.write_label_send_msg_no_sync), Toast.LENGTH_LONG).show();
					return;
				}
		
				mSendTask = new SendTask();// 执行有关发布微博内容的网络异步任务
				mSendTask.setListener(mSendTaskListener);
				TaskParams params = new TaskParams();
				// The mode and targets are passed as parameters; SendTask reads everything else
				// from fields.
				params.put("mode", mode);
				params.put("sysWeibo", sysWeibo);
				mSendTask.execute(params);
    			}
	    }
    }

    private TaskListener mSendTaskListener = new TaskAdapter() {

    	@Override
    	public void onPreExecute(GenericTask task) {
    	    onSendBegin();
    	}

    	@Override
    	public void onPostExecute(GenericTask task, TaskResult result) {
    		// AUTH_ERROR logs out and shows the default failure text. OK and IO_ERROR use retMsg,
    		// and OVERTOP formats the overtop count.
    		String message = getString(R.string.write_label_send_failed);
    		if (result == TaskResult.AUTH_ERROR) {
    			logout();
    		} else if (result == TaskResult.OK) {
    		    onSendSuccess();
    		    message=retMsg;
    		} else if (result == TaskResult.IO_ERROR) {
    		    onSendFailure();
    		    message=retMsg;
    		}else if(result == TaskResult.OVERTOP){
    			onSendFailure();
    			message = MessageFormat.format(getString(R.string.overtop_edit_limited), overtop);
    		}else if(result == TaskResult.NO_DATA){//不能只转发图片
    			onSendFailure();
    			message=MessageFormat.format(getString(R.string.write_label_send_msg_no_content), overtop);
    		}
    		
    		// A null or empty retMsg falls back to the generic failure text.
    		if(Utils.isEmpty(message)){
        		Toast.makeText(getApplicationContext(),getString(R.string.write_label_send_failed),Toast.LENGTH_SHORT).show();
    		}else{
        		Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
    		}
    	}

    	@Override
    	public String getName() {
    	    return "SendTask";
    	}
    };

    /**
     * On send begin
     */
    private void onSendBegin() {
		// Input and the send button stay disabled until success or failure re-enables them.
		disableEntry();
	
		dialog = ProgressDialog.show(EditActivity.this, "", getString(R.string.page_status_updating), true);
		if (dialog != null) {
		    dialog.setCancelable(true);
		}
    }

    /**
     * On send success
     */
    private void onSendSuccess() {
	// Ids are cleared before finish, and the keyboard is hidden through the TweetEdit box.
	if (dialog != null) {
	    dialog.dismiss();
	}
	_reply_id = null;
	_repost_id = null;
	_user_id = null;

	enableEntry();
	finish();
	// Hide the soft keyboard
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(mTweetEdit.getEditText().getWindowToken(), 0);
    }

    /**
     * On send failure
     */
    private void onSendFailure() {
		// Relies on onSendBegin having set dialog; both are run by the task listener.
		dialog.setMessage(getString(R.string.page_status_unable_to_update));
		dialog.dismiss();
		enableEntry();
    }

    private void enableEntry() {
		mTweetEdit.setEnabled(true);
		mHeaderSend.setEnabled(true);
    }

    private void disableEntry() {
		mTweetEdit.setEnabled(false);
		mHeaderSend.setEnabled(false);
    }

    /**
     * Get the absolute file path of the photo behind a content Uri
     * @param uri
     */
    protected String getAbsoluteImagePath(Uri uri) {
		// can post image
		String[] proj = { MediaStore.Images.Media.DATA };
		// Get the cursor
		Cursor cursor = managedQuery(uri, proj, null, null, null);
	
		// Takes the DATA column of the first row; the query must return a cursor with at least one
		// row.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		
		cursor.moveToFirst();
	
		return cursor.getString(column_index);
    }

    /**
     * After insert photo,get the Uri of photo file
     * 
     * @param uri
     */
    private void getPic(Uri uri) {
		// The preview view is shown first. Content URIs are kept as they are, and other URIs are
		// rebuilt as file URIs from their path.
		changeStyleWithPic();
		withPic = true;
		mFile = null;
		if (uri.getScheme().equals("content")) {
		    mImageUri = uri;
		} else {
			String path = uri.getPath();
			File file = new File(path);
			mImageUri = Uri.fromFile(file);
		}
		// 压缩图片
		mFile = bitmapToFile(createThumbnailBitmap(mImageUri, 800), "preview.jpg");
	
		mIvPic.setImageBitmap(createThumbnailBitmap(mImageUri, MAX_BITMAP_SIZE));
		
		// Without a preview file the send button is disabled, since photo mode cannot upload.
		if (mFile == null) {//无法生成预览文件
		    disableEntry();
		}
    }

    private boolean isAppDataFile(Uri uri) {
		// Content URIs and path-less URIs are never treated as app data.
		if ("content".equals(uri.getScheme()) || uri.getPath() == null) {
		    return false;
		}
		try {
		    String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		    String path = new File(uri.getPath()).getCanonicalPath();
		    // Canonical paths resolve ".." and symlinks, so a path inside dataDir that steps out
		    // and back in still matches. A path that merely starts with the same letters does not,
		    // because of the separator.
		    return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
		    // When paths cannot be resolved, the file counts as app data and the share is refused.
		    return true;
		}
    }

    private File bitmapToFile(Bitmap bitmap, String filename) {
		File file = null;
		// Returns null when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    // SD卡预览缓存文件夹
		    file = new File(Environment.getExternalStorageDirectory()	+ "/weibokong/", filename);
		    file.getParentFile().mkdirs();
		    
		    try {
				FileOutputStream out = new FileOutputStream(file);
				// A null bitmap still leaves an empty file behind, and that file is returned.
				if (bitmap != null) {
				    // Written as JPEG at quality 80.
				    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
				    	out.flush();	
				    	out.close();	
				    }
				}
		    } catch (FileNotFoundException e) {
				Log.e(TAG, "Sorry, the file can not be created");
				return null;
		    } catch (IOException e) {
				Log.e(TAG, "IOException occurred when save upload file");
				return null;
		    }
		}
		return file;
    }

    /**
     * Change the layout with the uploading pictures
     */
    private void changeStyleWithPic() {
	    mIvPic.setVisibility(View.VISIBLE);
    }

 
    /**
     * 按比例缩小后的位图
     * @param uri
     * @param size 宽高的上限
     * @return
     */
    private Bitmap createThumbnailBitmap(Uri uri, int size) {

		// Two passes: the first reads only the bounds, and the second decodes with a power-of-two
		// sample size. A missing or unreadable stream returns null.
		Bitmap b = null;
		InputStream is = null;
		
		try {
	
		    is = getContentResolver().openInputStream(uri);
	
		    BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
		    
			BitmapFactory.decodeStream(is, null, options);
		    
			is.close();
		    
		    //缩放比例
		    int be = 1;
			while (true) {
				// The divisor doubles until both sides fit. For 3000x2000 and size 400: 1 gives
				// 3000, 2 gives 1500, 4 gives 750, and 8 gives 375 by 250, so be is 8. Unknown
				// bounds of -1 pass at 1.
				if (options.outWidth / be <= size && options.outHeight / be <= size) {
					break;
				}
				be *= 2;
			}
		    options.inJustDecodeBounds = false;
		    options.inSampleSize = be;
		    
		    is = getContentResolver().openInputStream(uri);
		    b = BitmapFactory.decodeStream(is, null, options); 
		} catch (IOException e) {
		    Log.w(TAG, e);
		    return null;
		} finally {
		    if (is != null) {
			try {
			    is.close();
			} catch (IOException e) {
			    Log.w(TAG, e);
			}
		    }
		}
		return b; 
    }
    
    /**
     * Which one was chosen for syncing
     */
    private String whichSync(List mList,int index) {
		// Builds the channel list sent as sysWeibo. If the number of checked channels equals the
		// number of rows in the sync list, the result is "public". Otherwise,
		// outside the forced-own-site case, each checked channel is followed by a comma and the
		// current site is appended: ["qq","sohu"] on "sina" gives "qq,sohu,sina". With indexAct 1
		// the channels are only comma-joined: ["qq","sohu"] gives "qq,sohu". A single channel
		// keeps a trailing comma: ["qq"] gives "qq,".
		StringBuffer sf = new StringBuffer();
		//判断是否是全选同步
		if (mList.size() == mListView.getAdapter().getCount()) {
			sf.append("public");
		}else {
			if (index!=1) {
				for (int i = 0; i < mList.size(); i++) {
					sf.append(mList.get(i)).append(",");
				}
				sf.append(ConfigUtil.currentUserType);//强制本站
			}else {//同步和强制转化到指定网站
				for (int i = 0; i < mList.size(); i++) {
					sf.append(mList.get(i));
					if (i != mList.size() - 1) {
						sf.append(",");
					}else {
						if(mList.size() == 1){//选择一个同步单个也加","表示强制
							sf.append(",");
						}
					}
				}
			}
		}
	
		return sf.toString();
    }
    
    /** 
     * 设置输入框和插入按钮是否可用
     */
    private void setAllfocus(boolean enable) {
    	// Each view is null-checked, because the layouts create different sets of buttons.
    	if (mEtBlog!=null) {
    		mEtBlog.setEnabled(enable);
    	}
    	if (mBtnInsertTopic!=null) {
    		mBtnInsertTopic.setEnabled(enable);
    	}
    	if (mBtnInsertFace!=null) {
    		mBtnInsertFace.setEnabled(enable);
    	}
    	if (mBtnInsertAt!=null) {
    		mBtnInsertAt.setEnabled(enable);
    	}
    }
    

    private class SendTask extends GenericTask {

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
	    // Runs on a worker thread, but still reads the text box and checkbox fields directly.
	    TaskParams param = params[0];

	    JSONObject result = null;
	    boolean isSuccess = false;
	    ElvaliaMBlogControl elvaliaMBlogControl = ElvaliaMBlogControl.getInstance(getApplicationContext());
    try {	
    			// Newlines are removed and the ends trimmed before counting: 141 characters give
    			// overtop 1 and an OVERTOP result without any network call.
    			String status = mTweetEdit.getText().toString().replace("\n", "").trim();//微博
    			//For local text limit 
    			overtop = status.length() - 140;
    			if(overtop > 0){
        			return TaskResult.OVERTOP;
        		}
				// This local mode, from the parameters, shadows the field.
				int mode = param.getInt("mode");
				String sysWeibo = param.getString("sysWeibo");
				Log.i(TAG, "Send Status. Mode : "+mode);

				switch (mode) {
						case WRITE_MODE_REPLY:
							// A missing id is only logged; the request is still made.
							if (_reply_id == null) {
									Log.e(TAG, "Cann't send status in REPLY mode, reply_id is null");
							}
							
							// For one account type, the forward text is always appended. For other
							// types, except a second excluded one, it is appended only when
							// comment-same-time is checked.
							if(!Utils.isEmpty(comment_forword_txt)){//转发同时回复并接回不同的表示
								if ("qq".equals(ConfigUtil.currentUserType)) {
									status += comment_forword_txt;
								}else if(!"sohu".equals(ConfigUtil.currentUserType) && mCbCommentSametime.isChecked()) {
									status += comment_forword_txt;
								}
								
							}
							// The last argument is "0" when the checkbox is checked and "1"
							// otherwise.
							result = elvaliaMBlogControl.forwordStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
									WeiboConApplication.mApi.getCurWeiboSecret(), _reply_id, status, mCbCommentSametime.isChecked()?"0":"1");
							isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							break;
							
						case WRITE_MODE_REPOST:
							if (_repost_id == null) {
									Log.e(TAG, "Cann't send status in REPOST mode, repost_id is null");
							}
							
							String comment = "";
							// An empty status sends "0". Otherwise it is "0" when checked and "2"
							// when not.
							if (Utils.isEmpty(status)) {
								comment = "0";//转发不评论
							}else{
								comment = mCbCommentSametime.isChecked() ? "0" : "2";
							}
							//是否是自己网站为转发
							if (ConfigUtil.currentUserType.equalsIgnoreCase(sysWeibo)) {
								//跟系统"转发"区分
								if (!Utils.isEmpty(status)&&"sohu".equals(ConfigUtil.currentUserType)&&!Utils.isEmpty(text)) {
									status = status.replace(text, "");
								}
								result = elvaliaMBlogControl.forwordStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), _repost_id, status, comment);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}else {
							    if (Utils.isEmpty(status)) {//不能只转发图片
									// A repost to other channels needs text.
									return TaskResult.NO_DATA;//为防止忽然全选了再发送
								}
							    result = elvaliaMBlogControl.forwordPublic(ConfigUtil.currentUserType, sysWeibo, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), _repost_id, status,originTxt(status));
							    System.err.println(result);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}
							break;
							
						case WRITE_MODE_DM:
					    result = elvaliaMBlogControl.newDirectMessage(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
								WeiboConApplication.mApi.getCurWeiboSecret(), _user_id, status);
							isSuccess = elvaliaMBlogControl.isSuccess(result, 1);
							break;
							
						case WRITE_MODE_PHOTO:
							// The field being non-null means getPic made a preview. The upload,
							// however, uses the original image, resized by getUploadFile.
							if (mFile != null) {
								File file;
								// File URIs map straight to a path, and content URIs are resolved
								// through the media store.
								if (mImageUri.toString().contains("file:///")) {
								    file = new File(mImageUri.getPath());
								} else {
								    file = new File(getAbsoluteImagePath(mImageUri));
								}
								try {
								    file = getUploadFile(file);
								} catch (Exception ioe) {
								    Log.e(TAG, ioe.getMessage(), ioe);
								    Log.e(TAG, "Cann't compress images.");
								}
								
								//自己网站
							    result = elvaliaMBlogControl.updateStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), status, file);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}else {
								// Wrong -_- ! But try it to post status with 
								// out photo;
								Log.e(TAG, "Cann't send status in PICTURE mode, photo is null");
								// Without a preview file, text only is posted to sysWeibo, which
								// in this mode is the current type.
								result = elvaliaMBlogControl.updateStatusPublic(sysWeibo, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), status);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}
							break;
							
						case WRITE_MODE_SYNC:
							// With an API object, the current tokens are used. Without one, only
							// the forced path posts, using the fixed strings shown as token and
							// secret.
							if (sysWeibo!=null&&WeiboConApplication.mApi!=null) {
								result = elvaliaMBlogControl.updateStatusPublic(sysWeibo, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), status);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}else if (sysWeibo!=null&&indexAct ==1) {//强制走第三者应用
								result = elvaliaMBlogControl.updateStatusPublic(sysWeibo, "token", "secret", status);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}
							break;
							
						case WRITE_MODE_SYNC_PHOTO:
							if (mFile != null) {
								// This local variable shadows the field, which has already been
								// checked above.
								File mFile;
								if (mImageUri.toString().contains("file:///")) {
								    mFile = new File(mImageUri.getPath());
								} else {
								    mFile = new File(getAbsoluteImagePath(mImageUri));
								}
								try {
								    mFile = getUploadFile(mFile);
								} catch (Exception ioe) {
								    Log.e(TAG, ioe.getMessage(), ioe);
								    Log.e(TAG, "Cann't compress images.");
								}
								if (sysWeibo!=null&&WeiboConApplication.mApi!=null) {
									result = elvaliaMBlogControl.updateStatus(sysWeibo, WeiboConApplication.mApi.getCurWeiboToken(), 
											WeiboConApplication.mApi.getCurWeiboSecret(), status, mFile);
									isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
								}else if (sysWeibo!=null&&indexAct ==1) {//强制走第三者应用
								    result = elvaliaMBlogControl.updateStatus(sysWeibo, "token", "secret", status, mFile);
									isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
								}
								
							}else {
								// Wrong -_- ! But try it to post status with 
								// out photo;
								Log.e(TAG, "Cann't send status in PICTURE mode, photo is null");
								result = elvaliaMBlogControl.updateStatusPublic(sysWeibo, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), status);
								isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							}
							break;
						case WRITE_MODE_REPLY_USER:
							if (_reply_id == null) {
									Log.e(TAG, "Cann't send status in REPLY mode, reply_id is null");
							}
							// For one account type, the repost id is passed with the user and
							// reply ids; other types get the reply id and the user.
							if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
								result = elvaliaMBlogControl.replyStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), _repost_id, status,_user_id, _reply_id);
							}else {
								result = elvaliaMBlogControl.replyStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
										WeiboConApplication.mApi.getCurWeiboSecret(), _reply_id, status,_user_id);
							}
							isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
							break;
							
						default: 
							// New mode, and any mode not listed, posts a plain status to the
							// current account type.
							result = elvaliaMBlogControl.updateStatus(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
									WeiboConApplication.mApi.getCurWeiboSecret(), status);
							isSuccess = elvaliaMBlogControl.isSuccess(result, 6);
				}
		} catch (WeiboException e) {
			Log.e(TAG, e.getMessage(), e);
	
			// 401 becomes AUTH_ERROR, which makes the listener log out; any other code becomes
			// IO_ERROR.
			return e.getStatusCode() == 401 ? TaskResult.AUTH_ERROR : TaskResult.IO_ERROR;
			
		} catch (Exception e) {
			// Other exceptions are logged, and the method goes on to parse whatever result it has.
			Log.e(TAG, e.getMessage(), e);
		}
		try {
			retMsg = elvaliaMBlogControl.parseMsg(result);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// A failed parse leaves retMsg unchanged; the result follows only isSuccess.
		return (isSuccess) ? TaskResult.OK : TaskResult.IO_ERROR;
    }
   }
    
   /**
    * 获得同步列表(除本站外)
    */
   private List<UserToken> fetchSynList() {
	   // For each of the four types other than the current one, the last login token is added if
	   // one exists.
	   final String[] weiboType = {"sina", "wangyi", "qq", "sohu"};
	   UserTokenTable dbHelper = new UserTokenTable(this);
	   List<UserToken> userTokens = new ArrayList<UserToken>();
	   for (int k = 0; k <weiboType.length;k++) {
		   if (!weiboType[k].equalsIgnoreCase(ConfigUtil.currentUserType)) {
			   UserToken userToken = dbHelper.getLastLoginId(weiboType[k], String.valueOf(1));
			   if(userToken!=null){
				   userTokens.add(userToken);
			   }
		   }
	   }
	   
	return userTokens;
   }
   
   /*压缩后的文件*/
   private File getUploadFile(File file){
	   // The image is decoded at full size, resized to the bounds set by the upload_photo
	   // preference, and rewritten under the same file name in the external folder.
	   Bitmap bitmap =  BitmapFactory.decodeFile(file.getPath());
	   final ImageManager imanager = WeiboConApplication.mProfileImageCacheManager.getImageManager();
	   Bitmap bitmap2 = imanager.resizeBitmap(bitmap, getUploadPhotoSize(1),getUploadPhotoSize(2));
	   return bitmapToFile(bitmap2, file.getName());
   }

   private int getUploadPhotoSize(int type) {
	   final String UPLOAD_PHOTO_TYPE_LOW = getString(R.string.pref_upload_photo_type_low);
	   final String UPLOAD_PHOTO_TYPE_MIDDLE = getString(R.string.pref_upload_photo_type_middle);
	   final String UPLOAD_PHOTO_TYPE_ORIGINAL = getString(R.string.pref_upload_photo_type_original);
		// Preference values are compared with string resources, and a missing value means the
		// middle setting.
		String uploadPhotoType = getPreferences().getString("upload_photo", UPLOAD_PHOTO_TYPE_MIDDLE);
		Log.d(TAG, uploadPhotoType);
		
		
		// Type 1 gives 1200, 480 or 800 and type 2 gives 1600, 800 or 1280, for original, low and
		// middle. Type 0 gives 100, 40 or 60, and any other type is returned as is.
		switch (type) {
			case 0:
				if (UPLOAD_PHOTO_TYPE_ORIGINAL.equals(uploadPhotoType)) {
					return 100;
				}else if (UPLOAD_PHOTO_TYPE_LOW.equals(uploadPhotoType)) {
					return 40;
				}else {
					return 60;
				}
	
			case 1:
				if (UPLOAD_PHOTO_TYPE_ORIGINAL.equals(uploadPhotoType)) {
					return 1200;
				}else if (UPLOAD_PHOTO_TYPE_LOW.equals(uploadPhotoType)) {
					return 480;
				}else {
					return 800;
				}
				
			case 2:
				if (UPLOAD_PHOTO_TYPE_ORIGINAL.equals(uploadPhotoType)) {
					return 1600;
				}else if (UPLOAD_PHOTO_TYPE_LOW.equals(uploadPhotoType)) {
					return 800;
				}else {
					return 1280;
				}
			default:
				return type;
		}
	}

   //包含三部分 .||(@.:)评论. /@.:正文.[来源自平台]
   private String originTxt(String text) {
	   String originTxt = "";
	    if (!Utils.isEmpty(text)) {
			// Keeps what comes before the last "||", e.g. "nice||@a: hi" gives "nice". Failing
			// that, the quoted original is removed, and otherwise the whole text is used.
			int pos = text.lastIndexOf("||");
		    if (pos != -1) {
		    	originTxt = text.substring(0, pos);
		    } else if (text.indexOf(retTextString) != -1) {
		    	originTxt = text.replace(retTextString, "");
			}else {
				originTxt = text;
			}
	    }
		return originTxt;
   }
   
   /**
    * 内容清空时重置回复 id
    */
   private class MyTextWatcher implements TextWatcher
   {
       
       private EditActivity _activity = null;

       public MyTextWatcher(EditActivity activity){
           this._activity = activity;
       }

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the box drops _reply_id, so a later comment send only logs the missing id.
			if (s.length() == 0) {
				this._activity._reply_id = null;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}
	   
   }

   /**
    * save blog to draft
    */
   public void saveDraftToDB() {
       Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(
		   R.string.save_draft_lable).setPositiveButton(R.string.general_lable_ok, new android.content.DialogInterface.OnClickListener() { // 确定
		  
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			    // The draft holds the current user id, the box text, the pic string saved by
			    // saveDraft, the account type and the current time. The screen finishes after
			    // inserting it.
			    Draft draft = getDraft(WeiboConApplication.getMyselfId(), mEtBlog.getText().toString(), pic, ConfigUtil.currentUserType, new Date(System.currentTimeMillis()));
			    WeiboConApplication.mDb.insertDraft(draft);
			    finish();
			}
			
	   }).setNeutralButton(R.string.general_lable_cancel, new android.content.DialogInterface.OnClickListener() { // 取消
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.dismiss();
			// Cancel finishes the screen without saving.
			finish();
		}
	   }).create();
       
       dialog.show();
	   }
   	
   /**
    * load blog from draft
    */
   public void loadDraftFromDB(final Draft draft) {
	   Dialog draft_dialog = new AlertDialog.Builder(EditActivity.this).setTitle(R.string.alert).setMessage(
		   R.string.load_draft_lable).setPositiveButton(R.string.general_lable_ok, new android.content.DialogInterface.OnClickListener() { // 确定
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			    // Restores the text with the cursor at its end. A stored picture goes through
			    // getPic, which needs the new-post preview view, and the mode is then set to
			    // photo.
			    mEtBlog.setText(draft.getDraft_txt());
			    mEtBlog.setSelection(draft.getDraft_txt().length());
			    String uriString = draft.getDraft_pic();
			    if (!Utils.isEmpty(uriString)) {
			    	getPic(Uri.parse(draft.getDraft_pic()));
				    mode = WRITE_MODE_PHOTO;
				}
			}
	   }).setNeutralButton(R.string.del_button_label, new android.content.DialogInterface.OnClickListener() { // 删除
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// Deletion is keyed by the draft's user id.
			WeiboConApplication.mDb.delDraft(draft.getUserid());
		}
	   }).setNegativeButton(R.string.general_lable_cancel, new android.content.DialogInterface.OnClickListener() { // 取消
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.dismiss();
		}
	   }).create();
       draft_dialog.show();
	   }
   
   /**
    * load blog from draft and get lastest data
    */
   private void loadDraft() {
       // Only the current account's draft is offered.
       Draft draft = WeiboConApplication.mDb.fetchDraftOfUser(WeiboConApplication.getMyselfId());
       // No dialog is shown when no draft is stored.
       if (draft != null) {
		loadDraftFromDB(draft);
	   }
   }
	
   /**
    * get new draft
    */
   public Draft getDraft(String userID, String txt, String pic, String channel, Date date) {
    	// Wraps the values in a new Draft with no further processing.
    	return new Draft(userID, txt, pic, channel, date);
   }

   /**
    * Rewrite back handler
    */
   @Override
   protected void addBackButton() {
	   mHeaderBack = (Button) findViewById(R.id.HeaderBack);
	   mHeaderBack.setBackgroundResource(R.drawable.back_btn_selector);
	   mHeaderBack.setText(R.string.page_label_go_back);
	   mHeaderBack.setOnClickListener(new View.OnClickListener() {	
		   @Override
			   public void onClick(View v) {
				   InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				   // The keyboard is hidden before leaving; a shortcut launch also logs out before
				   // the draft step.
				   imm1.hideSoftInputFromWindow(mHeaderBack.getWindowToken(),
						   InputMethodManager.HIDE_NOT_ALWAYS);
				// 从快捷方式进入时注销
				   	if (isShortCut()) {
				   		logout();
				   	}
				   saveDraft();
			   }
	   });
   }
   
   private void saveDraft() {
		 // A picture alone is enough to offer saving a draft.
		 if (mImageUri == null) {
		 	pic = "";
		 } else {
		 	pic = mImageUri.toString();
		 }
		 // With no text and no picture, the screen just finishes.
		 if (Utils.isEmpty(pic) && Utils.isEmpty(mEtBlog.getText().toString())) {
		 	finish();
		 } else {
		 	saveDraftToDB();
		 }
       
    }
   
   /**
    * Rewrite back key
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       if (keyCode == KeyEvent.KEYCODE_BACK) {
       	// The back key follows the same draft path as the header back button, which finishes
       	// the screen itself.
       	saveDraft();
       	// Returning true stops the default back handling from finishing before the draft dialog is
       	// answered.
       	return true;
       }
       // Keys other than back keep the default handling.
       return super.onKeyDown(keyCode, event);
   }

}
