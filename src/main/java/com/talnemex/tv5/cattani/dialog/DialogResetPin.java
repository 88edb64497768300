/*
 * Replaces a forgotten parental-control PIN using the account password, then repeats the blocked
 * request with the new PIN. DialogParentalControlPin opens it with the target request bundle and
 * the loader id. Pressing OK saves the new PIN through ProfileManager. After a 204, sendRequest
 * runs the loader, updates auth and profile state, and replays the intent through
 * DialogParentalControlPin.sendIntentIfNeeded. Both subscriptions are handed to subscribeTo.
 */
package com.talnemex.tv5.cattani.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.data.BaseMeta;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.dialogs.BaseDialog;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class DialogResetPin extends BaseDialog {

    public static final String TAG = "reset_pin_dialog";
    /**
     * Request bundle from the opening dialog; sendRequest adds the new PIN to it.
     */
    private Bundle mTarget;
    /**
     * The loader that sendRequest runs; it is 0 when there is no "loader_id" argument.
     */
    private int mLoaderId;
    private TextView mPinView;
    private TextView mPasswordView;

    public static DialogResetPin newInstance(Bundle target)
    {
        final DialogResetPin instance = new DialogResetPin();
        instance.setArguments(target);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTarget = getArguments().getBundle("target");
            mLoaderId = getArguments().getInt("loader_id");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
        View view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.SpbDialogTheme), R.layout.dialog_reset_pin, null);

        mPinView = (TextView) view.findViewById(R.id.pin);
        mPasswordView = (TextView) view.findViewById(R.id.password);
        TextView promptView = (TextView) view.findViewById(R.id.prompt);

        promptView.setText(R.string.change_pin_prompt_message);

        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The handler is attached in onShow instead, so OK does not close the dialog by itself,
        // and a wrong password leaves it open for another try.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(R.string.set_pin);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = mPasswordView.getText().toString();
                        String pin = mPinView.getText().toString();
                        // Both fields are sent as typed, even when empty; only the response
                        // decides the result.
                        updatePin(password, pin);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Closes after any response. On 200, 201 or 204 it updates auth and profile state and replays
     * the intent. On any other status it closes without a message.
     */
    private void sendRequest(String pin) {
        mTarget.putString("pin", pin);

        subscribeTo(
                TvApplication.getInstance().getBundleFromLoader(mLoaderId, mTarget)
                        .subscribe(new LogErrorSubscriber<Bundle>() {
                            @Override
                            public void onNext(Bundle bundle) {
                                hideKeyboard();
                                final int status = bundle.getInt("http_status_code");
                                if (status == 200 || status == 201 || status == 204) {
                                    String accessToken = bundle.getString("access_token");
                                    if (!TextUtils.isEmpty(accessToken)) {
                                        UserAuthProvider.getInstance().handleResultWithToken(bundle);
                                    }
                                    ProfileManager.getInstance().notifyProfileChanged();
                                    DialogParentalControlPin.sendIntentIfNeeded(bundle);
                                }
                                hideKeyboard();
                                dismiss();
                            }
                        })
        );
    }

    private void hideKeyboard() {
        Context context = getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPinView.getWindowToken(), 0);
        }
    }

    /**
     * Only status 204 counts as saved: the user sees a confirmation and the new PIN is sent
     * through sendRequest. Otherwise, an "invalid_param" error type in "meta" is shown as a wrong
     * password, and any other failure shows nothing and leaves the dialog open.
     */
    private void updatePin(final String password, final String pin) {
        subscribeTo(
                ProfileManager.getInstance().updateParentalControlPin(pin, password)
                        .subscribe(new LogErrorSubscriber<Bundle>() {
                            @Override
                            public void onNext(Bundle bundle) {
                                final int status = bundle.getInt("http_status_code");
                                if (status == 204) {
                                    showMessage(getResources().getString(R.string.pin_updated));
                                    sendRequest(pin);
                                } else {
                                    final BaseMeta meta = (Meta) bundle.getParcelable("meta");
                                    if (meta != null && "invalid_param".equals(meta.getErrorType())) {
                                        showMessage(getResources().getString(R.string.status_incorrect_password));
                                    }
                                }

                            }
                        })
        );
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
