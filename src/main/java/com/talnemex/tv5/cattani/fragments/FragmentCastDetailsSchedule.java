/*
 * Lists upcoming broadcasts of a program on one channel; each row has a start time and a button
 * that adds a calendar reminder. The events and channel come from the arguments. onCreateView
 * finds the list and the empty view, then fillData builds the rows, falling back to the empty view
 * when no row results.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talnemex.calendar.utils.CalendarEventsHelper;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.utils.CalendarReminderUtils;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FragmentCastDetailsSchedule extends BaseLibUiFragment {
    private ArrayList<Event> mScheduledEvents;
    private ViewGroup mScheduleList;
    private Channel mChannel;
    /**
     * Upper bound on rows shown; events beyond it are not listed.
     */
    public static final int MAX_SCHEDULED_EVENTS = 10;
    private View mEmptyView;

    /**
     * Same format as the description tab, e.g. "5 March 20:30" in English.
     */
    private static String dateToTimeString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("d MMMM HH:mm", Locale.getDefault());
        return df.format(date);
    }

    private void fillData(LayoutInflater inflater) {
        // A null or empty list shows the empty view without touching the rows.
        if (mScheduledEvents == null || mScheduledEvents.isEmpty()) {
            showEmptyView();
        } else {
            int eventsCount = mScheduledEvents.size();
            // Clears earlier rows so a repeated call does not duplicate them.
            mScheduleList.removeAllViews();
            for (int i = 0; i < eventsCount; i++) {
                // The limit counts added rows, not scanned events, so skipped events do not use it
                // up; e.g. 15 events with 12 on this channel show the first 10 of those 12.
                if (mScheduleList.getChildCount() >= MAX_SCHEDULED_EVENTS) {
                    break;
                }
                final Event event = mScheduledEvents.get(i);
                // Only events whose channel id equals the channel's EPG id are listed, so mChannel
                // must be non-null whenever the list has events.
                if (TextUtils.equals(event.getChannelId(), mChannel.getEpgId())) {
                    View view = inflater.inflate(R.layout.item_cast_schedule, mScheduleList, false);
                    TextView startTime = (TextView) view.findViewById(R.id.start_time);
                    view.findViewById(R.id.set_reminder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogTv.d(this, "setting reminder for event ", event);
                            // Each row captures its own event, so the reminder matches the tapped
                            // row; a missing or finishing activity makes the tap do nothing.
                            final Activity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            CalendarEventsHelper.createReminderAsync(activity, CalendarReminderUtils.createEventInfo(event, mChannel)).subscribe(new LogErrorSubscriber<Long>() {
                                @Override
                                public void onNext(final Long reminderId) {
                                    // Confirms only when the returned id is neither null nor -2.
                                    if (reminderId != null && reminderId.longValue() != -2L) {
                                        Toast.makeText(activity, R.string.reminder_saved, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                    startTime.setText(dateToTimeString(event.getStartDate()));

                    mScheduleList.addView(view);
                }
            }
            // If every event was on another channel, nothing was added and the empty view is
            // shown. Otherwise the last row's separator is hidden so the list does not end with a
            // divider.
            if (mScheduleList.getChildCount() == 0) {
                showEmptyView();
            } else {
                mScheduleList.getChildAt(mScheduleList.getChildCount() - 1).findViewById(R.id.separator).setVisibility(View.GONE);
            }
        }
    }

    public static FragmentCastDetailsSchedule newInstance(ArrayList<Event> scheduledEvents, Channel channel) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("events", scheduledEvents);
        bundle.putParcelable("channel", channel);
        FragmentCastDetailsSchedule fragment = new FragmentCastDetailsSchedule();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mScheduleList.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mScheduledEvents = bundle.getParcelableArrayList("events");
            mChannel = (Channel) bundle.getParcelable("channel");
            LogTv.d(this, "onCreate: mScheduledEvents = ", mScheduledEvents);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast_details_schedule, container, false);
        mScheduleList = (ViewGroup) view.findViewById(R.id.schedule_layout);
        mEmptyView = view.findViewById(R.id.empty_view);

        // Rows are built only after both the list and the empty view are found, since fillData
        // uses them.
        fillData(inflater);
        return view;
    }

}
