/*
 * Shows a promo code dialog: the typed code goes to the application's loader, and the reply sets
 * the shared plan, subscription and message fields. While plan is null, OK sends the code, and it
 * is enabled only when the field is not empty. Once a plan comes back, OK broadcasts the plan
 * details and closes the dialog. The AlertDialog buttons can only be fetched in onStart, so they
 * are wired there. The saved result is restored before onStart runs, so that showResult repaints
 * it after recreation.
 */
package com.talnemex.tv5.cattani.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnemex.kotlin.extensions.view.addOnTextChangedListener
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.actions.Loaders
import com.talnemex.tv5.cattani.data.Meta
import com.talnemex.tv5.cattani.data.Plan
import com.talnemex.tv5.cattani.data.PlansGroup
import com.talnemex.tv5.cattani.data.Subscription
import com.talnemex.utils.LogErrorSubscriber
import com.talnemex.utils.TvLocalBroadcastManager
import com.talnemex.utils.dialogs.BaseDialog

class DialogPromoCode : BaseDialog(), View.OnClickListener, TextView.OnEditorActionListener {
    private var progress: View? = null
    private var status: TextView? = null
    private var promoCodeField: EditText? = null
    private var okButton: Button? = null
    private var cancelButton: Button? = null
    /**
     * A non-null plan marks a successful activation and switches both the button labels and what
     * OK does.
     */
    private var plan: Plan? = null
    private var subscription: Subscription? = null
    /**
     * Last status text; while empty, showResult leaves the layout's own status text in place.
     */
    private var message = ""

    /**
     * Only gates OK before activation, for example "" disables it and "ABC" enables it; once plan
     * is set the button is left as is.
     */
    private fun checkButtonsState(promoCodeText: String?) {
        val btn = okButton
        if (btn != null && plan == null) {
            btn.isEnabled = !promoCodeText.isNullOrEmpty()
        }
    }

    private fun requestPromoCodeActivation(promoCode: String) {
        showProgress()
        val app = TvApplication.getInstance()
        val args = Bundle()
        args.putString("promo_code", promoCode)
        args.putBoolean("http_bad_request_allowed", true)
        // 81 is the loader id of the promo code activation request
        subscribeTo(app.getBundleFromLoader(Loaders.SUBSCRIBE_BY_PROMO_CODE, args).subscribe(object : LogErrorSubscriber<Bundle>() {
            override fun onNext(result: Bundle) {
                result.let {
                    plan = it.getParcelable<Plan>("plan")
                    subscription = it.getParcelable<Subscription>("subscription")
                    // On success the text comes from "message"; on a reply without a plan it comes
                    // from the meta user message, or empty if there is none.
                    message = if (plan != null) {
                        it.getString("message", "")
                    } else {
                        it.getParcelable<Meta>("meta")?.userMessage ?: ""
                    }
                    showResult(message, plan)
                }
            }

            // The error is logged by the base subscriber, then the previous message and plan are
            // shown again so the progress bar is hidden.
            override fun onError(e: Throwable) {
                super.onError(e)
                showResult(message, plan)
            }
        }))
    }

    private fun showActivatedSubscription() {
        val activateIntent = Intent("action_plan_details")
        // listOfNotNull turns a missing plan or subscription into an empty list; if grouping
        // yields nothing, firstOrNull puts a null "item" into the broadcast.
        val planList: List<PlansGroup> = PlansGroup.groupPlans(listOfNotNull(plan), listOfNotNull(subscription))
        activateIntent.putExtra("item", planList.firstOrNull())
        TvLocalBroadcastManager.getInstance().sendBroadcast(activateIntent)
        dismiss()
    }

    /**
     * INVISIBLE keeps the status view's space, so the layout does not jump while loading.
     */
    private fun showProgress() {
        status?.visibility = View.INVISIBLE
        progress?.visibility = View.VISIBLE
    }

    private fun showResult(message: String?, plan: Plan?) {
        progress?.visibility = View.GONE
        status?.visibility = View.VISIBLE
        // An empty message keeps whatever text the status view already shows.
        if (!message.isNullOrEmpty()) status?.text = message
        okButton?.text = getString(if (plan != null) R.string.go_to else android.R.string.ok)
        cancelButton?.text = getString(if (plan != null) R.string.close else android.R.string.cancel)
    }

    /**
     * Shared by the OK button and the keyboard action in the code field.
     */
    override fun onClick(v: View) {
        if (plan != null) {
            showActivatedSubscription()
        } else {
            tryToSendPromoCode()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Null root because the AlertDialog supplies the container for the view.
        @SuppressLint("InflateParams") val mainView = activity!!.layoutInflater.inflate(R.layout.promo_code_dialog, null)
        mainView?.let {
            status = it.findViewById(R.id.status)
            progress = it.findViewById<ProgressBar>(R.id.progress)

            promoCodeField = it.findViewById<EditText>(R.id.promoCode).apply {
                setOnEditorActionListener(this@DialogPromoCode)
                // A null text is treated as empty, which disables OK.
                addOnTextChangedListener { onTextChanged ->
                    checkButtonsState(onTextChanged ?: "")
                }
            }
        }

        // The positive button gets a null listener here; onStart replaces its click listener, so
        // pressing OK runs onClick instead of closing the dialog.
        return AlertDialog.Builder(activity!!).setView(mainView)
                .setCancelable(false)
                .setTitle(R.string.promo_code)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Consumes IME Done or the release of Enter, for example ACTION_DOWN of Enter returns
        // false, so each press triggers onClick once.
        return (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_ENTER)).also {
            if (it) onClick(v)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString("message", message)
        // Message, plan and subscription are read back in onViewStateRestored, so the result
        // survives recreation.
        savedInstanceState.putParcelable("plan", plan)
        savedInstanceState.putParcelable("subscription", subscription)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // getButton returns the buttons only once the dialog has been created, which is why this
        // is not done in onCreateDialog.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        checkButtonsState(promoCodeField?.text.toString())
        okButton?.setOnClickListener(this)
        cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Reapplies a restored result, for example labels become "go to" and "close" if a plan
        // survived recreation.
        showResult(message, plan)
        promoCodeField?.requestFocus()
    }

    /**
     * In the fragment lifecycle this runs before onStart, so the restored fields are set before
     * onStart calls showResult.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            message = it.getString("message")!!
            plan = it.getParcelable<Plan>("plan")
            subscription = it.getParcelable<Subscription>("subscription")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun tryToSendPromoCode() {
        requestPromoCodeActivation(promoCodeField?.text.toString())
    }

    companion object {
        @JvmField
        val TAG: String = DialogPromoCode::class.java.simpleName

        @JvmStatic
        fun newInstance(): DialogPromoCode {
            return DialogPromoCode()
        }
    }
}
