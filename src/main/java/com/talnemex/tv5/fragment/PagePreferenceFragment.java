package com.talnemex.tv5.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A page that shows the preferences of the xml resource xmlId as a list, with the page behaviour
 * of BasePageFragment (title, loaders, action bar). Subclasses set xmlId before onCreate (for
 * example in setArguments) and find their preferences from onCreate on.
 */
public class PagePreferenceFragment extends BasePageFragment {

    /**
     * Request codes from this one on are left to the preferences that start activities.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    /**
     * The preferences xml; 0 shows no preferences.
     */
    protected int xmlId;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mPreferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
        if (xmlId != 0) {
            mPreferenceScreen = mPreferenceManager.inflateFromResource(requireActivity(), xmlId, null);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setId(android.R.id.list);
        mList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /**
     * The preference with this key, or null when there is none (or no xml).
     */
    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /**
     * The root of the preferences, or null before onCreate and without an xml.
     */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }
}
