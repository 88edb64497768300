/*
 * Turns an incoming SMS broadcast into a local app broadcast. The raw PDUs in the "pdus" extra are
 * decoded into SmsMessage objects. Bodies are joined per sender address in PDU order, so the parts
 * of a multipart message become one string. The result is sent as an "sms_received" local
 * broadcast with one string extra per sender.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.talnemex.utils.TvLocalBroadcastManager;

public class SmsReciever extends BroadcastReceiver {
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Returns null when the extra is missing or empty. Each element must be a byte array, or the
     * cast throws.
     */
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        byte[][] pduObjs = null;

        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null || pdus.length == 0) return null;
        pduObjs = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++) {
            pduObjs[i] = (byte[]) pdus[i];
        }

        byte[][] pdus_tmp = new byte[pduObjs.length][];
        SmsMessage[] messages = new SmsMessage[pduObjs.length];
        int size = pdus_tmp.length;
        if (size == 0) return null;
        for (int i = 0; i < size; i++) {
            pdus_tmp[i] = pduObjs[i];
            // Each PDU is decoded on its own with the single-argument createFromPdu.
            messages[i] = SmsMessage.createFromPdu(pdus_tmp[i]);
        }

        return messages;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
            SmsMessage[] msgs = getMessagesFromIntent(intent);
            if (msgs == null) return;

            Bundle b = new Bundle();
            for (SmsMessage msg : msgs) {
                String sender = msg.getOriginatingAddress();
                // Messages with no originating address are dropped.
                if (!TextUtils.isEmpty(sender)) {
                    String prev = b.getString(sender);
                    String body = msg.getMessageBody();
                    // Appends to any earlier text from the same sender. For example, parts "Hel"
                    // then "lo" give "Hello". A null body keeps the earlier text.
                    b.putString(sender, prev == null ? body : body == null ? prev : prev + body);
                }
            }

            // The extras are keyed by sender address, so a listener must go through the keys to
            // find the senders.
            Intent i = new Intent("sms_received");
            i.putExtras(b);

            TvLocalBroadcastManager.getInstance().sendBroadcast(i);
        }
    }
}
