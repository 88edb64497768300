// Stand-in for the Facebook SDK's AppEventsLogger. The Facebook SDK is an ad-measurement service:
// it is not rebuilt here, and nothing is sent anywhere. activateApp marks the app active; the events
// a logger is given are kept in memory (the latest 1000), where they can be read back.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    private static final int MAX_EVENTS = 1000;

    /** One logged event: its name, value (0 when none) and parameters. */
    public static final class Event {
        public final String name;
        public final double value;
        public final Bundle parameters;

        Event(String name, double value, Bundle parameters) {
            this.name = name;
            this.value = value;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }
    }

    private static final List<Event> sEvents = new ArrayList<>();
    private static volatile boolean sActivated;

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        sActivated = true;
    }

    public static boolean isActivated() {
        return sActivated;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        logEvent(eventName, 0, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        synchronized (sEvents) {
            if (sEvents.size() == MAX_EVENTS) {
                sEvents.remove(0);
            }
            sEvents.add(new Event(eventName, valueToSum, parameters));
        }
    }

    /** A purchase, kept as the event "fb_mobile_purchase" with its currency code. */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        final Bundle withCurrency = parameters == null ? new Bundle() : new Bundle(parameters);
        withCurrency.putString("fb_currency", currency.getCurrencyCode());
        logEvent("fb_mobile_purchase", purchaseAmount.doubleValue(), withCurrency);
    }

    /** The events logged so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }
}
