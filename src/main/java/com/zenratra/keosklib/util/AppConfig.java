package com.zenratra.keosklib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.payment.Constants;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Convenience class for saving and reading settings which should persist through application runs.
 * 
 * Provides app tokens, the selected PaymentProvider, whether the app is in the kiosk, whether it is a branded app and the Google Analytics opt-out. This
 * class uses SharedPreferences to access the persisted data. The device market type is only held in memory.
 * 
 *
 */
public class AppConfig {

	private static final String APP_CONFIG_PREFERENCES = "AppConfigPreferences";
	private static final String PAYMENT_PROVIDER_KEY = "PaymentProviderKey";
	private static final String APP_TOKEN_KEY = "AppTokenKey";
	private static final String IS_IN_KEOSK_KEY = "isInKeosk";
	private static final String IS_BRANDED_APP_KEY = "isBrandedAppKey";
	private static final String GOOGLE_ANALYTICS_OPT_OUT_KEY = "GoogleAnalyticsOptOut";

	public static enum DeviceMarketType {
		GOOGLE("google"), AMAZON("amazon"), SAMSUNG("samsung");

		/**
		 * Built once from every constant. get() returns null for an unknown string or null.
		 */
		private static final HashMap<String, DeviceMarketType> LOOKUP = new HashMap<String, AppConfig.DeviceMarketType>();
		static {
			for (DeviceMarketType d : EnumSet.allOf(DeviceMarketType.class)) {
				LOOKUP.put(d.getDeviceMarketType(), d);
			}
		}

		private DeviceMarketType(String deviceMarketType) {
			this.deviceMarketType = deviceMarketType;
		}

		private String deviceMarketType;

		public static DeviceMarketType get(String marketType) {
			return LOOKUP.get(marketType);
		}

		public String getDeviceMarketType() {
			return this.deviceMarketType;
		}
	}

	private static AppConfig mInstance = null;
	private Context mApplicationContext = null;
	private String mDeviceMarketType;

	public static class AppConfigInitException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AppConfigInitException() {
			super("AppConfig was not initialized with an application context: call AppConfig.getInstance(Context applicationContext)");
		}
	}

	private AppConfig(Context applicationContext) {
		this.mApplicationContext = applicationContext;
	}

	/**
	 * Only the first call's context is kept, and later calls ignore their argument. It is held for
	 * the process lifetime, so an application context is expected.
	 */
	public synchronized static AppConfig getInstance(Context applicationContext) {
		if (mInstance == null) {
			mInstance = new AppConfig(applicationContext);
		}

		return mInstance;
	}

	/**
	 * Throws until getInstance(Context) has run once.
	 */
	public synchronized static AppConfig getInstance() {
		if (mInstance == null) {
			throw new AppConfigInitException();
		}

		return mInstance;
	}

	private SharedPreferences getSharedPreferences() {
		// Reached when the first getInstance call passed a null context.
		if (this.mApplicationContext == null) {
			throw new AppConfigInitException();
		}

		return this.mApplicationContext.getSharedPreferences(APP_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
	}

	public void setPaymentProvider(Constants.PaymentProvider paymentProvider) {
		if (paymentProvider != null) {
			// commit() writes synchronously before returning. A null provider is ignored, so the
			// previously stored value stays.
			getSharedPreferences().edit().putString(PAYMENT_PROVIDER_KEY, paymentProvider.toString()).commit();
		}
	}

	/**
	 * Read the currently selected payment provider from the shared preferences, using the AppConfig.PAYMENT_PROVIDER_KEY key.
	 * 
	 * @return Null if no payment provider has been stored. Otherwise the stored payment provider.
	 */
	public Constants.PaymentProvider getPaymentProvider() {
		final String PAYMENT_PROVIDER_STRING = getSharedPreferences().getString(PAYMENT_PROVIDER_KEY, null);
		// valueOf parses by constant name, so this relies on toString() returning that name. A
		// stored string that matches no constant throws IllegalArgumentException.
		return (PAYMENT_PROVIDER_STRING != null) ? Constants.PaymentProvider.valueOf(PAYMENT_PROVIDER_STRING) : null;
	}

	public void setAppToken(String appToken) {
		if (appToken != null) {
			// A null token is ignored and does not clear the stored one.
			getSharedPreferences().edit().putString(APP_TOKEN_KEY, appToken).commit();
		}
	}

	public String getAppToken() {
		return getSharedPreferences().getString(APP_TOKEN_KEY, null);
	}

	public void setIsInKeosk(boolean isInKeosk) {
		getSharedPreferences().edit().putBoolean(IS_IN_KEOSK_KEY, isInKeosk).commit();
	}

	public boolean isInKeosk() {
		// Defaults to false when never set, the same as the other boolean flags.
		return getSharedPreferences().getBoolean(IS_IN_KEOSK_KEY, false);
	}

	public void setIsBrandedApp(boolean isBranded) {
		getSharedPreferences().edit().putBoolean(IS_BRANDED_APP_KEY, isBranded).commit();
	}

	public boolean isBrandedApp() {
		return getSharedPreferences().getBoolean(IS_BRANDED_APP_KEY, false);
	}

	public void setDeviceMarketType(String marketType) {
		// Kept only in memory, so it is lost on process restart. getDeviceMarketType() returns
		// null until a known market string has been set.
		this.mDeviceMarketType = marketType;
	}

	public DeviceMarketType getDeviceMarketType() {
		return DeviceMarketType.get(this.mDeviceMarketType);
	}
	
	/**
	 * 
	 * @param optOut
	 * if true: opt-out of google analytics
	 */
	public void setGoogleAnalyticsOptOut(boolean optOut) {
		getSharedPreferences().edit().putBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, optOut).commit();
	}

	public boolean isGoogleAnalyticsOptOut() {
		return getSharedPreferences().getBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, false);
	}
}
