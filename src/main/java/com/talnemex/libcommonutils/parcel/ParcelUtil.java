/*
 * Persists Android Parcel data to files and reads it back, either as raw marshalled bytes
 * (save/load), as raw-deflate compressed bytes (pack/unpack), or as ByteBuffer contents through a
 * FileChannel. The serialize and pack overloads fill a freshly obtained Parcel from a Bundle,
 * Serializable or Parcelable, hand it to save or pack, then recycle it. The deserialize and
 * deserilaize overloads go through load(File, int), which reads the whole stream into a growing
 * byte array, unmarshalls it and rewinds before the caller reads. Bundles are read with the class
 * loader held in the static mBundleClassLoader, set through setClassLoader. Most failures are
 * logged or reported and swallowed, so callers get a default value, null or an empty Parcel
 * instead of an exception.
 */
package com.talnemex.libcommonutils.parcel;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.libbugsnag.AppBugsnag;
import com.talnemex.libcommonutils.FileUtil;
import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.utils.LogTv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

@Deprecated
public abstract class ParcelUtil {
    private final static String TAG = "ParcelUtil";
    private static final int ZIP_BUFFER = 4096;
    /**
     * Used by load both as half the starting buffer size and as the step by which the buffer
     * grows.
     */
    private static final int PARCEL_CHUNK_SIZE = 64 * 1024;
    /**
     * Shared by every Bundle read in deserialize(File); it stays null until setClassLoader runs.
     */
    public static ClassLoader mBundleClassLoader;

    /**
     * Consumes one int, so it must be the first read when writeVersion was the first write; any
     * mismatch throws, otherwise the same version is returned.
     */
    public static int checkVersion(Parcel data, int version) throws Exception {
        final int dataVersion = data.readInt();
        if (dataVersion != version) {
            throw new Exception("Unsupported version");
        }
        return dataVersion;
    }

    /**
     * Only marks the directory's direct children for deletion when the JVM exits; nothing is
     * removed now and subdirectory contents are not walked.
     */
    public static void clearFolderOnExit(File dir) {
        if ((dir != null) && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = files.length - 1; i >= 0; i--) {
                    files[i].deleteOnExit();
                }
            }
        }
    }

    /**
     * Issues a single read into the cleared buffer, so at most its capacity is filled and a longer
     * file is cut short; the buffer's position ends after the data read.
     */
    public static void deserialize(File dumpfile, ByteBuffer buffer) {
        if (dumpfile.exists()) {
            FileChannel fileChannel = null;
            try {
                FileInputStream stream = new FileInputStream(dumpfile);
                fileChannel = stream.getChannel();
                buffer.clear();
                fileChannel.read(buffer);
            } catch (Throwable e) {
                LogTv.e(TAG, e.getMessage());
                AppBugsnag.bugsnagNotify(e, dumpfile.getName());
            } finally {
                FileUtil.closeSilent(fileChannel);
            }
        }
    }

    /**
     * Returns defaultValue when the file is missing or anything throws; an existing empty file
     * still reaches createFromParcel with an empty parcel.
     */
    public static <T extends Parcelable> T deserilaize(File dumpfile, Parcelable.Creator<T> creator, T defaultValue) {
        T object = defaultValue;
        try {
            if (dumpfile.exists()) {
                final Parcel p = load(dumpfile, PARCEL_CHUNK_SIZE);
                object = creator.createFromParcel(p);
            }
        } catch (Throwable e) {
            LogTv.e(TAG, e);
        }
        return object;
    }

    public static String getCacheName(String fileUrl) {
        return (!TextUtils.isEmpty(fileUrl)) && (fileUrl.length() >= "http://".length()) ?
                JavaUtils.md5hash(Uri.encode(fileUrl.substring("http://".length()))) :
                null;
    }

    /**
     * Returns an obtained Parcel even when the file is null, missing or unreadable, in which case
     * it is empty; the caller owns it.
     */
    public static Parcel load(File dumpfile, int initialPartSize) {
        Parcel p = Parcel.obtain();
        if ((dumpfile != null) && dumpfile.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(dumpfile);
                load(p, stream, initialPartSize);
            } catch (Throwable e) {
                LogTv.e(TAG, e);
            } finally {
                FileUtil.closeSilent(stream);
            }
        }
        return p;
    }

    /**
     * Writes raw deflate (nowrap true, no zlib header) at best compression, so only an Inflater
     * created with nowrap true, as in unpack, reads it back; an empty parcel deletes destFile
     * instead.
     */
    public static void pack(Parcel parcel, File destFile) {
        if (parcel.dataSize() > 0) {
            FileOutputStream outputStream = null;
            DeflaterOutputStream deflaterOutput = null;
            try {
                outputStream = new FileOutputStream(destFile);
                Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
                deflaterOutput = new DeflaterOutputStream(outputStream, deflater, ZIP_BUFFER);
                final byte[] parcelData = parcel.marshall();
                deflaterOutput.write(parcelData, 0, parcelData.length);
                // Flushes the remaining compressed bytes into the file stream before the streams
                // are closed.
                deflaterOutput.finish();
            } catch (Throwable e) {
                LogTv.e(TAG, e);
            } finally {
                FileUtil.closeSilent(deflaterOutput);
                FileUtil.closeSilent(outputStream);
            }
        } else {
            destFile.delete();
        }
    }

    public static boolean readBoolean(Parcel in) {
        return in.readByte() == 1;
    }

    /**
     * Always returns a Date; a stored 0, which writeDate writes for null, comes back as the epoch
     * rather than null.
     */
    public static Date readDate(Parcel data) {
        Date res = new Date();
        res.setTime(data.readLong());
        return res;
    }

    /**
     * Uncompressed counterpart of pack; an empty parcel deletes destFile, and errors are logged
     * only at debug level.
     */
    public static void save(Parcel parcel, File destFile) {
        if (parcel.dataSize() > 0) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(destFile);
                outputStream.write(parcel.marshall());
            } catch (Throwable e) {
                LogTv.d(TAG, e);
            } finally {
                FileUtil.closeSilent(outputStream);
            }
        } else {
            destFile.delete();
        }
    }

    public static void serialize(File dumpfile, Bundle bundle) {
        final Parcel bundleParcel = Parcel.obtain();
        bundleParcel.writeBundle(bundle);
        save(bundleParcel, dumpfile);
        bundleParcel.recycle();
    }

    public static final void setClassLoader(ClassLoader classLoader) {
        mBundleClassLoader = classLoader;
    }

    /**
     * Reverse of pack; a missing file or failed read yields an empty Parcel.
     */
    public static Parcel unpack(File srcFile, int initialPartSize) {
        Parcel parcel = Parcel.obtain();
        if (srcFile.exists()) {
            FileInputStream inputStream = null;
            InflaterInputStream inflaterInput = null;
            try {
                inputStream = new FileInputStream(srcFile);
                inflaterInput = new InflaterInputStream(inputStream, new Inflater(true), ZIP_BUFFER);
                load(parcel, inflaterInput, initialPartSize);
            } catch (Throwable e) {
                LogTv.e(TAG, e);
            } finally {
                FileUtil.closeSilent(inflaterInput);
                FileUtil.closeSilent(inputStream);
            }
        }
        return parcel;
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeByte((byte) (value ? 1 : 0));
    }

    public static void writeDate(Parcel parcel, Date value) {
        parcel.writeLong(value == null ? 0 : value.getTime());
    }

    public static void writeVersion(Parcel data, int version) {
        data.writeInt(version);
    }

    public static <T extends Serializable> T deserilaize(File dumpfile, T defaultValue) {
        T object = defaultValue;
        try {
            if (dumpfile.exists()) {
                final Parcel p = load(dumpfile, PARCEL_CHUNK_SIZE);
                //noinspection unchecked
                object = (T) p.readSerializable();
            }
        } catch (Throwable e) {
            LogTv.e(TAG, e);
        }
        return object;
    }

    /**
     * Writes from absolute file position 0 into a file the stream has just truncated; the buffer
     * is written from its current position.
     */
    public static void serialize(File dumpfile, ByteBuffer buffer) {
        FileChannel fileChannel = null;
        try {
            FileOutputStream stream = new FileOutputStream(dumpfile);
            fileChannel = stream.getChannel();
            fileChannel.write(buffer, 0);
        } catch (Throwable e) {
            LogTv.e(TAG, e.getMessage());
        } finally {
            FileUtil.closeSilent(fileChannel);
        }
    }



    /**
     * Reads until the stream reports end, growing the array by initialPartSize each time it fills;
     * with 65536 it starts at 131072 bytes, then 196608, and so on.
     */
    public static void load(Parcel parcel, InputStream inputStream, int initialPartSize) throws IOException {
        byte[] buf = new byte[initialPartSize * 2];
        int read;
        int total = 0;
        while (true) {
            read = inputStream.read(buf, total, buf.length - total);
            if (read < 0) {
                break;
            }
            total += read;
            // Growing as soon as the array is full keeps buf.length - total above zero, so the
            // next read always has room.
            if (total >= buf.length) {
                byte[] newBuf = new byte[buf.length + initialPartSize];
                System.arraycopy(buf, 0, newBuf, 0, total);
                buf = newBuf;
            }
        }
        parcel.unmarshall(buf, 0, total);
        // Rewinds so the caller's first read starts at byte 0 of the unmarshalled data.
        parcel.setDataPosition(0);
    }

    /**
     * Returns null on a missing file or any failure; failures are reported through AppBugsnag with
     * the file name rather than logged.
     */
    public static Bundle deserialize(File dumpfile) {
        try {
            if (dumpfile.exists()) {
                return load(dumpfile, PARCEL_CHUNK_SIZE).readBundle(mBundleClassLoader);
            }
        } catch (Throwable e) {
            AppBugsnag.bugsnagNotify(e, dumpfile.getName());
        }
        return null;
    }

    public static void serialize(File dumpfile, Serializable object) {
        final Parcel bundleParcel = Parcel.obtain();
        bundleParcel.writeSerializable(object);
        save(bundleParcel, dumpfile);
        bundleParcel.recycle();
    }

    /**
     * Flags 0 writes the object as plain data; read it back with deserilaize and the matching
     * creator.
     */
    public static void serialize(File dumpfile, Parcelable object) {
        final Parcel bundleParcel = Parcel.obtain();
        object.writeToParcel(bundleParcel, 0);
        save(bundleParcel, dumpfile);
        bundleParcel.recycle();
    }

    /**
     * Compressed counterpart of serialize(File, Parcelable); read back with unpack and the
     * object's creator.
     */
    @SuppressWarnings("unused")
    public static void pack(Parcelable destObject, File destFile) {
        final Parcel bundleParcel = Parcel.obtain();
        destObject.writeToParcel(bundleParcel, 0);
        pack(bundleParcel, destFile);
        bundleParcel.recycle();
    }
}
