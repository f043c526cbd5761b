package garrelia.org.aice.dto;

/**
 * An OTP check: the mobile and the value typed, answered with success and the number of
 * failed checks so far.
 */
public class UserOtpDTO {

	private String mobile;
	private String otpValue;
	private int otpRetryCount;
	private boolean success;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setOtpValue(String otpValue) {
		this.otpValue = otpValue;
	}
	public int getOtpRetryCount() {
		return otpRetryCount;
	}
	public boolean isSuccess() {
		return success;
	}
}
