/*
 * Stores Bundles as files in one cache directory, one file per name, with URLs turned into names
 * by ParcelUtil.getCacheName. Writes go through serialize, which runs either inline or queued on a
 * single-thread executor. A null or empty bundle deletes the file instead of writing it. Reads
 * deserialize the file, fall back to an empty Bundle, and set the shared ParcelUtil class loader.
 * cleanFilesOlderThan prunes files by modification time.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.libokhttp.CacheHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BundlesCache {
	public static final String TAG_VALUE_EMPTY = "emptyBundle";
	
	private final File mCacheDir;
	private final ExecutorService mFileSaveService;
	
	public BundlesCache() {
        this(CacheHelper.getPagesCacheDir(ApplicationBase.getInstance()));
	}
	
	public BundlesCache(final String name) {
        this(new File(CacheHelper.getPagesCacheDir(ApplicationBase.getInstance()), name));
	}
	
	/**
	 * Makes sure the directory exists; a plain file with the same path is deleted and replaced by
	 * a directory.
	 */
	public BundlesCache(final File dir) {
		mCacheDir = dir;
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		} else if (!mCacheDir.isDirectory()) {	// file with same name as dir already exists
			mCacheDir.delete();
			mCacheDir.mkdirs();
		}
		
		mFileSaveService = Executors.newSingleThreadExecutor();
	}

	private ClassLoader getClassLoader() {
		return ParcelUtil.mBundleClassLoader;
	}
	
	/**
	 * time is an age in milliseconds. For example, 3600000 deletes files last modified more than
	 * an hour before each check.
	 */
	public void cleanFilesOlderThan(final long time) {
		final File[] files = mCacheDir.listFiles();
		if (files == null) return;
		
		for (File file : files) {
			if (file.lastModified() < System.currentTimeMillis() - time) {
				file.delete();
			}
		}
	}
	
	protected Bundle deserialize(final String name) {
		Bundle b = null;
		if (name != null) {
			b = ParcelUtil.deserialize(new File(mCacheDir, name));
		}
		// A null name or a null result from ParcelUtil yields an empty Bundle, so callers of get
		// always receive a non-null value.
		return b != null ? b : new Bundle();
	}
	
	public Bundle get(final String name) {
		Bundle b = deserialize(name);
		if (b != null) {
			b.setClassLoader(getClassLoader());
		}
		return b;
	}
	
	public Bundle getByUrl(final String url) {
		return get(ParcelUtil.getCacheName(url));
	}
	
	public boolean has(final String name) {
		File file = new File(mCacheDir, name);
		return file.exists();
	}
	
	public void put(final String name, final Bundle data) {
		serialize(name, data, false);
	}
	
	public void put(final String name, final Bundle data, final boolean sync) {
		serialize(name, data, sync);
	}

	public void putByUrl(final String url, final Bundle data) {
		put(ParcelUtil.getCacheName(url), data);
	}

	protected void serialize(final String name, final Bundle data, final boolean sync) {
		// A null or empty name is ignored silently, with no write or delete.
		if (TextUtils.isEmpty(name)) return;
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				File f = new File(mCacheDir, name);
				// On the async path the bundle is read when the task runs, so changes made to it
				// after put and before the write end up in the file.
				if (data != null && data.size() > 0) {
					ParcelUtil.serialize(f, data);
				}
				else {
					f.delete();
				}
			}
		};
		
		if (sync) {
			r.run();
		}
		else {
			// The pool runs one write at a time, so async writes to the same name finish in the
			// order they were submitted.
			mFileSaveService.submit(r);
		}
	}
}
