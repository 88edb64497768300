/*
 * Shows the user's devices in a list, lets the user delete one after a confirmation dialog, and
 * lets the user send a "find my remote" request for a device. The list lives in mDevices. It is
 * restored from saved state in onCreate, filled by the DEVICES loader and shortened when a
 * DELETE_DEVICE loader result arrives. Because the list and the view can become ready in either
 * order, both paths go through tryShowData. After each loader result, a local broadcast reports
 * whether any device in the current list offers a "find_remote" action.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Device;
import com.talnemex.tv5.cattani.utils.DevicesAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;

import rx.functions.Action1;

public class FragmentDevices extends BasePageFragment implements
        DevicesAdapter.OnRemoveDeviceClickListener,
        DevicesAdapter.OnFindRemoteDeviceClickListener {
    /**
     * Bundle key under which mDevices survives fragment recreation.
     */
    private static final String KEY_DEVICES = "key_devices";

    private RecyclerView mList;
    private View mLoading;

    /**
     * Null means the list has not loaded yet; onViewCreated and loadItems use that to decide
     * whether to fetch.
     */
    private ArrayList<Device> mDevices;

    /**
     * Used both as the broadcast action and as the name of its boolean extra.
     */
    public static final String STB_AVAILABLE = "STBAvailable";

    public static FragmentDevices newInstance() {
        return new FragmentDevices();
    }

    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        mList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Called from onViewCreated and from onLoadFinished, since either may run first. It acts only
     * once both the list and the view exist, and builds a new adapter on each call.
     */
    private void tryShowData() {
        if (mDevices != null && isViewCreated()) {
            showLoading(false);
            mList.setAdapter(new DevicesAdapter(mDevices, this, this));
        }
    }

    /**
     * forceLoad makes restartLoader run a fresh request even if the loader already holds a result.
     * Nothing is fetched while a list is already held, for example one restored from saved state.
     */
    protected void loadItems() {
        if (mDevices == null) {
            getLoaderManager().restartLoader(Loaders.DEVICES, null, this).forceLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reusing the saved list avoids a reload after a configuration change.
        if (savedInstanceState != null) {
            mDevices = savedInstanceState.getParcelableArrayList(KEY_DEVICES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_recyclerview, parent, false);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A null result matches neither branch, but the availability broadcast below is still sent
        // from the current list.
        if (loader.getId() == Loaders.DEVICES && data != null) {
            mDevices = data.<Device>getParcelableArrayList("items");
            tryShowData();
        } else if (loader.getId() == Loaders.DELETE_DEVICE && data != null) {
            // Pairs with the onStartLoading call made when the user confirmed the deletion.
            onStopLoading();

            final Bundle args = data.getBundle("args");
            // The deleted id is read back from the loader's echoed arguments under "args" and then
            // "device_id". With no args, id stays null and a device is removed only if its own id
            // is null.
            String id = args == null ? null : args.getString("device_id");
            Device deviceToRemove = null;
            // The match is found first and removed after the loop. Removing inside the for-each
            // would throw a ConcurrentModificationException, and only the first match is removed.
            for (Device device : mDevices) {
                if (TextUtils.equals(device.getId(), id)) {
                    deviceToRemove = device;
                    break;
                }
            }
            if (deviceToRemove != null) {
                mDevices.remove(deviceToRemove);

                // The adapter exists only once tryShowData has run, so the list may change before
                // any view shows it.
                if (mList != null && mList.getAdapter() != null) {
                    mList.getAdapter().notifyDataSetChanged();
                }
            }
        }

        // Example: three devices, one of them with a "find_remote" action, gives true. An empty or
        // still-null list gives false.
        boolean stbAvailable = false;
        if (mDevices != null) {
            for (Device device : mDevices) {
                if (device.getAction("find_remote") != null) {
                    stbAvailable = true;
                    break;
                }
            }
        }

        Intent intent = new Intent(STB_AVAILABLE);
        intent.putExtra(STB_AVAILABLE, stbAvailable);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before the first load, so a recreated fragment loads again.
        if (mDevices != null) {
            outState.putParcelableArrayList(KEY_DEVICES, mDevices);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (RecyclerView) view.findViewById(R.id.list);
        // Zeroes only the top padding and keeps the left, right and bottom values from the layout.
        mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());

        mLoading = view.findViewById(R.id.loading);

        // Shows the spinner and fetches when there is no list. Otherwise the saved or already
        // loaded list is shown directly.
        if (mDevices == null) {
            showLoading(true);

            loadItems();
        } else {
            tryShowData();
        }
    }

    @Override
    public void onRemoveDeviceClick(final Device device) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_device_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Progress stays shown until onLoadFinished receives the DELETE_DEVICE
                        // result and calls onStopLoading.
                        onStartLoading();
                        final Bundle args = new Bundle();
                        args.putString("device_id", device.getId());
                        getLoaderManager().restartLoader(Loaders.DELETE_DEVICE, args, FragmentDevices.this).forceLoad();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onFindMyRemoteDeviceClick(Device device) {
        Bundle args = new Bundle();
        args.putString("id", device.getId());
        subscribeTo(TvApplication.getInstance().<Bundle>getBundleFromLoader(Loaders.MQTT_REQUEST, args).subscribe(
            new Action1<Bundle>() {
                @Override
                public void call(Bundle bundle) {
                    LogTv.d(this, "find my remote sent");
                }
            },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    LogTv.e(this, throwable);
                }
            }
        ));
    }
}
