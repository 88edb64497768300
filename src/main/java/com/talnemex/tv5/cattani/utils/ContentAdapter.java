/*
 * Shows a list of content items as grid cells and builds the intent a click on each cell should
 * send. The items are live channels, movies, series, episodes, collections and series with a rent.
 * getItemViewType splits items into a channel kind and a video kind, and that split picks the
 * layout, the holder that createTag builds from the inflated views, and the branch of fillData
 * that fills it. Channel cells read the current programme from the events helper and use the time
 * offset given at construction. Video cells read watch progress from the Bundle given to
 * setVodProgresses, and provider and studio logos through ConfigManager.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.BaseDataImages;
import com.talnemex.tv5.cattani.data.BaseDataRated;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.ContentProvider;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Image;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.SeriesWithRent;
import com.talnemex.tv5.cattani.data.Studio;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.BaseItemsAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.BaseImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentAdapter extends BaseItemsAdapter<IContent> {

    /**
     * View type for items whose describeContents is IBase.TYPE_CHANNEL; every other item gets
     * TYPE_VIDEO.
     */
    protected static final int TYPE_CHANNEL = 0;
    protected static final int TYPE_VIDEO = 1;
    protected static final int TYPE_COUNT = 3;

    /**
     * Current events looked up by a channel's EPG id; may be null, in which case no channel shows
     * a running programme.
     */
    private CurrentEventsHelper mEvents;

    /**
     * A value of zero or less means no cap in getCount.
     */
    private int mMaxItems = -1;
    /**
     * Offset handed to ConfigManager both to get the current time and to shift event start times
     * before they are shown.
     */
    private final long mTimestampDiff;
    /**
     * Watch progress per item id; while null, no video cell shows a progress bar.
     */
    private Bundle mProgresses;

    public ContentAdapter(LayoutInflater inflater, CurrentEventsHelper events, List<IContent> data, long timestampDiff) {
        super(inflater, data);
        // mIsTablet and mStripPaddingFromViews come from the base adapter; orientation is read
        // once here, so a later rotation changes nothing until a new adapter is built.
        if (mIsTablet || inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mStripPaddingFromViews = true;
        }
        mEvents = events;
        mTimestampDiff = timestampDiff;
    }

    /**
     * Shows the provider logo only when the item's provider id resolves to a provider, and hides
     * the label otherwise. The width hook runs before setImageEntity because it asks whether the
     * label already holds this logo, and that check must see the label's previous image.
     */
    private void fillContentProvider(BaseDataImages data, VideoHolder holder) {
        if (holder.contentProviderLabel != null) {
            ContentProvider provider = getContentProvider(data);
            if (provider != null) {
                holder.contentProviderLabel.setVisibility(View.VISIBLE);
                setStudioWidthFromProviderIfNeeded(provider, holder.contentProviderLabel, holder.studioLabel, holder.studioBackgroundLabel);
                holder.contentProviderLabel.setImageEntity(provider.getImages().getImage("logo"));
            } else {
                holder.contentProviderLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both studio views stay hidden unless a provider exists with its show-studio-logo flag set,
     * the studio is present and not Studio.EMPTY, and the studio has a non-empty "logo_gs" image.
     * The data must be a BaseDataRated.
     */
    private void fillStudio(BaseDataImages data, VideoHolder holder) {
        if (holder.studioLabel != null && holder.studioBackgroundLabel != null) {
            ContentProvider provider = getContentProvider(data);
            BaseDataImages studio = ((BaseDataRated) data).getStudio();
            if (provider == null || !provider.getShowStudioLogo() || (studio == null) || Studio.EMPTY.equals(studio)) {
                holder.studioBackgroundLabel.setVisibility(View.GONE);
                holder.studioLabel.setVisibility(View.GONE);
            } else {
                holder.studioLabel.setVisibility(View.VISIBLE);
                IImage image = studio.getImages().getImage("logo_gs");
                if (image != null && !Image.EMPTY.equals(image)) {
                    holder.studioLabel.setImageEntity(image);
                    if (provider != null) {
                        IImage image2 = provider.getImages().getImage("studio_background");
                        holder.studioBackgroundLabel.setVisibility(View.VISIBLE);
                        holder.studioBackgroundLabel.setImageEntity(image2);
                    } else {
                        holder.studioBackgroundLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.studioBackgroundLabel.setVisibility(View.GONE);
                    holder.studioLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pattern gives day, full month name, a line break and the full weekday in the default locale,
     * e.g. "5 March\nTuesday"; a new formatter is built on each call.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("d MMMM\nEEEE").format(date);
    }

    /**
     * Null for null data or an empty provider id; otherwise whatever ConfigManager returns for
     * that id, which may itself be null.
     */
    private static ContentProvider getContentProvider(BaseDataImages data) {
        if (data != null) {
            String providerId = ((BaseDataRated) data).getContentProviderId();
            return TextUtils.isEmpty(providerId) ? null : ConfigManager.getInstance().getContentProvider(providerId);
        } else {
            return null;
        }
    }

    /**
     * Makes the studio logo and its background exactly as wide as the provider logo's drawable,
     * which must already be set because its intrinsic width is read directly.
     */
    public static void setStudioWidthFromProvider(final ImageViewTv5 contentProviderLabel, final ImageViewTv5 studioLabel, final ImageViewTv5 studioBackgroundLabel) {
        int contentProviderLabelWidth = contentProviderLabel.getDrawable().getIntrinsicWidth();
        studioBackgroundLabel.getLayoutParams().width = contentProviderLabelWidth;
        studioLabel.getLayoutParams().width = contentProviderLabelWidth;

        //Refresh the studio image once the new size is laid out
        studioLabel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                studioLabel.refreshCache();
                // The listener removes itself on its first call, so each call of this method
                // refreshes the studio image only once.
                studioLabel.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Does nothing unless the provider shows studio logos and has a "logo" image. If the label
     * does not yet hold that logo, widths are set once it finishes loading. If it holds it with a
     * drawable, widths are set at once. If it holds it without a drawable, nothing happens.
     */
    public static void setStudioWidthFromProviderIfNeeded(final ContentProvider provider, final ImageViewTv5 contentProviderLabel, final ImageViewTv5 studioLabel, final ImageViewTv5 studioBackgroundLabel) {
        if (provider.getShowStudioLogo() && provider.getImages().getImage("logo") != null) {
            if (!contentProviderLabel.containsImageEntity(provider.getImages().getImage("logo"))) {
                contentProviderLabel.setImageLoadingListener(new BaseImageView.ImageLoadingListener() {
                    @Override
                    public void onImageLoaded() {
                        setStudioWidthFromProvider(contentProviderLabel, studioLabel, studioBackgroundLabel);
                    }
                });
            } else if (contentProviderLabel.getDrawable() != null){
                setStudioWidthFromProvider(contentProviderLabel, studioLabel, studioBackgroundLabel);
            }
        }
    }

    /**
     * Picks the intent action from the item's describeContents value and returns null for any type
     * not listed, so the position overload falls back to the base adapter.
     */
    public Intent createClickIntent(IContent item) {
        if(item.describeContents() == IBase.TYPE_CHANNEL) {
            final Intent intent = new Intent("fr_tag_player_with_details");
            intent.putExtra("item", item);
            return intent;
        }

        if(item.describeContents() == IBase.TYPE_SERIES) {
            final Intent intent = new Intent("action_show_series");
            intent.putExtra("item", item);
            return intent;
        }

        // Movies carry the whole item list and the tapped index so the player can move between
        // them; indexOf gives -1 if the item is not in mItems.
        if (item.describeContents() == IBase.TYPE_MOVIE) {
            final Intent intent = new Intent("fr_tag_player_with_details");
            intent.putExtra("items", new ParcelableCollection(mItems));
            intent.putExtra("selected", mItems.indexOf(item));
            return intent;
        }

        if (item.describeContents() == IBase.TYPE_COLLECTION) {
            final Intent intent = new Intent("action_show_collection");
            intent.putExtra("item", item);
            return intent;
        }

        // Episodes open the series screen with series and season ids and force_open_episode, so
        // that screen can go straight to this episode.
        if (item.describeContents() == IBase.TYPE_EPISODE) {
            final Intent intent = new Intent("action_show_series");

            Episode episode = (Episode) item;
            intent.putExtra("type", "episode");
            intent.putExtra("item", item);
            intent.putExtra("force_open_episode", true);
            intent.putExtra("serial_id", episode.getSeriesId());
            intent.putExtra("season_id", episode.getSeasonId());
            return intent;
        }

        // Only the wrapped series is sent; the rent is dropped.
        if (item.describeContents() == IBase.TYPE_SERIES_WITH_RENT) {
            final Intent intent = new Intent("action_show_series");
            intent.putExtra("item", ((SeriesWithRent) item).getSeries());
            return intent;
        }


        return null;
    }

    @Override
    protected Object createTag(View v, int position) {
        // Holder kind follows getItemViewType, matching the layout chosen by getLayoutRes; an id
        // missing from a layout leaves that field null.
        BaseItemHolder holder;
        if (getItemViewType(position) == TYPE_CHANNEL) {
            ChannelHolder channelHolder = new ChannelHolder();

            channelHolder.root = (ViewGroup) v;
            channelHolder.preview = (ImageViewTv5) v.findViewById(R.id.preview);
            channelHolder.logo = (ImageViewTv5) v.findViewById(R.id.logo);
            channelHolder.progress = (ProgressBar) v.findViewById(R.id.progress);
            channelHolder.time = (TextView) v.findViewById(R.id.time);
            channelHolder.name = (TextView) v.findViewById(R.id.name);
            channelHolder.overlay = v.findViewById(R.id.overlay);
            channelHolder.newContentLabel = (TextView) v.findViewById(R.id.new_label);
            channelHolder.catchupIcon = (ImageViewTv5) v.findViewById(R.id.catchup_icon);
            channelHolder.freeContentLabel = (TextView) v.findViewById(R.id.free_label);
            channelHolder.channelName = (TextView) v.findViewById(R.id.channel_name);
            holder = channelHolder;
        } else {
            holder = new VideoHolder();

            holder.root = (ViewGroup) v;
            holder.preview = (ImageViewTv5) v.findViewById(R.id.preview);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.details = (TextView) v.findViewById(R.id.details);
            holder.progress = (ProgressBar) v.findViewById(R.id.progress);
            holder.overlay = v.findViewById(R.id.overlay);
            holder.contentProviderLabel = (ImageViewTv5) v.findViewById(R.id.content_provider_label);
            holder.studioLabel = (ImageViewTv5) v.findViewById(R.id.studio_label);
            holder.studioBackgroundLabel = (ImageViewTv5) v.findViewById(R.id.studio_background_label);
            holder.newContentLabel = (TextView) v.findViewById(R.id.new_label);
            holder.soon = (TextView) v.findViewById(R.id.soon_label);
            holder.darkForeground = v.findViewById(R.id.dark_foreground);
            holder.soonDate = (TextView) v.findViewById(R.id.soon_date);
        }
        return holder;
    }

    @Override
    protected void fillData(Object objectHolder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_CHANNEL) {
            // Logs and leaves the cell unfilled if the cached holder is not a channel holder.
            if (!(objectHolder instanceof ChannelHolder)) {
                LogTv.e(this, "object should be ChannelHolder, is ", objectHolder);
                return;
            }
            ChannelHolder holder = (ChannelHolder) objectHolder;
            if (holder == null) {
                return;
            }

            Channel item = (Channel) mItems.get(position);
            // The preview falls back to the poster when there is no "preview" image or it is
            // empty.
            IImage img = item.getImage("preview");
            if (holder.catchupIcon != null) {
                // The catchup icon shows only for a catchup period above zero.
                if (item.getCatchupPeriod() > 0) {
                    holder.catchupIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.catchupIcon.setVisibility(View.GONE);
                }
            }
            if (img == null || img.isEmpty()) {
                img = item.getImage("poster");
            }
            if(img != null && holder.preview != null) {
                holder.preview.setImageEntity(img);
            }
            IImage logo = item.getImage("logo");
            if (logo != null && holder.logo != null) {
                holder.logo.setImageEntity(logo);
            }
            Event event = null;
            if (mEvents != null) {
                event = mEvents.get(item.getEpgId());
            }

            // A programme running at the offset-corrected time replaces the channel name with the
            // programme title and start time, fills the bar, and moves the channel title to
            // channelName. holder.progress and holder.name are used without null checks, so the
            // channel layout must contain both.
            if (event != null && event.isInProgress(getCurrentTimestamp())) {
                String time = DateUtils.formatDateTime(TvApplication.getInstance(), ConfigManager.resolveTimeZoneDiff(event.getStartDate().getTime(), mTimestampDiff), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
                holder.name.setText(event.getTitle());
                if (holder.time != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(time);
                }
                // getProgress is given the bar's own maximum, so the value already fits the bar's
                // scale.
                int progress = (int)event.getProgress(getCurrentTimestamp(), holder.progress.getMax());
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(progress);
                if (holder.channelName != null) {
                    holder.channelName.setVisibility(View.VISIBLE);
                    holder.channelName.setText(item.getTitle());
                }
            } else {
                // INVISIBLE rather than GONE keeps the bar's space, so cells with and without a
                // running programme keep the same height.
                holder.progress.setVisibility(View.INVISIBLE);
                holder.name.setText(item.getName());
                if (holder.time != null) {
                    holder.time.setVisibility(View.GONE);
                }
                if (holder.channelName != null) {
                    holder.channelName.setVisibility(View.GONE);
                }
            }
            if (holder.newContentLabel != null) {
                if (item.getIsNew()) {
                    holder.newContentLabel.setText(R.string.is_new);
                    holder.newContentLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.newContentLabel.setVisibility(View.GONE);
                }
            }
            if (holder.freeContentLabel != null) {
                // Free content label is shown only for channels; video cells never touch it.
                holder.freeContentLabel.setVisibility(item.getFree() ? View.VISIBLE : View.GONE);
            }


        } else {
            // A SeriesWithRent is unwrapped: the rent can supply the display name and the inner
            // series supplies everything else.
            VideoHolder holder = (VideoHolder) objectHolder;
            IContent content = mItems.get(position);


            Rent rent = null;
            BaseDataImages item;
            if (content instanceof SeriesWithRent) {
                rent = ((SeriesWithRent) content).getRent();
                item = ((SeriesWithRent) content).getSeries();
            } else {
                item = (BaseDataImages) mItems.get(position);
            }

            // Starts false on each bind so that the visibility step near the end clears a bar left
            // from an earlier item in a reused cell.
            boolean showProgress = false;
            int contentType = item.describeContents();
            if (contentType == IBase.TYPE_EPISODE
                    || contentType == IBase.TYPE_MOVIE) {
                if (mProgresses != null) {
                    long progress = WatchProgressPreloadCache.getProgress(mProgresses, item.getId());
                    // Duration is multiplied by 1000, so it is in seconds and the stored progress
                    // in milliseconds. Example: progress 1,800,000 with duration 3600 gives
                    // 1,800,000 * 100 / 3,600,000 = 50 percent.
                    int duration = item.getDuration() * 1000;
                    if (duration > 0 && progress > 0) {
                        showProgress = true;
                        int prog = (int) (progress * 100 / duration);
                        holder.progress.setProgress(prog);
                    }
                }
            }

            IImage img;

            if (contentType == IBase.TYPE_EPISODE) {
                Episode episode = (Episode) item;
                // The series name is read without a null check, so every episode must carry a
                // series. An empty series name shows only the episode name; otherwise the cell
                // reads "Series. Episode".
                BaseData series = episode.getSeries();
                if (TextUtils.isEmpty(series.getName())) {
                    holder.name.setText(episode.getName());
                } else {
                    holder.name.setText(series.getName() + ". " + episode.getName());
                }

                // Episodes show the provider logo but hide details, the new label and the studio
                // views.
                fillContentProvider(item, holder);
                if (holder.details != null) {
                    holder.details.setVisibility(View.GONE);
                }
                if (holder.newContentLabel != null) {
                    holder.newContentLabel.setVisibility(View.GONE);
                }
                if (holder.studioLabel != null && holder.studioBackgroundLabel != null) {
                    holder.studioLabel.setVisibility(View.GONE);
                    holder.studioBackgroundLabel.setVisibility(View.GONE);
                }

                //set 'Soon'
                if (holder.soon != null) {
                    // darkForeground and soonDate are used unchecked whenever the layout has a
                    // soon label, so a layout with that label must also contain both.
                    if (episode.isSoon()) {
                        holder.soon.setText(R.string.soon);
                        holder.soon.setVisibility(View.VISIBLE);
                        holder.darkForeground.setVisibility(View.VISIBLE);
                        holder.soonDate.setVisibility(View.VISIBLE);
                        holder.soonDate.setText(formatDate(episode.getAvailableSince()));
                    } else {
                        holder.darkForeground.setVisibility(View.GONE);
                        holder.soon.setVisibility(View.GONE);
                        holder.soonDate.setVisibility(View.GONE);
                    }
                }

                // Episodes prefer a screenshot and fall back to the poster when it is missing or
                // empty.
                img = item.getImage("screenshot");
                if (img == null || img.isEmpty()) {
                    img = item.getImage("poster");
                }
            } else {
                img = item.getImage("poster");
                String name = item.getName();
                // A rent with a non-empty name overrides the item's own name.
                if (rent != null && !TextUtils.isEmpty(rent.getName())) {
                    name = rent.getName();
                }
                holder.name.setText(name);
                //hide 'Soon'
                if (holder.soon != null) {
                    holder.darkForeground.setVisibility(View.GONE);
                    holder.soon.setVisibility(View.GONE);
                    holder.soonDate.setVisibility(View.GONE);
                }
            }

            // Details join year, lowercased genres and the first certification tag with ", ", e.g.
            // "2015, drama". Each of year and genres falls back to the meta info when the item's
            // own value is empty. The details view is hidden when all three are absent.
            if (contentType == IBase.TYPE_MOVIE
                    || contentType == IBase.TYPE_SERIES) {
                if (holder.details != null) {
                    BaseDataRated video = (BaseDataRated) item;
                    List<String> data = new ArrayList<>();
                    if (!TextUtils.isEmpty(video.getYear())) {
                        data.add(video.getYear());
                    } else if (video.getMetaInfo() != null) {
                        String year = video.getMetaInfo().getYear();
                        if (!TextUtils.isEmpty(year)) {
                            data.add(year);
                        }
                    }
                    String genres = video.getPrintableGenres();
                    if (!TextUtils.isEmpty(genres)) {
                        data.add(genres.toLowerCase());
                    } else if (video.getMetaInfo() != null) {
                        genres = video.getMetaInfo().getPrintableGenres();
                        if (!TextUtils.isEmpty(genres)) {
                            data.add(genres.toLowerCase());
                        }
                    }

                    List<? extends CertificationRating> ratings = video.getCertificationRatings();
                    // The ratings list is used without a null check, so getCertificationRatings
                    // must return a list, even an empty one.
                    if (!ratings.isEmpty() && !TextUtils.isEmpty(ratings.get(0).getTag())) {
                        data.add(ratings.get(0).getTag());
                    }

                    if (!data.isEmpty()) {
                        String details = TextUtils.join(", ", data);
                        holder.details.setText(details);
                        holder.details.setVisibility(View.VISIBLE);
                    } else {
                        holder.details.setVisibility(View.GONE);
                    }
                }

                fillContentProvider(item, holder);
                fillStudio(item, holder);

                if (holder.newContentLabel != null) {
                    if (((BaseDataRated) item).getIsNew()) {
                        // Series say "new episodes" and movies say "new".
                        holder.newContentLabel.setText(item.describeContents() == IBase.TYPE_SERIES ? R.string.new_episodes : R.string.is_new);
                        holder.newContentLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.newContentLabel.setVisibility(View.GONE);
                    }
                }
            }

            if (holder.progress != null) {
                // Done after all branches so every video cell sets its bar visibility on each
                // bind; INVISIBLE keeps the bar's space.
                holder.progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
            }
            if(img != null && holder.preview != null) {
                holder.preview.setImageEntity(img);
            }
        }
    }

    @Override
    public int getCount() {
        int result = super.getCount();
        // Example: 20 items with mMaxItems 8 reports 8; with mMaxItems 0 or -1, all 20 are
        // reported.
        if (mMaxItems > 0 && result > mMaxItems) {
            result = mMaxItems;
        }
        return result;
    }

    public long getCurrentTimestamp() {
        // Device time corrected by the same offset used for event start times, so progress and "in
        // progress" checks agree.
        return ConfigManager.getCurrentTimestamp(mTimestampDiff);
    }

    @Override
    public int getItemViewType(int position) {
        // Only two kinds are produced: channels, and everything else as video.
        return mItems.get(position).describeContents() == IBase.TYPE_CHANNEL ? TYPE_CHANNEL : TYPE_VIDEO;
    }

    @Override
    public int getLayoutRes(int position) {
        if (getItemViewType(position) == TYPE_CHANNEL) {
            return R.layout.item_poster_channel;
        } else {
            return R.layout.item_video;
        }
    }

    /**
     * Setters only store the value, so cells already bound keep old data until they are bound
     * again.
     */
    public void setMaxItems(int maxItems) {
        mMaxItems = maxItems;
    }

    public void setPageEvents(CurrentEventsHelper events) {
        mEvents = events;
    }

    public void setVodProgresses(Bundle progresses) {
        mProgresses = progresses;
    }

    @Override
    public Intent createClickIntent(int position) {
        Intent intent = createClickIntent(mItems.get(position));
        // Types createClickIntent(IContent) does not handle defer to the base adapter's intent.
        return intent != null ? intent : super.createClickIntent(position);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Views cached per cell by createTag; any may be null when the layout lacks the id.
     * freeContentLabel is filled only for channels, and clickListener and overlay are never set by
     * fillData.
     */
    public static class BaseItemHolder {
        public ViewGroup root;
        public ImageViewTv5 preview, contentProviderLabel;
        public TextView name;
        public TextView details;
        public ProgressBar progress;
        public View.OnClickListener clickListener;
        public View overlay;
        public TextView newContentLabel;
        public ImageViewTv5 studioLabel;
        public ImageViewTv5 studioBackgroundLabel;
        public TextView soon;
        public View darkForeground;
        public TextView soonDate;
        public TextView freeContentLabel;
    }

    public static class VideoHolder extends BaseItemHolder {
    }

    /**
     * Adds the views only channel cells fill: programme start time, channel logo, catchup icon and
     * channel title.
     */
    public static class ChannelHolder extends BaseItemHolder {
        public TextView time;
        public ImageViewTv5 logo;
        public ImageViewTv5 catchupIcon;
        public TextView channelName;
    }
}
