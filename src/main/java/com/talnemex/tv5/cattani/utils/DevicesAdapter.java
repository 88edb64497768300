/*
 * Shows a list of devices in a RecyclerView, one row per Device with its model, platform, a remove
 * button and an optional find-remote button. The adapter hands both listeners to the holder on
 * every bind. The holder's click handlers are set once in its constructor and read whatever item
 * and listeners the latest bind stored. A find_remote action on the device decides whether the
 * find button appears and what it says. The row for the device this app runs on hides its remove
 * button and drops its listener.
 */
package com.talnemex.tv5.cattani.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Device;
import com.talnemex.tv5.cattani.data.DeviceAction;
import com.talnemex.utils.DeviceIdUtils;

import java.util.List;

public class DevicesAdapter extends SimpleItemsRecyclerAdapter<Device>{
    public interface OnRemoveDeviceClickListener{
        void onRemoveDeviceClick(Device device);
    }
    public interface OnFindRemoteDeviceClickListener{
        void onFindMyRemoteDeviceClick(Device device);
    }
    /**
     * Either listener may be null; the holder checks before calling it.
     */
    private OnRemoveDeviceClickListener mRemoveDeviceClickListener;
    private OnFindRemoteDeviceClickListener mFindRemoteDeviceClickListener;

    public DevicesAdapter(List<Device> items, OnRemoveDeviceClickListener removeDeviceClickListener, OnFindRemoteDeviceClickListener findRemoteDeviceClickListener) {
        super(items, R.layout.item_device);
        this.mRemoveDeviceClickListener = removeDeviceClickListener;
        this.mFindRemoteDeviceClickListener = findRemoteDeviceClickListener;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(final View parent, final int viewType) {
        // Click handlers are attached once here in the holder's constructor, so binding never
        // creates new listener objects.
        return new DeviceHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((DeviceHolder) holder).bind(getItem(position), mRemoveDeviceClickListener, mFindRemoteDeviceClickListener);
    }

    /**
     * Holders are recycled, so item and both listeners are overwritten on each bind and a click
     * always reports the device currently shown in the row.
     */
    private static final class DeviceHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView platform;
        private final View remove;
        private final TextView findRcu;
        private Device item;
        private OnRemoveDeviceClickListener removeClickListener;
        private OnFindRemoteDeviceClickListener findRemoteClickListener;

        public DeviceHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            platform = (TextView) itemView.findViewById(R.id.platform);
            remove = itemView.findViewById(R.id.remove_btn);
            findRcu = (TextView) itemView.findViewById(R.id.find_rcu_btn);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is also null when bind cleared it for the current device's row.
                    if (removeClickListener != null){
                        removeClickListener.onRemoveDeviceClick(item);
                    }
                }
            });
            findRcu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (findRemoteClickListener != null){
                        findRemoteClickListener.onFindMyRemoteDeviceClick(item);
                    }
                }
            });
        }

        public void bind(final Device item, final OnRemoveDeviceClickListener removeClickListener, final OnFindRemoteDeviceClickListener findRemoteDeviceClickListener) {
            this.item = item;
            this.removeClickListener = removeClickListener;
            this.findRemoteClickListener = findRemoteDeviceClickListener;

            // With no find_remote action the button is gone; otherwise the action's name becomes
            // its label.
            DeviceAction action = item.getAction("find_remote");
            boolean isRemoteActive = action != null;
            if (isRemoteActive) {
                findRcu.setText(action.getName());
                findRcu.setVisibility(View.VISIBLE);
            } else {
                findRcu.setVisibility(View.GONE);
            }

            name.setText(item.getModel());
            platform.setText(item.getPlatform());

            // The current device cannot be removed from the list
            if (TextUtils.equals(item.getDeviceId(), DeviceIdUtils.getDeviceId(TvApplication.getInstance()))){
                // The listener is cleared as well as the button hidden. Because bind stores the
                // listener again on every call, a recycled holder gets it back when it shows
                // another device.
                this.removeClickListener = null;
                remove.setVisibility(View.GONE);
            }else{
                // Visibility is reset explicitly because a recycled holder may have hidden the
                // button for the current device.
                remove.setVisibility(View.VISIBLE);
            }
        }
    }
}
