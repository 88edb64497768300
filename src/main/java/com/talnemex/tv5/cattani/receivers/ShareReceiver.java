/*
 * Builds a share dialog for a movie, channel or series item passed in the intent. createMessage
 * takes the item's web URL as the share text, and createDeeplink builds an app-scheme link. Both
 * check movie, then channel, then the series keys, and return "" when nothing matches. The two
 * strings are computed when the broadcast arrives; the dialog is then created and shown on the
 * last started activity's UI thread. Without such an activity nothing is shown.
 */
package com.talnemex.tv5.cattani.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.activity.MtsSendActivity;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.utils.dialogs.DialogShare;

public class ShareReceiver extends BaseReceiverTv5 {

    private final LastActivityFoundCallback mLastActivity;

    public final static String KEY_MOVIE = "movie";
    public final static String KEY_CHANNEL = "channel";
    public final static String KEY_SERIES = "series";
    public final static String KEY_SEASON = "season";
    public final static String KEY_EPISODE = "episode";
    public final static String KEY_EVENT = "event";

    /**
     * Suffix that makes a deeplink start playback; a series-only link omits it.
     */
    public final static String PLAY_COMMAND = "/play";

    public ShareReceiver(Context context, LastActivityFoundCallback lastActivity) {
        mLastActivity = lastActivity;
    }

    private String createMessage(Intent intent) {
        // Each key is expected to hold its matching concrete type; a different parcelable makes
        // the cast throw ClassCastException.
        final BaseData movie = intent.getParcelableExtra(KEY_MOVIE);
        if (movie != null)
            return ((Movie) movie).getWebUrl();

        final BaseData channel = intent.getParcelableExtra(KEY_CHANNEL);
        if (channel != null)
            return ((Channel) channel).getWebUrl();

        final BaseData episode = intent.getParcelableExtra(KEY_EPISODE);
        final BaseData season = intent.getParcelableExtra(KEY_SEASON);
        final BaseData series = intent.getParcelableExtra(KEY_SERIES);

        // The most specific item wins: episode over season, season over series.
        if (episode != null)
            return ((Episode) episode).getWebUrl();
        else if (season != null)
            return ((Season) season).getWebUrl();
        else if (series != null)
            return ((Series) series).getWebUrl();
        else
            return "";
    }

    private String createDeeplink(Intent intent) {

        final BaseData movie = (Movie) intent.getParcelableExtra(KEY_MOVIE);
        if (movie != null)
        {
            return createDeeplink("movie", movie.getId()) + PLAY_COMMAND;
        }

        final BaseData channel = (Channel) intent.getParcelableExtra(KEY_CHANNEL);
        if (channel != null)
            return createDeeplink("channel", channel.getId()) + PLAY_COMMAND;
        final BaseData episode = (Episode) intent.getParcelableExtra(KEY_EPISODE);
        if (episode != null) {
            final BaseData season = (Season) intent.getParcelableExtra(KEY_SEASON);
            final BaseData series = (Series) intent.getParcelableExtra(KEY_SERIES);

            // Episode links nest under the series id, e.g. series 10, season 3, episode 77 gives
            // "<scheme>://serial/10/3/77/play"; a season alone produces no deeplink.
            return createDeeplink("serial", series.getId()) +
                    String.format("/%1$s/%2$s",season.getId(), episode.getId()) + PLAY_COMMAND;
        }

        final BaseData series = (Series) intent.getParcelableExtra(KEY_SERIES);
        if (series != null) {
            return createDeeplink("serial", series.getId());
        }

        return "";
    }

    private String createDeeplink(String type, String id) {
        String scheme = ApplicationBase.getInstance().getResources().getString(R.string.deeplink_scheme);
        return String.format("%1$s://%2$s/%3$s", scheme, type, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The activity is resolved when the broadcast arrives.
        Activity activity = mLastActivity.getLastStartedActivity();
        if (activity != null) {
            final String message = createMessage(intent);
            final String deeplink = createDeeplink(intent);

            // The dialog is built and shown through runOnUiThread because Android UI must be
            // touched on the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = DialogShare.createShareIntent(message);
                    DialogShare.newInstance(shareIntent, deeplink, MtsSendActivity.class.getName()).show(activity);
                }
            });
        }

    }
}
