package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Rent;
import com.torbedor.backend.BackendServer;
import com.torbedor.backend.PaidBilling;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as a user runs it in the payment tests: started from the launcher against the backend
 * replacement, signed in with a phone and the SMS code the replacement sent, pages opened by their
 * broadcast tags; each activity the app starts is built and becomes the top one.
 */
public final class Session {

    final BackendServer server;
    FragmentActivity top;

    private Session(BackendServer server) {
        this.server = server;
    }

    /** Launcher → main activity with its home page. */
    static Session start(BackendServer server) throws Exception {
        final Session session = new Session(server);
        session.top = AppRun.launch();
        return session;
    }

    /** Registers the phone (loader 24, as the login page does) and signs in with the SMS code. */
    void logIn(String phone) throws Exception {
        final Bundle register = new Bundle();
        register.putString("login", phone);
        AppRun.load(24, register);
        final Bundle[] token = new Bundle[1];
        final Bundle credentials = new Bundle();
        credentials.putString("login", phone);
        credentials.putString("password", server.smsCodeFor(phone));
        final Thread login = new Thread(() -> token[0] = UserAuthProvider.getInstance().authorizeSync(credentials));
        login.start();
        MainLooper.await(() -> !login.isAlive());
        assertEquals(200, token[0].getInt("http_status_code"));
    }

    /** The movie of the catalogue as the app reads it (loader 27), with its rents. */
    static Movie movie(String id) throws Exception {
        return AppRun.item(27, "movie", id);
    }

    static Rent rent(Movie movie, String rentId) {
        for (Rent rent : movie.getRents()) {
            if (rentId.equals(rent.getId())) {
                return rent;
            }
        }
        throw new AssertionError(rentId);
    }

    /**
     * Signed in, on the payment methods of the HD rent of "Пятый ключ", opened as the plans page
     * opens them (action_payment_methods with the item and the rent).
     */
    static Session atPaymentMethods(BackendServer server, String phone) throws Exception {
        final Session session = start(server);
        session.logIn(phone);
        final Movie movie = movie("mv-4");
        final Bundle args = new Bundle();
        args.putParcelable("item", movie);
        args.putParcelable("rent", rent(movie, "rent-mv-4-tvod-hd"));
        AppRun.send("action_payment_methods", args);
        session.awaitPage(FragmentPaymentMethods.class);
        return session;
    }

    /**
     * Signed in with an account that paid once (the billing stand-in set paid by test code only):
     * "Пятый ключ" bought for good, "Лето без интернета" rented for 720 h, a card saved by the card
     * subscription to "Спорт"; then, unpaid again, a rent of "Тени над заливом" left pending.
     */
    static Session withPurchases(BackendServer server, String phone) throws Exception {
        final Session session = start(server);
        session.logIn(phone);
        PaidBilling.set(server, true);
        assertEquals(201, buy("mv-4", "rent-mv-4-est-hd"));
        assertEquals(201, buy("mv-10", "rent-mv-10-tvod-hd"));
        final Bundle subscribe = new Bundle();
        subscribe.putParcelable("plan", plan("plan-sport"));
        assertEquals(201, AppRun.load(22, subscribe).getInt("http_status_code"));
        PaidBilling.set(server, false);
        assertEquals(201, buy("mv-8", "rent-mv-8-tvod-hd"));
        return session;
    }

    /** A purchase from the account (loader 47, as the payment methods page asks for it). */
    private static int buy(String movieId, String rentId) throws Exception {
        final Bundle args = new Bundle();
        args.putParcelable("rent", rent(movie(movieId), rentId));
        args.putString("payment_method", "billing");
        return AppRun.load(47, args).getInt("http_status_code");
    }

    private static Plan plan(String id) throws Exception {
        final List<Plan> plans = AppRun.load(10, new Bundle()).getParcelableArrayList("items");
        for (Plan plan : plans) {
            if (id.equals(plan.getId())) {
                return plan;
            }
        }
        throw new AssertionError(id);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The alert dialog shown last, while it shows. */
    static androidx.appcompat.app.AlertDialog alert() {
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()
                ? (androidx.appcompat.app.AlertDialog) dialog : null;
    }

    /** Whether the alert dialog shown last says the string. */
    static boolean alertSays(int id) {
        final androidx.appcompat.app.AlertDialog dialog = alert();
        final TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && string(id).contentEquals(message.getText());
    }

    /** Idles the app and builds the activity it started, if it started one. */
    void follow() throws Exception {
        MainLooper.await(() -> true);
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            awaitActivity();
        }
    }

    /** Idles the app, building each activity it starts, until it shows a page of the type (10 s at most). */
    <T extends Fragment> T awaitPage(Class<T> type) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1000 && page(type) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (app.peekNextStartedActivity() != null) {
                awaitActivity();
            } else {
                Thread.sleep(10);
            }
        }
        assertNotNull(type.getSimpleName(), page(type));
        return page(type);
    }

    private void awaitActivity() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        Intent started = app.getNextStartedActivity();
        // a synthetic back stack starts several: the last one is on top
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            started = next;
        }
        @SuppressWarnings("unchecked")
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName());
        top = Robolectric.buildActivity(type, started).setup().get();
        MainLooper.await(() -> true);
    }

    /**
     * Lets the app's clock run on in steps of 3 s (the polling interval of the payment pages),
     * giving each step's requests time to come back, until the condition holds.
     */
    static void runClockUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (int j = 0; j < 30 && !done.getAsBoolean(); j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        MainLooper.await(done);
    }

    /** The resumed fragment of the given type in the top activity (pages and their parts), or null. */
    <T extends Fragment> T page(Class<T> type) {
        return top == null ? null : find(top.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
            final T child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The shown texts under a view, depth first. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first shown view under root whose text is the given one, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or its nearest ancestor that listens for clicks (the row of a text). */
    static void click(View view) {
        View at = view;
        while (!at.hasOnClickListeners() && at.getParent() instanceof View) {
            at = (View) at.getParent();
        }
        at.performClick();
    }

    /** The view with the id in the nearest ancestor of the view that holds one (its row). */
    static View near(View view, int id) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            final View found = at.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + id + " near " + view);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
