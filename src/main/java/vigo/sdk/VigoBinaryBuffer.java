package vigo.sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A section of a Vigo event in binary form (big-endian): a tag (2 bytes), the payload length
 * (2 bytes, written by updateLength) and the payload. A buffer without a tag is a plain sequence of
 * sections (see addBuffer). Strings are written as a 2-byte length and UTF-8 bytes. Buffers are
 * pooled: getObject takes one, returnObject gives it back.
 */
public class VigoBinaryBuffer
{
	private static final short NO_TAG = -1;
	private static final VigoPool<VigoBinaryBuffer> sPool = new VigoPool<>(new VigoPool.ObjectFactory<VigoBinaryBuffer>()
	{
		@Override
		public VigoBinaryBuffer newInstance()
		{
			return new VigoBinaryBuffer();
		}
	});

	private final ByteArrayOutputStream mPayload = new ByteArrayOutputStream(128);
	private final DataOutputStream mOut = new DataOutputStream(mPayload);
	private short mTag = NO_TAG;
	private int mLength;

	private VigoBinaryBuffer()
	{
	}

	public static VigoBinaryBuffer getObject()
	{
		final VigoBinaryBuffer buffer = sPool.getObject();
		buffer.reset();
		return buffer;
	}

	public void returnObject()
	{
		reset();
		sPool.setFree(this);
	}

	public void reset()
	{
		mPayload.reset();
		mTag = NO_TAG;
		mLength = 0;
	}

	public void setTag(short tag)
	{
		mTag = tag;
	}

	public short getTag()
	{
		return mTag;
	}

	public VigoBinaryBuffer addByteToBuffer(byte value) throws IOException
	{
		mOut.writeByte(value);
		return this;
	}

	public VigoBinaryBuffer addShortToBuffer(short value) throws IOException
	{
		mOut.writeShort(value);
		return this;
	}

	public VigoBinaryBuffer addIntToBuffer(int value) throws IOException
	{
		mOut.writeInt(value);
		return this;
	}

	public VigoBinaryBuffer addLongToBuffer(long value) throws IOException
	{
		mOut.writeLong(value);
		return this;
	}

	public VigoBinaryBuffer addStringToBuffer(String value) throws IOException
	{
		final byte[] bytes = (value != null ? value : "").getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xFFFF)
			throw new IOException("string too long: " + bytes.length);
		mOut.writeShort(bytes.length);
		mOut.write(bytes);
		return this;
	}

	/**
	 * Appends the whole of another buffer (its header included, when it has a tag).
	 */
	public VigoBinaryBuffer addBuffer(VigoBinaryBuffer other) throws IOException
	{
		mOut.write(other.toByteArray());
		return this;
	}

	/**
	 * Writes the payload length into the header; called once the payload is complete.
	 */
	public VigoBinaryBuffer updateLength() throws IOException
	{
		if (mPayload.size() > 0xFFFF)
			throw new IOException("section too long: " + mPayload.size());
		mLength = mPayload.size();
		return this;
	}

	/**
	 * The bytes to send: header and payload, or only the payload for a buffer without a tag. An
	 * empty tagged buffer (reset after a failure) gives no bytes.
	 */
	public byte[] toByteArray()
	{
		final byte[] payload = mPayload.toByteArray();
		if (mTag == NO_TAG)
			return payload;
		if (payload.length == 0)
			return payload;
		final byte[] result = new byte[4 + payload.length];
		result[0] = (byte) (mTag >> 8);
		result[1] = (byte) mTag;
		result[2] = (byte) (mLength >> 8);
		result[3] = (byte) mLength;
		System.arraycopy(payload, 0, result, 4, payload.length);
		return result;
	}
}
