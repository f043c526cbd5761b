/*
 * Scans every part of an incoming SMS for "OTP is" followed by digits and passes the digits to the
 * listener set through bindListener.
 */
package garrelia.org.aice.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the OTP out of the backend's SMS ("Your OTP is 1234") and hands it to the bound
 * listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Takes the first digits after "OTP is": "OTP is 56789." gives "56789".
     */
    private static final Pattern OTP = Pattern.compile("OTP is (\\d+)");
    /**
     * Static, so one listener serves every receiver instance; until one is bound, matches are
     * dropped.
     */
    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each part is matched on its own, so the phrase and its digits must sit in one part.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher otp = OTP.matcher(message.getMessageBody());
            if (mListener != null && otp.find()) {
                mListener.messageReceived(otp.group(1));
            }
        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
