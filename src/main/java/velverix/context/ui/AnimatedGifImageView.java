package velverix.context.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that plays an animated GIF with android.graphics.Movie.
 */
public class AnimatedGifImageView extends ImageView {

	public enum ScaleMode {
		STREACH_TO_FIT
	}

	private Movie movie = null;
	private ScaleMode scaleMode = ScaleMode.STREACH_TO_FIT;
	private long movieStart = 0;

	public AnimatedGifImageView(Context context) {
		super(context);
	}

	public AnimatedGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimatedGif(byte[] gif, ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
		this.movie = Movie.decodeByteArray(gif, 0, gif.length);
		this.movieStart = 0;
		// Movie draws on software canvases only
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((now - movieStart) % duration));
		canvas.save();
		if (scaleMode == ScaleMode.STREACH_TO_FIT) {
			canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		}
		movie.draw(canvas, 0, 0);
		canvas.restore();
		invalidate();
	}
}
