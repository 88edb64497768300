/*
 * Keeps ETag and Last-Modified values for each request key in one process-wide map and saves that
 * map as a Parcel file in the pages cache directory. The constructor loads the file. setTag
 * changes entries and marks the store as modified, and save writes the whole map back only after
 * such a change. get returns null until createNewInstance has been called.
 */
package com.talnemex.utils.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.libokhttp.CacheHelper;
import com.talnemex.utils.LogTv;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CachingHeaders
{
    private final static String FILE_NAME = "eTags";
    /**
     * This value is written first in the file. A file that does not start with it is ignored and
     * the store starts empty.
     */
    private final static int FILE_SIGN = 637736021;

    private static CachingHeaders mCachingHeaders;
    /**
     * The map is concurrent, so lookups and updates can come from different threads. save writes
     * it out whole.
     */
    private final ConcurrentHashMap<String, CachingHeaderData> mTags;
    private boolean mIsModified;

    /**
     * Any failure while reading, such as an unreadable signature or map, leaves the store empty
     * rather than partly filled. The parcel is recycled on every path.
     */
    private CachingHeaders()
    {
        ConcurrentHashMap<String, CachingHeaderData> map = new ConcurrentHashMap<String, CachingHeaderData>();
        File file = new File(CacheHelper.getPagesCacheDir(ApplicationBase.getInstance()), FILE_NAME);
        Parcel parcel = ParcelUtil.unpack(file, 65536);
        try
        {
            if (FILE_SIGN == parcel.readInt())
            {
                @SuppressWarnings("unchecked")
                HashMap<String, CachingHeaderData> savedTags = parcel.readHashMap(CachingHeaderData.class.getClassLoader());
                if (null != savedTags)
                {
                    map.putAll(savedTags);
                }
            }
        }
        catch (Throwable th)
        {
            LogTv.e(this, th);
            // Drops entries that may have been copied before the failure.
            map.clear();
        }
        finally
        {
            parcel.recycle();
        }
        mTags = map;
    }

    public static void createNewInstance()
    {
        // Replaces any earlier instance and reads the file again, so unsaved changes held by the
        // old instance are lost.
        mCachingHeaders = new CachingHeaders();
    }

    public static CachingHeaders get()
    {
        return mCachingHeaders;
    }

    public CachingHeaderData getData(String requestBase)
    {
        return mTags.get(requestBase);
    }

    public void save()
    {
        // Skips the disk write when setTag has not been called on this instance.
        if (mIsModified)
        {
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(FILE_SIGN);
            parcel.writeMap(mTags);
            File file = new File(CacheHelper.getPagesCacheDir(ApplicationBase.getInstance()), FILE_NAME);
            ParcelUtil.pack(parcel, file);
            parcel.recycle();
        }
    }

    public void setTag(String requestBase, CachingHeaderData tag)
    {
        // An entry with neither an ETag nor a Last-Modified value is removed instead of stored.
        // The store is marked as modified in both cases.
        if (null == tag || (TextUtils.isEmpty(tag.etag) && TextUtils.isEmpty(tag.lastModified)))
            mTags.remove(requestBase);
        else
            mTags.put(requestBase, tag);
        mIsModified = true;
    }

    /**
     * Holds the two validators for one request key, and either field may be null.
     */
    public static class CachingHeaderData implements Parcelable
    {
        public String etag;
        public String lastModified;

        public static final Creator<CachingHeaderData> CREATOR = new Creator<CachingHeaderData>()
        {
            @Override
            public CachingHeaderData createFromParcel(Parcel in)
            {
                return new CachingHeaderData(in);
            }

            @Override
            public CachingHeaderData[] newArray(int size)
            {
                return new CachingHeaderData[size];
            }
        };

        public CachingHeaderData(String etag, String lastModified)
        {
            this.etag = etag;
            this.lastModified = lastModified;
        }

        /**
         * Reads etag and then lastModified, the same order writeToParcel writes them, which a
         * round trip depends on.
         */
        private CachingHeaderData(Parcel source)
        {
            this.etag = source.readString();
            this.lastModified = source.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(etag);
            dest.writeString(lastModified);
        }
    }
}
