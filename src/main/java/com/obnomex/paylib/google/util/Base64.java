package com.obnomex.paylib.google.util;

public class Base64 {

	/** decodes standard and URL-safe (JWT) Base64, padding optional */
	public static byte[] decode(String s) {
		// Maps the URL-safe alphabet onto the standard one before decoding.
		return android.util.Base64.decode(s.replace('-', '+').replace('_', '/'), android.util.Base64.DEFAULT);
	}
}
