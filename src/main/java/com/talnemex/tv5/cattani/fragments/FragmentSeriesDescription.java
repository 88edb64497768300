/*
 * Builds a read-only description card for one series from the Series passed in arguments. It shows
 * the name, original name, description, certification tag, a one-line summary, genres, rating with
 * vote count, and content-provider and studio logos. Views with no data are hidden rather than
 * left blank. The only interaction is the rating bar: releasing a touch on it opens the login
 * screen for anonymous users and a rating dialog for authorized ones.
 */
package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.ContentProvider;
import com.talnemex.tv5.cattani.data.MetaInfo;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Studio;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.tv5.view.ImageViewTv5;

import java.util.List;

public class FragmentSeriesDescription extends BaseLibUiFragment implements View.OnTouchListener {
    private Series mSeries;
    /**
     * Created on the first tap and reused, so later taps show the same dialog instance.
     */
    private DialogRate mDialogRate;

    public static FragmentSeriesDescription newInstance(Series item) {
        FragmentSeriesDescription result = new FragmentSeriesDescription();

        Bundle args = new Bundle();
        args.putParcelable("item", item);
        result.setArguments(args);
        return result;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state must come
     * from the arguments set in newInstance.
     */
    public FragmentSeriesDescription() {
    }

    private void showRateDialog() {
        if (mDialogRate == null) {
            mDialogRate = DialogRate.newInstance(mSeries.getId(), mSeries.describeContents());
        }
        mDialogRate.show(getChildFragmentManager(), "dialog_rate");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads mSeries without a null check, so the "item" argument set by
        // newInstance must be present.
        mSeries = getArguments().getParcelable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_series_description, container, false);
        TextView nameView = (TextView) v.findViewById(R.id.name);
        TextView certificateView = (TextView) v.findViewById(R.id.certificate_tag);
        RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
        TextView totalVotes = (TextView) v.findViewById(R.id.total_votes);
        TextView description = (TextView) v.findViewById(R.id.description);
        TextView originalNameView = (TextView) v.findViewById(R.id.original_name);
        TextView fastDetailsView = (TextView) v.findViewById(R.id.fast_details);
        TextView genresView = (TextView) v.findViewById(R.id.genres);
        ImageViewTv5 providerLabel = (ImageViewTv5) v.findViewById(R.id.content_provider_label);
        ImageViewTv5 studioLabel = (ImageViewTv5) v.findViewById(R.id.studio_label);
        ImageViewTv5 studioBackgroundLabel = (ImageViewTv5) v.findViewById(R.id.studio_background_label);

        if (!TextUtils.isEmpty(mSeries.getDescription())) {
            description.setText(mSeries.getDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        // The certificate view is optional in the layout and is skipped when absent; only the
        // first rating's tag is shown.
        if (certificateView != null) {
            List<? extends CertificationRating> ratings = mSeries.getCertificationRatings();
            if (ratings.isEmpty() || TextUtils.isEmpty(ratings.get(0).getTag())) {
                certificateView.setVisibility(View.GONE);
            } else {
                certificateView.setText(ratings.get(0).getTag());
                certificateView.setVisibility(View.VISIBLE);
            }
        }
        nameView.setText(mSeries.getName());

        originalNameView.setText(mSeries.getOriginalName());

        // The summary joins year, countries, studios and certification tag with ", ". The
        // meta-info year is preferred over the series year. For example, year "2010", countries
        // "France", no studios and tag "16+" give "2010, France, 16+".
        final StringBuilder fastDetails = new StringBuilder();
        MetaInfo metaInfo = mSeries.getMetaInfo();
        if (!TextUtils.isEmpty(metaInfo.getYear())) {
            fastDetails.append(metaInfo.getYear());
        } else if (!TextUtils.isEmpty(mSeries.getYear())) {
            fastDetails.append(mSeries.getYear());
        }
        if (!TextUtils.isEmpty(metaInfo.getPrintableCountries())) {
            fastDetails
                    .append(", ")
                    .append(metaInfo.getPrintableCountries());
        }
        if (!TextUtils.isEmpty(metaInfo.getPrintableStudios())) {
            fastDetails
                    .append(", ")
                    .append(metaInfo.getPrintableStudios());
        }
        List<? extends CertificationRating> ratings = mSeries.getCertificationRatings();
        if (!ratings.isEmpty() && !TextUtils.isEmpty(ratings.get(0).getTag())) {
            fastDetails
                    .append(", ")
                    .append(ratings.get(0).getTag());
        }
        // TextUtils.isEmpty accepts any CharSequence, so the builder is tested directly, and the
        // view is hidden when every part was empty.
        if (!TextUtils.isEmpty(fastDetails)) {
            fastDetailsView.setText(fastDetails);
            fastDetailsView.setVisibility(View.VISIBLE);
        } else {
            fastDetailsView.setVisibility(View.GONE);
        }

        final String printableGenres;
        // Genres from the series take priority; the meta-info genres are used only when the series
        // has none.
        if (!TextUtils.isEmpty(mSeries.getPrintableGenres())) {
            printableGenres = mSeries.getPrintableGenres();
        } else {
            printableGenres = metaInfo.getPrintableGenres();
        }
        if (!TextUtils.isEmpty(printableGenres)) {
            genresView.setText(printableGenres);
            genresView.setVisibility(View.VISIBLE);
        } else {
            genresView.setVisibility(View.GONE);
        }

        ratingBar.setRating(mSeries.getRating().getRate());
        // The vote count is wrapped in parentheses, so 42 votes gives "(42)".
        totalVotes.setText(String.format("(%d)", mSeries.getRating().getTotalVotes()));

        // Stays null when the series has no provider id; the studio block below then hides both
        // studio images.
        @Nullable
        ContentProvider contentProvider = null;
        String contentProviderId = mSeries.getContentProviderId();
        if (!TextUtils.isEmpty(contentProviderId)) {
            contentProvider = ConfigManager.getInstance().getContentProvider(contentProviderId);
            providerLabel.setVisibility(View.VISIBLE);
            // Sizing of the studio images is handed to ContentAdapter, which gets the provider and
            // all three image views.
            ContentAdapter.setStudioWidthFromProviderIfNeeded(contentProvider, providerLabel, studioLabel, studioBackgroundLabel);
            IImage logo = contentProvider.getImages().getImage("logo");
            providerLabel.setImageEntity(logo);
        } else {
            providerLabel.setVisibility(View.GONE);
        }
        // Без showStudioLogo студия может не показываться
        if (contentProvider == null || !contentProvider.getShowStudioLogo() || mSeries.getStudio() == null || Studio.EMPTY.equals(mSeries.getStudio())) {
            // Both studio images are hidden unless there is a provider that allows the studio logo
            // and a studio that is neither null nor Studio.EMPTY.
            studioBackgroundLabel.setVisibility(View.GONE);
            studioLabel.setVisibility(View.GONE);
        } else {
            studioLabel.setVisibility(View.VISIBLE);
            // The studio logo uses the studio's "logo_gs" image.
            IImage studioLogo = mSeries.getStudio().getImages().getImage("logo_gs");
            studioLabel.setImageEntity(studioLogo);
            if (contentProvider != null) {
                // The background behind the studio logo comes from the provider's
                // "studio_background" image, which may be null.
                @Nullable IImage studioBgImage = contentProvider.getImages().getImage("studio_background");
                studioBackgroundLabel.setVisibility(View.VISIBLE);
                studioBackgroundLabel.setImageEntity(studioBgImage);
            } else {
                studioBackgroundLabel.setVisibility(View.GONE);
            }
        }

        ratingBar.setOnTouchListener(this);
        return v;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only a finger release on the rating bar acts; other touch phases are ignored.
        if (event.getAction() == MotionEvent.ACTION_UP && view.getId() == R.id.rating_bar) {
            if (!AuthManager.getInstance().isAuthorized()) {
                LoginFullscreen.show();
            } else {
                showRateDialog();
            }
        }
        // Returning true consumes every touch, so the bar itself never changes its shown rating;
        // ratings go only through the dialog.
        return true;
    }
}
