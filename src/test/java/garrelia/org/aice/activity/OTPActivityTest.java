/*
 * Tests OTPActivity for a user stored at the backend whose Firebase Users data is gone and whose
 * status is NOTINSURED. It covers the right code, repeated wrong codes, the resend countdown and
 * filling the pin from an incoming SMS. Codes the backend sent are read from BackendServer.OUTBOX,
 * through lastOtp().
 */
package garrelia.org.aice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.AppTest;
import garrelia.org.aice.R;
import garrelia.org.aice.core.SmsReceiver;
import garrelia.org.aice.dto.UserDetailsDTO;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.Duration;
import java.util.List;

import standin.BackendServer;

public class OTPActivityTest extends AppTest {

    private UserDetailsDTO user;

    /** The OTP screen of a user who has just registered and been sent an OTP. */
    private OTPActivity open() throws Exception {
        user = customer();
        // With Users cleared, the Customers record checked later can only come from the OTP screen
        // itself.
        FirebaseDatabase.getInstance().getReference("Users").setValue(null);
        settings.setUserStatus("NOTINSURED");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // otpCount is static, so failures carry across activity instances and tests. Setting it to
        // 0 by reflection gives each test a fresh count.
        Field count = OTPActivity.class.getDeclaredField("otpCount");
        count.setAccessible(true);
        count.set(null, 0);
        return start(OTPActivity.class);
    }

    private static void verify(OTPActivity otp, String code) {
        ((PinView) otp.findViewById(R.id.pinView)).setText(code);
        otp.findViewById(R.id.btn_login3).performClick();
        idle();
    }

    @Test
    public void rightOtpCompletesSignUp() throws Exception {
        OTPActivity otp = open();
        verify(otp, lastOtp());
        started(otp, CustomerDashboardActivity.class);
        assertTrue(otp.isFinishing());
        assertEquals("COMPLETE", settings.getUserStatus());
        // The one-element array lets the anonymous listener pass the snapshot out, and idle()
        // delivers the callback.
        DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("Users/Customers/" + FirebaseAuth.getInstance().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        read[0] = snapshot;
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        assertEquals(user.getAuthentication().getUsername(), read[0].child("email").getValue());
        assertEquals("Asha", read[0].child("name").getValue());
        assertEquals(user.getMobile(), read[0].child("phone").getValue());
    }

    @Test
    public void wrongOtpIsRefusedAndFourFailuresBlock() throws Exception {
        OTPActivity otp = open();
        // Each wrong code finishes the screen, which restarts itself with the intent it sent.
        // After four failures the fifth attempt is refused even with the right code, and nothing
        // is started.
        for (int i = 0; i < 4; i++) {
            verify(otp, "0000");
            assertEquals("Invalid OTP!", toast());
            assertTrue(otp.isFinishing());
            otp = start(OTPActivity.class, started(otp, OTPActivity.class));
        }
        // Even the right code is not sent once blocked.
        verify(otp, lastOtp());
        assertEquals("You are blocked!", toast());
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertEquals("NOTINSURED", settings.getUserStatus());
    }

    @Test
    public void resendAfterCountdownAsksNewOtp() throws Exception {
        OTPActivity otp = open();
        TextView resend = otp.findViewById(R.id.otp_resend);
        List<String> outbox = BackendServer.OUTBOX;
        int sent = outbox.size();
        resend.performClick();
        idle();
        // A click before the countdown ends sends no SMS. Thirty seconds of looper time ends it
        // and relabels the view Resend.
        assertEquals(sent, outbox.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Resend", resend.getText().toString());
        resend.performClick();
        idle();
        assertEquals(sent + 1, outbox.size());
        // The new SMS is recorded with the user's mobile before the colon.
        assertTrue(outbox.get(sent).startsWith(user.getMobile() + ":"));
    }

    @Test
    public void incomingSmsFillsThePin() throws Exception {
        OTPActivity otp = open();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // SMS-DELIVER from +9876543210, 7-bit text "Your OTP is 1234".
        sms.putExtra("pdus", new Object[]{new BigInteger(
                "0791198954000000040A91896745230100004210211200000010D9775D0E7A52A1A0F41C1493CD68", 16).toByteArray()});
        sms.putExtra("format", "3gpp");
        // The receiver is called directly with the PDU intent, and the open screen's PinView shows
        // the code without an idle().
        new SmsReceiver().onReceive(app, sms);
        assertEquals("1234", ((PinView) otp.findViewById(R.id.pinView)).getText().toString());
    }
}
