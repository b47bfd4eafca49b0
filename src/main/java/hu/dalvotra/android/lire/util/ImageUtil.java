/*
 * Shows images from URLs in ImageViews in two ways. The first runs a download task on a cached
 * thread pool, decodes the bytes (scaled down when a target size is known) and posts the result to
 * the main thread; a null bitmap shows the error image instead. The second hands the work to Ion,
 * which handles caching and placeholders itself. All background tasks share the static main-thread
 * handler and the static sample-size table, so they can run in parallel without per-call setup.
 */
package hu.dalvotra.android.lire.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ImageViewFuture;

import hu.dalvotra.android.lire.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUtil {

	/**
	 * Static, so a change through setErrorImage applies to every later failed load, including
	 * tasks already queued.
	 */
	private static int errorImageRes = R.drawable.delete_icon;
	private static ImageUtil instance = null;
	/**
	 * Set by the constructor and read by the static task classes, so the singleton must exist
	 * before any task runs; getInstance guarantees that for callers using the public methods.
	 */
	private static Handler handlerUI = null;
	private ExecutorService executorService = null;

	private ImageUtil() {
		// Bound to the main looper so posted runnables may touch views, which Android allows only
		// on the UI thread.
		handlerUI = new Handler(Looper.getMainLooper());
		// A cached pool creates threads as needed and reuses idle ones, so many images can
		// download at once with no fixed limit.
		executorService = Executors.newCachedThreadPool();
	}

	public static ImageUtil getInstance() {
		if (instance == null)
			instance = new ImageUtil();

		return instance;
	}

	public void setErrorImage(int errorImageRes) {
		ImageUtil.errorImageRes = errorImageRes;
	}

	public void displayImage(String url, ImageView imgView) {
		displayImage(url, imgView, null);
	}

	/**
	 * The placeholder is set right away on the calling thread; the loaded bitmap or the error
	 * image later replaces it.
	 */
	public void displayImage(String url, ImageView imgView, Drawable placeholder) {
		if (placeholder != null)
			imgView.setImageDrawable(placeholder);

		executorService.execute(new LoadAndPostBitmap(imgView, url));
	}

	public void displayImageInSize(String url, ImageView imgView, int height,
			int width) {
		displayImageInSize(url, imgView, null, height, width);
	}

	/**
	 * Decodes to the given height and width instead of the view's measured size, which helps when
	 * the view has not been laid out yet.
	 */
	public void displayImageInSize(String url, ImageView imgView,
			Drawable placeholder, int height, int width) {
		if (placeholder != null)
			imgView.setImageDrawable(placeholder);

		executorService.execute(new LoadAndPostBitmapInSize(imgView, url,
				height, width));
	}

	/**
	 * Returns null without loading when context is null; otherwise the returned future can be used
	 * to follow or cancel this one load.
	 */
	public ImageViewFuture displayImageUseCache(Context context, String url, ImageView imgView, Drawable placeholder) {
		if (context == null)
			return null;

		return Ion.with(context).load(url).withBitmap().placeholder(placeholder).intoImageView(imgView);
	}

	public ImageViewFuture displayImageUseCache(Context context, String url, ImageView imgView) {
		return displayImageUseCache(context, url, imgView, null);
	}

	/**
	 * Cancels only requests made through Ion's default instance for that context; tasks on this
	 * class's own thread pool are not affected.
	 */
	public void cancelAllCachedImageLoading(Context loaderContext) {
		Ion.getDefault(loaderContext).cancelAll();
	}

	/**
	 * Immutable value type whose equals and hashCode compare both height and width, so it can
	 * serve as part of a map key.
	 */
	private static class Dimensions {

		private final int height;
		private final int width;

		public Dimensions(int height, int width) {
			this.height = height;
			this.width = width;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + height;
			result = prime * result + width;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Dimensions other = (Dimensions) obj;
			if (height != other.height)
				return false;
			if (width != other.width)
				return false;
			return true;
		}

	}

	/**
	 * Key of the sample-size table: a pair of source image size and target size, equal when both
	 * pairs match.
	 */
	private static class SizeLink {

		private final Dimensions bitmapDimensions;
		private final Dimensions imageViewDimensions;

		public SizeLink(Dimensions bitmapDimensions, Dimensions imageViewDimensions) {
			this.bitmapDimensions = bitmapDimensions;
			this.imageViewDimensions = imageViewDimensions;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((bitmapDimensions == null) ? 0 : bitmapDimensions.hashCode());
			result = prime * result + ((imageViewDimensions == null) ? 0 : imageViewDimensions.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SizeLink other = (SizeLink) obj;
			if (bitmapDimensions == null) {
				if (other.bitmapDimensions != null)
					return false;
			} else if (!bitmapDimensions.equals(other.bitmapDimensions))
				return false;
			if (imageViewDimensions == null) {
				if (other.imageViewDimensions != null)
					return false;
			} else if (!imageViewDimensions.equals(other.imageViewDimensions))
				return false;
			return true;
		}

	}

	/**
	 * Caches sample sizes so the same source and target sizes are computed only once; a concurrent
	 * map because pool threads read and write it at the same time.
	 */
	private static final ConcurrentMap<SizeLink, Integer> sampleSizeLUT = new ConcurrentHashMap<SizeLink, Integer>();

	private static class LoadAndPostBitmap implements Runnable {

		private final ImageView imageView;
		private final String url;

		public LoadAndPostBitmap(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			// A view that has not been measured reports zero, so that case decodes at full size
			// instead of scaling to zero.
			if (imageView.getHeight() == 0 || imageView.getWidth() == 0) {
				bitmap = loadImage(url);
			} else
				bitmap = loadImageInSize(url, imageView.getHeight(),
						imageView.getWidth());
			handlerUI.post(new PostBitmapDrawableToImageView(imageView, bitmap));
		}
	}

	private static class LoadAndPostBitmapInSize implements Runnable {

		private final ImageView imageView;
		private final String url;
		private final int height;
		private final int width;

		public LoadAndPostBitmapInSize(ImageView imageView, String url,
				int height, int width) {
			this.imageView = imageView;
			this.url = url;
			this.height = height;
			this.width = width;
		}

		@Override
		public void run() {
			Bitmap bitmap = loadImageInSize(url, height, width);
			handlerUI.post(new PostBitmapDrawableToImageView(imageView, bitmap));
		}
	}

	/**
	 * Runs on the main thread through handlerUI; a null bitmap means any earlier step failed.
	 */
	private static class PostBitmapDrawableToImageView implements Runnable {

		private final ImageView imageView;
		private final Bitmap bitmap;

		public PostBitmapDrawableToImageView(ImageView imageView, Bitmap bitmap) {
			this.imageView = imageView;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			if (bitmap == null)
				imageView.setImageResource(errorImageRes);
			else
				imageView.setImageBitmap(bitmap);
		}
	}

	private static Bitmap loadImageInSize(String urlString, int requiredHeight, int requiredWidth) {
		
		Bitmap bitmap = null;

		// Null, empty, malformed URLs and read errors all return null, which shows the error
		// image.
		if (urlString == null || urlString.equals("")) {
			return bitmap;
		}

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}


		// Only the starting capacity; the stream grows as needed, so larger images still fit.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(320 * 320 * 3);
		byte[] buffer = new byte[100 * 1024];

		byte[] bitmapData = null;
		BufferedInputStream is = null;
		URLConnection urlConnection;
		
		// The whole response is read into memory because the bytes are decoded twice, once for
		// bounds and once for pixels, and a network stream cannot be rewound.
		try {
			urlConnection = url.openConnection();
			is = new BufferedInputStream(urlConnection.getInputStream());
			int readBytesCount = 0;

			while ((readBytesCount = is.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, readBytesCount);
			}

			baos.flush();
			bitmapData = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return bitmap;
		} finally {
			closeQuietly(is);
		}
		

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decode returns no bitmap and only fills outHeight
		// and outWidth.
		options.inJustDecodeBounds = true;
		
		if (bitmapData != null) {
			BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
			Dimensions bitmapDimensions = new Dimensions(options.outHeight, options.outWidth);
			Dimensions imageViewDimensions = new Dimensions(requiredHeight, requiredWidth);
			
			SizeLink sizeLink = new SizeLink(bitmapDimensions, imageViewDimensions);
			// The get and put are not atomic, so two threads may both compute the value; they
			// compute the same number, so this is harmless.
			Integer sampleSize = sampleSizeLUT.get(sizeLink);
			if (sampleSize == null) {
				sampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
				sampleSizeLUT.put(sizeLink, sampleSize);
			}
			
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
			
		}

		return bitmap;
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request.
	 * Example: a 1200x1600 (height x width) image for a 300x400 target gives halves 600 and 800;
	 * with 1, 600>300 and 800>400, so 2; then 300>300 fails, so the result is 2 and the decoded
	 * bitmap is 600x800.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within the target in both dimensions keep a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Full-size decode from the URL's content stream; a bad URL or read error leaves the response
	 * null, and the method returns null.
	 */
	private static Bitmap loadImage(String url) {
		if (url == null || url.equals(""))
			return null;

		URL imageUrl = null;
		Object response = null;
		Bitmap bitmap = null;

		try {
			imageUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (imageUrl != null)
			try {
				response = imageUrl.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}

		if (response != null) {
			bitmap = BitmapFactory.decodeStream((InputStream) response);
			closeQuietly((InputStream) response);
		}

		return bitmap;
	}

	/**
	 * Tolerates a null stream; a close failure is only logged, so it never hides the earlier
	 * result.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
