/*
 * Image filters built on two routes. Colour-matrix effects are drawn through a Paint with a
 * ColorMatrixColorFilter. Per-pixel effects go through mapPixels, which copies the source into an
 * int array and asks a PixelRule for each result pixel, reading neighbours through at so edge
 * pixels repeat. The label, thumbnail and full-size id arrays are parallel lists indexed by the
 * same menu position, and the save helpers write JPEG files to external storage.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.elvalia.weiboc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.IntUnaryOperator;

/**
 * Photo effects and frames for PictureEffectActivity. Every effect returns a new bitmap and leaves
 * its argument unchanged.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/** Effect labels by position: 0 none, 1 black and white, 2 neon, 3 old memories, 4 blur, 5 stripes, 6 emboss, 7 sharpen, 8 old film, 9 hue, 10 saturation, 11 brightness, 12 contrast, 13 sunshine. */
	public static final Integer[] EFFECTTXTIDS = { R.string.switecher_frame_original,
			R.string.switecher_effect_blackwithe, R.string.switecher_effect_night,
			R.string.switecher_effect_retro, R.string.switecher_effect_lomo, R.string.switecher_effect_mark,
			R.string.switecher_effect_carve, R.string.switecher_effect_sharpen, R.string.switecher_effect_noise,
			R.string.switecher_effect_tone, R.string.switecher_effect_saturation,
			R.string.switecher_effect_brightness, R.string.switecher_effect_contrast,
			R.string.switecher_effect_orange };
	/**
	 * Thumbnails in the order of EFFECTTXTIDS, 14 entries each; a new effect must be added to both
	 * arrays at the same position.
	 */
	public static final Integer[] EFFECTIMAGEIDS = { R.drawable.originimage, R.drawable.frame_process2,
			R.drawable.frame_process3, R.drawable.frame_process4, R.drawable.frame_process5,
			R.drawable.frame_process6, R.drawable.frame_process9, R.drawable.frame_process10,
			R.drawable.frame_process11, R.drawable.frame_process12, R.drawable.frame_process13,
			R.drawable.frame_process14, R.drawable.frame_process15, R.drawable.frame_process16 };
	/** Frame labels; position 0 is "no frame". */
	public static final Integer[] FRAMEEFFECTTXTIDS = { R.string.switecher_frame_original,
			R.string.switecher_frame_blackwoman, R.string.switecher_frame_bookmark,
			R.string.switecher_frame_butterfly, R.string.switecher_frame_cailco, R.string.switecher_frame_dream,
			R.string.switecher_frame_film, R.string.switecher_frame_fivestar, R.string.switecher_frame_flowerbox,
			R.string.switecher_frame_greatsnow, R.string.switecher_frame_hubble,
			R.string.switecher_frame_lockhole, R.string.switecher_frame_mark, R.string.switecher_frame_smallsnow,
			R.string.switecher_frame_stamp, R.string.switecher_frame_sunflower, R.string.switecher_frame_sunny,
			R.string.switecher_frame_thumbtack };
	/**
	 * Parallel to FRAMEEFFECTTXTIDS and FRAMEEFFECTIDS: all three hold 18 entries and share
	 * positions.
	 */
	public static final Integer[] FRAMEEFFECTIMAGEIDS = { R.drawable.originimage, R.drawable.frame_snop1,
			R.drawable.frame_snop2, R.drawable.frame_snop3, R.drawable.frame_snop4, R.drawable.frame_snop5,
			R.drawable.frame_snop6, R.drawable.frame_snop7, R.drawable.frame_snop8, R.drawable.frame_snop9,
			R.drawable.frame_snop10, R.drawable.frame_snop11, R.drawable.frame_snop12, R.drawable.frame_snop13,
			R.drawable.frame_snop14, R.drawable.frame_snop15, R.drawable.frame_snop16, R.drawable.frame_snop17 };
	/** Full-size frame images; position 0 ("no frame") is never drawn. */
	public static final int[] FRAMEEFFECTIDS = { 0, R.drawable.frame1, R.drawable.frame2, R.drawable.frame3,
			R.drawable.frame4, R.drawable.frame5, R.drawable.frame6, R.drawable.frame7, R.drawable.frame8,
			R.drawable.frame9, R.drawable.frame10, R.drawable.frame11, R.drawable.frame12, R.drawable.frame13,
			R.drawable.frame14, R.drawable.frame15, R.drawable.frame16, R.drawable.frame17 };

	/** Glowing edges on black. */
	public static Bitmap neon(Bitmap bm) {
		return mapPixels(bm, (src, w, h, x, y) -> {
			int c = src[y * w + x];
			// Reads the right and lower neighbours; at the last column and row the pixel itself is
			// repeated.
			int r1 = at(src, w, h, x + 1, y);
			int b1 = at(src, w, h, x, y + 1);
			int out = c & 0xff000000;
			// s walks 16, 8, 0 for red, green and blue. Each channel becomes twice its gradient
			// length: value 100 with right 80 and below 70 gives 2*sqrt(20*20+30*30) ≈ 72, and
			// flat areas go black.
			for (int s = 16; s >= 0; s -= 8) {
				int v = (c >> s) & 0xff, dr = v - ((r1 >> s) & 0xff), db = v - ((b1 >> s) & 0xff);
				out |= clamp((int) (2 * Math.sqrt(dr * dr + db * db))) << s;
			}
			return out;
		});
	}

	/** Sepia tone. */
	public static Bitmap oldRemeber(Bitmap bm) {
		// The rows give the new red, green, blue and alpha, e.g. red = 0.393R + 0.769G + 0.189B.
		// Sums above 255 are clamped by the colour filter, and alpha passes through.
		ColorMatrix cm = new ColorMatrix(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 });
		return filter(bm, cm);
	}

	/** 5x5 box blur. */
	public static Bitmap blur(Bitmap bm) {
		int radius = 2;
		return mapPixels(bm, (src, w, h, x, y) -> {
			int r = 0, g = 0, b = 0, n = 0;
			for (int dy = -radius; dy <= radius; dy++) {
				int yy = y + dy;
				// Neighbours outside the picture are skipped and n counts only the pixels used, so
				// a corner pixel averages 9 pixels instead of 25 and keeps its brightness.
				if (yy < 0 || yy >= h) {
					continue;
				}
				for (int dx = -radius; dx <= radius; dx++) {
					int xx = x + dx;
					if (xx < 0 || xx >= w) {
						continue;
					}
					int c = src[yy * w + xx];
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
			}
			// Integer division truncates each average; alpha comes from the centre pixel.
			return (src[y * w + x] & 0xff000000) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
		});
	}

	/** Horizontal stripes: every other pair of rows darkened. */
	public static Bitmap stria(Bitmap bm) {
		// y/2 changes every two rows: rows 0-1, 4-5 and so on are scaled to 3/5 (200 becomes 120),
		// while rows 2-3, 6-7 stay as they are.
		return mapPixels(bm, (src, w, h, x, y) -> (y / 2) % 2 != 0 ? src[y * w + x]
				: eachChannel(src[y * w + x], v -> v * 3 / 5));
	}

	/** Grey relief. */
	public static Bitmap emboss(Bitmap bm) {
		// Luminance of the lower-right neighbour minus the upper-left one, shifted by 128: flat
		// areas become mid-grey, and edges are lighter or darker by the difference.
		return mapPixels(bm, (src, w, h, x, y) -> grey(src[y * w + x],
				clamp((lum(at(src, w, h, x + 1, y + 1)) - lum(at(src, w, h, x - 1, y - 1))) + 128)));
	}

	/** Laplacian sharpening. */
	public static Bitmap sharpen(Bitmap bm) {
		return mapPixels(bm, (src, w, h, x, y) -> {
			int c = src[y * w + x];
			int up = at(src, w, h, x, y - 1), down = at(src, w, h, x, y + 1);
			int left = at(src, w, h, x - 1, y), right = at(src, w, h, x + 1, y);
			int out = c & 0xff000000;
			for (int s = 16; s >= 0; s -= 8) {
				// Five times the centre minus its four neighbours: in a flat area 5v-4v = v, so
				// the colour is unchanged, while a centre brighter than its surroundings is pushed
				// further and then clamped.
				int v = 5 * ((c >> s) & 0xff) - ((up >> s) & 0xff) - ((down >> s) & 0xff)
						- ((left >> s) & 0xff) - ((right >> s) & 0xff);
				out |= clamp(v) << s;
			}
			return out;
		});
	}

	/** Old film: grey with grain. */
	public static Bitmap film(Bitmap bm) {
		// One generator serves the whole picture, so the grain differs on every call.
		Random random = new Random();
		// nextInt(51) - 25 lies in -25..25 and is added to the luminance before clamping.
		return mapPixels(bm, (src, w, h, x, y) -> grey(src[y * w + x],
				clamp(lum(src[y * w + x]) + random.nextInt(51) - 25)));
	}

	/** A bright spot of light in the upper middle. */
	public static Bitmap sunshine(Bitmap bm) {
		// Centre and radius are taken before mapPixels runs: the centre sits at half the width and
		// a third of the height, and the radius is half the shorter side.
		int cx = bm.getWidth() / 2, cy = bm.getHeight() / 3;
		float radius = Math.min(bm.getWidth(), bm.getHeight()) / 2f;
		return mapPixels(bm, (src, w, h, x, y) -> {
			float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
			if (d >= radius) {
				return src[y * w + x];
			}
			// The added brightness falls linearly from 150 at the centre to 0 at the radius;
			// halfway out it is 75.
			int add = (int) (150 * (1 - d / radius));
			return eachChannel(src[y * w + x], v -> clamp(v + add));
		});
	}

	/**
	 * The photo with the frame image stretched over it.
	 */
	public static Bitmap addBigFrame(Bitmap src, Bitmap frame, Context context, int position) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(src, 0, 0, paint);
		if (frame != null) {
			// The null source rectangle takes the whole frame, and the destination rectangle
			// stretches it to the photo's size; FILTER_BITMAP_FLAG smooths that scaling.
			canvas.drawBitmap(frame, null, new Rect(0, 0, src.getWidth(), src.getHeight()), paint);
		}
		return out;
	}

	/**
	 * Writes the bitmap as weiboc/name.jpg on external storage; its file URI, or null if it cannot
	 * be written.
	 */
	public static Uri saveTempBitmap(String name, Bitmap bitmap) {
		File file = save(new File(Environment.getExternalStorageDirectory(), "weiboc"), name, bitmap);
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Saves the bitmap as name.jpg in the shared Pictures folder; its path, or null if it cannot be
	 * written.
	 */
	public static String saveTempBitmapToPath(String name, Bitmap bitmap) {
		File file = save(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"weiboc"), name, bitmap);
		return file == null ? null : file.getPath();
	}

	private static File save(File dir, String name, Bitmap bitmap) {
		// An existing directory is used as it is; if the directory cannot be created, nothing is
		// written.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// A file with the same name is overwritten.
		File file = new File(dir, name + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// JPEG at quality 90 carries no alpha; a compress that reports failure counts as not
			// written.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				return null;
			}
			return file;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	private static Bitmap filter(Bitmap bm, ColorMatrix cm) {
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(out).drawBitmap(bm, 0, 0, paint);
		return out;
	}

	private static int[] pixels(Bitmap bm) {
		int[] p = new int[bm.getWidth() * bm.getHeight()];
		// Pixels are row-major with a stride equal to the width, which is what the y * w + x
		// indexing in the rules assumes.
		bm.getPixels(p, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return p;
	}

	/** The new colour of pixel (x, y), from the w x h pixels src of the original. */
	private interface PixelRule {
		int apply(int[] src, int w, int h, int x, int y);
	}

	/** A new bitmap whose every pixel the rule gives, row by row. */
	private static Bitmap mapPixels(Bitmap bm, PixelRule rule) {
		int w = bm.getWidth(), h = bm.getHeight();
		int[] src = pixels(bm);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Every rule reads only src and writes only dst, so a computed pixel never feeds
				// into its neighbours.
				dst[y * w + x] = rule.apply(src, w, h, x, y);
			}
		}
		return create(dst, w, h);
	}

	/** The colour at (x, y), the coordinates held to the picture's edges. */
	private static int at(int[] p, int w, int h, int x, int y) {
		// Clamping the coordinates, rather than skipping them, makes edge pixels act as if
		// repeated beyond the border.
		return p[Math.min(Math.max(y, 0), h - 1) * w + Math.min(Math.max(x, 0), w - 1)];
	}

	/** The colour c with each of red, green and blue put through f; alpha kept. */
	private static int eachChannel(int c, IntUnaryOperator f) {
		return (c & 0xff000000) | (f.applyAsInt((c >> 16) & 0xff) << 16)
				| (f.applyAsInt((c >> 8) & 0xff) << 8) | f.applyAsInt(c & 0xff);
	}

	/** Grey v with the alpha of c. */
	private static int grey(int c, int v) {
		return (c & 0xff000000) | (v << 16) | (v << 8) | v;
	}

	private static Bitmap create(int[] p, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(p, 0, w, 0, 0, w, h);
		return out;
	}

	private static int lum(int c) {
		// The weights 30, 59 and 11 add up to 100, so white gives 255 and black gives 0.
		return (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
