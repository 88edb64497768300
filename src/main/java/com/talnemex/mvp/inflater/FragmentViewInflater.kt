package com.talnemex.mvp.inflater

import android.view.LayoutInflater
import android.view.View

/**
 * Inflates a fragment's root with the fragment's LayoutInflater and keeps it for onCreateView.
 * The root is the view of the last inflate call.
 */
class FragmentViewInflater(private val inflater: LayoutInflater) : RootViewInflater {

    private var rootViewInternal: View? = null

    /**
     * Throws if nothing was inflated.
     */
    val rootView: View
        get() = rootViewInternal ?: throw IllegalStateException("Root view was not inflated")

    override fun inflate(layoutRes: Int): View =
        inflater.inflate(layoutRes, null, false).also { rootViewInternal = it }
}
