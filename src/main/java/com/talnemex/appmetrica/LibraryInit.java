/*
 * Starts AppMetrica analytics and bridges in-app broadcasts to it. init, reached through the base
 * class's onReceive or run, activates the SDK with the API key from string resources and turns on
 * automatic activity tracking. It then registers two receivers on the app's local broadcast
 * manager. One turns payment intents into "Payment" events and the other turns action intents into
 * events named by their "act" extra.
 */
package com.talnemex.appmetrica;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashMap;
import java.util.Map;

public class LibraryInit extends ApplicationInitBase<ApplicationBase>
{
    private static final String TAG = "AppMetricaSDK";

    /**
     * Reports a "Payment" event whose attributes carry the order, product, title, sum and
     * currency; it reports nothing when sum is null.
     */
    private void sendEcommerce(final String order, final String product, final String title, final Double sum, final String currency)
    {
        if (sum == null)
            return;

        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put("Product", product);
        eventAttributes.put("Title", title);
        eventAttributes.put("Sum", sum);
        eventAttributes.put("Currency", currency);
        eventAttributes.put("Order", order);
        YandexMetrica.reportEvent("Payment", eventAttributes);
    }


    @Override
    protected void init(final ApplicationBase app)
    {
        // The application context is cast to Application because activation and auto tracking take
        // an Application.
        final Application application = (Application) app.getApplicationContext();
        YandexMetrica.activate(
            application,
            YandexMetricaConfig
                .newConfigBuilder(application.getString(R.string.yandex_api_key))
                .build());
        YandexMetrica.enableActivityAutoTracking(application);

        // Both receivers go on the local broadcast manager, so only broadcasts sent through that
        // manager reach them.
        final TvLocalBroadcastManager mgr = TvLocalBroadcastManager.getInstance();
        mgr.registerReceiver(new EcommerceHandler(), new IntentFilter("if_analytics_ecommerce_v4"));
        mgr.registerReceiver(new EventsTracker(), new IntentFilter("if_analytics_action"));
    }

    private final class EcommerceHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String order = intent.getStringExtra("ord");
            final String sku = intent.getStringExtra("sku");
            final String productTitle = intent.getStringExtra("labl");
            // The primitive result is boxed, so the sum is never null here; an intent without
            // "val" is reported with a sum of 0.
            final Double sum = intent.getDoubleExtra("val", 0d);
            final String currency = intent.getStringExtra("cur");
            sendEcommerce(order, sku, productTitle, sum, currency);
        }
    }

    /**
     * The event name comes from the "act" extra and the extras "cat", "labl" and "val" become
     * attributes, with "Value" falling back to 0 when absent.
     */
    private final class EventsTracker extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Map<String, Object> eventAttributes = new HashMap<String, Object>();
            eventAttributes.put("Category", intent.getStringExtra("cat"));
            eventAttributes.put("Label", intent.getStringExtra("labl"));
            eventAttributes.put("Value", intent.getLongExtra("val", 0L));
            YandexMetrica.reportEvent(intent.getStringExtra("act"), eventAttributes);
        }
    }
}
