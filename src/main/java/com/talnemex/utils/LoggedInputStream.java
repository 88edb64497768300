/*
 * Input stream wrapper that copies every byte read through either read method into a growable
 * in-memory array, so the consumed data can be inspected afterwards through getData and
 * getDataLength. FilterInputStream's read(byte[]) goes through the three-argument read, so those
 * reads are recorded too.
 */
package com.talnemex.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoggedInputStream extends FilterInputStream {

	private final static int CB_CHUNK = 4096;
	private final static int CB_MAXALLOC = 256 * 1024;

	protected byte[] mData;
	protected int mCbData;

	public LoggedInputStream(InputStream in, int estimate) {
		super(in);

		// An estimate of 4 or less, including a negative one, falls back to a 4096-byte buffer.
		mData = new byte[estimate <= 4 ? CB_CHUNK : estimate];
	}

	/**
	 * Growth is the larger of the shortfall and the current length clamped to 4 KiB–256 KiB; for
	 * example, length 4096, 4000 used and 200 new gives a shortfall of 104, so the array grows by
	 * 4096 to 8192.
	 */
	private void checkBufferSpace(int cbNew) {
		int cbSpace = mData.length - mCbData - cbNew;
		if (cbSpace < 0) {
			int cbAlloc = -cbSpace;
			int cbTotal = mData.length;
			cbTotal = cbTotal < CB_CHUNK ? CB_CHUNK : cbTotal > CB_MAXALLOC ? CB_MAXALLOC : cbTotal;
			cbAlloc = cbAlloc < cbTotal ? cbTotal : cbAlloc;
			byte[] buf = new byte[mData.length + cbAlloc];

			System.arraycopy(mData, 0, buf, 0, mData.length);
			mData = buf;
		}
	}

	/**
	 * The array is usually larger than the data; only the first getDataLength() bytes are valid.
	 */
	public byte[] getData() {
		return mData;
	}

	public int getDataLength() {
		return mCbData;
	}

	@Override
	public int read() throws IOException {
		int ch = in.read();
		if (ch >= 0) {
			checkBufferSpace(1);
			mData[mCbData++] = (byte) ch;
		}
		return ch;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		int cb = in.read(bytes, offset, length);
		if (cb > 0) {
			checkBufferSpace(cb);
			System.arraycopy(bytes, offset, mData, mCbData, cb);
			mCbData += cb;
		}
		return cb;
	}

}
