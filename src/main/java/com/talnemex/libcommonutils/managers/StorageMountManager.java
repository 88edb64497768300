/*
 * Keeps a cached list of storage paths and tells registered listeners when media is mounted or
 * unmounted. init registers for the mount broadcasts. Each broadcast refreshes the list before
 * listeners are called, so a listener that calls getStorages sees the new list.
 */
package com.talnemex.libcommonutils.managers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.libcommonutils.FileUtil;
import com.talnemex.libcommonutils.managers.base.BaseSystemPropertyChangeReceiver;

import java.util.List;

public class StorageMountManager extends BaseSystemPropertyChangeReceiver<StorageMountManager.StorageCallback> {

    private static StorageMountManager sInstance;
    private List<String> mStorages;

    protected StorageMountManager() {
    }

    public static StorageMountManager getInstance() {
        if (sInstance == null)
            sInstance = new StorageMountManager();
        return sInstance;
    }

    /**
     * Built on the first call and replaced on every mount broadcast.
     */
    public List<String> getStorages() {
        if (mStorages == null)
            mStorages = FileUtil.getStorageList(true);

        return mStorages;
    }

    public void init(Application app) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount broadcasts carry a file URI, and a filter without a data scheme would not match
        // them.
        filter.addDataScheme("file");

        app.registerReceiver(this, filter);
    }

    protected void notifyAllCallbacks(String dataPath, boolean isMounted) {
        synchronized (mCallbacks) {
            for (final StorageCallback callback : mCallbacks) {
                // dataPath is the intent's whole data string, a file URI rather than a bare path.
                callback.onMediaMountStatusChanged(dataPath, isMounted);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null)
            return;

        mStorages = FileUtil.getStorageList(true);

        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            notifyAllCallbacks(intent.getDataString(), false);
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            notifyAllCallbacks(intent.getDataString(), true);
        }
    }

    public interface StorageCallback {
        void onMediaMountStatusChanged(String dataPath, boolean isMounted);
    }

}
