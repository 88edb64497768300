/*
 * LRU cache of Bundles keyed by string that loads a missing entry through deserialize and writes
 * an entry back through serialize when it is evicted and its hash has changed. The hash taken when
 * an entry is created serves as its "clean" marker. serializeAll writes every current entry
 * without evicting it.
 */
package com.talnemex.utils;

import android.os.Bundle;

import androidx.collection.LruCache;

import com.talnemex.libcommonutils.parcel.ParcelUtil;

import java.util.Map;

public class LruBundlesCache extends BundlesCache {

	private static final class BundleData {

		Bundle mData;
		int mFileHash;
	}

	private class MyLruCache extends LruCache<String, BundleData> {

		public MyLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected BundleData create(String key) {
			BundleData data = new BundleData();
			data.mData = deserialize(key);
			// This hash is what entryRemoved compares against to decide whether a write-back is
			// needed.
			data.mFileHash = data.mData.hashCode();
			return data;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, BundleData oldValue, BundleData newValue) {
			// Only evictions, including those done by evictAll, trigger a write; replacing or
			// removing a key does not persist the old value.
			if (evicted) {
				if (oldValue.mData.hashCode() != oldValue.mFileHash) {
					serialize(key, oldValue.mData, false);
				}
			}
		}

	}

	private final MyLruCache mCache;

	public LruBundlesCache(int size) {
		// No sizeOf override, so the size counts entries, not bytes.
		mCache = new MyLruCache(size);
	}

	public void evictAll() {
		mCache.evictAll();
	}

	@Override
	public Bundle get(String key) {
		// String.valueOf turns a null key into the key "null", since LruCache rejects null keys.
		final BundleData data = mCache.get(String.valueOf(key));

		if (data != null && data.mData != null) {
			data.mData.setClassLoader(ParcelUtil.mBundleClassLoader);
			return data.mData;
		}

		return null;
	}

	@Override
	public void put(String key, Bundle bundle) {
		// mFileHash keeps its default of 0 here, so on eviction the bundle is serialized unless
		// its hashCode happens to be 0.
		BundleData data = new BundleData();
		data.mData = bundle;

		mCache.put(String.valueOf(key), data);
	}

	public void serializeAll() {
		Map<String, BundleData> snapshot = mCache.snapshot();

		for (Map.Entry<String, BundleData> entry : snapshot.entrySet()) {
			// Writes every entry regardless of whether it changed, and the entries stay cached.
			serialize(entry.getKey(), entry.getValue().mData, false);
		}
	}

}
