/*
 * Binds channels to list rows, each showing a preview, a logo, a catchup icon, new and free
 * labels, and either the programme now airing (title, start time, progress) or just the channel
 * title. createTag caches a row's child views in a holder once, and fillData refills that holder
 * for each channel it is bound to. Events merged through addCurrentEvents decide the row mode in
 * fillData and travel as an extra in createClickIntent. Previews can be deferred through an idle
 * executor keyed by view, so rows rebound before the task runs skip stale images.
 */
package com.talnemex.tv5.cattani.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.IdleExecutor;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.SimpleItemsAdapter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelsAdapter extends SimpleItemsAdapter<Channel> {

    /**
     * Shared by every row; used only when previews are deferred.
     */
    private final IdlePreviewHandler mIdleHandler = new IdlePreviewHandler(3);
    private CurrentEventsHelper mCurrentEvents;
    private boolean mUseIdleHandlerForPreviews;

    /**
     * Offset handed to ConfigManager both for "now" and for shifting event start times before
     * display.
     */
    private final long mTimestampDiff;

    public ChannelsAdapter(LayoutInflater inflater, List<Channel> data, boolean mUseIdleHandlerForPreviews, long timestampDiff) {
        super(inflater, R.layout.item_channel, data);
        this.mUseIdleHandlerForPreviews = mUseIdleHandlerForPreviews;
        mTimestampDiff = timestampDiff;
        // Tablets and landscape screens set the inherited padding-strip flag; in portrait on
        // phones it keeps whatever the base class set.
        if (mIsTablet || inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mStripPaddingFromViews = true;
        }
    }

    private long getCurrentTimestamp(){
        return ConfigManager.getCurrentTimestamp(mTimestampDiff);
    }

    /**
     * Shows the live programme: start time is shifted by the offset before formatting, and
     * progress is measured at the shifted current time.
     */
    private void setCastMode(ContentAdapter.ChannelHolder holder, Channel channel, Event event) {
        String time = DateUtils.formatDateTime(TvApplication.getInstance(),
                ConfigManager.resolveTimeZoneDiff(event.getStartDate().getTime(), mTimestampDiff),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_NOON_MIDNIGHT);
        holder.name.setText(event.getTitle());
        holder.name.setVisibility(View.VISIBLE);
        holder.channelName.setText(channel.getTitle());
        holder.channelName.setVisibility(View.VISIBLE);
        // The time view is optional, so layouts without R.id.time are left untouched here.
        if (holder.time != null) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(time);
        }
        // Progress is asked for in the bar's own scale, so the value fits whatever max the layout
        // gives the bar.
        int progress = (int) event.getProgress(getCurrentTimestamp(), holder.progress.getMax());
        holder.progress.setVisibility(View.VISIBLE);
        holder.progress.setProgress(progress);
    }

    private void setChannelNameMode(ContentAdapter.ChannelHolder holder, Channel channel) {
        holder.name.setText(channel.getTitle());
        holder.name.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the bar's space, so rows in both modes keep the same
        // layout.
        holder.progress.setVisibility(View.INVISIBLE);
        holder.channelName.setVisibility(View.GONE);
        if (holder.time != null)
            holder.time.setVisibility(View.GONE);
    }

    /**
     * A null helper is ignored; the first non-null one is stored, and events from later ones are
     * added into that same stored object.
     */
    public void addCurrentEvents(CurrentEventsHelper events) {
        if (events == null)
            return;
        if (mCurrentEvents == null)
            mCurrentEvents = events;
        else
            mCurrentEvents.addAll(events.getAll());
    }


    @Override
    public Intent createClickIntent(int position) {
        final Intent intent = new Intent("fr_tag_player_with_details");
        intent.putExtra("item", mItems.get(position));
        if(mCurrentEvents != null){
            intent.putParcelableArrayListExtra("events", mCurrentEvents.getAll());
        }
        return intent;
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected Object createTag(View view) {
        // time, new_label and free_label may be absent from a layout, which is why fillData and
        // setCastMode null-check them.
        ContentAdapter.ChannelHolder holder = new ContentAdapter.ChannelHolder();
        holder.preview = (ImageViewTv5) view.findViewById(R.id.preview);
        holder.logo = (ImageViewTv5) view.findViewById(R.id.logo);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.channelName = (TextView) view.findViewById(R.id.channel_name);
        holder.catchupIcon = (ImageViewTv5) view.findViewById(R.id.catchup_icon);
        holder.newContentLabel = (TextView) view.findViewById(R.id.new_label);
        holder.freeContentLabel = (TextView) view.findViewById(R.id.free_label);
        return holder;
    }

    @Override
    protected void fillData(Object objectTag, Channel channel) {
        ContentAdapter.ChannelHolder holder = (ContentAdapter.ChannelHolder) objectTag;

        IImage previewImage = channel.getImage("preview", "poster");
        // Clearing first stops a recycled row from showing the previous channel's preview until
        // the idle task runs.
        if (mUseIdleHandlerForPreviews) {
            holder.preview.setImageEntity(null);
            mIdleHandler.postImageShow(holder.preview, previewImage);
        } else {
            holder.preview.setImageEntity(previewImage);
        }

        if (channel.getCatchupPeriod() > 0) {
            holder.catchupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.catchupIcon.setVisibility(View.GONE);
        }

        if (holder.newContentLabel != null) {
            if (channel.getIsNew()) {
                holder.newContentLabel.setText(R.string.is_new);
                holder.newContentLabel.setVisibility(View.VISIBLE);
            } else {
                holder.newContentLabel.setVisibility(View.GONE);
            }
        }

        if (holder.freeContentLabel != null) {
            holder.freeContentLabel.setVisibility(channel.getFree() ? View.VISIBLE : View.GONE);
        }

        IImage logoImage = channel.getImage("logo");
        holder.logo.setImageEntity(logoImage);
        // Mode choice: with no helper, no event for this EPG id, or an event not in progress at
        // the shifted current time, the row shows only the channel name.
        if (mCurrentEvents != null) {
            Event currentEvent = mCurrentEvents.get(channel.getEpgId());
            if (currentEvent != null){
                if (currentEvent.isInProgress(getCurrentTimestamp()))
                    setCastMode(holder, channel, currentEvent);
                else
                    setChannelNameMode(holder, channel);
            } else {
                setChannelNameMode(holder, channel);
            }
        } else {
            setChannelNameMode(holder, channel);
        }
    }

    private class IdlePreviewHandler {
        private final IdleExecutor idleExec;
        private ConcurrentHashMap<ImageView, IImage> validTasks = new ConcurrentHashMap<>();

        public IdlePreviewHandler(int size) {
            idleExec = new IdleExecutor(size);
        }

        public void postImageShow(final ImageViewTv5 view, final IImage image) {
            // put replaces any pending image for this view, so only the latest binding is
            // honoured: if the view is bound to channel A and then to B before A's task runs, A's
            // task finds B's image, fails the equals check and skips, and B's task sets the
            // preview.
            validTasks.put(view, image);
            idleExec.postIdleTask(new Runnable() {
                @Override
                public void run() {
                    IImage actualImg = validTasks.get(view);
                    if (actualImg != null && actualImg.equals(image)) {
                        LogTv.d("ChannelsAdapter", "set image" + image.getImageUrl());
                        // Removing the entry before setting means a second queued task for the
                        // same view and image finds null and does nothing.
                        validTasks.remove(view);
                        view.setImageEntity(image);
                    } else {
                        LogTv.d("ChannelsAdapter", "skip set image");
                    }
                }
            });
        }
    }

}
