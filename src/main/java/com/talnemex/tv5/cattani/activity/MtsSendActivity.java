/*
 * Receives text or links shared from other apps and pulls a web or deep-link URL out of them. It
 * then asks each device from the devices loader that offers a "find_remote" action to open that
 * URL through the MQTT request loader. The activity shows no UI of its own: it schedules its own
 * finish at once, while the device lookup and the sends continue asynchronously through the
 * application's loaders. A static switch enables or disables the component, so it can appear or
 * vanish as a share target.
 */
package com.talnemex.tv5.cattani.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Device;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogErrorSubscriber;

import java.util.ArrayList;

import rx.functions.Action1;

public class MtsSendActivity extends BaseSupportActivity {
    private static final String TAG = "MtsSendActivity";

    private String mUrl;
    private ArrayList<Device> mDevices;

        /**
         * Changes the manifest component state without killing the app; any failure is only
         * logged, and the caller gets no result.
         */
        public static void switchSharingState(boolean enable)
    {
        Log.i(TAG, "switchSharingState " + enable);
        try {
            ComponentName componentName = new ComponentName(ApplicationBase.getInstance(), MtsSendActivity.class);

            TvApplication.getInstance().getPackageManager().setComponentEnabledSetting(
                    componentName,
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Starts as null so that a share with no usable URL sends nothing.
        mUrl = null;


        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Log.i(TAG, "Intent: " + intent.toString());

            // ClipData is read only on API 16 and later; when the first item has both a URI and
            // text, the text wins because it is assigned last.
            if (Build.VERSION.SDK_INT >= 16 && intent.getClipData() != null) {
                Log.d(TAG, "Clip items count: " +intent.getClipData().getItemCount());
                if (intent.getClipData().getItemCount() > 0) {
                    Log.d(TAG, "getItemAt " + intent.getClipData().getItemAt(0).toString());
                    Log.d(TAG, "getHtmlText " + intent.getClipData().getItemAt(0).getHtmlText());
                    Log.d(TAG, "getUri " + intent.getClipData().getItemAt(0).getUri());
                    Log.d(TAG, "getText " + intent.getClipData().getItemAt(0).getText());

                    if (intent.getClipData().getItemAt(0).getUri() != null) {
                        mUrl = intent.getClipData().getItemAt(0).getUri().toString();
                    }

                    if (intent.getClipData().getItemAt(0).getText() != null) {
                        mUrl = intent.getClipData().getItemAt(0).getText().toString();
                    }
                }
            }

            intent.getStringExtra(TAG);

            Log.d(TAG, "Intent extras: " + intent.getExtras());

            // Falls back to the plain EXTRA_TEXT when the clip gave nothing.
            if (mUrl == null) {
                mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            }

            if (mUrl != null) {
                // The URL starts at the first "http", or else at the first occurrence of the app's
                // deep-link scheme plus "://"; text with neither yields null.
                int pos = mUrl.indexOf("http");

                if (pos < 0) {
                    String scheme = ApplicationBase.getInstance().getResources().getString(R.string.deeplink_scheme);
                    pos = mUrl.indexOf(scheme + "://");
                }

                if (pos >= 0) {
                    mUrl = mUrl.substring(pos);

                    pos = mUrl.indexOf(")");
                    if (pos > 0) {
                        mUrl = mUrl.substring(0, pos);
                    } else {
                        pos = mUrl.indexOf(" ");
                        if (pos > 0) {
                            mUrl = mUrl.substring(0, pos);
                        }
                    }
                } else {
                    mUrl = null;
                }
            }

            Log.i(TAG, "Url: " + mUrl);

            if (mUrl != null) {
                // Devices come from the loader bundle's "items" list; the toast is shown once
                // after the loop, even when no device qualified.
                TvApplication.getInstance().getBundleFromLoader(Loaders.DEVICES, null).subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        mDevices = BasePageFragment.getArrayListFromPage(bundle, "items");
                        Log.i(TAG, "Devices list size: " + mDevices.size());
                        for (Device stb: mDevices) {
                            if (stb.getAction("find_remote") != null) {

                                Log.d(TAG, "stb " + stb.getDeviceId());
                                sendUrl(stb);
                            }
                        }

                        Toast.makeText(TvApplication.getInstance(), "Sent to STB\n" + mUrl, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // Finish is posted one millisecond later on the main looper, so onCreate, including
        // super.onCreate below, completes before the activity closes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1);

        super.onCreate(savedInstanceState);
    }

    /**
     * Sends the device id and the current mUrl as one request; success and failure are only
     * logged.
     */
    public void sendUrl(Device device)
    {
        Bundle bundle = new Bundle();
        bundle.putString("id", device.getId());
        bundle.putString("url", mUrl);

        TvApplication.getInstance().getBundleFromLoader(Loaders.MQTT_REQUEST, bundle)
            .subscribe(new Action1<Bundle>() {
                           @Override
                           public void call(Bundle bundle) {
                               Log.d(TAG, "url sent");
                           }
                       },
                       new Action1<Throwable>() {
                           @Override
                           public void call(Throwable throwable) {
                               Log.e(TAG, throwable.toString());
                           }
                       });
    }
}
