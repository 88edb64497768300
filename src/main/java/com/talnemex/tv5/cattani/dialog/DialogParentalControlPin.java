/*
 * Asks for the parental-control PIN, or asks the user to set one when the profile has none, and on
 * success replays a blocked action as a local broadcast. showDialog loads the current user first,
 * adds it to the arguments and then shows the dialog under FRAGMENT_TAG. onCreate reads the target
 * request, the user and the loader id from those arguments. On OK, the PIN is either sent straight
 * through that loader, or saved as the new PIN first and then sent. The static helpers rebuild the
 * intent, and DialogResetPin reuses sendIntentIfNeeded.
 */
package com.talnemex.tv5.cattani.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.User;
import com.talnemex.tv5.data.BaseMeta;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.BaseDialog;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class DialogParentalControlPin extends BaseDialog {

    public static final String FRAGMENT_TAG = "input_pin_dialog";
    /**
     * Request arguments for the loader. sendRequest adds the PIN to it, and showResetPinDialog
     * passes it on to the reset dialog.
     */
    private Bundle mTarget;
    /**
     * The loader that sendRequest runs; it is 0 when the arguments have no "loader_id".
     */
    private int mLoaderId;

    /**
     * Supplied by showDialog. Its hasPin flag chooses the title, the prompt and what OK does.
     */
    private User mUser;
    private TextView mPinView;
    private View mForgotPinView;

    /**
     * The bundle is used as the fragment arguments as given. Callers put the request under
     * "target" and the loader id under "loader_id", and showDialog later adds "user".
     */
    public static DialogParentalControlPin newInstance(Bundle target)
    {
        final DialogParentalControlPin instance = new DialogParentalControlPin();
        instance.setArguments(target);
        return instance;
    }

    /**
     * For content types that getApiItemType does not map, emits a single null instead of making a
     * request. Otherwise asks the CONTENT_ITEM loader for the item, using its id and its API type
     * name.
     */
    private static Observable<Bundle> getContent(final String id, final int contentType)
    {
        final String type = getApiItemType(contentType);
        LogTv.d(ProfileManager.class, id, contentType, type);
        if (TextUtils.isEmpty(type)) {
            return Observable.just(null);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("type", type);
            return TvApplication.getInstance().getBundleFromLoader(Loaders.CONTENT_ITEM, bundle, ApplicationBase.getInstance().getApplicationContext());
        }
    }

    /**
     * Takes the content type from describeContents, pulls the parcelable stored under "item" out
     * of the loaded bundle, and delivers it on the main thread, where the broadcast is then sent.
     */
    public static Observable<MultiMedia> requestItem(IContent item) {
        return getContent(item.getId(), item.describeContents())
                .map(new Func1<Bundle, MultiMedia>() {
                    @Override
                    public MultiMedia call(Bundle bundle) {
                        return bundle.<MultiMedia>getParcelable("item");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Expects the loader result to carry, under "args", an action name and optional extras.
     * Nothing is sent when "args" is missing or the action is empty. The extras are copied into a
     * new intent for that action.
     */
    public static void sendIntentIfNeeded(Bundle data) {
        final Bundle argsBundle = data.getBundle("args");
        if (argsBundle != null) {
            final String action = argsBundle.getString("intent_action");
            if (!TextUtils.isEmpty(action)) {
                final Bundle extras = argsBundle.getBundle("intent_extras");
                final Intent intent = new Intent(action);
                if (extras != null) {
                    // Removes the "scene_transition" entry so that it is not carried into the
                    // replayed intent.
                    extras.remove("scene_transition");
                    intent.putExtras(extras);
                }
                // Both flags are set on every replayed intent, whichever branch below sends it.
                intent.putExtra("skip_access_level_check", true);
                intent.putExtra("skip_age_restriction_check", true);

                // Taken from the extras as either "item" or the selected entry of "items"; it is
                // null when there are no extras.
                final IContent item = getItem(extras);
                // Only this action, for an item of a mapped content type, fetches the full item
                // before broadcasting. The intent then waits for the network and is not sent if
                // the item comes back null. Everything else is broadcast at once.
                if ("fr_tag_player_with_details".equals(action) && item != null
                        && !TextUtils.isEmpty(getApiItemType(item.describeContents()))) {
                    requestItem(item)
                            .subscribe(new Subscriber<MultiMedia>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed fetch is only printed, and no intent is broadcast.
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(MultiMedia multiMedia) {
                                    if (multiMedia != null) {
                                        // The fetched item replaces any "item" that was copied
                                        // from the extras, because putExtra overwrites the same
                                        // key.
                                        intent.putExtra("item", multiMedia);
                                        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                                    } else {
                                        LogTv.d(this, "sendIntentIfNeeded - sending nothing, item not available");
                                    }
                                }
                            });
                } else {
                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Does nothing while a fragment is already attached under FRAGMENT_TAG. The dialog is shown
     * only after the user has loaded, and a null result means it is never shown.
     */
    public static void showDialog(final FragmentActivity activity, Bundle bundle) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            final DialogParentalControlPin dialog = DialogParentalControlPin.newInstance(bundle);

            TvApplication.getInstance().getBundleFromLoader(Loaders.USER_GET, null)
                    .subscribe(new LogErrorSubscriber<Bundle>() {
                        @Override
                        public void onNext(Bundle bundle) {
                            if (bundle != null) {
                                final User user = bundle.getParcelable("item");
                                // The user goes into the arguments before show is called, so that
                                // onCreate can read it.
                                dialog.getArguments().putParcelable("user", user);
                                dialog.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields keep their defaults: null target, null user and
        // loader id 0.
        if (getArguments() != null) {
            mTarget = getArguments().getBundle("target");
            mUser = getArguments().getParcelable("user");
            mLoaderId = getArguments().getInt("loader_id");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.SpbDialogTheme), R.layout.dialog_parental_control_pin, null);

        mPinView = (TextView) view.findViewById(R.id.pin);
        TextView promptView = (TextView) view.findViewById(R.id.prompt);
        mForgotPinView = view.findViewById(R.id.forgot_pin);
        // showResetPinDialog runs before dismiss, so this fragment still has its activity when the
        // reset dialog is looked up and shown.
        mForgotPinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPinDialog();
                dismiss();
            }
        });

        // A loaded user who has a PIN gets the enter-PIN prompt. No user, or a user without a PIN,
        // gets the set-PIN prompt.
        promptView.setText(mUser != null && mUser.getHasPin() ? R.string.input_pin_prompt_message : R.string.set_pin_prompt_message);

        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The listener here is null, and the real handler is attached in onShow, because the
        // button exists only once the dialog is shown. As a result OK no longer closes the dialog
        // by itself, so a wrong PIN can be retried.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(mUser != null && mUser.getHasPin() ? R.string.input_pin : R.string.set_pin);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClickView) {
                        String pin = mPinView.getText().toString();
                        // An empty PIN is ignored and the dialog stays open.
                        if (!TextUtils.isEmpty(pin)) {
                            // A user known to have no PIN first saves this one as the new PIN. In
                            // every other case the PIN is checked directly through the loader.
                            if (mUser != null && !mUser.getHasPin()) {
                                updatePinAndSendRequest(pin);
                            } else {
                                sendRequest(pin);
                            }

                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Prefers a single "item". Otherwise it takes "items" at the index "selected", which is 0 when
     * absent. For example, three items with selected 3 give null, because only indices 0 to 2 pass
     * the check.
     */
    private static IContent getItem(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        IContent decorator = bundle.getParcelable("item");
        if (decorator != null) {
            return decorator;
        }
        ArrayList<IContent> items = ParcelableCollection.<IContent>getParcelableArrayList(bundle, "items");
        final boolean itemsAreValid = items != null && !items.isEmpty();
        if (itemsAreValid) {
            int selected = bundle.getInt("selected");
            if (selected >= 0 && selected < items.size()) {
                decorator = items.get(selected);
            }
        }
        return decorator;
    }

    /**
     * Maps content type constants to the type names used by the content request. Any other type
     * gives an empty string, which getContent and sendIntentIfNeeded treat as not fetchable.
     */
    private static String getApiItemType(int type) {
        switch (type) {
            case IBase.TYPE_CHANNEL:
                //noinspection SpellCheckingInspection
                return "channel";
            case IBase.TYPE_MOVIE:
                //noinspection SpellCheckingInspection
                return "movie";
            case IBase.TYPE_SERIES:
                return "series";
            default:
                return "";
        }
    }

    /**
     * Passes its loader id and target to DialogResetPin, so the reset dialog can repeat the same
     * request with the new PIN. It is skipped when the fragment is detached, the activity is
     * finishing, or a dialog is already shown under DialogResetPin.TAG.
     */
    public void showResetPinDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(DialogResetPin.TAG) == null) {
                Bundle argument = new Bundle();
                argument.putInt("loader_id", mLoaderId);
                argument.putBundle("target", mTarget);
                DialogResetPin dialog = DialogResetPin.newInstance(argument);
                dialog.show(getActivity().getSupportFragmentManager(), DialogResetPin.TAG);
            }
        }
    }

    private void sendRequest(String pin) {
        // Writes the PIN into the target bundle, so each retry overwrites the previous value under
        // "pin".
        mTarget.putString("pin", pin);

        TvApplication.getInstance().getBundleFromLoader(mLoaderId, mTarget)
                .subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        hideKeyboard();
                        final int status = bundle.getInt("http_status_code");
                        // Any of 200, 201 or 204 counts as success.
                        if (status == 200 || status == 201 || status == 204) {
                            final String accessToken = bundle.getString("access_token");
                            // Only a response that carries an access token is passed to
                            // UserAuthProvider.
                            if (!TextUtils.isEmpty(accessToken)) {
                                UserAuthProvider.getInstance().handleResultWithToken(bundle);
                            }
                            ProfileManager.getInstance().notifyProfileChanged();
                            // Replays the blocked action from the response's "args" and then
                            // closes. On failure the dialog stays open for another try.
                            sendIntentIfNeeded(bundle);
                            dismiss();
                        } else {
                            final String error = bundle.getString("error");
                            // An invalid PIN can be reported either as a top-level "error" or as
                            // the error type in "meta". Any other failure shows no message.
                            if ("invalid_param".equals(error)) {
                                showMessage(getString(R.string.invalid_pin));
                            } else {
                                final BaseMeta meta = (Meta) bundle.getParcelable("meta");
                                if (meta != null && "invalid_param".equals(meta.getErrorType())) {
                                    showMessage(getString(R.string.invalid_pin));
                                }
                            }
                        }
                    }
                });
    }

    private void hideKeyboard() {
        Context context = getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPinView.getWindowToken(), 0);
        }
    }

    private void updatePinAndSendRequest(final String pin) {
        // The second argument is a single space here, where DialogResetPin passes the account
        // password.
        ProfileManager.getInstance().updateParentalControlPin(pin, " ")
                .subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        final int status = bundle.getInt("http_status_code");
                        // Only 204 counts as saved. The same PIN then goes through sendRequest, so
                        // setting it also unlocks the target. Any other status is only logged, and
                        // the dialog stays open.
                        if (status == 204) {
                            LogTv.d(this, "PIN updated, id = ", getArguments().getLong("level", -1));
                            hideKeyboard();
                            sendRequest(pin);
                        } else {
                            LogTv.d(this, "PIN not updated, status is ", status, " id = ", getArguments().getLong("level", -1));
                        }
                    }
                });
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
