package garrelia.org.aice.core;

/**
 * Receives the OTP that SmsReceiver takes out of an incoming SMS.
 */
public interface SmsListener {
    void messageReceived(String messageText);
}
