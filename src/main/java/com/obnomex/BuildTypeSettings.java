package com.obnomex;

import com.obnomex.p4p.App;

import okhttp3.OkHttpClient;

/**
 * Build type specific setup; this is the release build: no debugging aids.
 */
public class BuildTypeSettings {

	/**
	 * Release builds add nothing at app start.
	 */
	public static void appOnCreate(App app) {
	}

	/**
	 * Release builds leave the client builder unchanged.
	 */
	public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
	}
}
