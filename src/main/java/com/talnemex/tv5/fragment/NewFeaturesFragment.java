/*
 * Shows a full-screen walkthrough of new features on a ViewPager, with one child page per feature
 * and the feature count read from FeaturesUtil in onCreate. Page changes drive the rest of the
 * screen: onPageSelected refreshes the shared title and description views, moves the page
 * indicator, sends an analytics view, and swaps which of the two buttons is visible and focused.
 * The next button and the D-pad move the pager. The last button records the features as seen and
 * hands control back to the hosting activity through NewFeaturesCallback. The current page
 * survives recreation: onCreate reads it from the saved-instance bundle, and onCreateView applies
 * it once the adapter is set.
 */
package com.talnemex.tv5.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.R;
import com.talnemex.tv5.utils.FeaturesUtil;
import com.talnemex.utils.Util;
import com.talnemex.widgets.PageIndicator;

@SuppressLint("NewApi")
public class NewFeaturesFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Bundle key under which onSaveInstanceState stores the pager position and onCreate reads it
     * back.
     */
    private static final String KEY_PAGE = "page";

    /**
     * Page count, fixed in onCreate and used for the adapter, the indicator and the last-page
     * test, which is position == count - 1.
     */
    private int mTotalNewFeatures;
    /**
     * Page to open when the view is built; it stays 0 on first creation and is only set from saved
     * state.
     */
    private int mCurrentPage;
    private ViewPager mPager;
    private PageIndicator mPageIndicator;

    /**
     * Only one of these two buttons is meant to be visible at a time: this one advances the pager
     * and next_button_last finishes the walkthrough.
     */
    private Button mNextButton;
    private Button mNextLastButton;

    private TextView mFeatureTitle, mFeatureDescription;

    /**
     * ViewPager clamps an index past either end, so pressing right on the last page, or left on
     * the first, leaves the page unchanged.
     */
    private void moveNext() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    private void movePrevious() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    /**
     * Callers pass the pager position plus one, so page 0 asks for feature index 1. A zero
     * resource id clears the view, so text from the previous page is not left showing.
     */
    private void updateTextForFeature(int featureIndex) {
        final FeaturesUtil.FeatureResourceIds resourceIds = FeaturesUtil.get(getContext()).getNewFeaturesOrderedResources(getContext(), featureIndex);

        if(resourceIds.titleId != 0) {
            mFeatureTitle.setText(resourceIds.titleId);
        } else {
            mFeatureTitle.setText("");
        }

        if(resourceIds.descriptionId != 0) {
            mFeatureDescription.setText(resourceIds.descriptionId);
        } else {
            mFeatureDescription.setText("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fullscreen flag is added here and cleared in onDestroy, so it lasts only while this
        // fragment exists.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The count is needed before the view exists, because onCreateView sizes the adapter and
        // the indicator from it.
        mTotalNewFeatures = FeaturesUtil.get(getContext()).getNewFeaturesCount();

        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(KEY_PAGE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_new_features, container, false);
        mNextButton = (Button) root.findViewById(R.id.next_button);
        mNextLastButton = (Button) root.findViewById(R.id.next_button_last);

        // Both buttons share this listener. D-pad left and right page on either button, but centre
        // or enter is consumed only on next_button. On next_button_last the listener returns
        // false, so the button's own key handling can turn the press into a click.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        movePrevious();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        moveNext();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (v.getId() == R.id.next_button) {
                            moveNext();
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        mNextButton.setOnKeyListener(keyListener);
        mNextLastButton.setOnKeyListener(keyListener);

        // Advances with a smooth scroll unless the pager is already on the last page, where it
        // only swaps in the finish button. With 3 features, clicks at positions 0 and 1 advance,
        // and a click at position 2 shows next_button_last.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = mPager.getCurrentItem();
                if (position != mTotalNewFeatures - 1) {
                    mPager.setCurrentItem(position + 1, true);
                } else {
                    mNextButton.setVisibility(View.INVISIBLE);
                    mNextLastButton.setVisibility(View.VISIBLE);
                }
            }
        };

        mNextButton.setOnClickListener(clickListener);

        // Marks the features as seen before notifying the activity. If the activity is null or
        // lacks the callback, only the seen flag is recorded.
        mNextLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeaturesUtil.get(getContext()).setNewFeaturesSeen();
                final FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof NewFeaturesCallback) {
                    ((NewFeaturesCallback)activity).onFeaturesShown();
                }
            }
        });

        final ViewGroup pagerLayout = (ViewGroup) root.findViewById(R.id.pager_layout);

        // Only a layout without its own background gets this gradient. It runs from the accent
        // colour at the top to that colour passed through Util.darker twice at the bottom.
        if (pagerLayout.getBackground() == null) {
            int color = getResources().getColor(R.color.default_accent_color);
            pagerLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { color, Util.darker(Util.darker(color)) }));
        }

        // With a single feature, the first page is also the last, so the finish button is shown
        // from the start.
        if (mTotalNewFeatures == 1) {
            mNextButton.setVisibility(View.INVISIBLE);
            mNextLastButton.setVisibility(View.VISIBLE);
        }

        mPager = (ViewPager) root.findViewById(R.id.pager);
        mFeatureTitle = (TextView) root.findViewById(R.id.feature_title);
        mFeatureDescription = (TextView) root.findViewById(R.id.feature_description);

        // With zero features, the pager gets no adapter and mPageIndicator stays null; onResume
        // checks for that null.
        if (mPager != null && mTotalNewFeatures != 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
            // In landscape the BELOW anchor is cleared (set to 0), so the pager is not placed
            // under branding_layout; in portrait it is. The cast assumes the pager's parent is a
            // RelativeLayout.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.addRule(RelativeLayout.BELOW, 0);
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.branding_layout);
            }
            mPager.setLayoutParams(params);

            mPageIndicator = (PageIndicator) root.findViewById(R.id.page_indicator);
            mPageIndicator.setPages(mTotalNewFeatures);

            // Text for the starting page is set directly, so the views are filled even if
            // selecting that page raises no page-change callback.
            updateTextForFeature(mCurrentPage + 1);

            // Every page is the same NewFeaturesPageFragment built from this fragment's own
            // layout. Feature-specific text goes only into the shared title and description views,
            // not into the pages.
            mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public int getCount() {
                    return mTotalNewFeatures;
                }

                @Override
                public Fragment getItem(int position) {
                    return NewFeaturesPageFragment.newInstance(R.layout.activity_new_features);
                }
            });

            mPager.addOnPageChangeListener(this);
            // The listener is registered before the jump to the restored page, and the jump is not
            // animated.
            mPager.setCurrentItem(mCurrentPage, false);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addOnPageChangeListener made in onCreateView.
        mPager.removeOnPageChangeListener(this);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Analytics page names are one-based: position 0 is sent as welcome/1.
        if (getResources().getBoolean(R.bool.send_cattani_analytics)) {
            Analytics.sendView(String.format("welcome/%s", position + 1));
        }

        updateTextForFeature(position + 1);

        mPageIndicator.setActivePage(position, false);

        // Swapping the buttons and moving focus keeps D-pad focus on the visible button; on the
        // last page focus goes to the finish button.
        if (position == mTotalNewFeatures - 1) {
            mNextButton.setVisibility(View.INVISIBLE);
            mNextLastButton.setVisibility(View.VISIBLE);
            mNextLastButton.requestFocus();
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            mNextLastButton.setVisibility(View.INVISIBLE);
            mNextButton.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reports the page the indicator shows each time the fragment resumes. The null check
        // covers the zero-feature case, where no indicator was set up.
        if (mPageIndicator != null && getResources().getBoolean(R.bool.send_cattani_analytics)) {
            Analytics.sendView(String.format("welcome/%s", mPageIndicator.getActivePage() + 1));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the pager directly, so a page reached by swiping is the one restored.
        outState.putInt(KEY_PAGE, mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the hosting activity. Both this fragment's last button and the page
     * fragments' skip listeners call onFeaturesShown to end the walkthrough.
     */
    public interface NewFeaturesCallback {
        void onFeaturesShown();
    }
}
