package com.talnemex;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.talnemex.baselib.app.ApplicationBase;

/**
 * The application of the tests of the libraries while the app's own application class is not in
 * the build yet: the libraries' base application with nothing added. The cast library's start-up
 * receiver (libmediaroute.tv5.LibraryInit) sets the cast layer up on the TV application, so it is
 * off here; the cast tests run on TvApplication.
 */
public class TestApplication extends ApplicationBase {

    @Override
    public void onCreate() {
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, com.talnemex.libmediaroute.tv5.LibraryInit.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // The Play services library reads the app's meta-data (its version) once per process and
        // keeps what it found. Read here, on the main thread of a started app: a first read from
        // an analytics SDK's worker thread left running after a test, while Robolectric resets the
        // package manager for the next one, would keep "missing" for every later test.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
        super.onCreate();
    }
}
