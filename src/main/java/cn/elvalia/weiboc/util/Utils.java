/*
 * Static helpers shared by the screens: a network check, date parsing and relative formatting,
 * HTML-to-text conversion and emoticon rendering. It also sniffs image types, decodes downscaled
 * pictures and keeps login-notice flags in default SharedPreferences. The public static fields are
 * app-wide mutable state, and the emoticon arrays fill FACEHASHMAP at class load.
 */
package cn.elvalia.weiboc.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import cn.elvalia.weiboc.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared static helpers and flags.
 */
public class Utils {

	/** Shown notices since the last reset (BaseActivity). */
	public static int notifyCount = 0;
	/** Type of the active network (ConnectivityManager.TYPE_*), -1 when there is none; set by isNetworkAvailable. */
	public static int connType = -1;
	/** Which timeline a refresh is for: "weiboc", "atme", "comment", "dm" or "". Assign literals only. */
	public static String refreshType = "";
	/** false while a list flings. */
	public static boolean ScrollState = true;

	/**
	 * SimpleDateFormat is not thread-safe, so getRelativeDate locks on this instance; other users
	 * need the same lock.
	 */
	public static final DateFormat AGO_FULL_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	/** Body and title-bar backgrounds; index 0 is the default. Thumbnails in the same order: default_gvicon, mainbg1_gvicon, bg1_gvicon, bg3_gvicon, bg6_gvicon, bg7_gvicon, bg8_gvicon, bg9_gvicon. */
	public static final int[] BACKGROUNDIDS = { R.drawable.default_bg, R.drawable.mainbg1, R.drawable.bg1,
			R.drawable.bg3, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9 };
	/**
	 * Same length and order as BACKGROUNDIDS, so one index picks the body and the title bar
	 * together.
	 */
	public static final int[] BACKGROUNDIDS_TITLE = { R.drawable.title_bar, R.drawable.title_bar, R.drawable.bg1_1,
			R.drawable.bg3_3, R.drawable.title_bar, R.drawable.bg7_7, R.drawable.bg8_8, R.drawable.title_bar };

	/** Emoticon codes as typed into a post; FACENAME[i] is drawn with R.drawable.face(i+1). */
	public static final String[] FACENAME = { "[呵呵]", "[嘻嘻]", "[哈哈]", "[爱你]", "[晕]", "[泪]", "[馋嘴]",
			"[抓狂]", "[哼]", "[可爱]", "[怒]", "[汗]", "[害羞]", "[睡觉]", "[钱]", "[偷笑]", "[酷]", "[衰]",
			"[吃惊]", "[闭嘴]", "[鄙视]", "[挖鼻屎]", "[花心]", "[鼓掌]", "[失望]", "[思考]", "[生病]", "[亲亲]",
			"[怒骂]", "[太开心]", "[懒得理你]", "[右哼哼]", "[左哼哼]", "[嘘]", "[委屈]", "[吐]", "[可怜]",
			"[打哈气]", "[做鬼脸]", "[握手]", "[耶]", "[good]", "[弱]", "[不要]", "[ok]", "[赞]", "[来]",
			"[蛋糕]", "[心]", "[伤心]" };
	private static final int[] FACEIDS = { R.drawable.face1, R.drawable.face2, R.drawable.face3,
			R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8,
			R.drawable.face9, R.drawable.face10, R.drawable.face11, R.drawable.face12, R.drawable.face13,
			R.drawable.face14, R.drawable.face15, R.drawable.face16, R.drawable.face17, R.drawable.face18,
			R.drawable.face19, R.drawable.face20, R.drawable.face21, R.drawable.face22, R.drawable.face23,
			R.drawable.face24, R.drawable.face25, R.drawable.face26, R.drawable.face27, R.drawable.face28,
			R.drawable.face29, R.drawable.face30, R.drawable.face31, R.drawable.face32, R.drawable.face33,
			R.drawable.face34, R.drawable.face35, R.drawable.face36, R.drawable.face37, R.drawable.face38,
			R.drawable.face39, R.drawable.face40, R.drawable.face41, R.drawable.face42, R.drawable.face43,
			R.drawable.face44, R.drawable.face45, R.drawable.face46, R.drawable.face47, R.drawable.face48,
			R.drawable.face49, R.drawable.face50 };
	/** Emoticon code to drawable id. */
	public static final HashMap<String, Integer> FACEHASHMAP = new HashMap<String, Integer>();
	static {
		// Relies on FACENAME and FACEIDS having the same length (50) and order; a longer FACENAME
		// would throw here at class load.
		for (int i = 0; i < FACENAME.length; i++) {
			FACEHASHMAP.put(FACENAME[i], FACEIDS[i]);
		}
	}

	/**
	 * A bracket pair around one to six non-bracket characters, e.g. [哈哈]; each match is then
	 * looked up in FACEHASHMAP.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,6}\\]");
	/**
	 * Eleven digits, starting with 1 and then 3-9, across the whole string; isMobileNO trims
	 * first.
	 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			connType = -1;
			return false;
		}
		// connType is also reset to -1 above when there is no connection, so it always matches the
		// latest answer.
		connType = info.getType();
		return true;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static long getNowTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Reads the text WeiboConDatabase.DB_DATE_FORMATTER writes; null for null or unreadable text.
	 */
	public static Date parseDateTimeFromSqlite(String dateString) {
		if (dateString == null) {
			return null;
		}
		try {
			// A new formatter on each call avoids sharing a SimpleDateFormat between threads.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(dateString);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * "刚刚", "n分钟前", "n小时前" within a day, otherwise the full date.
	 */
	public static String getRelativeDate(Date date) {
		if (date == null) {
			return "";
		}
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		// A future time counts as zero seconds ago.
		if (diff < 0) {
			diff = 0;
		}
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			// 125 s gives 2分钟前 and 7200 s gives 2小时前; integer division rounds down.
			return (diff / 60) + "分钟前";
		} else if (diff < 24 * 3600) {
			return (diff / 3600) + "小时前";
		}
		synchronized (AGO_FULL_DATE_FORMATTER) {
			return AGO_FULL_DATE_FORMATTER.format(date);
		}
	}

	/**
	 * Plain text of a post or name: HTML tags dropped and entities decoded.
	 */
	public static String getSimpleTweetText(String text) {
		if (text == null) {
			return "";
		}
		// Text without < or & cannot hold tags or entities, so Html.fromHtml is skipped.
		if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
			return text;
		}
		return Html.fromHtml(text).toString();
	}

	/**
	 * Shows the plain text with its emoticon codes drawn as images.
	 */
	public static void setSimpleTweetText(TextView view, String text, Context context) {
		String plain = getSimpleTweetText(text);
		SpannableString span = new SpannableString(plain);
		Matcher m = FACE_PATTERN.matcher(plain);
		// Emoticons are drawn square at 1.2 times the text size.
		int size = (int) (view.getTextSize() * 1.2f);
		while (m.find()) {
			Integer id = FACEHASHMAP.get(m.group());
			// Codes not in FACEHASHMAP, such as [abc], stay as plain text.
			if (id == null) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(id);
			if (d == null) {
				continue;
			}
			d.setBounds(0, 0, size, size);
			// The matcher ran on plain, the same string the span wraps, so its offsets line up.
			span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(span);
	}

	public static boolean isMobileNO(String number) {
		return number != null && MOBILE_PATTERN.matcher(number.trim()).matches();
	}

	/**
	 * True for a name or URI ending in a picture extension, or a content URI of the media images store.
	 */
	public static boolean isPicture(String name) {
		if (name == null) {
			return false;
		}
		// Lowercasing with Locale.US keeps the check independent of the device language.
		String s = name.toLowerCase(Locale.US);
		return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".gif")
				|| s.endsWith(".bmp") || (s.startsWith("content://") && s.contains("/images/"));
	}

	/**
	 * "GIF", "PNG", "JPG" or "BMP" from the leading bytes; null if unknown.
	 */
	public static String getImageType(byte[] data) {
		// Fewer than four bytes cannot be judged.
		if (data == null || data.length < 4) {
			return null;
		}
		// Signatures checked: GIF8, 0x89 followed by PNG, 0xFF 0xD8 for JPEG, and BM for BMP.
		if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
			return "GIF";
		}
		if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "PNG";
		}
		if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "JPG";
		}
		if (data[0] == 'B' && data[1] == 'M') {
			return "BMP";
		}
		return null;
	}

	/**
	 * Decodes the image so that it fits in width x height, keeping its proportions; null if it
	 * cannot be decoded.
	 */
	public static Bitmap scalePicture(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example, 4000x3000 into 800x600: halves of 2000 and 1000 still reach 800, but 500 and
		// 375 do not, so sample ends at 4 and the decode is about 1000x750.
		while (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		// New options are needed so that inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bitmap == null) {
			return null;
		}
		// The exact final scale: for 1000x750, min(0.8, 0.8) gives 800x600. The int casts round
		// down and Math.max keeps at least one pixel.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}

	/**
	 * Whether the login notice stored under key is still to be shown (default true).
	 */
	public static boolean isShowLoginNotify(Context context, String key) {
		// A missing key counts as true, so a notice keeps showing until setShowLoginNotify stores
		// false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}

	public static void setShowLoginNotify(Context context, String key, boolean show) {
		// commit writes synchronously and blocks until the value is stored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, show).commit();
	}

	/**
	 * Titles the screen with the name of the service ConfigUtil selected.
	 */
	public static void setFaceOfBlog(Activity activity) {
		// Reads the static that ConfigUtil.getInstance sets, which is already initialised when
		// ConfigUtil loads.
		activity.setTitle(ConfigUtil.weiboname);
	}
}
