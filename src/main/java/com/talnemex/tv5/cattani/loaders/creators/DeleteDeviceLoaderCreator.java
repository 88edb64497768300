/*
 * Deletes the server's record of this device. When the args already hold a "device_id", one task
 * deletes that record directly. Otherwise a two-step loader first fetches the device list, then
 * hands the result to DeleteTaskCreator, which finds the entry matching this device's own id and
 * returns a delete task for it. Both paths build the delete task with the same helper, so the URL
 * and request type are the same.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Device;
import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.SingleTaskLoader;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.multitask.MultiTaskLoader;
import com.talnemex.tv5.loaders.multitask.TaskWrapper;
import com.talnemex.tv5.loaders.multitask.TasksCreator;
import com.talnemex.utils.DeviceIdUtils;

import java.util.Collections;
import java.util.List;

public class DeleteDeviceLoaderCreator implements ILoaderCreator {

    /**
     * One instance is shared by every multi-task loader this class builds; it has no fields, so
     * there is no state to share between them.
     */
    public static final DeleteTaskCreator FEATURE_TASKS_CREATOR = new DeleteTaskCreator();

    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        // A null args bundle takes the list-then-delete path and is passed as is to the
        // MultiTaskLoader builder.
        if (args != null && args.containsKey("device_id")) {
            return new SingleTaskLoader(context, args, createDeleteLoaderTask(context));
        }
        return new MultiTaskLoader.Builder()
                .addTask(createDevicesLoaderTask(context), FEATURE_TASKS_CREATOR)
                .build(context, args);
    }

    private static LoaderTask createDeleteLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_delete_device))
                .addUrlArgument(new StringExtractor("device_id"))
                .setRequestType(new ConstRequestTypeExtractor(1))
                .build();
    }

    private static LoaderTask createDevicesLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_devices))
                .addPageArrayField("devices", Device.class)
                .build();
    }

    // Deletes the loaded device entry that matches this device's id, if any.
    private static final class DeleteTaskCreator implements TasksCreator {
        /**
         * Takes the first loaded device whose getDeviceId() equals the local id. A missing list or
         * an empty local id means no match, and with no match the method returns null instead of a
         * list.
         */
        @Override
        public List<TaskWrapper> createTasks(Bundle args, Bundle result, final Context context) {
            List<Device> devices = result.getParcelableArrayList("devices");
            String deviceId = DeviceIdUtils.getDeviceId(ApplicationCattani.getInstance());
            Device device = null;
            if (devices != null && !TextUtils.isEmpty(deviceId)) {
                for (Device d : devices) {
                    if (TextUtils.equals(d.getDeviceId(), deviceId)) {
                        device = d;
                        break;
                    }
                }
            }
            if (device != null) {
                LoaderTask deleteDeviceTask = createDeleteLoaderTask(context);
                Bundle itemDeleteArgs = new Bundle();
                // The delete URL takes the entry's getId(), not the getDeviceId() value used for
                // matching, so the two ids must not be mixed up.
                itemDeleteArgs.putString("device_id", device.getId());
                return Collections.singletonList(
                        new TaskWrapper.Builder()
                                .setTask(deleteDeviceTask)
                                .setArgs(itemDeleteArgs)
                                .createTaskWrapper()
                );
            }
            return null;
        }
    }
}
