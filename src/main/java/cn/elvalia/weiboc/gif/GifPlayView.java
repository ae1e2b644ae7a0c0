/*
 * Plays an animated GIF inside an ImageView by decoding it into an android.graphics.Movie from a
 * stream, a byte array or a file path. Each setter decodes the data, sizes the view to the movie's
 * width and height with LinearLayout parameters, and invalidates. onDraw then picks the frame from
 * elapsed uptime and invalidates again, so drawing repeats while the view is shown.
 */
package cn.elvalia.weiboc.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

public class GifPlayView extends ImageView {
	private Movie mMovie;
	/**
	 * Uptime of the first draw; zero means no frame has been drawn yet.
	 */
	private long mMoviesStart;
	private Context mContext;
	private Handler mHandler;

	public GifPlayView(Context context) {
		super(context);
		mContext = context;
	}

	public GifPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		mContext = context;
	}
	
	public void setGifPlayView(InputStream stream) {
		mMovie = Movie.decodeStream(stream);
		setLayout();
	}

	public void setGifPlayView(byte bt[], Handler handler) {
		mMovie = Movie.decodeByteArray(bt, 0, bt.length);
		setLayout();
		mHandler = handler;
	}

	public void setGifPlayView(String filepath) {
		mMovie = Movie.decodeFile(filepath);
		setLayout();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	private void setLayout() {
		setLayoutParams(new LinearLayout.LayoutParams(mMovie.width(), mMovie.height()));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);

		long now = SystemClock.uptimeMillis();

		if (mMoviesStart == 0) { // first time
			mMoviesStart = now;
		}
		try {

			int dur = mMovie.duration();

			if (dur == 0) {
				dur = 1000;
			}

			// Elapsed time wraps within one loop: 2500 ms after the first draw, a 1000 ms movie is
			// set to frame time 500.
			int relTime = (int) ((now - mMoviesStart) % dur);

			mMovie.setTime(relTime);

			mMovie.draw(canvas, 0, 0);
			invalidate();
		} catch (ArithmeticException e) {

			mHandler.sendEmptyMessage(110);
		}
	}
}
