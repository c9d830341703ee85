/*
 * Builds a device fingerprint string by joining the Android ID, the app's stored UDID and the
 * build manufacturer, model and device name with hyphens, and compares such strings. cmpEqual
 * requires an exact match. cmpEqualOrAssumedEqual splits both strings at hyphens and compares the
 * parts by the index constants.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceIdentificationHash {
	public static final int ANDROID_ID_IDX = 0;
	public static final int UDID_IDX = 1;
	public static final int MANUFACTURER_IDX = 2;
	public static final int MODEL_IDX = 3;
	public static final int DEVICE_IDX = 4;

	protected String mHash;

	public DeviceIdentificationHash(Context ctx) {
		StringBuilder sb = new StringBuilder();

		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String uniqueDeviceId = com.obnomex.p4p.Settings.get().getUDID();

		// The order of these parts must match the *_IDX constants, because the comparison reads
		// each part by those positions.
		sb.append(androidId);
		sb.append("-");
		sb.append(uniqueDeviceId);
		sb.append("-");
		sb.append(Build.MANUFACTURER);
		sb.append("-");
		sb.append(Build.MODEL);
		sb.append("-");
		sb.append(Build.DEVICE);

		mHash = sb.toString();
	}

	public String getHash() {
		return mHash;
	}

	public static boolean cmpEqual(String hash1, String hash2) {
		return (hash1 != null) && (hash2 != null) && hash1.equals(hash2);
	}

	public static boolean cmpEqualOrAssumedEqual(String hash1, String hash2) {
		boolean ret = false;

		if ((hash1 != null) && (hash2 != null)) {
			// The indexes line up only if no part contains a hyphen. A string that splits into
			// fewer than five parts makes the lookups below throw.
			String[] split1 = hash1.split("-");
			String[] split2 = hash2.split("-");

			// the UDID part is compared but does not decide the result
			boolean androidIdsEqual = split1[ANDROID_ID_IDX].equals(split2[ANDROID_ID_IDX]);
			boolean udidsEqual = split1[UDID_IDX].equals(split2[UDID_IDX]);
			boolean manufactursEqual = split1[MANUFACTURER_IDX].equals(split2[MANUFACTURER_IDX]);
			boolean modelsEqual = split1[MODEL_IDX].equals(split2[MODEL_IDX]);
			boolean devicesEqual = split1[DEVICE_IDX].equals(split2[DEVICE_IDX]);

			// The result is true only when the Android ID, manufacturer, model and device all
			// match; a null hash returns false.
			if (androidIdsEqual) {
				if (manufactursEqual && modelsEqual && devicesEqual) {
					ret = true;
				}
			}
		}

		return ret;
	}
}
