/*
 * STAND-IN for the licensing and activation service, which can't be had here. It always refuses:
 * no status is "OK" or "TRIAL", no typed code matches, and nothing is ever saved.
 */
public final class LicenseManager {

	private static final String STORE_URL = "http://www.vendor-store.example/";

	// Answers the product ID, as for a phone that is not activated; never "OK" or "TRIAL".
	public static String getLicenseStatus(boolean online){
		return "STAND-IN";
	}

	public static String checkLicense(boolean online){
		return "UNLICENSED";
	}

	// No code is ever valid, so no typed code can equal the answer.
	public static String computeActivationCode(String pid){
		return null;
	}

	public static void saveActivation(String pid, String code, int days){}

	public static void onAdLinkOpened(){}

	public static void prepareActivation(){}

	public static ActivationInfo loadActivationInfo(String message, int kind){
		return new ActivationInfo(STORE_URL, STORE_URL);
	}
}
