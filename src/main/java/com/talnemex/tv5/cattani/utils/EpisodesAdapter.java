/*
 * Adapts a list of episode wrappers into preview cells and click intents that open a player.
 * createTag looks up each cell's child views once and keeps them in a Holder. fillData then uses
 * that holder to show the episode's name, image, watched-progress bar, "soon" overlay with its
 * date, and a free or new label. createClickIntent unwraps every item into a plain episode list
 * and sends it with the tapped index, except for episodes not yet available.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.SimpleItemsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpisodesAdapter extends SimpleItemsAdapter<EpisodeWrapper> {
    public EpisodesAdapter(final LayoutInflater inflater, final List<EpisodeWrapper> items) {
        super(inflater, R.layout.item_episode, items);
    }

    private static PlaybackInfo getPlaybackFromStorage(String contentId) {
        final int[] res = PlayerPreferencesHelper.getVodPosition(contentId, -1, 0);
        if (res.length > 1) {
            return new PlaybackInfo(res[0], res[1]);
        }
        return null;
    }

    /**
     * Returns false for an index outside the list or a null episode, so such a tap still gets an
     * intent.
     */
    private boolean isEpisodeSoon(int pos) {
        final List<Episode> episodesList = getEpisodesList();
        if (pos >= 0 && pos < episodesList.size()) {
            final Episode episode = episodesList.get(pos);
            if (episode != null && episode.isSoon()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an upcoming episode, so tapping it opens nothing. Otherwise the intent
     * carries the whole unwrapped list plus the tapped index, letting the receiver page through
     * every episode from that starting point.
     */
    @Override
    public Intent createClickIntent(int pos) {
        if (isEpisodeSoon(pos)) {
            return null;
        }

        final Intent intent = new Intent("fr_tag_player_with_details");
        intent.putParcelableArrayListExtra("items", new ArrayList<>(getEpisodesList()));
        intent.putExtra("selected", pos);

        return intent;
    }

    /**
     * Runs once per inflated cell, so fillData can skip the lookups on reuse. Ids missing from the
     * layout give null fields, which is why fillData checks progress, soon and label before use.
     */
    @Override
    protected Object createTag(View view) {
        final ImageViewTv5 preview = (ImageViewTv5) view.findViewById(R.id.preview);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final TextView soon = (TextView) view.findViewById(R.id.soon_label);
        final View dark = view.findViewById(R.id.dark_foreground);
        final TextView soonDate = (TextView) view.findViewById(R.id.soon_date);
        final TextView label = (TextView) view.findViewById(R.id.label);
        return new Holder(preview, name, progress, soon, dark, soonDate, label);
    }

    /**
     * Gives the day number and full month name, a line break, then the full weekday name, in the
     * device's default locale.
     */
    private String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM\nEEEE");
        return dateFormat.format(date);
    }

    /**
     * Every branch resets visibility on both sides, because a reused cell still shows whatever the
     * previous episode set.
     */
    @Override
    protected void fillData(Object tag, EpisodeWrapper item) {
        Holder holder = (Holder) tag;
        final Episode episode = item.episode;
        holder.name.setText(episode.getName());
        // Falls back to the poster when the screenshot is absent or empty.
        IImage image = episode.getImage("screenshot");
        if (image == null || image.isEmpty()) {
            image = episode.getImage("poster");
        }
        holder.preview.setImageEntity(image);

        // The episode's own length in seconds is converted to milliseconds and wins when positive.
        // Otherwise the wrapper's duration is used, so a 0-second episode with a wrapper duration
        // of 1800000 still gets a bar.
        final int itemDuration = episode.getDurationSec() * 1000;
        final int duration;
        if (itemDuration > 0) {
            duration = itemDuration;
        } else {
            duration = item.duration;
        }
        if (holder.progress != null) {
            // The result is a percentage. For example, 900000 watched of 1800000 gives
            // 900000*100/1800000 = 50. With no duration or no progress, the bar is INVISIBLE, so
            // it still keeps its space.
            if (duration > 0 && item.watchProgress > 0) {
                final int progress = item.watchProgress * 100 / duration;
                holder.progress.setProgress(progress);
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.INVISIBLE);
            }
        }

        final boolean isSoon = episode.isSoon();

        if (holder.soon != null) {
            if (isSoon) {
                holder.soon.setText(R.string.soon);
                holder.soon.setVisibility(View.VISIBLE);
                holder.dark.setVisibility(View.VISIBLE);

                // Soon content date
                holder.soonDate.setVisibility(View.VISIBLE);
                holder.soonDate.setText(formatDate(episode.getAvailableSince()));

            } else {
                holder.dark.setVisibility(View.GONE);
                holder.soon.setVisibility(View.GONE);
                // Soon content date
                holder.soonDate.setVisibility(View.GONE);
            }
        }

        // The free label takes precedence over the new label, and an upcoming episode shows
        // neither.
        if (holder.label != null) {
            if (!isSoon && episode.isFree()) {
                holder.label.setText(R.string.free);
                holder.label.setBackgroundResource(R.color.free_content_color);
                holder.label.setVisibility(View.VISIBLE);
            } else if (!isSoon && episode.getIsNew()) {
                holder.label.setText(R.string.is_new);
                holder.label.setBackgroundResource(R.color.new_content_color);
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.label.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds a fresh list on every call by taking the episode out of each wrapper in mItems, in
     * order.
     */
    private ArrayList<Episode> getEpisodesList() {
        final ArrayList<Episode> episodes = new ArrayList<>();
        for (EpisodeWrapper w : mItems) {
            episodes.add(w.episode);
        }
        return episodes;
    }

    private static class PlaybackInfo {
        private int position;
        private int duration;

        PlaybackInfo(int positionMs, int durationMs) {
            this.position = positionMs;
            this.duration = durationMs;
        }
    }

    private static class Holder {

        private ImageViewTv5 preview;
        private TextView name;
        private ProgressBar progress;
        private TextView soon;
        private View dark;
        private TextView soonDate;
        private TextView label;

        /**
         * @param dark        used to cover preview image with dark color, when episode is soon
         * @param soon        text label, used when episode is soon
         * @param soonDate    date indicator, used when episode is soon
         * @param progressBar shows how much of the episode has been watched
         */
        Holder(ImageViewTv5 image, TextView name, ProgressBar progressBar, TextView soon, View dark,
               TextView soonDate, TextView label) {

            this.preview = image;
            this.name = name;
            this.progress = progressBar;
            this.soon = soon;
            this.dark = dark;
            this.soonDate = soonDate;
            this.label = label;
        }
    }
}
