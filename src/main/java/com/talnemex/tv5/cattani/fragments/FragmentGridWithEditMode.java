/*
 * Base for grid pages whose adapter has an edit mode in which the user selects items to remove. A
 * subclass supplies the adapter through getAdapter, calls onAdapterSetup once the adapter exists,
 * and overrides removeItems and changeOrder. The options menu, kept in mMenu, switches between an
 * "edit" item and a "Remove" action item, and the action bar title shows the selected count. The
 * back key, the back button and the home button first leave edit mode when it is on, and report
 * that the event was consumed.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.talnemex.tv5.activity.ActivityMainBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.utils.EditableContentAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Supports:
 * Edit mode. User chooses items, click 'Remove'. Escape - cancells edit mode.
 */
public abstract class FragmentGridWithEditMode extends BasePageFragment implements
        EditableContentAdapter.Callback, ActivityMainBase.OnKeyDownListener, ActivityMainBase.OnHomePressedListener, ActivityMainBase.OnBackPressedListener {

    /**
     * Compile-time gate checked before starting edit mode and before removing the selected items.
     */
    private static final boolean EDIT_MODE_ENABLED = true;

    /**
     * Null until onCreateOptionsMenu runs, so updateMenu(), which onAdapterSetup calls, does
     * nothing before then.
     */
    private Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and mMenu stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_mode, menu);
        this.mMenu = menu;
        // The menu may be created after the adapter, so it is brought into step with the adapter's
        // state right away.
        updateMenu();
    }

    protected abstract EditableContentAdapter getAdapter();

    /**
     * Registers this fragment as the adapter's callback, so item clicks and selection counts reach
     * onItemClick and onItemsToRemoveChanged.
     */
    protected void onAdapterSetup() {
        EditableContentAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setCallback(this);
        }
        updateMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while edit mode is on. Otherwise it returns false so others
        // can handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getAdapter() != null
                && getAdapter().isEditModeOn()) {
            cancelEditMode();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleHomeButton() {
        return onHomePressed();
    }

    @Override
    public boolean onHomePressed() {
        return tryCancelEditMode();
    }

    @Override
    public boolean onBackPressed() {
        return tryCancelEditMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_text is the "Remove" item. It passes the adapter's selected items to removeItems
        // and does not leave edit mode here. Both menu items report the event as handled.
        if (item.getItemId() == R.id.action_text) {
            EditableContentAdapter adapter = getAdapter();
            if (adapter != null && EDIT_MODE_ENABLED) {
                removeItems(adapter.getItemsToRemove());
            }
            return true;
        } else if (item.getItemId() == R.id.edit) {
            if (EDIT_MODE_ENABLED) {
                startEditMode();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void removeItems(Collection<IContent> items) {
        // Implement in child
    }

    protected void changeOrder(ArrayList<IContent> newItems) {
        // Implement in child
    }

    /**
     * The title is the upper-cased "remove" string in the default locale. The item is enabled only
     * when the caller passes true. mMenu must already be set.
     */
    private void updateActionText(boolean enabled) {
        MenuItem menuItem = mMenu.findItem(R.id.action_text);
        String removeTxt = getResources().getString(R.string.remove).toUpperCase(Locale.getDefault());
        menuItem.setTitle(removeTxt);
        menuItem.setEnabled(enabled);
    }

    /**
     * Example: a missing adapter, or one with zero items, sets adapterEnabled to false. Both the
     * edit and Remove items are then hidden, while other items stay visible because editModeOn
     * stays false.
     */
    protected void updateMenu() {
        if (mMenu == null) {
            return;
        }

        boolean adapterEnabled = true;
        boolean editModeOn = false;
        EditableContentAdapter adapter = getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            editModeOn = adapter.isEditModeOn();
        } else {
            adapterEnabled = false;
        }

        updateMenu(adapterEnabled, editModeOn);
    }

    private void updateMenu(boolean adapterEnabled, boolean editModeOn) {
        // With edit mode on, only the Remove item is visible (when the adapter is enabled) and
        // every other item is hidden. With it off, the edit item and the others show, and Remove
        // is hidden.
        boolean allow = !editModeOn;
        for (int i = 0; i < mMenu.size(); ++i) {
            MenuItem item = mMenu.getItem(i);
            final int id = item.getItemId();
            if (id == R.id.action_text) {
                if (adapterEnabled) {
                    item.setVisible(editModeOn);
                } else {
                    item.setVisible(false);
                }
            } else if (id == R.id.edit) {
                if (adapterEnabled) {
                    item.setVisible(allow);
                } else {
                    item.setVisible(false);
                }
            } else {
                item.setVisible(allow);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar back button is shown only in edit mode, where it leaves edit mode
            // through handleHomeButton.
            setToolbarBackButtonEnabled(editModeOn);
            if (editModeOn) {
                // Example: three selected items give a title such as "SELECTED: 3", and Remove is
                // enabled because the count is above zero.
                String title = getResources().getString(R.string.selected).toUpperCase(Locale.getDefault())
                        + ": " + getAdapter().getItemsToRemove().size();
                actionBar.setTitle(title);
                updateActionText(getAdapter().getItemsToRemove().size() > 0);
            } else {
                // mTitle is the page's normal title, restored when edit mode ends.
                actionBar.setTitle(mTitle);
            }
        }
    }

    @Override
    public void onItemClick(EditableContentAdapter adapter, IContent item, View v) {
        // Clicks in edit mode open nothing. The click intent is broadcast only in normal mode, and
        // only when the adapter returns one.
        if (adapter != null && !adapter.isEditModeOn()) {
            Intent intent = adapter.createClickIntent(item);
            if (intent != null) {
                sendLocalBroadcast(intent);
            }
        }
    }

    @Override
    public void onItemsToRemoveChanged(int selected) {
        ActionBar actionBar = getSupportActionBar();
        String title = getResources().getString(R.string.selected).toUpperCase(Locale.getDefault())
            + ": " + selected;
        actionBar.setTitle(title);

        updateActionText(selected > 0);
    }

    protected void startEditMode() {
        if (!EDIT_MODE_ENABLED){
            return;
        }

        EditableContentAdapter adapter = getAdapter();
        // Without an adapter, edit mode cannot start, so the edit and Remove items are hidden.
        if (adapter == null) {
            updateMenu(false, false);
        } else {
            adapter.enableEditMode(true);
            updateMenu(true, true);
            adapter.notifyDataSetChanged();
        }
    }

    protected void cancelEditMode() {
        EditableContentAdapter adapter = getAdapter();
        if (adapter == null) {
            updateMenu(false, false);
        } else {
            // The selection is cleared first, so the next edit mode starts empty. The edit item
            // stays hidden if the adapter is now empty, and notifyDataSetChanged redraws the items
            // in normal mode.
            adapter.clearItemsToRemove();
            updateMenu(adapter.getCount() > 0, false);
            adapter.enableEditMode(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when edit mode was on and has been cancelled, which tells the caller the
     * event was consumed.
     */
    private boolean tryCancelEditMode() {
        EditableContentAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEditModeOn()) {
            cancelEditMode();
            return true;
        } else {
            return false;
        }
    }
}
