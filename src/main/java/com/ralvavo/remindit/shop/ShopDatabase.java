/*
 * Holds the catalogue of two in-app products and their bought state in the default shared
 * preferences. A bought product is stored as a signature of its id, computed with a key that
 * includes the device id, and isProductBought recomputes that signature and compares the two. A
 * value written on another device therefore reads as not bought. getProducts reads this state into
 * each Product it builds.
 */
package com.ralvavo.remindit.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.ralvavo.remindit.R;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShopDatabase {

	public static final String GOOGLE_CALENDAR_SYNC = "google_calendar_sync";
	public static final String VOICE_REMINDER_CUSTOMIZING = "voice_reminder_customizing";

	private static final String SHOP_PREFIX = "shop_";

	/**
	 * Ids serve both as store SKUs and as preference-key suffixes; the integers 2 and 1 are the
	 * prices shown on the buy buttons.
	 */
	public static List<Product> getProducts(Context context) {
		final List<Product> products = new ArrayList<Product>(2);

		products.add(new Product(GOOGLE_CALENDAR_SYNC,
				context.getString(R.string.shop_google_calendar_sync_name),
				context.getString(R.string.shop_google_calendar_sync_descr), 2, 
				"google_calendar_sync.html",
				isProductBought(context, GOOGLE_CALENDAR_SYNC)));

		products.add(new Product(VOICE_REMINDER_CUSTOMIZING,
				context.getString(R.string.shop_voice_reminder_customizing_name),
				context.getString(R.string.shop_voice_reminder_customizing_description), 1, 
				"voice_reminder_customizing.html",
				isProductBought(context, VOICE_REMINDER_CUSTOMIZING)));

		return products;
	}

	public static boolean isInitialized(Context context) {
		return getPrefs(context).getBoolean("shop_initialized", false);
	}

	public static void setInitialized(Context context) {
		getPrefs(context).edit().putBoolean("shop_initialized", true).commit();
	}

	public static boolean isProductBought(Context context, String productId) {
		String productSign = getPrefs(context).getString(SHOP_PREFIX + productId, null);
		// A missing entry reads as null, never equals the signature, and so reports not bought.
		return (getProductSign(context, productId).equals(productSign));
	}

	public static void setProductBought(Context context, String productId, boolean value) {
		// Writing null for false makes SharedPreferences remove the key.
		String sign = value ? getProductSign(context, productId) : null;
		getPrefs(context).edit().putString(SHOP_PREFIX + productId, sign).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// HMAC-SHA1 of the product id with a device-bound key; returns the id unchanged on failure
	private static String getProductSign(Context context, String productId) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String key = "KEY_PREFIX_PLACEHOLDER" + tm.getDeviceId() + "KEY_SUFFIX_PLACEHOLDER";
		try {
			byte[] keyBytes = key.getBytes("utf-8");
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(productId.getBytes("utf-8"));

			// HMAC-SHA1 yields 20 bytes, which Base64 encodes as 28 characters.
			productId = String.valueOf(Base64Coder.encode(rawHmac));
		} catch (Exception e) {
			Log.w(ShopDatabase.class.getName(), e);
		}
		return productId;
	}
}
