/*
 * Sends a diagnostic report to a server when its broadcast arrives. The URL comes from a string
 * resource plus query parameters that identify the device and the app. The POST body is a
 * multipart form with Base64 text parts and a plain-text attachment. The attachment holds the
 * logcat tail, the in-memory logs and, if found, a player dump file. The request is queued on an
 * OkHttp client with 30-second timeouts, and this class is its callback. The outcome is only
 * logged. The "value" extra picks the mode: when it is empty, the report carries an automatic user
 * text and an email parameter; otherwise it carries a hash parameter.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libokhttp.OkHttp;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.log.MemoryLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedbackReceiver extends BroadcastReceiver implements Callback {
    public static final String INTENT_FILTER_SEND_LOG = ".handle_send_log";

    private static final String AUTO_USERTEXT = "'#Dev-Mode";
    private static final String AUTO_EMAIL = "bugs.android@mail.example";
    private static final int DEFAULT_LOGCAT_LINES = 2000;
    /**
     * Runs logcat once with "-t", which prints only the last 2000 lines in the time format and
     * then exits rather than streaming.
     */
    private static final String CMD_LOGCAT[] = {"logcat", "-t", String.valueOf(DEFAULT_LOGCAT_LINES), "-v", "time", "brief"};
    private static final String PLAYER_DUMP = "dump.dat";

    private RequestBody createFeedbackEntry(Intent intent) throws IOException {
        final String[] addhdr = {"Content-Disposition", "form-data; name=\"user_text\""};

        // The boundary is the elapsed realtime in base 36 wrapped in braces, so it changes from
        // one request to the next.
        String boundary = String.format("{{{%s}}}", Long.toString(SystemClock.elapsedRealtime(), 36));
        MultipartBody.Builder builder = new MultipartBody.Builder(boundary).setType(MediaType.parse("multipart/form-data; charset=utf-8"));

        // The user_text part is added only in the automatic mode, when no "value" extra is
        // present.
        if(TextUtils.isEmpty(intent.getStringExtra("value"))) {
            builder = builder.addPart(Headers.of(addhdr), RequestBody.create(null, getBase64(AUTO_USERTEXT)));
        }

        // The same header array is refilled for each part before it is passed to Headers.of.
        addhdr[0] = "Content-Disposition";
        addhdr[1] = "form-data; name=\"dev_data\"";
        builder = builder.addPart(Headers.of(addhdr), RequestBody.create(null, getBase64DevData()));

        addhdr[0] = "Content-Disposition";
        addhdr[1] = "form-data; name=\"user_log_file\"; filename=\"tvlog.txt\"";
        // This is the only part sent as a file, named tvlog.txt with a text/plain type; the other
        // parts have no content type.
        builder = builder.addPart(Headers.of(addhdr), RequestBody.create(MediaType.parse("text/plain"), getLogs()));

        return builder.build();
    }

    private String createFeedbackUrl(Context context, Intent intent) throws PackageManager.NameNotFoundException {
        String sHash = intent.getStringExtra("value");
        Uri.Builder builder  = Uri.parse(context.getString(R.string.send_log_url)).buildUpon();
        if(TextUtils.isEmpty(sHash)){
            builder.appendQueryParameter("email", AUTO_EMAIL);
        }else{
            builder.appendQueryParameter("hash", sHash);
        }
        // Forms the version as name(code), for example "2.1" with versionCode 45 gives "2.1(45)".
        PackageInfo pktInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String appVersion = ApplicationInfoHelper.getVersionName(context) + "("+pktInfo.versionCode+")";

        builder.appendQueryParameter("did",         DeviceIdUtils.getDeviceId(context));
        builder.appendQueryParameter("appversion",  appVersion);
        builder.appendQueryParameter("appname",     ApplicationInfoHelper.getAppName(context));
        builder.appendQueryParameter("storefront",  ApplicationInfoHelper.getStoreFront(context));
        builder.appendQueryParameter("language",    ApplicationInfoHelper.getLanguage(context));
        builder.appendQueryParameter("platform",    ApplicationInfoHelper.getPlatform(context));

        // The device parameter is sent only when a device type has been saved in preferences.
        String sDeviceType = PreferenceUtil.getString("device");
        if(!TextUtils.isEmpty(sDeviceType)){
            builder.appendQueryParameter("device", sDeviceType);
        }

        return builder.toString();
    }

    private ByteArrayOutputStream addPlayerDump(ByteArrayOutputStream out) throws IOException {
        FileInputStream in      = null;
        try {
            // The dump is searched for in the app's private "files" directory, and only a regular
            // file with the exact dump name matches.
            File files = ApplicationBase.getInstance().getDir("files", 0);
            String sDump = null;
            if (files != null && files.exists()) {
                for (File fl : files.listFiles()) {
                    if (fl.isFile()) {
                        if (TextUtils.equals(fl.getName(), PLAYER_DUMP)) {
                            sDump = fl.getPath();
                            break;
                        }
                    }
                }
            }

            if (sDump != null) {
                in  = new FileInputStream(sDump);

                out.write("\n*** player dump begin ***\n".getBytes());

                byte bf[] = new byte[4096];
                int numRead = 0, summ = 0;
                // The limit is checked before each read, so reading stops once at least 64 KiB
                // have been copied. With full 4096-byte reads this is exactly 16 reads, or 65536
                // bytes. Shorter reads can push the total up to 4095 bytes past the limit.
                while (summ < 64 * 1024) {
                    numRead = in.read(bf, 0, bf.length);
                    if (numRead <= 0)
                        break;
                    summ+=numRead;

                    out.write(bf, 0, numRead);
                }

                out.write("\n*** player dump end ***\n".getBytes());

                // The dump is deleted only after it has been copied, so the same dump is not
                // attached again to a later report.
                new File(sDump).delete();
            }
        } catch (Throwable th) {
            // the player dump is optional, so failures while attaching it are ignored
        } finally {
            // The stream is closed even when the catch above has swallowed an error.
            if (in != null) {
                in.close();
            }
        }
        return out;
    }

    private byte[] getLogs() throws IOException {
        ByteArrayOutputStream bios = new ByteArrayOutputStream(64 * 1024);

        // The logcat output goes first, followed by the memory logger's buffer when logging is
        // enabled, and then the player dump.
        StringBuilder sb = LogTv.readProcess(new StringBuilder(4000), CMD_LOGCAT);
        if(LogTv.isLogEnabled()) {
            MemoryLogger.getInstance().getLogWriter().appendLogs(sb);
        }

        bios.write(sb.toString().getBytes());
        bios = addPlayerDump(bios);

        return bios.toByteArray();
    }

    /**
     * The header text that LogTv builds for the app instance becomes the Base64 dev_data part.
     */
    private byte[] getBase64DevData() {
        StringBuilder sb = new StringBuilder(4000);

        LogTv.createLogHeader(sb, ApplicationBase.getInstance());

        return getBase64(sb.toString());
    }

    /**
     * Uses the platform default charset for the bytes. Base64.DEFAULT wraps the output with line
     * breaks.
     */
    private byte[] getBase64(String str) {
        return Base64.encode(str.getBytes(), Base64.DEFAULT);
    }

    /**
     * A network failure is only logged; the report is not retried or stored.
     */
    @Override
    public void onFailure(final Call call, final IOException e) {
        LogTv.e(this, e);
    }

    /**
     * The response body is read once, only so it can be logged; a non-2xx status is logged as an
     * error.
     */
    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        if (response.isSuccessful()) {
            LogTv.d(this, "ticket successfully created, body", response.body() != null ? response.body().string() : "null", "message = ", response.message());
        } else {
            LogTv.e(this, "ticket is not created, body", response.body() != null ? response.body().string() : "null", "message = ", response.message());
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any error while building the URL or the body, such as a missing package or a failed log
        // read, is logged and nothing is sent.
        try {
            final OkHttpClient okclient = OkHttp.getOkHttpClientBuilder(context)
                    .connectTimeout(30_000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30_000, TimeUnit.MILLISECONDS)
                    .readTimeout(30_000, TimeUnit.MILLISECONDS)
                    .build();

            final Call call = okclient.newCall(new Request.Builder()
                    .url(createFeedbackUrl(context, intent))
                    .post(createFeedbackEntry(intent))
                    .build());
            // The call runs asynchronously, so onReceive returns before the upload finishes and
            // the callbacks run on OkHttp's threads.
            call.enqueue(this);
        } catch (Throwable th) {
            LogTv.e(this, th);
        }
    }
}
