/*
 * Decides once per process whether the device ID is in a fixed list and caches the answer in
 * static fields.
 */
package com.ralvavo.remindit;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Testing {
	private static boolean isBetaTester;
	private static boolean isBetaTesterChecked;

	public static boolean isBetaTester(Context context) {
		if (!isBetaTesterChecked) {
			String[] BETA_TESTERS_IMEI = { "000000000000001", "000000000000002", "000000000000003", "000000000000004",
					"000000000000005", "000000000000006", "000000000000007", "000000000000008", "000000000000009",
					"000000000000010", "000000000000011", "000000000000012" };

			// The flag is set before the lookup, so a null manager, a null ID or a thrown
			// exception leaves false cached for the rest of the process.
			isBetaTesterChecked = true;
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					String deviceId = tm.getDeviceId();
					if (deviceId != null) {
						for (String imei : BETA_TESTERS_IMEI) {
							if (deviceId.equals(imei)) {
								isBetaTester = true;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return isBetaTester;
	}

}
