/*
 * Lets the user change their nickname and profile picture, then saves both to the account in the
 * background. The opening intent supplies the profile, the user id and the current nickname
 * (EXTRA_TEXT), which later serves as the baseline for spotting a change. A new picture goes from
 * camera or gallery to PictureEffectActivity and then to getPic, which shrinks it, writes it to
 * external storage and sets pic and mImageUri for the upload. Pressing save runs UpdateProfile,
 * which validates the nickname per ConfigUtil.currentUserType, updates it only if changed and
 * uploads a picked picture. The resulting TaskResult goes to updateProfileListener, which shows a
 * toast or returns to ProfileActivity.
 */
package cn.elvalia.weiboc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.PictureEffectActivity;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.TextHelper;
import cn.elvalia.weiboc.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravelio.User;
import bravelio.WeiboException;

public class EditProfileActivity extends WithHeaderActivity {

	private static final String TAG = "EditProfileActivity";
	private static final int REQUEST_IMAGE_CAPTURE = 101;
	private static final int REQUEST_PHOTO_LIBRARY = 102;
	private static final int REQUEST_EFFECTPHOTO = 105;
	public static final int REQUEST_EFFECTPHOTO_CANCEL = 106;	

	private ImageView mIvPortrait;

	private EditText mTvNickName;

	/**
	 * File the camera is told to write into; set in openImageCaptureMenu.
	 */
	private File mImageFile;

	/**
	 * Current picture URI: first the camera target or gallery item, then the effect result, and
	 * finally the shrunken temp file that uploadPicture sends.
	 */
	private Uri mImageUri;

	/**
	 * Held so that a second save tap while the task is still running is ignored rather than
	 * starting another update.
	 */
	private GenericTask updateProfileGenericTask;
	/**
	 * Profile passed in by the caller; one update path resends its sex, birth date, location codes
	 * and description unchanged alongside the new name.
	 */
	private User profileinfo;

	private File mFile;
	
	private String userId;
	
	/**
	 * Set only after an edited picture was made into a thumbnail file; tells the save task to
	 * upload it.
	 */
	private boolean pic = false;
	
	/**
	 * Message picked by the validation branch in the background task and shown by the listener on
	 * NICK_ERROR.
	 */
	String nickError;
	String nick;
	/**
	 * Nickname the screen opened with; a save calls the nickname update only when the field
	 * differs from it.
	 */
	private String text;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {

			setContentView(R.layout.edit_userinfo);
			initHeader(HEADER_STYLE_SAVE);
			setHeaderTitle(R.string.edit_profile);

			findViewById(R.id.llUploadPortrait).setOnClickListener(listener);
			findViewById(R.id.rlNick).setOnClickListener(listener);
			
			mIvPortrait = (ImageView) findViewById(R.id.ivPortrait);
			mTvNickName = (EditText) findViewById(R.id.tvNick_content);
			
			mHeaderSave = (Button) findViewById(R.id.HeaderSave);
			mHeaderSave.setBackgroundResource(R.drawable.btn_send_selector);
			mHeaderSave.setText(R.string.page_label_save);
			mHeaderSave.setOnClickListener(listener);

			final Intent intent = getIntent();
			final String action = intent.getAction();
			final Bundle bundle = intent.getExtras();
			profileinfo = (User) intent.getSerializableExtra("PROFILEINFO");
			userId = intent.getStringExtra("userid");

			Uri imageUri = null;
			if (bundle != null) {
				text = bundle.getString(Intent.EXTRA_TEXT);
				imageUri = (Uri) bundle.get(Intent.EXTRA_STREAM);
			}

			// Only this action shows a starting portrait, looked up in the profile image cache by
			// the EXTRA_STREAM URI.
			if ("Edit_Profile_Action".equals(action)) {
				mIvPortrait.setImageBitmap(WeiboConApplication.mProfileImageCacheManager.get(imageUri.toString(), null));
			}
			mTvNickName.setText(text);
			mTvNickName.requestFocus();

			return true;
		}
		return false;
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.llUploadPortrait:
					createInsertPhotoDialog();
					break;

				case R.id.HeaderSave:
					// An empty nickname stops the save before any task starts.
					if (Utils.isEmpty(mTvNickName.getText().toString())) {
						Toast.makeText(EditProfileActivity.this,
								R.string.username_cant_empty,
								Toast.LENGTH_LONG).show();
						return;
					} else if (updateProfileGenericTask != null
							&& updateProfileGenericTask.getStatus() == AsyncTask.Status.RUNNING) {
						return;
					} else {
						updateProfileGenericTask = new UpdateProfile();
						updateProfileGenericTask.setListener(updateProfileListener);
						// The params are empty; the task reads everything from the activity's
						// fields.
						TaskParams params = new TaskParams();
						updateProfileGenericTask.execute(params);
					}
					break;
			}
		}
	};

	private boolean uploadPicture() {
			if(mImageUri.toString().contains("file:///"))
			{
				mFile = new File(mImageUri.getPath());
			}else
			{
				mFile = new File(getAbsoluteImagePath(mImageUri));
			}
			// This account type uploads by path and gets a boolean back; the others upload the
			// File and count success as a returned user with a non-empty profile image URL. Any
			// exception gives false.
			if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
				try {
					return getApi().updateProfileImageQQ(mFile.getAbsolutePath());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return false;
			} else {
				try {
					User mUser = getApi().updateProfileImage(mFile);
					if (mUser == null || mUser.getProfileImageUrl().equals("")) {
						return false;
					}
				} catch (WeiboException e) {
					Log.e(TAG, e.getMessage(), e);
					return false;
				}
				return true;
			}
	}

	/**
	 * Sends the new nickname. For one account type the other profile fields come from profileinfo,
	 * so they are resent as they were. Otherwise only the name is sent and the nickname is read
	 * back from the returned user, as its name or its non-empty screen name depending on type; the
	 * result is true when that nickname differs from text. A WeiboException gives false.
	 */
	private boolean updateProfile(String name) {
		try {
			if ("qq".equals(ConfigUtil.currentUserType)) {
				return getApi().updateProfile(name, profileinfo.getSex(), profileinfo.getYear(),
						profileinfo.getMonth(), profileinfo.getDay(), profileinfo.getCountrycode(), profileinfo.getProvincecode(), profileinfo.getCitycode(), profileinfo.getDescription());
			} else {
				User user = getApi().updateProfile(name, null, null, null, null);
				String nick = "";
				if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					nick = user.getName();
				} else {
					if (!TextHelper.isEmpty(user.getScreenName())) {
						nick = user.getScreenName();
					} else {
						nick = user.getName();
					}
				}
				return !text.equals(nick);
			}
		} catch (WeiboException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Save task: shows a progress dialog, then validates, updates and uploads off the UI thread.
	 */
	class UpdateProfile extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(true, null);
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = TaskResult.OK;
			try {
				nick = mTvNickName.getText().toString();
				int length = nick.length();

				// flag marks that a nickname update was attempted; updateProfile holds its
				// outcome.
				boolean flag = false;
				boolean updateProfile = false;
				Pattern pattern;
				// Each account type has a length range checked first and then a character pattern,
				// and both must pass. For example, in this branch a 3-character name such as ab1
				// matches the pattern's {2,30} but fails the 4 to 30 length check.
				if ("sina".equals(ConfigUtil.currentUserType)) {
					pattern = Pattern.compile("^[a-zA-Z0-9_\\-\\u4e00-\\u9fa5]{2,30}$");
					nickError = getString(R.string.sinanicknameerror);
					if (length < 4 || length > 30) {
						return TaskResult.NICK_ERROR;
					}
				} else if ("qq".equals(ConfigUtil.currentUserType)) {
					pattern = Pattern.compile("^[a-zA-Z0-9_\\-\\u4e00-\\u9fa5]{1,12}$");
					nickError = getString(R.string.qqnicknameerror);
					if (length < 1 || length > 12) {
						return TaskResult.NICK_ERROR;
					}
				} else if ("sohu".equals(ConfigUtil.currentUserType)) {
					pattern = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{2,12}$");
					nickError = getString(R.string.sohunicknameerror);
					if (length < 2 || length > 12) {
						return TaskResult.NICK_ERROR;
					}
				} else {
					pattern = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{2,24}$");
					nickError = getString(R.string.wangyinicknameerror);
					if (length < 3 || length > 24) {
						return TaskResult.NICK_ERROR;
					}
				}
				Matcher matcher = pattern.matcher(nick);
				if (!matcher.find()) {
					return TaskResult.NICK_ERROR;
				}
				// An unchanged nickname skips the network call, so a save with only a new picture
				// leaves the name alone.
				if (!text.equals(nick)) {
					flag = true;
					updateProfile = updateProfile(nick);
				}
	            // The picture is uploaded after the nickname, so a failed upload reports
	            // HEAD_PROFILE_FAILED even when the name was already changed.
	            if (pic) {
					boolean uploadFlag = uploadPicture();
	            	if (!uploadFlag) {
	       			 	return TaskResult.HEAD_PROFILE_FAILED;
	       		 	}
	            }
	            
	            // A failed nickname update maps to NOT_FOLLOWED_ERROR, which the listener shows as
	            // the name-already-registered toast.
	            if(flag) {
	            	return updateProfile ? TaskResult.OK : TaskResult.NOT_FOLLOWED_ERROR;
	            }else{
	            	return TaskResult.OK ;
	            }
				
			} catch (Exception e) {
				// Any unexpected exception ends as FAILED, shown as the generic update failure.
				Log.e(TAG, e.getMessage(), e);
				result = TaskResult.FAILED;
			}
			return result;			
		}
	}

	private TaskListener updateProfileListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// On success opens ProfileActivity for userId and closes this screen; every other
			// result keeps the screen open with a toast.
			if (TaskResult.OK == result) {
				Intent intent = ProfileActivity.createIntentToEditProfile(userId, 1);
				startActivity(intent);
				finish();
			} else if (TaskResult.NOT_FOLLOWED_ERROR == result) {
				Toast.makeText(EditProfileActivity.this,
						R.string.nike_name_has_reg, Toast.LENGTH_SHORT)
						.show();
			} else if (TaskResult.NICK_ERROR == result) {
				Toast.makeText(EditProfileActivity.this,
						nickError, Toast.LENGTH_SHORT)
						.show();
			} else if (TaskResult.HEAD_PROFILE_FAILED == result) {
				Toast.makeText(EditProfileActivity.this,
						R.string.update_head_profile_failed, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(EditProfileActivity.this,
						R.string.update_user_failed, Toast.LENGTH_SHORT)
						.show();
			}
			// Runs for every result, so the progress dialog opened in onPreExecute is closed.
			showDialog(false, null);
		}

		@Override
		public String getName() {
			return "updateProfileListener";
		}
	};
	
	/**
	 * Item 0 opens the camera and item 1 the gallery; both report back through onActivityResult.
	 */
	protected void createInsertPhotoDialog() {
		CharSequence[] items = { getString(R.string.write_label_take_a_picture),
				getString(R.string.write_label_choose_a_picture) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_choose_picture);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					openImageCaptureMenu();
					break;

				case 1:
					openPhotoLibraryMenu();
					break;

				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Builds a send intent carrying the same EXTRA_STREAM and EXTRA_TEXT extras that _onCreate
	 * reads, plus a pic flag; no target component is set here.
	 */
	public static Intent createImageIntent(Activity activity, Uri uri,
			String body) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra("pic", true);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			// With EXTRA_OUTPUT set, the camera may return no data, or an intent without it.
			// mImageUri then keeps the file URI set in openImageCaptureMenu.
			if (data != null && data.getData() != null) {
				mImageUri = data.getData();
			}
			if (mImageUri != null) {
				final Intent intent = new Intent(this,
						PictureEffectActivity.class);
				intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
				startActivityForResult(intent, REQUEST_EFFECTPHOTO);
			}
		} else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == RESULT_OK) {
			// Without data, mImageUri keeps whatever it held before.
			if (data != null) {
				mImageUri = data.getData();
			}
			if (mImageUri != null) {
				final Intent intent = new Intent(this,
						PictureEffectActivity.class);
				intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
				startActivityForResult(intent, REQUEST_EFFECTPHOTO);
			}
		} else if (requestCode == REQUEST_EFFECTPHOTO && resultCode == RESULT_OK) {
			Uri imageUri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
			if (imageUri != null) {
				pic = true;
				getPic(imageUri);
			}
		}
	}
	
	protected void openImageCaptureMenu() {
		try {
			// The photo is written to external storage, so it must be mounted.
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return;
			}

			// The timestamped name gives each capture its own file in the external storage root.
			mImageFile = new File(Environment.getExternalStorageDirectory(),
					getPhotoFileName());
			mImageUri = Uri.fromFile(mImageFile);

			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return;
		}
	}
	
	protected void openPhotoLibraryMenu() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
	}
	
	/**
	 * The name is a fixed prefix, an underscore, the current time in milliseconds and .jpg.
	 */
	private String getPhotoFileName() {
		long temp = System.currentTimeMillis();
		return "545k" + "_" + temp + ".jpg";
	}
	
	/**
	 * Content URIs are kept; any other URI is rebuilt as a file URI from its path.
	 */
	private void getPic(Uri u) {
		if (u.getScheme().equals("content")) {
			mImageUri = u;
		} else {
			String uriPath = u.getPath();
			File imageFile = new File(uriPath);
			mImageUri = Uri.fromFile(imageFile);
		}
		Bitmap bmp = createThumbnailBitmap(mImageUri, 400);
		// Always written as temp.jpg, so each new picture overwrites the previous one.
		File file = bitmapToFile(bmp, "temp.jpg");
		// A picture that can't be read or written (storage unmounted) is reported and not uploaded.
		if (bmp == null || file == null) {
			pic = false;
			Toast.makeText(this, R.string.update_head_profile_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// From here mImageUri is a file URI, so uploadPicture takes its direct-path branch.
		mImageUri = Uri.fromFile(file);
		mIvPortrait.setImageBitmap(bmp);
	}
	
	/**
	 * Reads the DATA column of the first row the provider returns for the URI, which holds the
	 * image's file path.
	 */
	protected String getAbsoluteImagePath(Uri photoUri) {
		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor cursor = managedQuery(photoUri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
	
	/**
	 * Decodes in two passes: bounds only, to pick a sample size, then the pixels.
	 */
	private Bitmap createThumbnailBitmap(Uri uri, int width) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Smallest power-of-two sample size that fits the image within width
            int scale = 1;
            // For example, 1600x1200 with width 400: scale 1 gives 1600, 2 gives 800, 4 gives
            // 400x300, which fits, so inSampleSize is 4.
            while (true) {
                if ((options.outWidth / scale) <= width && (options.outHeight / scale) <= width) {
                    break;
                }
                scale *= 2;
            }

            // The first stream was consumed by the bounds pass, so a fresh one is opened before
            // the real decode.
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            // The sampled image is always stretched to 200x200 and loses its aspect ratio,
            // whatever width was passed. A file that can't be decoded gives null.
            if (bitmap != null)
            bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200,
                    true);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
        return bitmap;
    }
	
	/**
	 * Saves bitmap as an 80-quality JPEG in the weibokong folder on external storage, creating the
	 * folder if needed. Returns null when storage isn't mounted or the file can't be opened or
	 * written.
	 */
	private File bitmapToFile(Bitmap bitmap, String name) {
		File file = null;
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return file;
		}
		file = new File(Environment.getExternalStorageDirectory()+"/weibokong/", name);
		file.getParentFile().mkdirs();
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			if (bitmap != null) {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream)) {
					outStream.flush();
					outStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			file = null;
			Log.e(TAG, "Sorry, the file can not be created");
		} catch (IOException e) {
			file = null;
			Log.e(TAG,
					"IOException occurred when save upload file");
		}
		return file;

	}
}
