/*
 * A full-screen dialog that lets the user toggle filter values, holding one FilterState and
 * rendering it into a SegmentDetailsFilterView built over the dialog's list. The state is read in
 * onCreateView and saved in onSaveInstanceState. Each toggle replaces the state with an updated
 * copy and re-renders. On dismissal the current state is passed to dismissCallback, which
 * newInstance sets up together with the arguments.
 */
package com.talnemex.tv5.mts.mvp.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.torbedor.tv.mts.R
import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.mvp.view.SegmentDetailsFilterView

class SegmentDetailsFilterDialogFragment : DialogFragment(), SegmentDetailsFilterView.Callback {
    private var view: SegmentDetailsFilterView? = null
    /**
     * Replaced wholesale on every toggle rather than mutated, so the view always renders a fresh
     * FilterState.
     */
    var state: FilterState = FilterState()
    var dismissCallback: ((FilterState) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.segment_details_filter_dialog, container, false)
        val recyclerView: RecyclerView = rootView.findViewById(R.id.list)
        view = SegmentDetailsFilterView(recyclerView, this)

        // Saved state takes priority over the arguments so toggles survive recreation; without
        // either, the cast of a null arguments value throws, so the dialog must be created with
        // ARG_FILTERS set, as newInstance does.
        state = if (savedInstanceState != null && savedInstanceState.containsKey(ARG_FILTERS))
            savedInstanceState.getSerializable(ARG_FILTERS) as FilterState
        else
            arguments?.getSerializable(ARG_FILTERS) as FilterState

        val toolbar: Toolbar = rootView.findViewById(R.id.action_bar)
        toolbar.apply {
            setNavigationOnClickListener { dismiss() }
            title = resources.getString(R.string.filters)
        }

        view?.renderState(state)
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal, including the toolbar's navigation button, so the caller
        // receives whatever state the user left.
        dismissCallback?.invoke(state)
    }


    override fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean) {
        // Only filterId and filterValue decide the new state; the view is then redrawn from it.
        state = state.copyWithToggleSelected(filterId, filterValue)
        view?.renderState(state)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_FILTERS, state)
    }

    override fun onStart() {
        super.onStart()
        // Sized here rather than in onCreateDialog, once the dialog and its window exist, so the
        // dialog fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        const val TAG = "SegmentDetailsFilterDialogFragment"
        private const val ARG_FILTERS = "filters"

        fun newInstance(filterState: FilterState, onFilterValueSelect: (state: FilterState) -> Unit): SegmentDetailsFilterDialogFragment =
            SegmentDetailsFilterDialogFragment().apply {
                // Inside apply, state is the fragment's property read at dismissal time, so the
                // caller gets the edited state, not the filterState passed in.
                dismissCallback = { onFilterValueSelect(state) }
                arguments = bundleOf(ARG_FILTERS to filterState)
            }
    }
}
