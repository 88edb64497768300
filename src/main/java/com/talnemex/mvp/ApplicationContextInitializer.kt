package com.talnemex.mvp

import android.content.Context

/**
 * Gives presenters and views the application context that AppInstance received at start; used
 * lazily, so it is read on first use, not at construction.
 */
internal val applicationContextInitializer: () -> Context = { AppInstance.get() }
