/*
 * Performs GET requests over HttpURLConnection and gathers the status code and whole body into a
 * VigoResponse. executeGet sets up the connection, picks the stream to read by status and hands it
 * to readAll, which drains and closes it. Failures are logged, not thrown, and a connection once
 * opened is disconnected in the finally block.
 */
package vigo.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP for the Vigo SDK.
 */
final class utils
{
	private static final String TAG = "vigo.utils";
	private static final int TIMEOUT_MS = 15 * 1000;

	private utils()
	{
	}

	/**
	 * Makes a GET request. The response has the HTTP status and body; code stays -1 when no
	 * response was received.
	 *
	 * @param headers request headers, or null
	 */
	static VigoResponse executeGet(String url, Map<String, String> headers)
	{
		final VigoResponse response = new VigoResponse();
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			final int code = connection.getResponseCode();
			// At 400 and above getInputStream throws, so the body comes from the error stream;
			// that may be null, which leaves body null.
			final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response.body = stream != null ? readAll(stream) : null;
			// Set only after the body is read, so a failure while reading keeps code at -1
			// although a status was received.
			response.code = code;
		} catch (IOException | RuntimeException e)
		{
			Log.d(TAG, "executeGet: " + e);
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	private static byte[] readAll(InputStream stream) throws IOException
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = stream.read(buffer)) > 0)
				out.write(buffer, 0, count);
			return out.toByteArray();
		} finally
		{
			stream.close();
		}
	}
}
