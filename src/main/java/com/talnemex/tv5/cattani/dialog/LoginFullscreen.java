/*
 * Full-screen sign-in page that takes a phone number typed into a fixed "+7(___)___-__-__" mask,
 * plus either a password or a request for an SMS with one. The mMode field switches the page
 * between SIGN_IN and REQUEST_SMS; initControls redraws the page for the mode, and
 * onPositiveAction sends the main button to the matching action. Each server call is a loader
 * started by id through the application, and its result comes back to onLoadFinished, which
 * changes state and updates the buttons. Receivers for notification messages and incoming SMS are
 * registered in onResume and unregistered in onPause. The static show methods broadcast
 * "action_show_login" with optional arguments, and a stored action is broadcast again after a
 * successful sign-in.
 */
package com.talnemex.tv5.cattani.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.baselib.recievers.MessageRecieverBase;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.TvOrderedLocalBroadcastManager;
import com.talnemex.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фрагмент диалога аутентификации
 */
public class LoginFullscreen extends BasePageFragment
        implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Bundle>, CompoundButton.OnCheckedChangeListener {
    /**
     * Preference key for the login: "7" plus ten digits. createLoginBundle writes it whenever a
     * loader starts, the MSISDN result writes it, and getLastLogin reads it.
     */
    private static final String LAST_LOGIN = "last_login";

    // Формат телефонного номера
    static final String FORMAT = "+7(___)___-__-__";
    /**
     * Argument key for an intent action that onLoadFinished broadcasts after a successful AUTH
     * result.
     */
    private static final String KEY_ACTION = "action";

    /**
     * Argument key for extras that createLoginBundle forwards to the loaders as "intent_extras".
     */
    private static final String KEY_AUTH_EXTRAS = "auth_extras";

    /**
     * Argument key for extras added to the KEY_ACTION intent that is broadcast after sign-in.
     */
    private static final String KEY_EXTRAS = "extras";

    /**
     * REQUEST_SMS and SIGN_IN are the two values of mMode.
     */
    private static final int REQUEST_SMS = 1;
    /**
     * Bundle key under which onSaveInstanceState keeps mBackStackId and onCreate restores it.
     */
    private static final String SAVED_BACK_STACK_ID = "android:backStackId";
    private static final int SIGN_IN = 0;

    // Длина номера телефона без кода страны
    static final int PHONE_WITHOUT_CC_LENGTH = 10;

    /**
     * Captures the digits after one or more colons and optional whitespace; for "Code: 4821",
     * group(1) is "4821".
     */
    private static final Pattern MTS_MESSAGE_CODE_PATTERN = Pattern.compile(":+\\s*(\\d+)");
    // Phone number field.
    private EditText mPhone;
    // Password field.
    private EditText mPass;
    // User password label.
    private TextView mPassLabel;
    // Message that describes the error or how to receive the password
    private TextView mStatus;
    /**
     * Shows "login" or "request SMS" text depending on mMode, and runs onPositiveAction.
     */
    private Button mPositiveButton;
    /**
     * Visible only in REQUEST_SMS mode; it asks the server for the password through the
     * GET_PASSWORD loader.
     */
    private Button mRequestPasswordButton;
    /**
     * Visible while a loader runs. It is hidden with INVISIBLE, so the layout keeps its space.
     */
    private View mProgress;

    // Label with the link to the user agreement
    private TextView mAgreeWithOfferLabel;
    /**
     * Underlined clickable label that switches the page to REQUEST_SMS mode.
     */
    private TextView mRequestSmsMessage;

    /**
     * String resource chosen by initControls and used as the activity title.
     */
    private int mTitleId;
    // The reason to show the dialog.
    private String mReason;

    /**
     * -1 means no id; only non-default values are saved.
     */
    private int mBackStackId = -1;
    /**
     * Number of SMS requests that succeeded; once it is above zero, the request label changes to
     * the "again" text.
     */
    private int mNumSmsRequested;

    // Dismiss the dialog
    private final Runnable mDismiss = new Runnable() {
        // Closes the page as if Back were pressed; it is skipped when the fragment is detached or
        // the activity is finishing, because the runnable is posted and may run late.
        public void run() {
            final FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) activity.onBackPressed();
        }
    };
    /**
     * Created on the first onResume and reused after that, because onPause unregisters it and
     * onResume registers it again.
     */
    private DialogMessageReceiver mDialogMessageReceiver;
    /**
     * One instance for the fragment's lifetime, registered in onResume and unregistered in
     * onPause.
     */
    private final SmsReceiver mSmsReceiver = new SmsReceiver();

    // Parse the phone number without the country code and returns it in the format FORMAT
    public static String phoneToEdit(String value) {
        // An empty value gives the blank mask. A longer value keeps only its last ten characters,
        // so "71234567890" becomes "1234567890" and then "+7(123)456-78-90".
        if (TextUtils.isEmpty(value)) return FORMAT;
        if (value.length() > PHONE_WITHOUT_CC_LENGTH) {
            // Truncate the value to the desired number of digits
            value = value.substring(value.length() - PHONE_WITHOUT_CC_LENGTH);
        }
        return fillFormatWithPhone(value);
    }

    // Extracts the digits of a formatted phone number without the country code
    public static String editToPhoneWithoutCC(String edit) {
        // Holds only the digits; separators and placeholders are dropped.
        final StringBuilder result = new StringBuilder();
        char c = ' ';
        // Skipping the international code
        for (int i = 2; i < edit.length() && c != '_'; i++) {
            c = edit.charAt(i);
            if (c < '0' || c > '9') continue;
            result.append(c);
        }
        return result.toString();
    }

    // Mode of dialog: SIGN_IN or REQUEST_SMS
    private int mMode = SIGN_IN;

    /**
     * Broadcasts a plain login request with no follow-up action or extras.
     */
    public static void show() {
        show(null, null);
    }

    public static void show(String action) {
        show(action, null);
    }

    /**
     * The action goes in only when it is non-empty, and the extras only when present; both are
     * read back from the arguments after a successful sign-in.
     */
    public static void show(String action, Bundle intentExtras) {
        Intent intent = new Intent("action_show_login");
        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(action)) extras.putString(KEY_ACTION, action);
        if (intentExtras != null) extras.putBundle(KEY_EXTRAS, intentExtras);
        intent.putExtras(extras);
        intent.putExtra("PageStack_NO_HISTORY", true);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Stores non-empty extras under KEY_AUTH_EXTRAS, where createLoginBundle later forwards them
     * to the loaders. An empty bundle is left out.
     */
    public static void show(Bundle intentExtras) {
        Intent intent = new Intent("action_show_login");
        final Bundle extras = new Bundle();
        if (intentExtras != null && !intentExtras.isEmpty()) {
            extras.putBundle(KEY_AUTH_EXTRAS, intentExtras);
        }
        intent.putExtras(extras);
        intent.putExtra("PageStack_NO_HISTORY", true);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Does nothing; the buttons have their own View click listeners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Shows a progress bar.
     */
    public void showProgress() {
        // Clears the status, so an old error is not shown while a new request runs.
        mProgress.setVisibility(View.VISIBLE);
        clearStatus();
    }

    /**
     * Hides a progress bar.
     */
    public void hideProgress() {
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Re-checks both buttons when a checked state changes.
        setButtonsState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the back stack id saved by onSaveInstanceState; -1 when it is absent.
        if (savedInstanceState != null) {
            mBackStackId = savedInstanceState.getInt(SAVED_BACK_STACK_ID, -1);
        }

        mUseActionbarOverlay = false;

        // Posted so that the window change runs after creation. The null check covers a fragment
        // that was detached meanwhile. onDestroy sets the mode back to ADJUST_NOTHING.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity()
                            .getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Loader ids and args (the login bundle) are handed to the application, which builds the
        // loader.
        return TvApplication.getInstance().createLoader(id, getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_res;

        // Picks the phone or tablet layout; both must hold the same view ids.
        if (DeviceType.calculate(inflater.getContext()).isPhone()) {
            layout_res = R.layout.fragment_login;
        } else {
            layout_res = R.layout.fragment_login_tablet;
        }

        View rootView = inflater.inflate(layout_res, container, false);

        mProgress = rootView.findViewById(R.id.progress);

        mPhone = (EditText) rootView.findViewById(R.id.phone);
        mPass = (EditText) rootView.findViewById(R.id.pass);
        mRequestSmsMessage = (TextView) rootView.findViewById(R.id.request_password_message);
        mAgreeWithOfferLabel = (TextView) rootView.findViewById(R.id.agree_with_offer_label);
        mPassLabel = (TextView) rootView.findViewById(R.id.pass_label);
        mStatus = (TextView) rootView.findViewById(R.id.status);
        mPositiveButton = (Button) rootView.findViewById(R.id.positive);
        mRequestPasswordButton = (Button) rootView.findViewById(R.id.request_password_button);
        // Both buttons are disabled for the request; the setButtonsState call at the end of
        // onLoadFinished enables them again.
        mRequestPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPositiveButton.setEnabled(false);
                mRequestPasswordButton.setEnabled(false);
                startAuthLoader(Loaders.GET_PASSWORD);
            }
        });
        // PhoneWatcher keeps the field in the mask; UserInfoWatcher only refreshes button state.
        mPhone.addTextChangedListener(new PhoneWatcher());
        mPass.addTextChangedListener(new UserInfoWatcher());
        mPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires on a key-up of Enter, or on the IME
                // Done action whatever the event is.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    mPositiveButton.setEnabled(false);
                    onPositiveAction();
                    return true;
                }
                return false;
            }
        });

        // Default number.
        final String phoneNumber = getDefaultPhone();

        mRequestSmsMessage.setPaintFlags(mRequestSmsMessage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Switches to REQUEST_SMS mode: the password is hidden and the offer label and request
        // button are shown.
        mRequestSmsMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMode = REQUEST_SMS;
                Analytics.sendView("authorization/password_reset");
                initControls();
                showKeyboardForInput();
            }
        });
        activateOfferLink();

        // Restore status
        final String restoredStatus = savedInstanceState != null ? savedInstanceState.getString("status") : null;
        // Must run before setStatus, because initControls clears the status. An incoming reason
        // wins over a status saved before recreation, and the saved status is shown in red.
        initControls();
        if (!TextUtils.isEmpty(mReason)) {
            setStatus(mReason);

        } else if (!TextUtils.isEmpty(restoredStatus)) {
            setStatus(restoredStatus);
            mStatus.setTextColor(Color.parseColor("#ffff4444"));
        }

        // Uses the title id that initControls just chose.
        getActivity().setTitle(getResources().getString(mTitleId));

        // Check username and password.
        mPositiveButton.setEnabled(isAllFieldsCorrect());

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPositiveButton.setEnabled(false);
                mRequestPasswordButton.setEnabled(false);
                onPositiveAction();
            }
        });

        //Определяем, какое поле ввода первое
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The password field gets focus only when a saved login exists and the field is on screen
        // (SIGN_IN mode).
        if (!TextUtils.isEmpty(phoneNumber) && mPass.isShown()) {
            mPass.requestFocus();
            mgr.showSoftInput(mPass, InputMethodManager.SHOW_IMPLICIT);
        } else {
            mgr.showSoftInput(mPhone, InputMethodManager.SHOW_IMPLICIT);
        }

        // Asks for the device's number on every view creation; onLoadFinished fills the phone
        // field from the result or from the saved login.
        getLoaderManager().restartLoader(Loaders.MSISDN, null, this).forceLoad();
        // Triggers PhoneWatcher. The blank mask reduces to "" and is rebuilt unchanged, and the
        // cursor lands on index 3, the first placeholder.
        mPhone.setText(FORMAT);

        if (!TextUtils.isEmpty(phoneNumber) && mPass.isShown()) {
            mPass.requestFocus();
        } else {
            mPhone.requestFocus();
        }

        Analytics.sendAction("auth", "start", "", 0L);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resets the soft input mode that onCreate set to ADJUST_RESIZE.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        super.onDestroy();
    }

    /**
     * Nothing is held from loader results, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }

    /**
     * Activates the link to the Terms of the user agreement.
     */
    private void activateOfferLink() {
        // Without a URL the label stays plain text.
        String url = TvApplication.getInstance()
                .getUserAgreementPath();
        if (TextUtils.isEmpty(url)) return;
        String org = mAgreeWithOfferLabel.getText()
                .toString();
        int pos = org.lastIndexOf(' ');
        if (pos != -1) {
            pos = org.lastIndexOf(' ', pos - 1);
        }
        if (pos != -1) {
            StringBuilder html = new StringBuilder(org.substring(0, pos + 1)).append("<a href='")
                    .append(url)
                    .append("'>")
                    .append(org.substring(pos + 1))
                    .append("</a>");
            mAgreeWithOfferLabel.setText(Html.fromHtml(html.toString()));
            mAgreeWithOfferLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * An empty status also makes the status view INVISIBLE through setStatus.
     */
    private void clearStatus() {
        setStatus("");
    }

    /**
     * Creates a bundle with user data.
     *
     * @return user data
     */
    private Bundle createLoginBundle() {
        // "+7(123)456-78-90" becomes login "71234567890". Each call also saves it as the last
        // login, even before the server answers.
        final Bundle bundle = new Bundle();
        // Add a country code
        final String phone = "7" + editToPhoneWithoutCC(mPhone.getText()
                .toString());
        bundle.putString("login", phone);
        bundle.putString("password", mPass.getText()
                .toString());
        PreferenceUtil.setString(LAST_LOGIN, phone);
        // Arguments are read without a null check, so the fragment must be given arguments.
        Bundle extras = getArguments().getBundle(KEY_AUTH_EXTRAS);
        if (extras != null && !extras.isEmpty()) {
            bundle.putBundle("intent_extras", extras);
        }
        return bundle;
    }

    /**
     * Converts the phone number without country code to a string of type FORMAT
     *
     * @param value the value
     * @return Converted string
     */
    public static String fillFormatWithPhone(String value) {
        // Walks the mask and puts the next input character in place of each '_'. Extra input is
        // dropped and short input leaves placeholders, so "12345" gives "+7(123)45_-__-__".
        // Characters are copied without checking that they are digits.
        if (TextUtils.isEmpty(value)) return LoginFullscreen.FORMAT;
        final int len = value.length();
        // the result will always have the right length, pre-allocate
        final StringBuilder result = new StringBuilder(LoginFullscreen.FORMAT.length());
        int strPos = 0;
        for (int pos = 0; pos < LoginFullscreen.FORMAT.length(); pos++) {
            char c = LoginFullscreen.FORMAT.charAt(pos);
            if (c == '_' && strPos < len) {
                c = value.charAt(strPos++);
            }
            result.append(c);
        }
        return result.toString();
    }

    // Return the login of the last logged in user.
    private String getDefaultPhone() {
        return getLastLogin();
    }

    // Return the login of the last logged in user.
    private String getLastLogin() {
        // Callers check the result with TextUtils.isEmpty; an empty value means there is no saved
        // login.
        return PreferenceUtil.getString(LAST_LOGIN);
    }

    /**
     * Hides the keyboard.
     */
    private void hideSoftInput() {
        // Both input fields are in the same window, so the password field's token hides the
        // keyboard for either one.
        final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mPass.getWindowToken(), 0);
    }

    private void initControls() {
        // Sets visibility before the button checks below, because isAllFieldsCorrect depends on
        // whether the password field is visible.
        switch (mMode) {
            case SIGN_IN:
                mTitleId = R.string.sign_in;
                mPass.setVisibility(View.VISIBLE);
                mPassLabel.setVisibility(View.VISIBLE);
                // Change the label for the request password
                mRequestSmsMessage.setText(mNumSmsRequested > 0 ? R.string.request_sms_again : R.string.request_password);

                mRequestSmsMessage.setVisibility(View.VISIBLE);
                mAgreeWithOfferLabel.setVisibility(View.GONE);
                mRequestPasswordButton.setVisibility(View.GONE);
                break;
            case REQUEST_SMS:
                mTitleId = R.string.request_password;
                mPass.setVisibility(View.GONE);
                mPassLabel.setVisibility(View.GONE);
                mAgreeWithOfferLabel.setVisibility(View.VISIBLE);
                mRequestSmsMessage.setVisibility(View.GONE);
                mRequestPasswordButton.setVisibility(View.VISIBLE);
                break;
        }

        // Refreshes the button text, status, title and enabled state for the new mode.
        setPositiveButtonText();
        clearStatus();
        // Guarded because the mode can change from loader callbacks after the fragment is
        // detached.
        if (getActivity() != null) {
            getActivity().setTitle(mTitleId);
        }
        setButtonsState();
    }

    /**
     * Checks if all fields entered correctly.
     *
     * @return true if all the data is entered correctly
     */
    private boolean isAllFieldsCorrect() {
        // True only when the mask has no '_' left and the password is either hidden (REQUEST_SMS)
        // or non-blank after trimming; "+7(123)456-78-9_" fails.
        return mPhone.getText()
                .toString()
                .indexOf('_') == -1 && (mPass.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(mPass.getText()
                .toString()
                .trim()));
    }

    //Совпадает ли введённый номер с номером пользователя для запроса пароля через API
    private boolean isReadyForApiPasswordRequest() {
        // mUserPhoneNumber is set only from an MSISDN result and is in mask format, so it is
        // compared with the field text exactly; the API request button is enabled only for that
        // number.
        if (TextUtils.isEmpty(mUserPhoneNumber)) {
            return false;
        }
        String number = mPhone.getText().toString();
        return TextUtils.equals(mUserPhoneNumber, number);
    }

    /**
     * Keeps the phone field in the FORMAT while the user types.
     */
    private final class PhoneWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            // Runs after onTextChanged has reformatted the text, so the checks see the final mask.
            setButtonsState();
            setPositiveButtonText();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Cuts the text to the mask length and then rebuilds it from its digits. A digit typed
            // anywhere is pulled into sequence, and a character that pushes a full mask past 16
            // characters is dropped.
            String value = mPhone.getText().toString();
            if (value.length() > LoginFullscreen.FORMAT.length()) {
                value = value.substring(0, LoginFullscreen.FORMAT.length());
            }
            value = phoneToEdit(editToPhoneWithoutCC(value));
            // The watcher is removed while setting text, because setText would otherwise call it
            // again without end.
            mPhone.removeTextChangedListener(this);
            mPhone.setText(value);
            // The cursor goes on the first placeholder, or at the end when the mask is full.
            int pos = value.indexOf('_');
            if (pos == -1) {
                pos = value.length();
            }
            // Steps back over a ')' or '-' so that Backspace removes a digit. Deleting a separator
            // would be undone by the reformat: with "+7(123)___-__-__" the cursor moves from 7 to
            // 6.
            if (value.charAt(pos - 1) == '-' || value.charAt(pos - 1) == ')') {
                pos--;
            }
            mPhone.setSelection(pos);
            mPhone.addTextChangedListener(this);
        }

    }

    private class DialogMessageReceiver extends MessageRecieverBase {
        public DialogMessageReceiver(final Context context) {
            super(context);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The message is shown on the handler; empty messages are skipped.
            final String msg = getMessage(intent);
            if (!TextUtils.isEmpty(msg)) mHandler.post(new Runnable() {
                public void run() {
                    showMessage(msg);
                }
            });
            // Every intent, with or without a message, is passed to setBroadcastAborted with this
            // receiver.
            TvOrderedLocalBroadcastManager.setBroadcastAborted(this, intent);
        }

    }

    /**
     * The same button and IME action serve both modes.
     */
    private void onPositiveAction() {
        if (mMode == REQUEST_SMS) {
            requestSms();
        } else {
            signIn();
        }
    }

    /**
     * Displays a message informing that too many SMS were requested
     */
    private void onSmsRequestLimitReached() {
        // Shown when the PASSWORD_RESET loader reports HTTP status 429.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.too_many_sms_requests)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * The method is called after the SMS has been requested.
     */
    private void onSmsRequested() {
        // Returns to SIGN_IN with an empty password, ready for the code from the SMS receiver or
        // for typing.
        mNumSmsRequested++;
        mMode = SIGN_IN;
        mPass.setText("");
        initControls();
        showKeyboardForInput();
    }

    /**
     * Requests SMS
     */
    private void requestSms() {
        // Starts with REGISTER; onLoadFinished switches to a password reset when the user already
        // exists.
        startAuthLoader(Loaders.REGISTER);
    }

    /**
     * Called after each text change, mode change and loader result.
     */
    private void setButtonsState() {
        mPositiveButton.setEnabled(isAllFieldsCorrect());
        mRequestPasswordButton.setEnabled(isReadyForApiPasswordRequest());
    }

    /**
     * Sets the password.
     */
    private void setPassword(final String password) {
        // setText triggers UserInfoWatcher, so the login button is re-checked once the password is
        // filled.
        mPass.setText(password);
        hideSoftInput();
    }

    /**
     * Sets the title of the form button
     */
    private void setPositiveButtonText() {
        // Login text by default, SMS request text in REQUEST_SMS mode.
        int resId = R.string.login;
        if (mMode == REQUEST_SMS) {
            resId = R.string.request_sms_with_password;
        }
        mPositiveButton.setText(resId);
    }

    /**
     * Sets the status.
     */
    private void setStatus(final String status) {
        // An empty status is hidden with INVISIBLE, keeping its layout space.
        mStatus.setText(status);
        mStatus.setVisibility(TextUtils.isEmpty(status) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Check the login and password.
     */
    private void signIn() {
        // The AUTH result is handled in onLoadFinished.
        startAuthLoader(Loaders.AUTH);
    }

    /**
     * Creates and starts loader
     *
     * @param loaderId loader id
     */
    private void startAuthLoader(int loaderId) {
        // The progress shows and the last login is saved (inside createLoginBundle) before the
        // detached check. restartLoader drops any loader with the same id, so a repeated request
        // uses the new bundle, and forceLoad starts it at once.
        showProgress();

        final Bundle loginBundle = createLoginBundle();
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        hideSoftInput();
        getLoaderManager().restartLoader(loaderId, loginBundle, this).forceLoad();
    }

    private void showKeyboardForInput() {
        // Focus follows the same rule as in onCreateView: the password field when a saved login
        // exists and the field is shown.
        final String phoneNumber = getDefaultPhone();
        // Determine which field is the first, then show the keyboard for it after a delay
        if (!TextUtils.isEmpty(phoneNumber) && mPass.isShown()) {
            mPass.requestFocus();
        } else {
            mPhone.requestFocus();
        }
        // The keyboard is shown after 100 ms, and visibility is checked again because the mode may
        // change before then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (TextUtils.isEmpty(phoneNumber) || !mPass.isShown()) {
                    mPhone.requestFocus();
                    mgr.showSoftInput(mPhone, InputMethodManager.SHOW_IMPLICIT);
                } else if (mPass.isShown()) {
                    mPass.requestFocus();
                    mgr.showSoftInput(mPass, InputMethodManager.SHOW_IMPLICIT);
                }

            }
        }, 100);
    }

    private void showMessage(String message) {
        // Ends any progress and clears mReason before showing the message in the normal status
        // color, unlike the red restored status.
        hideProgress();
        mReason = "";
        hideSoftInput();
        setStatus(message);
        mStatus.setTextColor(getResources().getColor(R.color.status_color));
    }

    /**
     * Updates the button state when the password changes.
     */
    private final class UserInfoWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(final Editable s) {
            // Only button state depends on the password, so no reformatting is needed.
            setButtonsState();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }
    }

    /**
     * Receiver that waits for SMS with the password
     */
    private final class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only extras whose keys are listed in R.array.sms_codes are read. Each value must
            // match the code pattern, and a code is applied only in SIGN_IN mode. If several keys
            // match, the last one posted sets the password.
            final String[] smsCodes = context.getResources().getStringArray(R.array.sms_codes);
            final Bundle extras = intent.getExtras();
            if (smsCodes.length == 0 || extras == null || extras.isEmpty()) return;
            for (final String key : extras.keySet()) {
                // Skip keys that are not listed in the SMS codes
                if (Util.findInArray(smsCodes, key) < 0) continue;
                final String message = extras.getString(key);
                if (message == null) continue;
                final Matcher matcher = MTS_MESSAGE_CODE_PATTERN.matcher(message);
                if (!matcher.find()) continue;
                String code = matcher.group(1);
                if (!TextUtils.isEmpty(code) && mMode == SIGN_IN) {
                    // View.post runs setPassword on the UI thread.
                    mPass.post(new Runnable() {

                        @Override
                        public void run() {
                            setPassword(code);
                        }
                    });
                }
            }
        }
    }

    /**
     * Mask-formatted device number from the MSISDN loader; it stays null when no number was
     * returned.
     */
    private String mUserPhoneNumber;

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Every result hides the progress first; button state is refreshed at the end whatever the
        // id.
        hideProgress();
        final int id = loader.getId();
        switch (id) {
            // On success the dismiss is posted first and the follow-up broadcast second, so the
            // handler runs them in that order. A null result or a missing "success" flag counts as
            // a failure.
            case Loaders.AUTH:
                if (data == null) break;
                if (data.getBoolean("success", false)) {
                    Analytics.sendAction("auth", "login", "", 0L);
                    mHandler.post(mDismiss);
                    // If necessary, run a secondary action
                    final String action = getArguments().getString(KEY_ACTION);
                    if (action != null) {
                        final Intent i = new Intent(action);
                        final Bundle intentExtras = getArguments().getBundle(KEY_EXTRAS);
                        if (intentExtras != null) i.putExtras(intentExtras);
                        mHandler.post(new Runnable() {
                            public void run() {
                                TvLocalBroadcastManager.getInstance().sendBroadcast(i);
                            }
                        });
                    }
                } else Analytics.sendAction("auth", "error", "", 0L);
                break;
            // A missing "user_exists" defaults to true, which leads to a password reset; only an
            // explicit false counts as a new registration.
            case Loaders.REGISTER:
                if (data != null) {
                    if (data.getBoolean("user_exists", true)) {
                        resetPassword();
                    } else {
                        Analytics.sendAction("auth", "registration", "", 0L);
                        onSmsRequested();
                    }
                }
                break;
            // Only HTTP 429 is shown to the user; other failures just end the progress.
            case Loaders.PASSWORD_RESET:
                if (data != null) {
                    if (data.getBoolean("success", false)) {
                        Analytics.sendAction("auth", "reset", "sms", 0L);
                        onSmsRequested();
                    } else if (data.getInt("http_status_code") == 429) {
                        onSmsRequestLimitReached();
                    }
                }
                break;
            // A returned number replaces the saved login and becomes mUserPhoneNumber. Without
            // one, the saved login is used, and an empty login gives the blank mask.
            case Loaders.MSISDN:
                String lastLogin = getDefaultPhone();
                if (data != null) {
                    String item = data.getString("item");
                    if (!TextUtils.isEmpty(item)) {
                        PreferenceUtil.setString(LAST_LOGIN, item);
                        mPhone.setText(phoneToEdit(item));
                        lastLogin = item;
                        mUserPhoneNumber = phoneToEdit(item);
                    }
                }
                mPhone.setText(phoneToEdit(lastLogin));
                showKeyboardForInput();
                break;
            // Always returns to SIGN_IN mode. A returned password is filled in; otherwise any
            // message is shown.
            case Loaders.GET_PASSWORD:
                if (data != null) {
                    Analytics.sendAction("auth", "reset", "3g", 0L);
                    String message = data.getString("message");
                    String password = data.getString("password");
                    mMode = SIGN_IN;
                    initControls();
                    if (TextUtils.isEmpty(password)) {
                        if (!TextUtils.isEmpty(message))
                            showMessage(message);
                    } else {
                        setPassword(password);
                    }
                }
                break;
        }
        // Enables again the buttons that the click handlers disabled before starting a loader.
        setButtonsState();
    }

    private void resetPassword() {
        // Runs after REGISTER reports an existing user, using a fresh login bundle for the
        // PASSWORD_RESET loader.
        showProgress();
        Bundle loginBundle = createLoginBundle();
        getLoaderManager().restartLoader(Loaders.PASSWORD_RESET, loginBundle, this).forceLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mBackStackId != -1) {
            outState.putInt(SAVED_BACK_STACK_ID, mBackStackId);
        }
        // The status text is restored in onCreateView and shown in red.
        if (mStatus != null) {
            outState.putString("status", mStatus.getText().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before the first onResume created the receiver.
        if (mDialogMessageReceiver != null)
            TvLocalBroadcastManager.getInstance().unregisterReceiver(mDialogMessageReceiver);
        TvLocalBroadcastManager.getInstance().unregisterReceiver(mSmsReceiver);
    }

    @Override
    public void onResume() {
        //Отображаем клавиатуру при возвращении в зависимости от текстовых полей.

        super.onResume();

        // Reports the current mode as a page view each time the page comes back.
        if (mMode == SIGN_IN) {
            Analytics.sendView("authorization/start");
        } else if (mMode == REQUEST_SMS) {
            Analytics.sendView("authorization/password_reset");
        }

        showKeyboardForInput();

        final IntentFilter msgFilter = new IntentFilter();
        // Priority 20 is set both on the filter and in the register call for the ordered delivery.
        msgFilter.setPriority(20);
        msgFilter.addAction(ApplicationInit.ACTION_MAIN_NOTIFICATION);
        if (mDialogMessageReceiver == null)
            mDialogMessageReceiver = new DialogMessageReceiver(getActivity());
        TvLocalBroadcastManager.getInstance().registerReceiver(mDialogMessageReceiver, msgFilter, 20);
        // SMS broadcasts are listened for only while the page is resumed.
        TvLocalBroadcastManager.getInstance().registerReceiver(mSmsReceiver, new IntentFilter(ApplicationInit.ACTION_SMS_RECEIVED));
    }
}
