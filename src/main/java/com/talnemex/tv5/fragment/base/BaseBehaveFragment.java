/*
 * Fragment base that adds two services: showing a short text message, and asking for a URL to be
 * sent by way of a local broadcast. A message goes to the host activity when it implements
 * OnShowMessageListener; otherwise it becomes a toast, or a log line when there is no activity.
 * Every sendUrl and sendUrlWithoutRes overload funnels into the seven-argument sendUrl, which
 * packs the URL and flags into an intent with the action INTENT_FILTER_SEND_URL. That intent is
 * handed to BaseFragment.sendLocalBroadcast, and listeners read the extras by the key constants
 * below.
 */
package com.talnemex.tv5.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.utils.LogTv;

public class BaseBehaveFragment extends BaseFragment {
    /**
     * Action string; BaseBroadcastFragment.send uses the same literal, so both reach the same
     * local receivers.
     */
    private static final String INTENT_FILTER_SEND_URL = ".page_send_url";

    /**
     * Extra keys for the request; a receiver must read them by these exact strings.
     */
    private static final String INTENT_KEY_PARAMS_GET = "getPar";
    private static final String INTENT_KEY_PARAMS_POST = "postPar";
    private static final String INTENT_KEY_REQUEST_EXTRAS = "reqExtras";
    private static final String INTENT_KEY_SEND_ONLY = "sendOnly";

    public interface OnShowMessageListener {
        public void showMessage(String text);
    }

    private static final String TAG = "BaseBehaveFragment";
    private static final String KEY_FORCE_REDOWNLOAD = "forceDwnl";
    private static final String KEY_FORCE_CACHE = "firstCache";
    private static final String KEY_URL = "url";
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnShowMessageListener mShowMessage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Implementing the listener is optional. If the activity does not, the field is cleared
            // and showMessage falls back to a toast.
            mShowMessage = (OnShowMessageListener) activity;
        } catch (ClassCastException e) {
            mShowMessage = null;
            // Failing the cast only logs; the fragment keeps working with the toast fallback.
            LogTv.w(TAG, activity.toString() + " must implement OnShowMessageListener");   //NON-NLS
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, showMessage no longer reaches the old activity; with no activity it only
        // logs.
        mShowMessage = null;
    }

    /**
     * Defaults: no forced re-download, no cache request, GET parameter 2, POST parameter 0, not
     * send-only and no extras.
     */
    public void sendUrl(final String url) {
        sendUrl(url, false, false,
                2, 0);
    }

    /**
     * Same request, but marked send-only.
     */
    public void sendUrlWithoutRes(final String url,
                                  final int methodGET) {
        sendUrl(url, false, false, methodGET, 0, true, null);
    }

    public void showMessage(final String text) {
        // Null or empty text is ignored silently.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (mShowMessage != null) {
            mShowMessage.showMessage(text);
        } else {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            } else {
                LogTv.e(TAG, "No activity for show message.  " + text); //NON-NLS
            }
        }
    }

    /**
     * A missing activity or an unknown resource id is logged instead of thrown.
     */
    public void showMessage(final int resourceId) {
        if (getActivity() == null) {
            LogTv.e(TAG, "No activity for show message. id - " + resourceId); //NON-NLS
            return;
        }
        try {
            showMessage(getActivity().getResources().getString(resourceId));
        } catch (final Resources.NotFoundException e) {
            LogTv.e(TAG, e.getMessage());
        }
    }

    public void sendUrl(final String url, final Bundle reqExtra) {
        sendUrl(url, false, false, 2, 0, false, reqExtra);
    }

    public void sendUrlWithoutRes(final String url,
                                  final int methodGET, final Bundle reqExtra) {
        sendUrl(url, false, false, methodGET, 0, true, reqExtra);
    }

    public void sendUrl(final String url, final boolean forceReDownload, final boolean reqCache) {
        sendUrl(url, forceReDownload, reqCache, 2, 0);
    }

    public void sendUrl(final String url, final boolean forceReDownload, final boolean reqCache, final int methodGET, final int methodPOST) {
        sendUrl(url, forceReDownload, reqCache, methodGET, methodPOST, false, null);
    }

    public void sendUrl(final String url, final boolean forceReDownload, final boolean reqCache,
                        final int methodGET, final int methodPOST, final boolean sendOnly,
                        final Bundle extras) {
        LogTv.d(getClass().getName(), "sending url: " + url);
        // A null or empty URL is still logged, but no broadcast is sent.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(BaseBehaveFragment.INTENT_FILTER_SEND_URL);

            intent.putExtra(KEY_URL, url);
            intent.putExtra(KEY_FORCE_CACHE, reqCache);
            intent.putExtra(INTENT_KEY_SEND_ONLY, sendOnly);
            intent.putExtra(KEY_FORCE_REDOWNLOAD, forceReDownload);
            intent.putExtra(INTENT_KEY_PARAMS_GET, methodGET);
            intent.putExtra(INTENT_KEY_PARAMS_POST, methodPOST);
            // The extras key is omitted entirely when there is nothing to add.
            if (extras != null) {
                intent.putExtra(INTENT_KEY_REQUEST_EXTRAS, extras);
            }

            sendLocalBroadcast(intent);
        }
    }
}
