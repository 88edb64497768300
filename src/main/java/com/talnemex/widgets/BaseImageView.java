/*
 * Loads the image of an IImageBase entity into this view through one of three lazily built Picasso
 * instances that share one memory LruCache, and can re-download it periodically. setImageEntity
 * calls tryLoadSizedDrawable, which posts loadFromCache once a size is known, either from the
 * view, from fixed layout params, or through a PreDrawListener that waits for measurement.
 * loadFromCache builds a size-specific URL in getUrl, and sendRequest sends it into the single
 * StatefulTarget with the transformations chosen in transform. On success setBitmapInternal sets
 * the bitmap, optionally after an AsyncTask blur, and startRefreshingIfNeeded schedules
 * refreshCache after the entity's refresh rate in seconds, which loops until stopRefreshing. The
 * flags mHasDrawable and mIsRefreshing, together with the target's loading flag, decide whether
 * dispatchDraw, visibility changes and refreshes start a new load.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talnemex.connectivity.ConnectionManager;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libokhttp.CacheHelper;
import com.talnemex.libokhttp.OkHttp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class BaseImageView extends AnimatedImageView implements AutoRefreshableImageView {
	/**
	 * A column whose average luminance is below 25 is taken as the start of a dark border in
	 * getCropRectangle.
	 */
	private static final int BORDER_LUMINANCE = 25;
	/**
	 * Inside a border, a pixel whose luminance differs from the border's average by more than 15
	 * ends the border.
	 */
	private static final int BORDER_LUMINANCE_DIFF = 15;
    /**
     * setSizeProportionPadding accepts only values strictly between this and
     * MAX_SIZE_PROPORTION_PADDING; others disable the padding.
     */
    public static final int MIN_SIZE_PROPORTION_PADDING = 0;
    public static final double MAX_SIZE_PROPORTION_PADDING = 0.5;

    /**
     * Overrides measure and layout; when it returns null, onMeasure and onLayout fall back to the
     * ImageView defaults.
     */
    private final ViewSizeController mSizeController;

	/**
	 * A BitmapDrawable hands back its own backing bitmap, so the result is shared with the
	 * drawable. Any other drawable is rendered into a new ARGB_8888 bitmap of its intrinsic size,
	 * and createBitmap throws if that size is not positive, such as -1 for a drawable without
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Two separate instances exist, mLoadFromCacheRunnable and mPreLoadRunnable, so removing one
	 * by identity from the queue does not cancel the other.
	 */
	private class LoadFromCacheRunnable implements Runnable {
		@Override
		public void run() {
			loadFromCache();
		}

	}

	/**
	 * Holds the view and the observer weakly, so a listener still registered does not keep a
	 * detached view alive. It always returns true, so the frame is never cancelled.
	 */
	private static class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		final WeakReference<BaseImageView> targetRef;
		final WeakReference<ViewTreeObserver> observerRef;

		public PreDrawListener(BaseImageView target, ViewTreeObserver observer) {
			targetRef = new WeakReference<BaseImageView>(target);
			observerRef = new WeakReference<ViewTreeObserver>(observer);
		}

		@Override
		public boolean onPreDraw() {
			ViewTreeObserver viewTreeObserver = observerRef.get();
			if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                BaseImageView target = targetRef.get();
				// The view was collected, so the listener only unregisters itself.
				if (target == null) {
					viewTreeObserver.removeOnPreDrawListener(this);
					return true;
				}
				int width = target.getMeasuredWidth();
				int height = target.getMeasuredHeight();
				// It keeps waiting frame after frame until both measured sizes are positive, then
				// unregisters, drops its references and queues one load.
				if (width > 0 && height > 0) {
					viewTreeObserver.removeOnPreDrawListener(this);
					observerRef.clear();
					targetRef.clear();
					target.loadAgain();
				}
			}
			return true;
		}
	}

	public interface ImageLoadingListener {
		void onImageLoaded();
	}

	public interface BitmapLoadingListener {
		void onBitmapLoaded(Bitmap bitmap);
	}

	public interface ImageLoadingFailedListener {
		void onImageLoadingFailed(ImageView imageView, IImageBase image);
	}

	/**
	 * Converts getRefreshRate, in seconds, to the milliseconds postDelayed needs; a rate of 30
	 * posts the refresh after 30000 ms.
	 */
	private static final long MILLISECONDS_IN_SECOND = 1000;
	/**
	 * Images whose average opaque luminance is above 180 get a dark shadow; all others get a light
	 * one.
	 */
	private static final int BRIGHT_IMAGE_LUMINANCE = 180;
	/**
	 * A detected border narrower than 3 px is not cropped.
	 */
	private static final int MIN_BORDER_WIDTH = 3;
	/**
	 * The Picasso instances are built on first use and kept for the life of the process; all three
	 * use mPicassoCache, so clearMemoryCache empties the memory cache for each of them.
	 */
	private static Picasso mDefaultCache;
	private static Picasso mIconCache;

	private static LruCache mPicassoCache;
	/* offline picasso */
	private static Picasso mOfflineCache;
	private static final RectF RECT = new RectF();
	private static final Transformation SHADOW_TRANSFORMATION = new AutoShadowTransformation();

    /**
     * Read once at class load; on devices with the leanback feature, JPEGs keep Picasso's default
     * config instead of RGB_565. The static block needs ApplicationBase.getInstance() to return a
     * context already.
     */
    private static final boolean TV_QUALITY_IMAGES;
    static {
        Context application = ApplicationBase.getInstance();
        TV_QUALITY_IMAGES = application.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    private static final Transformation AUTO_CROP_TRANSFORMATION = new AutoCropTransformation();

	/**
	 * Multiplication is done in long before dividing by 12. Example: a memory class of 192 without
	 * a large heap gives 192 * 1024 * 1024 / 12 = 16777216 bytes (16 MB); with a large heap the
	 * large memory class is used instead.
	 */
	static int calculateMemoryCacheSize(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
		int memoryClass = am.getMemoryClass();
		// Target 1/12 of the available heap.
		return (int) (((largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
				  am.getLargeMemoryClass()
				  : memoryClass) * 1024L * 1024L / 12L);
	}

	/**
	 * Does nothing before any Picasso instance has created the shared cache.
	 */
	public static void clearMemoryCache() {
		if (mPicassoCache != null) {
			mPicassoCache.clear();
		}
	}

	@Nullable
	private static Bitmap replaceBitmapAlphaWithShadow(@Nullable Bitmap src, int shadowColor) {
		// Can't work with NULL objects or recycled bitmaps
		if (src == null || src.getConfig() == null) {
			return null;
		}

		// Calculate both dimensions of the shadow bitmap. We use hardwired
		// 4dp value for the shadow radius.

		final int width = (4 * src.getDensity()) / DisplayMetrics.DENSITY_DEFAULT;

		// Example: at density 480 the extra size is 4 * 480 / 160 = 12 px, so a 100x50 source
		// becomes 112x62 and is drawn at offset 6, leaving a 6 px band of shadow on each side.
		final int finalWidth = src.getWidth() + width;
		final int finalHeight = src.getHeight() + width;

		Bitmap result = Bitmap.createBitmap(finalWidth, finalHeight, src.getConfig());
		if (result == null || result.isRecycled()) {
			return src;
		}
		Canvas canvas = new Canvas(result);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(shadowColor);

		//now we fill shadow bitmap with color we want to be the shadow color
		RECT.set(0, 0, finalWidth, finalHeight);
		canvas.drawRect(RECT, shadowPaint);

		//then we draw original bitmap in the center
		final float delta = width >> 1;
		canvas.drawBitmap(src, delta, delta, null);

		//the original bitmap is no longer needed
		src.recycle();
		return result;
	}

	/**
	 * Applied only to bitmaps with an alpha channel. The average luminance of fully opaque pixels
	 * picks the shadow color. Its key keeps shadowed results apart from plain ones in Picasso's
	 * cache.
	 */
	private static class AutoShadowTransformation implements Transformation {
		@Nullable
		@Override
		public Bitmap transform(@Nullable Bitmap source) {
			//transform only images with alpha
			if (source != null && source.hasAlpha()) {
				int width = source.getWidth();
				int height = source.getHeight();
				int[] pixels = new int[width * height];

				source.getPixels(pixels, 0, width, 0, 0, width, height);
				// checking bottom right corner
				if ((pixels[pixels.length - 1] >>> 24) > 250) {
					// An almost opaque bottom-right pixel (alpha above 250) is taken as a sign the
					// image has no transparent margin, so it is returned as is.
					return source;
				}
				int rgb = getBitmapRelativeLuminance(pixels);

				//produce result
				source = replaceBitmapAlphaWithShadow(source, getShadowColor(rgb));
			}
			return source;
		}

		@Override
		public String key() {
			return "autoshadow()";
		}
	}

    /**
     * Crops the dark left and right borders found by getCropRectangle; top and bottom never
     * change. The crop happens only when the size changes and more than a third of each dimension
     * remains. Example: width 300 with bounds 20..280 gives newWidth 260 > 100, so it is cropped,
     * and the source is then recycled.
     */
    private static class AutoCropTransformation implements Transformation {
        @Nullable
        @Override
        public Bitmap transform(@Nullable Bitmap source) {
            if (source != null) {
                int width = source.getWidth();
                int height = source.getHeight();
                int[] pixels = new int[width * height];

                source.getPixels(pixels, 0, width,0,0,width,height);
                int[] bounds = getCropRectangle(pixels, width, height);
                int left = bounds[0];
                int top = bounds[1];
                int right = bounds[2];
                int bottom = bounds[3];
                int newWidth = right - left;
                int newHeight = bottom - top;
                if ((newWidth != width || newHeight != height) && (newWidth > width / 3) && (newHeight > height / 3)) {
                    Bitmap cropped = Bitmap.createBitmap(source, left, top, newWidth, newHeight);
                    source.recycle();
                    return cropped;
                }
            }
            return source;
        }

        @Override
        public String key() {
            return "autocrop()";
        }
    }

    /**
     * Returns the bitmap unchanged here. It is called from AsyncTask background threads, so an
     * override runs off the main thread.
     */
    protected Bitmap blur(Context context, Bitmap bitmap, int radius) {
		return bitmap;
	}

	/**
	 * Averages the luminance of fully opaque pixels only, so transparent areas do not pull the
	 * value down; it returns 0 when no pixel is fully opaque.
	 */
	private static int getBitmapRelativeLuminance(int[] pixels) {
		long rgb = 0;
		int totalAlphaBits = 0;

		for (int i = pixels.length - 1; i >= 0; i--) {
			int color = pixels[i];
			int alpha = color >>> 24;
			if (alpha == 0xff) {
				totalAlphaBits++;
				// Weights are scaled by 10000 and divided by 100 per pixel, so each opaque pixel
				// adds its luminance times 100. A white pixel adds 25500, and one white pixel ends
				// as 25500 / (1 * 100) = 255.
				rgb += (2990 * ((color >> 16) & 0xff) + (5870 * ((color >> 8) & 0xff)) + 1140 * (color & 0xff)) / 100;
			}
		}

		if (totalAlphaBits > 0) {
			rgb = rgb / (totalAlphaBits * 100);
		}
		return (int) rgb;
	}

    /**
     * Estimates the rectangle to be cropped from image in format [left, top, right, bottom]
     * @param pixels pixels of the image, taken from android.graphics.Bitmap#getPixels(pixels, offset, stride, x, y, width, height)
     * @param width width of the image
     * @param height height of the image
     * @return rectangle in format [left, top, right, bottom]
     */
    private static int[] getCropRectangle(int[] pixels, int width, int height) {
        // The first column's average sets the border reference only if it is below
        // BORDER_LUMINANCE; otherwise the scan stops with left 0. Later columns are compared pixel
        // by pixel, and the first differing pixel at column x sets left to x - 1. Example: columns
        // 0-9 at luminance 5 and brighter content at column 10 give left 9.
        int left = 0;
        boolean foundLeft = false;
        int topLeftLuminance = -1;
        for (int x = 0; x < width && !foundLeft; x++) {
            int column = 0;
            for (int y = 0; y < height && !foundLeft; y++) {
                int pixel = pixels[y * width + x];
                // Per-mille weights keep the luminance an integer in 0..255.
                int luminance = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                column += luminance;
                if (topLeftLuminance != -1 && Math.abs(topLeftLuminance - luminance) > BORDER_LUMINANCE_DIFF) {
                    foundLeft = true;
                    left = x - 1;
                }
            }
            // Turns the column sum into an average, which is only used to decide whether the first
            // column is a border.
            column /= height;
            if (topLeftLuminance == -1 && column < BORDER_LUMINANCE) {
                topLeftLuminance = column;
                left = x;
            } else if (topLeftLuminance == -1) {
                break;
            }
        }
        // Mirrors the left scan from the last column. A differing pixel at column x sets right to
        // x + 1; for columns 90-99 dark in a 100 px image with content at 89, right becomes 90.
        int right = width;
        boolean foundRight = false;
        int topRightLuminance = -1;
        for (int x = width - 1; x >= 0 && !foundRight; x--) {
            int column = 0;
            for (int y = 0; y < height && !foundRight; y++) {
                int pixel = pixels[y * width + x];
                int luminance = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                column += luminance;
                if (topRightLuminance != -1 && Math.abs(topRightLuminance - luminance) > BORDER_LUMINANCE_DIFF) {
                    foundRight = true;
                    right = x + 1;
                }
            }
            column /= height;
            if (topRightLuminance == -1 && column < BORDER_LUMINANCE) {
                topRightLuminance = column;
                right = x;
            } else if (topRightLuminance == -1) {
                break;
            }
        }
        
        // With no border found, left stays 0. Right stays width - 1, which is less than
        // MIN_BORDER_WIDTH from the edge, so it resets to width and no crop happens.
        if (left < MIN_BORDER_WIDTH) {
          left = 0;
        }
        
        if (width - right < MIN_BORDER_WIDTH) {
        	right = width;
        }

        return new int[] {left, 0, right, height};
    }

    /**
     * Both colors have alpha 0xAA, so the shadow is semi-transparent black on bright images and
     * semi-transparent white otherwise.
     */
    private static int getShadowColor(int rgb) {
		return rgb > BRIGHT_IMAGE_LUMINANCE
			   ? 0xAA000000
			   : 0xAAFFFFFF;
	}

	@SuppressWarnings("deprecation")
	public static Picasso getPicasso(Context context) {
		if (mDefaultCache == null) {
			Context appContext = context.getApplicationContext();
			Picasso.Builder builder = new Picasso.Builder(appContext);
			builder.memoryCache(getPicassoCache(appContext));
			builder.downloader(new OkHttp3Downloader(OkHttp.getDefaultOkHttpClient()));
			mDefaultCache = builder.build();
		}
		return mDefaultCache;
	}

	/**
	 * The size is fixed at the first call from calculateMemoryCacheSize; later contexts do not
	 * change it.
	 */
	private static LruCache getPicassoCache(Context context) {
		if (mPicassoCache == null) {
			mPicassoCache = new LruCache(calculateMemoryCacheSize(context));
		}
		return mPicassoCache;
	}

	/**
	 * No downloader is set, so Picasso uses its own default downloader for icons.
	 */
	private static Picasso getPicassoForIcons(Context context) {
		if (mIconCache == null) {
			Context appContext = context.getApplicationContext();
			Picasso.Builder builder = new Picasso.Builder(appContext);
			builder.memoryCache(getPicassoCache(appContext));
			mIconCache = builder.build();
		}
		return mIconCache;
	}

	@SuppressWarnings("deprecation")
	public static Picasso getPicassoForOffline(Context context) {
		if (mOfflineCache == null) {
			Context appContext = context.getApplicationContext();
			Picasso.Builder builder = new Picasso.Builder(appContext);
			builder.memoryCache(getPicassoCache(appContext));
			final File cacheDir = CacheHelper.createPicassoOfflineCacheDir(context);
			OkHttpClient okHttpClient = OkHttp.getDefaultOkHttpClient().newBuilder()
										.cache(new Cache(cacheDir, CacheHelper.calculateDiskCacheSize(cacheDir))).build();
			builder.downloader(new OkHttp3Downloader(okHttpClient));
			mOfflineCache = builder.build();
		}
		return mOfflineCache;
	}

	/**
	 * The offline flag wins over the icon flag; with neither set the default instance is used.
	 * Both flags can change at runtime, so the choice is made on each call.
	 */
	private Picasso getCache() {
		return mUseOfflineCache ? getPicassoForOffline(getContext())
				: mUseIconCache ? getPicassoForIcons(getContext()) : getPicasso(getContext());
	}

	/**
	 * Posted with a delay by startRefreshingIfNeeded and removed by stopRefreshing.
	 */
	private final Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			refreshCache();
		}
	};

	/**
	 * A single target serves every request of this view. Picasso holds targets weakly, so this
	 * field keeps it reachable while a request runs.
	 */
	private final StatefulTarget mTarget = new StatefulTarget() {

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			super.onBitmapFailed(e, errorDrawable);

			if (errorDrawable != null) {
				setImageDrawable(errorDrawable);
			} else if (mEmptyStub != null) {
				mHasDrawable = true;
				setImageDrawable(mEmptyStub);
			}
			stopRefreshing();
			try {
				if (mFailedListener != null) {
					mFailedListener.onImageLoadingFailed(BaseImageView.this, mImage);
				}
			} catch (Throwable ex) {
				// listener failures are ignored
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			super.onBitmapLoaded(bitmap, from);
			if (mBlurRadius > 0) {
				blurBitmapAsync(bitmap);
			} else {
				setBitmapInternal(bitmap);
			}
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			super.onPrepareLoad(placeHolderDrawable);
			if (!isRefreshable() || placeHolderDrawable != null) {
				setImageDrawable(placeHolderDrawable);
			}
		}

	};

	/**
	 * true while a refreshable image is periodically refreshed
	 */
	private boolean mIsRefreshing = false;
	/**
	 * True for loads started by refreshCache; animateFade skips the animation for them.
	 */
	private boolean mIsRefreshedImage = false;
	/**
	 * True once a bitmap, error stub or empty stub is shown; while false, dispatchDraw keeps
	 * posting loads.
	 */
	private boolean mHasDrawable = false;
	private float mCornerRadius;
	private int mBlurRadius;
	private boolean mUseIconCache;
	private boolean mUseAutoCrop;
	private boolean mUseShadow;
    private boolean mEnablePreload;
	private IImageBase mImage;

	/**
	 * When nonzero, getUrl derives the URL width from the height and forces a center crop.
	 */
	private float mImageAspectRatio;

	private boolean mUseOfflineCache;

	private ImageLoadingListener mLoadingListener;
	private ImageLoadingFailedListener mFailedListener;
	private BitmapLoadingListener mBitmapListener;

    private Drawable mEmptyStub;

	@Override
	protected void animateFade() {
		if (!mIsRefreshedImage && mAnimation != null && isShown()) {
			startAnimation(mAnimation);
		}
	}

	/**
	 * A null result from blur is dropped and leaves the current image in place.
	 */
	protected void blurBitmapAsync(final Bitmap bitmap) {
		new AsyncTask<Bitmap, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				return blur(getContext(), params[0], mBlurRadius);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					setBitmapInternal(result);
				}
			}
		}.execute(bitmap);
	}

	/**
	 * The drawable is turned into a bitmap on the background thread as well.
	 */
	protected void blurDrawableAsync(Drawable drawable) {
		new AsyncTask<Drawable, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Drawable... params) {
				// make bitmap from drawable to be able to blur it
				final Bitmap bitmap = drawableToBitmap(params[0]);
				return blur(getContext(), bitmap, mBlurRadius);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					setBitmapInternal(result);
				}
			}
		}.execute(drawable);
	}

	public BaseImageView(Context context) {
		super(context);
		mIsRefreshedImage = false;
		mSizeController = new ViewSizeController(this);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * size_proportion_padding goes through setSizeProportionPadding, so an out-of-range value
	 * disables padding. An empty_stub id of -1 means none. The TypedArray is recycled even if
	 * reading fails.
	 */
	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsRefreshedImage = false;
		mSizeController = new ViewSizeController(this, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseImageView, 0, 0);
		try {
            mCornerRadius = a.getDimension(R.styleable.BaseImageView_corner_radius, 0);
			mBlurRadius = a.getInt(R.styleable.BaseImageView_blur_radius, 0);
			mUseIconCache = a.getBoolean(R.styleable.BaseImageView_use_icon_cache, false);
			mUseAutoCrop = a.getBoolean(R.styleable.BaseImageView_use_auto_crop, false);
            mUseShadow = a.getBoolean(R.styleable.BaseImageView_use_shadow, false);
			mEnablePreload = a.getBoolean(R.styleable.BaseImageView_enable_preload, false);
			mImageAspectRatio = a.getFloat(R.styleable.BaseImageView_image_aspect_ratio, 0);
			mUseOfflineCache = a.getBoolean(R.styleable.BaseImageView_use_offline_cache, false);
			setSizeProportionPadding(a.getFloat(R.styleable.BaseImageView_size_proportion_padding, 0));
			int emptyStubResId = a.getResourceId(R.styleable.BaseImageView_empty_stub, -1);
			if (emptyStubResId != -1) {
				mEmptyStub = ContextCompat.getDrawable(getContext(), emptyStubResId);
			}
		} finally {
			a.recycle();
		}

		// A drawable already set from XML is blurred once at construction.
		if (mBlurRadius > 0 && getDrawable() != null) {
			blurDrawableAsync(getDrawable());
		}
	}

	/**
	 * Takes predefined width/height from fixed layout params when preload is enabled
	 */
	private void fillPredefinedWidthIfNeeded() {
		// Only positive fixed sizes count; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are ignored.
		if (mEnablePreload) {
			final ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null) {
				final int width = params.width;
				final int height = params.height;
				if (height > 0 && width > 0) {
					mPredefinedHeight = height;
					mPredefinedWidth = width;
				}
			}
		}
	}

	protected boolean hasDrawable() {
		return mHasDrawable;
	}

	/**
	 * Sizes the URL to the view. Example: a 400x300 view with padding 0.1 gives 320x240; 10
	 * percent width padding gives 288; an aspect ratio of 1.5 then sets width to 240 * 1.5 = 360
	 * and requests a center crop. The offline cache and an unknown size use the unsized URL.
	 */
	private String getUrl() {
		if (mImage == null) { return null; }
		if (mUseOfflineCache) {
			return mImage.getImageUrl();
		}
		int width = getLoadWidth();
		int height = getLoadHeight();
		if (mSizeProportionPaddingTransformation != null) {
			width -= width * mSizeProportionPaddingTransformation.sizeProportionPadding * 2F;
			height -= height * mSizeProportionPaddingTransformation.sizeProportionPadding * 2F;
		}
		if (mWidthPaddingInPercents > 0) {
			width -= (width * mWidthPaddingInPercents) / 100.0;
		}
		if (width > 0 && height > 0) {
			ImageView.ScaleType scaleType = getScaleType();
			if (mImageAspectRatio != 0) {
				width = (int) (height * mImageAspectRatio);
				scaleType = ImageView.ScaleType.CENTER_CROP;
			}
			return scaleType == ImageView.ScaleType.CENTER_CROP ?
				   mImage.getImageUrl(width, height, ImageView.ScaleType.CENTER_CROP) : mImage.getImageUrl(width, height);
		}
		return mImage.getImageUrl();
	}

	private boolean isRefreshable() {
		return mImage != null && mImage.getRefreshRate() > 0;
	}

	/**
	 * Removing before posting keeps at most one pending load of this runnable in the queue.
	 */
	private void loadAgain() {
		removeCallbacks(mLoadFromCacheRunnable);
		post(mLoadFromCacheRunnable);
	}

	private void requestPreLoad() {
		if (mPredefinedHeight > 0 && mPredefinedWidth > 0) {
			removeCallbacks(mPreLoadRunnable);
			post(mPreLoadRunnable);
		}
	}

	private final Runnable mLoadFromCacheRunnable = new LoadFromCacheRunnable();
	private final Runnable mPreLoadRunnable = new LoadFromCacheRunnable();

	private int mPredefinedWidth = 0;
	private int mPredefinedHeight = 0;

	/**
	 * Offline requests may only be served from cache. Refreshable images skip the disk-cache
	 * lookup so a new frame is fetched; otherwise Picasso's default policy applies.
	 */
	private void sendRequest(final String url, boolean tryToGetFromNetwork) {
		getCache().cancelRequest(mTarget);
		final RequestCreator creator = getCache().load(url).noFade();
		transform(creator, url);
		if (ConnectionManager.isOffline()) {
			creator.networkPolicy(NetworkPolicy.OFFLINE);
		} else if (tryToGetFromNetwork) {
			creator.networkPolicy(NetworkPolicy.NO_CACHE);
		}
		creator.into(mTarget);
	}

	/**
	 * Config, transformations and resize of a load, the same for the first load and a refresh.
	 */
	private void transform(RequestCreator creator, String url) {
		// Locale.US keeps lowercasing independent of the device locale for the suffix check.
		final String lowerCaseUrl = url.toLowerCase(Locale.US);
		// Unblurred JPEGs use RGB_565, 2 bytes per pixel instead of 4, off TV devices, plus
		// optional auto-crop. Shadow applies only to other images and to blurred JPEGs.
		if ((lowerCaseUrl.endsWith(".jpeg") || lowerCaseUrl.endsWith(".jpg")) && mBlurRadius == 0) {
            if (!TV_QUALITY_IMAGES) {
                creator.config(Bitmap.Config.RGB_565);
            }
            if (mUseAutoCrop) {
                creator.transform(AUTO_CROP_TRANSFORMATION);
            }
		} else if (mUseShadow) {
            creator.transform(SHADOW_TRANSFORMATION);
        }
		// Transformations run in the order added, so padding is applied after the crop or the
		// shadow.
		if (mSizeProportionPaddingTransformation != null) {
			creator.transform(mSizeProportionPaddingTransformation);
		}
		// With rounded corners the bitmap is resized and center-cropped to the load size, matching
		// the rectangle drawn in onDraw.
		if (mCornerRadius > 0) {
			creator.resize(getLoadWidth(), getLoadHeight()).centerCrop();
		}
	}

	@Override
	public void setImageLoadingListener(ImageLoadingListener listener) {
		mLoadingListener = listener;
	}

	@Override
	public void setImageLoadingFailedListener(ImageLoadingFailedListener listener) {
		mFailedListener = listener;
	}

	/**
	 * Listener which notifies client that a bitmap has been loaded and set.
	 */
	public void setBitmapLoadingListener(BitmapLoadingListener listener) {
		mBitmapListener = listener;
	}

	/**
	 * Any pending refresh is removed first, so only one is ever scheduled; a new one is posted
	 * only while mIsRefreshing is set.
	 */
	private void startRefreshingIfNeeded() {
		if (mImage != null) {
			removeCallbacks(mRefreshTask);
			long refreshRate = mImage.getRefreshRate();
			if (refreshRate > 0 && mIsRefreshing) {
				this.postDelayed(mRefreshTask, refreshRate * MILLISECONDS_IN_SECOND);
			}
		}
	}

	/**
	 * Runs only while no image is shown or the image is refreshable, and only for a visible view
	 * with an entity. Predefined sizes use the preload runnable; a laid-out view loads at once;
	 * otherwise loading waits for measurement.
	 */
	private void tryLoadSizedDrawable() {
		if (!mHasDrawable || isRefreshable()) {
			if (mImage != null && getVisibility() == VISIBLE) {
				fillPredefinedWidthIfNeeded();
				if (mPredefinedWidth > 0 && mPredefinedHeight > 0) {
					requestPreLoad();
				} else if (getWidth() > 0 && getHeight() > 0) {
					loadAgain();
				} else {
					ViewTreeObserver viewTreeObserver = getViewTreeObserver();
					if (viewTreeObserver.isAlive()) {
						viewTreeObserver.addOnPreDrawListener(new PreDrawListener(this, viewTreeObserver));
					}
				}
			}
		}
	}

	public boolean containsImageEntity(IImageBase image) {
		return image != null && image.equals(mImage);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
        if (getDrawable() == null || !mHasDrawable) {
        	this.removeCallbacks(mLoadFromCacheRunnable);
        	this.post(mLoadFromCacheRunnable);
        }
	}

	public boolean isImageUrlEmpty() {
		// The URL counts as empty only when both the sized URL and a 1x1 sized URL are empty.
		return mImage == null || (TextUtils.isEmpty(getUrl()) && TextUtils.isEmpty(mImage.getImageUrl(1, 1)));
	}

	/**
	 * Needs a positive load size and no request in flight. The first load of a shown refreshable
	 * image switches refreshing on, so later refreshes continue.
	 */
	public void loadFromCache() {
		String url = getUrl();
		int loadWidth = getLoadWidth();
		int loadHeight = getLoadHeight();
		if ((loadWidth > 0 && loadHeight > 0) && !mTarget.isLoading() ) {
			boolean isRefreshable = isRefreshable();
			if (isRefreshable && !mIsRefreshing && isShown()) {
				mIsRefreshing = true;
			}
			if (!TextUtils.isEmpty(url)) {
				mIsRefreshedImage = false;
				sendRequest(url, isRefreshable);
			}
		}
	}

	/**
	 * Falls back to the predefined size until the view has been laid out.
	 */
	private int getLoadHeight() {
		int height = this.getHeight();
		height = height > 0 ? height : this.mPredefinedHeight;
		return height;
	}

	private int getLoadWidth() {
		int width = getWidth();
		width = width > 0 ? width : this.mPredefinedWidth;
		return width;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stopRefreshing();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCornerRadius > 0 && mBitmapPaint.getShader() != null) {
			RECT.set(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(RECT, mCornerRadius, mCornerRadius, mBitmapPaint);
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	@SuppressLint("WrongCall")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
		if (layout == null) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
		}
	}

	@Override
	@SuppressLint("WrongCall")
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (size == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		// Becoming visible resumes only refreshable images not already refreshing; becoming hidden
		// or gone stops the refresh cycle.
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE && isRefreshable() && !mIsRefreshing) {
			tryLoadSizedDrawable();
		} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
			stopRefreshing();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Any state other than a visible window with a shown, refreshable image stops refreshing;
		// otherwise a refresh starts at once.
		if (visibility == VISIBLE && mHasDrawable && isRefreshable()) {
			mIsRefreshing = true;
			refreshCache();
		} else {
			stopRefreshing();
		}
	}
    
	/**
	 * Runs only for a shown, already drawn image while online. It skips the memory-cache lookup
	 * and marks the load as a refresh so it does not fade. The successful load calls
	 * startRefreshingIfNeeded, which schedules the next refresh.
	 */
	public void refreshCache() {
		if (isRefreshable() && !mIsRefreshing && isShown()) {
			mIsRefreshing = true;
		}

		String url = getUrl();
		if (!TextUtils.isEmpty(url) && isShown() && mHasDrawable && !ConnectionManager.isOffline()) {
			mIsRefreshedImage = true;
			RequestCreator creator = getCache().load(url);
			// The same as the first load, so a refreshed frame looks like it.
			transform(creator, url);
			if (ConnectionManager.isOffline()) {
				creator.networkPolicy(NetworkPolicy.OFFLINE);
			}
			creator
			.noFade()
			.memoryPolicy(MemoryPolicy.NO_CACHE)
			.into(mTarget);
		}
	}

	@Override
	public void requestLayout() {
        // A layout pass is requested unless the layout params are missing or both dimensions are
        // MATCH_PARENT.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                super.requestLayout();
            } else if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                super.requestLayout();
            }
        }
	}

	/**
	 * Lets the next draw or visibility change load the image again.
	 */
	protected void resetHasDrawable() {
		mHasDrawable = false;
	}

	protected void setBitmapInternal(Bitmap bitmap) {
		// Marks the image before setting it, so a draw triggered by the change does not post
		// another load; the next refresh is scheduled before listeners run.
		mHasDrawable = true;
		setImageBitmap(bitmap);
		startRefreshingIfNeeded();
		if (mLoadingListener != null) {
			mLoadingListener.onImageLoaded();
		}
		if (mBitmapListener != null) {
			mBitmapListener.onBitmapLoaded(bitmap);
		}
	}

	public void setBlurRadius(int mBlurRadius) {
		// Only later loads are blurred; the current bitmap is just redrawn.
		if (this.mBlurRadius != mBlurRadius) {
			this.mBlurRadius = mBlurRadius;
			postInvalidate();
		}
	}

	protected void setCornerRadius(float cornerRadius) {
		mCornerRadius = cornerRadius;
	}

	protected void setDrawableInternal(Drawable drawable) {
		// Same steps as setBitmapInternal, without the bitmap listener.
		mHasDrawable = true;
		setImageDrawable(drawable);
		startRefreshingIfNeeded();
		if (mLoadingListener != null) {
			mLoadingListener.onImageLoaded();
		}
	}

	@Override
	public void setImageEntity(IImageBase entity) {
		// 0 means no stub resource is supplied.
		setImageEntity(entity, 0);
	}

    /**
     * Percent of the load width removed before building the URL in getUrl.
     */
    private int mWidthPaddingInPercents = 0;
	@Override
	public void setImageResource(@DrawableRes int resId) {
		// With no entity, getUrl returns null and tryLoadSizedDrawable does nothing, so later
		// draws do not replace this resource.
		mImage = null;
		super.setImageResource(resId);
	}

	public void setPredefinedWidth(int predefinedWidth) {
		// A preload also needs a predefined height, and fillPredefinedWidthIfNeeded may overwrite
		// this value from fixed layout params.
		mPredefinedWidth = predefinedWidth;
	}

    private SizeProportionPaddingTransformation mSizeProportionPaddingTransformation = null;

	/**
	 * Surrounds the image with a transparent margin proportional to its size. Example: a 200x100
	 * source at 0.25 gets paddingX 50 and paddingY 25, giving a 300x150 ARGB_8888 bitmap with the
	 * source at (50, 25). The source is recycled, and the key includes the value so each padding
	 * caches separately.
	 */
	private static class SizeProportionPaddingTransformation implements Transformation {
		final float sizeProportionPadding;

		private SizeProportionPaddingTransformation(float sizeProportionPadding) {
            this.sizeProportionPadding = sizeProportionPadding;
		}

		@Override
		public Bitmap transform(final Bitmap source) {
			if (source != null) {
				int srcWidth = source.getWidth();
				int srcHeight = source.getHeight();
				int paddingX = (int) (srcWidth * sizeProportionPadding);
				int paddingY = (int) (srcHeight * sizeProportionPadding);
				Bitmap result = Bitmap.createBitmap(srcWidth + paddingX * 2, srcHeight + paddingY * 2, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				canvas.drawColor(Color.TRANSPARENT);
				canvas.drawBitmap(source, paddingX, paddingY, null);
				source.recycle();
				return result;
			} else {
				return null;
			}
		}

		@Override
		public String key() {
			return "SizeProportionPaddingTransformation(" + sizeProportionPadding + ")";
		}
	}

	/**
	 * For cases when ImageView can't simply determine what size to use
	 * @param sizeProportionPadding 0.0 - means that view size equals images size
	 *                              To shrink image set a value between 0 and 0.5
	 */
	public void setSizeProportionPadding(float sizeProportionPadding) {
		// Both bounds are exclusive: 0 or 0.5 and above disable the transformation.
		if (sizeProportionPadding > MIN_SIZE_PROPORTION_PADDING && sizeProportionPadding < MAX_SIZE_PROPORTION_PADDING) {
			mSizeProportionPaddingTransformation = new SizeProportionPaddingTransformation(sizeProportionPadding);
		} else {
			mSizeProportionPaddingTransformation =  null;
		}
	}

	public void setWidthPaddingInPercents(int widthPaddingInPercents) {
		// Used only when the next URL is built; no reload is triggered.
		mWidthPaddingInPercents = widthPaddingInPercents;
	}

	public void stopRefreshing() {
		// Clearing the flag stops the chain, since startRefreshingIfNeeded reposts only while it
		// is set.
		mIsRefreshing = false;
        removeCallbacks(mRefreshTask);
        removeCallbacks(mLoadFromCacheRunnable);
	}

	public void useIconCache(boolean useIconCache) {
		// Used when the next request picks a Picasso instance.
		mUseIconCache = useIconCache;
	}

	public void useOfflineCache(boolean useOfflineCache) {
		mUseOfflineCache = useOfflineCache;
	}

	/**
	 * Sets the image entity to load; the drawable of emptyImageResId is used as stub
	 * when the entity has no url.
	 */
	public void setImageEntity(IImageBase entity, @DrawableRes int emptyImageResId) {
		// The same entity is ignored so the shown image is not reloaded; null is always processed.
		if (entity == null || !entity.equals(mImage)) {
			// Resets the loading flag so the old request does not block the new load.
			mTarget.clean();
			mImage = entity;
			setImageBitmap(null);
			// The resource stub is used only when no empty_stub came from attributes and none was
			// loaded before.
			if (mEmptyStub == null && emptyImageResId != 0) {
				mEmptyStub = ContextCompat.getDrawable(getContext(), emptyImageResId);
			}
			// With nothing to load, the view is marked as drawn so dispatchDraw does not keep
			// posting loads.
			if(entity == null || isImageUrlEmpty()) {
				mHasDrawable = true;
				stopRefreshing();
				if (mEmptyStub != null) {
					setImageDrawable(mEmptyStub);
				}
			} else {
				mHasDrawable = false;
				tryLoadSizedDrawable();
			}
		}
	}

	/**
	 * Marks a request as in flight from onPrepareLoad until it succeeds or fails. Overrides must
	 * call super, or loadFromCache would stay blocked or resend requests.
	 */
	private class StatefulTarget implements Target {
        
        private boolean isLoading=false;
        
        public void clean(){
            isLoading = false;
        }
        
        public boolean isLoading(){
            return isLoading;
        }
        
        @CallSuper
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            isLoading=false;
        }

        @CallSuper
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            isLoading=false;
        }

        @CallSuper
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            isLoading=true;
        }
        
    }
}
