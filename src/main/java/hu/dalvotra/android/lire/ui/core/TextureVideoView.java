package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video URL with MediaPlayer into a TextureView. The player prepares as soon as a data
 * source is set, with or without a surface; the picture appears once the view's surface exists.
 * The listener hears when the video is prepared (play is not automatic), has ended or failed.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	public enum ScaleType {
		/**
		 * The video keeps its aspect ratio and covers the whole view; the overflow is cut off
		 * evenly on both sides.
		 */
		CENTER_CROP
	}

	public interface MediaPlayerListener {
		void onVideoPrepared();

		void onVideoEnd();

		void onVideoError();
	}

	private MediaPlayer mediaPlayer;
	private Surface surface;
	private ScaleType scaleType;
	private MediaPlayerListener listener;
	private boolean isVideoPrepared;
	private float videoWidth;
	private float videoHeight;

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		updateTextureViewSize();
	}

	public void setListener(MediaPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops whatever was playing and starts preparing the given URL. A source that cannot be
	 * opened is reported as an error.
	 */
	public void setDataSource(String path) {
		initPlayer();
		try {
			mediaPlayer.setDataSource(path);
			if (surface != null) {
				mediaPlayer.setSurface(surface);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			if (listener != null) {
				listener.onVideoError();
			}
		}
	}

	/**
	 * Starts or resumes playback. It does nothing before the video is prepared.
	 */
	public void play() {
		if (mediaPlayer != null && isVideoPrepared) {
			mediaPlayer.start();
		}
	}

	/**
	 * Stops playback, and also a preparation still running. Playing again needs a new
	 * setDataSource.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		isVideoPrepared = false;
	}

	/**
	 * Frees the player. The view can be used again: the next setDataSource creates a new one.
	 */
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isVideoPrepared = false;
	}

	private void initPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					isVideoPrepared = true;
					if (listener != null) {
						listener.onVideoPrepared();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (listener != null) {
						listener.onVideoEnd();
					}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					isVideoPrepared = false;
					if (listener != null) {
						listener.onVideoError();
					}
					// Handled, so MediaPlayer does not call onCompletion as well.
					return true;
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					videoWidth = width;
					videoHeight = height;
					updateTextureViewSize();
				}
			});
		} else {
			mediaPlayer.reset();
		}
		isVideoPrepared = false;
	}

	/**
	 * TextureView stretches the video over the whole view. For CENTER_CROP the longer side is
	 * scaled back up around the centre, so the video keeps its ratio and still fills the view.
	 */
	private void updateTextureViewSize() {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		float videoRatio = videoWidth / videoHeight;
		float viewRatio = viewWidth / viewHeight;
		float scaleX = 1f;
		float scaleY = 1f;
		if (videoRatio > viewRatio) {
			scaleX = videoRatio / viewRatio;
		} else {
			scaleY = viewRatio / videoRatio;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
		updateTextureViewSize();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		updateTextureViewSize();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
		}
		surface.release();
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
