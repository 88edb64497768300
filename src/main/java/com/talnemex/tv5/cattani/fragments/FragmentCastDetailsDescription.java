/*
 * Fills the description tab of the cast details pager from an event, its program and its channel,
 * all passed as arguments. onCreateView finds every view and sets up the collapsible description
 * and the reminder button. Then fillData writes the event text and time range, and fillProgramInfo
 * fills or hides each metadata row. Rows with no data are hidden rather than left blank, and the
 * whole metadata block is hidden when no program is given. The reminder button creates a calendar
 * reminder for the event on the channel asynchronously and confirms it with a toast.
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
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Country;
import com.talnemex.tv5.cattani.data.Program;
import com.talnemex.tv5.cattani.utils.CalendarReminderUtils;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.data.Person;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.widgets.EllipsizingTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FragmentCastDetailsDescription extends BaseLibUiFragment {
    private Event mEvent;
    private Program mProgram;

    private EllipsizingTextView mProgramDate;
    private ViewGroup mMetadataLayout;
    private ViewGroup mContentTypeTableRow;
    private ViewGroup mCountryTableRow;
    private ViewGroup mDirectorTableRow;
    private ViewGroup mActorsTableRow;
    private TextView mContentTypeTextView;
    private TextView mCountryTextView;
    private TextView mDirectorTextView;
    private TextView mActorsTextView;
    private EllipsizingTextView mDescriptionTextView;
    private TextView mReminderButton;
    private Channel mChannel;

    // Collapsed limits
    public static final int DESCRIPTION_COLLAPSED_MAX_LINES = 20;
    /**
     * Collapsed line limit on tablets; phones use DESCRIPTION_COLLAPSED_MAX_LINES, which is 20.
     */
    public static final int DESCRIPTION_COLLAPSED_MAX_LINES_TABLET = 40;

    /**
     * Formats the day, full month name and 24-hour time in the default locale, e.g. "5 March
     * 20:30" in English.
     */
    private static String dateToTimeString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("d MMMM HH:mm", Locale.getDefault());
        return df.format(date);
    }

    /**
     * Expanding lifts the line limit entirely; collapsing picks the phone or tablet limit each
     * time from the current device type.
     */
    private void expandDescription(boolean doExpand) {
        if (doExpand) {
            mDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
        } else {
            mDescriptionTextView.setMaxLines(DeviceType.calculate(getActivity()).isTablet() ? DESCRIPTION_COLLAPSED_MAX_LINES_TABLET : DESCRIPTION_COLLAPSED_MAX_LINES);
        }
    }

    private void fillData(LayoutInflater inflater) {
        if (mEvent != null) {

            mDescriptionTextView.setText(mEvent.getDescription());

            // Without a start date the date view is left unchanged, and with only a start date no
            // range is shown. Example: a start of 5 March 20:00 and a stop of 21:30 give "5 March
            // 20:00 - 21:30". The stop side has no date, so a range past midnight shows only the
            // end time.
            Date startDate = mEvent.getStartDate();
            if (startDate != null) {
                StringBuilder programDateTimeInterval = new StringBuilder();
                String datetime = dateToTimeString(startDate);
                programDateTimeInterval.append(datetime);
                Date stopDate = mEvent.getStopDate();
                if (stopDate != null) {
                    programDateTimeInterval.append(" - ");
                    programDateTimeInterval.append(formatTime(stopDate));
                }
                mProgramDate.setText(programDateTimeInterval.toString());
            }
        }
        // Program metadata does not depend on the event, so it is filled even when the event is
        // null.
        if (mProgram != null) {
            fillProgramInfo();
        } else {
            mMetadataLayout.setVisibility(View.GONE);
        }
    }

    private void fillProgramInfo() {
        if (mProgram != null) {
            int contentTypeStrId = mProgram.getContentTypeStrId();
            // -1 marks a program without a content type string, which hides the row.
            if (contentTypeStrId != -1) {
                mContentTypeTextView.setText(contentTypeStrId);
            } else {
                mContentTypeTableRow.setVisibility(View.GONE);
            }

            ArrayList<Country> countries = mProgram.getCountries();
            // Only the first country is shown.
            if (countries != null && !countries.isEmpty()) {
                mCountryTextView.setText(countries.get(0).getName());
            } else {
                mCountryTableRow.setVisibility(View.GONE);
            }

            ArrayList<Person> persons = mProgram.getPersons();
            if (persons != null && !persons.isEmpty()) {
                String director = null;
                ArrayList<String> actors = new ArrayList<String>();
                // Keeps the first director with a non-empty name and collects every actor in
                // order; later directors fall through to the actor check and are dropped. Example:
                // director A, director B, actor C, actor D give director A and actors "C, D".
                for (Person person : persons) {
                    if (TextUtils.isEmpty(director) && "director".equals(person.getRole())) {
                        director = person.getName();
                    } else if ("actor".equals(person.getRole())) {
                        actors.add(person.getName());
                    }
                }
                if (!TextUtils.isEmpty(director)) {
                    mDirectorTextView.setText(director);
                } else {
                    mDirectorTableRow.setVisibility(View.GONE);
                }
                if (actors.isEmpty()) {
                    mActorsTableRow.setVisibility(View.GONE);
                } else {
                    mActorsTextView.setText(TextUtils.join(", ", actors));
                }
            } else {
                // With no persons at all, both people rows are hidden.
                mActorsTableRow.setVisibility(View.GONE);
                mDirectorTableRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Time-only counterpart of dateToTimeString, used for the end of the range.
     */
    private static String formatTime(Date date) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return timeFormat.format(date);
    }

    /**
     * The arguments carry the three values so they survive fragment re-creation.
     */
    public static FragmentCastDetailsDescription newInstance(Event event, Channel channel, Program program) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", event);
        bundle.putParcelable("channel", channel);
        bundle.putParcelable("program", program);
        FragmentCastDetailsDescription fragment = new FragmentCastDetailsDescription();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mEvent = (Event) bundle.getParcelable("event");
            mProgram = (Program) bundle.getParcelable("program");
            mChannel = (Channel) bundle.getParcelable("channel");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast_details_description, container, false);

        mProgramDate = (EllipsizingTextView) view.findViewById(R.id.program_date);
        mMetadataLayout = (ViewGroup) view.findViewById(R.id.metadata_layout);
        mContentTypeTableRow = (ViewGroup) view.findViewById(R.id.content_type_row);
        mCountryTableRow = (ViewGroup) view.findViewById(R.id.made_in_row);
        mDirectorTableRow = (ViewGroup) view.findViewById(R.id.director_row);
        mActorsTableRow = (ViewGroup) view.findViewById(R.id.starring_row);
        mContentTypeTextView = (TextView) view.findViewById(R.id.content_type);
        mCountryTextView = (TextView) view.findViewById(R.id.made_in);
        mDirectorTextView = (TextView) view.findViewById(R.id.director);
        mActorsTextView = (TextView) view.findViewById(R.id.starring);
        mDescriptionTextView = (EllipsizingTextView) view.findViewById(R.id.description);
        // The description starts collapsed and toggles on tap only when ApiHelper.api(11) holds;
        // otherwise it is always shown in full.
        if (ApiHelper.api(11)) {
            expandDescription(false);
            mDescriptionTextView.setOnClickListener(new View.OnClickListener() {
                // State is tracked per listener; each tap applies the opposite state, so the first
                // tap expands.
                private boolean isCollapsed = true;

                @Override
                public void onClick(View v) {
                    expandDescription(isCollapsed);
                    isCollapsed = !isCollapsed;
                }
            });
        } else {
            mDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
        }

        mReminderButton = (TextView) view.findViewById(R.id.reminder_button);
        mReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is captured before the async call, so the toast can still use it
                // after this fragment detaches.
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                CalendarEventsHelper.createReminderAsync(activity, CalendarReminderUtils.createEventInfo(mEvent, mChannel)).subscribe(new LogErrorSubscriber<Long>() {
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

        // Runs after all views are found, since fillData and fillProgramInfo write to them
        // directly.
        fillData(inflater);
        return view;
    }
}
